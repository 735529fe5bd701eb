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
}
