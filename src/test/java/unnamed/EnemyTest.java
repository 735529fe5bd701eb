/*
 * Checks enemy behaviour in the running game: that one enemy's reset clears the shared shot table,
 * that kills over a column with no ground leave nothing in its layer 2, and that a strider never
 * walks past the map's right edge. Each test pauses the loop before it writes shared static state,
 * and resumes it in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class EnemyTest {

    @Test
    public void resetClearsEveryEnemyShot() {
        Phone.start();
        Phone.pause();
        try {
            // Enemy.projectiles is static, so a reset on enemy 0 must clear the shots of every
            // enemy.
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
                // Setting all three layers of column 20 to zero in every row leaves no ground
                // anywhere under the kills.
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

    @Test
    public void striderTurnsAtTheRightEdgeOfTheMap() throws Exception {
        Phone.start();
        Phone.startLevel(15);
        Phone.pause();
        try {
            for (int column = 130; column < 150; column++) {
                for (int row = 0; row < 11; row++) {
                    GameCanvas.tileMap[row][column] = new int[3];
                }
                GameCanvas.tileMap[11][column][2] = 240;
            }
            Enemy strider = GameCanvas.enemies[GameCanvas.enemyCount];
            strider.spawn(20, 145, 10);
            // walking right, away from the player close behind it
            Field speed = Enemy.class.getDeclaredField("speedX");
            speed.setAccessible(true);
            // Forcing the speed positive makes it walk right, whichever way spawn faced it.
            speed.setInt(strider, Math.abs(speed.getInt(strider)));
            GameCanvas.playerX = strider.posX - 40;
            GameCanvas.playerY = strider.posY;
            int right = 0;
            // Over 40 frames the rightmost pixel reached must stay within 150 * 16 = 2400, the
            // right edge of 150 columns of 16 pixels.
            for (int frame = 0; frame < 40; frame++) {
                strider.update();
                right = Math.max(right, strider.posX + strider.sprite.width);
            }
            assertTrue("reached x " + right, right <= 150 * 16);
        } finally {
            // Deactivating the borrowed slot keeps the resumed loop from updating it.
            GameCanvas.enemies[GameCanvas.enemyCount].active = false;
            Phone.resume();
        }
    }
}
