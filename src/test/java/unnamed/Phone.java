package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's windowless phone and presses its keys. Its game loop
 * keeps running; pause() holds it between two frames while a test calls into the game.
 */
final class Phone {

    /**
     * Key codes fed to keyPressed. -7 is the code mapKey turns into 0x40000.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    static GameCanvas canvas;
    static int firstPanel = -1;

    private Phone() {
    }

    /**
     * Synchronized, with the canvas check, so the MIDlet starts once per JVM whichever test class
     * calls first.
     */
    static synchronized void start() {
        if (canvas != null) {
            return;
        }
        Headless.main(new String[]{"--usesystemclassloader", "com.mellato.CyberElk"});
        waitFor(() -> GameCanvas.state == 2 && GameCanvas.screen != null, 30000);
        firstPanel = GameCanvas.screen.index;
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // the first run asks about sound: yes
        press(FIRE);
        press(FIRE);
        // Panel 2 is the menu that toMenu also waits for.
        waitFor(() -> GameCanvas.screen.index == 2, 5000);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        // Held 200 ms so at least one frame's pollKeys sees it, with a gap after the release.
        sleep(200);
        canvas.keyReleased(key);
        sleep(150);
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void pause() {
        // If frameReady is set again within 150 ms, a frame ran, so it retries until a whole wait
        // passes with no frame.
        do {
            GameCanvas.frameReady = false;
            sleep(150);
        } while (GameCanvas.frameReady);
    }

    static void resume() {
        // Setting it lets the loop go on.
        GameCanvas.frameReady = true;
    }

    static void toMenu() {
        pause();
        GameCanvas.handleCommand(19, 0);
        resume();
        waitFor(() -> GameCanvas.state == 2 && GameCanvas.screen.index == 2, 5000);
    }

    // starts a new game on the given level, with level hints off, and waits for play
    static void startLevel(int level) {
        toMenu();
        pause();
        GameCanvas.saveFlags[1][0] = 0;
        GameCanvas.selectedLevel = level;
        GameCanvas.handleCommand(18, 0);
        resume();
        waitFor(() -> GameCanvas.state == 3 && GameCanvas.phase == 0, 20000);
        // Fire leaves the start screen for play, state 4.
        press(FIRE);
        waitFor(() -> GameCanvas.state == 4, 5000);
    }

    // what paint draws of the current screen, as 128x128 RGB pixels; the loop must be paused
    static int[] draw() {
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        Graphics screenGraphics = GameCanvas.gfx;
        // Swaps the shared gfx so render draws into the image, then puts it back.
        GameCanvas.gfx = g;
        if (GameCanvas.state == 4) {
            canvas.render();
        } else {
            GameCanvas.screen.paint(g);
        }
        GameCanvas.gfx = screenGraphics;
        int[] pixels = new int[128 * 128];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    static int pixel(int[] pixels, int x, int y) {
        // Drops the alpha byte.
        return pixels[y * 128 + x] & 0xFFFFFF;
    }
}
