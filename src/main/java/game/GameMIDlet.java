/*
 * The first startApp records the display and app version, builds the canvas, shows it and starts
 * its thread. Later calls only show the canvas again. Pause forwards to the canvas's hide
 * handling; destroy stops the loop and releases sounds.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the full-screen canvas, whose thread runs the game. */
public final class GameMIDlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            String version = getAppProperty("MIDlet-Version");
            // "1.0" is used when the descriptor has no MIDlet-Version.
            GameData.appVersion = version == null ? "1.0" : version;
            Input.display = Display.getDisplay(this);
            canvas = new MainCanvas(this);
            Input.display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Input.display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
        SoundManager.releaseAll();
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
