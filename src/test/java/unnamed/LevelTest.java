package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {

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
                Utils.showMessage(10 + level / 5);
                Utils.showMessage(20 + level);
                String name = "level " + level;
                assertEquals(name, 1, count(199) + count(200));
                assertEquals(name, 1, count(202));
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
        Phone.canvas.keyPressed(Phone.RIGHT);
        try {
            Phone.waitFor(() -> GameCanvas.state != 4, 90000);
        } finally {
            Phone.canvas.keyReleased(Phone.RIGHT);
        }
        assertEquals(5, GameCanvas.state);
        assertEquals(0, GameCanvas.dangerCount);
    }
}
