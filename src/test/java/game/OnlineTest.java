/*
 * Checks the game's online ranking menu against a ranking server started as a separate Java
 * process on a free local port. The first test seeds six competing scores by talking to the server
 * directly, then points the JVM's HTTP proxy at it and walks the menu through register, confirm,
 * submit and both ranking lists, reading results back by reflection. The second test points the
 * proxy at a port with nothing listening and checks that the error text appears, no code is kept
 * and the unsent score survives.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

/** Online rankings against the stand-in stubs/RankingServer.java, reached through the JVM's HTTP proxy setting. */
public class OnlineTest {
    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed at once so the server
     * or a failed connection can use the number.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * These are JVM-wide system properties, so they stay in force for any later test in the same
     * JVM until overwritten.
     */
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Another phone's request, sent straight to the stand-in: the answer's first line. */
    private static String ask(int port, String query) throws Exception {
        // Proxy.NO_PROXY makes this request ignore the proxy properties that proxyTo sets and go
        // straight to the given port.
        InputStream in = new URL("http://127.0.0.1:" + port + "/server/?" + query).openConnection(Proxy.NO_PROXY).getInputStream();
        StringBuilder b = new StringBuilder();
        // Each byte is cast to a char, and reading stops at end of stream or at the first newline,
        // so only the first line of the reply is returned.
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            b.append((char) c);
        }
        in.close();
        return b.toString();
    }

    private static int[] slotIds(Phone phone) {
        return (int[]) phone.get("SaveSlots", "slotRanks");
    }

    @Test
    public void codeConfirmSubmitAndBothListsThroughTheMenu() throws Exception {
        int port = freePort();
        // Runs the server source file with the java launcher of the running JVM, merging its
        // stderr into the log under Phone.BUILD.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/RankingServer.java", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(new File(Phone.BUILD, "ranking-server.log")).start();
        Phone phone = null;
        try {
            // Polls for a connection every 100 ms; the assertion only fails once the 30 s deadline
            // has passed without a successful connect.
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (java.io.IOException e) {
                    assertTrue("the stand-in did not start", System.currentTimeMillis() < end);
                }
            }
            for (int k = 1; k <= 6; k++) {     // six others above the player in basketball's first event (level 7)
                // The reply line of the first request becomes the param of the second, and that
                // reply is used as the new user's id.
                String id = ask(port, "userid=-1&gameid=1&cmd=101&param=" + ask(port, "userid=-1&gameid=1&cmd=100&param=-1&pos=5") + "&pos=5");
                // Scores 201 to 206 all beat the player's 120, so the player ranks seventh: the
                // top list shows ranks 1 to 4 plus 7, with 206 first.
                ask(port, "userid=" + id + "&gameid=7&cmd=200&param=" + (200 + k) + "&pos=5");
            }
            proxyTo(port);
            Phone p = phone = Phone.start();
            p.toMainMenu();
            ((int[]) p.get("GameData", "bestScores"))[6] = 120;   // as after a won game of slot 6
            p.choose(3);
            p.waitFor("the online row", () -> p.row() == 11);
            p.choose(2);                       // Register: a new code
            p.waitFor("the code text", () -> p.row() == 38);
            String code = (String) p.get("GameData", "regCode");
            assertTrue(code, code.matches("\\d{6}"));
            p.press(Phone.BACK);
            p.waitFor("the online row", () -> p.row() == 11);
            p.choose(3);                       // Confirm code
            p.waitFor("the confirmed text", () -> p.row() == 39);
            assertTrue(((String) p.get("GameData", "userId")).matches("\\d{6}"));
            p.press(Phone.BACK);
            p.waitFor("the online row", () -> p.row() == 11);
            p.choose(4);                       // Submit scores: level 7 with 120, then its table
            p.waitFor("the online table", () -> p.row() == 55);
            // A successful submit sets the slot to -1, unlike the failed submit in the other test,
            // which keeps 120.
            assertEquals(-1, ((int[]) p.get("GameData", "bestScores"))[6]);
            p.press(Phone.BACK);
            p.waitFor("basketball", () -> p.row() == 46);
            p.choose(0);                       // its first event's table
            p.waitFor("the online table", () -> p.row() == 55);
            assertArrayEquals("top five, the player's row last", new int[] {1, 2, 3, 4, 7}, slotIds(p));
            assertEquals(120, ((int[]) p.get("SaveSlots", "slotValues"))[4]);
            assertEquals(206, ((int[]) p.get("SaveSlots", "slotValues"))[0]);
            // OK switches between the top list and the list around the player, here ranks 3 to 7.
            p.press(Phone.OK);
            p.waitFor("the list around the player", () -> slotIds(p)[0] == 3);
            assertArrayEquals(new int[] {3, 4, 5, 6, 7}, slotIds(p));
            p.press(Phone.OK);
            p.waitFor("the top list again", () -> slotIds(p)[0] == 1);

            p.set("GameData", null, "userId", "1");   // a user the server does not know: reset, with a new code
            p.press(Phone.BACK);
            p.waitFor("basketball", () -> p.row() == 46);
            p.choose(0);
            p.waitFor("the reply", () -> p.row() == 55);
            assertEquals("-1", p.get("GameData", "userId"));
            String fresh = (String) p.get("GameData", "regCode");
            assertTrue(fresh, fresh.matches("\\d{6}") && !fresh.equals(code));
            // Row 11, column 3 is the Confirm code cell chosen earlier; the test treats a clear
            // 0x40000000 flag as that cell being shown.
            assertTrue("Confirm code shown", (((int[][]) p.get("GridMenu", "cells"))[11][3] & 0x40000000) == 0);
        } finally {
            // phone is still null if the server or the phone failed to start, and the server
            // process must be ended in either case.
            if (phone != null) {
                phone.stop();
            }
            server.destroy();
            // Waiting for the process to exit keeps the next test from starting while the port is
            // still held.
            server.waitFor();
        }
    }

    @Test
    public void noServerShowsTheErrorAndTheMenuStillWorks() throws Exception {
        // The port was freed by freePort and nothing listens on it, so every request the game
        // sends fails.
        proxyTo(freePort());
        Phone p = Phone.start();
        try {
            p.toMainMenu();
            p.choose(3);
            p.waitFor("the online row", () -> p.row() == 11);
            p.choose(2);
            p.waitFor("the error text", () -> p.row() == 42);
            // regCode stays at its "-1" value when registering fails.
            assertEquals("-1", p.get("GameData", "regCode"));
            p.press(Phone.BACK);
            p.waitFor("the online row", () -> p.row() == 11);
            p.choose(0);
            p.waitFor("online rankings", () -> p.row() == 37);
            MenuTest.back(p, 11);
            MenuTest.back(p, 0);
            ((int[]) p.get("GameData", "bestScores"))[6] = 120;
            p.set("GameData", null, "userId", "123456");   // registered: Submit scores is shown
            p.choose(3);
            p.waitFor("the online row", () -> p.row() == 11);
            p.choose(4);
            p.waitFor("the error text", () -> p.row() == 42);
            assertEquals("the score is kept for a later submit", 120, ((int[]) p.get("GameData", "bestScores"))[6]);
        } finally {
            p.stop();
        }
    }
}
