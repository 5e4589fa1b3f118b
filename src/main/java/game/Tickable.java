package game;

import javax.microedition.lcdui.Graphics;

/** A menu state: opened once, advanced and drawn each frame. */
public interface Tickable extends AppState {
    void open();

    /**
     * Returns the id of the state to show next; returning its own id keeps it.
     */
    int advance(int dt);

    void draw(Graphics g);

    void onHide();

    void onShow();
}
