/*
 * Runs the game on one canvas. run calls updateState about every 50 ms and then repaints, and both
 * updateState and paint switch on state: 10 splash, 1 startup loading, 2 menu panel, 3 level
 * loading, 4 play, 5 bonus tally. Numbered commands, which the panel specs name, run in
 * handleCommand and change state through setState. A round starts in startRound and finishes
 * loading in updateIntro. Then loadLevel turns marker codes in tileMap layer 2 into entity tables,
 * and resetLevel places the player. During play updatePlayer moves everything and render draws it
 * back to front, all through shared static tables with count fields.
 */
package unnamed;

import com.mellato.CyberElk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Both the drawing surface and the loop thread. run and paint rely on the key mapper, sprite clips
 * and enemy pool that startGame creates, so startGame must have run first.
 */
public class GameCanvas extends Canvas implements Runnable {

    // per world: horizon line, sky colour, background strip y
    private static final int[][] backdrops = new int[][]{{95, 0, 0}, {-1, 0x0098BA, 0}, {81, 0x003D5E, 30}, {0, 0, 4}};
    /**
     * Keeps run's loop going. Commands 3 (value 0), 15 and 16 clear it, after which run either
     * shows an alert or destroys the midlet.
     */
    private static boolean running;
    /**
     * Player energy, full at 1500. Below zero the player dies, and the HUD bar shows it as at most
     * 29 pixels.
     */
    public static int energy = 1500;
    /**
     * Current score, clamped to 999999 by addScore so it fits six digits.
     */
    public static int score;
    /**
     * Score at the moment the level began. This is the value the record stores, so a resumed game
     * replays the level from that score.
     */
    public static int savedScore;
    /**
     * Six-digit text reused for the score HUD, bonus amounts and high-score lines, so each writer
     * overwrites whatever the last one left.
     */
    public static StringBuffer scoreText = new StringBuffer("000000");
    public static StringBuffer bonusText = new StringBuffer("00");
    /**
     * Highest level reached. Level selection wraps to 0 once it would pass this value.
     */
    public static int unlockedLevel = 0;
    /**
     * Level shown on the selection panel. It steps 0 to 4 and then 10 upward, and never takes the
     * values 5 to 9.
     */
    public static int selectedLevel = 0;
    /**
     * Set when a record was loaded. startRound clears it once a saved game is resumed, and command
     * 12 uses it to choose between the saved level and returning to play.
     */
    public static boolean hasSave;
    /**
     * While set, render paints only the panel over the frozen game.
     */
    public static boolean inTransition;
    /**
     * Frames of invulnerability after a hit, starting at 33. While it runs the player takes no
     * damage and is not drawn on frames where it is a multiple of 3, unless an action animation is
     * running.
     */
    public static int blinkTimer = 0;
    /**
     * Starts at 4 on each level and drops once for each collected 203 pickup. The HUD icon frame
     * is 4 minus this value.
     */
    public static int dangerCount = 0;
    /**
     * Number of flyers still alive in the level. Each destroyed flyer takes one off.
     */
    public static int itemCount = 0;
    /**
     * Number of walkers whose end marker was 191. Each destroyed one takes one off.
     */
    public static int shieldCount = 0;
    /**
     * Becomes true once dangerCount, itemCount and shieldCount are all zero. Only then does
     * touching goal tile 202 end the level.
     */
    public static boolean showBonus = false;
    /**
     * Graphics of the paint call in progress. The static draw helpers use it, so they work only
     * inside paint.
     */
    public static Graphics gfx;
    /**
     * Text buffers addressed by number: 10 is the round title, 15 to 21 hold high-score, bonus and
     * selection texts, and 30 upward hold pieces of the round title.
     */
    public static StringBuffer[] messages;
    public static int state;
    private static CyberElk midlet;
    /**
     * Startup loading step, advanced from 1 to 5 by updateTitle as each step completes.
     */
    private static int startupStep = 0;
    /**
     * True while a game is in progress. It is saved in the record and decides whether command 11
     * asks first or starts at once.
     */
    private static boolean levelActive;
    /**
     * When set, the next paint clears the whole screen to black before drawing.
     */
    private static boolean needsRepaint;
    /**
     * Completion flag last taken from Utils.takeFlag while loading steps run.
     */
    private static boolean ready;
    /**
     * Handshake between run and paint. run updates only when this is true and paint draws only
     * when it is true, and each clears it while working. hideNotify clears it to stop both until
     * showNotify sets it again.
     */
    public static boolean frameReady;
    public static int enemyCount;
    /**
     * Tile count of each world's first tile sheet. Tile codes above this number are drawn from the
     * second sheet.
     */
    private static int[] tileSheetSizes = {60, 70, 50, 50};
    private static int tileSheetSize;
    /**
     * Sprite pools addressed by fixed numbers. spawnEffect maps ids 100 and up onto enemySprites
     * and ids 200 and up onto effectSprites.
     */
    public static Sprite[] sprites = new Sprite[80];
    public static Sprite[] terrainSprites = new Sprite[11];
    public static Sprite[] effectSprites = new Sprite[45];
    public static Sprite[] enemySprites = new Sprite[30];
    /**
     * Pool of 40 enemies made once in startGame. loadLevel hands out the first enemyCount of them
     * and never grows the pool.
     */
    public static Enemy[] enemies = new Enemy[40];
    /**
     * Vertical offsets for a bobbing pickup. Its phase, 0 to 12, lives in the low five bits of the
     * layer-2 code one row above it.
     */
    private static int[] bobArc = {0, -6, -10, -12, -14, -15, -16, -16, -15, -14, -12, -10, -6};
    /**
     * Per-frame vertical steps of a normal jump over 15 frames. The player rises 33 pixels over
     * frames 2 to 7 and then falls.
     */
    private static int[] jumpArcFull = {0, 0, -12, -9, -6, -3, -2, -1, 0, 1, 2, 3, 5, 8, 10};
    /**
     * Per-frame steps of the spring jump from tile 235: three 2-pixel dips, then a rise of 80
     * pixels, then a fall. Landing is ignored until the index passes 7.
     */
    private static int[] jumpArcLong = {2, 2, 2, -2, -2, -4, -6, -8, -8, -10, -9, -9, -8, -6, -4, -2, -1, -1, 0, 1, 1, 2, 4, 8,
            8};
    /**
     * Animation frame for each of the six spring-launch ticks, indexed by 6 minus actionTicks.
     */
    private static int[] springFrames = {0, 0, 1, 1, 2, 2};
    /**
     * Fall acceleration. Floaters fall 1, 3, 6 and 10 pixels and then 8 per frame. The player
     * normally uses only the first entry, a 1-pixel ground probe on each frame after it stood on
     * something.
     */
    public static int[] jumpSteps = {1, 3, 6, 10};
    /**
     * Vertical steps for effect types 0 and 3. When the table runs out they drop 20 pixels a frame
     * and are freed below y 320.
     */
    private static int[] fallSteps = {-12, -10, -8, -5, -3, -2, -1, 0, 1, 2, 3, 5, 8, 10, 12};
    /**
     * Longer, steeper fall table for effect types 1 and 4, with the same 20-pixel drop afterwards.
     */
    private static int[] fallStepsFast = {-16, -14, -12, -10, -8, -6, -4, -2, -2, -1, -1, 0, 1, 2, 3, 5, 8, 11, 15};
    /**
     * Per-frame vertical steps of a grenade, indexed by the value in the projectile's slot 0. At
     * the last entry it keeps falling 16 pixels a frame.
     */
    private static int[] grenadeArc = {0, -9, -7, -5, -1, 0, 1, 2, 4, 6, 8, 11, 16};
    /**
     * Per-world base index into effectSprites for moving blocks. The block's axis, 0 or 1, is
     * added to it.
     */
    private static final int[] spriteBases = {12, 12, 12, 12};
    /**
     * Ease steps for a turning flyer. The first half slows it, index 11 is the turn, and the
     * second half speeds it up again.
     */
    private static int[] platformSteps = {2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
    /**
     * Ease table for moving blocks and walkers. They cruise at 2 pixels a frame, walk this table
     * at a limit and reverse at index 11.
     */
    private static int[] hoverSteps = {2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    /**
     * Arc driving the current jump. The code compares it by reference with jumpArcLong to tell a
     * spring jump from a normal one.
     */
    private static int[] activeArc;
    private static int arcIndex;
    /**
     * True while activeArc drives vertical motion instead of the 8-pixel fall.
     */
    public static boolean inJump;
    /**
     * True when updateMovingBlocks put the player on a block this frame.
     */
    private static boolean onPlatform;
    /**
     * True when the last downward move hit a floor tile.
     */
    private static boolean blocked;
    /**
     * Set whenever the player lands on a tile or block. It permits jumping, and it makes the next
     * frame move down by only the 1-pixel probe.
     */
    private static boolean pendingJump;
    /**
     * This frame's vertical and horizontal steps in pixels. vx defaults to 4 each frame;
     * conveyors, blocks, knockback and ice momentum can replace it.
     */
    private static int moveY;
    private static int vx;
    /**
     * Where the player is drawn on the 128-pixel screen, not a world position; the view's top-left
     * is the player position minus these. cameraX rests at 24 or 77 depending on facing, and
     * cameraY rests at 69.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Player's world position in pixels. The world is 150 by 20 tiles of 16 pixels, which is 2400
     * by 320.
     */
    public static int playerX;
    public static int playerY;
    public static int facing;
    /**
     * Tile indices of the player's box during movement. After the move in updatePlayer they are
     * reused for the box's pixel edges, which the entity updates and damageArea read.
     */
    public static int tileLeft;
    public static int tileRight;
    public static int tileTop;
    public static int tileBottom;
    public static int tileMid;
    /**
     * Extra horizontal speed from the floor this frame, added to walking speed.
     */
    public static int conveyorSpeed;
    /**
     * Horizontal push while hit, which decays by 1 per frame toward zero. damageArea also sets it
     * from the blast centre.
     */
    public static int knockback;
    /**
     * moved asks for a horizontal move this frame. forceRedraw also lets the camera recentre even
     * while moving.
     */
    public static boolean moved;
    public static boolean forceRedraw;
    public static Sprite playerSprite;
    public static int animFrame;
    /**
     * Player action. 0 and 1 stand and walk, 2 holds the lowered pose, 3 is airborne, 4 to 10 are
     * timed transitions, 11 is the hit reaction, 12 is dying and 13 is game over.
     */
    public static int actionState;
    /**
     * State to enter when actionTicks counts down to zero.
     */
    public static int pendingState;
    public static int actionTicks;
    /**
     * Four player shot slots: 0 is the active flag or the grenade arc step, 1 weapon, 2 x speed, 3
     * x, 4 y, 5 sprite, 6 frame.
     */
    public static int[][] projectiles = new int[4][7];
    public static int projectileCount;
    /**
     * Frames before the next shot. A live grenade explodes when this reaches 1, before firing is
     * allowed again at 0, so only one grenade is out at a time.
     */
    public static int fireCooldown;
    public static int weaponIndex;
    /**
     * True on every fifth level, where (level+1) % 5 is 0. On these levels waypoints are loaded
     * and finishing pays a 5000 bonus.
     */
    public static boolean isCheckpoint;
    /**
     * Effect slots: 0 holds 0 when free, 1 when live, and above 1 while delayed; 1 type, 2 x
     * speed, 3 fall index or y speed, 4 x, 5 y, 6 life of type 5, 7 frame, 8 flip.
     */
    public static int[][] effects = new int[50][9];
    /**
     * Sprite of each effect slot, set by spawnEffect.
     */
    public static Sprite[] effectSlots = new Sprite[50];
    public static int effectCount;
    /**
     * y speed for the next type-5 effect. It is passed through this field because spawnEffect has
     * no parameter for it.
     */
    public static int flySpeedY;
    /**
     * Set while the player touches a 181 or 182 tile. render then draws effect sprite 11 instead
     * of 10 on code-10 tiles.
     */
    private static boolean hitSpring;
    /**
     * Tile of the 235 spring currently launching the player; render animates the spring at this
     * tile.
     */
    private static int lockX;
    private static int lockY;
    /**
     * World 2 cycle: off for 30 frames, steps 0 to 3 one per frame, on for 30 frames, then back to
     * 0. Tile 241 hurts while cycleOn is set.
     */
    private static int cycleTimer;
    private static boolean cycleOn;
    private static int cycleStep;
    /**
     * World 2 only. True while the player stands on tile 242, where momentum decays by just 1 per
     * frame.
     */
    private static boolean grounded;
    /**
     * Signed ice speed in quarter pixels, at most 32 either way. vx becomes momentum >> 2.
     */
    private static int momentum;
    /**
     * Goal box, 48 pixels square, starting one tile left of and one tile above the 202 tile.
     */
    private static int goalLeft;
    private static int goalTop;
    private static int goalRight;
    private static int goalBottom;
    /**
     * Counts 3 down to 0 each frame. It drives blinking on two frames of every four and the frame
     * of conveyor 234.
     */
    private static int blinkPhase;
    private static final int bobArcLength = bobArc.length;
    /**
     * flashPhase flips every 60 frames, counted by flashTimer. Tiles 197 and 198 are drawn and
     * hurt only in phase 1.
     */
    private static int flashPhase;
    private static int flashTimer;
    /**
     * Moving blocks: 0 axis (0 horizontal, 1 vertical), 1 x, 2 y, 3 direction ±1, 4 low limit, 5
     * high limit, 6 index into hoverSteps, or -1 while cruising.
     */
    private static int[][] movingBlocks = new int[10][7];
    private static int movingBlockCount;
    /**
     * Walkers: 0 mode (0 horizontal, 1 vertical, 2 both, 3 and up stun countdown), 1 carry kind, 2
     * carry flag or pause, 3 x, 4 y, 5 and 6 directions, 7 to 10 limits, 11 and 12 hover indices,
     * 13 right, 14 top, 15 bottom, 16 floater slot or saved mode, 17 stun meter, 18 health.
     */
    private static int[][] walkers = new int[7][19];
    private static int walkerCount;
    /**
     * Flyers: 0 mode (0 patrol, 1 lowering a load, 3 and up stun), 1 carried floater or -1, 2 x, 3
     * y, 4 direction, 5 ease index or -1, 6 and 7 x limits, 8 hook height 0 to 32, 9 and 10 arm
     * offset, 11 stun meter, 12 direction to unload in, 13 health.
     */
    private static int[][] flyers = new int[5][14];
    private static int flyerCount;
    /**
     * Floaters, 16-pixel boxes: 0 live, 1 state (0 held, 1 free, 2 shaking), 2 to 5 box, 6 fall
     * index or -1 at rest, 7 sprite, 8 x drift, 9 fuse, 10 and 11 rest position, 12 drift timer,
     * 13 health.
     */
    private static int[][] floaters = new int[20][14];
    private static int floaterCount;
    /**
     * bonusPending is moved into bonusAmount, 100 at a time, by state 5.
     */
    public static int bonusPending;
    public static int bonusAmount;
    // [row][column][layer]: 0 and 1 are graphics, 2 is the tile code
    public static int[][][] tileMap = new int[20][150][3];
    /**
     * Pairs of (0 for effectSprites or 1 for terrainSprites, index) that updateCameraAndTimers
     * advances each frame. kindCount counts ints, not pairs.
     */
    public static int[] spriteKinds = new int[30];
    public static int kindCount;
    /**
     * Parallax strip x, kept between minus the strip width and 0. It moves half as far as the
     * view.
     */
    public static int bgOffset;
    public static int prevPlayerX;
    public static int startX;
    public static int startY;
    public static int startFacing;
    /**
     * World rectangle shown on screen this frame. render sets it, and drawMeter, collectPickup and
     * the shot code read it.
     */
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    /**
     * Score popups: 0 frames left, 1 x, 2 y. Each popup rises 4 pixels a frame for 20 frames.
     */
    public static int[][] popups = new int[5][3];
    public static int popupCount;
    public static StringBuffer[] popupTexts = new StringBuffer[5];
    /**
     * Prefixes for popup text. Entry i is '+' followed by i+1 spaces, one space per digit of the
     * points.
     */
    public static StringBuffer[] scoreSuffixes = new StringBuffer[4];
    /**
     * Hit spark offset from the player's screen position, with its sprite, frame and flip. The
     * spark is dropped when its animation returns to frame 0.
     */
    private static int sparkX;
    private static int sparkY;
    private static Sprite sparkSprite;
    private static int sparkFrame;
    private static int sparkDir;
    /**
     * Tile codes that updateCollisionTiles tests at the player's six sample points. Entries from
     * index 6 on, codes 203 to 209, are pickups.
     */
    private static int[] triggerIds = {181, 182, 196, 197, 198, 202, 203, 204, 205, 206, 207, 208, 209};
    /**
     * Level number 0 to 19. world is level / 5, and normal play jumps from level 4 to 10.
     */
    public static int level;
    /**
     * World whose graphics are loaded, or -1 before any. A change makes startRound reload them.
     */
    public static int currentWorld = -1;
    public static int world;
    /**
     * Intro loading phase: 2 world graphics, 3 or 4 intro graphics, 1 level data, 0 loaded and
     * waiting for a key.
     */
    public static int phase;
    // the kind of level whose intro was shown last: 0 normal, 1 checkpoint
    public static int lastIntroKind;
    /**
     * Weapon rows: 0 ammo, 1 shot speed, 2 cooldown frames, 3 sprite, 4 width, 5 height, 6 damage,
     * 7 full ammo. resetLevel refills ammo to column 7 at every level start.
     */
    public static int[][] weaponTable = {{0, 8, 15, 8, 12, 5, 80, 50}, {0, 12, 6, 8, 12, 5, 60, 50},
            {0, 9, 20, 9, 13, 4, 500, 4}, {0, 3, 21, 10, 6, 6, 300, 10}};
    /**
     * x, y pairs for blast puffs. Index 1 explosions use spawnOffsets; the others use bombOffsets.
     */
    private static int[] bombOffsets = {-10, -10, -15, -15, -5, -5, -5, -15, -15, -5};
    private static int[] spawnOffsets = {-10, -10, -20, -10, 0, -10, -10, -10, -10, 0, -20, -20, 0, 0, 0, -20, -20, 0};
    public static int[] liftArc = {0, 1, 2, 4, 8, 12, 16, 16, 12, 8, 4, 2, 1, 0};
    public static boolean showLogo;
    /**
     * Top three scores, highest first. checkHighScore inserts into it and the record stores it.
     */
    public static int[] highScores = {1000, 500, 100};
    public static byte[][] levelData = {null, null, null, null};
    public Utils keys;
    public static MidiPlayer music;
    /**
     * Nonzero after command 16. run then shows an alert with this code instead of destroying the
     * midlet.
     */
    private static int exitCode = 0;
    /**
     * Time the current splash started. Each splash lasts 1500 ms.
     */
    private static long splashStart;
    public static Image splashImage;
    public static int splashIndex = 0;
    private static final String[] splashPaths = {"/npl.png", "/tgl.png"};
    private static final int[] splashBackgrounds = {0xFFFFFF, 0};
    public static TextPanel screen;
    public static Sprite[][] screenSprites;
    public static Sprite[] fontSprites;
    public static int[][] palettes = {{0x333333, 0xFFFFFF, 0x0000FF, 0x999966}, {0x333333, 0xFFFFFF, 0x0000FF, 0x999966}};
    // a panel's scroller icons: the icon frame, then the command and value its key runs
    public static int[][] scrollerSpecs = {{2, 1, 2}, {1, 1, 4}, {0, 15, 0}, {1, 1, 2}, {0, 99, 0}, {0, 8, 99}, {1, 8, 98},
            {3, 9, 0}, {1, 2, 0}, {2, 14, 0}, {0, 19, 0}, {2, 13, 0}, {0, 12, 1}, {1, 19, 0}, {0, 20, 0}, {0, 22, 0}};
    /**
     * Panel rows. Column 0 names the message a panel shows, which command 20 and the hint panel
     * rewrite. Columns 6 and 7 hold a command and value that commands 5 and 13 patch for panel 15,
     * together with scroller 14, which that panel names in column 10.
     */
    public static int[][] panelSpecs = {{0, -1, 0, 128, 98, 1, 8, 1, 4, -1, -1, 0, 0},
            {1, -1, -1, -1, -1, 0, 8, 2, 0, 5, 6, 0, 0}, {2, -1, -1, -1, 98, 0, 1, 4, 0, 4, 1, 0, 1},
            {3, -1, -1, -1, 98, 0, 1, 2, 0, 4, 0, 0, 1}, {4, -1, -1, -1, 98, 0, 1, 2, 0, 2, 3, 0, 1},
            {5, -1, 15, 128, 98, 0, 1, 2, 0, -1, 0, 1, 1}, {6, -1, 15, -1, 98, 0, 1, 2, 4, -1, 0, 0, 1},
            {9, -1, -1, -1, 98, 0, 1, 2, 4, -1, 0, 0, 1}, {10, -1, -1, 128, -1, 1, 0, 0, 4, -1, -1, 0, 0},
            {0, 0, 0, 128, 42, 1, 0, 0, 0, -1, 7, 1, 0}, {0, -1, -1, 128, 84, 1, 2, 0, 0, -1, 8, 1, 0},
            {11, -1, -1, -1, -1, 0, 1, 2, 4, -1, 0, 0, 0}, {12, -1, -1, -1, -1, 0, 14, 0, 0, -1, 9, 0, 0},
            {13, -1, -1, -1, -1, 0, 1, 12, 4, 10, 11, 0, 0}, {14, -1, -1, -1, -1, 0, 12, 1, 4, 12, 13, 0, 1},
            {16, -1, -1, -1, -1, 0, 20, 0, 4, -1, 14, 0, 1}, {19, -1, -1, 128, -1, 1, 22, 0, 4, -1, 15, 0, 0},
            {39, -1, -1, 128, 50, 0, 0, 0, 0, -1, 7, 1, 1}};
    /**
     * Slot 0 is 1 while a level is being played and 0 when the game ends.
     */
    public static int[] levelFlags = {0, 0};
    /**
     * Only column 0 is used here. Row 0 is the music setting; row 1, when 1, shows hint panel 9 at
     * level start.
     */
    public static int[][] saveFlags = {{1, 8, 7}, {1, 8, 7}, {0, 21, 21}};
    /**
     * For each level, the intro line (message 34 + entry) added to the round title.
     */
    public static int[] levelIndex = {0, 0, 0, 1, 2, 0, 0, 0, 1, 2, 0, 0, 0, 1, 2, 3, 3, 1, 3, 4};
    // triples of column offset, row offset, damage
    private static int[] blastOffsets = {0, 0, 4, -1, -1, 2, 0, -1, 3, 1, -1, 2, -1, 0, 3, 1, 0, 3, -1, 1, 2, 0, 1, 3, 1, 1, 2};

    /**
     * Takes the whole display, since all drawing clips to a 128-pixel square from the corner.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Called once before play. It prepares clips, popup text and the enemy pool, then enters the
     * splash state. Clip 0 is the screen; clips 2 and 3 are the 29 by 4 HUD bars at y 10 and 17.
     */
    public void startGame(CyberElk gm) {
        this.keys = new Utils(this);
        running = true;
        midlet = gm;
        Sprite.init(6);
        Sprite.setClip(0, 0, 0, 128, 128);
        Sprite.setClip(2, 25, 10, 29, 4);
        Sprite.setClip(3, 25, 17, 29, 4);
        // Entry i gets i+1 spaces, so entry 0 is '+ ' and entry 3 is '+    '.
        for (int i = 0; i < scoreSuffixes.length; ++i) {
            GameCanvas.scoreSuffixes[i] = new StringBuffer("+");
            for (int s = 0; s < i + 1; ++s) {
                GameCanvas.scoreSuffixes[i].append(" ");
            }
        }
        for (int i = 0; i < popupTexts.length; ++i) {
            GameCanvas.popupTexts[i] = new StringBuffer("");
        }
        for (int i = 0; i < GameCanvas.enemies.length; ++i) {
            GameCanvas.enemies[i] = new Enemy();
        }
        // Loading begins at step 1 after the splashes. phase -1 and lastIntroKind 0 mean no round
        // has loaded yet.
        GameCanvas.startupStep = 1;
        GameCanvas.phase = -1;
        GameCanvas.lastIntroKind = 0;
        setState(10);
        GameCanvas.needsRepaint = true;
    }

    /**
     * Runs a numbered command from a panel, with val choosing a variant. Every command ends by
     * asking for a screen clear.
     */
    public static void handleCommand(int cmd, int val) {
        switch (cmd) {

            // Opens panel val. For panel 2 the menu tune restarts first.
            case 1:
                if (val == 2 && music != null) {
                    music.play(0, -1);
                }
                screen.load(val);
                break;

            case 2:
                screen.active = false;
                break;

            // Ends the loop only for value 0.
            case 3:
                if (val == 0) {
                    GameCanvas.needsRepaint = true;
                    GameCanvas.running = false;
                }
                break;

            // Game-end score. If it beats a table entry, it is inserted and panel 15 is set to
            // continue with command 20, the high-score list; otherwise the list shows now. The
            // selection goes back to level 1.
            case 5:
                if (checkHighScore(false)) {
                    panelSpecs[15][6] = 20;
                    panelSpecs[15][7] = 0;
                    scrollerSpecs[14][1] = 20;
                    scrollerSpecs[14][2] = 0;
                    screen.load(15);
                } else {
                    handleCommand(20, 0);
                }
                selectedLevel = 0;
                Utils.formatNumber(messages[21], selectedLevel + 1, 0, 2);
                break;

            // Music choice and continuation. Value 1 goes to panel 1 for a fresh start, or to
            // panel 2 with music when a record exists. Value 99 turns music on and other values
            // turn it off, then panel 2 opens. Without a music player only panel 2 opens.
            case 8:
                if (music != null) {
                    if (val == 1) {
                        needsRepaint = true;
                        if (!hasSave) {
                            screen.load(1);
                        } else {
                            screen.load(2);
                            music.play(0, -1);
                        }
                    } else {
                        if (val == 99) {
                            MidiPlayer.enabled = true;
                            music.play(0, -1);
                            saveFlags[0][0] = 1;
                        } else {
                            MidiPlayer.enabled = false;
                            saveFlags[0][0] = 0;
                        }
                        screen.load(2);
                    }
                } else {
                    screen.load(2);
                }
                break;

            case 9:
                screen.load(-1);
                break;

            // Case 18 clears levelActive and falls through, so it always starts a new game.
            case 18:
                levelActive = false;
            case 11:
                // A game in progress first asks through panel 11. Otherwise play starts at the
                // selected level with score 0.
                if (levelActive) {
                    screen.load(11);
                } else {
                    music.setKeepPosition(false);
                    screen.active = false;
                    level = selectedLevel;
                    hasSave = false;
                    score = 0;
                    setState(3);
                    levelActive = true;
                }
                break;

            // Value 1 records the old score and restarts the current level from zero. With a save,
            // value 0 starts the saved level. Without one it resumes the paused game: state is set
            // directly to 4, skipping setState's round start, and command 14 clears the pause.
            case 12:
                music.setKeepPosition(false);
                screen.active = false;
                if (hasSave || val == 1) {
                    if (val == 1) {
                        checkHighScore(false);
                        score = 0;
                    }
                    setState(3);
                } else {
                    state = 4;
                    handleCommand(14, 0);
                }
                break;

            // Pauses the game. inTransition makes render paint only panel 12.
            case 13:
                music.setKeepPosition(false);
                inTransition = true;
                screen.load(12);
                break;

            // Unpauses and restarts the world's tune, track 1 + currentWorld.
            case 14:
                inTransition = false;
                screen.active = false;
                music.play(1 + currentWorld, -1);
                break;

            case 15:
                GameCanvas.needsRepaint = true;
                running = false;
                break;

            case 16:
                exitCode = 2;
                running = false;
                break;

            // Applies the music setting from saveFlags. The menu tune restarts only in state 2.
            case 17:
                if (saveFlags[0][0] == 0) {
                    music.setKeepPosition(false);
                    MidiPlayer.enabled = false;
                } else {
                    MidiPlayer.enabled = true;
                    if (state == 2) {
                        music.play(0, -1);
                    }
                }
                break;

            // Back to the menu panel and tune.
            case 19:
                screen.load(2);
                setState(2);
                music.play(0, -1);
                break;

            // Builds the high-score list: a header, then one six-digit line per entry, stored in
            // the message slot that panel 7 shows.
            case 20:
                StringBuffer buff = new StringBuffer();
                buff.append(messages[15]);
                for (int i = 0; i < highScores.length; i++) {
                    Utils.formatNumber(scoreText, highScores[i], 0, 6);
                    buff.append(scoreText);
                    buff.append("\n");
                }
                messages[panelSpecs[7][0]] = buff;
                screen.load(7);
                break;

            // After a game, a new high score shows the list; otherwise the menu opens.
            case 21:
                if (checkHighScore(false)) {
                    handleCommand(20, 0);
                } else {
                    handleCommand(19, 0);
                }
                selectedLevel = 0;
                Utils.formatNumber(messages[21], selectedLevel + 1, 0, 2);
                break;

            // Advances to the next level. Levels 5 to 9 are skipped: after level 4 play jumps to
            // 10. The next level is unlocked if it is further than any before. Level 20 means the
            // game is finished.
            case 22:
                // From level 4 this gives 5 and then 10. From 19 it gives 20, which wraps to 0,
                // ends the game and returns to the menu with panel 17. unlockedLevel is raised
                // before that check, so it can reach 20.
                level++;
                if (level == 5) {
                    level = 10;
                }
                unlockedLevel = Math.max(unlockedLevel, level);

                if (level == 20) {
                    level = 0;
                    levelFlags[0] = 0;
                    levelActive = false;
                    screen.load(17);
                    setState(2);
                } else {
                    setState(3);
                }
                break;

            // Steps the selection. 4 goes to 10, and anything past 19 or past unlockedLevel wraps
            // to 0. Levels from 10 show 5 lower, so with unlockedLevel 12 the sequence 4, 10, 11,
            // 12, 0 displays as 5, 6, 7, 8, 1.
            case 23:
                selectedLevel++;
                if (selectedLevel == 5) {
                    selectedLevel = 10;
                }
                if (selectedLevel > 19 || selectedLevel > unlockedLevel) {
                    selectedLevel = 0;
                }
                int showLevel = selectedLevel;
                if (showLevel > 9) {
                    showLevel -= 5;
                }
                Utils.formatNumber(messages[21], showLevel + 1, 0, 2);
                break;

            default:
                break;
        }
        needsRepaint = true;
    }

    /**
     * Reads the single 21-byte record: byte 0 music, 1 hint flag, 2 to 13 three 4-byte high
     * scores, 14 unlocked level, 15 game in progress, 16 level, 17 to 20 saved score. Any other
     * record count writes a fresh record from the current values. Exceptions are ignored, which
     * leaves the defaults.
     */
    public static void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("CE", true);
            if (rs.getNumRecords() == 1) {
                byte[] data = rs.getRecord(1);
                if (data.length == 21) {
                    saveFlags[0][0] = Utils.readField(data, 0, 1);
                    if (saveFlags[0][0] == 1) {
                        MidiPlayer.enabled = true;
                    } else {
                        MidiPlayer.enabled = false;
                    }
                    saveFlags[1][0] = Utils.readField(data, 1, 1);
                    highScores[0] = Utils.readField(data, 2, 4);
                    highScores[1] = Utils.readField(data, 6, 4);
                    highScores[2] = Utils.readField(data, 10, 4);
                    unlockedLevel = Utils.readField(data, 14, 1);
                    levelActive = Utils.readField(data, 15, 1) == 1;
                    level = Utils.readField(data, 16, 1);
                    // Both score and savedScore get the stored value, so a resumed level starts
                    // from its opening score.
                    score = savedScore = Utils.readField(data, 17, 4);
                    if (levelActive) {
                        levelFlags[0] = 1;
                    }
                    // hasSave is set for any readable record, even when no game is in progress.
                    hasSave = true;
                    rs.closeRecordStore();
                }
            } else {
                rs.closeRecordStore();
                saveRecord();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the same 21-byte layout that loadRecord reads. When the store does not hold exactly
     * one record, it is deleted and recreated, so the added record is the store's first, which
     * MIDP numbers 1, the id that setRecord and getRecord use.
     */
    public static void saveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("CE", true);
            byte[] data = new byte[21];
            Utils.writeField(data, 0, saveFlags[0][0], 1);
            Utils.writeField(data, 1, saveFlags[1][0], 1);
            Utils.writeField(data, 2, highScores[0], 4);
            Utils.writeField(data, 6, highScores[1], 4);
            Utils.writeField(data, 10, highScores[2], 4);
            Utils.writeField(data, 14, unlockedLevel, 1);
            Utils.writeField(data, 15, levelActive ? 1 : 0, 1);
            Utils.writeField(data, 16, level, 1);
            Utils.writeField(data, 17, savedScore, 4);
            if (rs.getNumRecords() == 1) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("CE");
                rs = RecordStore.openRecordStore("CE", true);
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Enters state s after running its setup. Clearing keyBits and lastKey stops a press made in
     * the old state from acting in the new one.
     */
    public static void setState(int s) {
        GameCanvas.needsRepaint = true;
        switch (s) {

            // Starts the current startup loading step and skips the screen clear.
            case 1:
                Utils.loadStep(GameCanvas.startupStep);
                GameCanvas.needsRepaint = false;
                break;

            case 2:
                GameCanvas.needsRepaint = false;
                screen.active = true;
                break;

            case 3:
                startRound();
                break;

            // Level finished. After level 19, 10000 points are added and command 22 ends the game;
            // return keeps this call from overwriting the state that command set. A checkpoint
            // pays 5000 and shows the bonus panel in state 2, so no tally runs. Otherwise the
            // whole bonus is added to the score now, and state 5 only counts up the amount shown.
            case 5:
                music.setKeepPosition(false);
                if (level + 1 == 20) {
                    addScore(10000);
                    handleCommand(22, 0);
                    return;
                }
                if ((level + 1) % 5 == 0) {
                    bonusPending = 0;
                    bonusAmount = 5000;
                    addScore(bonusAmount);
                    Utils.formatNumber(scoreText, bonusAmount, 0, 6);
                    messages[19].delete(0, messages[19].length());
                    messages[19].append(messages[20]);
                    messages[19].append(messages[30 + GameCanvas.world + 1]);
                    messages[19].append("\n\n");
                    messages[19].append(messages[18]);
                    messages[19].append(scoreText);
                    s = 2;
                    screen.load(16);
                    break;
                }
                addScore(bonusPending * 100);
                bonusAmount = 0;
                updateScoreText();
                screen.load(16);
                break;

            // Loads this splash image. If that fails, the start time is moved back 1500 ms so the
            // next tick passes it at once.
            case 10:
                try {
                    GameCanvas.splashImage = Image.createImage(splashPaths[GameCanvas.splashIndex]);
                    GameCanvas.splashStart = System.currentTimeMillis();
                    GameCanvas.needsRepaint = false;
                } catch (Exception ex) {
                    GameCanvas.splashImage = null;
                    GameCanvas.splashStart = System.currentTimeMillis() - 1500L;
                }
                break;

            default:
                break;
        }

        state = s;
        Utils.keyBits = 0;
        Utils.lastKey = 0;
    }

    /**
     * Rewrites message 19 as the bonus count in two digits, a blank line, and the running amount
     * in six digits.
     */
    private static void updateScoreText() {
        Utils.formatNumber(bonusText, bonusPending, 0, 2);
        Utils.formatNumber(scoreText, bonusAmount, 0, 6);
        messages[19].delete(0, messages[19].length());
        messages[19].append(messages[17]);
        messages[19].append(bonusText);
        messages[19].append("\n\n");
        messages[19].append(messages[18]);
        messages[19].append(scoreText);
    }

    /**
     * Prepares the next round and shows intro panel 8. The loading chain depends on what is
     * already loaded. A new world loads world graphics (step 10 + world, phase 2). A switch
     * between normal and checkpoint levels loads that kind's intro graphics (15 + world or 50 +
     * world). Otherwise only level data 20 + level loads. updateIntro carries the chain on.
     */
    private static void startRound() {
        // Resuming a saved game uses up the save, so later rounds do not treat it as saved.
        if (hasSave && levelActive) {
            hasSave = false;
        }
        GameCanvas.world = level / 5;
        levelActive = true;
        levelFlags[0] = 1;
        Utils.lastKey = 0;
        Utils.formatNumber(scoreText, score, 0, 6);
        GameCanvas.needsRepaint = true;
        kindCount = 0;
        GameCanvas.isCheckpoint = (level + 1) % 5 == 0;
        if (GameCanvas.currentWorld != GameCanvas.world) {
            clearEntities(2);
            Utils.loadStep(10 + GameCanvas.world);
            GameCanvas.phase = 2;
        } else if (!isCheckpoint && GameCanvas.lastIntroKind != 0) {
            clearEntities(0);
            Utils.loadStep(15 + GameCanvas.world);
            GameCanvas.phase = 3;
        } else if (isCheckpoint && GameCanvas.lastIntroKind != 1) {
            clearEntities(0);
            Utils.loadStep(50 + GameCanvas.world);
            GameCanvas.phase = 4;
        } else {
            GameCanvas.phase = 1;
            Utils.loadStep(20 + level);
        }
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (Exception ex) {
        }
        // The title is message 30 + world, a blank line, then the level's line chosen through
        // levelIndex.
        messages[10].delete(0, messages[10].length());
        messages[10].append(messages[30 + GameCanvas.world]);
        messages[10].append("\n\n");
        messages[10].append(messages[34 + levelIndex[level]]);
        screen.load(8);
    }

    /**
     * Called each tick in state 3. While loading, each step's completion flag moves phase 2 to 3
     * or 4, then 3 or 4 to 1, then 1 to 0. Keys are cleared meanwhile, so presses made during
     * loading do not start the level. At phase 0 any of four key bits starts play.
     */
    private void updateIntro() {
        boolean isCheckpoint = (level + 1) % 5 == 0;
        if (phase != 0) {
            ready = Utils.takeFlag();
            if (ready && phase == 2) {
                GameCanvas.currentWorld = world;
                tileSheetSize = tileSheetSizes[GameCanvas.world];
                if (!isCheckpoint) {
                    clearEntities(0);
                    Utils.loadStep(15 + GameCanvas.world);
                    phase = 3;
                } else if (isCheckpoint) {
                    clearEntities(0);
                    Utils.loadStep(50 + GameCanvas.world);
                    phase = 4;
                } else {
                    GameCanvas.phase = 1;
                    Utils.loadStep(20 + level);
                }
            } else if (ready && phase == 3) {
                // lastIntroKind records which intro graphics are loaded, so startRound can skip
                // reloading them.
                lastIntroKind = 0;
                phase = 1;
                Utils.loadStep(20 + level);
            } else if (ready && phase == 4) {
                lastIntroKind = 1;
                Utils.loadStep(20 + level);
                phase = 1;
            } else if (ready && phase == 1) {
                phase = 0;
            }
            Utils.keyBits = 0;
        }
        if (phase == 0) {
            // Two of these bits are the ones updateProjectiles fires on, and the other two are the
            // ones updatePlayer pauses on.
            if ((Utils.keyBits & 0x10000) == 0x10000 || (Utils.keyBits & 0x200) == 0x200 || (Utils.keyBits & 0x40000) == 0x40000 || (Utils.keyBits & 0x8000) == 0x8000) {
                screen.active = false;
                clearEntities(3);
                // savedScore keeps the score the level began with, for the record.
                savedScore = score;
                // loadLevel must come before resetLevel, which places the player from the start
                // tile that loadLevel found.
                loadLevel();
                resetLevel();
                music.play(1 + currentWorld, -1);
                setState(4);
                // With the hint option on, panel 9 shows message 40 + level over the start.
                if (saveFlags[1][0] == 1) {
                    panelSpecs[9][0] = 40 + level;
                    screen.load(9);
                }
            } else {
                screen.update();
            }
        }
    }

    /**
     * Modes: 0 resets enemies and frees enemy sprites. 1 frees terrain sprites. 2 does both. 3
     * resets enemies only.
     */
    private static void clearEntities(int state) {
        if (state == 0 || state == 2 || state == 3) {
            for (int i = 0; i < GameCanvas.enemies.length; i++) {
                if (GameCanvas.enemies[i] != null) {
                    GameCanvas.enemies[i].reset();
                }
            }
            if (state != 3) {
                for (int i = 0; i < GameCanvas.enemySprites.length; i++) {
                    if (GameCanvas.enemySprites[i] != null) {
                        GameCanvas.enemySprites[i].release();
                        GameCanvas.enemySprites[i] = null;
                    }
                }
            }
        }
        if (state == 1 || state == 2) {
            for (int i = 0; i < GameCanvas.terrainSprites.length; i++) {
                if (GameCanvas.terrainSprites[i] != null) {
                    GameCanvas.terrainSprites[i].release();
                    GameCanvas.terrainSprites[i] = null;
                }
            }
        }
        try {
            Thread.sleep(200L);
        } catch (Exception ex) {
        }
    }

    /**
     * Places the player at the start tile and resets per-level state: shots, effects, popups,
     * floaters, energy, ammo and the world 2 cycle. loadLevel must have run first.
     */
    private static void resetLevel() {
        Utils.lastKey = 0;
        // Example: a start tile at column 5, row 10 gives playerX 80 and playerY 160, so the
        // 32-pixel-tall box fills rows 10 and 11.
        playerX = startX * 16;
        playerY = (startY + 1) * 16 + 16 - 32;
        // Facing 0 puts the player at screen x 24, leaving room on the right; facing 1 puts it at
        // 77. Near the world's edges the camera is pulled in so the view never starts above or
        // left of 0.
        cameraX = startFacing == 0 ? 24 : 77;
        cameraY = 69;
        if (playerX < cameraX) {
            cameraX = playerX;
        }
        if (playerY < cameraY) {
            cameraY = playerY;
        }
        // If the view would end below y 320, it is raised so its top is at 192. For example,
        // playerY 300 gives cameraY 108.
        if (playerY - cameraY > 192) {
            cameraY = 128 - (320 - playerY);
        }
        facing = startFacing;
        inJump = false;
        pendingJump = false;
        onPlatform = false;
        GameCanvas.arcIndex = 0;
        knockback = 0;
        bonusPending = 0;
        GameCanvas.needsRepaint = true;
        vx = 4;
        // The parallax strip starts one strip width to the left.
        if (terrainSprites[3] != null) {
            bgOffset = -terrainSprites[3].width;
        }
        flashPhase = 0;
        flashTimer = 60;
        int i;
        for (i = 0; i < projectiles.length; ++i) {
            projectiles[i][0] = 0;
        }
        weaponTable[0][0] = weaponTable[0][7];
        weaponTable[1][0] = weaponTable[1][7];
        weaponTable[2][0] = weaponTable[2][7];
        weaponTable[3][0] = weaponTable[3][7];
        GameCanvas.weaponIndex = 0;
        projectileCount = 0;
        GameCanvas.fireCooldown = 0;
        for (i = 0; i < effects.length; ++i) {
            effects[i][0] = 0;
        }
        effectCount = 0;
        for (i = 0; i < popups.length; ++i) {
            popups[i][0] = 0;
        }
        popupCount = 0;
        sparkSprite = null;
        for (i = 0; i < floaters.length; ++i) {
            floaters[i][0] = 0;
        }
        floaterCount = 0;
        hitSpring = false;
        lockX = -1;
        lockY = -1;
        setActionState(0);
        energy = 1500;
        blinkTimer = 0;
        // World 2 starts its hazard cycle off, with 30 frames before it ramps up.
        if (GameCanvas.world == 2) {
            cycleTimer = 30;
            cycleStep = 0;
            terrainSprites[5].setFrame(0);
            terrainSprites[6].setFrame(0);
        }
        cycleOn = false;
        grounded = false;
        momentum = 0;
        inTransition = false;
    }

    /**
     * Draws one frame back to front: sky and parallax, background tile layer 0, goal, blocks,
     * shots, the player, enemies, effects, walkers, flyers, floaters, foreground layer 1 with
     * pickups, then the HUD, popups and any panel. During a pause only the panel is painted.
     */
    public void render() {
        int row;
        int column;
        if (GameCanvas.inTransition) {
            screen.paint(gfx);
            return;
        }
        gfx.setClip(0, 0, 128, 128);
        // A backdrops row gives the horizon y (-1 for none), the fill colour and the strip y. With
        // no backdrop sprite the whole screen is filled instead.
        gfx.setColor(backdrops[currentWorld][1]);
        if (GameCanvas.terrainSprites[2] != null) {
            if (backdrops[currentWorld][0] != -1) {
                gfx.fillRect(0, backdrops[currentWorld][0], 128, 128 - backdrops[currentWorld][0]);
            }
            terrainSprites[2].draw(gfx, 0, 0, 0);
            terrainSprites[3].draw(gfx, bgOffset, backdrops[currentWorld][2], 0);
            terrainSprites[3].draw(gfx, bgOffset + terrainSprites[3].width, backdrops[currentWorld][2], 0);
        } else {
            gfx.fillRect(0, 0, 128, 128);
        }
        viewLeft = playerX - cameraX;
        viewTop = playerY - cameraY;
        viewRight = viewLeft + 128;
        viewBottom = viewTop + 128;
        // Example: viewLeft 100 starts at column 6 and draws it at x -4. Nine columns and nine
        // rows cover the 128 pixels plus the partial tile.
        int tilesCol = viewLeft / 16;
        int tilesRow = viewTop / 16;
        int tilesX = -viewLeft % 16;
        int tilesY = -viewTop % 16;
        int firstTileY = tilesY;
        int maxColumn = tilesCol + 9;
        int maxRow = tilesRow + 9;
        if (maxColumn > 150) {
            maxColumn = 150;
        }
        if (maxRow > 20) {
            maxRow = 20;
        }
        int x, y;
        for (row = tilesRow; row < maxRow; ++row) {
            x = tilesX;
            for (column = tilesCol; column < maxColumn; ++column) {
                // Layer-0 codes 1 to 149 are tile sheet frames. Codes of 150 and up are sprites,
                // chosen with the help of the layer-2 code where it matters.
                if (tileMap[row][column][0] > 0) {
                    if (tileMap[row][column][0] < 150) {
                        // Codes up to tileSheetSize, the size of the world's first tile sheet, come
                        // from sheet 0. Higher codes come from sheet 1, counted from there.
                        if (tileMap[row][column][0] <= tileSheetSize) {
                            terrainSprites[0].drawFrame(x, tilesY, tileMap[row][column][0] - 1);
                        } else {
                            terrainSprites[1].drawFrame(x, tilesY, tileMap[row][column][0] - tileSheetSize - 1);
                        }
                    } else if (tileMap[row][column][2] == 234) {
                        // Conveyor codes 234 and 233 draw their sprite 8 pixels higher, and 234
                        // takes its frame from blinkPhase.
                        effectSprites[tileMap[row][column][0] - 161].draw(gfx, x, tilesY - 8, blinkPhase, -1);
                    } else if (tileMap[row][column][2] == 233) {
                        effectSprites[tileMap[row][column][0] - 161].draw(gfx, x, tilesY - 8, -1);
                    } else if (tileMap[row][column][2] == 10) {
                        // Code 10 is set by loadLevel for effect-sprite-10 tiles. The graphic it
                        // moved to layer 1 is drawn here under effect sprite 10, or under sprite
                        // 11 while hitSpring is set.
                        if (tileMap[row][column][1] <= tileSheetSize) {
                            terrainSprites[0].drawFrame(x, tilesY, tileMap[row][column][1] - 1);
                        } else {
                            terrainSprites[1].drawFrame(x, tilesY, tileMap[row][column][1] - tileSheetSize - 1);
                        }
                        effectSprites[hitSpring ? 11 : 10].draw(gfx, x, tilesY, -1);
                    } else if (tileMap[row][column][0] > 160) {
                        // Codes 161 and up draw effect sprite code - 161; codes 150 to 160 draw
                        // terrainSprites 3 to 13.
                        effectSprites[tileMap[row][column][0] - 161].draw(gfx, x, tilesY, -1);
                    } else {
                        terrainSprites[tileMap[row][column][0] - 151 + 4].draw(gfx, x, tilesY, -1);
                    }
                }
                x += 16;
            }
            tilesY += 16;
        }
        // The goal is drawn only when its 48-pixel box overlaps the view. Once showBonus is set, a
        // marker animates beside it.
        if ((goalLeft < viewRight) && (goalRight > viewLeft) && (goalTop < viewBottom) && (goalBottom > viewTop)) {
            effectSprites[14].draw(gfx, goalLeft - viewLeft, goalTop - viewTop, -1);
            if (showBonus) {
                effectSprites[32].draw(gfx, goalLeft - viewLeft + 16, goalTop - viewTop, -1);
                effectSprites[32].advance(1);
            }
        }
        int i;
        for (i = 0; i < movingBlockCount; i++) {
            // Blocks are 32 pixels wide. Their y is the top surface the player stands on, and the
            // sprite is drawn 18 pixels above it.
            if ((movingBlocks[i][1] < viewRight) && (movingBlocks[i][1] + 32 > viewLeft) && (movingBlocks[i][2] - 16 < viewBottom) && (movingBlocks[i][2] + 16 > viewTop)) {
                effectSprites[spriteBases[world] + movingBlocks[i][0]].draw(gfx, movingBlocks[i][1] - viewLeft, movingBlocks[i][2] - viewTop - 18, -1);
            }
        }
        for (i = 0; i < projectileCount; i++) {
            if (projectiles[i][0] != 0) {
                // The shot's frame comes from slot 6, and the sprite is flipped when the shot
                // moves left.
                sprites[projectiles[i][5]].draw(gfx, projectiles[i][3] - viewLeft, projectiles[i][4] - viewTop, projectiles[i][6], projectiles[i][2] > 0 ? 0 : 1, -1);
            }
        }
        Enemy.drawProjectiles();
        // While a spring jump runs, the spring at lockX, lockY animates for its first 7 frames and
        // then shows frame 0. The layer-1 pass skips the static spring meanwhile.
        if (activeArc == jumpArcLong) {
            effectSprites[5].draw(gfx, tilesX + 16 * (lockX - tilesCol), firstTileY + 16 * (lockY - tilesRow), arcIndex < 7 ? arcIndex : 0, -1);
        }
        // During invulnerability the player vanishes on frames where blinkTimer is a multiple of
        // 3, except while an action animation is running.
        if (blinkTimer == 0 || (blinkTimer != 0 && actionTicks != 0) || (blinkTimer % 3) > 0) {
            GameCanvas.playerSprite.draw(gfx, cameraX, cameraY - 2, animFrame, facing, -1);
        }
        if (sparkSprite != null) {
            sparkSprite.draw(gfx, cameraX + sparkX, cameraY + sparkY, sparkFrame, sparkDir, -1);
            // The spark is dropped when its animation wraps to frame 0.
            sparkFrame = sparkSprite.nextFrame(sparkFrame, 1);
            if (sparkFrame == 0) {
                sparkSprite = null;
            }
        }
        for (i = 0; i < enemyCount; i++) {
            enemies[i].render();
        }
        for (i = 0; i < effectCount; i++) {
            if (effects[i][0] == 1) {
                // Type-5 effects already hold screen coordinates; the others hold world
                // coordinates.
                if (effects[i][1] != 5) {
                    effectSlots[i].draw(gfx, effects[i][4] - viewLeft, effects[i][5] - viewTop, effects[i][7], effects[i][8], -1);
                } else {
                    effectSlots[i].draw(gfx, effects[i][4], effects[i][5], effects[i][7], effects[i][8], -1);
                }
            }
        }

        for (i = 0; i < walkerCount; i++) {
            if ((walkers[i][18] > 0) && (walkers[i][3] < viewRight) && (walkers[i][13] > viewLeft) && (walkers[i][14] < viewBottom) && (walkers[i][15] > viewTop)) {
                if (walkers[i][0] > 3) {
                    // flicker while stunned
                    int step = (walkers[i][0] + 40) / 20;
                    if ((step != 0) && (walkers[i][0] % step == step - 1)) {
                        continue;
                    }
                }
                int drawX = walkers[i][3] - viewLeft;
                int drawY = walkers[i][4] - viewTop;
                // Sprite 23 frame 0 marks the top edge and frame 1 sits 16 pixels above the base.
                // Sprite 24 is drawn twice through clip 1, which shows only the span between them.
                sprites[23].draw(gfx, drawX, walkers[i][14] - viewTop - 6, 0, -1);
                sprites[23].draw(gfx, drawX, drawY - 16, 1, -1);
                Sprite.setClip(1, drawX, walkers[i][14] - viewTop + 16 - 6, 16, walkers[i][4] - (walkers[i][14] + 32) + 6);
                sprites[24].draw(gfx, drawX + 4, drawY - 160, 0, 1);
                sprites[24].draw(gfx, drawX + 10, drawY - 160, 0, 1);
                // While carrying a floater, two short black lines are drawn above the base.
                if ((walkers[i][1] == 1) && (walkers[i][2] == 1)) {
                    gfx.setColor(0x0);
                    gfx.setClip(0, 0, 128, 128);
                    gfx.drawLine(drawX + 1, drawY, drawX + 16 / 2, drawY - 5);
                    gfx.drawLine(drawX + 16 / 2 + 1, drawY - 3, drawX + 16 - 2, drawY);
                }
                // Walkers with carry kind -1 get no health meter.
                if (walkers[i][1] != -1) {
                    drawMeter(walkers[i][3] + 16 / 2, walkers[i][4] - 16, walkers[i][18], 200);
                }
            }
        }

        for (i = 0; i < flyerCount; i++) {
            // Flyers are 37 pixels square. The arm sprite is drawn at offsets 9 and 10, which
            // updateFlyers moves with the hook height.
            if ((flyers[i][13] > 0) && (flyers[i][2] - 12 < viewRight) && (flyers[i][2] + 12 + 37 > viewLeft) && (flyers[i][3] < viewBottom) && (flyers[i][3] + 37 > viewTop)) {
                if (flyers[i][0] > 3) {
                    int step = (flyers[i][0] + 40) / 20;
                    if ((step != 0) && (flyers[i][0] % step == step - 1)) {
                        continue;
                    }
                }
                int x1 = flyers[i][2] - viewLeft;
                int y1 = flyers[i][3] - viewTop;
                sprites[25].draw(gfx, x1, y1, 0, flyers[i][4] > 0 ? 0 : 1, -1);
                sprites[26].draw(gfx, x1 + flyers[i][9], y1 + flyers[i][10], 0, flyers[i][4] > 0 ? 0 : 1, -1);
                drawMeter(flyers[i][2] + 18, flyers[i][3], flyers[i][13], 480);
            }
        }

        for (i = 0; i < floaterCount; i++) {
            if ((floaters[i][0] != 0) && (floaters[i][2] < viewRight) && (floaters[i][4] > viewLeft) && (floaters[i][3] < viewBottom) && (floaters[i][5] > viewTop)) {
                effectSprites[26].draw(gfx, floaters[i][2] - viewLeft, floaters[i][3] - viewTop, 0, -1);
            }
        }
        // Second pass: pickups and foreground layer 1, drawn over everything so far.
        y = firstTileY;
        for (row = tilesRow; row < maxRow; row++) {
            x = tilesX;
            for (column = tilesCol; column < maxColumn; column++) {
                if ((tileMap[row][column][2] > 202) && (tileMap[row][column][2] < 210)) {
                    // pickups: the tile above holds the variant and bob phase, the one above that the fall state
                    int frameRow = tileMap[row - 1][column][2] >> 5;
                    // A pickup's state lives in the two layer-2 cells above it. Row-1 holds
                    // variant * 32 + bob phase. Row-2 holds -1 at rest, 0 to fall, 1 half-way, or
                    // 100 and up right after a move.
                    int frameBase = frameRow << 5;
                    int pickupSprite;
                    if (tileMap[row][column][2] == 203) {
                        pickupSprite = 28;
                    } else if (tileMap[row][column][2] == 209) {
                        pickupSprite = 30;
                    } else {
                        pickupSprite = 29;
                    }
                    // Values of 100 and up mark a pickup moved down earlier in this pass. Skipping
                    // it here and subtracting 100 stops it moving twice in one frame.
                    if ((row > 1) && (tileMap[row - 2][column][2] < 100)) {
                        effectSprites[pickupSprite].draw(gfx, x, y + bobArc[tileMap[row - 1][column][2] - frameBase] - (tileMap[row - 2][column][2] == 1 ? 8 : 0), frameRow, -1);
                        // Pickup motion freezes while a panel is open.
                        if (!screen.active) {
                            if (tileMap[row - 2][column][2] == -1) {
                                tileMap[row - 1][column][2]++;
                                if (tileMap[row - 1][column][2] - frameBase == bobArcLength) {
                                    tileMap[row - 1][column][2] = frameBase;
                                }
                            }
                            if ((tileMap[row - 2][column][2] != -1) && ((pickupSprite == 30) || (pickupSprite == 29))) {
                                // Codes 204 to 209 fall; 203 never does. At 0 a pickup moves down
                                // one row if the cell below holds a code under 230, shifting its
                                // code, phase and a 101 marker down together. The marker becomes 1
                                // later in this pass, so next frame the pickup draws 8 pixels high
                                // and then goes back to 0: 16 pixels every two frames. A floor
                                // below sets -1 to rest, and reaching row 19 removes the pickup.
                                if (tileMap[row - 2][column][2] == 0) {
                                    if (row < 19) {
                                        if (tileMap[row + 1][column][2] < 230) {
                                            tileMap[row + 1][column][2] = tileMap[row][column][2];
                                            tileMap[row][column][2] = tileMap[row - 1][column][2];
                                            tileMap[row - 1][column][2] = 101;
                                        } else {
                                            tileMap[row - 2][column][2] = -1;
                                        }
                                    } else {
                                        tileMap[row][column][2] = 0;
                                        tileMap[row - 1][column][2] = 0;
                                        tileMap[row - 2][column][2] = 0;
                                    }
                                } else {
                                    tileMap[row - 2][column][2] = 0;
                                }
                            }
                        }
                    } else if (tileMap[row - 2][column][2] >= 100) {
                        tileMap[row - 2][column][2] -= 100;
                    }
                }
                // Layer 1 is the foreground. Code-10 tiles were already drawn in the first pass.
                if (tileMap[row][column][1] > 0) {
                    if (tileMap[row][column][2] == 10) {
                        x += 16;
                        continue;
                    }
                    if (tileMap[row][column][1] < 150) {
                        if (tileMap[row][column][1] <= tileSheetSize) {
                            terrainSprites[0].drawFrame(x, y, tileMap[row][column][1] - 1);
                        } else {
                            terrainSprites[1].drawFrame(x, y, tileMap[row][column][1] - tileSheetSize - 1);
                        }
                    } else if (tileMap[row][column][2] == 197 || tileMap[row][column][2] == 198) {
                        // Flashing hazards 197 and 198 appear only in flash phase 1, which is also
                        // when they hurt.
                        if (flashPhase == 1) {
                            effectSprites[tileMap[row][column][2] == 197 ? 3 : 4].draw(gfx, x, y, -1);
                        }
                    } else if (tileMap[row][column][2] == 235) {
                        if (activeArc != jumpArcLong) {
                            effectSprites[5].draw(gfx, x, y, -1);
                        }
                    } else if (tileMap[row][column][1] > 160) {
                        effectSprites[tileMap[row][column][1] - 161].draw(gfx, x, y, -1);
                    } else {
                        terrainSprites[tileMap[row][column][1] - 151 + 4].draw(gfx, x, y, -1);
                    }
                }
                x += 16;
            }
            y += 16;
        }
        effectSprites[27].draw(gfx, 0, 5, -1);
        effectSprites[29].draw(gfx, 6, 8, weaponIndex, -1);

        // The energy and ammo bars slide left inside clips 2 and 3. For example, energy 750 gives
        // 750 * 29 / 1500 - 29 = -15, so 14 of the 29 pixels show.
        int energyBar = energy * 29 / 1500 - 29;
        int ammoBar = weaponTable[weaponIndex][0] * 29 / weaponTable[weaponIndex][7] - 29;
        effectSprites[31].draw(gfx, 25 + energyBar, 10, 0, 2);
        effectSprites[31].draw(gfx, 25 + ammoBar, 17, 1, 3);
        // The counters show on normal levels, or on a checkpoint once the bonus is open. Once
        // showBonus is set, the danger icon blinks on two frames of every four.
        if ((!GameCanvas.isCheckpoint) || (GameCanvas.showBonus)) {
            if ((!GameCanvas.showBonus) || ((GameCanvas.showBonus) && (shieldCount == 0) && (itemCount == 0) && (blinkPhase > 1))) {
                effectSprites[33].draw(gfx, 5, 128 - 21, 4 - dangerCount, -1);
            }
            // While any carrying walker or flyer lives, their combined count shows at x 64.
            if ((shieldCount != 0) || (itemCount != 0)) {
                effectSprites[35].draw(gfx, 64, 5, 0, -1);
                Utils.formatNumber(bonusText, shieldCount + itemCount, 0, 2);
                Utils.drawText(gfx, fontSprites[0], 64 + 9, 23, bonusText, -1, 0xFFFFFF);
            }
        }
        if ((popupCount > 0)) {
            for (i = 0; i < popupCount; i++) {
                if ((popups[i][0] != 0)) {
                    Utils.drawText(gfx, fontSprites[0], popups[i][1] - viewLeft, popups[i][2] - viewTop, popupTexts[i], -1, 0xFFFFFF);
                }
            }
        }
        Utils.drawText(gfx, fontSprites[0], 128 - 39, 10, scoreText, -1, 0xFFFFFF);
        screen.paint(gfx);
    }

    /**
     * One play tick, in a fixed order. First pause and panels, then effects and popups, vertical
     * movement against tiles and blocks, camera y, and horizontal input and movement. Then, with
     * tileLeft..tileBottom switched to pixel bounds, walkers, flyers, floaters, enemies and shots
     * update, followed by animation and timers.
     */
    private void updatePlayer() {
        // The two pause bits open the pause panel. keyBits is cleared so the press does not also
        // act after the pause ends.
        if (((Utils.keyBits & 0x40000) == 0x40000 || (Utils.keyBits & 0x8000) == 0x8000) && !screen.active) {
            handleCommand(13, 0);
            Utils.keyBits = 0;
            return;
        }
        if (screen.active) {
            screen.update();
            return;
        }
        if (effectCount > 0) {
            updateEffects();
        }
        int i;
        if (popupCount > 0) {
            // Each popup rises 4 pixels and loses a frame. popupCount is recomputed as one past
            // the last live popup.
            for (i = 0; i < popupCount; ++i) {
                if (popups[i][0] != 0) {
                    popups[i][2] -= 4;
                    popups[i][0]--;
                    popupCount = 0;
                    for (int j = 0; j < popups.length; ++j) {
                        if (popups[j][0] != 0) {
                            popupCount = j + 1;
                        }
                    }
                }
            }
        }
        // Per-frame defaults, which floors, blocks and triggers below may replace.
        vx = 4;
        moveY = 0;
        conveyorSpeed = 0;
        flySpeedY = 0;
        moved = false;
        forceRedraw = false;
        prevPlayerX = playerX;
        // Jump bits act only in states 0, 1 and 2 and not in mid-jump. From state 2 they raise the
        // player (state 9). Otherwise a jump starts only when pendingJump shows the player stood
        // on something last frame.
        if ((actionState == 0 || actionState == 1 || actionState == 2) && !inJump && ((Utils.keyBits & 0x1) == 0x1 || (Utils.keyBits & 0x40) == 0x40 || (Utils.keyBits & 0x80) == 0x80 || (Utils.keyBits & 0x20) == 0x20)) {
            if (actionState == 2) {
                setActionState(9);
            } else if (pendingJump) {
                inJump = true;
                activeArc = jumpArcFull;
                GameCanvas.arcIndex = 0;
                pendingJump = false;
                setActionState(7);
            }
        }
        // With no jump the player falls 8 pixels a frame. After standing, it moves only
        // jumpSteps[0], 1 pixel, to probe the floor; a landing sets pendingJump again, so the
        // probe repeats each frame.
        if (!inJump) {
            if (pendingJump && GameCanvas.arcIndex < jumpSteps.length && !onPlatform) {
                moveY = jumpSteps[GameCanvas.arcIndex++];
            } else {
                moveY = 8;
            }
            pendingJump = false;
        } else {
            moveY = activeArc[GameCanvas.arcIndex++];
            if (GameCanvas.arcIndex == activeArc.length) {
                inJump = false;
                GameCanvas.arcIndex = 0;
            }
        }
        // Triggers are read at the position before this move.
        updateCollisionTiles();
        playerY += moveY;
        tileLeft = (playerX + 6) / 16;
        tileRight = (playerX + 20) / 16;
        // Moving up into a tile code above 231 snaps the player down to the next row boundary and
        // ends the jump. Example: playerY 165 gives dy 11, so playerY becomes 176.
        if (moveY < 0) {
            tileTop = (playerY + 2) / 16;
            if (tileTop >= 0 && tileTop < 20 && (tileMap[tileTop][tileLeft][2] > 231 || tileMap[tileTop][tileRight][2] > 231)) {
                final int dy = 16 - playerY % 16;
                playerY += dy;
                moveY += dy;
                pendingJump = false;
                inJump = false;
                GameCanvas.arcIndex = 0;
            }
        } else if (moveY > 0) {
            // Codes above 230 hold the player up, so 231 is a floor that is neither wall nor
            // ceiling. Example: playerY 170 with feet in a solid row loses 170 % 16 = 10 and lands
            // at 160, feet on y 192.
            tileBottom = (playerY + 32) / 16;
            if (tileBottom >= 0 && tileBottom < 20 && (tileMap[tileBottom][tileLeft][2] > 230 || tileMap[tileBottom][tileRight][2] > 230)) {
                // The first eight frames of a spring jump include downward dips. Landing is
                // ignored during them so the launch is not cut short.
                if (!inJump || GameCanvas.activeArc != jumpArcLong || GameCanvas.arcIndex > 7) {
                    final int dy2 = playerY % 16;
                    playerY -= dy2;
                    moveY -= dy2;
                    pendingJump = true;
                    inJump = false;
                    GameCanvas.arcIndex = 0;
                }
                if (actionState == 3 && !onPlatform) {
                    setActionState(8);
                    activeArc = jumpArcFull;
                }
                if (!onPlatform) {
                    blocked = true;
                }
                // Landing on spring tile 235 starts the long jump and records the spring's tile
                // for drawing.
                if (!inJump && (tileMap[tileBottom][tileLeft][2] == 235 || tileMap[tileBottom][tileRight][2] == 235)) {
                    inJump = true;
                    activeArc = jumpArcLong;
                    pendingJump = false;
                    GameCanvas.arcIndex = 0;
                    lockX = ((tileMap[tileBottom][tileLeft][2] == 235) ? tileLeft : tileRight);
                    lockY = tileBottom;
                    setActionState(7);
                    actionTicks = 6;
                }
                // Conveyors 233 and 234 set a base speed of -1 or +1, which is added to any
                // walking speed below.
                if (tileMap[tileBottom][tileLeft][2] == 233 || tileMap[tileBottom][tileRight][2] == 233) {
                    conveyorSpeed = -1;
                    vx = -1;
                    moved = true;
                    forceRedraw = true;
                } else if (tileMap[tileBottom][tileLeft][2] == 234 || tileMap[tileBottom][tileRight][2] == 234) {
                    conveyorSpeed = 1;
                    vx = 1;
                    moved = true;
                    forceRedraw = true;
                } else if (GameCanvas.world == 2 && cycleOn && blinkTimer == 0 && actionState != 11 && (tileMap[tileBottom][tileLeft][2] == 241 || tileMap[tileBottom][tileRight][2] == 241)) {
                    // World 2 hazard 241 hurts only while the cycle is on.
                    damageEnergy(true, tileLeft * 16 + ((facing == 0) ? 16 : 0), 50);
                }
            } else {
                blocked = false;
            }
        }
        if (GameCanvas.world == 2) {
            if (tileBottom >= 0 && tileBottom < 20 && (tileMap[tileBottom][tileLeft][2] == 242 || tileMap[tileBottom][tileRight][2] == 242)) {
                grounded = true;
            } else {
                grounded = false;
            }
        }
        // The player becomes airborne (state 3) only when no floor tile was hit and the player was
        // on no block before or after updateMovingBlocks.
        final boolean wasOnPlatform = onPlatform;
        updateMovingBlocks();
        if (!blocked && !wasOnPlatform && wasOnPlatform == onPlatform && actionState < 4) {
            setActionState(3);
        }
        // Camera y follows vertical motion only toward its rest value of 69. When the player is
        // idle on the ground, it eases back by 6 pixels a frame.
        if ((moveY > 0 && cameraY < 69) || (moveY < 0 && cameraY > 69)) {
            cameraY += moveY;
        } else if (!inJump && moveY == 0 && actionState != 2 && actionState != 6 && actionState != 10 && cameraY < 69) {
            if (69 - cameraY > 6) {
                cameraY += 6;
            } else {
                cameraY = 69;
            }
        }
        // In states 2, 6 and 10 the camera shifts up 6 pixels a frame, down to 32, while playerY
        // is under 251, showing more of what lies below.
        if ((actionState == 2 || actionState == 6 || actionState == 10) && !onPlatform && playerY < 251 && cameraY > 32) {
            cameraY -= 6;
        }
        // Keeps the view inside the world vertically, with its top held between 0 and 192.
        if (playerY - cameraY > 192) {
            cameraY = 128 - (320 - playerY);
        } else if (playerY - cameraY < 0) {
            cameraY = playerY;
        }
        // Horizontal input is ignored early in a spring jump and in states 4 and up.
        if ((!inJump || activeArc != jumpArcLong || arcIndex > 7) && actionState < 4) {
            if ((Utils.keyBits & 0x8) == 0x8 || (Utils.keyBits & 0x400) == 0x400 || (Utils.keyBits & 0x80) == 0x80) {
                // The first press toward a side only turns the player, and movement starts on
                // later frames. In state 2 a press raises the player instead.
                if (facing != 0) {
                    sprites[1].setFlip(0);
                    facing = 0;
                    if (actionState == 2) {
                        Utils.keyBits = 0;
                    }
                } else if (actionState != 2) {
                    vx = 4 + conveyorSpeed;
                    moved = true;
                } else {
                    setActionState(9);
                }
                if (actionState == 0) {
                    setActionState(1);
                }
                // On ice, momentum starts at twice vx and then grows by vx each frame up to 32: 8,
                // 12, 16 and so on at speed 4.
                if (grounded) {
                    if (momentum == 0) {
                        momentum = vx << 1;
                    } else {
                        momentum += vx;
                        if (momentum > 32) {
                            momentum = 32;
                        }
                    }
                }
            } else if ((Utils.keyBits & 0x4) == 0x4 || (Utils.keyBits & 0x100) == 0x100 || (Utils.keyBits & 0x20) == 0x20) {
                if (facing != 1) {
                    sprites[1].setFlip(1);
                    facing = 1;
                    if (actionState == 2) {
                        Utils.keyBits = 0;
                    }
                } else if (actionState != 2) {
                    vx = -4 + conveyorSpeed;
                    moved = true;
                } else {
                    setActionState(9);
                }
                if (actionState == 0) {
                    setActionState(1);
                }
                if (grounded) {
                    if (momentum == 0) {
                        momentum = vx << 1;
                    } else {
                        momentum += vx;
                        if (momentum < -32) {
                            momentum = -32;
                        }
                    }
                }
            } else if ((Utils.keyBits & 0x2) == 0x2 || (Utils.keyBits & 0x1000) == 0x1000) {
                if (actionState != 3 && actionState != 2) {
                    setActionState(10);
                }
            } else if (actionState == 1) {
                setActionState(0);
            }
        }
        // While hit, knockback is the horizontal step and shrinks by 1 a frame. On ice it feeds
        // momentum instead.
        if (actionState == 11) {
            if (knockback != 0) {
                if (knockback > 0) {
                    knockback--;
                } else {
                    knockback++;
                }
            }
            vx = knockback;
            if (grounded) {
                momentum += vx << 1;
                vx = 0;
            }
            moved = true;
        }
        // ice physics
        if (GameCanvas.world == 2 && momentum != 0) {
            if (momentum > 0) {
                // On ice, with no input while slow, or in the air, momentum decays by 1 a frame.
                // Elsewhere it loses a third each frame and stops below 6: 32, 22, 15, 10, 7, then
                // 0.
                if (grounded || (momentum < 4 && vx == 0) || actionState == 3) {
                    --momentum;
                } else {
                    momentum -= momentum / 3;
                    if (momentum < 6) {
                        momentum = 0;
                        forceRedraw = true;
                    }
                }
            } else if (grounded || (momentum > -4 && vx == 0) || actionState == 3) {
                ++momentum;
            } else {
                momentum += momentum / -3;
                if (momentum > -6) {
                    momentum = 0;
                    forceRedraw = true;
                }
            }
            if (momentum != 0) {
                // Speed is momentum in quarter pixels, so 32 moves 8 pixels a frame.
                vx = momentum >> 2;
                forceRedraw = true;
                moved = true;
            }
        }
        if (moved) {
            // The move is clipped at the world edges, 0 and 2400. When moving right, tX includes
            // the sprite width.
            final int tX = playerX + ((vx > 0) ? sprites[1].width : 0) + vx;
            if (vx > 0 && tX > 2400) {
                vx -= tX - 2400;
            } else if (vx < 0 && tX < 0) {
                vx = -playerX;
            }
            playerX += vx;
            if (actionState != 2) {
                tileTop = (playerY + 2) / 16;
            } else {
                tileTop = (playerY + 16) / 16;
            }
            tileBottom = (playerY + 32 - 2) / 16;
            tileMid = (playerY + 16) / 16;
            if (tileTop >= 0 && tileTop <= 20 && tileBottom >= 0 && tileBottom < 20) {
                // A wall code above 231 in any of three rows snaps the player back. Example: at
                // playerX 100, moving right into column 7 gives 100 - 127 % 16 = 85, right edge
                // 111; moving left into column 6 gives 100 + 12 = 112.
                if (vx > 0) {
                    tileRight = (playerX + 26) / 16;
                    if (tileMap[tileTop][tileRight][2] > 231 || tileMap[tileBottom][tileRight][2] > 231 || tileMap[tileMid][tileRight][2] > 231) {
                        playerX -= (playerX + 26 + 1) % 16;
                    }
                } else if (vx < 0) {
                    tileLeft = playerX / 16;
                    if (tileMap[tileTop][tileLeft][2] > 231 || tileMap[tileBottom][tileLeft][2] > 231 || tileMap[tileMid][tileLeft][2] > 231) {
                        playerX += 16 - playerX % 16;
                    }
                }
            }
        }
        // from here on the tile fields hold the player's pixel bounds
        if (actionState != 2) {
            tileTop = playerY + 2;
        } else {
            tileTop = playerY + 16;
        }
        tileBottom = playerY + 32;
        tileLeft = playerX + 6;
        tileRight = playerX + 20;
        // These updates test contact with the player against the pixel bounds just set.
        updateWalkers();
        updateFlyers();
        updateFloaters();
        for (i = 0; i < enemyCount; ++i) {
            enemies[i].update();
        }
        Enemy.updateProjectiles();
        updateProjectiles();
        if (actionState == 0 || actionState == 1) {
            animFrame = playerSprite.nextFrame(animFrame, 1);
        }
        if (actionTicks != 0) {
            switch (actionState) {
                case 4:
                    GameCanvas.animFrame++;
                    break;

                case 6:
                    GameCanvas.animFrame++;
                    break;

                case 7:
                    if (activeArc != jumpArcLong) {
                        if (actionTicks < 3) {
                            GameCanvas.animFrame++;
                        }
                    } else {
                        // Spring launch frames come from springFrames, one per remaining tick.
                        GameCanvas.animFrame = springFrames[springFrames.length - actionTicks];
                    }
                    break;

                case 8:
                    GameCanvas.animFrame--;
                    break;

                case 9:
                    GameCanvas.animFrame--;
                    break;

                case 10:
                    GameCanvas.animFrame++;
                    break;

                case 11:
                    GameCanvas.animFrame = playerSprite.nextFrame(animFrame, 1);
                    // On the last hit tick, invulnerability restarts at 33 and knockback stops.
                    if (actionTicks == 1) {
                        GameCanvas.blinkTimer = 33;
                        GameCanvas.knockback = 0;
                    }
                    break;

                case 12:
                    if (actionTicks % 2 == 0 && animFrame < playerSprite.lastFrame()) {
                        GameCanvas.animFrame = playerSprite.nextFrame(animFrame, 1);
                    }
                    break;

                default:
                    break;
            }
            // When the ticks run out, the queued state takes over.
            if (--actionTicks == 0) {
                setActionState(pendingState);
            }
        }
        updateCameraAndTimers();
        // showBonus latches once all three counts are zero; only loadLevel clears it.
        if (dangerCount == 0 && itemCount == 0 && shieldCount == 0) {
            showBonus = true;
        }
    }

    /**
     * Applies damage unless the player is invulnerable, already hit or dying. With hit set and no
     * push running, knockback pushes away from x: a source right of the player's centre (playerX +
     * 13) gives -5. Energy below zero, not equal to it, starts dying.
     */
    public static void damageEnergy(boolean hit, int x, int dmg) {
        if (blinkTimer == 0 && actionState != 11 && actionState != 12) {
            if (hit && knockback == 0) {
                knockback = (playerX + 6 + 7 < x) ? -5 : 5;
            }
            setActionState(11);
            energy -= dmg;
            if (energy < 0) {
                setActionState(12);
            }
        }
    }

    /**
     * Switches the player action: resets frame and ticks, then picks the sprite, duration and next
     * state. Re-entering 12 is ignored, so repeated fatal hits do not restart the 50-tick death.
     */
    private static void setActionState(int state) {
        if ((actionState == 12) && (state == actionState)) {
            return;
        }
        actionState = state;
        pendingState = state;
        animFrame = 0;
        actionTicks = 0;
        if ((actionState == 11) && (blinkTimer == 0)) {
            blinkTimer = 33;
        }
        switch (state) {
            case 0:
                playerSprite = sprites[0];
                break;
            case 1:
                playerSprite = sprites[1];
                break;
            case 2:
                playerSprite = sprites[3];
                animFrame = sprites[3].lastFrame();
                break;
            case 3:
                playerSprite = sprites[2];
                animFrame = sprites[2].lastFrame() - 1;
                break;
            case 4:
                playerSprite = sprites[4];
                actionTicks = 6;
                pendingState = 0;
                // Starting at frame -1 lets the first tick's increment show frame 0.
                animFrame--;
                break;
            case 5:
                playerSprite = sprites[2];
                animFrame = sprites[2].lastFrame();
                actionTicks = 3;
                pendingState = 3;
                break;
            case 6:
                playerSprite = sprites[5];
                actionTicks = 6;
                pendingState = 2;
                animFrame--;
                break;
            case 7:
                playerSprite = sprites[2];
                actionTicks = 3;
                pendingState = 3;
                break;
            case 8:
                playerSprite = sprites[2];
                actionTicks = 3;
                pendingState = 0;
                animFrame = sprites[2].lastFrame() - 1;
                // Landing anywhere but on ice spawns two dust puffs at the feet.
                if (!grounded) {
                    spawnEffect(2, playerX + ((facing == 0) ? 6 : 10) - sprites[20].width, playerY + 32 - sprites[20].height, 0, 20, 0, 1, false);
                    spawnEffect(2, playerX + ((facing == 0) ? 18 : 20), playerY + 32 - sprites[20].height, 0, 20, 0, 0, false);
                }
                break;
            case 9:
                playerSprite = sprites[3];
                animFrame = sprites[3].lastFrame();
                actionTicks = 3;
                pendingState = 0;
                break;
            case 10:
                playerSprite = sprites[3];
                animFrame = 0;
                actionTicks = 3;
                pendingState = 2;
                break;
            case 11:
                playerSprite = sprites[6];
                actionTicks = 7;
                pendingState = 0;
                animFrame = 0;
                break;
            case 12:
                playerSprite = sprites[7];
                animFrame = 0;
                pendingState = 13;
                actionTicks = 50;
                blinkTimer = 0;
                break;
            // Game over: clears the game in progress, goes to the menu state and checks the score
            // without inserting it. A high score shows panel 15, set to continue with command 1
            // and value 14; otherwise panel 14 opens directly.
            case 13:
                music.setKeepPosition(false);
                levelFlags[0] = 0;
                levelActive = false;
                setState(2);
                if (checkHighScore(true)) {
                    panelSpecs[15][6] = 1;
                    panelSpecs[15][7] = 14;
                    scrollerSpecs[14][1] = 1;
                    scrollerSpecs[14][2] = 14;
                    screen.load(15);
                } else {
                    screen.load(14);
                }
                GameCanvas.needsRepaint = true;
                break;
            default:
                break;
        }
        // The new sprite takes the current facing.
        GameCanvas.playerSprite.setFlip(GameCanvas.facing);
    }

    /**
     * Tries the next four weapons in order, wrapping round, so the current one is checked last,
     * and picks the first with ammo. If none has ammo, weapon 0 is selected and the next shot
     * waits 30 frames, twice its cooldown.
     */
    private static void selectNextWeapon() {
        boolean error = false;
        int i = weaponIndex;
        for (int k = 0; k < 4; k++) {
            i++;
            if (i == GameCanvas.weaponTable.length) {
                i = 0;
            }
            if (GameCanvas.weaponTable[i][0] > 0) {
                weaponIndex = i;
                error = false;
                break;
            }
            error = true;
        }
        if (error) {
            weaponIndex = 0;
            fireCooldown = (weaponTable[0][2] * 2);
        }
    }

    /**
     * Fires, switches weapons and moves shots. A shot needs a fire bit, a free slot of four, no
     * cooldown and a state below 4. The cooldown and one ammo are taken; a weapon with none first
     * switches, and the shot still fires. Each live shot then moves and is tested against tiles,
     * walkers, flyers, floaters and enemies.
     */
    private static void updateProjectiles() {
        int i;
        if ((actionState < 4) && (fireCooldown == 0) && (((Utils.keyBits & 0x10000) == 0x10000) || ((Utils.keyBits & 0x200) == 0x200))) {
            for (i = 0; i < projectiles.length; i++) {
                if (projectiles[i][0] == 0) {
                    fireCooldown = weaponTable[weaponIndex][2];
                    boolean selectWeapon = false;
                    if (weaponTable[weaponIndex][0] > 0) {
                        weaponTable[weaponIndex][0]--;
                        if (weaponTable[weaponIndex][0] == 0) {
                            selectWeapon = true;
                        }
                    } else {
                        selectNextWeapon();
                    }
                    // Shots leave 17 pixels below playerY, or 22 in state 2, centred on the shot's
                    // height.
                    int shotY = 17;
                    if (actionState == 2) {
                        shotY = 22;
                    }
                    shotY += playerY;
                    projectiles[i][3] = playerX + ((facing == 0) ? (19 - weaponTable[weaponIndex][4]) : 7);
                    projectiles[i][4] = shotY - (weaponTable[weaponIndex][5] >> 1);
                    if ((projectiles[i][3] >= 0) && (projectiles[i][3] < 2400) && (projectiles[i][4] >= 0) && (projectiles[i][4] < 320)) {
                        projectiles[i][0] = 1;
                        projectiles[i][1] = weaponIndex;
                        projectiles[i][2] = weaponTable[weaponIndex][1] * (facing == 0 ? 1 : -1);
                        projectiles[i][5] = weaponTable[weaponIndex][3];
                        projectiles[i][6] = 0;
                        // Firing plays a recoil action for the current pose: 4 from states 0 and
                        // 1, 6 from state 2, 5 otherwise.
                        if ((actionState == 0) || (actionState == 1)) {
                            setActionState(4);
                        } else if (actionState == 2) {
                            setActionState(6);
                        } else {
                            setActionState(5);
                        }
                        // Weapons 0 and 1 add a muzzle spark and a flash; weapons 2 and 3 add a
                        // single puff.
                        if (weaponIndex < 2) {
                            spawnEffect(0, projectiles[i][3] + ((facing == 0) ? 0 : (weaponTable[weaponIndex][4] - sprites[11].width)), shotY - (sprites[11].height >> 1), 0, 11, 0, facing == 0 ? 1 : 0, false);
                            spawnEffect(2, playerX + ((facing == 0) ? 21 : (5 - sprites[12].width)), shotY - (sprites[12].height >> 1), 1, 12, 0, facing, false);
                        } else if (weaponIndex == 2) {
                            spawnEffect(2, playerX + ((facing == 0) ? 19 : -6), shotY - 6, 0, 17, 0, 0, false);
                        } else {
                            spawnEffect(2, playerX + ((facing == 0) ? (19 - weaponTable[weaponIndex][4]) : weaponTable[weaponIndex][4]), shotY - 3, 0, 16, 0, 0, false);
                        }
                        if (i + 1 > projectileCount) {
                            projectileCount = i + 1;
                        }
                        if (selectWeapon) {
                            selectNextWeapon();
                        }
                    }
                    break;
                }
            }
        } else if (Utils.lastKey == '0') {
            // Key '0' cycles the weapon when not firing.
            selectNextWeapon();
            Utils.lastKey = 0;
        }
        if (fireCooldown != 0) {
            fireCooldown--;
        }
        // j ends one past the last live shot, which shrinks projectileCount.
        int j = 0;
        for (i = 0; i < projectileCount; i++) {
            if (projectiles[i][0] != 0) {
                int hitColumn = 0;
                int impactX = 0;
                int impactY = 0;
                boolean offScreen = false;
                boolean hitTerrain = true;
                int left = 0;
                int right = 0;
                int top = 0;
                int bottom = 0;
                int centerY = 0;
                // Weapons 0 to 2 fly straight. Weapon 3 is the grenade, which follows
                // grenadeArc, bounces off walls and detonates when fireCooldown reaches 1.
                if (projectiles[i][1] < 3) {
                    projectiles[i][3] += projectiles[i][2];
                    boolean leaving = false;
                    // Shots more than their width plus 8 pixels outside the view vanish without an
                    // explosion.
                    if (projectiles[i][3] >= viewLeft - weaponTable[projectiles[i][1]][4] - 8 && projectiles[i][3] <= viewLeft + 128 + weaponTable[projectiles[i][1]][4] + 8) {
                        left = projectiles[i][3];
                        right = projectiles[i][3] + weaponTable[projectiles[i][1]][4];
                        top = projectiles[i][4];
                        bottom = projectiles[i][4] + weaponTable[projectiles[i][1]][5];
                        centerY = projectiles[i][4] + (weaponTable[projectiles[i][1]][5] >> 1);
                        int edgeX;
                        // leaving is set when the leading edge was already past the view last
                        // frame. Such shots skip the hit tests.
                        if (projectiles[i][2] > 0) {
                            edgeX = right;
                            if (right - projectiles[i][2] > viewLeft + 128) {
                                leaving = true;
                            }
                        } else {
                            edgeX = left;
                            if (left - projectiles[i][2] < viewLeft) {
                                leaving = true;
                            }
                        }
                        hitColumn = edgeX / 16;
                        int hitRow = centerY / 16;
                        // A wall code above 231 at the leading edge in the centre row stops the
                        // shot and chips tiles around that tile's centre.
                        if (hitColumn >= 0 && hitColumn < 150 && tileMap[hitRow][hitColumn][2] > 231) {
                            projectiles[i][0] = 0;
                            damageArea(projectiles[i][1], hitColumn * 16 + 8, hitRow * 16 + 8, true);
                        }
                    } else {
                        projectiles[i][0] = 0;
                        offScreen = true;
                    }
                    if (!leaving && projectiles[i][0] != 0) {
                        for (int k = 0; k < walkerCount; k++) {
                            if ((walkers[k][18] > 0) && (left < walkers[k][13]) && (right > walkers[k][3]) && (top < walkers[k][15]) && (bottom > walkers[k][14])) {
                                projectiles[i][0] = 0;
                                hitTerrain = false;
                                impactX = projectiles[i][2] > 0 ? walkers[k][3] : walkers[k][13];
                                impactY = centerY;
                                // Stunned walkers, mode 3 and up, take no damage but still stop
                                // shots. Damage comes off both the stun meter and health. Example:
                                // weapon 0 deals 80, so a fresh walker at 100 and 200 drops to 20
                                // and 120, then to -60 and 40, which stuns it and resets the meter
                                // to 100.
                                if (walkers[k][0] < 3) {
                                    walkers[k][17] -= weaponTable[projectiles[i][1]][6];
                                    walkers[k][18] -= weaponTable[projectiles[i][1]][6];
                                    if (walkers[k][18] <= 0) {
                                        if (walkers[k][1] != -1) {
                                            shieldCount--;
                                        }
                                        int debrisX = walkers[k][3] + 8 - 10;
                                        int fromY = walkers[k][4];
                                        int toY = walkers[k][14];
                                        int piece = 0;
                                        // Debris pairs spawn every 10 pixels from the base up to
                                        // the top, alternating sides.
                                        for (int debrisY = fromY; debrisY > toY; debrisY -= 10) {
                                            spawnEffect(2, debrisX + (piece % 2 == 0 ? 4 : -4), debrisY, 0, 14, 0, 0, false);
                                            spawnEffect(2, debrisX + (piece % 2 == 0 ? -4 : 4), debrisY, ++piece, 14, 0, 0, false);
                                        }
                                        if (walkers[k][1] == 1 && walkers[k][2] == 1) {
                                            floaters[walkers[k][16]][1] = 1;
                                        }
                                        showScorePopup(walkers[k][3] + 8, walkers[k][4], 500);
                                    } else if (walkers[k][17] <= 0) {
                                        walkers[k][17] = 100;
                                        if (walkers[k][1] == 1 && walkers[k][2] == 1) {
                                            floaters[walkers[k][16]][1] = 1;
                                            walkers[k][2] = 0;
                                        }
                                        // The current mode is saved in slot 16 and the mode
                                        // becomes 49. updateWalkers counts it down and restores
                                        // the saved mode at 3.
                                        walkers[k][16] = walkers[k][0];
                                        walkers[k][0] = 49;
                                    }
                                }
                            }
                        }
                        for (int k = 0; k < flyerCount; k++) {
                            if ((flyers[k][13] > 0) && (left < flyers[k][2] + 37) && (right > flyers[k][2]) && (top < flyers[k][3] + 37) && (bottom > flyers[k][3])) {
                                projectiles[i][0] = 0;
                                hitTerrain = false;
                                impactX = projectiles[i][2] > 0 ? flyers[k][2] : flyers[k][2] + 37;
                                impactY = centerY;
                                // Weapon 2 never damages flyers, though it still stops on them.
                                if (projectiles[i][1] != 2 && flyers[k][0] < 3) {
                                    flyers[k][11] -= weaponTable[projectiles[i][1]][6];
                                    flyers[k][13] -= weaponTable[projectiles[i][1]][6];
                                    if (flyers[k][13] <= 0) {
                                        // A destroyed flyer bursts in three explosions 16 pixels
                                        // apart across its body and drops any load.
                                        int burstX = flyers[k][2] + 16 / 2;
                                        int burstY = flyers[k][3] + 37 - 16 / 2;
                                        spawnExplosion(2, burstX, burstY, 0);
                                        spawnExplosion(2, burstX + 16, burstY, 0);
                                        spawnExplosion(2, burstX + 16 + 16, burstY, 0);
                                        itemCount--;
                                        if (flyers[k][1] != -1) {
                                            floaters[flyers[k][1]][1] = 1;
                                        }
                                        showScorePopup(flyers[k][2] + 18, flyers[k][3], 1000);
                                    } else if (flyers[k][11] <= 0) {
                                        flyers[k][11] = 100;
                                        if (flyers[k][1] != -1) {
                                            floaters[flyers[k][1]][1] = 1;
                                            flyers[k][1] = -1;
                                        }
                                        flyers[k][0] = 49;
                                    }
                                }
                            }
                        }
                        for (int k = 0; k < floaterCount; k++) {
                            if (floaters[k][0] != 0 && left < floaters[k][4] && right > floaters[k][2] && top < floaters[k][5] && bottom > floaters[k][3]) {
                                projectiles[i][0] = 0;
                                hitTerrain = false;
                                impactX = projectiles[i][2] > 0 ? floaters[k][2] : floaters[k][4];
                                impactY = centerY;
                                // Only weapons 0 and 1 damage floaters, but any hit frees a held
                                // floater and pushes it by a third of the shot speed.
                                if (projectiles[i][1] < 2) {
                                    floaters[k][13] -= weaponTable[projectiles[i][1]][6];
                                    if (floaters[k][13] <= 0) {
                                        floaters[k][0] = 0;
                                        spawnExplosion(3, floaters[k][2] + 8, floaters[k][3] + 8, 0);
                                        showScorePopup(floaters[k][2] + 8, floaters[k][3], 100);
                                    }
                                }
                                if (floaters[k][1] == 0) {
                                    floaters[k][1] = 1;
                                }
                                floaters[k][8] += projectiles[i][2] / 3;
                            }
                        }
                        for (int k = 0; k < enemyCount; k++) {
                            if (enemies[k].checkHit(left, right, top, bottom, projectiles[i][1], 0, projectiles[i][2], false)) {
                                projectiles[i][0] = 0;
                                hitTerrain = false;
                                impactX = projectiles[i][2] > 0 ? enemies[k].hitLeft : enemies[k].hitRight;
                                impactY = centerY;
                            }
                        }
                        // Weapon 2 bursts with area damage at its leading edge when it hits
                        // anything but a wall; a wall hit has already chipped tiles above.
                        if (projectiles[i][0] == 0 && projectiles[i][1] == 2) {
                            damageArea(2, projectiles[i][2] > 0 ? right : left, centerY, true);
                        }
                    }
                    // Weapon 2 leaves a jittered trail puff behind it every frame.
                    if (projectiles[i][1] == 2) {
                        spawnEffect(2, projectiles[i][3] + (projectiles[i][2] >= 0 ? -7 : 13) + Utils.jitter(2), projectiles[i][4] - 1 + Utils.jitter(3), 0, 16, (projectiles[i][2] > 0 ? 1 : -1) * 3, 0, false);
                    }
                } else if (fireCooldown == 1) {
                    // The grenade explodes once the shared cooldown reaches 1.
                    projectiles[i][0] = 0;
                    damageArea(projectiles[i][1], projectiles[i][3] + 3, projectiles[i][4], true);
                    hitTerrain = false;
                    impactX = projectiles[i][3] + 3;
                    impactY = projectiles[i][4] + 6;
                } else {
                    // grenade: [0] is the step in its arc
                    int prevRow = (projectiles[i][4] + 3) / 16;
                    projectiles[i][3] += projectiles[i][2];
                    projectiles[i][4] += grenadeArc[projectiles[i][0]];
                    if (projectiles[i][0] < grenadeArc.length - 1) {
                        projectiles[i][0]++;
                    }
                    if (projectiles[i][3] >= -6 && projectiles[i][3] <= 2400 && projectiles[i][4] >= -6 && projectiles[i][4] <= 320) {
                        hitColumn = (projectiles[i][3] + (projectiles[i][2] > 0 ? 6 : 0)) / 16;
                        int hitRow = (projectiles[i][4] + 3) / 16;
                        // On a code above 230, a grenade rising from below is placed under the
                        // tile and restarts its fall at step 6. A grenade falling onto it bounces
                        // from step 4 - fireCooldown / 8, so later bounces are lower: cooldown 16
                        // to 21 gives step 2 (-7), 8 to 15 gives step 3 (-5), and under 8 gives
                        // step 4 (-1).
                        if (hitColumn >= 0 && hitRow > 0 && hitColumn < 150 && hitRow < 20 && tileMap[hitRow][hitColumn][2] > 230) {
                            if (prevRow > hitRow) {
                                projectiles[i][4] = prevRow * 16;
                                projectiles[i][0] = 6;
                                hitRow = prevRow;
                            } else if (prevRow < hitRow) {
                                projectiles[i][0] = 4 - fireCooldown / 8;
                                projectiles[i][4] = hitRow * 16 - 6 - 1;
                                hitRow = prevRow;
                            }
                            // A wall code above 231 in the grenade's row reverses it and places it
                            // against the side of the tile.
                            if (tileMap[hitRow][hitColumn][2] > 231) {
                                projectiles[i][3] = hitColumn * 16 + ((projectiles[i][2] > 0) ? -7 : 16);
                                projectiles[i][2] *= -1;
                            }
                        }
                    } else {
                        projectiles[i][0] = 0;
                        offScreen = true;
                    }
                    projectiles[i][6] = sprites[10].nextFrame(projectiles[i][6], 1);
                }
                // Shots ended by a hit, not by leaving the view, explode, and terrain hits explode
                // at the tile edge. Weapons 0 and 1 use spark type 0, weapon 2 type 1 and weapon 3
                // type 2.
                if (projectiles[i][0] == 0 && !offScreen) {
                    if (hitTerrain) {
                        impactX = 16 * hitColumn + ((projectiles[i][2] > 0) ? 0 : 15);
                        impactY = projectiles[i][4] + weaponTable[projectiles[i][1]][5];
                    }
                    spawnExplosion((projectiles[i][1] < 2) ? 0 : (projectiles[i][1] - 1), impactX, impactY, projectiles[i][2]);
                }
                j = i + 1;
            }
        }
        projectileCount = j;
    }

    /**
     * Index 0 is a small shot spark. Indices 1 to 4 are explosions with debris. Index 5 is rubble
     * from a broken block. Indices 2 and 3 also add a large blast sprite. The sign of direction
     * only turns the spark.
     */
    public static void spawnExplosion(int index, int x, int y, int direction) {
        int count;
        int k;
        int spriteId;
        int offset;
        if (index == 0) {
            // One spark is certain, and four more appear with even odds.
            for (k = 0; k < 5; k++) {
                if ((k == 0) || (Utils.random(1000) > 500)) {
                    spawnEffect(0, x - 4, y - 4, 0, 19, 0, direction > 0 ? 1 : 0, true);
                }
            }
            spawnEffect(2, x - 4, y - 4, 0, 13, 0, 0, false);
        } else if (index > 0 && index < 5) {
            // Index 1 throws 10 pieces and the others 7. World 2 swaps sprite 19 for 22, and the
            // last three pieces may use 21. Each piece also gets a puff, with larger puffs offset
            // further to stay centred.
            count = index == 1 ? 10 : 7;
            for (k = 0; k < count; k++) {
                spriteId = Utils.random(1000) > 200 ? 19 : 19;
                offset = 4;
                if (GameCanvas.world == 2 && spriteId == 19) {
                    spriteId = 22;
                }
                if (k > count - 4 && Utils.random(1000) > 600) {
                    spriteId = 21;
                }
                spawnEffect(1, x - offset, y - offset, Utils.random(4), spriteId, 0, -1, true);
                spriteId = Utils.random(1000) > 500 ? 14 : (Utils.random(1000) > 500 ? 16 : 18);
                offset = spriteId == 14 ? 10 : (spriteId == 16 ? 6 : 3);
                spawnEffect(4, x - offset, y - offset, 2 + Utils.random(2), spriteId, 0, -2, false);
            }
            // A puff goes at each offset pair, and index 3 keeps each one with even odds.
            int[] array = index == 1 ? spawnOffsets : bombOffsets;
            count = array.length;
            for (k = 0; k < count; k += 2) {
                if ((index != 3) || (Utils.random(1000) <= 500)) {
                    spawnEffect(2, x + array[k] + Utils.jitter(3), y + array[k + 1] + Utils.jitter(3), Utils.random(3), 14, 0, 0, false);
                }
            }
        } else if (index == 5) {
            // Rubble: five pairs of sprite-21 pieces centred on the point.
            for (k = 0; k < 5; k++) {
                spriteId = Utils.random(1000) > 200 ? 21 : 21;
                offset = sprites[21].width >> 1;
                spawnEffect(1, x - offset, y - offset, Utils.random(4), spriteId, 0, -1, true);
                spawnEffect(0, x - offset, y - offset, Utils.random(4), spriteId, 0, -1, true);
            }
        }
        if (index == 2 || index == 3) {
            spawnEffect(2, x - 11, y - 46, 0, 15, 0, 0, false);
        }
    }

    /**
     * Weapons 2 and 3 damage everything within 40 or 24 pixels, with falloff from blastDamage.
     * This includes the player (tileLeft..tileBottom must already be the player's pixel box). All
     * weapons then chip destructible tiles 236 to 238.
     */
    public static void damageArea(int weaponIndex, int x, int y, boolean byPlayer) {
        int i;
        if (weaponIndex > 1) {
            i = 24;
            if (weaponIndex == 2) {
                i = 40;
            }
            int left = x - i;
            int right = x + i;
            int top = y - i;
            int bottom = y + i;
            // The player's pixel box is tested against the square, and damage uses the point 8
            // pixels in from its top-left. Knockback points away and weakens with distance: a
            // blast at x 100 with the player point at 80 gives diff 1 and knockback -7.
            if ((left < tileRight) && (right > tileLeft) && (top < tileBottom) && (bottom > tileTop)) {
                int tileX = tileLeft + 8;
                int damage = blastDamage(tileX, tileTop + 8, x, y, weaponIndex, i);
                if (damage != 0) {
                    int diff = (x - tileX) / 11;
                    if (tileX < x) {
                        knockback = -8 + diff;
                    } else {
                        knockback = 8 + diff;
                    }
                    damageEnergy(false, 0, damage);
                }
            }
            int j = 0;
            // Floaters in range lose blastDamage at their centre. Survivors are pushed away the
            // same way; destroyed ones score only when byPlayer is set.
            while (j < floaterCount) {
                if (floaters[j][0] != 0 && floaters[j][4] > left && floaters[j][2] < right && floaters[j][5] > top && floaters[j][3] < bottom) {
                    floaters[j][13] -= blastDamage(floaters[j][2] + 8, floaters[j][3] + 8, x, y, weaponIndex, i);
                    if (floaters[j][13] <= 0) {
                        floaters[j][0] = 0;
                        spawnEffect(2, floaters[j][2] - 2, floaters[j][3] - 2, 0, 14, 0, 0, false);
                        if (byPlayer) {
                            showScorePopup(floaters[j][2] + 8, floaters[j][3], 100);
                        }
                    } else {
                        int floaterX = floaters[j][2] + 8;
                        int diff = (x - floaterX) / 11;
                        if (floaterX < x) {
                            floaters[j][8] = -8 + diff;
                        } else {
                            floaters[j][8] = 8 + diff;
                        }
                    }
                }
                j++;
            }
            j = 0;
            // Flyers that are alive and not stunned lose damage from both meter and health, as
            // with shots.
            while (j < flyerCount) {
                if ((left < flyers[j][2] + 37) && (right > flyers[j][2]) && (top < flyers[j][3] + 37) && (bottom > flyers[j][3]) && (flyers[j][13] > 0) && (flyers[j][0] < 3)) {
                    int damage = blastDamage(flyers[j][2] + 18, flyers[j][3] + 18, x, y, weaponIndex, i);
                    flyers[j][11] -= damage;
                    flyers[j][13] -= damage;
                    if (flyers[j][13] <= 0) {
                        int tileX = flyers[j][2] + 16 / 2;
                        int tileY = flyers[j][3] + 37 - 16 / 2;
                        spawnExplosion(2, tileX, tileY, 0);
                        spawnExplosion(2, tileX + 16, tileY, 0);
                        spawnExplosion(2, tileX + 16 + 16, tileY, 0);
                        itemCount--;
                        if (flyers[j][1] != -1) {
                            floaters[flyers[j][1]][1] = 1;
                        }
                        if (byPlayer) {
                            showScorePopup(flyers[j][2] + 18, flyers[j][3], 1000);
                        }
                    }
                    if (flyers[j][11] <= 0) {
                        flyers[j][11] = 100;
                        if (flyers[j][1] != -1) {
                            floaters[flyers[j][1]][1] = 1;
                            flyers[j][1] = -1;
                        }
                        flyers[j][0] = 49;
                    }
                }
                j++;
            }
            j = 0;
            while (j < enemyCount) {
                enemies[j].checkHit(left, right, top, bottom, weaponIndex, 1, 0, !byPlayer);
                j++;
            }
        }
        // Tile chipping. Weapons 0 and 1 test only the first triple, the hit tile, and take 1.
        // Weapons 2 and 3 test all nine triples and take the table damage plus 2 - weapon. Codes
        // 236 to 238 are destructible, and a tile below 236 is cleared. Example: a grenade at a
        // 238 tile takes 4 - 1 = 3, reaching 235, which breaks it.
        int baseX = x / 16;
        int baseY = y / 16;
        int checkCount = weaponIndex < 2 ? 1 : blastOffsets.length;

        i = 0;
        while (i < checkCount) {
            int tileX = baseX + blastOffsets[i];
            int tileY = baseY + blastOffsets[i + 1];
            if (tileX >= 0 && tileX < 150 && tileY >= 0 && tileY < 20 && tileMap[tileY][tileX][2] > 235 && tileMap[tileY][tileX][2] < 239) {
                tileMap[tileY][tileX][2] -= weaponIndex < 2 ? 1 : blastOffsets[i + 2] + (2 - weaponIndex);
                if (tileMap[tileY][tileX][2] < 236) {
                    tileMap[tileY][tileX][2] = 0;
                    tileMap[tileY][tileX][1] = 0;
                    // Clearing also removes the layer-0 graphic of the tile above.
                    tileMap[tileY - 1][tileX][0] = 0;
                    int pixelX = tileX * 16 - 2;
                    int pixelY = tileY * 16 - 2;
                    spawnEffect(2, pixelX, pixelY, 0, 14, 0, 0, false);
                    spawnExplosion(5, pixelX, pixelY, 0);
                }
            }
            i += 3;
        }
    }

    /**
     * Damage falls by 80 for weapon 2, or 60 otherwise, for each 8-pixel ring from 16 up to the
     * radius that the target lies beyond. A grenade (300, radius 24) deals 300 within 16 pixels,
     * 240 within 24 and 180 beyond. Weapon 2 (500, radius 40) drops to 180. The result is never
     * below 0.
     */
    public static int blastDamage(int targetX, int targetY, int x, int y, int weaponIndex, int radius) {
        int diffX = targetX - x;
        int diffY = targetY - y;
        int distSq = diffX * diffX + diffY * diffY;
        int damage = weaponTable[weaponIndex][6];
        for (int step = 16; (step <= radius) && (distSq >= step * step); step += 8) {
            damage -= weaponIndex == 2 ? 80 : 60;
        }
        return damage > 0 ? damage : 0;
    }

    /**
     * Uses the first free slot of 50. When all are busy the effect is dropped. Sprite ids of 200
     * and up select effectSprites and ids of 100 and up select enemySprites. Direction -1 picks a
     * random flip, and -2 means no flip.
     */
    public static void spawnEffect(int type, int x, int y, int delay, int spriteId, int speedX, int direction, boolean randomFrame) {
        int i = 0;
        while (i < effects.length) {
            if (effects[i][0] != 0) {
                i++;
                continue;
            }
            // Slot 0 holds 1 plus the delay. updateEffects counts it down to 1 before the effect
            // moves or draws.
            effects[i][0] = 1 + delay;
            effects[i][1] = type;
            effects[i][2] = speedX;
            effects[i][3] = 0;
            effects[i][4] = x;
            effects[i][5] = y;
            if (spriteId > 199) {
                effectSlots[i] = effectSprites[spriteId - 200];
            } else if (spriteId > 99) {
                effectSlots[i] = enemySprites[spriteId - 100];
            } else {
                effectSlots[i] = sprites[spriteId];
            }
            if (randomFrame) {
                effects[i][7] = Utils.random(effectSlots[i].lastFrame());
            } else {
                effects[i][7] = 0;
            }
            // sign is random unless direction is given, in which case it is +1 for direction 0 and
            // -1 otherwise. It sets the x-speed direction of falling types.
            int sign = Utils.jitter(10) > 0 ? -1 : 1;
            if (direction == -1) {
                effects[i][8] = sign > 0 ? 0 : 1;
            } else if (direction == -2) {
                effects[i][8] = 0;
            } else {
                sign = direction == 0 ? 1 : -1;
                effects[i][8] = direction;
            }
            switch (type) {
                case 0:
                case 3:
                    // Falling types get a random x speed of at least 2 in sign's direction and a
                    // random start point in their fall table. Types 1 and 4 draw from wider
                    // ranges.
                    effects[i][2] = sign * (Utils.random(5000) / 1000 + 2);
                    effects[i][3] = Utils.random(2999) / 1000;
                    break;

                case 1:
                case 4:
                    effects[i][2] = sign * (Utils.random(10000) / 1000 + 2);
                    effects[i][3] = Utils.random(6999) / 1000;
                    break;

                // Type 5 flies straight: its y speed comes from flySpeedY, its frame from
                // direction and its life from delay, with no start delay.
                case 5:
                    effects[i][3] = flySpeedY;
                    effects[i][8] = 0;
                    effects[i][7] = direction;
                    effects[i][0] = 1;
                    effects[i][6] = delay;
                    break;

                default:
                    break;
            }
            if (i + 1 > effectCount) {
                effectCount = i + 1;
            }
            break;
        }
    }

    // sends a collected pickup flying towards its HUD icon
    private static void collectPickup(int tileX, int tileY) {
        // The variant comes from the phase cell above, as in render.
        int variant = tileMap[tileY - 1][tileX][2] >> 5;
        int bobBase = variant << 5;
        int spriteId;
        int targetX;
        int targetY;
        // Flight targets: 203 goes to the danger icon at (13,107), 209 near the score at (104,10),
        // and the others to the weapon icon at (14,16).
        if (tileMap[tileY][tileX][2] == 203) {
            spriteId = 28;
            targetX = 13;
            targetY = 107;
        } else if (tileMap[tileY][tileX][2] == 209) {
            spriteId = 30;
            targetX = 104;
            targetY = 10;
        } else {
            spriteId = 29;
            targetX = 14;
            targetY = 16;
        }
        // The start is the pickup's screen position, including its bob offset.
        int x = tileX * 16 - viewLeft;
        int y = tileY * 16 + bobArc[tileMap[tileY - 1][tileX][2] - bobBase] - viewTop;
        int speedX = 8;
        int speedY = 8;
        int diffX = x + 8 - targetX;
        int diffY = y + 8 - targetY;
        if (diffY > 0) {
            speedY *= -1;
        }
        int distY = diffY;
        if (distY < 0) {
            distY *= -1;
        }
        int distX = diffX;
        if (distX < 0) {
            distX *= -1;
        }
        int steps;
        // Speed 8 goes on the longer axis, and the other axis is scaled so both finish in the same
        // number of steps. Example: diffX 54 and diffY 32 give 6 steps, x speed -8 and y speed -5.
        if (distY > distX) {
            if (speedY < 0) {
                speedY *= -1;
            }
            int count = diffY / speedY;
            if (count != 0) {
                if (count < 0) {
                    count *= -1;
                } else {
                    speedY *= -1;
                }
                speedX = diffX / count * -1;
            }
            steps = count;
        } else {
            if (speedX < 0) {
                speedX *= -1;
            }
            int count = diffX / speedX;
            if (count != 0) {
                if (count < 0) {
                    count *= -1;
                } else {
                    speedX *= -1;
                }
                speedY = diffY / count * -1;
            }
            steps = count;
        }
        flySpeedY = speedY;
        spawnEffect(5, x, y, steps, 200 + spriteId, speedX, variant, false);
        // Both cells are cleared, so the pickup is gone. The fall-state cell two rows up is left
        // as it was.
        tileMap[tileY][tileX][2] = 0;
        tileMap[tileY - 1][tileX][2] = 0;
    }

    /**
     * Advances every effect once per tick and sets effectCount to one past the last slot still
     * live or waiting.
     */
    private static void updateEffects() {
        int count = 0;
        for (int i = 0; i < effectCount; i++) {
            if (effects[i][0] == 1) {
                if (effects[i][1] != 5) {
                    effects[i][7] = effectSlots[i].nextFrame(effects[i][7], 1);
                }
                effects[i][4] += effects[i][2];
                switch (effects[i][1]) {
                    case 0:
                    case 3:
                        // After the fall table ends, effects drop 20 pixels a frame until they are
                        // below y 320.
                        if (effects[i][3] < fallSteps.length) {
                            effects[i][5] += fallSteps[effects[i][3]++];
                            break;
                        }
                        effects[i][5] += 20;
                        if (effects[i][5] > 320) {
                            effects[i][0] = 0;
                        }
                        break;

                    case 1:
                    case 4:
                        if (effects[i][3] < fallStepsFast.length) {
                            effects[i][5] += fallStepsFast[effects[i][3]++];
                            break;
                        }
                        effects[i][5] += 20;
                        if (effects[i][5] > 320) {
                            effects[i][0] = 0;
                        }
                        break;

                    case 5:
                        effects[i][5] += effects[i][3];
                        // A type-5 effect lives for its delay value plus one tick.
                        if (effects[i][6]-- == 0) {
                            effects[i][0] = 0;
                        }
                        break;

                    default:
                        break;
                }
                // Puff types 2, 3 and 4 end when their animation wraps to frame 0.
                if ((effects[i][1] == 2 || effects[i][1] == 3 || effects[i][1] == 4) && effects[i][7] == 0) {
                    effects[i][0] = 0;
                }
                count = i + 1;
            } else if (effects[i][0] > 1) {
                effects[i][0]--;
                count = i + 1;
            }
        }
        effectCount = count;
    }

    /**
     * Also resolves standing on a platform: it snaps playerY onto the block top and carries the
     * player by the block's step. It sets onPlatform for this frame.
     */
    private static void updateMovingBlocks() {
        onPlatform = false;
        for (int i = 0; i < movingBlockCount; ++i) {
            int dt;
            // While the hover index is set, the block walks hoverSteps, reversing at index 11 and
            // cruising after index 21. Cruising moves 2 pixels a frame until the position equals
            // the limit ahead, which starts the hover again.
            if (movingBlocks[i][6] != -1) {
                if (movingBlocks[i][6] == hoverSteps.length / 2) {
                    movingBlocks[i][3] *= -1;
                    movingBlocks[i][6]++;
                }
                dt = hoverSteps[movingBlocks[i][6]] * movingBlocks[i][3];
                if (++movingBlocks[i][6] == hoverSteps.length) {
                    movingBlocks[i][6] = -1;
                }
            } else {
                dt = 2 * movingBlocks[i][3];
                if (movingBlocks[i][1 + movingBlocks[i][0]] == movingBlocks[i][(movingBlocks[i][3] > 0) ? 5 : 4]) {
                    movingBlocks[i][6] = 0;
                }
            }
            movingBlocks[i][1 + movingBlocks[i][0]] += dt;
            // Blocks can catch the player only when it is not rising: falling or standing, at the
            // start of a jump, or from arc step 7 on.
            if (GameCanvas.moveY >= 0 && (GameCanvas.inJump && GameCanvas.arcIndex < 2 || !GameCanvas.inJump || GameCanvas.arcIndex >= 7)) {
                tileLeft = GameCanvas.playerX + 6;
                tileRight = GameCanvas.playerX + 20;
                tileBottom = GameCanvas.playerY + 32;
                // Blocks are 32 pixels wide. Feet within 8 pixels below the top count as standing.
                if (tileLeft <= movingBlocks[i][1] + 16 * 2 && tileRight >= movingBlocks[i][1]) {
                    if (movingBlocks[i][0] == 0) {
                        if (tileBottom >= movingBlocks[i][2] && tileBottom <= movingBlocks[i][2] + 8) {
                            if (!GameCanvas.inJump || GameCanvas.arcIndex >= 2) {
                                GameCanvas.pendingJump = true;
                                GameCanvas.inJump = false;
                            }
                            GameCanvas.playerY = movingBlocks[i][2] - 32;
                            if (!blocked) {
                                if (!GameCanvas.onPlatform && GameCanvas.actionState == 3) {
                                    setActionState(8);
                                } else if (!GameCanvas.onPlatform && GameCanvas.actionState == 3) {
                                    setActionState(0);
                                }
                                // A horizontal block carries the player by its step, unless a
                                // floor tile already held them.
                                GameCanvas.conveyorSpeed = dt;
                                GameCanvas.vx = dt;
                                GameCanvas.moved = true;
                                GameCanvas.forceRedraw = true;
                                GameCanvas.onPlatform = true;
                            }
                        }
                    } else if (tileBottom >= movingBlocks[i][2] && tileBottom <= movingBlocks[i][2] + 8 - dt && (!blocked || dt <= 0)) {
                        // On a vertical block the tolerance is 8 - dt, which is wider when the
                        // block moves up.
                        if (!GameCanvas.inJump || GameCanvas.arcIndex >= 2) {
                            GameCanvas.pendingJump = true;
                            GameCanvas.inJump = false;
                        }
                        GameCanvas.playerY = movingBlocks[i][2] - 32;
                        // A block rising into a ceiling code above 231 pushes the player under
                        // that tile, and the method returns at once.
                        if (movingBlocks[i][3] < 0) {
                            GameCanvas.tileTop = GameCanvas.playerY / 16;
                            if (GameCanvas.tileTop >= 0 && (tileMap[GameCanvas.tileTop][GameCanvas.tileLeft / 16][2] > 231 || tileMap[GameCanvas.tileTop][tileRight / 16][2] > 231)) {
                                GameCanvas.playerY = GameCanvas.tileTop * 16 + 16;
                                GameCanvas.inJump = false;
                                GameCanvas.arcIndex = 0;
                                return;
                            }
                        }
                        GameCanvas.onPlatform = true;
                        // moveY is corrected by the snap so the camera follows the real move.
                        GameCanvas.moveY -= tileBottom - movingBlocks[i][2];
                        if (GameCanvas.onPlatform && GameCanvas.actionState == 3 && (!GameCanvas.inJump || GameCanvas.arcIndex >= 2)) {
                            setActionState(8);
                        } else if (!GameCanvas.onPlatform && GameCanvas.actionState == 3) {
                            setActionState(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans every cell once in row order, turning layer-2 marker codes into the start, goal,
     * moving blocks, walkers, flyers, enemies, waypoints and pickup state, and clears each marker
     * once used. It also lists animated sprites in spriteKinds, starting with effect sprite 11.
     */
    private static void loadLevel() {
        kindCount = 0;
        enemyCount = 0;
        movingBlockCount = 0;
        walkerCount = 0;
        flyerCount = 0;
        itemCount = 0;
        shieldCount = 0;
        dangerCount = 4;
        showBonus = false;
        spriteKinds[kindCount++] = 0;
        spriteKinds[kindCount++] = 11;
        int bobPhase = 0;
        for (int row = 0; row < 20; row++) {
            for (int column = 0; column < 150; column++) {
                // Graphic codes 151 to 160 become terrain sprites 4 to 13 (kind 1), and codes 161
                // and up become effect sprite code - 161 (kind 0). Layer 0 is checked first, then
                // layer 1.
                int spriteId = tileMap[row][column][0] - 151;
                int spriteKind = 0;
                if (spriteId < 0) {
                    spriteId = tileMap[row][column][1] - 151;
                }
                if (spriteId >= 0) {
                    if (spriteId < 10) {
                        spriteId += 4;
                        spriteKind = 1;
                    } else {
                        spriteId -= 10;
                    }
                }
                // Effect sprite 10 gets the code-10 form that render expects: the graphic moves to
                // layer 1 and layer 0 is set to 65535.
                if (spriteId == 10) {
                    tileMap[row][column][2] = 10;
                    tileMap[row][column][1] = tileMap[row][column][0];
                    tileMap[row][column][0] = 65535;
                }
                if (tileMap[row][column][2] != 199 && tileMap[row][column][2] != 200) {
                    // Pickups: 203 picks variant 0 or 1 at random, 209 one of four, and 204 to 208
                    // use 0 to 4. The two cells above are taken over: row-1 gets the phase,
                    // staggered across pickups, and row-2 gets -1 (resting).
                    if (tileMap[row][column][2] >= 203 && tileMap[row][column][2] <= 209) {
                        int variant;
                        if (tileMap[row][column][2] == 203) {
                            variant = Utils.random(2);
                        } else if (tileMap[row][column][2] == 209) {
                            variant = Utils.random(4);
                        } else {
                            variant = tileMap[row][column][2] - 204;
                        }
                        tileMap[row - 1][column][2] = variant * 32 + bobPhase++;
                        tileMap[row - 2][column][2] = -1;
                        if (bobPhase == bobArcLength) {
                            bobPhase = 0;
                        }
                    } else {
                        // Flash hazards get graphic 164 or 165 in layer 1 and animate as effect
                        // sprites 3 and 4.
                        if (tileMap[row][column][2] == 197) {
                            tileMap[row][column][1] = 164;
                            spriteId = 3;
                        }
                        if (tileMap[row][column][2] == 198) {
                            tileMap[row][column][1] = 165;
                            spriteId = 4;
                        }
                        if (tileMap[row][column][2] == 202) {
                            goalLeft = column * 16 - 16;
                            goalTop = row * 16 - 16;
                            goalRight = goalLeft + 48;
                            goalBottom = goalTop + 48;
                        }
                        // Each (kind, id) pair is registered once. Skipped are effect sprite 5,
                        // which render frames itself, and in world 2 ids 5 and 6, whose frames
                        // follow the hazard cycle.
                        if (spriteId >= 0 && (spriteId != 5 || spriteKind != 0) && (world != 2 || spriteId != 5 && spriteId != 6)) {
                            boolean found = false;
                            for (int k = 0; k < kindCount; k += 2) {
                                if (spriteKinds[k] == spriteKind && spriteKinds[k + 1] == spriteId) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                spriteKinds[kindCount++] = spriteKind;
                                spriteKinds[kindCount++] = spriteId;
                            }
                        }
                        // Block markers 183 and 184 run horizontally, 185 and 186 vertically. 184
                        // and 186 search forward for end marker 187; the others search back. The
                        // range lies between the two markers, and the block starts one tile
                        // outside it on the marker's side, with its hover index at the turn.
                        // Example: 183 at column 10 with 187 at column 5 gives limits 96 and 160
                        // and a start x of 176.
                        if (tileMap[row][column][2] >= 183 && tileMap[row][column][2] <= 186) {
                            movingBlocks[movingBlockCount][0] = tileMap[row][column][2] < 185 ? 0 : 1;
                            int searchDir = tileMap[row][column][2] != 183 && tileMap[row][column][2] != 185 ? 1 : 0;
                            int endTile = findTile(column, row, movingBlocks[movingBlockCount][0], searchDir, 187);
                            int startTile = movingBlocks[movingBlockCount][0] == 0 ? column : row;
                            int startPos;
                            if (endTile > startTile) {
                                movingBlocks[movingBlockCount][3] = -1;
                                movingBlocks[movingBlockCount][4] = (startTile + 1) * 16;
                                movingBlocks[movingBlockCount][5] = endTile * 16;
                                startPos = movingBlocks[movingBlockCount][4] - 16;
                            } else {
                                movingBlocks[movingBlockCount][3] = 1;
                                movingBlocks[movingBlockCount][4] = (endTile + 1) * 16;
                                movingBlocks[movingBlockCount][5] = startTile * 16;
                                startPos = movingBlocks[movingBlockCount][5] + 16;
                            }
                            if (movingBlocks[movingBlockCount][0] == 0) {
                                movingBlocks[movingBlockCount][2] = row * 16;
                                movingBlocks[movingBlockCount][1] = startPos;
                                tileMap[row][endTile][2] = 0;
                            } else {
                                movingBlocks[movingBlockCount][1] = column * 16;
                                movingBlocks[movingBlockCount][2] = startPos;
                                tileMap[endTile][column][2] = 0;
                            }
                            movingBlocks[movingBlockCount][6] = hoverSteps.length / 2;
                            movingBlockCount++;
                            tileMap[row][column][2] = 0;
                        }
                        // Walker markers: 188 searches left and 189 right for end column 190, then
                        // down from there for 192. If there is none, 191 is used and the walker
                        // carries floaters (kind 1), counting toward shieldCount. Its base starts
                        // three tiles below the marker, with health 200 and stun meter 100.
                        if (tileMap[row][column][2] == 188 || tileMap[row][column][2] == 189) {
                            walkers[walkerCount][0] = 2;
                            walkers[walkerCount][1] = -1;
                            walkers[walkerCount][2] = 0;
                            walkers[walkerCount][3] = column * 16;
                            walkers[walkerCount][4] = row * 16 + 16 * 3;
                            walkers[walkerCount][6] = 1;
                            int searchDir = tileMap[row][column][2] == 188 ? 0 : 1;
                            int endColumn = findTile(column, row, 0, searchDir, 190);
                            if (searchDir == 1) {
                                walkers[walkerCount][7] = walkers[walkerCount][3] + 16;
                                walkers[walkerCount][8] = endColumn * 16 - 16;
                                walkers[walkerCount][5] = 1;
                            } else {
                                walkers[walkerCount][7] = endColumn * 16 + 16;
                                walkers[walkerCount][8] = walkers[walkerCount][3] - 16;
                                walkers[walkerCount][5] = -1;
                            }
                            int endRow = findTile(endColumn, row, 1, 1, 192);
                            if (endRow < 0) {
                                endRow = findTile(endColumn, row, 1, 1, 191);
                                walkers[walkerCount][1] = 1;
                                shieldCount++;
                            }
                            walkers[walkerCount][9] = walkers[walkerCount][4] + 16;
                            walkers[walkerCount][10] = endRow * 16;
                            walkers[walkerCount][11] = hoverSteps.length / 2 + 1;
                            walkers[walkerCount][12] = hoverSteps.length / 2 + 1;
                            walkers[walkerCount][13] = walkers[walkerCount][3] + 16;
                            walkers[walkerCount][14] = walkers[walkerCount][4] - 16 * 3;
                            walkers[walkerCount][15] = walkers[walkerCount][4] + 16;
                            walkers[walkerCount][17] = 100;
                            walkers[walkerCount][18] = 200;
                            walkerCount++;
                            tileMap[row][column][2] = 0;
                            tileMap[row][endColumn][2] = 0;
                            tileMap[endRow][endColumn][2] = 0;
                        }
                        // Flyer markers: 193 searches left and 194 right for end 195. The 37-pixel
                        // body rests on the marker's row. It starts with hook height 32, health
                        // 480 and stun meter 120, and counts toward itemCount.
                        if (tileMap[row][column][2] == 193 || tileMap[row][column][2] == 194) {
                            flyers[flyerCount][0] = 0;
                            flyers[flyerCount][1] = -1;
                            int searchDir = tileMap[row][column][2] == 193 ? 0 : 1;
                            int endColumn = findTile(column, row, 0, searchDir, 195);
                            if (searchDir == 1) {
                                flyers[flyerCount][2] = column * 16;
                                flyers[flyerCount][4] = 1;
                                flyers[flyerCount][6] = flyers[flyerCount][2] + 16 + 1;
                                flyers[flyerCount][7] = endColumn * 16 - 16 - 37 + 1;
                                flyers[flyerCount][12] = 1;
                            } else {
                                flyers[flyerCount][2] = column * 16 - 37;
                                flyers[flyerCount][4] = -1;
                                flyers[flyerCount][6] = endColumn * 16 + 32 - 1;
                                flyers[flyerCount][7] = column * 16 - 16 - 37 + 1;
                                flyers[flyerCount][12] = -1;
                            }
                            flyers[flyerCount][3] = row * 16 - 37 + 16;
                            flyers[flyerCount][5] = platformSteps.length / 2 + 1;
                            flyers[flyerCount][8] = 32;
                            int armX;
                            if (flyers[flyerCount][4] > 0) {
                                armX = 36 - flyers[flyerCount][8] / 4;
                            } else {
                                armX = -11 + flyers[flyerCount][8] / 4;
                            }
                            int armY = 30 - flyers[flyerCount][8];
                            flyers[flyerCount][9] = armX;
                            flyers[flyerCount][10] = armY;
                            flyers[flyerCount][11] = 120;
                            flyers[flyerCount][13] = 480;
                            flyerCount++;
                            itemCount++;
                            tileMap[row][column][2] = 0;
                            tileMap[row][endColumn][2] = 0;
                        }
                        if (tileMap[row][column][2] == 221) {
                            enemies[enemyCount++].spawn(0, column, row);
                            tileMap[row][column][2] = 0;
                        }
                        if (tileMap[row][column][2] == 222) {
                            enemies[enemyCount++].spawn(1, column, row);
                            tileMap[row][column][2] = 0;
                        }
                        if (tileMap[row][column][2] >= 226 && tileMap[row][column][2] <= 230) {
                            // Enemy type depends on the world: type = code - 226 + 5 * world + 2,
                            // so code 228 in world 3 is type 19.
                            int enemyType = tileMap[row][column][2] - 226 + 5 * world + 2;
                            enemies[enemyCount++].spawn(enemyType, column, row);
                            tileMap[row][column][2] = 0;
                        }
                        // Waypoint markers 211 to 220 are read only on checkpoint levels, stored
                        // as column, row pairs.
                        if (tileMap[row][column][2] >= 211 && tileMap[row][column][2] < 221 && isCheckpoint) {
                            int waypoint = (tileMap[row][column][2] - 211) * 2;
                            Enemy.waypoints[waypoint] = column;
                            Enemy.waypoints[waypoint + 1] = row;
                            if (Enemy.waypointCount < waypoint) {
                                Enemy.waypointCount = waypoint;
                            }
                            tileMap[row][column][2] = 0;
                        }
                    }
                } else {
                    // Start markers: 199 faces 1 and 200 faces 0.
                    startX = column;
                    startY = row;
                    startFacing = tileMap[row][column][2] == 199 ? 1 : 0;
                    tileMap[row][column][2] = 0;
                }
            }
        }
    }

    /**
     * Updates each flyer in turn: it patrols, picks up and unloads floaters, then hurts the player
     * on contact. Stunned flyers, mode 3 and up, only count down to 0.
     */
    private static void updateFlyers() {
        for (int i = 0; i < flyerCount; ++i) {
            if (flyers[i][13] > 0) {
                if (flyers[i][0] < 3) {
                    // Patrol cruises 2 pixels a frame. At the middle of the ease table the flyer
                    // turns, or, when it carries a load and faces its unload direction, switches
                    // to mode 1.
                    if (flyers[i][0] == 0) {
                        if (flyers[i][5] == -1) {
                            flyers[i][2] += 2 * flyers[i][4];
                        } else if (flyers[i][5] == platformSteps.length >> 1) {
                            if (flyers[i][1] != -1 && flyers[i][4] == flyers[i][12]) {
                                flyers[i][0] = 1;
                            } else {
                                flyers[i][4] *= -1;
                                flyers[i][5]++;
                            }
                        } else {
                            flyers[i][2] += platformSteps[flyers[i][5]] * flyers[i][4];
                            if (++flyers[i][5] == platformSteps.length) {
                                flyers[i][5] = -1;
                            }
                        }
                    } else if (flyers[i][8] == 0) {
                        // In mode 1 the hook lowers until it reaches height 0, where the load is
                        // removed and patrol resumes.
                        if (flyers[i][1] >= 0) {
                            floaters[flyers[i][1]][0] = 0;
                        }
                        flyers[i][1] = -1;
                        flyers[i][0] = 0;
                    }
                    int x;
                    int hookLeft;
                    if (flyers[i][4] > 0) {
                        // Past the limit while cruising, the ease start is chosen from the
                        // overshoot, so a larger overshoot starts later in the table with less
                        // slowing left.
                        if (flyers[i][2] >= flyers[i][7] && flyers[i][5] == -1) {
                            int val = flyers[i][7];
                            for (int j = 0; j < platformSteps.length >> 1; ++j) {
                                val += platformSteps[j];
                                if (val >= flyers[i][2]) {
                                    flyers[i][5] = j;
                                    break;
                                }
                            }
                        }
                        x = 36 - flyers[i][8] / 4;
                        hookLeft = flyers[i][2] + x;
                    } else {
                        if (flyers[i][2] <= flyers[i][6] && flyers[i][5] == -1) {
                            int val = flyers[i][6];
                            for (int j = 0; j < platformSteps.length >> 1; ++j) {
                                val -= platformSteps[j];
                                if (val <= flyers[i][2]) {
                                    flyers[i][5] = j;
                                    break;
                                }
                            }
                        }
                        x = -11 + flyers[i][8] / 4;
                        hookLeft = flyers[i][2] - 1 - 16 + flyers[i][8] / 4;
                    }
                    flyers[i][9] = x;
                    flyers[i][10] = 30 - flyers[i][8];
                    // Hook box: 18 pixels wide and 30 tall, its bottom 37 minus the hook height
                    // below the flyer's top.
                    int hookRight = hookLeft + 2 + 16;
                    int hookBottom = flyers[i][3] + 37 - flyers[i][8];
                    int hookTop = hookBottom - 14 - 16;
                    // An empty hook lowers by 1 a frame and grabs a free, resting floater that
                    // fits inside it, holding it (state 0) with a 300-frame fuse.
                    if (flyers[i][1] == -1) {
                        for (int k = 0; k < floaterCount; ++k) {
                            if (floaters[k][0] == 1 && floaters[k][8] == 0 && floaters[k][1] != 0 && floaters[k][0] != 0 && hookLeft <= floaters[k][2] && hookRight >= floaters[k][4] && hookTop <= floaters[k][3] && hookBottom >= floaters[k][5]) {
                                floaters[k][1] = 0;
                                floaters[k][9] = 300;
                                flyers[i][1] = k;
                                break;
                            }
                        }
                        if (flyers[i][8] != 0) {
                            flyers[i][8]--;
                        }
                    } else {
                        // A held load follows the hook; if it was freed or destroyed, the flyer
                        // lets go. Patrolling with a load raises the hook back to 32.
                        if (floaters[flyers[i][1]][0] != 0 && floaters[flyers[i][1]][1] == 0) {
                            floaters[flyers[i][1]][2] = hookLeft + 1;
                            floaters[flyers[i][1]][3] = hookBottom - 20;
                        } else {
                            flyers[i][1] = -1;
                        }
                        if (flyers[i][0] == 0 && flyers[i][8] < 32) {
                            flyers[i][8]++;
                        } else if (flyers[i][0] == 1) {
                            flyers[i][8]--;
                        }
                    }
                    if (tileLeft < flyers[i][2] + 37 && tileRight > flyers[i][2] && tileTop < flyers[i][3] + 37 && tileBottom > flyers[i][3]) {
                        damageEnergy(true, flyers[i][2] + 18, 50);
                    }
                } else if (flyers[i][0]-- == 3) {
                    flyers[i][0] = 0;
                }
            }
        }
    }

    /**
     * Updates each walker in turn. It travels horizontally in modes 0 and 2 and vertically in
     * modes 1 and 2, easing through hoverSteps at its limits, then hurts the player on contact.
     * Stunned walkers only count down, restoring their saved mode at 3.
     */
    private static void updateWalkers() {
        for (int i = 0; i < walkerCount; i++) {
            if (walkers[i][18] > 0) {
                if (walkers[i][0] < 3) {
                    int stepX = 0;
                    // The carry flag drops if the floater was freed or destroyed.
                    if (walkers[i][2] == 1 && (floaters[walkers[i][16]][0] == 0 || floaters[walkers[i][16]][1] != 0)) {
                        walkers[i][2] = 0;
                    }
                    if (walkers[i][0] == 0 || walkers[i][0] == 2) {
                        if (walkers[i][11] != -1) {
                            // At a horizontal turn, a carrier switches to vertical travel; other
                            // walkers may pick a random pause count in slot 2 and travel in mode
                            // 2.
                            if (walkers[i][11] == hoverSteps.length / 2) {
                                if (walkers[i][1] != -1) {
                                    walkers[i][0] = 1;
                                } else {
                                    if (Utils.random(1000) < 500) {
                                        walkers[i][2] = Utils.random(64);
                                    }
                                    walkers[i][0] = 2;
                                }
                                walkers[i][5] *= -1;
                                walkers[i][11]++;
                            } else {
                                stepX = hoverSteps[walkers[i][11]] * walkers[i][5];
                                if (++walkers[i][11] == hoverSteps.length) {
                                    walkers[i][11] = -1;
                                }
                            }
                        } else {
                            stepX = 2 * walkers[i][5];
                            if (walkers[i][3] == walkers[i][(walkers[i][5] > 0) ? 8 : 7]) {
                                walkers[i][11] = 0;
                            }
                        }
                        walkers[i][3] += stepX;
                        walkers[i][13] = walkers[i][3] + 16;
                        if (walkers[i][2] == 1 && walkers[i][1] == 1) {
                            floaters[walkers[i][16]][2] += stepX;
                            floaters[walkers[i][16]][8] = stepX;
                        } else if (walkers[i][1] == -1 && walkers[i][2] != 0) {
                            // For walkers with carry kind -1, slot 2 counts down while set and
                            // returns them to mode 0 at zero.
                            walkers[i][2]--;
                            if (walkers[i][2] == 0) {
                                walkers[i][0] = 0;
                            }
                        }
                    }
                    int stepY = 0;
                    if (walkers[i][0] == 1 || walkers[i][0] == 2) {
                        if (walkers[i][12] != -1) {
                            if (walkers[i][12] == hoverSteps.length / 2) {
                                // At a vertical turn while moving down, a carrier toggles its
                                // kind. Toggling to 1 takes a new floater at its base; toggling to
                                // 0 frees the one it holds. A turn while moving up returns it to
                                // horizontal travel.
                                if (walkers[i][1] != -1) {
                                    if (walkers[i][6] > 0) {
                                        walkers[i][1] = walkers[i][1] == 0 ? 1 : 0;
                                        walkers[i][0] = 2;
                                        if (walkers[i][1] == 1) {
                                            int slot = allocFloater(0, walkers[i][3], walkers[i][4], 26);
                                            if (slot != -1) {
                                                walkers[i][16] = slot;
                                                walkers[i][2] = 1;
                                            }
                                        } else {
                                            floaters[walkers[i][16]][1] = 1;
                                            walkers[i][2] = 0;
                                        }
                                    } else {
                                        walkers[i][0] = 0;
                                    }
                                }
                                walkers[i][6] *= -1;
                                walkers[i][12]++;
                            } else {
                                stepY = hoverSteps[walkers[i][12]] * walkers[i][6];
                                if (++walkers[i][12] == hoverSteps.length) {
                                    walkers[i][12] = -1;
                                }
                            }
                        } else {
                            stepY = 2 * walkers[i][6];
                            if (walkers[i][4] == walkers[i][(walkers[i][6] > 0) ? 10 : 9]) {
                                walkers[i][12] = 0;
                            }
                        }
                        walkers[i][4] += stepY;
                        walkers[i][15] = walkers[i][4];
                        // A held floater moves with the walker.
                        if (walkers[i][2] == 1 && walkers[i][1] == 1) {
                            floaters[walkers[i][16]][3] += stepY;
                        }
                    }
                    if (walkers[i][3] < tileRight && walkers[i][13] > tileLeft && walkers[i][14] < tileBottom && walkers[i][15] > tileTop) {
                        damageEnergy(true, walkers[i][3] + 8, 50);
                    }
                } else if (walkers[i][0]-- == 3) {
                    walkers[i][0] = walkers[i][16];
                }
            }
        }
    }

    /**
     * Takes the first free floater slot and fills kind 0 as held: 16 pixels square, a fuse of 300
     * plus a random amount, and health 200. Returns -1 when all 20 slots are busy.
     */
    private static int allocFloater(int kind, int x, int y, int spriteId) {
        int slot = 0;
        while (slot < floaters.length) {
            if (floaters[slot][0] != 0) {
                slot++;
                continue;
            }
            floaters[slot][0] = 1;
            switch (kind) {
                case 0:
                    floaters[slot][1] = 0;
                    floaters[slot][2] = x;
                    floaters[slot][3] = y;
                    floaters[slot][4] = x + 16;
                    floaters[slot][5] = y + 16;
                    floaters[slot][6] = -1;
                    floaters[slot][7] = spriteId;
                    floaters[slot][8] = 0;
                    floaters[slot][9] = 300 + Utils.random(50);
                    floaters[slot][12] = 0;
                    floaters[slot][13] = 200;
                    break;
                default:
                    break;
            }
            if (slot + 1 > floaterCount) {
                floaterCount = slot + 1;
            }
            break;
        }
        if (slot == floaters.length) {
            return -1;
        }
        return slot;
    }

    /**
     * Moves free floaters; resting ones count down their fuse and blow up. Held floaters (state 0)
     * skip physics and are only bounded and tested against the player. floaterCount ends one past
     * the last live slot.
     */
    private static void updateFloaters() {
        int count = 0;
        for (int i = 0; i < floaterCount; i++) {
            if (floaters[i][0] == 1) {
                if (floaters[i][1] != 0) {
                    // A shaking floater first returns to its rest position, so the jitter never
                    // accumulates.
                    if (floaters[i][1] == 2) {
                        floaters[i][2] = floaters[i][10];
                        floaters[i][3] = floaters[i][11];
                    }
                    if (floaters[i][8] != 0) {
                        floaters[i][2] += floaters[i][8];
                        // Drift loses 1 pixel every 4 frames.
                        if (floaters[i][12]-- <= 0) {
                            floaters[i][12] = 3;
                            if (floaters[i][8] > 0) {
                                floaters[i][8]--;
                            } else {
                                floaters[i][8]++;
                            }
                        }
                    }
                    int prevStep = floaters[i][6];
                    if (floaters[i][6] == -1) {
                        floaters[i][6] = 0;
                    }
                    // Falls 1, 3, 6 and 10 pixels, then 8 pixels a frame.
                    if (floaters[i][6] != jumpSteps.length) {
                        floaters[i][3] += jumpSteps[floaters[i][6]];
                        floaters[i][6]++;
                    } else {
                        floaters[i][3] += 8;
                    }
                    int leftColumn = floaters[i][2] / 16;
                    int rightColumn = (floaters[i][2] + 16 - 1) / 16;
                    int row = (floaters[i][3] + 16) / 16;
                    // Leaving the world below or to the side destroys the floater with an
                    // explosion.
                    if (row > 20 || rightColumn < 0 || leftColumn >= 150) {
                        floaters[i][0] = 0;
                        spawnExplosion(3, floaters[i][2] + 8, floaters[i][3] + 8, 0);
                        continue;
                    }
                    if (leftColumn < 0) {
                        leftColumn = 0;
                    }
                    if (rightColumn >= 150) {
                        rightColumn = 150 - 1;
                    }
                    if (row >= 20) {
                        row = 20 - 1;
                    }
                    if (floaters[i][8] != 0) {
                        if (floaters[i][8] > 0 && tileMap[row - 1][rightColumn][2] > 231) {
                            floaters[i][2] = rightColumn * 16 - 16 - 1;
                            floaters[i][8] *= -1;
                        } else if (floaters[i][8] < 0 && tileMap[row - 1][leftColumn][2] > 231) {
                            floaters[i][8] *= -1;
                            floaters[i][2] = leftColumn * 16 + 16 + 1;
                        }
                    }
                    int belowLeft = tileMap[row][leftColumn][2];
                    int belowRight = tileMap[row][rightColumn][2];
                    // Landing after a fall makes two dust puffs; a floater already resting (fall
                    // index -1) makes none.
                    if (belowLeft > 230 || belowRight > 230) {
                        if (prevStep != -1) {
                            spawnEffect(2, floaters[i][2] - sprites[20].width, floaters[i][3] + 16 - sprites[20].height, 0, 20, 0, 1, false);
                            spawnEffect(2, floaters[i][2] + 16, floaters[i][3] + 16 - sprites[20].height, 0, 20, 0, 0, false);
                        }
                        floaters[i][3] = (row - 1) * 16;
                        floaters[i][6] = -1;
                        // Conveyors move it 1 pixel a frame and stop its drift. The fuse runs only
                        // on other ground.
                        if (belowLeft == 233 || belowRight == 233) {
                            floaters[i][2]--;
                            floaters[i][8] = 0;
                        } else if (belowLeft == 234 || belowRight == 234) {
                            floaters[i][2]++;
                            floaters[i][8] = 0;
                        } else {
                            // Under 100 fuse frames it starts shaking. A fuse raised above 100
                            // again, as when a flyer picks it up, calms it.
                            if (floaters[i][9] < 100 && floaters[i][1] == 1) {
                                floaters[i][1] = 2;
                            } else if (floaters[i][9] > 100 && floaters[i][1] == 2) {
                                floaters[i][1] = 1;
                                floaters[i][2] = floaters[i][10];
                                floaters[i][3] = floaters[i][11];
                            }
                            // At fuse 0 it explodes with grenade-strength area damage that scores
                            // nothing.
                            if (floaters[i][9]-- == 0) {
                                floaters[i][0] = 0;
                                int centerX = floaters[i][2] + 8;
                                int centerY = floaters[i][3] + 8;
                                damageArea(3, centerX, centerY, false);
                                spawnExplosion(3, centerX, centerY, 0);
                                continue;
                            }
                            if (floaters[i][1] == 2) {
                                floaters[i][10] = floaters[i][2];
                                floaters[i][11] = floaters[i][3];
                                floaters[i][2] = floaters[i][10] + Utils.jitter(2);
                                floaters[i][3] = floaters[i][11] + Utils.jitter(2);
                            }
                        }
                    }
                }
                floaters[i][4] = floaters[i][2] + 16;
                floaters[i][5] = floaters[i][3] + 16;
                // Contact hurts the player only when it is not invulnerable and not already hit.
                if (blinkTimer == 0 && actionState != 11 && floaters[i][2] < tileRight && floaters[i][4] > tileLeft && floaters[i][3] < tileBottom && floaters[i][5] > tileTop) {
                    damageEnergy(true, floaters[i][2] + 8, 50);
                }
                count = i + 1;
            }
        }
        floaterCount = count;
    }

    /**
     * Searches a row (axis 0) or column (axis 1) from the given cell for a layer-2 code: forward
     * for direction 1, back for 0. Returns the absolute column or row, or -1 if none. Example:
     * searching back from column 10 for code 187 at column 5, offset becomes -5 and 5 is returned.
     */
    private static int findTile(int column, int row, int axis, int direction, int tile) {
        int limit = axis == 0 ? 150 : 20;
        int offset = 1;
        boolean found = false;
        for (; offset < limit; offset++) {
            if (axis == 0) {
                int before = column - offset;
                int after = column + offset;
                if (after < limit && direction == 1 && tileMap[row][after][2] == tile) {
                    found = true;
                    break;
                }
                if (before >= 0 && direction == 0 && tileMap[row][before][2] == tile) {
                    offset *= -1;
                    found = true;
                    break;
                }
            } else {
                int before = row - offset;
                int after = row + offset;
                if (after < limit && direction == 1 && tileMap[after][column][2] == tile) {
                    found = true;
                    break;
                }
                if (before >= 0 && direction == 0 && tileMap[before][column][2] == tile) {
                    offset *= -1;
                    found = true;
                    break;
                }
            }
        }
        return found ? (axis == 0 ? column : row) + offset : -1;
    }

    /**
     * Runs once per play tick: slides the camera, scrolls the parallax, and advances the flash,
     * animated sprites, world 2 cycle, blinkPhase and invulnerability.
     */
    private static final void updateCameraAndTimers() {
        // When the player is not moving under its own power, screen x slides 6 pixels a frame
        // toward 24 for facing 0 or 77 for facing 1. prevPlayerX moves too, so the parallax
        // scrolls with the view.
        if (!moved || forceRedraw) {
            if (facing == 0 && cameraX > 24 && playerX < 2323) {
                cameraX -= 6;
                prevPlayerX -= 6;
            } else if (facing == 1 && cameraX < 77 && playerX > 24) {
                cameraX += 6;
                prevPlayerX += 6;
            }
        }
        // Pulls screen x back into the range 24 to 77, 6 pixels a frame.
        if (facing != 0 && !forceRedraw || cameraX >= 24) {
            if ((facing == 1 || forceRedraw) && cameraX > 77) {
                cameraX -= 6;
                if (cameraX < 77) {
                    cameraX = 77;
                }
            }
        } else {
            cameraX += 6;
            if (cameraX > 24) {
                cameraX = 24;
            }
        }
        // Near the world's ends the view is pinned to 0 or 2400 instead of scrolling. Example:
        // playerX 2350 gives cameraX 78 and a view from 2272 to 2400. Elsewhere the strip moves by
        // half the view's motion.
        if (playerX < 128 && playerX - cameraX <= 0) {
            cameraX = playerX;
        } else if (playerX > 2400 - 128 && playerX - cameraX >= 2400 - 128) {
            cameraX = 128 - (2400 - playerX);
        } else {
            bgOffset -= playerX - prevPlayerX >> 1;
        }
        // Wraps the strip offset into the range from minus its width to 0.
        if (terrainSprites[3] != null) {
            if (bgOffset < -terrainSprites[3].width) {
                bgOffset = -vx >> 1;
            } else if (bgOffset > 0) {
                bgOffset = -terrainSprites[3].width + bgOffset;
            }
        }
        if (--flashTimer == 0) {
            flashTimer = 60;
            flashPhase = (flashPhase == 0 ? 1 : 0);
        }
        for (int i = 0; i < kindCount; i += 2) {
            if (spriteKinds[i] == 0) {
                effectSprites[spriteKinds[i + 1]].advance(1);
            } else {
                terrainSprites[spriteKinds[i + 1]].advance(1);
            }
        }
        // Cycle trace: after 30 off frames the steps go 1, 2, 3 on successive frames, then 30 on
        // frames, then 2, 1, 0 and off again. cycleOn stays set on the way down.
        if (world == 2) {
            if (cycleTimer == 0) {
                if (cycleOn && cycleStep != 0) {
                    cycleStep--;
                    if (cycleStep == 0) {
                        cycleTimer = 30;
                        cycleOn = false;
                    }
                } else if (!cycleOn && cycleStep != 3) {
                    cycleStep++;
                    if (cycleStep == 3) {
                        cycleTimer = 30;
                        cycleOn = true;
                    }
                }
                terrainSprites[5].setFrame(cycleStep);
                terrainSprites[6].setFrame(cycleStep);
            } else {
                cycleTimer--;
            }
        }
        if (--blinkPhase < 0) {
            blinkPhase = 3;
        }
        if (blinkTimer > 0) {
            blinkTimer--;
        }
    }

    /**
     * Samples the player's tiles at the left and right of the top, middle and bottom rows, and
     * applies each trigger code once if any sample matches. Leaving the grid, for example by
     * falling below row 19, kills the player.
     */
    private void updateCollisionTiles() {
        tileLeft = (playerX + 6) / 16;
        tileRight = (playerX + 20) / 16;
        if (actionState != 2) {
            tileTop = (playerY + 2) / 16;
        } else {
            tileTop = (playerY + 16) / 16;
        }
        tileBottom = (playerY + 32) / 16;
        tileMid = (tileTop + tileBottom) / 2;
        if (tileLeft >= 0 && tileRight < 150 && tileTop >= 0 && tileBottom < 20) {
            hitSpring = false;
            // hitSpring is cleared each frame and set again only by a 181 or 182 tile.
            for (int i = 0; i < triggerIds.length; ++i) {
                final int j = triggerIds[i];
                if (tileMap[tileTop][tileLeft][2] == j || tileMap[tileTop][tileRight][2] == j || tileMap[tileMid][tileLeft][2] == j || tileMap[tileMid][tileRight][2] == j || tileMap[tileBottom][tileLeft][2] == j || tileMap[tileBottom][tileRight][2] == j) {
                    switch (j) {
                        case 181:
                            GameCanvas.conveyorSpeed = 2;
                            GameCanvas.vx = 2;
                            GameCanvas.moved = true;
                            GameCanvas.forceRedraw = true;
                            GameCanvas.hitSpring = true;
                            break;

                        case 182:
                            GameCanvas.conveyorSpeed = -2;
                            GameCanvas.vx = -2;
                            GameCanvas.moved = true;
                            GameCanvas.forceRedraw = true;
                            GameCanvas.hitSpring = true;
                            break;

                        // Code 196 kills at once, with an explosion at the feet.
                        case 196:
                            if (GameCanvas.actionState != 12) {
                                setActionState(12);
                                spawnExplosion(3, playerX + 13, playerY + 32, 0);
                            }
                            break;

                        case 197:
                        case 198:
                            if (blinkTimer == 0 && actionState != 11 && flashPhase == 1) {
                                damageEnergy(true, tileLeft * 16 + ((GameCanvas.facing == 0) ? 16 : 0), 50);
                            }
                            break;

                        // The goal ends the level only after showBonus is set. Returning skips the
                        // rest of this frame's triggers.
                        case 202:
                            if (showBonus) {
                                setState(5);
                                return;
                            }
                            break;

                        // Each 203 pickup lowers dangerCount.
                        case 203:
                            GameCanvas.dangerCount--;
                            break;

                        case 204:
                        case 205:
                        case 206:
                        case 207: {
                            final int w = j - 204;
                            if (weaponTable[w][0] == weaponTable[w][7]) {
                                // A full weapon or full energy leaves the pickup in place:
                                // continue skips the collectPickup below.
                                continue;
                            }
                            weaponTable[w][0] = weaponTable[w][7];
                            break;
                        }

                        case 208:
                            if (energy == 1500) {
                                continue;
                            }
                            energy = 1500;
                            break;

                        case 209:
                            addScore(100);
                            break;

                        default:
                            break;
                    }
                    // Entries from index 6 (203 and up) are collectables and are removed through
                    // collectPickup.
                    if (i > 5) {
                        // Only the first matching sample is collected, checked from top to bottom
                        // and left to right.
                        if (tileMap[tileTop][tileLeft][2] == j) {
                            GameCanvas.collectPickup(tileLeft, tileTop);
                        } else if (tileMap[tileTop][tileRight][2] == j) {
                            GameCanvas.collectPickup(tileRight, tileTop);
                        } else if (tileMap[tileMid][tileLeft][2] == j) {
                            GameCanvas.collectPickup(tileLeft, tileMid);
                        } else if (tileMap[tileMid][tileRight][2] == j) {
                            GameCanvas.collectPickup(tileRight, tileMid);
                        } else if (tileMap[tileBottom][tileLeft][2] == j) {
                            GameCanvas.collectPickup(tileLeft, tileBottom);
                        } else if (tileMap[tileBottom][tileRight][2] == j) {
                            GameCanvas.collectPickup(tileRight, tileBottom);
                        }
                    }
                }
            }
        } else if (actionState != 12) {
            setActionState(12);
            spawnExplosion(3, playerX + 13, playerY + 32, 0);
        }
    }

    /**
     * Draws a 26 by 5 meter centred on world x, 11 pixels above y, with the fill sprite slid left
     * inside clip 1. Example: value 100 of max 200 gives fill -11.
     */
    public static void drawMeter(int x, int y, int val, int max) {
        int left = x - 12 - 1 - viewLeft;
        int top = y - 10 - 1 - viewTop;
        int fill = val * 24 / max - 24 + 1;
        Sprite.setClip(1, left, top, 12 * 2 + 2, 4 + 1);
        gfx.setColor(0);
        effectSprites[34].draw(gfx, left + fill, top + 1, 0, 1);
        int right = left + 24 + 1;
        int bottom = top + 3 + 1;
        gfx.setClip(0, 0, 128, 128);
        gfx.drawLine(left, top, right, top);
        gfx.drawLine(right, top, right, bottom);
        gfx.drawLine(left, bottom, right, bottom);
        gfx.drawLine(left, top, left, bottom);
    }

    /**
     * Scores are clamped to six digits and the HUD text is refreshed at once.
     */
    public static void addScore(int points) {
        score += points;
        if (score > 999999) {
            score = 999999;
        }
        Utils.formatNumber(scoreText, score, 0, 6);
    }

    /**
     * Adds the points and, if a popup slot is free, shows '+' and the points centred on x for 20
     * frames; with no free slot only the score changes. Example: 500 has three digits, so suffix
     * 2, '+' and three spaces, is used and three digits are written from position 1.
     */
    public static void showScorePopup(int x, int y, int points) {
        addScore(points);
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][0] == 0) {
                GameCanvas.popupTexts[i].setLength(0);
                int rest = points;
                for (int digits = 0; digits < GameCanvas.scoreSuffixes.length; digits++) {
                    rest /= 10;
                    if (rest == 0) {
                        GameCanvas.popupTexts[i].append(GameCanvas.scoreSuffixes[digits]);
                        Utils.formatNumber(GameCanvas.popupTexts[i], points, 1, digits + 1);
                        break;
                    }
                }
                int width = Utils.textWidth(fontSprites[0], GameCanvas.popupTexts[i]);
                popups[i][0] = 20;
                popups[i][1] = x - (width >> 1);
                popups[i][2] = y;
                if (i >= popupCount) {
                    popupCount = i + 1;
                }
                return;
            }
        }
    }

    /**
     * Finds the first entry the score strictly beats. Unless checkOnly is set, it shifts the lower
     * entries down and inserts the score. Either way the last six characters of message 16 get the
     * score. Example: table 1000, 500, 100 and score 700 give 1000, 700, 500.
     */
    public static boolean checkHighScore(boolean checkOnly) {
        boolean isHigh = false;
        int i = 0;
        while (i < GameCanvas.highScores.length) {
            if (score <= GameCanvas.highScores[i]) {
                i++;
                continue;
            }
            isHigh = true;
            if (!checkOnly) {
                for (int k = GameCanvas.highScores.length - 2; k >= i; k--) {
                    GameCanvas.highScores[k + 1] = GameCanvas.highScores[k];
                }
                GameCanvas.highScores[i] = GameCanvas.score;
            }
            Utils.formatNumber(GameCanvas.messages[16], GameCanvas.score, GameCanvas.messages[16].length() - 6, 6);
            break;
        }
        return isHigh;
    }

    /**
     * Places a hit spark relative to the player's screen position and picks one of two sprites.
     * Sprite 47 is raised 13 pixels, and a flipped spark is shifted left by its width.
     */
    public static void showHitSpark(int y, int shotSpeed) {
        // The spark goes 6 pixels to the side that was hit. y is the absolute y of the hit.
        int offsetX = GameCanvas.playerX + 13 + 6 * (shotSpeed > 0 ? -1 : 1) - GameCanvas.playerX;
        int offsetY = y - GameCanvas.playerY;
        GameCanvas.sparkX = offsetX;
        GameCanvas.sparkY = offsetY;
        GameCanvas.sparkSprite = sprites[Utils.random(1000) > 500 ? 47 : 48];
        GameCanvas.sparkFrame = 0;
        GameCanvas.sparkDir = shotSpeed < 0 ? 0 : 1;
        if (GameCanvas.sparkDir > 0) {
            GameCanvas.sparkX -= GameCanvas.sparkSprite.width;
        }
        if (GameCanvas.sparkSprite == sprites[47]) {
            GameCanvas.sparkY -= 13;
        }
    }

    /**
     * Reads the keys and runs one tick of the current state.
     */
    private void updateState() {
        Utils.pollKeys();
        switch (state) {
            case 1:
                updateTitle();
                break;

            case 2:
                screen.update();
                break;

            case 3:
                updateIntro();
                break;

            case 4:
                updatePlayer();
                break;

            // Bonus tally: each tick moves 100 from bonusPending into the amount shown. The score
            // was already credited in setState.
            case 5:
                if (GameCanvas.bonusPending != 0) {
                    GameCanvas.bonusAmount += 100;
                    GameCanvas.bonusPending--;
                    updateScoreText();
                }
                screen.update();
                break;

            // Each splash shows for at least 1500 ms. After the last one, the title image loads
            // with its time already spent, so the next tick enters loading state 1.
            case 10:
                if (System.currentTimeMillis() - GameCanvas.splashStart > 1500L) {
                    GameCanvas.splashImage = null;
                    System.gc();
                    GameCanvas.splashIndex++;
                    if (GameCanvas.splashIndex == GameCanvas.splashPaths.length) {
                        GameCanvas.splashStart = System.currentTimeMillis() - 1500L;
                        GameCanvas.needsRepaint = true;
                        try {
                            GameCanvas.splashImage = Image.createImage("/t.png");
                        } catch (Exception ex) {
                            GameCanvas.splashImage = null;
                        }
                    } else if (GameCanvas.splashIndex > GameCanvas.splashPaths.length) {
                        setState(1);
                    } else {
                        setState(10);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each tick updates only when paint is not drawing, repaints and waits for the paint, then
     * sleeps out the rest of 50 ms. An exception shows an alert with code 3 and ends the thread.
     */
    public void run() {
        long start = 0L;

        while (running) {
            try {
                start = System.currentTimeMillis();
                if (frameReady) {
                    frameReady = false;
                    updateState();
                    frameReady = true;
                    repaint();
                    serviceRepaints();
                }

                long delta = System.currentTimeMillis() - start;
                if (delta < 50L) {
                    Thread.sleep(50L - delta);
                }
            } catch (Exception ex) {
                (new Alert(midlet)).show(3, ex.getMessage());
                return;
            }
        }

        // After the loop, a nonzero exitCode shows an alert; otherwise the midlet is destroyed.
        if (exitCode != 0) {
            frameReady = false;
            (new Alert(midlet)).show(exitCode, "");
        } else {
            midlet.destroyApp(false);
        }
    }

    /**
     * Startup loading: each completed step starts the next, up to step 5. After that it builds the
     * panel sprite tables, the font and the panel, loads the record and opens the menu.
     */
    private static void updateTitle() {
        ready = Utils.takeFlag();
        if (ready) {
            if (GameCanvas.startupStep < 5) {
                GameCanvas.startupStep++;
                Utils.loadStep(GameCanvas.startupStep);
                return;
            }
            screenSprites = new Sprite[][]{
                new Sprite[]{sprites[40], sprites[41], sprites[42], sprites[43], sprites[45], null, sprites[44]},
                new Sprite[]{sprites[40], sprites[41], sprites[42], sprites[43], sprites[45], null, null}
            };
            fontSprites = new Sprite[]{sprites[66], sprites[66]};
            screen = new TextPanel(0);

            GameCanvas.level = 0;
            Utils.formatNumber(GameCanvas.messages[21], GameCanvas.selectedLevel + 1, 0, 2);
            loadRecord();
            setState(2);
        }
    }

    public static void fillScreen(int color) {
        gfx.setColor(color);
        gfx.setClip(0, 0, 128, 128);
        gfx.fillRect(0, 0, 128, 128);
    }

    /**
     * Maps the key to bits, adds them to the pressed set, and keeps the raw code for single-key
     * checks such as '0'.
     */
    public void keyPressed(int i) {
        Utils.keyState = this.keys.mapKey(i);
        Utils.pressedKeys |= Utils.keyState;
        Utils.lastKey = i;
    }

    /**
     * Held keys are cleared only when the released key's bits equal those of the last pressed key.
     */
    public void keyReleased(int i) {
        Utils.releasedKeys = this.keys.mapKey(i);
        Utils.releaseAccum |= Utils.releasedKeys;
        if (Utils.releasedKeys == Utils.keyState) {
            Utils.keyState = 0;
            Utils.heldKeys = 0;
        }
        Utils.lastKey = 0;
    }

    /**
     * On returning to the screen, stale keys are dropped and drawing resumes with a full clear.
     */
    public void showNotify() {
        Utils.keyBits = 0;
        Utils.lastKey = 0;
        GameCanvas.needsRepaint = true;
        GameCanvas.frameReady = true;
    }

    /**
     * Leaving the screen stops updates and drawing, and pauses a game in play.
     */
    public void hideNotify() {
        frameReady = false;
        if (state == 4) {
            handleCommand(13, 0);
        }
    }

    /**
     * Returns at once while an update is running. Otherwise it draws the current state, clearing
     * first when asked, and hands the frame back to run.
     */
    public void paint(Graphics g) {
        if (!frameReady) {
            return;
        }
        frameReady = false;
        gfx = g;
        g.setFont(Utils.systemFont);
        if (GameCanvas.needsRepaint) {
            GameCanvas.fillScreen(0);
            GameCanvas.needsRepaint = false;
        }
        switch (GameCanvas.state) {
            case 1:
                // Loading animation: from step 2 on, sprite 49 animates, and at step 4 it holds
                // its last frame when Utils.frameNo - 1 equals Utils.lastStep.
                if (GameCanvas.startupStep != 1) {
                    if (GameCanvas.startupStep == 4 && Utils.frameNo - 1 == Utils.lastStep) {
                        GameCanvas.sprites[49].setFrame(GameCanvas.sprites[49].lastFrame());
                    } else {
                        GameCanvas.sprites[49].advance(1);
                    }
                    GameCanvas.sprites[49].draw(g, 7, 7, -1);
                }
                break;

            case 2:
                screen.paint(g);
                if (GameCanvas.showLogo) {
                    GameCanvas.sprites[50].draw(g, 128 - GameCanvas.sprites[50].width >> 1, 15 - GameCanvas.sprites[50].height >> 1, -1);
                }
                break;

            case 3:
                screen.paint(g);
                // Once loading is done, sprite 45 appears at the panel's up-icon position and the
                // animation stops on its last frame.
                if (GameCanvas.phase == 0) {
                    sprites[45].draw(g, TextPanel.upIconX, TextPanel.iconY, 0, -1);
                    GameCanvas.sprites[49].setFrame(GameCanvas.sprites[49].lastFrame());
                } else {
                    GameCanvas.sprites[49].advance(1);
                }
                GameCanvas.sprites[49].draw(g, 5, 5, -1);
                break;

            case 4:
                render();
                break;

            case 5:
                screen.paint(g);
                break;

            // Each splash fills its own background colour first. The title image after them is
            // drawn on the black clear, and a missing image leaves a black screen.
            case 10:
                if (GameCanvas.splashImage != null) {
                    if (GameCanvas.splashIndex < GameCanvas.splashPaths.length) {
                        GameCanvas.fillScreen(GameCanvas.splashBackgrounds[GameCanvas.splashIndex]);
                    }
                    GameCanvas.gfx.setClip(0, 0, 128, 128);
                    GameCanvas.gfx.drawImage(GameCanvas.splashImage, 128 - GameCanvas.splashImage.getWidth() >> 1, 128 - GameCanvas.splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                GameCanvas.fillScreen(0);
                break;

            default:
                break;
        }

        GameCanvas.frameReady = true;
    }
}
