package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keys, numbers written into text, text drawing, random numbers, record fields and the numbered
 * loading steps. Everything but the key mapping is static.
 */
public class Utils {

    public static int keyState;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int releaseAccum;
    public static int heldKeys;
    public static int lastKey;
    public static int keyBits;
    // No font sheet ships, so text is drawn in the device's small font.
    public static boolean useSystemFont = true;
    public static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int frameNo;
    public static int lastStep;
    private static boolean stepDone;
    private static final Random rnd = new Random();
    /**
     * Holds GameCanvas's arrays themselves, so those arrays must exist before Utils is first used
     * and must not be replaced, or loads land in arrays nobody reads.
     */
    private static final Sprite[][] sheetArrays = {GameCanvas.sprites, GameCanvas.effectSprites, GameCanvas.terrainSprites, GameCanvas.enemySprites};
    /**
     * One letter per array index: s sprites, e effectSprites, t terrainSprites, p enemySprites.
     */
    private static final String sheetNames = "setp";
    /**
     * The sheets each loading step reads. Columns: step, array (0 sprites, 1 effectSprites, 2
     * terrainSprites, 3 enemySprites), slot, frame width and frame height. The image is
     * /gfx/ with the array's letter, the step for the per-world steps (10 and up) and the slot,
     * for example /gfx/s27.png or /gfx/t12_5.png.
     */
    private static final int[][] sheets = {
            {1, 0, 49, 16, 16},
            {2, 0, 0, 26, 32}, {2, 0, 1, 26, 32}, {2, 0, 2, 26, 32}, {2, 0, 3, 26, 32}, {2, 0, 4, 26, 32},
            {2, 0, 5, 26, 32}, {2, 0, 6, 26, 32}, {2, 0, 7, 26, 32}, {2, 0, 8, 12, 5}, {2, 0, 9, 13, 4},
            {2, 0, 10, 6, 6}, {2, 0, 11, 3, 3}, {2, 0, 12, 8, 8}, {2, 0, 13, 8, 8}, {2, 0, 14, 20, 20},
            {2, 0, 15, 22, 48}, {2, 0, 16, 12, 12}, {2, 0, 17, 12, 12}, {2, 0, 18, 6, 6}, {2, 0, 19, 8, 8},
            {2, 0, 20, 8, 6}, {2, 0, 21, 6, 6}, {2, 0, 22, 8, 8}, {2, 0, 23, 16, 16}, {2, 0, 24, 2, 160},
            {2, 0, 25, 37, 37}, {2, 0, 26, 18, 30}, {2, 0, 27, 30, 24}, {2, 0, 28, 30, 24}, {2, 0, 29, 8, 8},
            {2, 0, 30, 20, 20}, {2, 0, 31, 20, 20}, {2, 0, 32, 6, 6}, {2, 0, 33, 12, 5}, {2, 0, 34, 7, 11},
            {2, 0, 35, 13, 3}, {2, 0, 36, 13, 5}, {2, 0, 37, 7, 6}, {2, 0, 38, 13, 13},
            {3, 0, 40, 7, 7}, {3, 0, 41, 7, 7}, {3, 0, 42, 7, 7}, {3, 0, 43, 8, 17}, {3, 0, 44, 16, 16},
            {3, 0, 45, 9, 9}, {3, 0, 47, 10, 10}, {3, 0, 48, 10, 10}, {3, 0, 50, 60, 12},
            {4, 1, 0, 16, 24}, {4, 1, 1, 16, 24}, {4, 1, 2, 16, 16}, {4, 1, 3, 16, 16}, {4, 1, 4, 16, 16},
            {4, 1, 5, 16, 16}, {4, 1, 10, 16, 16}, {4, 1, 11, 16, 16}, {4, 1, 12, 32, 26}, {4, 1, 13, 32, 26},
            {4, 1, 14, 48, 48}, {4, 1, 26, 16, 16}, {4, 1, 27, 56, 18}, {4, 1, 28, 16, 16}, {4, 1, 29, 16, 16},
            {4, 1, 30, 16, 16}, {4, 1, 31, 29, 4}, {4, 1, 32, 16, 16}, {4, 1, 33, 16, 16}, {4, 1, 34, 24, 3},
            {4, 1, 35, 16, 16},
            {10, 2, 0, 16, 16}, {10, 2, 1, 16, 16}, {10, 2, 2, 128, 95}, {10, 2, 3, 128, 40}, {10, 2, 4, 16, 16},
            {10, 2, 5, 16, 16}, {10, 2, 6, 16, 16}, {10, 2, 7, 16, 16}, {10, 2, 8, 16, 16}, {10, 2, 9, 16, 16},
            {12, 2, 0, 16, 16}, {12, 2, 1, 16, 16}, {12, 2, 2, 128, 81}, {12, 2, 3, 128, 40}, {12, 2, 4, 16, 16},
            {12, 2, 5, 16, 16}, {12, 2, 6, 16, 16}, {12, 2, 7, 16, 16}, {12, 2, 8, 16, 16}, {12, 2, 9, 16, 16},
            {13, 2, 0, 16, 16}, {13, 2, 1, 16, 16}, {13, 2, 2, 128, 60}, {13, 2, 3, 128, 40}, {13, 2, 4, 16, 16},
            {13, 2, 5, 16, 16}, {13, 2, 6, 16, 16}, {13, 2, 7, 16, 16}, {13, 2, 8, 16, 16}, {13, 2, 9, 16, 16},
            {15, 3, 2, 24, 20}, {15, 3, 3, 24, 20}, {15, 3, 4, 24, 16}, {15, 3, 8, 24, 28}, {15, 3, 9, 20, 20},
            {15, 3, 16, 8, 8},
            {50, 3, 9, 48, 40}, {50, 3, 10, 48, 40}, {50, 3, 11, 48, 40}, {50, 3, 12, 10, 10},
            {17, 3, 1, 40, 24}, {17, 3, 2, 28, 24}, {17, 3, 3, 28, 24}, {17, 3, 4, 24, 28}, {17, 3, 5, 24, 28},
            {17, 3, 8, 24, 28}, {17, 3, 9, 24, 28}, {17, 3, 10, 10, 10},
            {52, 3, 0, 24, 14}, {52, 3, 1, 24, 14}, {52, 3, 2, 8, 8},
            {18, 3, 0, 20, 20}, {18, 3, 2, 24, 20}, {18, 3, 4, 24, 28}, {18, 3, 5, 24, 28}, {18, 3, 6, 10, 10},
            {18, 3, 7, 34, 32}, {18, 3, 8, 34, 32},
            {53, 3, 0, 48, 40}, {53, 3, 1, 40, 24}, {53, 3, 3, 40, 32}};
    // the menu song and the songs of the played worlds, 1 + world
    private static final int[] songs = {0, 1, 3, 4};
    private Canvas canvas;

    public Utils(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Digits give 0x10 << digit, * 0x4000, # 0x8000, the soft keys 0x20000 and 0x40000, and the
     * other keys their game action: 1 up, 2 down, 4 left, 8 right and 0x10000 fire.
     */
    public int mapKey(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // '0' gives 0x10 and '9' gives 0x2000, so the digits take bits 4 to 13, below * and #.
            return 0x10 << (keyCode - '0');
        }
        switch (keyCode) {
            case '*':
                return 0x4000;
            case '#':
                return 0x8000;
            // Checked before getGameAction, so these codes never turn into a direction.
            case -6:
                return 0x20000;
            case -7:
                return 0x40000;
            default:
                break;
        }
        switch (this.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return 0x1;
            case Canvas.DOWN:
                return 0x2;
            case Canvas.LEFT:
                return 0x4;
            case Canvas.RIGHT:
                return 0x8;
            case Canvas.FIRE:
                return 0x10000;
            default:
                return 0;
        }
    }

    /**
     * Once a frame: a key pressed since the last frame counts even if it is already released, and
     * a held key counts until it is released.
     */
    public static void pollKeys() {
        // A press is merged in before the snapshot and a release is cleared after it. A key
        // pressed and released within one frame still shows in keyBits for that frame.
        heldKeys |= pressedKeys;
        keyBits = heldKeys;
        heldKeys &= ~releaseAccum;
        pressedKeys = 0;
        releaseAccum = 0;
    }

    // writes value as digits zero-padded decimal digits over buf from pos
    public static void formatNumber(StringBuffer buf, int value, int pos, int digits) {
        for (int i = pos + digits - 1; i >= pos; i--) {
            // The buffer must already reach pos + digits, because setCharAt does not grow it. High
            // digits that don't fit are lost: 1234 in 3 digits writes "234".
            buf.setCharAt(i, (char) ('0' + value % 10));
            value /= 10;
        }
    }

    public static int parseDigits(StringBuffer buf, int pos, int count) {
        int value = 0;
        for (int i = pos; i < pos + count; i++) {
            // No check is made that the characters are digits. "042" gives 42.
            value = value * 10 + buf.charAt(i) - '0';
        }
        return value;
    }

    /**
     * Draws with the font sheet's glyphs (char - 32), or in colour with the device font while
     * useSystemFont is set or there is no font.
     */
    public static void drawText(Graphics g, Sprite font, int x, int y, StringBuffer text, int slot, int colour) {
        if (useSystemFont || font == null) {
            Sprite.resetClip(g, slot);
            g.setColor(colour);
            g.setFont(systemFont);
            g.drawString(text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            // Glyph frames start at the space, so ' ' is frame 0 and 'A' is frame 33.
            int glyph = text.charAt(i) - 32;
            // The left offset [3] shifts the glyph back, and the advance [6] moves the pen on.
            font.draw(g, x - font.frameValue(3, glyph), y, glyph, slot);
            x += font.frameValue(6, glyph);
        }
    }

    public static int textWidth(Sprite font, StringBuffer text) {
        if (useSystemFont || font == null) {
            return systemFont.stringWidth(text.toString());
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.frameValue(6, text.charAt(i) - 32);
        }
        return width;
    }

    // 0 to n - 1
    public static int random(int n) {
        // n must be positive, since Random.nextInt throws otherwise.
        return rnd.nextInt(n);
    }

    // -n to n
    public static int jitter(int n) {
        // jitter(2) is one of five values, -2 to 2. jitter(0) is always 0.
        return rnd.nextInt(2 * n + 1) - n;
    }

    // a size-byte number at offset, high byte first
    public static int readField(byte[] data, int offset, int size) {
        int value = 0;
        for (int i = offset; i < offset + size; i++) {
            // The mask stops a byte's sign from spreading. {0x01, 0x02} gives 258, and 4 bytes
            // with the top bit set give a negative int.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    public static void writeField(byte[] data, int offset, int value, int size) {
        for (int i = offset + size - 1; i >= offset; i--) {
            // Fills from the last byte back, and drops bits above size bytes: 258 in one byte
            // writes 2.
            data[i] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Runs loading step n. 1 to 5 are the start-up steps (5 also reads the texts and the music),
     * 10 + world the world's tiles, background and maps, 15 + world a normal level's enemies, 50 +
     * world a checkpoint level's enemies and boss, and 20 + level the level's map into tileMap.
     */
    public static void loadStep(int step) {
        String name = null;
        try {
            for (int i = 0; i < sheets.length; i++) {
                if (sheets[i][0] == step) {
                    // Step 2, array 0, slot 27 gives /gfx/s27.png. Step 12, array 2, slot 5 gives
                    // /gfx/t12_5.png.
                    name = "/gfx/" + sheetNames.charAt(sheets[i][1]) + (step >= 10 ? step + "_" : "") + sheets[i][2] + ".png";
                    // Every row for this step is read in table order. A later row for the same
                    // array and slot replaces the earlier sprite.
                    sheetArrays[sheets[i][1]][sheets[i][2]] = new Sprite(Image.createImage(name), sheets[i][3], sheets[i][4]);
                }
            }
            if (step == 5) {
                name = "/texts.txt";
                loadTexts(readResource(name));
                // A new player is made each time step 5 runs.
                GameCanvas.music = new MidiPlayer(5);
                for (int i = 0; i < songs.length; i++) {
                    name = "/music/" + songs[i] + ".mid";
                    GameCanvas.music.load(songs[i], readResource(name));
                }
            } else if (step >= 10 && step < 15) {
                name = "/maps/" + (step - 10) + ".bin";
                // The world is step - 10, so step 12 reads /maps/2.bin into levelData[2].
                GameCanvas.levelData[step - 10] = readResource(name);
            } else if (step >= 20 && step < 40) {
                // Five maps to a world, each 20 rows of 150 columns of 3 layers.
                byte[] data = GameCanvas.levelData[(step - 20) / 5];
                // Each map is 20 * 150 * 3 = 9000 bytes. Level 13 is step 33: world 2, map 3,
                // starting at byte 27000.
                int pos = (step - 20) % 5 * 20 * 150 * 3;
                for (int row = 0; row < 20; row++) {
                    for (int column = 0; column < 150; column++) {
                        for (int layer = 0; layer < 3; layer++) {
                            // The mask keeps bytes 128 to 255 as positive tile codes.
                            GameCanvas.tileMap[row][column][layer] = data[pos++] & 0xFF;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // A missing image or resource ends here too, since createImage throws IOException.
            // Only the name is kept.
            throw new RuntimeException("cannot read " + name);
        }
        // Reached only on success. A failed step leaves stepDone false, so takeFlag never reports
        // it done.
        lastStep = frameNo;
        stepDone = true;
    }

    /**
     * Counts a frame of loading and answers true once when the step started last is done.
     */
    public static boolean takeFlag() {
        frameNo++;
        // Reading and clearing together means each finished step answers true once.
        boolean done = stepDone;
        stepDone = false;
        return done;
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = Utils.class.getResourceAsStream(name);
        // getResourceAsStream answers null for a missing resource. This turns that into the same
        // IOException as a failed read.
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Stops at end of stream, where read returns -1.
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * One message a line; within a line, \n stands for a line break.
     */
    private static void loadTexts(byte[] data) {
        // Decoded in the platform's default encoding.
        String text = new String(data);
        GameCanvas.messages = new StringBuffer[60];
        int start = 0;
        for (int i = 0; i < GameCanvas.messages.length; i++) {
            // With fewer than 60 lines, the rest become empty messages, never null. A \r before
            // the \n stays in the message.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            StringBuffer message = new StringBuffer();
            for (int c = start; c < end; c++) {
                // A backslash at a line's end, or before any other letter, is kept as it is.
                if (text.charAt(c) == '\\' && c + 1 < end && text.charAt(c + 1) == 'n') {
                    message.append('\n');
                    c++;
                } else {
                    message.append(text.charAt(c));
                }
            }
            GameCanvas.messages[i] = message;
            start = end + 1;
        }
    }
}
