package unnamed;

import static org.junit.Assert.assertEquals;
import org.junit.Test;

public class EnemyTest {

    @Test
    public void resetClearsEveryEnemyShot() {
        Phone.start();
        Phone.pause();
        try {
            Enemy.projectiles[3][0] = 1;
            Enemy.projectileCount = 4;
            GameCanvas.enemies[0].reset();
            assertEquals(0, Enemy.projectileCount);
            for (int[] shot : Enemy.projectiles) {
                assertEquals(0, shot[0]);
            }
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void killOverAColumnWithNoGroundLeavesNoPickup() {
        Phone.start();
        Phone.startLevel(0);
        Phone.pause();
        try {
            for (int row = 0; row < 20; row++) {
                GameCanvas.tileMap[row][20] = new int[3];
            }
            Enemy enemy = GameCanvas.enemies[GameCanvas.enemyCount];
            // half of the kills try to leave a pickup
            for (int kill = 0; kill < 40; kill++) {
                enemy.spawn(0, 20, 8);
                enemy.die(false, false);
            }
            for (int row = 0; row < 20; row++) {
                assertEquals(0, GameCanvas.tileMap[row][20][2]);
            }
        } finally {
            Phone.resume();
        }
    }
}
