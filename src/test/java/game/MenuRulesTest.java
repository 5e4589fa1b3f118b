/*
 * Checks menu navigation, multi-tap name entry and the save format by calling GridMenu, TextEditor
 * and GameData inside the started phone and reading their static fields. Each test starts its own
 * phone and stops it in finally. Menu rows are set up by writing GridMenu's cells and nodes
 * tables, and the save is checked byte by byte in SaveStore.data after a round trip through
 * saveData and loadData.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The menu's rules, through the game's classes as the phone loads them. */
public class MenuRulesTest {
    /**
     * Flag bits ORed into a cell value. DISABLED is the sign bit.
     */
    private static final int HIDDEN = 0x40000000, DISABLED = 0x80000000;

    @Test
    public void moveCursorSkipsHiddenAndDisabledAndReturnsToTheParent() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            Object menu = phone.cls("GridMenu").getDeclaredConstructor().newInstance();
            int[][] cells = (int[][]) phone.get("GridMenu", "cells");
            int[][] nodes = (int[][]) phone.get("GridMenu", "nodes");
            // In row 10, entry 1 is disabled and entry 2 hidden, so only entries 0 and 3 can take
            // the cursor.
            cells[10] = new int[] {79, 82 | DISABLED, 23 | HIDDEN, 54};
            // Action 3 moves down and action 4 moves up. Both pass over entries 1 and 2 and wrap
            // at the ends.
            assertEquals("10:3", move(phone, menu, 3, 10, 0));
            assertEquals("down wraps", "10:0", move(phone, menu, 3, 10, 3));
            assertEquals("up wraps", "10:3", move(phone, menu, 4, 10, 0));
            assertEquals("10:0", move(phone, menu, 4, 10, 3));
            // Action 2 on the disabled entry leaves the cursor where it was.
            assertEquals("a disabled entry is not selected", "10:1", move(phone, menu, 2, 10, 1));
            // Action 1 from row 12 goes back to row 10 at entry 3. With the parent skipped, it
            // goes on to row 0's entry 2.
            assertEquals("back to the parent's entry", "10:3", move(phone, menu, 1, 12, 0));
            // nodes[10][4] chooses the parent's treatment: 3 passes it over, 0 lets it be passed
            // over when only one entry shows, and 1 keeps it.
            nodes[10][4] = 3;
            assertEquals("a parent marked to skip is passed over", "0:2", move(phone, menu, 1, 12, 0));
            nodes[10][4] = 0;
            cells[10] = new int[] {79, 82 | HIDDEN, 23 | HIDDEN, 54 | HIDDEN};
            assertEquals("so is a parent with one entry", "0:2", move(phone, menu, 1, 12, 0));
            nodes[10][4] = 1;
            assertEquals("unless it is marked to stay", "10:3", move(phone, menu, 1, 12, 0));
        } finally {
            phone.stop();
        }
    }

    /** GridMenu.moveCursor(action, row, col) with the cursor there; the cursor after it as row:col. */
    private static String move(Phone phone, Object menu, int action, int row, int col) {
        // The static cursor is set to the same row and column that moveCursor receives, then read
        // back through phone.row() and phone.col().
        phone.set("GridMenu", null, "cursorRow", row);
        phone.set("GridMenu", null, "cursorCol", col);
        phone.call("GridMenu", menu, "moveCursor", new Class<?>[] {int.class, int.class, int.class}, action, row, col);
        return phone.row() + ":" + phone.col();
    }

    @Test
    public void textEditorMultiTapsUntilItsTimeout() throws Exception {
        Phone phone = Phone.start();
        try {
            Object ed = phone.cls("TextEditor").getConstructor(String.class).newInstance("");
            String seen = "";
            // Each tick is followed by key 2 ("ABC2"). Up to 1400 the gap from 400 is 1000 ms, not
            // over the limit, so presses cycle A B C 2 and then wrap to A at 1600. At 2601 the gap
            // is 1001 ms, so the A is kept and a new A is added.
            for (long t : new long[] {0, 400, 1400, 1500, 1600, 2601}) {
                phone.call("TextEditor", ed, "tick", new Class<?>[] {long.class}, t);
                seen += type(phone, ed, 2) + " ";
            }
            assertEquals("presses cycle the letters, a pause of over a second keeps one", "A B C 2 A AA ", seen);
            type(phone, ed, 3);
            // Key 3 adds D and key 0 adds its first letter, a space. The typed x, y and z fill the
            // text to 7, and w is refused.
            type(phone, ed, 0);
            for (char c : "xyzw".toCharArray()) {
                phone.set("Input", null, "keyCode", (int) c);
                type(phone, ed, -1);
            }
            phone.set("Input", null, "keyCode", 0);
            // Typed keys clear the cycling key, so this press of key 2 tries to add a letter and
            // fails at the limit of 7.
            assertEquals("typed keys, seven letters at most", "AAD xyz", type(phone, ed, 2));
            // Backspace also clears the cycling key. The next press of 2 adds A, and the one after
            // it cycles that A to B.
            phone.call("TextEditor", ed, "backspace", new Class<?>[0]);
            type(phone, ed, 2);
            assertEquals("AAD xyB", type(phone, ed, 2));
        } finally {
            phone.stop();
        }
    }

    /** TextEditor.insert for the digit key d (-1: the typed key Input.keyCode); the text after it. */
    private static String type(Phone phone, Object ed, int d) {
        // Digit d becomes the key bit 1 << (8 + d), the form insert scans for, and 0 means a typed
        // key.
        phone.call("TextEditor", ed, "insert", new Class<?>[] {int.class, int.class}, d < 0 ? 0 : 1 << (8 + d), 7);
        return (String) phone.call("TextEditor", ed, "getText", new Class<?>[0]);
    }

    @Test
    public void saveDataIsWrittenAndReadBack() throws Exception {
        Phone phone = Phone.start();
        try {
            phone.toMainMenu();
            int[] best = (int[]) phone.get("GameData", "bestScores");
            Object[][] saved = {{"musicOn", false}, {"vibrationOn", true}, {"language", (byte) 3}, {"regCode", "AB12CD"},
                {"playerNames", new String[] {"Ann", "", "Bob7", "TwelveCharsXYZ"}}};
            Object[] other = {true, false, (byte) 0, "", new String[] {"x", "x", "x", "x"}};
            for (Object[] f : saved) {
                phone.set("GameData", null, (String) f[0], f[1]);
            }
            best[5] = 1234;
            // saveData(true) writes SaveStore.data, whose bytes are then read directly.
            phone.call("GameData", null, "saveData", new Class<?>[] {boolean.class}, true);
            byte[] data = (byte[]) phone.get("SaveStore", "data");
            // Bytes 0 to 2 hold language 3, music off as 0 and vibration on as 1. Offset 24 holds
            // best[5]: 1234 = 0x04D2, and 0xD2 as a signed byte is −46. Offset 3684 holds "Ann"
            // zero-filled to 12 bytes.
            assertEquals("options, best scores big-endian, names zero-filled", "[3, 0, 1] [0, 0, 4, -46] [65, 110, 110, 0, 0, 0, 0, 0, 0, 0, 0, 0]",
                    Arrays.toString(Arrays.copyOfRange(data, 0, 3)) + " " + Arrays.toString(Arrays.copyOfRange(data, 24, 28)) + " "
                    + Arrays.toString(Arrays.copyOfRange(data, 3684, 3696)));
            // Every field is overwritten before loading, so the assertions show values that come
            // from the store.
            for (int i = 0; i < saved.length; i++) {
                phone.set("GameData", null, (String) saved[i][0], other[i]);
            }
            best[5] = 0;
            phone.call("GameData", null, "loadData", new Class<?>[0]);
            // Only the four scalar fields go through assertEquals. The names array is compared by
            // its text below, since arrays are equal only to themselves.
            for (int i = 0; i < 4; i++) {
                assertEquals(saved[i][0].toString(), saved[i][1], phone.get("GameData", (String) saved[i][0]));
            }
            // The 14-character name comes back cut to 12, and userId and best[4] load as −1.
            assertEquals("[Ann, , Bob7, TwelveCharsX] -1 [-1, 1234]", Arrays.toString((String[]) phone.get("GameData", "playerNames")) + " "
                    + phone.get("GameData", "userId") + " " + Arrays.toString(Arrays.copyOfRange(best, 4, 6)));
        } finally {
            phone.stop();
        }
    }
}
