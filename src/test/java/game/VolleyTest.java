/*
 * Plays the serve and spike events round after round, pressing keys at set moments and checking
 * each round's result through fields read from the running game. start registers a player, opens
 * an event, dismisses the instructions and waits for play. Each helper that reads from the scene
 * uses the scene object that play last stored. end checks roundWon before pressing FIRE, so every
 * end is followed by play to pick up the new round's scene.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The volleyball events, slot 2 MazeScene (serve) and slot 3 TowerScene (spike), played round after round. */
public class VolleyTest {
    private Phone phone;
    private Object scene;

    private int state(String name) {
        return phone.i("MiniGame", name);
    }

    private int f(String name) {
        return ((Number) phone.get("SceneView", scene, name)).intValue();
    }

    private boolean ready() {
        return (Boolean) phone.get("SceneView", scene, "ready");
    }

    private int ball(String name) {
        return ((Number) phone.get("Body", phone.get("SceneView", scene, "anim"), name)).intValue();
    }

    private void start(int slot) throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.newPlayer("VOL");
        phone.startEvent(slot);
        phone.waitFor("the instructions", () -> state("screenState") == state("STATE_INSTRUCTIONS"));
        phone.press(Phone.FIRE);
        play();
    }

    /** Waits for play in a new round. */
    private void play() throws Exception {
        Object old = scene;
        // Requiring a different currentScene keeps the wait from returning while the previous
        // round's scene is still the current one.
        phone.waitFor("play", () -> state("screenState") == state("STATE_PLAYING") && phone.get("MiniGame", "currentScene") != old);
        scene = phone.get("MiniGame", "currentScene");
    }

    /** The round ends won or lost; then any key starts the next one. */
    private void end(boolean won) throws Exception {
        phone.waitFor("the round's end", () -> state("screenState") == state("STATE_ROUND_OVER"));
        assertEquals(won, phone.get("SceneView", scene, "roundWon"));
        Thread.sleep(1100);
        phone.press(Phone.FIRE);
    }

    @Test
    public void serveIsInWhenHitAtTheTopOfTheToss() throws Exception {
        try {
            start(2);
            phone.press(Phone.FIRE);
            phone.waitFor("the top of the toss", () -> ready());
            phone.press(Phone.FIRE);
            end(true);
            play();
            // Two quick presses toss and hit at once, well before the top of the toss, so this
            // serve must be lost.
            phone.press(Phone.FIRE, Phone.FIRE);
            end(false);
            play();
            // A single press only tosses and never hits, so the round is lost.
            phone.press(Phone.FIRE);
            end(false);
        } finally {
            if (phone != null) {
                phone.stop();
            }
        }
    }

    @Test
    public void spikeGetsPastTheBlockFromTheTopOfTheJump() throws Exception {
        try {
            start(3);
            // Waits until the set is falling (velY above 0) and less than 125 above tileY before
            // jumping with UP.
            phone.waitFor("the set to come down", () -> ball("velY") > 0 && ball("py") > f("tileY") - 125);
            phone.press(Phone.UP);
            phone.waitFor("the ball in reach", () -> ready() && ball("py") > f("tileY") - 50);
            phone.press(Phone.FIRE);
            end(true);
            play();
            // No key is pressed this round, so it must end lost.
            end(false);
            play();
            // Jumps earlier here: at 80 above tileY instead of 125, and UP is held down.
            phone.waitFor("the set to come down", () -> ball("velY") > 0 && ball("py") > f("tileY") - 80);
            phone.down(Phone.UP);
            // Waits, with a limit of 1000, for the player still rising while ready is false and
            // the ball within 16 of 34 above tileY, so the spike comes low in the jump and is
            // expected to be blocked.
            phone.waitFor("the ball in reach low in the jump", 1000, () -> !ready() && f("playerVelY") < 0 && Math.abs(ball("py") - f("tileY") + 34) < 16);
            phone.press(Phone.FIRE);
            phone.up(Phone.UP);
            end(false);
        } finally {
            if (phone != null) {
                phone.stop();
            }
        }
    }
}
