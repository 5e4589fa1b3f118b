/*
 * Drives a small in-game options panel made of a main list, a music and vibration list, a
 * scrolling help page and a confirm list, each filled by loadMenu from fixed text ids. update
 * reads key presses and either changes a setting at once or calls setSlide. setSlide only records
 * the target menu and direction and zeroes the shared timer. paint carries out the move: it slides
 * the current panel off screen, calls loadMenu for the target once the panel has gone far enough,
 * and eases the new panel in from the other side. A slide therefore advances only while paint
 * keeps being called.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class OptionsMenu {

    /**
     * Text ids of the rows shown. Null marks the help page, which shows scrolling text instead of
     * selectable rows.
     */
    private int[] items;
    private int titleId;
    private int menuWidth;
    private int menuHeight;
    private int centerX;
    private int titleY;
    private int selected = 0;
    private int menuId = 0;
    public boolean repaintScene;
    /**
     * The useAccel value in force when the current menu was loaded. Control option 23 restores it.
     */
    private boolean accelWas;
    /**
     * Milliseconds since the last setSlide. paint uses it to choose the slide-out phase (up to
     * 500) or the ease-in phase (500 to 3000).
     */
    private int timer;
    public static boolean musicPaused = false;
    private int slideDir;
    private int slideTarget;
    /**
     * Horizontal shift of the panel in pixels. Starting at 1000 keeps the first panel off screen
     * until the ease-in phase brings it to 0.
     */
    private int slideOffset = 1000;

    public OptionsMenu() {
        selected = 0;
        // Timer 500 skips the slide-out phase, so the first panel only eases in from slideOffset
        // 1000.
        timer = 500;
        loadMenu(0);
    }

    /**
     * Fills the panel for menus 0 to 3 and sizes the frame. The height is one title spacing, plus
     * one spacing and one pixel per row, plus twice the height of frame part 1. For example, a
     * spacing of 12 with the four rows of menu 0 gives y = 12 + 4 * 13 = 64 before the border is
     * added.
     */
    private void loadMenu(int menu) {
        int title = 0;
        int[] items = null;
        switch (menu) {
            case 0:
                title = 40;
                items = new int[]{30, 66, 37, 33};
                StatusIcons.setIconValues(5, 4);
                break;
            case 1:
                title = 66;
                items = new int[2];
                // Each settings row takes the id that matches the current flag, so the label
                // already reflects the saved state.
                items[0] = GameData.musicOn ? 79 : 78;
                items[1] = GameData.vibrationOn ? 82 : 81;
                StatusIcons.setIconValues(5, 4);
                break;
            case 2:
                title = 16;
                items = null;
                break;
            case 3:
                title = 33;
                items = new int[]{101, 85};
                StatusIcons.setIconValues(5, 4);
                break;
            // Menu 4 hands control to MiniGame state 2 and returns before any field changes, so
            // the previous panel's contents stay as they were.
            case 4:
                MiniGame.setState(2);
                return;
        }
        menuId = menu;
        // Captured on every load, so the control option restores the value that held when this
        // menu opened.
        accelWas = SceneView.useAccel;
        titleId = title;
        this.items = items;
        selected = 0;
        repaintScene = true;
        String s = Localizer.getString(title);
        String s2;
        MiniGame.setTextStyle(0);
        Painter.textWidth(s);
        int y = Painter.spacing[0];
        // Help page: the panel grows taller by Screen.centerY, and the current scene's help text
        // starts scrolling below the title.
        if (items == null) {
            menuWidth = Screen.width - Screen.margin;
            menuHeight = y + Screen.centerY + (MainMenu.spriteSheet.partHeight[1] << 1);
            MiniGame.setTextStyle(0);
            s2 = Localizer.getString(MiniGame.currentScene.helpId);
            int textY = Screen.centerY - (menuHeight >> 1) + y + MainMenu.spriteSheet.partHeight[1];
            MainMenu.startScroll(s2, textY, Screen.centerY);
        } else {
            MiniGame.setTextStyle(0);
            for (int i = 0; i < items.length; i++) {
                s2 = Localizer.getString(items[i]);
                Painter.textWidth(s2);
                y += Painter.spacing[0] + 1;
            }
            menuWidth = Screen.width - Screen.margin;
            menuHeight = y + (MainMenu.spriteSheet.partHeight[1] << 1);
        }
        // Top of the panel, which centres it vertically on the screen.
        titleY = Screen.centerY - (menuHeight >> 1);
        centerX = Screen.centerX;
    }

    /**
     * Always returns 0. Menu changes happen through setSlide and the paint calls that follow, not
     * through the return value.
     */
    public final int update(int delta) {
        timer += delta;
        // On the help page the only outcome is leaving: once updateScroll returns true, the panel
        // slides right, back to menu 0.
        if (items == null) {
            if (MainMenu.updateScroll()) {
                setSlide(0, 1);
            }
            if (MainMenu.scrollMoved) {
                MainMenu.scrollMoved = false;
                repaintScene = true;
            }
            return 0;
        }
        // Keys 16 and 32 both confirm. The action depends on the text id of the selected row, not
        // on its index.
        if (Input.isPressed(16) || Input.isPressed(32)) {
            switch (items[selected]) {
                case 30:
                    setSlide(4, 0);
                    break;
                case 33:
                    setSlide(3, 0);
                    break;
                case 37:
                    setSlide(2, 0);
                    break;
                case 66:
                    setSlide(1, 0);
                    break;
                case 78:
                case 79: {
                    // Each toggle flips the flag, swaps the row to the matching label id and saves
                    // at once.
                    GameData.musicOn = !GameData.musicOn;
                    items[selected] = GameData.musicOn ? 79 : 78;
                    GameData.saveData(true);
                    break;
                }
                case 81:
                case 82: {
                    GameData.vibrationOn = !GameData.vibrationOn;
                    items[selected] = GameData.vibrationOn ? 82 : 81;
                    GameData.saveData(true);
                    // Vibrates for 500 ms only when the option has just been switched on.
                    if (GameData.vibrationOn) {
                        Input.vibrate(500);
                    }
                    break;
                }
                case 85:
                    setSlide(0, 1);
                    break;
                case 101:
                    // Ends the round as lost: lives drop to 0, roundWon is cleared, the result
                    // screen is shown with code 2 and the game is reset.
                    musicPaused = false;
                    MiniGame.lives = 0;
                    MiniGame.currentScene.roundWon = false;
                    MiniGame.showResult(2);
                    MiniGame.reset();
                    break;
                case 21:
                case 22:
                case 23: {
                    // cycles through the three options 21..23
                    GameData.controlMode = (byte) (((GameData.controlMode - 21 + 1) % 3) + 21);
                    items[selected] = GameData.controlMode;
                    // Mode 22 turns acceleration on and mode 21 turns it off. Mode 23 puts back
                    // the value saved in accelWas.
                    if (items[selected] != 23) {
                        SceneView.useAccel = GameData.controlMode == 22;
                    } else {
                        SceneView.useAccel = accelWas;
                    }
                    GameData.saveData(true);
                    MiniGame.currentScene.updateHelpText();
                    break;
                }
            }
        } else if (Input.isPressed(128)) {
            // Key 128 backs out. From menu 0 it goes to menu 4; from any other menu it slides
            // right, back to menu 0.
            if (menuId == 0) {
                setSlide(4, 0);
            } else {
                setSlide(0, 1);
            }
        } else {
            if (Input.isPressed(4)) {
                // Selection wraps: moving down from the last row goes to row 0, and moving up from
                // row 0 goes to the last row.
                selected = (++selected) % items.length;
            } else if (Input.isPressed(1)) {
                selected = (selected == 0) ? items.length - 1 : selected - 1;
            }
        }
        return 0;
    }

    /**
     * Records the move and nothing else. Setting timer to 0 makes paint enter the slide-out phase.
     * Direction 0 slides left and direction 1 slides right.
     */
    private void setSlide(int target, int dir) {
        slideDir = dir;
        slideTarget = target;
        timer = 0;
    }

    public final void paint(Graphics g) {
        // Slide-out phase: the scene is redrawn under the panel, and each paint adds 10 plus the
        // elapsed time to the shift, so the panel speeds up. At timer 100, one paint moves it 110
        // px.
        if (timer <= 500 && slideOffset < 1000 && slideOffset > -1000) {
            MiniGame.currentScene.paint(g);
            if (slideDir == 0) {
                slideOffset -= 10 + timer;
            } else if (slideDir == 1) {
                slideOffset += 10 + timer;
            }
            // Past 300 px the panel jumps to the far opposite side (1000 or -1000) and the target
            // menu is loaded. The phase needs the shift to be strictly inside plus or minus 1000,
            // so the slide-out stops here.
            if (slideOffset < -300) {
                slideOffset = 1000;
                loadMenu(slideTarget);
            } else if (slideOffset > 300) {
                slideOffset = -1000;
                loadMenu(slideTarget);
            }
        }
        // Ease-in phase: each paint keeps 800/1024 of the shift, so 1000 becomes 781, then 610,
        // and any value within 1 of zero snaps to 0.
        if (timer > 500 && timer < 3000) {
            MiniGame.currentScene.paint(g);
            slideOffset = (slideOffset * 800) >> 10;
            if (slideOffset < 2 && slideOffset > -2) {
                slideOffset = 0;
            }
        }
        // Everything up to the matching negative translate is drawn shifted by slideOffset, so
        // each return path must undo the shift.
        g.translate(slideOffset, 0);
        GraphicsUtil.resetClip();
        GraphicsUtil.drawFramedBox(
                Screen.centerX - (menuWidth >> 1),
                Screen.centerY - (menuHeight >> 1),
                menuWidth, menuHeight,
                MainMenu.spriteSheet, 1,
                0xff7918, 0xff9c3b);
        int y = titleY + MainMenu.spriteSheet.partHeight[1];
        MiniGame.setTextStyle(0);
        Painter.drawText(titleId, centerX, y, 1);
        MiniGame.setTextStyle(0);
        MainMenu.drawCenteredLabel(g, Localizer.getString(titleId), y + Painter.lineHeight);
        if (items == null) {
            MainMenu.drawScroll(g, 4);
            g.translate(-slideOffset, 0);
            return;
        }
        int itemY = y + Painter.spacing[0];
        int lineW = Painter.textWidth(Localizer.getString(items[selected])) + (
                MainMenu.spriteSheet.partWidth[1] >> 1);
        GraphicsUtil.resetClip();
        // Rows are spaced lineHeight plus 1 apart, the same step the drawing loop below uses.
        int selY = itemY + selected * (Painter.lineHeight + 1);
        // Each arrow sits outside the selected label by half its padded width plus two indents. A
        // sine of the frame tick makes the arrows bob sideways.
        int arrowOffset = (lineW >> 1) + (Painter.indent << 1) + (MathUtil.sin(Input.frameTick) >> 8);
        MainMenu.spriteSheet.onAnimate(centerX - arrowOffset, selY + (Painter.spacing[0] >> 1), 21 + (MiniGame.currentScene.eventSlot >> 1));
        MainMenu.spriteSheet.onAnimate(centerX + arrowOffset, selY + (Painter.spacing[0] >> 1), 21 + (MiniGame.currentScene.eventSlot >> 1));
        for (int i = 0; i < items.length; i++) {
            Painter.drawText(items[i], centerX, itemY, 1);
            itemY += Painter.lineHeight + 1;
        }
        g.translate(-slideOffset, 0);
        // Drawn after the shift is undone, so the status icons stay still while the panel slides.
        StatusIcons.draw(g);
    }
}
