/*
 * Runs the enemies of a tile level. spawn sets an instance up from one row of the static type
 * table. update advances it one tick through a numbered state machine for walking, hopping,
 * hiding, flying along waypoints and firing, then move applies falling, wall stops and the hitbox.
 * checkHit, takeDamage and die handle damage, death, score and pickup drops, and render or
 * drawBody draw the enemy. Shots, waypoints and the five body segments of type 16 live in static
 * arrays, so every instance and the static updateProjectiles and drawProjectiles share them.
 * Positions are pixels on a map of 150 by 20 tiles of 16 px, read through GameCanvas.tileMap.
 */
package unnamed;

/**
 * One reusable enemy slot. Its tuning lives in the static tables below, indexed by enemyType. Many
 * int fields serve different purposes depending on the state or type, so check the state that
 * reads a field before reusing it.
 */
public class Enemy {

	/**
	 * Inactive enemies are skipped by update, checkHit and render; spawn sets this and die clears
	 * it.
	 */
	public boolean active;
	/**
	 * Row index into enemyTypes and enemyStats; it also selects the type-specific branches inside
	 * the states.
	 */
	public int enemyType;
    public int posX;
    public int posY;
	/**
	 * Hit points. spawn copies them from column 1 of enemyTypes, takeDamage subtracts from them,
	 * and die is called once they reach zero or below. Type 21 also reads them to size its slide
	 * and its shield frame.
	 */
	public int power;
	/**
	 * The four hit fields are absolute pixel edges of the hit box: left and right come from
	 * columns 7 and 8 of enemyTypes added to posX, top from column 9 added to posY, and bottom is
	 * posY plus the sprite height. move recomputes them each tick.
	 */
	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;
    private int speedX;
    private int speedY;
	/**
	 * Pixels added to posX on the next tick. update then moves the value one step toward zero, so
	 * a knockback of 5 moves the enemy 5, 4, 3, 2 and 1 px, 15 px in all. Enemies flagged
	 * knockbackImmune ignore it.
	 */
	public int knockback;
	private boolean flying;
	/**
	 * Step into GameCanvas.jumpSteps while falling; -1 means the table has run out and the enemy
	 * now falls 8 px per tick.
	 */
	private int fallIndex;
	private boolean onGround;
	/**
	 * Tile coordinates refreshed by stepMove and move, used by the states to test the tiles ahead
	 * and below.
	 */
	private int tileRow;
	private int tileLeft;
	private int tileRight;
	/**
	 * Current behaviour state, a case of the switch in update. spawn starts it from column 2 of
	 * enemyTypes.
	 */
	public int state;
	/**
	 * Ticks left before spawnProjectile may fire again. update counts it down, and spawnProjectile
	 * reloads it from column 5 of enemyStats.
	 */
	private int cooldown;
    public Sprite sprite;
    private int frame;
    /**
     * 0 draws and fires to the right, 1 to the left, matching the sign of speedX for walkers.
     */
    private int facing;
    /**
     * timer, counter, subState and phase are scratch values whose meaning depends on the state.
     * Type 10, for example, keeps its baseline posY in timer and its lift index in counter, and
     * type 16 keeps the index of the segment that last fired in timer.
     */
    private int timer;
	private int counter;
	private int subState;
	private int phase;
	/**
	 * Index into bounceOffsets while a hop is rising, or -1 when no hop is active; while it is
	 * set, move neither starts a fall nor snaps the enemy to the ground.
	 */
	private int bounceIndex;
	/**
	 * Upward steps of one hop, 22 px in all over five ticks; after the last step gravity in move
	 * brings the enemy down.
	 */
	private static int[] bounceOffsets = { -10, -6, -3, -2, -1 };
	/**
	 * The flags below come from bits of column 6 of enemyTypes in spawn: 1 is boss, 2 is flying, 4
	 * is explodeOnDeath and 8 is knockbackImmune.
	 */
	public boolean boss;
	public boolean explodeOnDeath;
	public boolean knockbackImmune;
    /**
     * Short hit flash set up by startEffect. Its offsets are relative to posX and posY, so it
     * follows the enemy; render advances it and drops it when its frame returns to 0.
     */
    private Sprite effect;
    private int effectX;
    private int effectY;
    private int effectFrame;
    private int effectDir;
	/**
	 * Tile column in the walking direction and the one behind it, set by stepMove from the hitbox
	 * edge tiles.
	 */
	private int frontTile;
	private int backTile;
    /**
     * Shared shot pool of ten slots. Columns are: 0 in use, 1 shot type (row of shotStats), 2 and
     * 3 x and y velocity, 4 and 5 position, 6 sprite index, 7 frame or aim direction, 8
     * movePatterns row or -1, 9 step into that row, 10 behaviour flags.
     */
    public static int[][] projectiles = new int[10][11];
    /**
     * One past the highest slot that updateProjectiles and drawProjectiles scan. spawnProjectile
     * raises it and updateProjectiles lowers it to one past the last slot that was in use during
     * the tick.
     */
    public static int projectileCount;
    /**
     * Tile x and y pairs that followWaypoints steers toward; waypointCount counts ints, not pairs,
     * and waypointIndex always points at the x of a pair.
     */
    public static int[] waypoints = new int[20];
    public static int waypointCount;
    public static int waypointIndex;
    /**
     * Horizontal sway of the type 16 segments, 24 entries from -16 to 16 and back. Each segment
     * starts at a different index so the column ripples.
     */
    public static int[] waveTable = { -16, -15, -13, -10, -6, -2, 2, 6, 10, 13, 15, 16, 16, 15, 13, 10, 6, 2, -2, -6, -10, -13, -15, -16 };
    /**
     * Five segments of the type 16 boss; segment 0 is the head. The column meanings are listed
     * inside the case 16 handler of update.
     */
    public static int[][] bodySegments = new int[5][10];
	/**
	 * Ticks in a row in which move left posX unchanged; after 11 such ticks the enemy turns round.
	 */
	private int stuckCount;

    /**
     * Per-type tuning, one row per enemyType. Columns as the code reads them: 0 speed, 1 starting
     * and full power, 2 starting state, 3 normal sprite code, 4 attack sprite index, 5 frame used
     * by the firing states, 6 flag bits, 7 and 8 hitbox left and right offsets (-1 is filled in by
     * the first spawn), 9 hitbox top offset, 10 explosion type on death, 11 score shown on a kill,
     * 12 whether hits start the flash effect. spawn, case 12 for type 21 and cases 18 and 19 write
     * into this table, so the changes carry over to later enemies.
     */
    public static int[][] enemyTypes = {
        { 1, 160, 0, 130, 130, 0, 4, -1, -1, 1, 3, 50, 0 }, // (index 0)
        { 0, 300, 5, 127, 128, 0, 8, 6, 23, 7, 1, 100, 0 }, // (index 1)
        { 2, 300, 8, 2, 3, 0, 2, -1, -1, -1, 2, 150, 1 }, // (index 2)
        { 0, 300, 13, 4, 4, 0, 12, 8, 18, -1, 2, 100, 0 }, // (index 3)
        { 3, 300, 6, 8, 8, 6, 0, -1, -1, -1, 2, 100, 1 }, // (index 4)
        { 2, 200, 11, 9, 9, 0, 4, -1, -1, 4, 2, 70, 0 }, // (index 5)
        { 3, 3000, 6, 9, 11, 0, 1, 10, 40, 15, 2, 10, 1 }, // (index 6)
        { 2, 300, 6, 0, 1, 0, 0, -1, -1, -1, 2, 150, 1 }, // (index 7)
        { 2, 300, 8, 4, 4, 0, 2, 6, 30, 7, 2, 200, 1 }, // (index 8)
        { 2, 300, 6, 5, 6, 0, 0, -1, -1, -1, 2, 150, 1 }, // (index 9)
        { 3, 200, 10, 9, 10, 0, 4, -1, -1, -1, 2, 100, 0 }, // (index 10)
        { 3, 3000, 12, 1, 2, 0, 3, -1, -1, -1, 2, 10, 1 }, // (index 11)
        { 5, 160, 11, 1, 1, 0, 0, 8, 36, 7, 2, 100, 0 }, // (index 12)
        { 3, 300, 17, 3, 2, 0, 4, 2, 26, 2, 2, 100, 0 }, // (index 13)
        { 2, 300, 6, 4, 5, 0, 0, 2, 20, 6, 2, 150, 1 }, // (index 14)
        { 2, 350, 6, 8, 9, 0, 0, -1, -1, -1, 2, 150, 1 }, // (index 15)
        { 2, 2999, 16, 0, 1, 0, 3, 2, 19, -1, 2, 10, 1 }, // (index 16)
        { 3, 300, 11, 0, 0, 0, 4, -1, -1, -1, 2, 100, 1 }, // (index 17)
        { 1, 300, 8, 2, 2, 0, 2, -1, -1, -1, 2, 200, 1 }, // (index 18)
        { 2, 300, 6, 4, 5, 0, 0, -1, -1, -1, 2, 150, 1 }, // (index 19)
        { 2, 400, 18, 7, 8, 6, 0, -1, -1, -1, 2, 300, 0 }, // (index 20)
        { 3, 4500, 12, 3, 3, 0, 3, -1, -1, -1, 2, 10, 1 } // (index 21)
        };
    /**
     * Per-type shot setup read by spawnProjectile. Columns: 0 shot type, 1 horizontal speed, 2
     * vertical speed, 3 movePatterns row or -1, 4 flags, 5 cooldown, 6 and 7 muzzle x when facing
     * left and right, 8 muzzle y, 9 flash sprite or -1, 10 and 11 flash x when facing left and
     * right, 12 flash y. Rows with a flash carry all thirteen columns; empty rows belong to types
     * that never fire here.
     */
    public static int[][] enemyStats = {
        new int[0], // 0
        { 0, 4, 0, -1, 0, 25, 0, 21, 7, 29, -16, 28, 5 }, // 1
        { 0, 4, 4, -1, 1, 30, 0, 26, 31, -1 }, // 2
        { 4, 5, 0, -1, 0, 25, 6, 6, 7, -1 }, // 3
        { 3, 5, 0, -1, 0, 15, 0, 14, 6, 116, -16, 27, 1 }, // 4
        { 0, 0, 0, -1, 0, 0, 0, 0, 0, -1 }, // 5
        { 3, 5, 0, -1, 0, 15, 0, 21, 16, 112, -15, 35, 13 }, // 6
        { 1, 6, 0, -1, 0, 20, 0, 21, 6, -1, 0, 0, 0 }, // 7
        { 0, 1, 8, 0, 0, 20, 5, 27, 15, -1 }, // 8
        { 3, 6, 0, -1, 0, 20, 3, 16, 19, 107, -14, 30, 14 }, // 9
        new int[0], // 10
        { 0, 4, 4, -1, 1, 20, 6, 26, 25, -1 }, // 11
        { 0, 0, 0, -1, 0, 0, 0, 0, 0, -1 }, // 12
        new int[0], // 13
        { 1, 5, 0, -1, 0, 20, 0, 12, 22, 12, -15, 23, 19 }, // 14
        { 3, 5, 0, -1, 0, 20, 0, 22, 21, 110, -16, 36, 16 }, // 15
        { 5, 4, 0, -1, 0, 50, 0, 23, 7, -1 }, // 16
        new int[0], // 17
        { 2, 1, 8, -1, 0, 25, 9, 9, 14, -1 }, // 18
        { 1, 7, 0, -1, 0, 20, 1, 16, 10, 106, -16, 29, 6 }, // 19
        { 6, 4, 5, 1, 3, 60, -1, -1, 0, -1 }, // 20
        { 6, 4, 4, 1, 3, 15, -1, -1, 8, -1 } // 21
        };
    /**
     * Scripted shot paths as flat (dx, dy) pairs. updateProjectiles takes one pair per tick and
     * mirrors dx for shots moving left.
     */
    public static int[][] movePatterns = {
        { 4, 2, 2, 6, 1, 12 }, // 0
        { 0, -14, 0, -12, 0, -10, 0, -8, 0, -6, 1, -5, 2, -3, 2, -2, 0, 0, 4, -1, 6, 1, 8, 2 }, // 1
        { 0, -14, 0, -10, 0, -8, 0, -6, 1, -5, 2, -3, 2, -2, 4, -1, 6, 1, 8, 2 } // 2
        };
    /**
     * Per shot type: 0 sprite index in GameCanvas.sprites, 1 width, 2 height, 3 damage dealt to
     * the player, 5 explosion type when the shot is removed.
     */
    public static int[][] shotStats = {
        { 32, 6, 6, 50, 2, 0 },
        { 33, 12, 5, 50, 3, 0 },
        { 34, 7, 11, 100, 5, 3 },
        { 35, 13, 3, 70, 2, 0 },
        { 36, 13, 5, 100, 3, 0 },
        { 37, 7, 6, 100, 4, 4 },
        { 38, 13, 13, 100, 4, 1 }
        };

    public Enemy() {
        // Starts every slot inactive with the shared shot pool and waypoint position cleared.
        reset();
    }

    /**
     * Puts the slot back to inactive. Because projectiles and the waypoint counters are static,
     * resetting any one enemy also empties the shared shot pool and rewinds the waypoint walk for
     * all of them.
     */
    public void reset() {
        this.active = false;
        this.enemyType = 0;
        this.posX = 0;
        this.posY = 0;
        this.power = 0;
        this.hitRight = 0;
        this.hitBottom = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.knockback = 0;
        this.flying = false;
        this.fallIndex = 0;
        this.onGround = false;
        this.tileRow = 0;
        this.tileLeft = 0;
        this.tileRight = 0;
        this.state = 0;
        this.sprite = null;
        this.frame = 0;
        this.facing = 0;
        this.timer = 0;
        this.counter = 0;
        this.subState = 0;
        this.phase = 0;
        this.boss = false;
        this.explodeOnDeath = false;
        projectileCount = 0;
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i][0] = 0;
        }
        waypointCount = 0;
        waypointIndex = 0;
        this.frontTile = 0;
        this.backTile = 0;
        // -1 is the no-hop value that case 6 and move test before touching bounceOffsets.
        this.bounceIndex = -1;
        this.stuckCount = 0;
    }

    /**
     * Activates the slot as the given type at a tile position. It sets the flags, starting state,
     * sprite, power and hitbox from enemyTypes, then applies per-type tweaks. Bosses in state 12
     * take their first waypoint step here, so waypoints and waypointCount must already be filled.
     * Type 16 also lays out its five body segments.
     */
    public void spawn(int type, int tileX, int tileY) {
        this.active = true;
        this.enemyType = type;
        // Walkers start in a random direction at the speed in column 0.
        this.speedX = ((Utils.random(1000) > 500) ? enemyTypes[this.enemyType][0] : -enemyTypes[this.enemyType][0]);
        // facing 0 goes with positive speed, so the sprite faces the way it moves.
        this.facing = (this.speedX > 0) ? 0 : 1;
        this.frame = 0;
        this.knockback = 0;
        this.flying = ((enemyTypes[this.enemyType][6] & 2) == 2);
        this.explodeOnDeath = ((enemyTypes[this.enemyType][6] & 4) == 4);
        this.boss = ((enemyTypes[this.enemyType][6] & 1) == 1);
        this.knockbackImmune = ((enemyTypes[this.enemyType][6] & 8) == 8);
        this.fallIndex = 0;
        this.onGround = true;
        this.state = enemyTypes[this.enemyType][2];
        // A sprite code above 100 selects GameCanvas.sprites[code - 100]. Lower codes index
        // enemySprites.
        this.sprite = (enemyTypes[this.enemyType][3] > 100) ? GameCanvas.sprites[enemyTypes[this.enemyType][3] - 100] : GameCanvas.enemySprites[enemyTypes[this.enemyType][3]];
        this.power = enemyTypes[this.enemyType][1];
        // Tile to pixel: 16 px per tile. The next line rests the sprite's bottom on the bottom of
        // the tile, so tileY 10 with a 20 px sprite gives posY 160 + 16 - 20 = 156.
        this.posX = tileX * 16;
        this.posY = tileY * 16 + 16 - this.sprite.height;
        this.bounceIndex = -1;
        this.effect = null;
        if (this.enemyType == 1) {
            this.posY += 4;
            this.subState = 0;
        }
        if (this.enemyType == 13) {
            this.subState = 0;
            this.timer = 15;
        }
        if (this.enemyType == 3) {
            this.posY += 8;
        }
        if (this.enemyType == 10) {
            // Type 10 keeps its resting height in timer; case 10 and move add the liftArc offset
            // to it each tick.
            this.timer = this.posY;
            this.counter = 0;
        }
        if (this.enemyType == 20) {
            this.facing = 0;
        }
        if (this.enemyType == 21) {
            // Type 21 starts hidden, waiting 10 to 69 ticks, with three shots loaded in subState.
            this.timer = 10 + Utils.random(60);
            this.counter = 0;
            this.subState = 3;
            this.phase = 0;
        }
        // Missing hitbox offsets become 0 and the sprite width minus one. This is written back
        // into the shared table, so later spawns of the type find the values already set.
        if (enemyTypes[this.enemyType][7] < 0) {
            enemyTypes[this.enemyType][7] = 0;
        }
        if (enemyTypes[this.enemyType][8] < 0) {
            enemyTypes[this.enemyType][8] = this.sprite.width - 1;
        }
        this.hitLeft = this.posX + enemyTypes[this.enemyType][7];
        this.hitTop = this.posY + enemyTypes[this.enemyType][9];
        this.hitRight = this.posX + enemyTypes[this.enemyType][8];
        this.hitBottom = this.posY + this.sprite.height;
        if (this.boss && enemyTypes[this.enemyType][2] == 12) {
            followWaypoints();
        }
        if (this.boss && this.enemyType == 16) {
            // Initialise the five animated body segments for type 16
            int startY = tileY * 16 + 16 - ((1 + this.sprite.height) * 5 - 1);
            for (int seg = 0; seg < 5; seg++) {
                bodySegments[seg][0] = 0;
                // Neighbouring segments animate in opposite directions.
                bodySegments[seg][2] = (seg % 2 == 0) ? 1 : -1;
                bodySegments[seg][3] = 0;
                bodySegments[seg][6] = seg;
                bodySegments[seg][4] = this.posX + waveTable[bodySegments[seg][6]];
                bodySegments[seg][5] = startY + (1 + this.sprite.height) * seg;
                bodySegments[seg][7] = 0;
                bodySegments[seg][8] = -1;
                bodySegments[seg][9] = this.sprite.height;
                // The head's rise timer is set to 1200 and never counted down, so checkHit never
                // takes hit points off it directly. Damage to the head goes to power through
                // takeDamage, and every other segment gets 150 hit points.
                if (seg == 0) {
                    bodySegments[seg][0] = 1200;
                } else {
                    bodySegments[seg][1] = 150;
                }
            }
        }
    }

    /**
     * One tick of behaviour. It applies contact with the player and knockback, then runs the case
     * for the current state, which may choose a next state. Entering that state resets the frame
     * and sets up the sprite and timers in the second switch. move then applies gravity, walls and
     * the hitbox. Airborne walkers skip the state logic and only fall.
     */
    public void update() {
        if (!this.active) {
            return;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        int touchingPlayer = 0;
        // Contact is tested against the player's box edges GameCanvas.tileLeft..tileBottom, and
        // only when blinkTimer is 0 and actionState is not 11.
        if (GameCanvas.blinkTimer == 0 && GameCanvas.actionState != 11) {
            if (this.hitLeft < GameCanvas.tileRight && this.hitRight > GameCanvas.tileLeft) {
                if (this.hitTop < GameCanvas.tileBottom && this.hitBottom > GameCanvas.tileTop) {
                    touchingPlayer = 1;
                }
            }
        }
        // prevX is the position before this tick's moves. move uses it to undo a step into a wall,
        // and several states reset posX to it when they turn round.
        int prevX = this.posX;
        if (!this.knockbackImmune && this.knockback != 0) {
            this.posX += this.knockback;
            this.knockback = this.knockback + ((this.knockback > 0) ? -1 : 1);
        }
        if (touchingPlayer != 0) {
            // Touching an exploding enemy kills it at once with no score; die then calls
            // damageArea around its centre.
            if (this.explodeOnDeath) {
                die(false, true);
                return;
            } else if (this.enemyType == 12) {
                // Type 12 takes 50 energy from the player on every tick of contact.
                GameCanvas.damageEnergy(true, this.posX + (this.sprite.width >> 1), 50);
            }
        }
        // The player is "in sight" when playerY lies between 32 px above the enemy's top and 10 px
        // below its bottom.
        int bandTop = this.posY - 32;
        int bandBottom = this.posY + 10 + this.sprite.height;
        // Enemy centre minus player centre, with the player taken as 26 px wide (playerX + 13);
        // dxSign is 1 when the enemy is to the right of the player.
        int dxToPlayer = this.posX + (this.sprite.width >> 1) - (GameCanvas.playerX + 13);
        int dxSign = (dxToPlayer > 0) ? 1 : 0;
        // distSq is the squared horizontal distance to the player's centre. 12544 is 112 * 112,
        // so Utils.random(12544) > distSq compares against a 112 px reach.
        int distSq = dxToPlayer * dxToPlayer;
        if (!this.onGround && !this.flying) {
            move(prevX);
            return;
        }
        int next = -1;
        switch (this.state) {
            // State 0 (type 0 at rest): waits out a timer of 50 to 69 ticks, then goes to state 4.
            case 0: {
                if (this.timer-- < 0) {
                    next = 4;
                    break;
                }
                break;
            }
            // State 1 (type 0 walking): it keeps walking while the tile ahead at foot level is
            // passable (231 or less) and the one below it is solid (231 or more). On the way it
            // may stop in state 2 (roll under 5) or go back to rest through state 3 (roll under
            // 15). At an edge, a wall or the map border it turns, then picks state 2 below 400 or
            // state 3 below 600.
            case 1: {
                stepMove();
                int roll = Utils.random(1000);
                if (Utils.random(1000) >= 5 && (this.posX >= 0 || this.speedX >= 0) && this.tileRight != 150
                        && GameCanvas.tileMap[this.tileRow][this.frontTile][2] <= 231
                        && GameCanvas.tileMap[this.tileRow + 1][this.frontTile][2] >= 231) {
                         if (roll < 5) next = 2;
                    else if (roll < 15) next = 3;
                    break;
                }
                reverseDirection();
                if (roll < 400) {
                    next = 2;
                    break;
                } else {
                    if (roll < 600) next = 3;
                    break;
                }
            }
            // State 2: toggles between the last two frames every 8 ticks, counter times (1 to 4,
            // set on entry), then walks again in state 1.
            case 2: {
                if (this.counter != 0) {
                    if (--this.timer != 0) {
                        break;
                    }
                    this.phase = ((this.phase == 0) ? 1 : 0);
                    this.frame = this.sprite.lastFrame() - this.phase;
                    this.timer = 8;
                    this.counter--;
                    break;
                } else {
                    next = 1;
                    break;
                }
            }
            // State 3 plays the sprite backwards and rests in state 0 once it is back at frame 0;
            // state 4 plays forward into state 2.
            case 3: {
                this.frame = this.sprite.nextFrame(this.frame, -1);
                if (this.frame == 0) {
                    next = 0;
                    break;
                }
                break;
            }
            case 4: {
                this.frame = this.sprite.nextFrame(this.frame, 1);
                if (this.frame == 0) {
                    next = 2;
                    break;
                }
                break;
            }
            // State 5 (type 1): subState 0 is hidden, 1 and -1 play the sprite forward and back, 2
            // is fully out (frame 7) and 3 is firing with sprites[28]. It comes out when the
            // player is in sight and passes the distance roll, or on a rare roll, and turns to
            // face the player.
            case 5: {
                if (this.subState == 0) {
                    if (GameCanvas.playerY > bandTop && GameCanvas.playerY < bandBottom && Utils.random(12544) > distSq) {
                        this.subState = 1;
                        this.facing = dxSign;
                        break;
                    }
                    if (Utils.random(1000) > 990) {
                        this.subState = 1;
                        this.facing = dxSign;
                        break;
                    }
                    break;
                } else if (this.subState != 1 && this.subState != -1) {
                    if (this.subState == 2) {
                        // While out it may fire, but only with cooldown 0. Otherwise it may
                        // retract (subState -1) or turn round on a rare roll.
                        if (GameCanvas.playerY > bandTop && GameCanvas.playerY < bandBottom && Utils.random(12544) > distSq && Utils.random(1000) > 930
                                || Utils.random(1000) > 990) {
                            if (this.cooldown == 0) {
                                this.subState = 3;
                                this.sprite = GameCanvas.sprites[28];
                                this.frame = 0;
                                this.facing = dxSign;
                                spawnProjectile();
                            }
                            break;
                        }
                        if (Utils.random(1000) > 990) {
                            this.subState = -1;
                            break;
                        }
                        if (Utils.random(1000) > 990) {
                            this.facing = ((this.facing == 0) ? 1 : 0);
                            break;
                        }
                        break;
                    } else {
                        if (this.subState == 3) {
                            this.frame = this.sprite.nextFrame(this.frame, 1);
                            if (this.frame == 0) {
                                this.subState = 2;
                                this.sprite = GameCanvas.sprites[27];
                                this.frame = 7;
                            }
                            break;
                        }
                        break;
                    }
                } else {
                    // subState is the step direction, so 1 plays toward frame 7 (out) and -1 back
                    // toward 0 (hidden).
                    this.frame = this.sprite.nextFrame(this.frame, this.subState);
                    if (this.frame == 7) {
                        this.subState = 2;
                        break;
                    }
                    if (this.frame == 0) {
                        this.subState = 0;
                    }
                    break;
                }
            }
            // State 6 (ground walkers that hop). While a hop is active it rises by bounceOffsets;
            // otherwise it walks and reacts to a player in sight. When walking away it may turn
            // back, and when walking toward the player it may switch to firing state 7 if cooldown
            // is 0, the player is more than 24 px away (distSq over 576) and the shot would come
            // out within the player's height.
            case 6: {
                if (this.bounceIndex >= 0 || !this.onGround) {
                    this.posY += bounceOffsets[this.bounceIndex];
                    this.bounceIndex++;
                    if (this.bounceIndex == bounceOffsets.length) {
                        this.bounceIndex = -1;
                    }
                } else if (GameCanvas.playerY > bandTop && GameCanvas.playerY < bandBottom && Utils.random(12544) > distSq) {
                    // Moving away from the player: dxSign 0 (player to the right) with speedX < 0,
                    // or the mirror case.
                    if ((dxSign == 0 && this.speedX < 0) || (dxSign == 1 && this.speedX > 0)) {
                        // The enemy turns back toward the player only when the player is closer
                        // than about 48 px (12544 - distSq < 10240).
                        if (12544 - distSq < 10240 && Utils.random(12544) > distSq && Utils.random(1000) > 600) {
                            reverseDirection();
                            this.posX = prevX;
                        }
                    } else if (this.cooldown == 0 && distSq > 576 && Utils.random(10036) > distSq && Utils.random(1000) > 500) {
                        // Muzzle height minus half the shot height, compared with the player's
                        // box.
                        int outlet = this.posY + enemyStats[this.enemyType][8];
                        outlet -= shotStats[enemyStats[this.enemyType][0]][2] >> 1;
                        if (outlet >= GameCanvas.tileTop && outlet <= GameCanvas.tileBottom) {
                            next = 7;
                        }
                    }
                }
                stepMove();
                // Tile checks run only between rows 1 and 16, so rows tileRow - 1 and tileRow + 2
                // stay inside the 20-row map.
                if (this.bounceIndex < 0 && this.tileRow >= 1 && this.tileRow < 17) {
                    if (Utils.random(1000) >= 5 && this.posX >= 0 && this.tileRight != 150) {
                        // Triggers on a blocked tile ahead at foot level, or on a drop ahead two
                        // tiles deep with no ground two rows down behind either.
                        if (GameCanvas.tileMap[this.tileRow][this.frontTile][2] > 231
                                || GameCanvas.tileMap[this.tileRow + 1][this.frontTile][2] < 231
                                        && GameCanvas.tileMap[this.tileRow + 2][this.frontTile][2] < 231
                                        && GameCanvas.tileMap[this.tileRow + 2][this.backTile][2] < 231) {
                            // It hops only onto a step: grounded, blocked ahead, open above the
                            // step, and a roll over 200. Every other case, including every drop,
                            // turns it round.
                            if (!this.onGround || GameCanvas.tileMap[this.tileRow][this.frontTile][2] <= 231
                                    || GameCanvas.tileMap[this.tileRow - 1][this.frontTile][2] >= 231
                                    || Utils.random(1000) <= 200) {
                                reverseDirection();
                            } else {
                                this.bounceIndex = 0;
                            }
                        }
                    } else {
                        reverseDirection();
                    }
                }
                break;
            }
            // State 7: plays the attack sprite, waits out timer, then fires whenever cooldown
            // allows. Back at frame 0 it returns to state 6.
            case 7: {
                this.frame = this.sprite.nextFrame(this.frame, 1);
                if (this.timer > 0) {
                    this.timer--;
                    break;
                }
                if (this.cooldown == 0) {
                    spawnProjectile();
                }
                if (this.frame == 0) {
                    next = 6;
                    break;
                }
                break;
            }
            // State 8 (types 2, 8 and 18 walk here): it walks and turns at walls or the map edge,
            // ignoring drops. It may switch to firing state 9 when the player is below it (playerY
            // > posY) and passes the range rolls.
            case 8: {
                if (GameCanvas.playerY > this.posY && Utils.random(12544) > distSq) {
                    if ((dxSign == 0 && this.speedX < 0) || (dxSign == 1 && this.speedX > 0)) {
                        // 12544 - distSq < 2560 needs distSq above 9984, so it turns back only
                        // when the player is more than about 100 px away.
                        if (12544 - distSq < 2560 && Utils.random(1000) > 300) {
                            reverseDirection();
                            this.posX = prevX;
                        }
                    } else if (this.cooldown == 0 && Utils.random(10036) > distSq && Utils.random(1000) > 100) {
                        // Types 8 and 18 fire only if the muzzle x for the current direction is
                        // within 8 px of the player's horizontal box.
                        if (this.enemyType == 8 || this.enemyType == 18) {
                            int muzzleX;
                            if (this.speedX < 0) {
                                muzzleX = this.posX + enemyStats[this.enemyType][6];
                            } else {
                                muzzleX = this.posX + enemyStats[this.enemyType][7];
                            }
                            if (muzzleX >= GameCanvas.tileLeft - 8 && muzzleX <= GameCanvas.tileRight + 8) {
                                if (Utils.random(1000) > 500) {
                                    next = 9;
                                }
                            }
                        } else if (Utils.random(1000) > 500) {
                            next = 9;
                        }
                    }
                }
                stepMove();
                if (Utils.random(1000) < 2 || this.posX < 0 || this.tileRight == 150 || GameCanvas.tileMap[this.tileRow][this.frontTile][2] > 231) {
                    reverseDirection();
                }
                break;
            }
            // State 9 keeps walking while firing, shoots after timer runs out, and returns to
            // state 8 at frame 0.
            case 9: {
                stepMove();
                if (Utils.random(1000) < 2 || this.posX < 0 || this.tileRight == 150 || GameCanvas.tileMap[this.tileRow][this.frontTile][2] > 231) {
                    reverseDirection();
                }
                if (this.timer > 0) {
                    this.timer--;
                    break;
                }
                if (this.cooldown == 0) {
                    spawnProjectile();
                }
                if (this.frame == 0) {
                    next = 8;
                    break;
                }
                break;
            }
            // State 10 (type 10): walks, turns at edges and walls, and bobs through liftArc. When
            // the player is in sight it shows the attack sprite (column 4) on approach and the
            // normal sprite otherwise, switching only at frame 0 so no animation is cut short.
            case 10: {
                // The baseline saved in timer is restored before movement, so the liftArc lift is
                // applied only once in move().
                this.posY = this.timer;
                if (GameCanvas.playerY > bandTop && GameCanvas.playerY < bandBottom) {
                    if ((dxSign == 0 && this.speedX < 0) || (dxSign == 1 && this.speedX > 0)) {
                        // 12544 - distSq < 2048 needs distSq above 10496, a gap of more than about
                        // 102 px.
                        if (12544 - distSq < 2048 && Utils.random(1000) > 500) {
                            reverseDirection();
                            this.posX = prevX;
                        }
                    } else if (Utils.random(10036) > distSq
                            && this.sprite != GameCanvas.enemySprites[enemyTypes[this.enemyType][4]]
                            && this.frame == 0) {
                        this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][4]];
                    } else if (this.sprite != GameCanvas.enemySprites[enemyTypes[this.enemyType][3]] && this.frame == 0) {
                        this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][3]];
                    }
                }
                stepMove();
                if (Utils.random(1000) < 2 || this.posX < 0 || this.tileRight == 150 || GameCanvas.tileMap[this.tileRow][this.frontTile][2] > 231 || GameCanvas.tileMap[this.tileRow + 1][this.frontTile][2] < 231) {
                    reverseDirection();
                }
                // counter cycles through liftArc and is used by move() as the lift index.
                if (++this.counter == GameCanvas.liftArc.length) {
                    this.counter = 0;
                    break;
                }
                break;
            }
            // State 11: plain walking that turns at walls, drops and the map edge. Type 13 may
            // also hide again through state 17 when it turns (roll under 400).
            case 11: {
                stepMove();
                if (Utils.random(1000) < 2 || this.posX < 0 || this.tileRight == 150 || GameCanvas.tileMap[this.tileRow + 1][this.frontTile][2] < 231 || GameCanvas.tileMap[this.tileRow][this.frontTile][2] > 231) {
                    if (this.enemyType == 13 && Utils.random(1000) < 400) {
                        next = 17;
                    }
                    reverseDirection();
                    break;
                }
                break;
            }
            // State 12 (flying bosses, types 11 and 21): turns to face the player, then steps
            // along the waypoints. Type 21 only turns while its timer is 0, that is between
            // slides.
            case 12: {
                if ((dxSign == 0 && this.facing == 1) || (dxSign == 1 && this.facing == 0)) {
                    if (this.enemyType != 21 || this.timer == 0) {
                        this.facing = ((this.facing == 0) ? 1 : 0);
                    }
                }
                followWaypoints();
                if (this.enemyType == 21) {
                    // Type 21 cycles: phase 0 waits, 1 slides its body out by counter (2 px a
                    // tick), 2 fires its loaded shots, 3 slides back and reloads. drawBody draws
                    // the body offset by counter and one gun per shot left in subState.
                    if (this.phase == 0) {
                        if (this.timer == 0) {
                            this.phase = 1;
                            break;
                        } else {
                            this.timer--;
                            break;
                        }
                    } else if (this.phase == 1) {
                        this.counter += 2;
                        // The slide stops at 16 px, or 12 px once power reaches 3000. counter
                        // grows from 0 in steps of 2, so both even limits are met exactly.
                        int extent = 16;
                        if (this.power >= 3000) {
                            extent = 12;
                        }
                        if (this.counter == extent) {
                            this.phase = 2;
                            this.timer = enemyStats[this.enemyType][5];
                        }
                        break;
                    } else if (this.phase == 2) {
                        // Fires every enemyStats[21][5] = 15 ticks until subState reaches 0, then
                        // reloads three shots and slides back.
                        if (this.timer == 0) {
                            if (this.subState == 0) {
                                this.phase = 3;
                                this.subState = 3;
                                break;
                            } else {
                                this.timer = enemyStats[this.enemyType][5];
                                // Muzzle x is written into the shared stats so spawnProjectile
                                // picks it up. Facing right with counter 16 and subState 3: 16 +
                                // 44 - 25 = 35, plus 3 * 4 - 6 = 6, gives 41. The next two shots
                                // leave at 37 and 33, one gun at a time.
                                int muzzleX = (this.facing == 0) ? (this.counter + 44 - 25)
                                        : (21 - this.counter);
                                if (this.facing == 0) {
                                    muzzleX += this.subState * 4 - 6;
                                    enemyStats[this.enemyType][7] = muzzleX;
                                } else {
                                    muzzleX -= this.subState * 4 - 6;
                                    enemyStats[this.enemyType][6] = muzzleX;
                                }
                                spawnProjectile();
                                this.subState--;
                                break;
                            }
                        } else {
                            this.timer--;
                            break;
                        }
                    } else if (this.phase == 3) {
                        this.counter -= 2;
                        if (this.counter == 0) {
                            this.timer = 10 + Utils.random(20);
                            this.phase = 0;
                        }
                        break;
                    } else {
                        break;
                    }
                } else {
                    // Other flying bosses (type 11) show the attack sprite and count timer down
                    // from its last frame minus one. They fire when timer reaches 1 and restore
                    // the normal sprite at 0. With a 6-frame sprite, timer starts at 4 and the
                    // shot comes three ticks later.
                    if (this.timer == 0 && this.cooldown == 0 && Utils.random(10036) > distSq
                            && Utils.random(1000) > 100) {
                        this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][4]];
                        this.frame = 0;
                        this.timer = this.sprite.lastFrame() - 1;
                        break;
                    }
                    if (this.timer != 0) {
                        this.timer--;
                        if (this.timer == 1) {
                            spawnProjectile();
                            break;
                        } else if (this.timer == 0) {
                            this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][3]];
                            this.frame = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
            // State 13 (type 3): stands still and fires when the player is in sight and passes a
            // roll over 800, then plays the shot animation in state 14.
            case 13: {
                if (GameCanvas.playerY > bandTop && GameCanvas.playerY < bandBottom && Utils.random(12544) > distSq
                        && Utils.random(1000) > 800) {
                    if (this.cooldown == 0) {
                        next = 14;
                        this.facing = dxSign;
                        spawnProjectile();
                    }
                }
                break;
            }
            case 14: {
                this.frame = this.sprite.nextFrame(this.frame, 1);
                if (this.frame == 0) {
                    next = 13;
                    break;
                }
                break;
            }
            // State 15 (type 6 firing).
            case 15: {
                if (this.counter == 0) {
                    this.frame = this.sprite.nextFrame(this.frame, -1);
                    // Phase 0 plays enemySprites[10] backwards, phase 1 steps a 4-frame firing
                    // sprite every other frame and fires at count 2, and phase 2 plays
                    // enemySprites[10] forwards. After that the enemy returns to state 6.
                    this.timer--;
                    if (this.timer == 0) {
                        this.counter = 1;
                        this.timer = 4;
                        this.sprite = GameCanvas.enemySprites[11];
                    }
                    break;
                } else if (this.counter == 1) {
                    if (this.timer % 2 == 0) {
                        this.frame = this.sprite.nextFrame(this.frame, 1);
                    }
                    this.timer--;
                    if (this.timer == 0) {
                        this.counter = 2;
                        this.sprite = GameCanvas.enemySprites[10];
                        this.timer = this.sprite.lastFrame();
                        this.frame = 0;
                        break;
                    } else if (this.timer == 2) {
                        spawnProjectile();
                        break;
                    } else {
                        break;
                    }
                } else if (this.counter == 2) {
                    this.frame = this.sprite.nextFrame(this.frame, 1);
                    this.timer--;
                    if (this.timer == 0) {
                        this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][3]];
                        this.frame = 0;
                        this.state = 6;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            // State 16 (type 16): the head faces the player while every segment sways by
            // waveTable. Segments are processed from 4 down to 0, so the segment below is already
            // placed when the one above is checked against it. Dead segments count their rise
            // timer down and regrow, idle ones may fire, and segments over a gap fall until they
            // rest on the one below.
            case 16: {
                if ((dxSign == 0 && this.facing == 1) || (dxSign == 1 && this.facing == 0)) {
                    this.facing = ((this.facing == 0) ? 1 : 0);
                }
                for (int s = 4; s >= 0; --s) {
                    bodySegments[s][6]++;
                    if (bodySegments[s][6] == waveTable.length) {
                        bodySegments[s][6] = 0;
                    }
                    bodySegments[s][4] = this.posX + waveTable[bodySegments[s][6]];
                    if (bodySegments[s][7] != 0) {
                        bodySegments[s][4] += bodySegments[s][7];
                        bodySegments[s][7] += ((bodySegments[s][7] > 0) ? -1 : 1);
                    }
                    if (s == 0) {
                        // The head is shifted 4 px right of the sway.
                        bodySegments[s][4] += 4;
                    } else {
                        bodySegments[s][3] = this.sprite.nextFrame(bodySegments[s][3], bodySegments[s][2]);
                        // body segment state for type 16
                        // bodySegments[s][0]  = timer / rise-phase marker
                        // bodySegments[s][1]  = hit points of the segment
                        // bodySegments[s][2]  = animation direction (+/- 1)
                        // bodySegments[s][3]  = current frame index
                        // bodySegments[s][4]  = current X position
                        // bodySegments[s][5]  = current Y position
                        // bodySegments[s][6]  = wave-table index
                        // bodySegments[s][7]  = horizontal knockback impulse
                        // bodySegments[s][8]  = drop step; -1 when not currently dropping
                        // bodySegments[s][9]  = current visible height
                        if (bodySegments[s][0] != 0) {
                            // segment is rising back out
                            bodySegments[s][0]--;
                            // Rise timer set to 60 when killed: nothing happens until it falls
                            // below the sprite height. Then each tick the segment grows one pixel
                            // taller and moves up one pixel, with one extra pixel on the first
                            // step, and gets 150 hit points back at 0.
                            if (bodySegments[s][0] < this.sprite.height) {
                                if (bodySegments[s][0] == this.sprite.height - 1) {
                                    bodySegments[s][5]--;
                                }
                                bodySegments[s][9]++;
                                bodySegments[s][5]--;
                                if (bodySegments[s][0] == 0) {
                                    bodySegments[s][1] = 150;
                                }
                            }
                        } else if (bodySegments[s][0] == 0 && this.cooldown == 0) {
                            // segment idle; may fire at the player
                            if (this.timer != s || Utils.random(1000) > 950) {
                                int reachTop = bodySegments[s][5] - 32;
                                int reachBottom = this.posY + 32 + this.sprite.height;
                                if (GameCanvas.playerY > reachTop && GameCanvas.playerY < reachBottom && Utils.random(1000) > 100) {
                                    this.timer = s;
                                    spawnProjectile();
                                }
                            }
                        }
                    }
                    // The segment below has moved away by more than this segment's height plus the
                    // 1 px gap.
                    if (s < 4 && bodySegments[s + 1][5] - bodySegments[s][5] > 1 + bodySegments[s][9]
                            && bodySegments[s][8] == -1) {
                        // start dropping when a gap opens below the segment
                        bodySegments[s][8] = 0;
                    }
                    if (bodySegments[s][8] != -1) {
                        // The segment falls along jumpSteps by its own fall counter, which stops
                        // at the length of jumpSteps; each frame after that adds 8 px.
                        if (bodySegments[s][8] != GameCanvas.jumpSteps.length) {
                            bodySegments[s][5] += GameCanvas.jumpSteps[bodySegments[s][8]];
                            bodySegments[s][8]++;
                        } else {
                            bodySegments[s][5] += 8;
                        }
                    }
                    // Overlapping the segment below: sit on top of it, with the 1 px gap only when
                    // that segment is visible, and stop falling.
                    if (s < 4 && bodySegments[s + 1][5] - bodySegments[s][5] < 1 + bodySegments[s][9]) {
                        bodySegments[s][5] = bodySegments[s + 1][5] - (bodySegments[s][9]
                                + ((bodySegments[s + 1][9] == 0) ? 0 : 1));
                        bodySegments[s][8] = -1;
                    }
                }
                break;
            }
            // State 17 (type 13 hiding): subState 0 waits out timer, counted down from 15 at
            // spawn, and comes out when the player is in sight or on a rare roll. Reaching frame 2
            // starts walking in state 11 with the attack sprite. Coming back from state 11,
            // subState is -1, so the sprite plays back down to frame 0 and waits again.
            case 17: {
                if (this.subState == 0) {
                    if ((this.timer-- < 0 && GameCanvas.playerY > bandTop && GameCanvas.playerY < bandBottom && Utils.random(12544) > distSq)
                            || Utils.random(1000) > 990) {
                        this.subState = 1;
                        break;
                    }
                    break;
                } else if (this.subState == 1 || this.subState == -1) {
                    this.frame = this.sprite.nextFrame(this.frame, this.subState);
                    if (this.frame == 2) {
                        this.subState = -1;
                        next = 11;
                        this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][4]];
                        this.frame = 0;
                        this.timer = 10 + Utils.random(30);
                        break;
                    } else if (this.frame == 0) {
                        this.subState = 0;
                        break;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            // States 18 (walk) and 19 (fire) of type 20, the only type that starts in state 18.
            // Both write hitbox columns into row 20 of enemyTypes.
            case 18:
            case 19: {
                if (this.state == 19) {
                    this.frame = this.sprite.nextFrame(this.frame, 1);
                    // The shot leaves at frame enemyTypes[20][5], 6 in the table.
                    if (this.frame == enemyTypes[20][5]) {
                        spawnProjectile();
                        break;
                    } else if (this.frame == 0) {
                        this.state = 18;
                        this.sprite = GameCanvas.enemySprites[enemyTypes[20][3]];
                        this.frame = 0;
                        // continue with the walking logic below
                    } else {
                        break;
                    }
                }
                if ((dxSign == 0 && this.speedX < 0) || (dxSign == 1 && this.speedX > 0)) {
                    if ((this.speedX > 0 && this.frame == 0)
                            || (this.speedX < 0 && this.frame == this.sprite.lastFrame())) {
                        // 12544 - distSq < 3072 needs distSq above 9472, about 97 px. Turning and
                        // firing are only considered at the end frame of a step, frame 0 walking
                        // right or the last frame walking left.
                        if (12544 - distSq < 3072 && Utils.random(1000) > 700) {
                            reverseDirection();
                        }
                    }
                } else if ((this.speedX > 0 && this.frame == 0)
                        || (this.speedX < 0 && this.frame == this.sprite.lastFrame())) {
                    if (this.cooldown == 0 && Utils.random(10036) > distSq && Utils.random(1000) > 300) {
                        if (this.speedX < 0) {
                            // Walking left, the firing sprite is drawn 34 px further right.
                            this.posX += 34;
                        }
                        next = 19;
                        break;
                    }
                }
                // Walking advances the position in steps of 34 px at the end of each animation
                // cycle rather than every tick. prevX is moved along with it so move does not undo
                // the step as a wall hit.
                int forward = (this.speedX > 0) ? 1 : -1;
                this.frame = this.sprite.nextFrame(this.frame, forward);
                if (forward > 0 && this.frame == 0) {
                    this.posX += 34;
                    prevX = this.posX;
                } else if (forward < 0 && this.frame == this.sprite.lastFrame()) {
                    this.posX += 22 - 56;
                    prevX = this.posX;
                }
                // The hitbox offsets follow the current frame, taken from values the sprite holds
                // for that frame.
                enemyTypes[20][7] = this.sprite.frameValue(3, this.frame);
                enemyTypes[20][8] = enemyTypes[20][7] + this.sprite.frameValue(6, this.frame);
                enemyTypes[20][9] = this.sprite.frameValue(5, this.frame);
                if ((forward > 0 && this.frame == 0)
                        || (forward < 0 && this.frame == this.sprite.lastFrame())) {
                    // verify the upcoming step is still walkable
                    int nx = this.posX + ((forward > 0) ? 34 : -34);
                    this.tileLeft = nx / 16;
                    this.tileRight = (nx + 34) / 16;
                    this.tileRow = (this.posY + this.sprite.height - 1) / 16;
                    this.frontTile = ((forward > 0) ? this.tileRight : this.tileLeft);
                    if (nx < 0 || this.tileRight >= 150 || GameCanvas.tileMap[this.tileRow][this.frontTile][2] > 231
                            || GameCanvas.tileMap[this.tileRow + 1][this.frontTile][2] < 231) {
                        reverseDirection();
                    }
                }
                break;
            }
            default:
                break;
        }
        // Entering a new state always starts at frame 0 unless the case below sets another frame.
        if (next >= 0) {
            this.frame = 0;
            this.state = next;
            switch (next) {
                case 0: {
                    // Rest: sprites[30] for 50 to 69 ticks.
                    this.sprite = GameCanvas.sprites[30];
                    this.timer = Utils.random(20) + 50;
                    break;
                }
                case 2: {
                    this.sprite = GameCanvas.sprites[31];
                    this.frame = this.sprite.lastFrame();
                    this.timer = 8;
                    this.phase = 0;
                    this.counter = Utils.random(4) + 1;
                    break;
                }
                case 3: {
                    this.sprite = GameCanvas.sprites[30];
                    this.frame = this.sprite.lastFrame();
                    break;
                }
                case 6:
                case 8: {
                    this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][3]];
                    if (this.enemyType == 9) {
                        this.frame = this.sprite.lastFrame() - 1;
                    }
                    break;
                }
                case 7:
                case 9: {
                    // Type 6 fires through state 15 instead, starting enemySprites[10] one frame
                    // from its end so the backward play lasts lastFrame - 1 ticks.
                    if (this.enemyType == 6) {
                        this.state = 15;
                        this.counter = 0;
                        this.sprite = GameCanvas.enemySprites[10];
                        this.timer = this.sprite.lastFrame() - 1;
                        this.frame = this.sprite.lastFrame() - 1;
                        break;
                    }
                    this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][4]];
                    // Types 7, 8 and 2 wait a full animation before the shot; types 14, 15 and 19
                    // start at the firing frame; the rest fire at once.
                    if (this.enemyType == 7 || this.enemyType == 8 || this.enemyType == 2) {
                        this.timer = this.sprite.lastFrame();
                    } else if (this.enemyType == 14 || this.enemyType == 15
                            || this.enemyType == 19) {
                        this.frame = enemyTypes[this.enemyType][5];
                    } else {
                        this.timer = 0;
                    }
                    // When one sprite serves both walking and firing, starting one frame before
                    // column 5 lines the shot up with that frame.
                    if (enemyTypes[this.enemyType][3] == enemyTypes[this.enemyType][4]
                            && enemyTypes[this.enemyType][5] != 0) {
                        this.frame = enemyTypes[this.enemyType][5] - 1;
                    }
                    break;
                }
                case 14: {
                    this.frame = 1;
                    break;
                }
                case 17: {
                    this.sprite = GameCanvas.enemySprites[enemyTypes[this.enemyType][3]];
                    this.frame = 2;
                    break;
                }
                case 19: {
                    // timer saves posX on entry to state 19.
                    this.timer = this.posX;
                    this.sprite = GameCanvas.enemySprites[enemyTypes[20][4]];
                    enemyTypes[20][7] = 0;
                    // While firing, the whole sprite width counts as the hitbox, with top offset
                    // 0.
                    enemyTypes[20][8] = this.sprite.width;
                    enemyTypes[20][9] = 0;
                    break;
                }
            }
        }
        // Runs after every state, including those that returned early from a case, so falling,
        // walls and the hitbox stay current.
        move(prevX);
    }

    /**
     * Applies gravity, lands on ground, stops at walls and updates the hitbox. It kills the enemy
     * silently if its tiles leave the 150 by 20 map. Knockback-immune enemies return at once, so
     * their hitbox keeps its last computed value.
     */
    private void move(int prevX) {
        if (this.knockbackImmune) {
            return;
        }
        if (!this.flying && !this.onGround && this.bounceIndex < 0) {
            if (this.fallIndex != -1) {
                this.posY += GameCanvas.jumpSteps[this.fallIndex];
                this.fallIndex++;
                if (this.fallIndex == GameCanvas.jumpSteps.length) {
                    this.fallIndex = -1;
                }
            } else {
                this.posY += 8;
            }
        }
        // When the hitbox spans more than two tiles, the third ground probe uses the column right
        // after the left one.
        this.tileLeft = (this.posX + enemyTypes[this.enemyType][7]) / 16;
        this.tileRight = (this.posX + enemyTypes[this.enemyType][8]) / 16;
        int rightTile = this.tileRight;
        if (this.tileRight - this.tileLeft > 1) {
            rightTile = this.tileLeft + 1;
        }
        this.tileRow = (this.posY + this.sprite.height) / 16;
        // Leaving the map kills without score or drop.
        if (this.tileLeft < 0 || this.tileRight >= 150 || this.tileRow >= 20 || this.tileRow < 0) {
            die(false, true);
        } else {
            if (!this.flying) {
                int under1 = GameCanvas.tileMap[this.tileRow][this.tileLeft][2];
                int under2 = GameCanvas.tileMap[this.tileRow][this.tileRight][2];
                int under3 = GameCanvas.tileMap[this.tileRow][rightTile][2];
                // Ground is a tile code of 230 or more under any probed column; below that on all
                // three probes, the enemy falls.
                if (under1 < 230 && under2 < 230 && under3 < 230 && this.bounceIndex < 0) {
                    this.onGround = false;
                } else {
                    if (!this.onGround && this.bounceIndex < 0) {
                        // Landing snaps the feet to the top of the tile row and puffs dust
                        // (sprites[20]) on both sides.
                        this.posY = this.tileRow * 16 - this.sprite.height;
                        GameCanvas.spawnEffect(2, this.posX + enemyTypes[this.enemyType][7] - GameCanvas.sprites[20].width,
                                this.posY + this.sprite.height - GameCanvas.sprites[20].height, 0, 20, 0, 1,
                                false);
                        GameCanvas.spawnEffect(2, this.posX + enemyTypes[this.enemyType][8],
                                this.posY + this.sprite.height - GameCanvas.sprites[20].height, 0, 20, 0, 0,
                                false);
                        this.fallIndex = 0;
                        this.onGround = true;
                    }
                    // Ground code 233 under the left or right foot moves the enemy 1 px left each
                    // tick, and 234 moves it 1 px right.
                    if (under1 == 233 || under2 == 233) {
                        --this.posX;
                    } else if (under1 == 234 || under2 == 234) {
                        ++this.posX;
                    }
                    // Walls are tested at mid-height, so a one-tile step blocks a walker that has
                    // not hopped.
                    this.tileRow = (this.posY + (this.sprite.height >> 1)) / 16;
                    under1 = GameCanvas.tileMap[this.tileRow][this.tileLeft][2];
                    under2 = GameCanvas.tileMap[this.tileRow][this.tileRight][2];
                    if (this.posX < prevX && under1 > 231 || this.posX > prevX && under2 > 231) {
                        this.posX = prevX;
                    }
                }
            } else {
                this.tileRow = (this.posY + (this.sprite.height >> 1)) / 16;
                int under1 = GameCanvas.tileMap[this.tileRow][this.tileLeft][2];
                int under2 = GameCanvas.tileMap[this.tileRow][this.tileRight][2];
                if (this.posX < prevX && under1 > 231 || this.posX > prevX && under2 > 231) {
                    this.posX = prevX;
                }
            }
            // Counting stalls even for intended stops, such as a rest state. Types 0 and 20 are
            // excluded, and any other enemy that stays put for 11 ticks turns round.
            if (this.enemyType != 0 && this.enemyType != 20 && prevX == this.posX) {
                ++this.stuckCount;
                if (this.stuckCount > 10) {
                    reverseDirection();
                    this.stuckCount = 0;
                }
            } else {
                this.stuckCount = 0;
            }
        }
        // Type 10 keeps its baseline height in timer and is drawn lifted by liftArc[counter].
        // Case 10 restores posY from timer first, so the offset never accumulates.
        if (this.enemyType == 10) {
            this.timer = this.posY;
            this.posY -= GameCanvas.liftArc[this.counter];
        }
        this.hitLeft = this.posX + enemyTypes[this.enemyType][7];
        this.hitRight = this.posX + enemyTypes[this.enemyType][8];
        this.hitTop = this.posY + enemyTypes[this.enemyType][9];
        this.hitBottom = this.posY + this.sprite.height;
    }

    /**
     * Steers toward the current waypoint tile centre. The larger axis moves at the type's speed
     * and the other is scaled so the path is roughly straight. Within 32 px on an axis, that axis
     * slows in proportion, but never below 1 px per tick. Example at speed 3 with dX 32 and dY 12:
     * speedX becomes -3, speedY is 12 / 10 negated, -1, and scaling 37% still leaves -1.
     */
    private void followWaypoints() {
        int targetX = waypoints[waypointIndex] * 16 + 8;
        int targetY = waypoints[waypointIndex + 1] * 16 + 8;
        int selfX = this.posX + (this.sprite.width >> 1);
        int dY = this.posY + (this.sprite.height >> 1) - targetY;
        int dX = selfX - targetX;
        int absDY = dY;
        if (absDY < 0) {
            absDY *= -1;
        }
        int absDX = dX;
        if (absDX < 0) {
            absDX *= -1;
        }
        if (absDY > absDX) {
            this.speedY = enemyTypes[this.enemyType][0];
            // The ratio is how many speed-sized steps are left; its sign gives the direction to
            // move, opposite to the difference.
            int ratioUp = dY / this.speedY;
            if (ratioUp != 0) {
                if (ratioUp < 0) {
                    ratioUp *= -1;
                } else {
                    this.speedY *= -1;
                }
                // When the ratio is 0, the target is less than one step away and the other speed
                // keeps its previous value.
                this.speedX = dX / ratioUp * -1;
            }
        } else {
            this.speedX = enemyTypes[this.enemyType][0];
            int ratioLeft = dX / this.speedX;
            if (ratioLeft != 0) {
                if (ratioLeft < 0) {
                    ratioLeft *= -1;
                } else {
                    this.speedX *= -1;
                }
                this.speedY = dY / ratioLeft * -1;
            }
        }
        if (absDY < 32) {
            int ratioSmall = 100 * absDY / 32;
            int calcSpeed = this.speedY * ratioSmall / 100;
            if (calcSpeed == 0) {
                if (this.speedY < 0) {
                    this.speedY = -1;
                } else {
                    this.speedY = 1;
                }
            } else {
                this.speedY = calcSpeed;
            }
        }
        if (absDX < 32) {
            int ratioSmall = 100 * absDX / 32;
            int calcSpeed = this.speedX * ratioSmall / 100;
            if (calcSpeed == 0) {
                if (this.speedX < 0) {
                    this.speedX = -1;
                } else {
                    this.speedX = 1;
                }
            } else {
                this.speedX = calcSpeed;
            }
        }
        this.posX += this.speedX;
        this.posY += this.speedY;
        int tileX = (this.posX + (this.sprite.width >> 1)) / 16;
        int tileY = (this.posY + (this.sprite.height >> 1)) / 16;
        // Arriving on the waypoint tile moves to the next pair. With a roll over 700 it jumps to a
        // random pair instead, and past the end it wraps to the first.
        if (tileX == waypoints[waypointIndex] && tileY == waypoints[waypointIndex + 1]) {
            waypointIndex += 2;
            int altIdx = Utils.random(waypointCount >> 1) * 2;
            if (Utils.random(1000) > 700) {
                waypointIndex = altIdx;
            } else if (waypointIndex > waypointCount) {
                waypointIndex = 0;
            }
        }
        this.frame = this.sprite.nextFrame(this.frame, 1);
    }

    /**
     * Steps one speed unit and one frame, then refreshes the tiles the state checks. frontTile is
     * the leading hitbox edge in the direction of motion.
     */
    private void stepMove() {
        this.posX += this.speedX;
        this.frame = this.sprite.nextFrame(this.frame, 1);
        this.tileLeft = (this.posX + enemyTypes[this.enemyType][7]) / 16;
        this.tileRight = (this.posX + enemyTypes[this.enemyType][8]) / 16;
        // One pixel above the feet, so tileRow is the row the body stands in and tileRow + 1 is
        // the ground below.
        this.tileRow = (this.posY + this.sprite.height - 1) / 16;
        if (this.speedX > 0) {
            this.frontTile = this.tileRight;
            this.backTile = this.tileLeft;
        } else {
            this.frontTile = this.tileLeft;
            this.backTile = this.tileRight;
        }
    }

    /**
     * Fires one shot from this enemy into the first free pool slot, set up from its enemyStats
     * row. It does nothing when all ten slots are in use or when the muzzle is outside the 2400 by
     * 320 px map. A shot starts the cooldown and may show a muzzle flash. Type 16 fires from the
     * segment in timer.
     */
    private void spawnProjectile() {
        int slot = 0;
        while (slot < projectiles.length) {
            if (projectiles[slot][0] != 0) {
                ++slot;
            } else {
                if (this.enemyType == 16) {
                    projectiles[slot][4] = bodySegments[this.timer][4] + enemyStats[this.enemyType][(this.facing == 0) ? 7 : 6];
                    projectiles[slot][5] = bodySegments[this.timer][5] + enemyStats[this.enemyType][8];
                } else {
                    projectiles[slot][4] = this.posX + enemyStats[this.enemyType][(this.facing == 0) ? 7 : 6];
                    projectiles[slot][5] = this.posY + enemyStats[this.enemyType][8];
                }
                if (projectiles[slot][4] >= 0 && projectiles[slot][4] < 2400
                        && projectiles[slot][5] >= 0 && projectiles[slot][5] < 320) {
                    projectiles[slot][0] = 1;
                    projectiles[slot][1] = enemyStats[this.enemyType][0];
                    // Horizontal speed takes its sign from facing; type 20 aims at the player's
                    // side instead, since its facing stays 0.
                    projectiles[slot][2] = enemyStats[this.enemyType][1] * (
                            (this.facing == 0) ? 1 : -1);
                    if (this.enemyType == 20) {
                        projectiles[slot][2] = enemyStats[this.enemyType][1] * (
                            (this.posX - GameCanvas.playerX < 0) ? 1 : -1);
                    }
                    projectiles[slot][3] = enemyStats[this.enemyType][2];
                    projectiles[slot][8] = enemyStats[this.enemyType][3];
                    projectiles[slot][9] = 0;
                    // Straight shots aim at the player when flag bit 1 is set. Patterned shots
                    // keep the flags for updateProjectiles.
                    if (projectiles[slot][8] == -1) {
                        if ((enemyStats[this.enemyType][4] & 1) == 1) {
                            aimProjectile(slot);
                        }
                        projectiles[slot][10] = 0;
                    } else {
                        projectiles[slot][10] = enemyStats[this.enemyType][4];
                    }
                    projectiles[slot][6] = shotStats[projectiles[slot][1]][0];
                    projectiles[slot][7] = 0;
                    this.cooldown = enemyStats[this.enemyType][5];
                    if (enemyStats[this.enemyType][9] >= 0) {
                        GameCanvas.spawnEffect(2,
                                this.posX + ((this.facing == 0)
                                        ? enemyStats[this.enemyType][11]
                                        : enemyStats[this.enemyType][10]),
                                this.posY + enemyStats[this.enemyType][12],
                                1, enemyStats[this.enemyType][9], 0,
                                this.facing, false);
                    }
                    if (slot + 1 > projectileCount) {
                        projectileCount = slot + 1;
                    }
                }
                return;
            }
        }
    }

    /**
     * Sorts a velocity into one of nine aim frames. 0 is straight up, 8 straight down and 4 level.
     * 1 to 3 go from steep up to shallow up and 7 to 5 from steep down to shallow down, with 2 and
     * 6 the near-diagonals. Comparing dy squared with dx squared avoids division: (-4, 2) gives 4
     * - 16 = -12, below -4, so frame 5.
     */
    private static void computeAimDirection(int slot, int dx, int dy) {
        int quadrant = 0;
        if (dx == 0) {
            quadrant = ((dy < 0) ? 0 : 8);
        } else if (dy == 0) {
            quadrant = 4;
        } else {
            int ratio = dy * dy - dx * dx;
            if (dy < 0) {
                if (ratio > 4) {
                    quadrant = 1;
                } else if (ratio < -4) {
                    quadrant = 3;
                } else {
                    quadrant = 2;
                }
            } else if (ratio > 4) {
                quadrant = 7;
            } else if (ratio < -4) {
                quadrant = 5;
            } else {
                quadrant = 6;
            }
        }
        projectiles[slot][7] = quadrant;
    }

    /**
     * Points a shot at the player's centre (playerX + 13, playerY + 16). The longer axis keeps its
     * speed magnitude and the shorter is scaled so both arrive together. Shot at (100, 50) with
     * player centre (40, 80) and speeds (4, 2): dx 60, dy -30, x dominates, 60 / 4 = 15 steps, so
     * velocity becomes (-4, 2) and the aim frame 5.
     */
    private static void aimProjectile(int slot) {
        int dx = projectiles[slot][4] - (GameCanvas.playerX + 13);
        int dy = projectiles[slot][5] - (GameCanvas.playerY + 16);
        if (dy > 0) {
            projectiles[slot][3] *= -1;
        }
        int absDy = dy;
        if (absDy < 0) {
            absDy *= -1;
        }
        int absDx = dx;
        if (absDx < 0) {
            absDx *= -1;
        }
        if (absDy > absDx) {
            if (projectiles[slot][3] < 0) {
                projectiles[slot][3] *= -1;
            }
            int denomY = dy / projectiles[slot][3];
            if (denomY != 0) {
                if (denomY < 0) {
                    denomY *= -1;
                } else {
                    projectiles[slot][3] *= -1;
                }
                projectiles[slot][2] = dx / denomY * -1;
            }
        } else {
            if (projectiles[slot][2] < 0) {
                projectiles[slot][2] *= -1;
            }
            // A result of 0 means the player is within one step on this axis, and the other speed
            // is left as it was.
            int denomX = dx / projectiles[slot][2];
            if (denomX != 0) {
                if (denomX < 0) {
                    denomX *= -1;
                } else {
                    projectiles[slot][2] *= -1;
                }
                projectiles[slot][3] = dy / denomX * -1;
            }
        }
        computeAimDirection(slot, projectiles[slot][2], projectiles[slot][3]);
    }

    /**
     * Moves, animates and collides every shot in the pool once per tick. Patterned shots follow
     * movePatterns, then fly straight or keep homing; straight shots add their velocity. A shot is
     * removed on leaving the map, straying more than 128 px from playerX, entering a tile above
     * 231 or touching the player. Removal spawns the shot type's explosion.
     */
    public static void updateProjectiles() {
        int save = 0;
        for (int slot = 0; slot < projectileCount; ++slot) {
            if (projectiles[slot][0] != 0) {
                boolean remove = false;
                if (projectiles[slot][8] != -1) {
                    if (projectiles[slot][9] >= movePatterns[projectiles[slot][8]].length) {
                        // After the pattern ends, the shot keeps its pattern for six ticks, then
                        // switches to straight flight. Homing shots (bit 1) re-aim and move every
                        // tick of that time.
                        if (projectiles[slot][9] > movePatterns[projectiles[slot][8]].length + 10) {
                            projectiles[slot][8] = -1;
                        }
                        // once the pattern has run out, homing shots keep aiming at the player
                        if ((projectiles[slot][10] & 0x1) == 0x1) {
                            aimProjectile(slot);
                            projectiles[slot][4] += projectiles[slot][2];
                            projectiles[slot][5] += projectiles[slot][3];
                        }
                    } else {
                        int mx = movePatterns[projectiles[slot][8]][projectiles[slot][9]];
                        int my = movePatterns[projectiles[slot][8]][projectiles[slot][9] + 1];
                        projectiles[slot][4] += ((projectiles[slot][2] > 0) ? mx : -mx);
                        projectiles[slot][5] += my;
                        // Bit 2 turns the pattern step into the aim frame; without it the shot
                        // takes a single pattern step and then flies straight.
                        if ((projectiles[slot][10] & 0x2) == 0x2) {
                            computeAimDirection(slot, mx, my);
                        } else {
                            projectiles[slot][8] = -1;
                        }
                    }
                    projectiles[slot][9] += 2;
                } else {
                    projectiles[slot][4] += projectiles[slot][2];
                    projectiles[slot][5] += projectiles[slot][3];
                    // Shot type 5 leaves a trail effect behind it every tick, with a little
                    // jitter.
                    if (projectiles[slot][1] == 5) {
                        GameCanvas.spawnEffect(2,
                                projectiles[slot][4] + ((projectiles[slot][2] >= 0) ? -7 : shotStats[projectiles[slot][1]][1]) + Utils.jitter(2),
                                projectiles[slot][5] + ((shotStats[projectiles[slot][1]][2] >> 1)-3) + Utils.jitter(3),
                                0, 102, ((projectiles[slot][2] > 0) ? 1 : -1) * 3, 0, false);
                    }
                }
                if ((projectiles[slot][10] & 0x2) != 0x2) {
                    projectiles[slot][7] = GameCanvas.sprites[projectiles[slot][6]].nextFrame(projectiles[slot][7], 1);
                }
                int ax1 = projectiles[slot][4];
                int ax2 = projectiles[slot][4] + shotStats[projectiles[slot][1]][1];
                int ay1 = projectiles[slot][5];
                int ay2 = projectiles[slot][5] + shotStats[projectiles[slot][1]][2];
                int midY = projectiles[slot][5] + (shotStats[projectiles[slot][1]][2] >> 1);
                if (ax2 < 0 || ax1 > 2400 || ax2 < GameCanvas.playerX - 128 || ax1 > GameCanvas.playerX + 128) {
                    remove = true;
                } else {
                    // Tiles are probed at the leading edge and mid-height of the shot.
                    int probeX = (projectiles[slot][2] > 0) ? ax2 : ax1;
                    int tileX = probeX / 16;
                    int tileY = midY / 16;
                    if (tileY >= 0 && tileY < 20 && tileX >= 0 && tileX < 150) {
                        if (GameCanvas.tileMap[tileY][tileX][2] > 231) {
                            remove = true;
                        }
                    }
                    // Hits the player unless actionState is 12, for the shot type's damage.
                    if (GameCanvas.actionState != 12 && ax1 < GameCanvas.tileRight && ax2 > GameCanvas.tileLeft
                            && ay1 < GameCanvas.tileBottom && ay2 > GameCanvas.tileTop) {
                        GameCanvas.damageEnergy(true,
                                projectiles[slot][4] + (shotStats[projectiles[slot][1]][1] >> 1) - projectiles[slot][2] / 2,
                                shotStats[projectiles[slot][1]][3]);
                        remove = true;
                        GameCanvas.showHitSpark(ay1 + (ay2 - ay1 >> 1), projectiles[slot][2]);
                    }
                    if (remove) {
                        GameCanvas.spawnExplosion(shotStats[projectiles[slot][1]][5], probeX, midY, projectiles[slot][2]);
                    }
                }
                if (remove) {
                    projectiles[slot][0] = 0;
                }
                // Counts up to the last slot that was in use when the tick began, so freed slots
                // at the end shrink the scan next tick.
                save = slot + 1;
            }
        }
        projectileCount = save;
    }

    /**
     * Tests a player weapon box against this enemy and applies damage and knockback. damageType 1
     * uses GameCanvas.blastDamage from the distance between centres. Otherwise any weapon except
     * index 2 deals column 6 of its weaponTable row. It returns true on overlap even when no
     * damage was dealt. Type 16 tests each segment in turn.
     */
    public boolean checkHit(int hitboxLeft, int hitboxRight, int hitboxTop, int hitboxBottom, int weaponIndex, int damageType, int shotSpeed, boolean silent) {
        if (!this.active) {
            return false;
        }
        // Type 1 in state 0 cannot be hit.
        if (this.enemyType == 1 && this.state == 0) {
            return false;
        }
        boolean hit = false;
        if (this.enemyType == 16) {
            int countHit = 0;
            // The hit fields are overwritten per segment, so after the loop they hold segment 4's
            // box.
            for (int s = 0; s < 5; ++s) {
                this.hitLeft = bodySegments[s][4] + enemyTypes[this.enemyType][7];
                this.hitRight = bodySegments[s][4] + enemyTypes[this.enemyType][8];
                this.hitTop = bodySegments[s][5] + enemyTypes[this.enemyType][9];
                this.hitBottom = bodySegments[s][5] + this.sprite.height;
                int actualDamage = 0;
                if (hitboxLeft < this.hitRight && hitboxRight > this.hitLeft
                        && hitboxTop < this.hitBottom && hitboxBottom > this.hitTop) {
                    hit = true;
                    if (damageType == 1) {
                        int eCX = bodySegments[s][4] + (this.sprite.width >> 1);
                        int hCX = hitboxLeft + (hitboxRight - hitboxLeft >> 1);
                        actualDamage = GameCanvas.blastDamage(eCX, bodySegments[s][5] + (this.sprite.height >> 1),
                                hCX, hitboxTop + (hitboxBottom - hitboxTop >> 1), weaponIndex, hitboxRight - hitboxLeft);
                        // Blast push on a segment: with the blast 10 px to the right, pushX is 5
                        // and the sway offset becomes (-8 + 5) * 2 = -6.
                        int pushX = (hCX - eCX) / 2;
                        if (eCX < hCX) {
                            bodySegments[s][7] = (-8 + pushX) * 2;
                        } else {
                            bodySegments[s][7] = (8 + pushX) * 2;
                        }
                    } else if (weaponIndex != 2) {
                        actualDamage = GameCanvas.weaponTable[weaponIndex][6];
                        bodySegments[s][7] = shotSpeed;
                    }
                    // Segments that are regrowing (rise timer not 0) take no damage.
                    if (bodySegments[s][0] == 0) {
                        bodySegments[s][1] -= actualDamage;
                    }
                    // The head passes damage to power once per call, and its frame shows the wear:
                    // power 2999 gives frame 0, 1500 frame 1 and 749 frame 3.
                    if (s == 0) {
                        if (countHit == 0) {
                            countHit = 1;
                            takeDamage(actualDamage, silent);
                            bodySegments[s][3] = 3 - this.power / 750;
                        }
                    } else if (bodySegments[s][1] < 0 && bodySegments[s][0] == 0) {
                        bodySegments[s][5] += 1 + this.sprite.height;
                        bodySegments[s][9] = 0;
                        bodySegments[s][0] = 60;
                    }
                }
            }
            if (hit) {
                startEffect(this.posX + (this.sprite.width >> 1) + (this.sprite.width >> 2) * (shotSpeed > 0 ? -1 : 1) - this.posX, hitboxTop + (hitboxBottom - hitboxTop >> 1) - this.posY, shotSpeed);
            }
            return hit;
        }
        if (hit || (hitboxLeft < this.hitRight && hitboxRight > this.hitLeft
                && hitboxTop < this.hitBottom && hitboxBottom > this.hitTop)) {
            if (damageType == 1) {
                int eCX2 = this.posX + (this.sprite.width >> 1);
                int hCX2 = hitboxLeft + (hitboxRight - hitboxLeft >> 1);
                int actualDamage2 = GameCanvas.blastDamage(eCX2, this.posY + (this.sprite.height >> 1),
                        hCX2, hitboxTop + (hitboxBottom - hitboxTop >> 1), weaponIndex, hitboxRight - hitboxLeft);
                takeDamage(actualDamage2, silent);
                if (this.active) {
                    // Blast knockback pushes away from the blast centre: enemy centre 100 and
                    // blast 144 give pushX 4 and knockback -6. It is skipped if the blast killed
                    // the enemy.
                    int pushX2 = (hCX2 - eCX2) / 11;
                    if (eCX2 < hCX2) {
                        this.knockback = -10 + pushX2;
                    } else {
                        this.knockback = 10 + pushX2;
                    }
                }
            } else if (weaponIndex != 2) {
                // Knockback is reduced by the hitbox area divided by ten times the weapon's
                // column-6 value, so a large body in a hitbox is pushed less. It is signed to
                // follow shotSpeed.
                int div = (this.hitRight - this.hitLeft) * (this.hitBottom - this.hitTop) / (GameCanvas.weaponTable[weaponIndex][6] * 10);
                if (shotSpeed < 0) {
                    div *= -1;
                }
                // Example: a 10 by 10 box and damage 5 give div 100 / 50 = 2, so a shot at speed 8
                // adds 4 - 2 = 2.
                this.knockback += (shotSpeed >> 1) - div;
                takeDamage(GameCanvas.weaponTable[weaponIndex][6], silent);
            }
            hit = true;
        }
        // Only types with column 12 set show the hit flash.
        if (hit && enemyTypes[this.enemyType][12] == 1) {
            startEffect(this.posX + (this.sprite.width >> 1) + (this.sprite.width >> 2) * (shotSpeed > 0 ? -1 : 1) - this.posX, hitboxTop + (hitboxBottom - hitboxTop >> 1) - this.posY, shotSpeed);
        }
        return hit;
    }

    /**
     * Starts a hit flash at (ex, ey) relative to the enemy, picking sprites[47] or [48] at random.
     * A flash for a hit travelling right is shifted left by its own width, and sprites[47] is
     * raised 13 px.
     */
    private void startEffect(int ex, int ey, int direction) {
        this.effectX = ex;
        this.effectY = ey;
        this.effect = GameCanvas.sprites[(Utils.random(1000) > 500) ? 47 : 48];
        this.effectFrame = 0;
        this.effectDir = ((direction < 0) ? 0 : 1);
        if (this.effectDir > 0) {
            this.effectX -= this.effect.width;
        }
        if (this.effect == GameCanvas.sprites[47]) {
            this.effectY -= 13;
        }
    }

    /**
     * Subtracts power and kills at zero or below. A non-boss, or the type 6 boss, that was walking
     * away from the player turns to face it. The turn is checked even after death.
     */
    private void takeDamage(int amount, boolean silent) {
        this.power -= amount;
        if (this.power <= 0) {
            die(true, silent);
        }
        int playerSide = (this.posX > GameCanvas.playerX) ? 1 : 0;
        if ((playerSide == 0 && this.speedX < 0) || (playerSide == 1 && this.speedX > 0)) {
            if (!this.boss || (this.boss && this.enemyType == 6)) {
                reverseDirection();
            }
        }
    }

    /**
     * Deactivates the enemy and plays its death. Exploding types damage the area, and a boss kill
     * sets showBonus and clears dangerCount. A non-boss, non-silent death may drop a pickup on a
     * roll of 500 or more. showBounty together with !silent shows the column 11 score and counts a
     * pending bonus.
     */
    public void die(boolean showBounty, boolean silent) {
        int cx = this.posX + (this.sprite.width >> 1);
        int cy = this.posY + (this.sprite.height >> 1);
        this.active = false;
        if (this.explodeOnDeath) {
            GameCanvas.damageArea(3, cx, cy, false);
        }
        GameCanvas.spawnExplosion(enemyTypes[this.enemyType][10], cx, cy, 0);
        // debug kill log
        System.out.println("enemyType" + this.enemyType + " enemyPower" + this.power);
        if (this.boss) {
            GameCanvas.showBonus = true;
            GameCanvas.dangerCount = 0;
        } else if (!silent && Utils.random(1000) >= 500) {
            int col = cx / 16;
            int row = cy / 16;
            int filled = 0;
            int nextRow = 0;
            if (row > 1) {
                // Scans down from two rows above the centre. A non-empty tile below 231 cancels
                // the drop, and the first tile above 230 is the ground, with nextRow the row just
                // above it. filled counts the empty rows before it.
                for (int scan = row - 2; scan < 20; ++scan) {
                    if (GameCanvas.tileMap[scan][col][2] < 231 && GameCanvas.tileMap[scan][col][2] != 0) {
                        filled = 0;
                        break;
                    }
                    if (GameCanvas.tileMap[scan][col][2] > 230) {
                        nextRow = scan - 1;
                        break;
                    }
                    ++filled;
                }
            }
            // A pickup is placed only if ground was found, at least two rows are clear and the
            // column-1 layer above the ground is empty for up to three rows.
            if (filled > 1 && nextRow > 0 && row > 0 && row < 19 && col >= 0 && col < 150
                    && GameCanvas.tileMap[nextRow - 1][col][1] == 0
                    && (row < 2 || GameCanvas.tileMap[nextRow - 2][col][1] == 0)
                    && (row < 3 || GameCanvas.tileMap[nextRow - 3][col][1] == 0)) {
                // Drops tile 209 with a variant of 0 to 3, or 204 plus a variant of 0 to 2, or 4
                // on a roll over 900. The tile goes in the centre row and variant * 32 in the row
                // above, so variant 2 writes 64.
                int pickupTile = 0;
                if (Utils.random(1000) > 500) {
                    pickupTile = 209;
                } else {
                    pickupTile = 204;
                }
                int variant = 0;
                if (pickupTile == 209) {
                    variant = Utils.random(4);
                    GameCanvas.tileMap[row][col][2] = 209;
                } else {
                    variant = Utils.random(3);
                    if (Utils.random(1000) > 900) {
                        variant = 4;
                    }
                    GameCanvas.tileMap[row][col][2] = 204 + variant;
                }
                GameCanvas.tileMap[row - 1][col][2] = variant * 32;
            }
        }
        if (showBounty && !silent) {
            GameCanvas.showScorePopup(cx, this.posY, enemyTypes[this.enemyType][11]);
            GameCanvas.bonusPending++;
        }
    }

    /**
     * Draws a boss. Type 16 draws its head with the attack sprite and a power meter, the segments
     * that are alive, and regrowing ones once their timer is no more than the sprite height. Type
     * 21 draws its sliding body and loaded guns, then the main sprite when in view with the shot
     * pool, then its shield or meter.
     */
    public void drawBody() {
        if (this.enemyType == 16) {
            for (int s = 0; s < 5; ++s) {
                if (s == 0) {
                    GameCanvas.enemySprites[enemyTypes[this.enemyType][4]].draw(GameCanvas.gfx,
                            bodySegments[s][4] - GameCanvas.viewLeft, bodySegments[s][5] - GameCanvas.viewTop,
                            bodySegments[s][3], 0, -1);
                    GameCanvas.drawMeter(bodySegments[s][4] + (GameCanvas.enemySprites[enemyTypes[this.enemyType][4]].width >> 1),
                            bodySegments[s][5], this.power, enemyTypes[this.enemyType][1]);
                } else if (bodySegments[s][0] == 0) {
                    this.sprite.draw(GameCanvas.gfx,
                            bodySegments[s][4] - GameCanvas.viewLeft, bodySegments[s][5] - GameCanvas.viewTop,
                            bodySegments[s][3], 0, -1);
                } else if (bodySegments[s][0] <= this.sprite.height) {
                    int dX1 = bodySegments[s][4] - GameCanvas.viewLeft;
                    int dX2 = dX1 + this.sprite.width;
                    int dY1 = bodySegments[s][5] - GameCanvas.viewTop;
                    // A regrowing segment's visible height is split in two, for example 7 into 3
                    // and 4. Each part gets a Sprite.fillRect band and a sprite draw, the second
                    // draw bottom-aligned to the visible height.
                    int riseFirst = bodySegments[s][9] >> 1;
                    int riseSecond = bodySegments[s][9] - riseFirst;
                    Sprite.fillRect(1, dX1, dY1, dX2, riseSecond);
                    this.sprite.draw(GameCanvas.gfx, dX1, dY1, bodySegments[s][3], 0, 1);
                    int dY2 = dY1 + riseSecond;
                    Sprite.fillRect(1, dX1, dY2, dX2, riseFirst);
                    this.sprite.draw(GameCanvas.gfx, dX1, dY2 + riseFirst - this.sprite.height, bodySegments[s][3], 0,
                            1);
                }
            }
        } else {
            if (this.enemyType == 21) {
                int bodyX = this.posX + ((this.facing == 0) ? this.counter : -this.counter);
                GameCanvas.enemySprites[1].draw(GameCanvas.gfx, bodyX - GameCanvas.viewLeft,
                        this.posY - GameCanvas.viewTop, 0, this.facing, -1);
                // One gun per shot left in subState, 4 px apart, moving away from the body.
                int gunX = bodyX + ((this.facing == 0) ? 19 : 21);
                for (int s2 = 0; s2 < this.subState; ++s2) {
                    GameCanvas.sprites[38].draw(GameCanvas.gfx, gunX - GameCanvas.viewLeft - 6,
                            this.posY + 8 - GameCanvas.viewTop, 0, 0, -1);
                    gunX += ((this.facing == 0) ? 4 : -4);
                }
            }
            if (this.enemyType == 16 || this.posX >= GameCanvas.viewRight
                    || this.posX + this.sprite.width <= GameCanvas.viewLeft || this.posY >= GameCanvas.viewBottom
                    || this.hitBottom <= GameCanvas.viewTop) {
                // Nothing to draw for the body itself.
            } else {
                this.sprite.draw(GameCanvas.gfx, this.posX - GameCanvas.viewLeft,
                        this.posY - GameCanvas.viewTop,
                        this.frame, this.facing, -1);
                // The shared shot pool is drawn here, after the body, only while the boss is on
                // screen.
                drawProjectiles();
            }
            if (this.enemyType == 21) {
                // Above 3000 power type 21 shows a shield frame instead of a meter: 4500 gives 2 -
                // 1499 / 500 = 0, 4000 gives 1 and 3500 gives 2.
                if (this.power > 3000) {
                    int shieldFrame = 2 - (this.power - 3001) / 500;
                    GameCanvas.enemySprites[0].draw(GameCanvas.gfx, this.posX - GameCanvas.viewLeft - 9,
                            this.posY - GameCanvas.viewTop - 6, shieldFrame, 0, -1);
                } else {
                    GameCanvas.drawMeter(this.posX + (this.sprite.width >> 1), this.posY, this.power, 3000);
                }
            } else {
                GameCanvas.drawMeter(this.posX + (this.sprite.width >> 1), this.posY,
                        this.power, enemyTypes[this.enemyType][1]);
            }
        }
    }

    /**
     * Draws an active enemy with a view cull for non-bosses, or drawBody for bosses, then advances
     * any hit flash until its frame returns to 0.
     */
    public void render() {
        if (!this.active) {
            return;
        }
        if (!this.boss) {
            if (this.posX < GameCanvas.viewRight && this.posX + this.sprite.width > GameCanvas.viewLeft && this.posY < GameCanvas.viewBottom
                    && this.hitBottom > GameCanvas.viewTop) {
                this.sprite.draw(GameCanvas.gfx, this.posX - GameCanvas.viewLeft,
                        this.posY - GameCanvas.viewTop,
                        this.frame, this.facing, -1);
            }
        } else {
            drawBody();
        }
        if (this.effect != null) {
            this.effect.draw(GameCanvas.gfx, this.posX + this.effectX - GameCanvas.viewLeft,
                    this.posY - GameCanvas.viewTop + this.effectY, this.effectFrame, this.effectDir, -1);
            this.effectFrame = this.effect.nextFrame(this.effectFrame, 1);
            if (this.effectFrame == 0) {
                this.effect = null;
            }
        }
    }

    /**
     * Draws every slot in use in the shot pool, mirrored when the shot moves left or has no
     * horizontal speed.
     */
    public static void drawProjectiles() {
        for (int slot = 0; slot < projectileCount; ++slot) {
            if (projectiles[slot][0] != 0) {
                GameCanvas.sprites[projectiles[slot][6]].draw(GameCanvas.gfx,
                        projectiles[slot][4] - GameCanvas.viewLeft,
                        projectiles[slot][5] - GameCanvas.viewTop,
                        projectiles[slot][7],
                        (projectiles[slot][2] > 0) ? 0 : 1, -1);
            }
        }
    }

    /**
     * Flips the walking direction and takes one step in the new direction, which clears the wall
     * that caused the turn. Type 20 only flips speed, because it moves in 34 px steps and keeps
     * facing 0.
     */
    private void reverseDirection() {
        this.speedX *= -1;
        if (this.enemyType != 20) {
            this.posX += this.speedX;
            this.facing = ((this.facing == 0) ? 1 : 0);
        }
    }
}
