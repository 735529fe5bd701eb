package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, read left to right and row by row, with the sprite's own current frame
 * and flip. Every draw is clipped to a clip slot, a rectangle kept by number; slot -1 is the whole
 * 128x128 screen.
 */
public class Sprite {

    /**
     * Shared by every sprite. init must run before any slot is set or drawn, and a slot outside 0
     * to slots - 1 throws.
     */
    private static int[][] clips;
    public int width;
    public int height;
    private Image image;
    /**
     * Each row is one frame: [0] and [1] its place on the sheet, [2] width, [3] left offset, [4]
     * height, [5] top offset and [6] advance, the width it takes up.
     */
    private int[][] frames;
    private int frame;
    private int flip;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.width = frameWidth;
        this.height = frameHeight;
        // Pixels past the last whole frame are ignored. A sheet 50 wide with frames 16 wide gives
        // 3 columns.
        int columns = image.getWidth() / frameWidth;
        this.frames = new int[columns * (image.getHeight() / frameHeight)][];
        for (int f = 0; f < this.frames.length; f++) {
            // Frames cut from a plain sheet have no offsets and advance by their own width.
            this.frames[f] = new int[]{(f % columns) * frameWidth, (f / columns) * frameHeight, frameWidth, 0, frameHeight, 0, frameWidth};
        }
    }

    public static void init(int slots) {
        clips = new int[slots][4];
    }

    public static void setClip(int slot, int x, int y, int w, int h) {
        clips[slot][0] = x;
        clips[slot][1] = y;
        clips[slot][2] = w;
        clips[slot][3] = h;
    }

    // sets the slot to the rectangle from x1 to x2, h pixels tall
    public static void fillRect(int slot, int x1, int y1, int x2, int h) {
        // The width is x2 - x1, so 10 to 40 gives a slot 30 wide.
        setClip(slot, x1, y1, x2 - x1, h);
    }

    public static int[] getClip(int slot) {
        return clips[slot];
    }

    public static void resetClip(Graphics g, int slot) {
        if (slot < 0) {
            g.setClip(0, 0, 128, 128);
        } else {
            g.setClip(clips[slot][0], clips[slot][1], clips[slot][2], clips[slot][3]);
        }
    }

    /**
     * Steps forward or back from frame, wrapping over the sheet: one step back from 0 is the last
     * frame.
     */
    public int nextFrame(int frame, int step) {
        // Java's % keeps the sign of frame + step. One step back from 0 on an 8-frame sheet gives
        // -1, lifted to 7.
        int next = (frame + step) % this.frames.length;
        return next < 0 ? next + this.frames.length : next;
    }

    public int lastFrame() {
        return this.frames.length - 1;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void advance(int step) {
        this.frame = nextFrame(this.frame, step);
    }

    public void setFlip(int flip) {
        this.flip = flip;
    }

    public int frameValue(int column, int frame) {
        return this.frames[frame][column];
    }

    public void draw(Graphics g, int x, int y, int slot) {
        draw(g, x, y, this.frame, this.flip, slot);
    }

    public void draw(Graphics g, int x, int y, int frame, int slot) {
        draw(g, x, y, frame, this.flip, slot);
    }

    /**
     * Flip 1 mirrors the frame left to right.
     */
    public void draw(Graphics g, int x, int y, int frame, int flip, int slot) {
        int[] f = this.frames[frame];
        resetClip(g, slot);
        // Only the place, width [2] and height [4] are used here. The offsets are applied by
        // callers such as drawText.
        g.drawRegion(this.image, f[0], f[1], f[2], f[4], flip == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // a tile on the game screen
    public void drawFrame(int x, int y, int frame) {
        draw(GameCanvas.gfx, x, y, frame, 0, -1);
    }

    public void release() {
        this.image = null;
    }
}
