/*
 * Checks sprite frame stepping and two rendering rules of the level screen: how wide the HUD
 * energy bar is drawn and whether the player sprite is mirrored. A one-time setup starts the phone
 * and level 0. Tests that change GameCanvas statics pause the phone first, render a frame with
 * Phone.draw into a pixel array that Phone.pixel reads, and resume the phone in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    /**
     * Colour the HUD energy bar is expected to have.
     */
    private static final int BAR = 0x28DC28;

    @BeforeClass
    public static void play() {
        Phone.start();
        Phone.startLevel(0);
    }

    @Test
    public void stepsWrapBothWays() {
        Sprite walk = GameCanvas.sprites[31];
        // Sprite 31 has frames 0 to 3, so steps wrap modulo 4: 0 minus 1 gives 3, 3 plus 1 gives
        // 0, and 2 plus 3 gives 5, which wraps to 1.
        assertEquals(3, walk.lastFrame());
        assertEquals(walk.lastFrame(), walk.nextFrame(0, -1));
        assertEquals(0, walk.nextFrame(walk.lastFrame(), 1));
        assertEquals(1, walk.nextFrame(2, 3));
    }

    @Test
    public void hudBarIsClippedToItsSlot() {
        Phone.pause();
        try {
            // 750 is half of 1500, and at 1500 the bar is drawn as far as x 45.
            GameCanvas.energy = 750;
            int[] half = Phone.draw();
            // the bar slides 15 pixels left: x 25 to 38 show it, the rest of its slot does not
            assertEquals(BAR, Phone.pixel(half, 30, 11));
            assertNotEquals(BAR, Phone.pixel(half, 45, 11));
            assertNotEquals(BAR, Phone.pixel(half, 15, 11));
            GameCanvas.energy = 1500;
            assertEquals(BAR, Phone.pixel(Phone.draw(), 45, 11));
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void playerFacingLeftIsMirrored() {
        int[] rgb = new int[26 * 32];
        for (int i = 0; i < rgb.length; i++) {
            // The left 13 columns are red and the right 13 are blue, so mirroring changes which
            // colour lands at a fixed screen point.
            rgb[i] = i % 26 < 13 ? 0xFF0000 : 0x0000FF;
        }
        Phone.pause();
        try {
            GameCanvas.blinkTimer = 0;
            GameCanvas.playerSprite = new Sprite(Image.createRGBImage(rgb, 26, 32, false), 26, 32);
            // The frame and blink timer are fixed so that the two draws differ only in facing.
            GameCanvas.animFrame = 0;
            GameCanvas.facing = 0;
            int[] right = Phone.draw();
            GameCanvas.facing = 1;
            int[] left = Phone.draw();
            int x = GameCanvas.cameraX + 2;
            int y = GameCanvas.cameraY + 10;
            assertEquals(0xFF0000, Phone.pixel(right, x, y));
            assertEquals(0x0000FF, Phone.pixel(left, x, y));
        } finally {
            GameCanvas.facing = 0;
            Phone.resume();
        }
    }
}
