package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The soccer events, slot 0 ShooterScene (penalty kick) and slot 1 PuzzleScene (header), won and lost with their keys. */
public class PenaltyAndHeaderTest {
    private Phone phone;

    /**
     * The class name is taken from the object, and Phone.field walks up the superclasses, so
     * fields declared in SceneView are found too.
     */
    private int f(Object o, String name) {
        return ((Number) phone.get(o.getClass().getSimpleName(), o, name)).intValue();
    }

    private Object scene() {
        return phone.get("MiniGame", "currentScene");
    }

    /** Into the event, past its instructions, until play runs. */
    private Object play(int slot) throws Exception {
        phone.toMainMenu();
        phone.newPlayer("kick");
        phone.startEvent(slot);
        phone.waitFor("the instructions", () -> phone.i("MiniGame", "screenState") == 3);
        assertEquals(slot, f(scene(), "eventSlot"));
        phone.press(Phone.FIRE);
        return playing(null);
    }

    /** Waits for play in a new round (after the last one, if given). */
    private Object playing(Object last) throws Exception {
        // currentScene keeps the last round's object until a new one is made. Comparing identity
        // stops the wait from ending on the old round.
        phone.waitFor("play", () -> scene() != last && phone.i("MiniGame", "screenState") == 2);
        return scene();
    }

    /** Waits for the round's end and returns whether it was won; a key then starts the next round. */
    private boolean outcome(Object scene) throws Exception {
        phone.waitFor("the round's end", () -> phone.i("MiniGame", "screenState") == 7);
        boolean won = ((Boolean) phone.get("SceneView", scene, "roundWon")).booleanValue();
        Thread.sleep(1100);
        phone.press(Phone.FIRE);
        return won;
    }

    private void kickAt(Object s) throws Exception {
        // Waits until the ball is within 30 px of the spot, e.g. spotX 150 ends the wait at tileX
        // 120.
        phone.waitFor("the ball", () -> f(s, "tileX") >= f(s, "spotX") - 30);
        phone.press(Phone.FIRE);
    }

    @Test
    public void penaltyGoesInAboveOrBelowTheKeeperIsSavedInTheMiddleAndLostWithoutAKick() throws Exception {
        phone = Phone.start();
        try {
            Object s = play(0);
            // The threshold picks the aim above or below the keeper. The same key is reused for
            // the third round, which never kicks, so its own threshold does not matter there.
            int key = f(s, "threshold") > 50 ? Phone.UP : Phone.DOWN;
            phone.press(key, key, key);
            assertTrue((Boolean) phone.get("SceneView", s, "ready"));
            kickAt(s);
            assertTrue(outcome(s));

            Object s2 = playing(s);
            kickAt(s2);
            // The second round kicks without aiming, so the shot goes to the middle and is saved.
            assertFalse(outcome(s2));

            Object s3 = playing(s2);
            phone.press(key, key, key);
            assertFalse(outcome(s3));
        } finally {
            phone.stop();
        }
    }

    /** Moves under the cross; jumps when the ball comes down past 85 px above the ground, if jump. */
    private boolean header(Object s, boolean jump) throws Exception {
        Object ball = phone.get("SceneView", s, "anim");
        int spot = f(s, "spotX");
        int key = spot > f(s, "tileX") ? Phone.RIGHT : Phone.LEFT;
        phone.down(key);
        // The sign flips with the direction, so either way the wait ends 2 px short of the spot.
        // Moving left to spot 60, it ends once tileX <= 62.
        phone.waitFor("the spot", () -> (f(s, "tileX") - spot) * (key == Phone.RIGHT ? 1 : -1) >= -2);
        phone.up(key);
        // py grows downwards, so this waits until the ball has fallen to 85 px above groundY.
        phone.waitFor("the ball to come down", () -> f(ball, "py") >= f(s, "groundY") - 85);
        if (jump) {
            phone.press(Phone.FIRE);
        }
        return outcome(s);
    }

    @Test
    public void headerScoresWhenJumpingIntoTheCrossAndIsLostWhenTheBallLands() throws Exception {
        phone = Phone.start();
        try {
            Object s = play(1);
            assertTrue(header(s, true));
            assertFalse(header(playing(s), false));
        } finally {
            phone.stop();
        }
    }
}
