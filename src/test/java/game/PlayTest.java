package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** A game from the menu to its results, the pause menu, and the order of the tournament and random modes. */
public class PlayTest {
    private final EventsTest game = new EventsTest();
    private final List<Integer> vibrations = new Vector<Integer>();

    @After
    public void stop() {
        game.stop();
    }

    private int mini(String name) {
        return game.phone.i("MiniGame", name);
    }

    private void watchVibration() {
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) java.lang.reflect.Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] { Device.class }, (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return m.invoke(device, args);
                }));
    }

    /** An item of the pause menu (after its slide), chosen with DOWN from the top and FIRE. */
    private void item(int item) throws Exception {
        Thread.sleep(700);
        for (int i = 0; i < item; i++) {
            game.phone.press(Phone.DOWN);
        }
        game.phone.press(Phone.FIRE);
        Thread.sleep(700);
    }

    private Object overlay(String name) {
        return game.phone.get("OptionsMenu", game.phone.get("MiniGame", "overlay"), name);
    }

    /** The right soft key, Quit, Yes: the game ends to the main menu. */
    private void quit() throws Exception {
        game.phone.press(Phone.BACK);
        item(3);
        item(0);
        game.phone.waitFor("the main menu", () -> game.phone.stateName().equals("MainMenu"));
    }

    private void results() throws Exception {
        game.phone.waitFor("the results", () -> game.state() == 5);
    }

    @Test
    public void oneEventFromTheMenuToTheLocalTable() throws Exception {
        game.start(6);
        watchVibration();
        for (int i = 1; i <= 3; i++) {
            assertEquals("instructions the first time only", i == 1 ? 3 : 6, game.round());
            assertEquals(113, game.f("hits"));
            game.phone.waitFor("the whistle", () -> game.phone.i("SoundManager", "playingId") == 4);
            game.dunk(true);
            assertTrue(game.outcome());
            assertEquals("the win sound", 2, game.sound);
            assertEquals(i, mini("attempts"));
            if (i < 3) {
                assertNotEquals("a wipe to the next attempt", 0, mini("transitionMode"));
            }
        }
        assertTrue("the jump and the shot vibrate", vibrations.contains(250) && vibrations.contains(1000));
        results();
        assertEquals("10 an attempt", 30, mini("bonusCount"));
        assertEquals("no life lost", 100, mini("extraBonus"));
        game.phone.press(Phone.FIRE);
        assertEquals(130, mini("score"));
        game.phone.press(Phone.FIRE);
        game.round();
        assertEquals("one attempt more in the next set", 4, mini("maxAttempts"));
        assertEquals(0, mini("attempts"));
        quit();
        assertEquals("the event's local table", 29, game.phone.row());
        assertEquals("ann", ((String[]) game.phone.get("SaveSlots", "slotLabels"))[0]);
        assertEquals(130, ((int[]) game.phone.get("SaveSlots", "slotValues"))[0]);
    }

    /** Rebounds, doing nothing: each round lost in a moment. */
    @Test
    public void livesRunOutThenPlayAgain() throws Exception {
        game.start(7);
        for (int play = 0; play < 2; play++) {
            for (int lives = 3; lives > 0; lives--) {
                assertEquals("instructions in the first round only", play == 0 && lives == 3 ? 3 : 6, game.round());
                assertEquals(7, game.f("tileKind"));
                assertEquals(lives, mini("lives"));
                assertFalse(game.outcome());
                assertEquals("the lose sound", 3, game.sound);
            }
            results();
            assertEquals(0, mini("bonusCount") + mini("extraBonus"));
            game.phone.press(Phone.FIRE);
            game.phone.waitFor("play again?", () -> game.state() == 8);
            if (play == 0) {
                game.phone.press(Phone.UP, Phone.FIRE);
            }
        }
        game.phone.press(Phone.FIRE);
        game.phone.waitFor("the main menu", () -> game.phone.stateName().equals("MainMenu"));
        assertEquals("0 points: not ranked", 15, game.phone.row());
    }

    @Test
    public void pauseMenu() throws Exception {
        game.start(6);
        watchVibration();
        game.round();
        game.phone.press(Phone.BACK);
        game.phone.waitFor("the pause menu", () -> game.state() == 1);
        int x = game.f("tileX");
        item(1);
        assertArrayEquals(new int[] { 79, 82 }, (int[]) overlay("items"));
        game.phone.press(Phone.FIRE);
        game.phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse((Boolean) game.phone.get("GameData", "musicOn"));
        assertFalse("vibration", (Boolean) game.phone.get("GameData", "sfxOn"));
        game.phone.press(Phone.BACK);
        item(2);
        assertEquals("the instructions", 2, overlay("menuId"));
        int scroll = game.phone.i("MainMenu", "scrollPos");
        Thread.sleep(500);
        assertTrue("they scroll", game.phone.i("MainMenu", "scrollPos") > scroll);
        game.phone.press(Phone.BACK);
        item(3);
        assertArrayEquals(new int[] { 101, 85 }, (int[]) overlay("items"));
        item(1);
        assertEquals("No: back to the pause menu", 0, overlay("menuId"));
        assertEquals("the game stood still", x, game.f("tileX"));
        item(0);
        game.phone.waitFor("the game again", () -> game.state() == 2);
        game.dunk(true);
        assertTrue(game.outcome());
        assertTrue("vibration off", vibrations.isEmpty());
        assertNotEquals("sound off", 2, game.sound);
        game.round();
        game.phone.pause();
        game.phone.waitFor("hidden by the phone: paused", () -> game.state() == 1);
        item(3);
        item(0);
        game.phone.waitFor("the main menu", () -> game.phone.stateName().equals("MainMenu"));
        assertEquals(0, mini("lives"));
    }

    /** Play, a new player, then the play-mode row's column (1 tournament, 2 random), up to its first round. */
    private void startMode(int col) throws Exception {
        new java.io.File(Phone.BUILD, "home").delete();
        game.phone = Phone.start();
        game.phone.toMainMenu();
        game.phone.newPlayer("ann");
        game.phone.choose(col);
        game.round();
    }

    private int nextSlot(int current) {
        return (Integer) game.phone.call("MiniGame", null, "nextSlot", new Class<?>[] { int.class }, current);
    }

    /** Ends the round the way every scene does (active, then MiniGame.setState(7)), whatever the event. */
    private void endRound(boolean won) throws Exception {
        game.phone.set("SceneView", game.scene, "active", won);
        game.phone.call("MiniGame", null, "setState", new Class<?>[] { int.class }, 7);
        game.outcome();
    }

    @Test
    public void tournamentPlaysTheEventsInOrder() throws Exception {
        startMode(1);
        assertEquals(2, mini("difficulty"));
        assertEquals(3, mini("maxAttempts"));
        assertEquals("the first event", 0, game.f("tileKind"));
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) % 10, nextSlot(i));
            assertEquals(i, ((int[]) game.phone.get("MiniGame", "shuffleOrder"))[i]);
        }
        // the last event's set won: the tournament starts over with one attempt more
        game.phone.set("MiniGame", null, "selectedIndex", 9);
        game.phone.set("MiniGame", null, "attempts", 2);
        endRound(true);
        results();
        game.phone.press(Phone.FIRE, Phone.FIRE);
        game.round();
        assertEquals(0, game.f("tileKind"));
        assertEquals(4, mini("maxAttempts"));
    }

    @Test
    public void randomModeShufflesTheEvents() throws Exception {
        startMode(2);
        assertEquals(1, mini("difficulty"));
        assertEquals("one round an event", 1, mini("maxAttempts"));
        int[] order = (int[]) game.phone.get("MiniGame", "shuffleOrder");
        int index = mini("selectedIndex");
        int event = game.f("tileKind");
        assertEquals(order[index], event);
        endRound(false);
        game.round();
        assertEquals("a lost round: the same event again", event, game.f("tileKind"));
        assertEquals(2, mini("lives"));
        endRound(true);
        results();
        assertEquals(10, mini("bonusCount"));
        assertEquals("no no-miss bonus in random mode", 0, mini("extraBonus"));
        game.phone.press(Phone.FIRE, Phone.FIRE);
        game.round();
        assertEquals(order[index + 1], game.f("tileKind"));
        // a cycle of the order: a new shuffle of all ten events
        boolean[] seen = new boolean[10];
        boolean shuffled = false;
        for (int i = -1; i < 9; i++) {
            assertEquals(i + 1, nextSlot(i));
            seen[order[i + 1]] = true;
            shuffled |= order[i + 1] != i + 1;
        }
        assertArrayEquals(new boolean[] { true, true, true, true, true, true, true, true, true, true }, seen);
        assertTrue(shuffled);
    }
}
