/*
 * Drives the main menu of the running MIDlet: starting a new game from it, toggling an option and
 * back, keeping the cursor in view while scrolling up, and loading and drawing every panel and
 * level hint while checking the # tags in their messages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    // the commands handleCommand runs
    private static final String COMMANDS = ",1,2,3,5,8,9,11,12,13,14,15,16,17,18,19,20,21,22,23,";

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Reads a private int of the current TextPanel by reflection.
     */
    private static int field(String name) throws Exception {
        Field f = TextPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(GameCanvas.screen);
    }

    @Test
    public void newGameEntryStartsALevel() {
        Phone.toMenu();
        if (GameCanvas.levelFlags[0] == 1) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        if (GameCanvas.state == 2 && GameCanvas.screen.index == 11) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> GameCanvas.state == 3, 5000);
    }

    @Test
    public void optionChangesItsValueAndShownText() {
        Phone.toMenu();
        Phone.pause();
        GameCanvas.handleCommand(1, 3);
        // The drawing made before the change is kept to compare with the drawing after it.
        int[] on = Phone.draw();
        Phone.resume();
        Phone.press(Phone.FIRE);
        Phone.pause();
        try {
            assertEquals(0, GameCanvas.saveFlags[0][0]);
            assertFalse(MidiPlayer.enabled);
            assertFalse(Arrays.equals(on, Phone.draw()));
        } finally {
            Phone.resume();
        }
        // The second FIRE switches the option back, leaving saveFlags[0][0] at 1 and music enabled
        // for later tests.
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.saveFlags[0][0]);
        assertTrue(MidiPlayer.enabled);
    }

    @Test
    public void cursorStaysInViewGoingUp() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.UP);
        int lines = field("visibleLines");
        int view = field("firstVisibleLine");
        // One UP from the top must move the cursor below the first page, so the view has already
        // scrolled.
        assertTrue("the menu is longer than its panel", view > 0);
        for (int cursor = field("cursorLine"); cursor > 0; cursor--) {
            Phone.press(Phone.UP);
            int line = field("cursorLine");
            assertEquals(cursor - 1, line);
            // The view moves up only when the cursor goes above it: with the view at 3 and the
            // cursor going from 3 to 2, the view becomes min(3, 2) = 2.
            assertEquals(Math.min(view, line), field("firstVisibleLine"));
            view = field("firstVisibleLine");
            assertTrue(line >= view && line < view + lines);
        }
    }

    @Test
    public void everyPanelAndMessageParses() {
        Phone.toMenu();
        Phone.pause();
        int hint = GameCanvas.panelSpecs[9][0];
        try {
            GameCanvas.messages[9] = new StringBuffer("HIGH SCORES\n\n000000");
            for (int row = 0; row < GameCanvas.panelSpecs.length; row++) {
                GameCanvas.screen.load(row);
                Phone.draw();
                assertTags(GameCanvas.messages[GameCanvas.panelSpecs[row][0]]);
            }
            for (int level : new int[]{0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}) {
                // Each level's hint is message 40 + level, placed in panel 9's message slot so
                // that load(9) shows it.
                GameCanvas.panelSpecs[9][0] = 40 + level;
                assertTags(GameCanvas.messages[40 + level]);
                GameCanvas.screen.load(9);
                Phone.draw();
                // the next page
                GameCanvas.screen.load(-1);
                Phone.draw();
            }
        } finally {
            GameCanvas.panelSpecs[9][0] = hint;
            // Command 19 returns to the menu, as in Phone.toMenu.
            GameCanvas.handleCommand(19, 0);
            Phone.resume();
        }
    }

    private static void assertTags(StringBuffer text) {
        // Each tag is #, a type letter and seven digits; in #A0190000 the type is A, so 019 = 19
        // must be listed in COMMANDS.
        for (int i = text.toString().indexOf('#'); i >= 0; i = text.toString().indexOf('#', i + 1)) {
            char type = text.charAt(i + 1);
            assertTrue(text.toString(), "AHOPW".indexOf(type) >= 0);
            String digits = text.substring(i + 2, i + 9);
            assertTrue(text.toString(), digits.matches("[0-9]{7}"));
            if (type == 'A' || type == 'H') {
                assertTrue(digits, COMMANDS.contains("," + Integer.parseInt(digits.substring(0, 3)) + ","));
            }
        }
    }
}
