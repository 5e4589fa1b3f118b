package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Slots 4 to 8 (American football, basketball, the ice hockey breakaway), each won and then lost in a single game by the keys their instructions name. */
public class EventsTest {
    Phone phone;
    Object scene;
    int sound; // the sound playing at the round's message

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    int state() {
        return phone.i("MiniGame", "screenState");
    }

    Object get(String name) {
        return phone.get(scene.getClass().getSimpleName(), scene, name);
    }

    int f(String name) {
        return ((Number) get(name)).intValue();
    }

    int body(Object b, String name) {
        return ((Number) phone.get("Body", b, name)).intValue();
    }

    void start(int slot) throws Exception {
        // File.delete removes this only if it is a file or an empty directory.
        new java.io.File(Phone.BUILD, "home").delete();
        phone = Phone.start();
        phone.toMainMenu();
        phone.newPlayer("ann");
        phone.startEvent(slot);
    }

    /** Through the instructions (3, paged on by FIRE) or the countdown (6) until the round runs; returns which. */
    int round() throws Exception {
        phone.waitFor("the instructions or the countdown", 30000, () -> state() == 3 || state() == 6);
        int first = state();
        // Each FIRE pages the instructions on; the countdown (6) needs no key.
        while (state() == 3) {
            phone.press(Phone.FIRE);
        }
        phone.waitFor("the round", () -> state() == 2);
        scene = phone.get("MiniGame", "currentScene");
        return first;
    }

    /** The end of the round (true if won), then any key after the message. */
    boolean outcome() throws Exception {
        // Some rounds run long, so this wait allows 60 s.
        phone.waitFor("the end of the round", 60000, () -> state() == 7);
        // Read before FIRE moves the game on from this round.
        boolean won = (Boolean) get("roundWon");
        phone.waitFor("the message", () -> phone.i("MiniGame", "elapsed") > 1000);
        sound = phone.i("SoundManager", "playingId");
        phone.press(Phone.FIRE);
        return won;
    }

    void tap(int key) throws InterruptedException {
        phone.down(key);
        // Gives the game 50 ms to see the key held and 50 ms to see it released before the next
        // tap.
        Thread.sleep(50);
        phone.up(key);
        Thread.sleep(50);
    }

    /** Lets go of one key and holds another (0: none). */
    void key(int up, int down) {
        if (up != 0) {
            phone.up(up);
        }
        if (down != 0) {
            phone.down(down);
        }
    }

    int meter(int i) {
        return ((int[]) get("physicsState"))[i];
    }

    @Test
    public void fieldGoal() throws Exception {
        start(4);
        round();
        // FIRE as the power meter rises past 60 %, again as the angle meter rises to 40 %
        phone.waitFor("power", () -> meter(1) > 0 && meter(0) >> 10 >= 60 && meter(0) >> 10 <= 64);
        tap(Phone.FIRE);
        // Phase 2 is the angle meter. meter(8) > 0 means rising, and 36 to 42 brackets the 40 %
        // aim.
        phone.waitFor("angle", () -> f("scenePhase") == 2 && meter(8) > 0 && meter(7) >> 10 >= 36 && meter(7) >> 10 <= 42);
        tap(Phone.FIRE);
        // Waits until SoundManager plays sound 5 before reading the result.
        phone.waitFor("the kick's sound", () -> phone.i("SoundManager", "playingId") == 5);
        assertTrue(outcome());
        round();
        phone.waitFor("power under 30 %", () -> meter(0) >> 10 < 30);
        tap(Phone.FIRE);
        phone.waitFor("angle under 15 %", () -> f("scenePhase") == 2 && meter(7) >> 10 < 15);
        tap(Phone.FIRE);
        assertFalse("a weak flat kick falls short", outcome());
    }

    @Test
    public void kickOffReturn() throws Exception {
        start(5);
        round();
        // UP jumps over a tackler that comes at the runner, close and low
        while (state() == 2) {
            Object[] tacklers = (Object[]) get("enemies");
            // Runner's world x is tileX plus the whole part of scrollFactor, e.g. 100 + (51200 >>
            // 10) = 150.
            int me = f("tileX") + (f("scrollFactor") >> 10);
            for (int i = 0; i < tacklers.length; i++) {
                // Only tacklers whose timer has run out are watched.
                if (tacklers[i] != null && ((int[]) get("enemyTimers"))[i] <= 0) {
                    int dx = body(tacklers[i], "px") - me;
                    int v = body(tacklers[i], "velX") - f("playerVelX");
                    // Jump only for a tackler within 44 px that is closing (dx and the relative
                    // speed of opposite sign), lower than 60 px above the runner, and only while
                    // the runner is on the ground.
                    if (Math.abs(dx) < 44 && dx * v < 0 && body(tacklers[i], "py") > f("tileY") - 60 && f("tileY") == f("groundY") >> 10) {
                        tap(Phone.UP);
                    }
                }
            }
            Thread.sleep(10);
        }
        assertTrue(outcome());
        // standing still: a tackler on the ground gets him (a diving one may fly over: a second round)
        boolean won = true;
        // Stops at the first lost round, after at most two rounds.
        for (int i = 0; i < 2 && won; i++) {
            round();
            won = outcome();
        }
        assertFalse("standing still, the runner is tackled", won);
    }

    /** Level: UP in the jump window, LEFT/RIGHT until the power is 50 (if aim), FIRE on the way down. */
    void dunk(boolean aim) throws Exception {
        phone.waitFor("the jump window", () -> f("tileX") >= 350);
        tap(Phone.UP);
        phone.waitFor("the jump", () -> f("scenePhase") >= 1);
        // Taps step the power toward 50; the loop ends only when its whole part is exactly 50.
        while (aim && f("power") >> 10 != 50) {
            tap(f("power") >> 10 < 50 ? Phone.RIGHT : Phone.LEFT);
        }
        phone.waitFor("the way down", () -> f("scenePhase") == 2);
        tap(Phone.FIRE);
    }

    @Test
    public void slamDunk() throws Exception {
        start(6);
        round();
        dunk(true);
        assertTrue(outcome());
        round();
        dunk(false);
        assertFalse("a power off the middle misses", outcome());
    }

    @Test
    public void rebounds() throws Exception {
        start(7);
        round();
        // walk under the nearest free ball, FIRE when it is within reach of the hands
        int reach = ((int[]) phone.get("AnimatedSprite", get("frontSprite"), "partWidth"))[2];
        int held = 0;
        while (state() == 2) {
            int me = f("tileX"), near = 9999, nearX = 0;
            for (Object b : (Object[]) get("sprites")) {
                // Distance is measured from a point 1 px right of and 18 px above tileY, truncated
                // to whole pixels.
                int d = (int) Math.hypot(body(b, "px") - me - 1, body(b, "py") - f("tileY") + 18);
                if ((Boolean) phone.get("Body", b, "grounded") && d < near) {
                    near = d;
                    nearX = body(b, "px");
                }
            }
            // A 10 px dead zone on each side keeps the walker from flipping between LEFT and
            // RIGHT.
            int want = near == 9999 ? 0 : nearX > me + 10 ? Phone.RIGHT : nearX < me - 10 ? Phone.LEFT : 0;
            // Keys change only when the wanted direction does: the old one is released, the new
            // one held.
            if (want != held) {
                key(held, want);
                held = want;
            }
            if (near < reach) {
                tap(Phone.FIRE);
            }
            Thread.sleep(20);
        }
        // Releases the held key so it does not carry into the next round.
        key(held, 0);
        assertEquals("the icon row counts the balls", 7, f("targetLevel"));
        assertTrue(outcome());
        round();
        // after the loss the view pans back to the left, at most 15 px a frame as to the right
        int[] step = {0};
        // step is a one-element array so the lambda can write it. The watcher samples scrollX
        // every millisecond and keeps the most negative step, which stays 0 if the view never pans
        // left.
        Thread watch = new Thread(() -> {
            for (int last = f("scrollX"), x; !Thread.interrupted(); last = x) {
                step[0] = Math.min(step[0], (x = f("scrollX")) - last);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.start();
        assertFalse("a ball gets past", outcome());
        watch.interrupt();
        assertTrue("the view's step to the left: " + step[0], step[0] < 0 && step[0] >= -15);
    }

    @Test
    public void breakaway() throws Exception {
        start(8);
        round();
        // one short press as the wave turns (UP as the skater rises, DOWN as he sinks), FIRE at SHOOT!
        int last = 0;
        while (!(Boolean) get("ready")) {
            int turn = Integer.signum(f("prevDrop"));
            // Act only in the wave phase, and only once per change in the sign of prevDrop, until
            // the bounce registers.
            if (f("runPhase") == 1 && turn != 0 && turn != last && !(Boolean) get("bounced")) {
                int key = turn < 0 ? Phone.UP : Phone.DOWN;
                phone.down(key);
                // Holds the key for up to 60 × 5 = 300 ms, or until bounced.
                for (int i = 0; i < 60 && !(Boolean) get("bounced"); i++) {
                    Thread.sleep(5);
                }
                phone.up(key);
                last = turn;
            }
            Thread.sleep(5);
        }
        tap(Phone.FIRE);
        assertTrue(outcome());
        round();
        phone.waitFor("the wave", () -> f("runPhase") == 1);
        tap(Phone.FIRE);
        assertFalse("a shot before SHOOT! is saved", outcome());
    }
}
