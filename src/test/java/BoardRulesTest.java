/*
 * Checks the board's rules by starting a new game, pausing the canvas so frames run only when a
 * test calls updateState itself, and then driving the game's methods and fields by name through
 * Phone. Most tests lay a fixed 4x4 board of kinds 0 and 1 with lay, trigger one rule, read the
 * result as a picture from broken, and run settle until the board's phase is back to 0. Each test
 * gets its own fresh start and ends it in close, so nothing carries between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The board's rules, played on level 1's board with the game's loop held, one frame a call. */
public class BoardRulesTest {
    Phone phone;
    Object game;

    @Before
    public void board() throws Exception {
        // A fresh start deletes the record store, so each test begins with default high scores and
        // no saved game.
        phone = Phone.toMenu(true);
        phone.newGame();
        // Pausing once newGame has waited for a still board halts the loop's frames, so settle and
        // direct updateState calls are the only frames that run.
        Phone.set(phone.canvas, "paused", true);
        Thread.sleep(300);
        game = phone.game;
    }

    @After
    public void close() throws Exception {
        phone.stop();
    }

    /** Lays the pieces of the 4x4 board, kinds by row and column, on whole tiles. */
    void lay(int[][] kinds) throws Exception {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                // Piece kinds live in tileFlags, indexed by the piece id that tileIndex holds for
                // the cell, not by row and column.
                Array.setByte(Phone.get(game, "tileFlags"), id(r, c), (byte) kinds[r][c]);
                // State 3 marks a whole tile; broken reports only state 2, so a freshly laid board
                // pictures as all dots.
                Array.setByte(Array.get(Phone.get(game, "tileState"), r), c, (byte) 3);
            }
        }
    }

    int id(int r, int c) throws Exception {
        return Phone.at(Phone.get(game, "tileIndex"), r, c);
    }

    int tile(int r, int c) throws Exception {
        return Phone.at(Phone.get(game, "tileState"), r, c);
    }

    int num(String name) throws Exception {
        return phone.num(game, name);
    }

    /** Runs frames until the board is still again. */
    void settle() throws Exception {
        // The 200-frame cap turns a phase that never returns to 0 into an assertion failure
        // instead of a hung test.
        for (int i = 0; i < 200 && num("phase") != 0; i++) {
            Phone.call(game, "updateState");
        }
        assertEquals(0, num("phase"));
    }

    /** The tiles that a move has started to break, as a 4x4 picture. */
    String broken() throws Exception {
        StringBuilder s = new StringBuilder();
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                // One character per cell, each row ending in '/': a board where only row 1, column
                // 0 is breaking reads "..../x.../..../..../".
                s.append(tile(r, c) == 2 ? 'x' : '.');
            }
            s.append('/');
        }
        return s.toString();
    }

    static final int[][] LINE = {{0, 1, 0, 1}, {1, 0, 1, 0}, {0, 1, 0, 1}, {0, 0, 1, 1}};

    @Test
    public void chainClearsItsLineScoresWhatThePopupShowsAndRefills() throws Exception {
        lay(LINE);
        Phone.call(game, "chainTiles", (byte) 1, (byte) 0);
        assertEquals("..../x.../..../..../", broken());
        assertEquals(1, num("pendingBonus"));
        String popup = ((String[]) Phone.get(game, "popupTexts"))[0];
        // The popup's first text is 3*5 + 4*50 = 215, the same figure pendingScore holds after
        // settling, so what is shown matches what is scored.
        assertEquals(String.valueOf(3 * 5 + 4 * 50), popup);
        settle();
        assertEquals(215, num("pendingScore"));
        // After settling, all four cells of column 0 are in state 0, yet every cell holds a piece
        // id again and (1,1) is still whole.
        for (int r = 0; r < 4; r++) {
            assertEquals(0, tile(r, 0));
            for (int c = 0; c < 4; c++) {
                assertTrue(id(r, c) != -1);
            }
        }
        assertEquals(3, tile(1, 1));
    }

    @Test
    public void selectPlaysTheSpecialTheChainOrOnlyTheSelection() throws Exception {
        lay(LINE);
        Object canvas = phone.type("GameCanvas");
        // lastKey is set through the GameCanvas class, so it is a static field that handlePlayKeys
        // reads without any key event.
        Phone.set(canvas, "lastKey", Phone.SELECT);
        Phone.set(game, "cursorRow", (byte) 0);
        Phone.call(game, "handlePlayKeys");
        // Select moves phase to 2, but nothing is scored or pictured as breaking yet.
        assertEquals(2, num("phase"));
        assertEquals(0, num("pendingScore"));
        assertEquals("..../..../..../..../", broken());
        settle();
        // Turning the piece at (0,0) into kind 11 makes the same select break all of row 0, the
        // shape that kind shows in the next test.
        Array.setByte(Phone.get(game, "tileFlags"), id(0, 0), (byte) 11);
        Phone.call(game, "handlePlayKeys");
        assertEquals("xxxx/..../..../..../", broken());
    }

    @Test
    public void specialPiecesBreakTheirOwnShapes() throws Exception {
        String[] shapes = {"x.../..../..../..../", "xxx./xxx./xxx./..../", "x.../x.../x.../x.../", "xxxx/..../..../..../"};
        for (int kind = 8; kind <= 11; kind++) {
            // Kind 9 goes at (1,1) so its 3x3 shape, rows and columns 0 to 2, lies wholly on the
            // board.
            int at = kind == 9 ? 1 : 0;
            lay(LINE);
            Array.setByte(Phone.get(game, "tileFlags"), id(at, at), (byte) kind);
            // timeLeft is reset to 80 for every kind: kind 8 raises it by 10 to 90, the other
            // kinds leave it as it is.
            Phone.set(game, "timeLeft", 80);
            Phone.call(game, "activateTile", (byte) at, (byte) at);
            assertEquals("kind " + kind, shapes[kind - 8], broken());
            assertEquals(kind == 8 ? 90 : 80, num("timeLeft"));
            settle();
        }
    }

    @Test
    public void colourPieceBreaksEveryPieceOfOneKind() throws Exception {
        lay(LINE);
        Array.setByte(Phone.get(game, "tileFlags"), id(3, 3), (byte) 12);
        Phone.call(game, "activateTile", (byte) 3, (byte) 3);
        // The picture of every kind-0 cell or of every kind-1 cell, both including (3,3) where the
        // colour piece sits; either is accepted, since the test does not fix which kind is picked.
        String kind0 = "x.x./.x.x/x.x./xx.x/";
        String kind1 = ".x.x/x.x./.x.x/..xx/";
        String shown = broken();
        assertTrue(shown, shown.equals(kind0) || shown.equals(kind1));
    }

    @Test
    public void fullBonusMeterRefillsWithASpecialPiece() throws Exception {
        lay(LINE);
        Phone.set(game, "pendingBonus", 5);
        for (int c = 0; c < 2; c++) {
            // Cells (0,0) and (0,1) are emptied by giving their pieces type 19 and writing -1 into
            // the index grid, the value id reads for an empty cell.
            Array.setByte(Phone.get(game, "tileType"), id(0, c), (byte) 19);
            Array.setByte(Array.get(Phone.get(game, "tileIndex"), 0), c, (byte) -1);
        }
        // a generator that answers 0 first: the refill's last empty cell takes the special piece
        for (String rng : new String[] {"rngW", "rngX", "rngY"}) {
            Phone.set(phone.canvas, rng, 0);
        }
        Phone.set(phone.canvas, "rngZ", 2);
        Phone.call(game, "refillBoard");
        assertTrue(id(0, 0) != -1);
        assertEquals(8, Phone.at(Phone.get(game, "tileFlags"), id(0, 1)));
        // world 1's meter holds 5: it empties and starts again from the +30 s piece
        assertEquals(0, num("comboCount"));
        assertEquals(0, num("pendingBonus"));
    }

    @Test
    public void timeOutCostsALifeUnlessTheBoardIsDone() throws Exception {
        Phone.set(game, "timeLeft", -1);
        // With timeLeft below zero one frame ends the level in state 6 and takes one of the three
        // lives a new game starts with.
        Phone.call(game, "updateState");
        assertEquals(6, phone.state());
        assertEquals(2, num("livesLeft"));
        Phone.set(game, "livesLeft", (byte) 0);
        // Zeroing livesLeft and reloading with mask 2 gives back 2, so the time-out wrote the
        // reduced count to the record store.
        Phone.call(phone.canvas, "loadState", (byte) 2);
        assertEquals(2, num("livesLeft"));

        Phone.set(game, "state", (byte) 2);
        for (int r = 0; r < 4; r++) {
            // Every row becomes seven zero bytes, so no cell is whole; with timeLeft still -1 the
            // frame keeps state 2 and costs no life.
            Array.set(Phone.get(game, "tileState"), r, new byte[7]);
        }
        Phone.call(game, "updateState");
        assertEquals(2, phone.state());
        assertEquals(2, num("livesLeft"));
    }

    @Test
    public void demoTimeOutEndsWithoutTouchingTheSavedGame() throws Exception {
        Phone.set(game, "demoMode", true);
        Phone.set(game, "totalScore", 999L);
        Phone.set(game, "timeLeft", -1);
        // In demo mode the same time-out ends in state 10 with lives untouched, drops the 999
        // points instead of entering them, and leaves the default high scores.
        Phone.call(game, "updateState");
        assertEquals(10, phone.state());
        assertEquals(3, num("livesLeft"));
        assertEquals(0, num("totalScore"));
        assertArrayEquals(new int[] {250, 200, 150, 100, 50}, (int[]) Phone.get(game, "highScores"));
    }

    @Test
    public void worldsOpenWithTheirIntroAndTheTwelfthLevelWins() throws Exception {
        // Index 3 opens world 1, so it shows an intro in state 7 whose text comes from string 40.
        Phone.call(game, "loadLevel", (byte) 3);
        assertEquals(7, phone.state());
        assertEquals(1, num("world"));
        // Only the first 20 characters are compared because textLines holds the text wrapped into
        // lines, joined back here with spaces.
        assertEquals(phone.text(40).substring(0, 20), String.join(" ", (String[]) Phone.get(game, "textLines")).substring(0, 20));
        Phone.set(game, "state", (byte) 2);
        // Index 4 is in the same world, so it goes straight to play in state 2.
        Phone.call(game, "loadLevel", (byte) 4);
        assertEquals(2, phone.state());
        Phone.call(game, "loadLevel", (byte) 11);
        // Finishing index 11, the twelfth level, gives state 5 and moves level to 12; loading 12
        // then gives state 9 with string 73 as its message.
        Phone.call(game, "finishLevel");
        assertEquals(5, phone.state());
        assertEquals(12, num("level"));
        Phone.call(game, "loadLevel", (byte) 12);
        assertEquals(9, phone.state());
        assertEquals(phone.text(73), Phone.get(game, "message"));
    }

    @Test
    public void gameOverScoreEnteringNoHighScoreLeavesThemAsTheyWere() throws Exception {
        int[] scores = {250, 200, 150, 100, 50};
        // 200 only equals an existing entry and 10 is below all five, so neither changes the table
        // and newHighScoreIndex stays -1.
        for (long score : new long[] {200, 10}) {
            Phone.set(game, "totalScore", score);
            Phone.call(game, "enterState", (byte) 10);
            assertArrayEquals(scores, (int[]) Phone.get(game, "highScores"));
            assertEquals(-1, num("newHighScoreIndex"));
        }
        Phone.set(game, "totalScore", 1000L);
        Phone.call(game, "enterState", (byte) 10);
        // 1000 goes in at the top and pushes the lowest, 50, out; entering state 10 also resets
        // level to 0 and lives to 3.
        assertArrayEquals(new int[] {1000, 250, 200, 150, 100}, (int[]) Phone.get(game, "highScores"));
        assertEquals(0, num("newHighScoreIndex"));
        assertEquals(0, num("level"));
        assertEquals(3, num("livesLeft"));
    }

    @Test
    public void scoreScreenCountsEachDigitTowardItsValue() throws Exception {
        Class<?> type = phone.type("TileGame");
        long shown = 0;
        int steps = 0;
        // Each addCarry call returns the shown value one step closer to the target; the 100-step
        // cap stops a loop that never arrives.
        for (; shown != 445 && steps < 100; steps++) {
            shown = (Long) Phone.call(type, "addCarry", 445L, shown);
        }
        // Thirteen steps from 0 to 445 matches 4 + 4 + 5, one step per unit of each digit.
        assertEquals(13, steps);
        for (steps = 0; shown != 3 && steps < 100; steps++) {
            shown = (Long) Phone.call(type, "addCarry", 3L, shown);
        }
        assertEquals(3, shown);
        // Counting down from 445 to 3 arrives too, well inside 20 steps.
        assertTrue(steps < 20);
    }
}
