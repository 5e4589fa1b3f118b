/*
 * Drives the menus like a user, through Phone key presses, and checks cursor positions, screen
 * rows and GameData, SoundManager and SaveSlots fields. Tests that must see data survive use fresh
 * to start on an emptied file-backed record store, and restart to stop and reopen the game on that
 * store. select and back move between rows and wait until the expected row is current. Options,
 * players and rankings are therefore checked both while running and after a restart.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The menus: navigation, players, options, help and about texts, local rankings, each from the main menu as a user runs it. */
public class MenuTest {
    /** A new user: an empty record store kept in a file, so that a restart reads it back. */
    static Phone fresh() throws Exception {
        File home = new File(Phone.BUILD, "home");
        if (home.exists()) {
            // Paths are deleted deepest first so that each directory is already empty when its own
            // delete runs.
            Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        return Phone.start("--rms", "file");
    }

    static Phone restart(Phone phone) throws Exception {
        phone.stop();
        // The file-backed store is kept across the restart, so the new phone reads what the old
        // one saved.
        Phone again = Phone.start("--rms", "file");
        again.toMainMenu();
        return again;
    }

    /** Chooses the entries cols one after the other, then waits for row. */
    static void select(Phone p, int row, int... cols) throws Exception {
        for (int col : cols) {
            p.choose(col);
        }
        // Waiting on the row lets slide transitions finish before the next key.
        p.waitFor("row " + row, () -> p.row() == row);
    }

    static void back(Phone p, int row) throws Exception {
        p.press(Phone.BACK);
        p.waitFor("row " + row, () -> p.row() == row);
    }

    @Test
    public void navigationSlidesSkipsHiddenAndExitAsks() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            phone.press(Phone.DOWN);
            assertEquals(1, phone.col());
            // Two presses up from entry 1 wrap to entry 5, the last of the six.
            phone.press(Phone.UP, Phone.UP);
            assertEquals("up wraps to the last entry", 5, phone.col());
            phone.choose(2);
            // transitioning is read straight after the choice, while the panel is still sliding.
            assertTrue("the panel slides", (Boolean) phone.get("MainMenu", phone.state(), "transitioning"));
            select(phone, 10);
            phone.press(Phone.DOWN, Phone.DOWN);
            assertEquals("the hidden control entry is skipped", 3, phone.col());
            back(phone, 0);
            assertEquals("back to the entry it came from", 2, phone.col());
            // BACK on the main menu opens row 61, the exit question. Choosing entry 1 there
            // returns to the menu, and entry 0 ends the MIDlet.
            back(phone, 61);
            select(phone, 0, 1);
            back(phone, 61);
            phone.choose(0);
            phone.waitFor("Yes: the MIDlet ends", phone::destroyed);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void playersAreTypedChosenDeletedAndKept() throws Exception {
        Phone phone = fresh();
        try {
            Phone a = phone;
            a.toMainMenu();
            select(a, 2, 0);
            // After 'q' and FIRE the name editor shows as row 36.
            a.press('q', Phone.FIRE);
            select(a, 36);
            Object editor = a.get("SaveSlots", "slotEditor");
            // Two presses of '4' cycle G to H. The sleep of 1300 ms is longer than the editor's
            // 1000 ms pause, so H is kept and the next '4' starts a new letter.
            a.press('4', '4');
            Thread.sleep(1300);
            // Three presses give G, H, I. Then x and y are typed, and CLEAR removes y.
            a.press('4', '4', '4', 'x', 'y', Phone.CLEAR);
            assertEquals("HIx", a.call("TextEditor", editor, "getText", new Class<?>[0]));
            a.press(Phone.OK);
            select(a, 1);
            assertEquals("HIx", a.get("GameData", "pendingName"));

            phone = restart(phone);
            Phone p = phone;
            select(p, 2, 0);
            assertEquals("HIx", ((String[]) p.get("GameData", "playerNames"))[0]);
            // FIRE chooses the kept player, who becomes pendingName.
            p.press(Phone.FIRE);
            select(p, 1);
            assertEquals("the chosen player is current", "HIx", p.get("GameData", "pendingName"));

            phone = restart(phone);
            Phone q = phone;
            select(q, 2, 0);
            // OK on the player opens row 35, and entry 0 there empties the slot. Reloading shows
            // that the empty name was saved.
            q.press(Phone.OK);
            select(q, 35);
            select(q, 2, 0);
            q.call("GameData", null, "loadData", new Class<?>[0]);
            assertEquals("", ((String[]) q.get("GameData", "playerNames"))[0]);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void optionsSwitchMusicVibrationAndLanguageAndAreKept() throws Exception {
        Phone phone = fresh();
        Device real = DeviceFactory.getDevice();
        List<Integer> buzz = new ArrayList<>();
        try {
            phone.toMainMenu();
            Phone p = phone;
            // Music 1 plays on the menu. Toggling option 0 stops it (−1) and starts it again.
            p.waitFor("the menu music", () -> p.i("SoundManager", "playingId") == 1);
            select(p, 10, 2);
            p.choose(0);
            p.waitFor("music off", () -> p.i("SoundManager", "playingId") == -1);
            p.choose(0);
            p.waitFor("music on", () -> p.i("SoundManager", "playingId") == 1);
            // The proxy records each vibrate duration and passes every call on to the real device.
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (o, m, a) -> {
                if (m.getName().equals("vibrate")) {
                    buzz.add((Integer) a[0]);
                }
                return m.invoke(real, a);
            }));
            p.choose(1);
            p.waitFor("vibration off", () -> !(Boolean) p.get("GameData", "vibrationOn"));
            assertEquals(Arrays.asList(), buzz);
            p.choose(1);
            p.waitFor("vibration on", () -> (Boolean) p.get("GameData", "vibrationOn"));
            // Switching off does not vibrate, and switching on gives one 500 ms buzz.
            assertEquals("turning it on vibrates", Arrays.asList(500), buzz);
            DeviceFactory.setDevice(real);
            String[] files = {"en", "fr", "it", "es", "de", "pt"}; // the entries English .. Portugues
            for (int i = 0; i < 6; i++) {
                // Each language is chosen from row 12 and checked against line "1 " of its strings
                // file. The last one chosen, Portuguese, is the one expected after the restart.
                select(p, 12, 3);
                select(p, 10, i);
                String play = Files.readAllLines(new File("res/strings/" + files[i] + ".txt").toPath()).stream()
                        .filter(l -> l.startsWith("1 ")).findFirst().get().substring(2);
                assertEquals(files[i], play, p.call("Localizer", null, "getString", new Class<?>[] {int.class}, 1));
            }
            javax.microedition.rms.RecordStore.deleteRecordStore("gfrec"); // emptied under the running game: the next save adds the record
            p.choose(0);
            p.waitFor("music off", () -> p.i("SoundManager", "playingId") == -1);

            // After the restart, music stays off with nothing playing, vibration is still on, and
            // string 1 is Portuguese.
            phone = restart(phone);
            assertEquals(false, phone.get("GameData", "musicOn"));
            assertEquals(true, phone.get("GameData", "vibrationOn"));
            assertEquals(-1, phone.i("SoundManager", "playingId"));
            assertEquals("Jogar", phone.call("Localizer", null, "getString", new Class<?>[] {int.class}, 1));
        } finally {
            DeviceFactory.setDevice(real);
            phone.stop();
        }
    }

    @Test
    public void helpAndAboutScrollFasterPauseAndReturn() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            select(phone, 14, 4);
            // Three 400 ms samples compare the scroll speed with no key against holding FIRE or
            // DOWN.
            int slow = scrolled(phone, 0);
            assertTrue("scrolls by itself", slow > 0);
            assertTrue("fire scrolls faster", scrolled(phone, Phone.FIRE) > 3 * slow);
            assertTrue("down scrolls faster", scrolled(phone, Phone.DOWN) > 3 * slow);
            phone.press(Phone.OK);
            // The first OK pauses the text, so the position stays the same, and the second resumes
            // it.
            assertEquals("OK pauses", 0, scrolled(phone, 0));
            phone.press(Phone.OK);
            assertTrue(scrolled(phone, 0) > 0);
            back(phone, 0);
            select(phone, 13, 5);
            phone.down(Phone.FIRE);
            // Holding FIRE on the about text runs it to its end, which returns to row 0 within 30
            // s.
            phone.waitFor("the end of the text: the main menu", 30000, () -> phone.row() == 0);
            phone.up(Phone.FIRE);
        } finally {
            phone.stop();
        }
    }

    /** How far the text scrolled in 400 ms (fixed point), with key held down (0: none). */
    private static int scrolled(Phone phone, int key) throws Exception {
        if (key != 0) {
            phone.down(key);
        }
        int from = phone.i("MainMenu", "scrollPos");
        Thread.sleep(400);
        // The difference of scrollPos over a 400 ms sleep, with the key held for the whole of it.
        int by = phone.i("MainMenu", "scrollPos") - from;
        if (key != 0) {
            phone.up(key);
        }
        return by;
    }

    @Test
    public void localRankingsShowTheirFiveRowsAndKeepScores() throws Exception {
        Phone phone = fresh();
        try {
            phone.toMainMenu();
            Phone p = phone;
            // Two ranking tables, rows 24 and 34, are reached and both start as five empty rows.
            select(p, 3, 1);
            select(p, 17, 0);
            select(p, 18, 0);
            select(p, 24, 1);
            assertTable(p, EMPTY);
            back(p, 18);
            back(p, 17);
            back(p, 3);
            select(p, 34, 1);
            assertTable(p, EMPTY);
            // The score is submitted directly, and the restart shows whether it was stored.
            p.call("GameData", null, "submitScore", new Class<?>[] {int.class, String.class, int.class}, 10, "Ann", 77);

            phone = restart(phone);
            Phone q = phone;
            select(q, 3, 1);
            select(q, 33, 2);
            // After the restart, the table reached from row 33 shows Ann with 77 in its first row
            // and the other four empty.
            assertTable(q, "[Ann, Empty, Empty, Empty, Empty] [77, 0, 0, 0, 0]");
        } finally {
            phone.stop();
        }
    }

    /**
     * Five labels and five values, in the form that assertTable compares against.
     */
    private static final String EMPTY = "[Empty, Empty, Empty, Empty, Empty] [0, 0, 0, 0, 0]";

    private static void assertTable(Phone p, String labelsAndValues) {
        // Labels and values are joined as text so that one comparison covers both arrays.
        assertEquals(labelsAndValues, Arrays.toString((String[]) p.get("SaveSlots", "slotLabels")) + " " + Arrays.toString((int[]) p.get("SaveSlots", "slotValues")));
    }
}
