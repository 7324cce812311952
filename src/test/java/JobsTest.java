/*
 * Plays each of the game's jobs end to end inside the emulator, pressing keys through Phone and
 * waiting on the game's state number, the menu's id and fields read by name. Tests start with a
 * deleted record store unless they check that something survives a restart; those stop the game
 * and start it again with fresh set to false, so the second run reads what the first one wrote.
 * Every press waits until the loop has taken the key, so an assertion right after it sees its
 * effect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played through its keys from the job's start to its result. */
public class JobsTest {
    /**
     * Stays null when a test fails before starting the game, which close checks before stopping.
     */
    Phone phone;

    @After
    public void close() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsSplashLoadingAndMainMenu() throws Exception {
        // Starts without going through the menu, so the splash in state 0 can be checked.
        phone = Phone.start(true);
        assertEquals(0, phone.state());
        assertEquals("1.0.0", Phone.get(phone.canvas, "version"));
        assertTrue((Boolean) Phone.get(phone.midlet, "wapEnabled"));
        // Two selects leave state 0 for state 1, where loading runs until stateTimer reaches 7.
        phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(1, phone.state());
        Phone.until("loading done", () -> phone.num(phone.game, "stateTimer") == 7);
        // One more select opens the main menu, menu 1, with its cursor on string 19.
        phone.press(Phone.SELECT);
        assertEquals(3, phone.state());
        assertEquals(1, phone.menuId());
        assertEquals(phone.text(19), phone.item());
    }

    @Test
    public void menusLeadToHelpAndAboutPagesAndBack() throws Exception {
        phone = Phone.toMenu(true);
        // String 6 opens menu 4; its second item opens menu 15, and the right soft key returns to
        // menu 4 with the cursor on string 49.
        phone.choose(phone.text(6));
        assertEquals(4, phone.menuId());
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(15, phone.menuId());
        assertEquals(phone.text(50), phone.item());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, phone.menuId());
        assertEquals(phone.text(49), phone.item());
        // Clear goes back one more level, to the main menu.
        phone.press(Phone.CLEAR);
        assertEquals(1, phone.menuId());
        phone.choose(phone.text(7));
        assertEquals(11, phone.menuId());
        assertTrue(phone.item().contains("Version 1.0.0"));
        // The About page carries the version number with no '#' characters left in its text.
        assertFalse(phone.item().contains("#"));
    }

    @Test
    public void newGameStartsLevelOneWithThreeLives() throws Exception {
        phone = Phone.toMenu(true);
        phone.choose(phone.text(38));
        // With a fresh record store the new-game choice goes straight to the intro in state 7;
        // Phone.newGame also handles menu 18 on the way.
        phone.waitState(7);
        // Only the first ten characters are compared, since textLines holds the intro wrapped into
        // lines.
        assertEquals(phone.text(39).substring(0, 10), ((String[]) Phone.get(phone.game, "textLines"))[0].substring(0, 10));
        assertEquals(3, phone.num(phone.game, "livesLeft"));
        assertEquals(0, phone.num(phone.game, "totalScore"));
        phone.press(Phone.SELECT);
        assertEquals(2, phone.state());
        // level counts from 0, so 0 is level 1, played on 4 columns.
        assertEquals(0, phone.num(phone.game, "level"));
        assertEquals(4, phone.num(phone.game, "columns"));
    }

    @Test
    public void playingBreaksTilesAndTheLastOneEndsTheLevel() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        // matchCell picks a cell whose piece has a matching neighbour and has flag bit 8 clear.
        int[] cell = phone.matchCell();
        Object states = Phone.get(phone.game, "tileState");
        // Every other cell is put in state 0, so breaking the chosen one leaves nothing whole and
        // ends the level.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                if (r != cell[0] || c != cell[1]) {
                    java.lang.reflect.Array.setByte(java.lang.reflect.Array.get(states, r), c, (byte) 0);
                }
            }
        }
        phone.moveTo(cell[0], cell[1]);
        phone.press(Phone.SELECT);
        // The score is pending as soon as select is taken, before the result screen in state 5.
        assertTrue(phone.num(phone.game, "pendingScore") > 0);
        phone.waitState(5);
        Phone.until("score counted", () -> (Boolean) Phone.get(phone.game, "resultReady"));
        // Once the count-up is done, row 5, column 1 of scoreTable shows the same total as
        // totalScore.
        assertEquals(phone.num(phone.game, "totalScore"), Phone.at(Phone.get(phone.game, "scoreTable"), 5, 1));
        phone.press(Phone.SELECT);
        assertEquals(2, phone.state());
        assertEquals(1, phone.num(phone.game, "level"));
        // Select on the result screen starts level index 1, played on 5 columns.
        assertEquals(5, phone.num(phone.game, "columns"));
    }

    @Test
    public void continueResumesTheSavedLevelAfterARestart() throws Exception {
        phone = Phone.toMenu(true);
        // On a fresh store the cursor does not rest on the continue item, string 2.
        assertNotEquals(phone.text(2), phone.item());
        phone.newGame();
        // The *220 code ends the level at once, reaching state 5 as a real win would.
        phone.dial("*220");
        phone.waitState(5);
        int score = phone.num(phone.game, "totalScore");
        phone.stop();
        // Restarting with fresh false keeps the record store, so Continue resumes level index 1
        // with three lives and the same total.
        phone = Phone.toMenu(false);
        phone.choose(phone.text(2));
        Phone.until("level 2's board", () -> phone.num(phone.game, "columns") == 5);
        assertEquals(1, phone.num(phone.game, "level"));
        assertEquals(3, phone.num(phone.game, "livesLeft"));
        assertEquals(score, phone.num(phone.game, "totalScore"));
        assertEquals(5, phone.num(phone.game, "columns"));
    }

    @Test
    public void gameOverScoreEntersTheHighScores() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        Phone.set(phone.game, "totalScore", 175L);
        Phone.set(phone.game, "livesLeft", (byte) 1);
        Phone.set(phone.game, "timeLeft", -1);
        // A time-out with one life left ends the game; the loop is not paused here, so it reaches
        // state 10 by itself.
        phone.waitState(10);
        phone.press(Phone.SELECT);
        assertEquals(14, phone.menuId());
        // 175 lies between 200 and 150, so it takes index 2 of the high-score table.
        assertEquals(2, phone.num(phone.game, "newHighScoreIndex"));
        phone.press(Phone.LEFT_SOFT);
        // The left soft key leaves the entry and clears newHighScoreIndex; after the restart the
        // table still holds 175, with 50 gone.
        assertEquals(-1, phone.num(phone.game, "newHighScoreIndex"));
        phone.stop();
        phone = Phone.toMenu(false);
        assertArrayEquals(new int[] {250, 200, 175, 150, 100}, (int[]) Phone.get(phone.game, "highScores"));
    }

    @Test
    public void soundOptionTogglesAndIsKeptAfterARestart() throws Exception {
        phone = Phone.toMenu(true);
        // soundFlag is read before and after, so the test works whichever way the option started.
        boolean before = (Boolean) Phone.get(phone.canvas, "soundFlag");
        phone.choose(phone.text(3));
        phone.press(Phone.SELECT);
        assertEquals(!before, Phone.get(phone.canvas, "soundFlag"));
        // The option's item at index 8 swaps its flag between 8 and 16 with the setting.
        assertEquals(before ? 16 : 8, Phone.at(Phone.get(phone.menu, "itemFlags"), 8));
        phone.stop();
        phone = Phone.toMenu(false);
        assertEquals(!before, Phone.get(phone.canvas, "soundFlag"));
    }

    @Test
    public void demoGameEndsOnItsOwnScoreScreenAndKeepsTheSavedGame() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        phone.dial("*220");
        phone.waitState(5);
        phone.press(Phone.RIGHT_SOFT);
        // Leaving the finished level through the in-game menu and its confirmation returns to the
        // main menu with a saved game at level index 1.
        phone.choose(phone.text(12));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.menuId());
        // String 1 starts the demo, which plays its own board until *220 ends it.
        phone.choose(phone.text(1));
        Phone.until("demo", () -> (Boolean) Phone.get(phone.game, "demoMode"));
        phone.waitBoard();
        phone.dial("*220");
        phone.waitState(5);
        // The demo's score screen has 4 rows.
        assertEquals(4, phone.num(phone.game, "scoreRows"));
        Phone.until("score counted", () -> (Boolean) Phone.get(phone.game, "resultReady"));
        phone.press(Phone.SELECT);
        assertEquals(3, phone.state());
        assertEquals(1, phone.menuId());
        // Back at the main menu the level is still the saved one, and Continue plays it.
        assertEquals(1, phone.num(phone.game, "level"));
        phone.choose(phone.text(2));
        phone.waitState(2);
        assertEquals(1, phone.num(phone.game, "level"));
    }

    @Test
    public void tutorialPageIsClearedAndLeft() throws Exception {
        phone = Phone.toMenu(true);
        // String 19 opens the tutorial in state 8; the left soft key turns to page 1.
        phone.choose(phone.text(19));
        phone.waitState(8);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.num(phone.game, "levelIndex"));
        // Moving to the page's goal cell and selecting it shows the hint that begins "Well done!".
        phone.moveTo(phone.num(phone.game, "goalRow"), phone.num(phone.game, "goalCol"));
        phone.waitBoard();
        phone.press(Phone.SELECT);
        Phone.until("hint shown", () -> (Boolean) Phone.get(phone.game, "hintVisible"));
        assertTrue(String.join(" ", (String[]) Phone.get(phone.game, "textLines")).startsWith("Well done!"));
        // The right soft key first goes back to page 0, and a second press leaves to the menu in
        // state 3.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.num(phone.game, "levelIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
    }

    @Test
    public void inGameMenuResumesOrGoesBackToTheMainMenu() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        // In play the right soft key opens menu 2 in state 3; select on its first item resumes
        // play.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.state());
        assertEquals(2, phone.menuId());
        phone.press(Phone.SELECT);
        phone.waitState(2);
        phone.press(Phone.RIGHT_SOFT);
        // String 12 asks for confirmation in menu 13, and the left soft key confirms it, returning
        // to the main menu.
        phone.choose(phone.text(12));
        assertEquals(13, phone.menuId());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.menuId());
        assertEquals(3, phone.state());
    }

    @Test
    public void hiddenGamePausesUntilSelect() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        // hideNotify, which the host calls when the screen is hidden, pauses the canvas, so
        // timeLeft does not move over a second and a half.
        Phone.call(phone.canvas, "hideNotify");
        assertTrue((Boolean) Phone.get(phone.canvas, "paused"));
        int time = phone.num(phone.game, "timeLeft");
        Thread.sleep(1500);
        assertEquals(time, phone.num(phone.game, "timeLeft"));
        // The left soft key resumes play.
        phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) Phone.get(phone.canvas, "paused"));
        assertEquals(2, phone.state());
    }

    @Test
    public void cheatCodesSkipFinishAndShowTheDebugLine() throws Exception {
        phone = Phone.toMenu(true);
        phone.newGame();
        // *110 skips to level index 1, *440 turns on debug mode and *220 finishes the level.
        phone.dial("*110");
        assertEquals(1, phone.num(phone.game, "level"));
        phone.dial("*440");
        assertTrue((Boolean) Phone.get(phone.game, "debugMode"));
        phone.dial("*220");
        phone.waitState(5);
    }

    @Test
    public void moreGamesClosesTheGame() throws Exception {
        phone = Phone.toMenu(true);
        // String 87 opens menu 19, whose left soft key closes the game, so the current MIDlet
        // changes.
        phone.choose(phone.text(87));
        assertEquals(19, phone.menuId());
        phone.press(Phone.LEFT_SOFT);
        Phone.until("closed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        phone = Phone.toMenu(true);
        phone.choose(phone.text(9));
        assertEquals(12, phone.menuId());
        phone.press(Phone.LEFT_SOFT);
        // Exit's confirmation sets the canvas's finished flag, which ends the loop and the MIDlet;
        // close then finds it gone and does nothing.
        assertTrue((Boolean) Phone.get(phone.canvas, "finished"));
        Phone.until("closed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
