package game;

import javax.microedition.lcdui.Graphics;

/** The splash: the game's name on a plain screen with the logo sound, then the menu. */
public final class IntroScreen implements GameScreen {
    private static final int SHOW_MS = 2500;
    private int shown;

    public void clearAll() {
        shown = 0;
        SoundManager.queue(0, false);
    }

    public int update(int dt) {
        shown += dt;
        // MainCanvas switches only when the id changes, so this screen must be state 1 to stay up
        // for 2.5 s.
        return shown < SHOW_MS ? 1 : 2;
    }

    public void render(Graphics g) {
        GraphicsUtil.fillScreen(0x1040a0);
        Painter.setColor(-1);
        Painter.drawText(0, Screen.centerX, Screen.centerY, 5);
    }

    public void onHide() {
    }

    public void onResume() {
    }

    public void onExit() {
        // Stops the logo sound if the switch comes before the clip ends.
        SoundManager.stopClip(0);
    }
}
