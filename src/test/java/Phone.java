import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** ThePooh running in MicroEmulator's headless host, its record store in a folder of the test's own. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            CLEAR = -8, STAR = 42;

    /**
     * Shared by all tests, so user.home is pointed at it only once per run.
     */
    static File home;

    Object midlet, canvas, game, menu;

    interface Check {
        boolean ok() throws Exception;
    }

    /** Starts the game as the host does; a fresh start first removes the record store of earlier starts. */
    static Phone start(boolean fresh) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("thepooh").toFile();
            // The emulator keeps its record store under user.home, here in the .microemulator
            // folder.
            System.setProperty("user.home", home.getPath());
        }
        if (fresh && new File(home, ".microemulator").exists()) {
            // Reverse order deletes the files before the folders that hold them.
            Files.walk(new File(home, ".microemulator").toPath()).sorted(Comparator.reverseOrder())
                    .map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "--rms", "file", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                "--appclasspath", "target/classes", "ThePooh"});
        Phone phone = new Phone();
        // The new midlet shows only once it differs from the one current before the start and its
        // gameCanvas is set.
        until("ThePooh started", () -> MIDletBridge.getCurrentMIDlet() != before
                && get(phone.midlet = MIDletBridge.getCurrentMIDlet(), "gameCanvas") != null);
        phone.canvas = get(phone.midlet, "gameCanvas");
        phone.game = get(phone.canvas, "game");
        phone.menu = get(phone.canvas, "menu");
        return phone;
    }

    /** Starts the game and goes through the splash and the loading bar to the main menu. */
    static Phone toMenu(boolean fresh) throws Exception {
        Phone phone = start(fresh);
        phone.press(SELECT, SELECT);
        until("loading done", () -> phone.num(phone.game, "stateTimer") == 7);
        phone.press(SELECT);
        phone.waitState(3);
        return phone;
    }

    /** Starts a new game from the main menu and waits on level 1's still board. */
    void newGame() throws Exception {
        choose(text(38));
        if (menuId() == 18) {
            press(LEFT_SOFT);
        }
        waitState(7);
        press(SELECT);
        waitState(2);
        waitBoard();
    }

    /** Ends the game through its own loop, as Exit does, and waits until the host has closed it. */
    void stop() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            set(canvas, "finished", true);
            // Only the loop can close the midlet, so the test waits for the host to drop it.
            until("ThePooh closed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    static void until(String what, Check check) throws Exception {
        // Polls every 10 ms and fails the test after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on the class itself, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object target, String name) throws Exception {
        // A Class as target reads a static field.
        return field(target instanceof Class ? (Class<?>) target : target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target instanceof Class ? (Class<?>) target : target.getClass(), name).set(target, value);
    }

    int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** An element of one of the game's arrays, by index path. */
    static int at(Object array, int... index) {
        for (int i : index) {
            array = Array.get(array, i);
        }
        return ((Number) array).intValue();
    }

    /** Calls a method of the game's by name, as the game's own code does. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            // Takes the first method with this name and argument count; overloads of equal count
            // cannot be told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Class<?> type(String name) throws Exception {
        // The game's classes come through the midlet's class loader, so they are looked up there.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    int state() throws Exception {
        return num(game, "state");
    }

    int menuId() throws Exception {
        return num(menu, "menuId");
    }

    /** The label of the menu item under the cursor. */
    String item() throws Exception {
        return (String) Array.get(get(menu, "itemLabels"), at(get(menu, "visibleItems"), num(menu, "cursor")));
    }

    String text(int index) throws Exception {
        return (String) Array.get(get(canvas, "strings"), index);
    }

    /** Presses each key and waits until the game's loop has taken it. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            call(canvas, "keyPressed", key);
            // The game's loop clears keyPending once it has handled the key.
            until("key " + key + " taken", () -> !(Boolean) get(canvas, "keyPending"));
        }
    }

    /** Presses the digits of a code, one key each. */
    void dial(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            press(c == '*' ? STAR : c);
        }
    }

    /** Moves the cursor down to the item with this label. */
    void find(String label) throws Exception {
        // Gives up after 12 presses; the assert then fails.
        for (int i = 0; i < 12 && !label.equals(item()); i++) {
            press(DOWN);
        }
        assertTrue(label + " not in the menu", label.equals(item()));
    }

    void choose(String label) throws Exception {
        find(label);
        press(SELECT);
    }

    void waitState(int wanted) throws Exception {
        until("state " + wanted, () -> state() == wanted);
    }

    /** Waits until the board is still and takes a key. */
    void waitBoard() throws Exception {
        until("board still", () -> num(game, "phase") == 0);
    }

    /** Moves the board's cursor from where it is to a cell, with the arrow keys. */
    void moveTo(int row, int col) throws Exception {
        while (num(game, "cursorRow") < row) press(RIGHT);
        while (num(game, "cursorRow") > row) press(LEFT);
        while (num(game, "cursorCol") < col) press(DOWN);
        while (num(game, "cursorCol") > col) press(UP);
    }

    /** The first cell whose piece stands between two of a kind, or null. */
    int[] matchCell() throws Exception {
        for (int r = 0; r < num(game, "rows"); r++) {
            for (int c = 0; c < num(game, "columns"); c++) {
                int id = at(get(game, "tileIndex"), r, c);
                // Pieces with bit 8 in their flags, kinds 8 to 12 in the board tests, are skipped.
                if ((at(get(game, "tileFlags"), id) & 8) == 0
                        && (Boolean) call(game, "hasMatchNeighbor", (byte) r, (byte) c)) {
                    return new int[] {r, c};
                }
            }
        }
        return null;
    }
}
