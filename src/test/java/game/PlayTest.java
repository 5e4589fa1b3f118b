/*
 * Plays events from the menu to their results and checks scores, bonuses, lives, sounds,
 * vibration, the pause overlay and the event order of the tournament and random modes. An
 * EventsTest instance holds the Phone, and the tests start and play events through it, while the
 * @After method stops it. Small helpers read MiniGame static fields by reflection. endRound and
 * nextSlot call MiniGame's private methods directly, so an outcome can be forced or the slot order
 * checked without playing each event. Vibration is captured by wrapping the emulator's Device in a
 * dynamic proxy.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** A game from the menu to its results, the pause menu, and the order of the tournament and random modes. */
public class PlayTest {
    /**
     * startMode replaces this helper's phone with its own Phone.start, and stop() ends whichever
     * phone it holds.
     */
    private final EventsTest game = new EventsTest();
    /**
     * A Vector is synchronized, because the proxy handler adds to it from whatever thread calls
     * vibrate while the test reads it.
     */
    private final List<Integer> vibrations = new java.util.Vector<Integer>();

    @After
    public void stop() {
        game.stop();
    }

    private Phone p() {
        return game.phone;
    }

    private int mini(String name) {
        return p().i("MiniGame", name);
    }

    private void watchVibration() {
        Device device = DeviceFactory.getDevice();
        // Every call is forwarded to the device that was current before, so only the vibrate
        // durations are recorded on the way.
        DeviceFactory.setDevice((Device) java.lang.reflect.Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] { Device.class }, (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return m.invoke(device, args);
                }));
    }

    /** A pause menu item: DOWN from the top, FIRE; time for the slides. */
    private void item(int item) throws Exception {
        // The waits let the menu slides finish before and after the keys; item 0 is the top entry,
        // so it needs no DOWN.
        Thread.sleep(700);
        for (int i = 0; i < item; i++) {
            p().press(Phone.DOWN);
        }
        p().press(Phone.FIRE);
        Thread.sleep(700);
    }

    private Object overlay(String name) {
        return p().get("OptionsMenu", p().get("MiniGame", "overlay"), name);
    }

    /** The right soft key, Quit, Yes: the game ends to the main menu. */
    private void quit() throws Exception {
        p().press(Phone.BACK);
        item(3);
        item(0);
        mainMenu();
    }

    private void mainMenu() throws Exception {
        p().waitFor("the main menu", () -> p().stateName().equals("MainMenu"));
    }

    private void results() throws Exception {
        p().waitFor("the results", () -> game.state() == 5);
    }

    @Test
    public void oneEventFromTheMenuToTheLocalTable() throws Exception {
        game.start(6);
        watchVibration();
        for (int i = 1; i <= 3; i++) {
            // round() gives 3 for the first attempt, which opens with instructions, and 6 for each
            // later one.
            assertEquals("instructions first", i == 1 ? 3 : 6, game.round());
            p().waitFor("the whistle", () -> p().i("SoundManager", "playingId") == 4);
            game.dunk(true);
            assertTrue(game.outcome());
            assertEquals("the win sound", 2, game.sound);
            assertEquals(i, mini("attempts"));
            if (i < 3) {
                assertNotEquals("a wipe to the next attempt", 0, mini("transitionMode"));
            }
        }
        assertTrue("jump, shot", vibrations.contains(250) && vibrations.contains(1000));
        results();
        // Three won attempts at 10 each give 30, and no lost life adds 100, so the score after
        // FIRE is 130.
        assertEquals("10 an attempt", 30, mini("bonusCount"));
        assertEquals("no life lost", 100, mini("extraBonus"));
        p().press(Phone.FIRE);
        assertEquals(130, mini("score"));
        p().press(Phone.FIRE);
        game.round();
        // Winning all three attempts of the set raises the next set to four attempts, with the
        // count reset.
        assertEquals("next set", 4, mini("maxAttempts"));
        assertEquals(0, mini("attempts"));
        quit();
        assertEquals("the event's local table", 29, p().row());
        assertEquals(130, ((int[]) p().get("SaveSlots", "slotValues"))[0]);
    }

    @Test
    public void livesRunOutThenPlayAgain() throws Exception {
        game.start(7);
        for (int play = 0; play < 2; play++) {
            for (int lives = 3; lives > 0; lives--) {
                // Three lost rounds each cost a life, checked as 3, 2, 1, over two plays.
                assertEquals("instructions first", play == 0 && lives == 3 ? 3 : 6, game.round());
                assertEquals(7, game.f("eventSlot"));
                assertEquals(lives, mini("lives"));
                assertFalse(game.outcome());
                assertEquals("the lose sound", 3, game.sound);
            }
            results();
            assertEquals(0, mini("bonusCount") + mini("extraBonus"));
            p().press(Phone.FIRE);
            p().waitFor("play again?", () -> game.state() == 8);
            if (play == 0) {
                // Only the first time: UP then FIRE plays again, while the plain FIRE after the
                // loop leaves to the main menu.
                p().press(Phone.UP, Phone.FIRE);
            }
        }
        p().press(Phone.FIRE);
        mainMenu();
        assertEquals("0 points: not ranked", 15, p().row());
    }

    @Test
    public void pauseMenu() throws Exception {
        game.start(6);
        watchVibration();
        game.round();
        p().press(Phone.BACK);
        p().waitFor("the pause menu", () -> game.state() == 1);
        // Remembered to check later that the game did not move while paused.
        int x = game.f("tileX");
        item(1);
        // The first FIRE turns music off, and DOWN then FIRE turns vibration off, in the options
        // overlay.
        p().press(Phone.FIRE);
        p().press(Phone.DOWN, Phone.FIRE);
        assertFalse((Boolean) p().get("GameData", "musicOn"));
        assertFalse("vibration", (Boolean) p().get("GameData", "vibrationOn"));
        p().press(Phone.BACK);
        item(2);
        assertEquals("the instructions", 2, overlay("menuId"));
        int scroll = p().i("MainMenu", "scrollPos");
        Thread.sleep(500);
        assertTrue("they scroll", p().i("MainMenu", "scrollPos") > scroll);
        p().press(Phone.BACK);
        item(3);
        item(1);
        assertEquals("No: back to the pause menu", 0, overlay("menuId"));
        assertEquals("the game stood still", x, game.f("tileX"));
        item(0);
        p().waitFor("the game again", () -> game.state() == 2);
        game.dunk(true);
        assertTrue(game.outcome());
        assertTrue("vibration off", vibrations.isEmpty());
        assertNotEquals("sound off", 2, game.sound);
        game.round();
        // pauseApp from the emulator must bring the game to the same pause state, 1, as BACK does.
        p().pause();
        p().waitFor("hidden by the phone: paused", () -> game.state() == 1);
        item(3);
        item(0);
        mainMenu();
        assertEquals(0, mini("lives"));
    }

    /** Play, a new player, then the play-mode row's column (1 tournament, 2 random). */
    private void startMode(int col) throws Exception {
        new java.io.File(Phone.BUILD, "home").delete();
        game.phone = Phone.start();
        p().toMainMenu();
        p().newPlayer("ann");
        // Column 1 sets playMode 2 (tournament) and column 2 sets playMode 1 (random), as the
        // tests below check.
        p().choose(col);
        game.round();
    }

    private int nextSlot(int current) {
        // A null receiver calls MiniGame.nextSlot as a static method.
        return (Integer) p().call("MiniGame", null, "nextSlot", new Class<?>[] { int.class }, current);
    }

    /** Ends the round as every scene does (roundWon, MiniGame.setState(7)), whatever the event. */
    private void endRound(boolean won) throws Exception {
        // The flag is set before setState(7), so outcome() reads the forced result once the end
        // state is reached.
        p().set("SceneView", game.scene, "roundWon", won);
        p().call("MiniGame", null, "setState", new Class<?>[] { int.class }, 7);
        game.outcome();
    }

    @Test
    public void tournamentPlaysTheEventsInOrder() throws Exception {
        startMode(1);
        assertEquals(2, mini("playMode"));
        assertEquals(3, mini("maxAttempts"));
        assertEquals("the first event", 0, game.f("eventSlot"));
        for (int i = 0; i < 10; i++) {
            // Slots wrap around, e.g. nextSlot(9) gives 0.
            assertEquals((i + 1) % 10, nextSlot(i));
        }
        // the last event's set won: the tournament starts over with one attempt more
        p().set("MiniGame", null, "selectedIndex", 9);
        p().set("MiniGame", null, "attempts", 2);
        endRound(true);
        results();
        p().press(Phone.FIRE, Phone.FIRE);
        game.round();
        assertEquals(0, game.f("eventSlot"));
        assertEquals(4, mini("maxAttempts"));
    }

    @Test
    public void randomModeShufflesTheEvents() throws Exception {
        startMode(2);
        assertEquals(1, mini("playMode"));
        assertEquals(1, mini("maxAttempts"));
        int[] order = (int[]) p().get("MiniGame", "shuffleOrder");
        int index = mini("selectedIndex");
        int event = game.f("eventSlot");
        assertEquals(order[index], event);
        endRound(false);
        game.round();
        assertEquals("lost: the same event", event, game.f("eventSlot"));
        // A lost round keeps the same event and costs one of three lives, so the win that follows
        // earns 10 but no 100 bonus.
        assertEquals(2, mini("lives"));
        endRound(true);
        results();
        assertEquals(10, mini("bonusCount"));
        assertEquals("no no-miss bonus", 0, mini("extraBonus"));
        p().press(Phone.FIRE, Phone.FIRE);
        game.round();
        assertEquals(order[index + 1], game.f("eventSlot"));
        // a cycle of the order: a new shuffle of all ten events
        int seen = 0;
        boolean shuffled = false;
        for (int i = -1; i < 9; i++) {
            // In random mode nextSlot steps through positions of shuffleOrder, e.g. nextSlot(-1)
            // gives 0, rather than returning slots.
            assertEquals(i + 1, nextSlot(i));
            seen |= 1 << order[i + 1];
            shuffled |= order[i + 1] != i + 1;
        }
        // Each of slots 0 to 9 sets its own bit, so 1023 proves the order holds all ten events
        // once, and shuffled proves it differs from 0, 1, ..., 9.
        assertEquals(1023, seen);
        assertTrue(shuffled);
    }
}
