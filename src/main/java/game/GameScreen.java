package game;

import javax.microedition.lcdui.Graphics;

/** A play state: cleared once, updated and rendered each frame. */
public interface GameScreen extends AppState {
    void clearAll();

    /**
     * Returns the id of the state to show next; returning its own id keeps it.
     */
    int update(int dt);

    void render(Graphics g);

    void onHide();

    void onResume();

    void onExit();
}
