/*
 * Runs the game on its own thread. run() first loads shared data, sounds, the resource index, save
 * records, language and icons, then loops at about one frame per 40 ms. Each frame passes elapsed
 * time to Input, lets the current state advance, and on a new id closes the old state and builds
 * the next through GameData.createState. States are either Tickable or GameScreen, and each call
 * site dispatches on that split. Painting and key events come in on platform threads and read the
 * same state field.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop: it loads what every state needs, then each frame
 * advances the current state, switches to the state it returns (0 ends the MIDlet) and paints it.
 */
public final class MainCanvas extends Canvas implements Runnable {
    private static final int FRAME_MS = 40;
    private final GameMIDlet midlet;
    private AppState state;
    private int stateId;
    volatile boolean running = true;

    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        Screen.setSize(getWidth(), getHeight());
        Input.canvas = this;
    }

    protected void sizeChanged(int w, int h) {
        Screen.setSize(w, h);
    }

    public void run() {
        GameData.reset();
        SoundManager.initClips(7);
        GraphicsUtil.loadResourceIndex();
        // When syncRecords(true) returns true, a new save is written first: default game data plus
        // rankings for levels 0..35.
        if (SaveStore.syncRecords(true)) {
            GameData.initNewGame();
            for (int level = 0; level < 36; level++) {
                GameData.saveRankings(level, false);
            }
            GameData.saveData(true);
        }
        GameData.loadData();
        Localizer.loadLanguage(GameData.language);
        StatusIcons.loadIcons("ICON");
        enter(1);
        long last = System.currentTimeMillis();
        while (running && state != null) {
            long now = System.currentTimeMillis();
            // Clamped to 1..100 ms, so a long stall advances the game at most 100 ms and a
            // zero-length frame still moves the clock.
            int dt = (int) Math.max(1, Math.min(100, now - last));
            last = now;
            // Must run before the state update so that key presses since the last frame are
            // visible to it.
            Input.beginFrame(dt);
            GameData.onNetResponse();
            // A state returns its own id to stay; any other id switches state.
            int id = state instanceof Tickable ? ((Tickable) state).advance(dt) : ((GameScreen) state).update(dt);
            if (id != stateId) {
                // A MainMenu is closed with release instead of onExit.
                if (state instanceof MainMenu) {
                    ((MainMenu) state).release();
                } else {
                    ((GameScreen) state).onExit();
                }
                enter(id);
            }
            SoundManager.flushPending();
            repaint();
            // serviceRepaints blocks until paint has run, so each frame is drawn after its update.
            serviceRepaints();
            try {
                // Sleeps the rest of the 40 ms budget, at least 1 ms. Example: a 15 ms frame
                // sleeps 25 ms.
                Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
        // running is false only after destroyApp, so exit is not repeated.
        if (running) {
            midlet.exit();
        }
    }

    private void enter(int id) {
        stateId = id;
        state = GameData.createState(id);
        if (state instanceof Tickable) {
            ((Tickable) state).open();
        } else if (state != null) {
            ((GameScreen) state).clearAll();
        }
    }

    protected void paint(Graphics g) {
        // Copied to a local because the loop thread may replace state during painting.
        AppState s = state;
        Input.graphics = g;
        // Sprites draw on the graphics handed in here, so sprite drawing belongs inside paint.
        AnimatedSprite.setGraphics(g);
        if (s instanceof Tickable) {
            ((Tickable) s).draw(g);
        } else if (s != null) {
            ((GameScreen) s).render(g);
        }
    }

    protected void keyPressed(int code) {
        Input.keyPressed(this, code);
    }

    protected void keyRepeated(int code) {
        Input.keyRepeated(this, code);
    }

    protected void keyReleased(int code) {
        Input.keyReleased(this, code);
    }

    protected void hideNotify() {
        if (state != null) {
            if (state instanceof Tickable) {
                ((Tickable) state).onHide();
            } else {
                ((GameScreen) state).onHide();
            }
        }
    }

    protected void showNotify() {
        if (state instanceof Tickable) {
            ((Tickable) state).onShow();
        } else if (state != null) {
            ((GameScreen) state).onResume();
        }
    }
}
