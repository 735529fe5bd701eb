/*
 * Checks level maps and level flow in the running MIDlet: the required tile codes in every map of
 * worlds 0, 2 and 3, playing the first level by holding right, which level the tally opens next,
 * and a floater pushed off the map's right edge.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class LevelTest {

    /**
     * Counts the cells of the loaded tileMap whose layer 2 holds code.
     */
    private static int count(int code) {
        int n = 0;
        for (int[][] row : GameCanvas.tileMap) {
            for (int[] cell : row) {
                if (cell[2] == code) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void everyLevelHasOneStartOneGoalAndItsItems() {
        Phone.start();
        Phone.toMenu();
        Phone.pause();
        try {
            for (int level : new int[]{0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}) {
                // Step 10 + level / 5 reads the world's map data, and 20 + level copies one map
                // out of it; for level 12 those are steps 12 and 32, which read levelData[2] from
                // offset 2 * 9000 = 18000.
                Utils.loadStep(10 + level / 5);
                Utils.loadStep(20 + level);
                String name = "level " + level;
                assertEquals(name, 1, count(199) + count(200));
                assertEquals(name, 1, count(202));
                // Levels 4, 14 and 19, the fifth map of each world, need one 230 cell instead of
                // four 203 cells.
                if ((level + 1) % 5 == 0) {
                    assertEquals(name, 1, count(230));
                } else {
                    assertEquals(name, 4, count(203));
                }
            }
        } finally {
            // the next level start loads its world again
            GameCanvas.currentWorld = -1;
            Phone.resume();
        }
    }

    @Test
    public void firstLevelPlaysToItsGoal() {
        Phone.start();
        Phone.startLevel(0);
        // A press with no release keeps right held on every frame, so the player moves right until
        // the game leaves state 4.
        Phone.canvas.keyPressed(Phone.RIGHT);
        try {
            Phone.waitFor(() -> GameCanvas.state != 4, 90000);
        } finally {
            Phone.canvas.keyReleased(Phone.RIGHT);
        }
        assertEquals(5, GameCanvas.state);
        assertEquals(0, GameCanvas.dangerCount);
    }

    // reaches the level's exit with `unlocked` levels open and goes on from its tally
    private static void finishLevel(int level, int unlocked) {
        Phone.startLevel(level);
        Phone.pause();
        GameCanvas.unlockedLevel = unlocked;
        // Setting state 5 directly skips playing the level; the FIRE press then moves on from the
        // panel at index 16.
        GameCanvas.setState(5);
        Phone.resume();
        Phone.waitFor(() -> GameCanvas.screen.index == 16, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 3, 10000);
    }

    @Test
    public void finishingALevelUnlocksTheNextOnlyWhenItIsFurther() {
        Phone.start();
        int unlocked = GameCanvas.unlockedLevel;
        try {
            // a replayed level leaves the unlocked level where it was
            finishLevel(1, 3);
            assertEquals(2, GameCanvas.level);
            assertEquals(3, GameCanvas.unlockedLevel);
            // the first checkpoint opens the next played world and names it
            finishLevel(4, 4);
            // Level 4 leads to 10, past levels 5 to 9, and the unlocked level follows because 10
            // is further than 4.
            assertEquals(10, GameCanvas.level);
            assertEquals(10, GameCanvas.unlockedLevel);
            // For level 10 this reads messages[32], the name that must follow Next: in message 19.
            String next = GameCanvas.messages[30 + GameCanvas.level / 5].toString();
            assertTrue(GameCanvas.messages[19].toString().contains("Next: " + next));
        } finally {
            GameCanvas.unlockedLevel = unlocked;
        }
    }

    @Test
    public void floaterPushedOffTheRightEdgeExplodes() throws Exception {
        Phone.start();
        Phone.startLevel(0);
        Phone.pause();
        Field field = GameCanvas.class.getDeclaredField("floaters");
        field.setAccessible(true);
        int[][] floaters = (int[][]) field.get(null);
        int slot = 0;
        while (floaters[slot][0] != 0) {
            slot++;
        }
        int[] crate = floaters[slot];
        // falling, one pixel short of the map's right edge, pushed right
        crate[0] = 1;
        crate[1] = 1;
        crate[2] = 150 * 16 - 1;
        crate[3] = 16;
        crate[6] = -1;
        crate[8] = 4;
        crate[12] = 3;
        field = GameCanvas.class.getDeclaredField("floaterCount");
        field.setAccessible(true);
        field.setInt(null, Math.max(slot + 1, field.getInt(null)));
        Phone.resume();
        Phone.waitFor(() -> crate[0] == 0, 2000);
        // The crate must be cleared within two seconds while the game stays in state 4.
        assertEquals(4, GameCanvas.state);
    }
}
