/*
 * Tests the pieces the jobs are built from, each starting at the main menu with a fresh record
 * store: what saveState and loadState write and read under a mask, the menu stack's limit, the
 * menu cursor, wrapText, SpriteFrames' frame layout and leaving the tutorial. Tests that change
 * fields pause the canvas first, so the loop cannot change what they check.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The parts the jobs rest on: the save record, the menus, text wrapping, sprite frames, the tutorial's pages. */
public class PartsRulesTest {
    Phone phone;

    @Before
    public void menu() throws Exception {
        phone = Phone.toMenu(true);
    }

    @After
    public void close() throws Exception {
        phone.stop();
    }

    @Test
    public void saveRecordWritesOnlyWhatItsMaskNames() throws Exception {
        Object game = phone.game;
        Class<?> canvas = phone.type("GameCanvas");
        Phone.set(phone.canvas, "paused", true);
        Phone.set(canvas, "soundFlag", true);
        Phone.set(game, "livesLeft", (byte) 2);
        Phone.set(game, "level", (byte) 5);
        Phone.set(game, "totalScore", 0x01020304L);
        Phone.set(game, "highScores", new int[] {9, 8, 7, 6, 5});
        // Saving with mask 2 writes lives, level and score only.
        Phone.call(phone.canvas, "saveState", (byte) 2);
        Phone.set(game, "livesLeft", (byte) 0);
        Phone.set(game, "level", (byte) 0);
        Phone.set(game, "totalScore", 0L);
        // Loading with mask 7 returns true and restores lives, level and score, while high scores
        // and sound come back as the record held them before this save: the defaults, and off.
        assertTrue((Boolean) Phone.call(phone.canvas, "loadState", (byte) 7));
        assertEquals(2, phone.num(game, "livesLeft"));
        assertEquals(5, phone.num(game, "level"));
        assertEquals(0x01020304L, Phone.get(game, "totalScore"));
        assertArrayEquals(new int[] {250, 200, 150, 100, 50}, (int[]) Phone.get(game, "highScores"));
        assertFalse((Boolean) Phone.get(canvas, "soundFlag"));

        RecordStore store = RecordStore.openRecordStore("winni", false);
        // Overwriting record 1 with five zero bytes makes loadState report failure.
        store.setRecord(1, new byte[5], 0, 5);
        store.closeRecordStore();
        assertFalse((Boolean) Phone.call(phone.canvas, "loadState", (byte) 7));
    }

    @Test
    public void menuStackHoldsFiveMenusAndPopsThemInTurn() throws Exception {
        Phone.set(phone.canvas, "paused", true);
        for (int id = 3; id <= 8; id++) {
            // Six pushes: the stack keeps only five ids, the first being the main menu, and once
            // it is full the push of 8 leaves menu 7 current.
            Phone.call(phone.menu, "pushState", (byte) id, (byte) 1);
        }
        assertArrayEquals(new int[] {1, 3, 4, 5, 6}, (int[]) Phone.get(phone.menu, "stackIds"));
        assertEquals(7, phone.menuId());
        for (int id : new int[] {6, 5, 4, 3, 1}) {
            assertTrue((Boolean) Phone.call(phone.menu, "popState"));
            assertEquals(id, phone.menuId());
        }
        // With the main menu popped back to, popState reports false.
        assertFalse((Boolean) Phone.call(phone.menu, "popState"));
    }

    @Test
    public void cursorSkipsGreyedAndHiddenItemsAndIgnoresSideKeys() throws Exception {
        // Flag 2 on item 17 of menu 1 makes DOWN from string 38 land on string 20.
        Phone.call(phone.menu, "setFlag", 1, 17, 2);
        phone.find(phone.text(38));
        phone.press(Phone.DOWN);
        assertEquals(phone.text(20), phone.item());
        // UP goes back to string 38, while LEFT and RIGHT change neither the item, the menu nor
        // the state.
        phone.press(Phone.UP, Phone.LEFT, Phone.RIGHT);
        assertEquals(phone.text(38), phone.item());
        assertEquals(1, phone.menuId());
        assertEquals(3, phone.state());
        phone.choose(phone.text(6));
        // After Clear, DOWN lands on string 7, and two more DOWNs reach string 19, the item the
        // main menu opens on.
        phone.press(Phone.CLEAR, Phone.DOWN);
        assertEquals(phone.text(7), phone.item());
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(phone.text(19), phone.item());
    }

    @Test
    public void textWrapsAtSpacesWithinTheWidthAndAtLineBreaks() throws Exception {
        Font font = (Font) Phone.get(phone.game, "textFont");
        String[] lines = (String[]) Phone.call(phone.type("GameCanvas"), "wrapText", "aaa bbb ccc\nddd", font,
                font.stringWidth("aaa bbb") + 2);
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "ddd"}, lines);
    }

    @Test
    public void spriteFramesPlaceUniqueFramesSideBySideAndReuseThemForDuplicates() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 15-by-3 PNG is followed in the same stream by the frame data, and its byte count
        // is passed to the constructor with the stream.
        ImageIO.write(new BufferedImage(15, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(png.toByteArray());
        data.write(new byte[] {'A', 0, 0, 0, 0, 5, 9, 7});
        data.write(new byte[10]);
        data.write(new byte[] {4, 6, 4, 5, 6, 3, 3, 3, 3, 3, 0, 1, 0, 3, 1, 0, 0, 0, 0, 0});
        Object sprite = phone.type("SpriteFrames").getConstructor(InputStream.class, int.class)
                .newInstance(new ByteArrayInputStream(data.toByteArray()), png.size());
        // Unique frames sit side by side across the 15-pixel strip at 0, 4 and 10, while the third
        // and fifth frames reuse offsets 0 and 4.
        assertArrayEquals(new int[] {0, 4, 0, 10, 4}, (int[]) Phone.get(sprite, "sourceOffsets"));
        assertEquals(6, phone.num(sprite, "maxWidth"));
        assertEquals(5, phone.num(sprite, "frameCount"));
        assertEquals(7, phone.num(sprite, "originY"));
    }

    @Test
    public void tutorialIsLeftByClearOrAfterItsLastPage() throws Exception {
        phone.choose(phone.text(19));
        phone.waitState(8);
        // Clear leaves the tutorial from page 2 straight to the menu state.
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.CLEAR);
        assertEquals(3, phone.state());
        phone.choose(phone.text(19));
        phone.waitState(8);
        // Each left soft key turns one page, 1 through 7; the press after page 7 leaves the
        // tutorial.
        for (int page = 1; page < 8; page++) {
            phone.press(Phone.LEFT_SOFT);
            assertEquals(page, phone.num(phone.game, "levelIndex"));
        }
        phone.press(Phone.LEFT_SOFT);
        assertEquals(3, phone.state());
    }
}
