/*
 * Draws up to two 13 × 11 icons in the bottom corners, cut from one image of 2 columns; loadIcons
 * must run before setIconValues or draw, since it creates the state.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusIcons
{

    private static Image iconImage;
    private static int[] iconState;

    public static void loadIcons(String path)
    {
        if (StatusIcons.iconState == null) {
            StatusIcons.iconState = new int[2];
            // -1 hides a side; drawPair skips any negative value.
            StatusIcons.iconState[1] = -1;
            StatusIcons.iconState[0] = -1;
        }

        if (StatusIcons.iconImage == null) {
            StatusIcons.iconImage = GraphicsUtil.loadImage(path, 0);
        }

    }

    public static final void setIconValues(int left, int right)
    {
        StatusIcons.iconState[0] = left;
        StatusIcons.iconState[1] = right;
    }

    public static final void draw(Graphics g)
    {
        drawPair(g, iconState[0], iconState[1]);
    }

    public static final void drawPair(Graphics g, int left, int right)
    {
        if (left >= 0) {
            drawIcon(g, left, 2, Screen.height - 11 - 2);
        }

        if (right >= 0) {
            drawIcon(g, right, Screen.width - 13 - 2, Screen.height - 11 - 2);
        }

    }

    private static void drawIcon(Graphics g, int icon, int x, int y)
    {
        g.setClip(x, y, 13, 11);
        // Bit 0 picks the column and the higher bits the row, so icon 3 shifts the image 13 left
        // and 11 up inside the clip.
        g.drawImage(StatusIcons.iconImage, x - 13 * (icon & 1), y - 11 * (icon >> 1), 0);
    }
}
