package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with the phone's own font on Input.graphics. Anchors: &3 is 0 left, 1 centre, 2 right;
 * +4 centres vertically.
 */
public final class Painter {
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight();
    public static int[] spacing = { lineHeight };
    public static int[] charWidths = { font.charWidth('0') };
    public static int indent = 4;
    private static int color = 0xffffff;
    private static int page;
    private static int pageCount;

    /** -1 is the font's own colour: white with a dark one-pixel outline. */
    public static void setColor(int c) {
        color = c;
    }

    public static void setFont(int f) {
    }

    public static void setFlag(int f) {
    }

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    public static void drawText(int id, int x, int y, int anchor) {
        drawText(Localizer.getString(id), x, y, anchor);
    }

    public static void drawText(String s, int x, int y, int anchor) {
        Graphics g = Input.graphics;
        if ((anchor & 3) == 1) {
            x -= font.stringWidth(s) >> 1;
        } else if ((anchor & 3) == 2) {
            x -= font.stringWidth(s);
        }
        if ((anchor & 4) != 0) {
            y -= lineHeight >> 1;
        }
        g.setFont(font);
        if (color == -1) {
            g.setColor(0);
            for (int d = -1; d <= 1; d += 2) {
                g.drawString(s, x + d, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, x, y + d, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(color == -1 ? 0xffffff : color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Text with a timed effect; a and b are the effect's timing in ms. */
    public static void drawTimed(String s, int x, int y, int anchor, int a, int b) {
        drawText(s, x, y, anchor);
    }

    /** The lines of s word-wrapped to width w ('\n' breaks a line). */
    private static Vector wrap(String s, int w) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            StringBuffer line = new StringBuffer();
            int pos = start;
            while (pos < end) {
                int space = s.indexOf(' ', pos);
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = s.substring(pos, space);
                if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > w) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                pos = space + 1;
            }
            lines.addElement(line.toString());
            start = end + 1;
        }
        return lines;
    }

    public static int wrapLines(String s, int w) {
        return wrap(s, w).size();
    }

    private static void drawLines(Vector lines, int from, int to, int x, int y, int w, int anchor) {
        int lx = (anchor & 3) == 1 ? x + (w >> 1) : (anchor & 3) == 2 ? x + w : x;
        for (int i = from; i < to; i++) {
            drawText((String) lines.elementAt(i), lx, y + (i - from) * lineHeight, anchor & 3);
        }
    }

    /** Wrapped text in the box (x, y, w, h), moved up by yOffset pixels; lines outside the box are left out. */
    public static void drawTextBlock(String s, int x, int y, int w, int h, int yOffset, int anchor) {
        Vector lines = wrap(s, w);
        int top = y;
        if ((anchor & 4) != 0) {
            y += (h - lines.size() * lineHeight) >> 1;
        }
        for (int i = 0; i < lines.size(); i++) {
            int ly = y - yOffset + i * lineHeight;
            if (ly > top - lineHeight && ly < top + h) {
                drawLines(lines, i, i + 1, x, ly, w, anchor);
            }
        }
    }

    /** One page of the wrapped text: as many lines as the box holds. */
    public static void drawTextBox(String s, int x, int y, int w, int h, int anchor) {
        Vector lines = wrap(s, w);
        int perPage = Math.max(1, h / lineHeight);
        pageCount = (lines.size() + perPage - 1) / perPage;
        int from = page * perPage;
        drawLines(lines, from, Math.min(lines.size(), from + perPage), x, y, w, anchor);
    }

    public static void reset() {
        page = 0;
        pageCount = 0;
    }

    /** True if the last page is shown; else turns to the next page. */
    public static boolean wasTapped() {
        if (page + 1 >= pageCount) {
            return true;
        }
        page++;
        return false;
    }
}
