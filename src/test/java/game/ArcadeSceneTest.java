/*
 * Plays the ice hockey shoot-out through Phone, which runs the game and reads and writes its
 * fields by name. Each test starts a new player on slot 9, passes the instructions with FIRE and
 * waits for play. It then holds keys and watches the scene's fields until the round ends. One test
 * checks that a low shot after the goalie has followed a high aim scores. The other checks that a
 * shot at the goalie, a shot wide of the post and no shot are each lost, after which the results
 * screen shows no lives.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Slot 9, ice hockey "Shoot-out" (ArcadeScene): UP/DOWN aim, the goalie follows, FIRE shoots. */
public class ArcadeSceneTest {
    private Phone phone;
    private Object scene;

    private int state(String name) {
        // Screen states are read from MiniGame's constants by name, so the tests hold no state
        // numbers.
        return phone.i("MiniGame", name);
    }

    private int at(String field) {
        // Reads a field of the current ArcadeScene as an int. aim and goalieY are fixed point with
        // 10 fractional bits.
        return ((Number) phone.get("ArcadeScene", scene, field)).intValue();
    }

    /** Waits for the next round to be in play and takes its scene. */
    private void inPlay() throws Exception {
        // The wait allows 30 s because loading and the round's opening take time.
        phone.waitFor("play", 30000, () -> phone.i("MiniGame", "screenState") == state("STATE_PLAYING"));
        scene = phone.get("MiniGame", "currentScene");
    }

    /** Waits for the end of the round and returns whether it was won. */
    private boolean roundEnd() throws Exception {
        phone.waitFor("the round end", () -> phone.i("MiniGame", "screenState") == state("STATE_ROUND_OVER"));
        return ((Boolean) phone.get("SceneView", scene, "roundWon")).booleanValue();
    }

    private void start() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.newPlayer("PUCK");
        phone.startEvent(9);
        phone.waitFor("the instructions", () -> phone.i("MiniGame", "screenState") == state("STATE_INSTRUCTIONS"));
        assertEquals("ArcadeScene", phone.get("MiniGame", "currentScene").getClass().getSimpleName());
        phone.press(Phone.FIRE);
        inPlay();
    }

    private void nextRound() throws Exception {
        // FIRE is pressed only once the message has shown for over 1000 ms of elapsed time.
        phone.waitFor("the message", () -> phone.i("MiniGame", "elapsed") > 1000);
        phone.press(Phone.FIRE);
    }

    @Test
    public void fakeHighShootLowScores() throws Exception {
        start();
        try {
            phone.down(Phone.UP);
            // 20 << 10 is 20480, aim 20 in fixed point.
            phone.waitFor("the aim high", () -> at("aim") <= 20 << 10);
            phone.up(Phone.UP);
            // The goalie's whole-pixel y must come within 1 of aimY before the aim moves low.
            phone.waitFor("the goalie on the aim", () -> Math.abs((at("goalieY") >> 10) - at("aimY")) <= 1);
            phone.down(Phone.DOWN);
            phone.waitFor("the aim low", () -> at("aim") >= 70 << 10);
            phone.up(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertTrue(roundEnd());
            // Pose 4 follows this goal and the wide shot, and pose 5 follows the two saves.
            assertEquals(4, at("goaliePose"));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void savedWideAndLateShotsLoseALifeEach() throws Exception {
        start();
        try {
            phone.press(Phone.FIRE); // straight at the goalie
            assertFalse(roundEnd());
            assertEquals(5, at("goaliePose"));
            nextRound();
            inPlay();
            phone.down(Phone.UP);
            phone.waitFor("the aim wide of the post", () -> at("aim") == 0);
            phone.up(Phone.UP);
            phone.press(Phone.FIRE);
            assertFalse(roundEnd());
            assertEquals(4, at("goaliePose"));
            nextRound();
            inPlay();
            // No key is pressed, so the round runs out with the goalie holding the puck.
            assertFalse(roundEnd()); // no shot: the goalie takes the puck
            assertEquals(5, at("goaliePose"));
            assertEquals(1, phone.i("MiniGame", "lives"));
            nextRound();
            // After the third lost round, the next FIRE leads to the results with no lives left.
            phone.waitFor("the results", () -> phone.i("MiniGame", "screenState") == state("STATE_RESULT"));
            assertEquals(0, phone.i("MiniGame", "lives"));
        } finally {
            phone.stop();
        }
    }
}
