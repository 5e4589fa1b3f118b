/*
 * Draws sprite parts by cutting each part's rectangle out of one sheet image and blitting it with
 * drawRegion onto the graphics held by the AnimatedSprite base. The image comes in through
 * onImageLoaded, and until then every draw does nothing. The animate and special callbacks both
 * reduce to a plain part draw.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An AnimatedSprite drawn from its image: each part is a region of the sheet. */
public class AnimatedSpriteImpl extends AnimatedSprite {
    private Image image;

    protected void onImageLoaded(Image img) {
        image = img;
    }

    public Image getImage() {
        return image;
    }

    public void drawPart(int x, int y, int p) {
        if (p >= 0 && image != null) {
            // The low three bits of partFlags index TRANSFORM_ORDER to choose the drawRegion
            // transform. A negative part index draws nothing.
            graphics.drawRegion(image, partX[p], partY[p], partWidth[p], partHeight[p], TRANSFORM_ORDER[partFlags[p] & 7],
                    x + partOffsetX[p], y + partOffsetY[p], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The part mirrored, its right edge at x. */
    public void drawPartMirrored(int x, int y, int p) {
        if (p >= 0 && image != null) {
            // XOR 1 toggles the low bit of the transform index to get the mirrored transform. The
            // x offset is negated and the part width subtracted, so the part grows leftward from
            // x.
            graphics.drawRegion(image, partX[p], partY[p], partWidth[p], partHeight[p], TRANSFORM_ORDER[(partFlags[p] & 7) ^ 1],
                    x - partOffsetX[p] - getPartWidth(p), y + partOffsetY[p], Graphics.TOP | Graphics.LEFT);
        }
    }

    public void onAnimate(int x, int y, int p) {
        drawPart(x, y, p);
    }

    public void onSpecial(int x, int y, int p) {
        drawPart(x, y, p);
    }
}
