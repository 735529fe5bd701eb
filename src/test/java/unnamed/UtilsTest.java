/*
 * Exercises GameCanvas save records, key polling in Utils and the score text, after a one-time
 * setup that starts the phone and opens the menu. Each test pauses the phone before changing
 * shared static state and resumes it in finally, after putting back the fields it set so that
 * later tests see the menu state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class UtilsTest {

    @BeforeClass
    public static void menu() {
        Phone.start();
        Phone.toMenu();
    }

    @Test
    public void savedRecordReadsBack() {
        Phone.pause();
        // This copy lets the finally block put the high score table back.
        int[] scores = GameCanvas.highScores.clone();
        try {
            GameCanvas.saveFlags[1][0] = 0;
            GameCanvas.highScores[0] = 70000;
            GameCanvas.highScores[1] = 300;
            GameCanvas.unlockedLevel = 12;
            GameCanvas.level = 12;
            GameCanvas.savedScore = 4321;
            // The values set next differ from the ones written, so each assert below shows that
            // loadRecord read them back from the record.
            GameCanvas.saveRecord();
            GameCanvas.saveFlags[1][0] = 1;
            GameCanvas.highScores[0] = 0;
            GameCanvas.unlockedLevel = 0;
            GameCanvas.level = 0;
            GameCanvas.savedScore = 0;
            GameCanvas.loadRecord();
            assertEquals(0, GameCanvas.saveFlags[1][0]);
            assertEquals(70000, GameCanvas.highScores[0]);
            assertEquals(300, GameCanvas.highScores[1]);
            assertEquals(12, GameCanvas.unlockedLevel);
            assertEquals(12, GameCanvas.level);
            // loadRecord puts the saved 4321 into score.
            assertEquals(4321, GameCanvas.score);
            // saving again without playing keeps the saved game's score
            GameCanvas.saveRecord();
            GameCanvas.loadRecord();
            assertEquals(4321, GameCanvas.score);
        } finally {
            System.arraycopy(scores, 0, GameCanvas.highScores, 0, scores.length);
            GameCanvas.unlockedLevel = 0;
            GameCanvas.level = 0;
            GameCanvas.saveFlags[1][0] = 1;
            GameCanvas.hasSave = false;
            Phone.resume();
        }
    }

    @Test
    public void keysBecomeTheBitsAFrameActsOn() {
        Phone.pause();
        try {
            // a tap between two frames counts once
            Phone.canvas.keyPressed(Phone.RIGHT);
            Phone.canvas.keyReleased(Phone.RIGHT);
            Utils.pollKeys();
            assertEquals(0x8, Utils.keyBits);
            Utils.pollKeys();
            assertEquals(0, Utils.keyBits);
            // a held key counts every frame until it is released
            Phone.canvas.keyPressed('2');
            Utils.pollKeys();
            Utils.pollKeys();
            assertEquals(0x40, Utils.keyBits);
            Phone.canvas.keyReleased('2');
            Utils.pollKeys();
            assertEquals(0, Utils.keyBits);
            // The right soft key maps to bit 0x40000, well above the direction and digit bits.
            Phone.canvas.keyPressed(Phone.RIGHT_SOFT);
            Utils.pollKeys();
            assertEquals(0x40000, Utils.keyBits);
            Phone.canvas.keyReleased(Phone.RIGHT_SOFT);
            // This last poll after the release clears the bit, so later tests start with no key
            // held.
            Utils.pollKeys();
        } finally {
            Phone.resume();
        }
    }

    @Test
    public void scoreIsWrittenIntoScoreText() {
        Phone.pause();
        try {
            GameCanvas.score = 0;
            GameCanvas.addScore(1234);
            // The score text is zero-padded to six digits.
            assertEquals("001234", GameCanvas.scoreText.toString());
            // 1234 plus 999999 is 1001233, which needs seven digits; the text shows 999999
            // instead.
            GameCanvas.addScore(999999);
            assertEquals("999999", GameCanvas.scoreText.toString());
        } finally {
            GameCanvas.score = 0;
            Phone.resume();
        }
    }
}
