/*
 * Checks that the loading steps fill the arrays that the menus and levels read, and that the menu
 * song starts; the MIDlet is started once for the whole class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadingTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void startUpStepsFillWhatTheMenusRead() {
        // Slot 49 comes from loading step 1, and slots 40 to 45 and 50 from step 3.
        for (int slot : new int[]{40, 41, 42, 43, 44, 45, 49, 50}) {
            assertNotNull("sprites[" + slot + "]", GameCanvas.sprites[slot]);
        }
        for (int panel = 0; panel < GameCanvas.screenSprites.length; panel++) {
            assertNotNull(GameCanvas.screenSprites[panel][0]);
        }
        assertNotNull(GameCanvas.messages[GameCanvas.panelSpecs[2][0]]);
    }

    @Test
    public void newGameStepsFillTheWorldLevelAndMap() {
        // Level 10 is in world 2, so step 12 loads terrain slots 0 to 9 and levelData[2].
        Phone.startLevel(10);
        for (int slot = 0; slot < 10; slot++) {
            assertNotNull("terrainSprites[" + slot + "]", GameCanvas.terrainSprites[slot]);
        }
        // world 2's enemies, types 12 to 15
        for (int type = 12; type <= 15; type++) {
            // Columns 3 and 4 of each type are indices into enemySprites, and both must be loaded.
            assertNotNull(GameCanvas.enemySprites[Enemy.enemyTypes[type][3]]);
            assertNotNull(GameCanvas.enemySprites[Enemy.enemyTypes[type][4]]);
        }
        assertNotNull(GameCanvas.levelData[2]);
        assertEquals(3, GameCanvas.startX);
        assertEquals(232, GameCanvas.tileMap[19][GameCanvas.startX][2]);
    }

    @Test
    public void menuSongPlays() throws Exception {
        Phone.toMenu();
        // currentPlayer is private, so it is read by reflection on each poll until a started
        // Player appears or five seconds pass.
        Field current = MidiPlayer.class.getDeclaredField("currentPlayer");
        current.setAccessible(true);
        Phone.waitFor(() -> {
            try {
                Player player = (Player) current.get(null);
                return player != null && player.getState() == Player.STARTED;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }, 5000);
    }
}
