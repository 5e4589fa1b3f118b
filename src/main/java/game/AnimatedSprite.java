/*
 * Reads a sprite's part table and animation sequences from one shared packed resource, then
 * positions and draws them frame by frame. load finds the sprite's byte offset through
 * GraphicsUtil's entry tables. It fills parallel per-part arrays (source rectangles, offsets,
 * flags), per-sequence and per-frame arrays of part kinds and positions, and a table of vector
 * shapes. setTick stores the instance's time, which getPartPosition and drawFrame use to blend a
 * frame toward the next in interpolated sequences. Drawing goes through overridable hooks and a
 * static Graphics that setGraphics must set first.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite {
  protected static final int TRANSFORM_MIRROR_X = 1;

  protected static final int TRANSFORM_MIRROR_Y = 2;

  protected static final int SHAPE_LINE = -1;

  protected static final int SHAPE_RECT = -2;

  protected static final int SHAPE_FILL_RECT = -3;

  protected static final int SHAPE_FILL_TRI = -4;

  protected static final int SHAPE_ARC = -5;

  protected static final int SHAPE_FILL_ARC = -6;

  /**
   * Eight MIDP Sprite transforms, alternating plain and mirrored, rotating by 90 degrees every two
   * entries.
   */
  protected static final int TRANSFORM_ORDER[] =
      new int[] { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90,
          Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT270 };

  /**
   * Shared by every instance; drawShape and drawFrame use it, so setGraphics must run before any
   * drawing.
   */
  protected static Graphics graphics;

  private int partCount;

  /**
   * Parallel arrays indexed by part number, which is any non-negative part kind; load fills them
   * column by column.
   */
  public int partX[], partY[], partWidth[], partHeight[], partOffsetX[], partOffsetY[], partFlags[];

  private int shapeCount;

  /**
   * Vertex lists indexed by shape number, which a shape slot keeps in frameX; lengths are 4, or 5
   * for arcs and 6 for filled triangles.
   */
  private int shapes[][];

  private int shapeColors[];

  private int sequenceCount;

  private boolean loops[];

  private boolean interpolated[];

  private boolean hasTransform[];

  public boolean mirrored[];

  private boolean hasShapes[];

  /**
   * Ticks per frame, duration / frameCount + 1; see load.
   */
  private int frameTicks[];

  public int duration[];

  private int partsPerFrame[];

  public int frameCount[];

  /**
   * Indexed [sequence][frame][slot]; a value of 0 or more is a part number, a negative value is a
   * SHAPE_ kind.
   */
  private short partKinds[][][];

  /**
   * Per-slot offsets from the sprite origin; for shape slots frameX holds the shape index and
   * frameY colour bits instead.
   */
  public short frameX[][][], frameY[][][];

  /**
   * Extra per-slot offsets added before mirroring; allocated only for sequences with the transform
   * bit, null otherwise.
   */
  private short frameAnchorX[][][], frameAnchorY[][][];

  /**
   * Current time in ticks, set by setTick and shared by every sequence of this instance.
   */
  private int tick;

  protected int flags;

  public final void load(String filename, Image image, int page) {
    int index = -1;

    // Keeps the last matching key; with no match index stays -1, the offset lookup below throws,
    // and the empty catch leaves the sprite unloaded.
    for (int j = 0; j < GraphicsUtil.entryCount; j++) {
      if (GraphicsUtil.entryKeys[j].equals(filename)) {
        index = j;
      }
    }

    try {
      Image img = image;
      // A caller-supplied image skips loading; either way onImageLoaded receives it before any
      // data is parsed.
      if (img == null) {
        img = GraphicsUtil.loadImage(filename, page);
      }

      onImageLoaded(img);
      // The core class only supplies a Class for getResourceAsStream; the leading slash makes the
      // path absolute.
      InputStream inputstream = new StringBuffer().getClass().getResourceAsStream("/IMGZ");
      DataInputStream datainputstream = new DataInputStream(inputstream);

      // entryValues gives this sprite's byte offset inside the shared resource.
      datainputstream.skipBytes(GraphicsUtil.entryValues[index]);
      // flags: bit 0 = 16-bit part values, bit 1 = part flags present, bit 2 = draw offsets present
      flags = datainputstream.readUnsignedByte();
      partCount = datainputstream.readUnsignedByte();
      partX = new int[partCount];
      partY = new int[partCount];
      partWidth = new int[partCount];
      partHeight = new int[partCount];
      partOffsetX = new int[partCount];
      partOffsetY = new int[partCount];
      partFlags = new int[partCount];
      // Fields are stored column-wise: all part flags, then all x, all y, all widths, all heights,
      // all x offsets, all y offsets. Example: 3 parts with flags 0 read 12 unsigned bytes for x,
      // y, width and height; with flags 7 they read 3 flag bytes, 24 bytes of shorts for the four
      // sizes and 12 for the offsets.
      for (int field = 0; field < 7; field++) {
        if ((flags & 2) == 0 && field == 0) {
          continue;
        }
        if ((flags & 4) == 0 && field >= 5) {
          break;
        }

        for (int part = 0; part < partCount; part++) {
          int value;

          // Part flags are always one unsigned byte; sizes are unsigned bytes and offsets signed
          // bytes unless bit 0 widens both to signed shorts.
          if ((flags & 1) != 0 && field != 0) {
            value = datainputstream.readShort();
          }
          else {
            if (field < 5) {
              value = datainputstream.readUnsignedByte();
            }
            else {
              value = datainputstream.readByte();
            }
          }
          if (field == 0) {
            partFlags[part] = value;
          }
          else if (field == 1) {
            partX[part] = value;
          }
          else if (field == 2) {
            partY[part] = value;
          }
          else if (field == 3) {
            partWidth[part] = value;
          }
          else if (field == 4) {
            partHeight[part] = value;
          }
          else if (field == 5) {
            partOffsetX[part] = value;
          }
          else if (field == 6) {
            partOffsetY[part] = value;
          }
        }
      }

      // This total must cover every shape slot of every sequence, because shapeCount keeps
      // counting across sequences.
      shapes = new int[datainputstream.readUnsignedByte()][];
      shapeColors = new int[shapes.length];
      sequenceCount = datainputstream.readUnsignedByte();
      loops = new boolean[sequenceCount];
      interpolated = new boolean[sequenceCount];
      mirrored = new boolean[sequenceCount];
      hasShapes = new boolean[sequenceCount];
      hasTransform = new boolean[sequenceCount];
      frameTicks = new int[sequenceCount];
      duration = new int[sequenceCount];
      partsPerFrame = new int[sequenceCount];
      frameCount = new int[sequenceCount];
      partKinds = new short[sequenceCount][][];
      frameX = new short[sequenceCount][][];
      frameY = new short[sequenceCount][][];
      frameAnchorX = new short[sequenceCount][][];
      frameAnchorY = new short[sequenceCount][][];
      for (int seq = 0; seq < sequenceCount; seq++) {
        // Bit 0 widens this sequence's coordinates to shorts; bits 1, 2, 3 and 5 set looping,
        // mirroring, interpolation and anchors.
        int seqFlags = datainputstream.readUnsignedByte();
        int wideCoords = seqFlags & 1;
        loops[seq] = (seqFlags & 2) != 0;
        mirrored[seq] = (seqFlags & 4) != 0;
        interpolated[seq] = (seqFlags & 8) != 0;
        hasTransform[seq] = (seqFlags & 32) != 0;
        duration[seq] = datainputstream.readUnsignedShort();
        partsPerFrame[seq] = datainputstream.readUnsignedByte();
        frameCount[seq] = datainputstream.readUnsignedByte();
        // The +1 keeps tick / frameTicks below frameCount and frameTicks above zero. Example:
        // duration 10 and frameCount 4 give 3, so the last tick 9 maps to frame 3; plain 10 / 4 =
        // 2 would map it to frame 4. A frameCount of 0 throws here and ends loading.
        frameTicks[seq] = duration[seq] / frameCount[seq] + 1;
        partKinds[seq] = new short[frameCount[seq]][];
        frameX[seq] = new short[frameCount[seq]][];
        frameY[seq] = new short[frameCount[seq]][];
        if (hasTransform[seq]) {
          frameAnchorX[seq] = new short[frameCount[seq]][];
          frameAnchorY[seq] = new short[frameCount[seq]][];
        }
        for (int frame = 0; frame < frameCount[seq]; frame++) {
          partKinds[seq][frame] = new short[partsPerFrame[seq]];
          frameX[seq][frame] = new short[partsPerFrame[seq]];
          frameY[seq][frame] = new short[partsPerFrame[seq]];
          if (hasTransform[seq]) {
            frameAnchorX[seq][frame] = new short[partsPerFrame[seq]];
            frameAnchorY[seq][frame] = new short[partsPerFrame[seq]];
          }
          for (int partIndex = 0; partIndex < partsPerFrame[seq]; partIndex++) {
            partKinds[seq][frame][partIndex] = (short) datainputstream.readUnsignedByte();
            // kinds 250..255 are vector shapes: the kind becomes negative, frameX holds the shape index,
            // shapeColors the colour and frameY its low 16 bits (bit 0: 16-bit shape values)
            if (partKinds[seq][frame][partIndex] >= 250) {
              hasShapes[seq] = true;
              // Example: kind 255 becomes -1 (SHAPE_LINE) and 250 becomes -6 (SHAPE_FILL_ARC).
              partKinds[seq][frame][partIndex] = (short) (-(256 - partKinds[seq][frame][partIndex]));
              frameX[seq][frame][partIndex] = (short) shapeCount;
              // Three bytes are read as red, green and blue, high to low, into a 24-bit RGB value.
              shapeColors[shapeCount] =
                  (datainputstream.readUnsignedByte() << 16) | (datainputstream.readUnsignedByte() << 8) | datainputstream.readUnsignedByte();
              frameY[seq][frame][partIndex] = (short) shapeColors[shapeCount];
              // Arcs hold centre x, centre y, radius, start angle and arc angle; filled triangles
              // three vertices; lines two end points; rectangles x, y, width and height.
              if (partKinds[seq][frame][partIndex] == SHAPE_ARC || partKinds[seq][frame][partIndex] == SHAPE_FILL_ARC) {
                shapes[shapeCount] = new int[5];
              }
              else if (partKinds[seq][frame][partIndex] == SHAPE_FILL_TRI) {
                shapes[shapeCount] = new int[6];
              }
              else {
                shapes[shapeCount] = new int[4];
              }
              for (int v = 0; v < shapes[shapeCount].length; v++) {
                shapes[shapeCount][v] =
                    (frameY[seq][frame][partIndex] & 1) != 0 ? datainputstream.readShort() : datainputstream.readByte();
              }

              shapeCount++;
              // Shape slots carry no anchor bytes even in anchored sequences, so their anchors
              // stay 0.
              continue;
            }
            frameX[seq][frame][partIndex] = wideCoords != 0 ? datainputstream.readShort() : datainputstream.readByte();
            frameY[seq][frame][partIndex] = wideCoords != 0 ? datainputstream.readShort() : datainputstream.readByte();
            if (!hasTransform[seq]) {
              continue;
            }
            // Anchors are always signed bytes, whatever the wide-coordinate bit says.
            frameAnchorX[seq][frame][partIndex] = datainputstream.readByte();
            frameAnchorY[seq][frame][partIndex] = datainputstream.readByte();
          }
        }
      }
      datainputstream.close();
    }
    catch (Exception exception) {
    }

    return;
  }

  // parts with flag bit 2 are stored rotated, so width and height swap
  public final int getPartWidth(int part) {
    if ((partFlags[part] & TRANSFORM_MIRROR_Y) == 0) {
      return partWidth[part];
    }
    return partHeight[part];
  }

  public final int getPartHeight(int part) {
    if ((partFlags[part] & TRANSFORM_MIRROR_Y) == 0) {
      return partHeight[part];
    }
    return partWidth[part];
  }

  /**
   * Empty here; load calls it with the loaded or supplied image before parsing the data.
   */
  protected void onImageLoaded(Image image) {
  }

  public Image getImage() {
    return null;
  }

  public void onAnimate(int x, int y, int part) {
  }

  public void onSpecial(int x, int y, int part) {
  }

  /**
   * Empty here; drawFrame calls it with a slot's screen position and its part kind, so drawing
   * needs an override.
   */
  public void drawPart(int x, int y, int index) {
  }

  /**
   * Empty here; drawFrame calls it instead of drawPart for mirrored sequences, with x already
   * reflected about the origin.
   */
  public void drawPartMirrored(int x, int y, int index) {
  }

  /**
   * Draws one vector shape in a 24-bit colour, relative to (x, y) through a translate that is
   * undone at the end; no mirroring is applied.
   */
  private final void drawShape(int kind, int shape, int color, int x, int y) {
    graphics.setColor(color);
    int x2 = shapes[shape][0];
    int y2 = shapes[shape][1];
    int x3 = shapes[shape][2];
    int y3 = shapes[shape][3];
    int x4 = 0;
    int y4 = 0;

    // Kinds -4 to -6 all have a fifth value: the triangle's third x or the arc angle.
    if (kind <= SHAPE_FILL_TRI) {
      x4 = shapes[shape][4];
    }
    // Arcs are circular, so the height reuses the radius.
    if (kind <= SHAPE_ARC) {
      y4 = x3;
    }
    else if (kind == SHAPE_FILL_TRI) {
      y4 = shapes[shape][5];
    }

    graphics.translate(x, y);
    // arcs are stored as centre and radius
    if (kind <= SHAPE_ARC) {
      // Example: centre (10, 5) with radius 4 becomes the box at (6, 1) sized 8 by 8; the arc then
      // runs from start angle y3 over x4 degrees.
      x2 -= x3;
      y2 -= y4;
      x3 <<= 1;
      y4 <<= 1;
    }

    if (kind == SHAPE_LINE) {
      graphics.drawLine(x2, y2, x3, y3);
    }
    else if (kind == SHAPE_FILL_RECT) {
      graphics.fillRect(x2, y2, x3, y3);
    }
    else if (kind == SHAPE_FILL_ARC) {
      graphics.fillArc(x2, y2, x3, y4, y3, x4);
    }
    else if (kind == SHAPE_RECT) {
      graphics.drawRect(x2, y2, x3, y3);
    }
    else if (kind == SHAPE_ARC) {
      graphics.drawArc(x2, y2, x3, y4, y3, x4);
    }
    else if (kind == SHAPE_FILL_TRI) {
      graphics.fillTriangle(x2, y2, x3, y3, x4, y4);
    }

    graphics.translate(-x, -y);
  }

  /**
   * Returns the {x, y} offset of one slot from the sprite origin, as drawFrame places it, using
   * the tick stored by setTick; bit 2 of drawFlags forces mirroring, which negates x.
   */
  public final int[] getPartPosition(int seq, int frame, int part, int drawFlags) {
    boolean mirror = mirrored[seq];

    if ((drawFlags & TRANSFORM_MIRROR_Y) != 0) {
      mirror = true;
    }

    int t = 0;

    short x[] = frameX[seq][frame];
    short y[] = frameY[seq][frame];

    if (interpolated[seq]) {
      boolean anchored = hasTransform[seq];
      short ax[] = null;
      short ay[] = null;

      if (anchored) {
        ax = frameAnchorX[seq][frame];
        ay = frameAnchorY[seq][frame];
      }

      // Past the last frame, looping sequences blend toward frame 0 and others toward the last
      // frame itself, so they hold still.
      int nextFrame = frame + 1;

      if (nextFrame >= frameCount[seq]) {
        if (loops[seq]) {
          nextFrame = 0;
        }
        else {
          nextFrame = frameCount[seq] - 1;
        }
      }

      short x2[] = frameX[seq][nextFrame];
      short y2[] = frameY[seq][nextFrame];

      // Linear blend by t / frameTicks with integer division. Example: x 10, next x 30, frameTicks
      // 26, tick 13: 10 + 20 * 13 / 26 = 20.
      t = tick % frameTicks[seq];

      if (mirror) {
        // Anchor and position are negated together, matching the mirrored placement in drawFrame.
        if (anchored) {
          return new int[] { -ax[part] - x[part] - (x2[part] - x[part]) * t / frameTicks[seq], ay[part] + y[part] + (y2[part] - y[part]) * t / frameTicks[seq] };
        }

        return new int[] { -(x[part] + (x2[part] - x[part]) * t / frameTicks[seq]), y[part] + (y2[part] - y[part]) * t / frameTicks[seq] };
      }

      if (anchored) {
        return new int[] { ax[part] + x[part] + (x2[part] - x[part]) * t / frameTicks[seq], ay[part] + y[part] + (y2[part] - y[part]) * t / frameTicks[seq] };
      }

      return new int[] { x[part] + (x2[part] - x[part]) * t / frameTicks[seq], y[part] + (y2[part] - y[part]) * t / frameTicks[seq] };
    }

    if (mirror) {
      return new int[] { -x[part], y[part] };
    }
    return new int[] { x[part], y[part] };
  }

  /**
   * Returns {minX, minY, maxX, maxY} of a frame's stored slots, unmirrored, uninterpolated and
   * without part offsets; the ±0xffffff start values give way to the first slot and come back
   * unchanged for a frame with no slots.
   */
  public final int[] getBounds(int seq, int frame) {
    int[] bounds = new int[4];
    bounds[0] = 0xffffff;
    bounds[1] = 0xffffff;
    bounds[2] = -0xffffff;
    bounds[3] = -0xffffff;

    short[] x = frameX[seq][frame];
    short[] y = frameY[seq][frame];

    for (int j = 0; j < partsPerFrame[seq]; j++) {
      short type = partKinds[seq][frame][j];

      if (type < 0) {
        // For shape slots frameX holds the shape index, not a position.
        int[] shape = shapes[x[j]];
        int shapeX = shape[0];
        int shapeY = shape[1];
        int shapeWidth = shape[2];
        int shapeHeight = shape[3];
        int x3 = 0;
        int y3 = 0;

        if (type == SHAPE_FILL_TRI) {
          x3 = shape[4];
          y3 = shape[5];
        }

        // Lines store a second end point, turned here into a signed extent from the first.
        if (type == SHAPE_LINE) {
          shapeWidth -= shapeX;
          shapeHeight -= shapeY;
        }
        else if (type == SHAPE_FILL_TRI) {
          // Triangles take the box around their three vertices.
          int minX = shapeX;
          int maxX = shapeX;
          int minY = shapeY;
          int maxY = shapeY;

          if (shapeWidth < minX) {
            minX = shapeWidth;
          }
          if (x3 < minX) {
            minX = x3;
          }
          if (shapeWidth > maxX) {
            maxX = shapeWidth;
          }
          if (x3 > maxX) {
            maxX = x3;
          }
          if (shapeHeight < minY) {
            minY = shapeHeight;
          }
          if (y3 < minY) {
            minY = y3;
          }
          if (shapeHeight > maxY) {
            maxY = shapeHeight;
          }
          if (y3 > maxY) {
            maxY = y3;
          }

          shapeX = minX;
          shapeY = minY;
          shapeWidth = maxX - minX;
          shapeHeight = maxY - minY;
        }
        else if (type <= SHAPE_ARC) {
          // Arcs use the same centre-and-radius to box conversion as drawShape.
          shapeX -= shapeWidth;
          shapeY -= shapeWidth;
          shapeWidth <<= 1;
          shapeHeight = shapeWidth;
        }

        if (shapeX < bounds[0]) {
          bounds[0] = shapeX;
        }
        if (shapeY < bounds[1]) {
          bounds[1] = shapeY;
        }
        if (shapeX + shapeWidth > bounds[2]) {
          bounds[2] = shapeX + shapeWidth;
        }
        if (shapeY + shapeHeight > bounds[3]) {
          bounds[3] = shapeY + shapeHeight;
        }
      }
      else {
        // Rotated parts (flag bit 2) swap width and height, as getPartWidth does.
        if ((partFlags[type] & TRANSFORM_MIRROR_Y) == 0) {
          if (x[j] < bounds[0]) {
            bounds[0] = x[j];
          }
          if (y[j] < bounds[1]) {
            bounds[1] = y[j];
          }
          if (x[j] + partWidth[type] > bounds[2]) {
            bounds[2] = x[j] + partWidth[type];
          }
          if (y[j] + partHeight[type] > bounds[3]) {
            bounds[3] = y[j] + partHeight[type];
          }
        }
        else {
          if (x[j] < bounds[0]) {
            bounds[0] = x[j];
          }
          if (y[j] < bounds[1]) {
            bounds[1] = y[j];
          }
          if (x[j] + partHeight[type] > bounds[2]) {
            bounds[2] = x[j] + partHeight[type];
          }
          if (y[j] + partWidth[type] > bounds[3]) {
            bounds[3] = y[j] + partWidth[type];
          }
        }
      }
    }

    return bounds;
  }

  public static void setGraphics(Graphics g) {
    graphics = g;
  }

  /**
   * Stores the time for later position and draw calls and returns its frame index. Example with
   * duration 100 and frameTicks 26: tick 130 wraps to 30 (frame 1) when looping, or clamps to 99
   * (frame 3) otherwise. An exception, such as an unknown sequence or a zero duration in a looping
   * one, leaves tick unchanged and returns 0.
   */
  public final int setTick(int seq, int nTick) {
    try {
      if (nTick >= duration[seq]) {
        if (loops[seq]) {
          nTick %= duration[seq];
        }
        else {
          nTick = duration[seq] - 1;
        }
      }
      tick = nTick;
      return nTick / frameTicks[seq];
    }
    catch (Exception e) {
    }
    return 0;
  }

  /**
   * Draws with no flags: the clip is reset and mirroring follows the sequence.
   */
  public final void draw(int x, int y, int seq, int frame) {
    drawFrame(x, y, seq, frame, 0);
  }

  /**
   * Draws every slot of one frame so each lands at (x, y) plus its getPartPosition offset; flag
   * bit 1 keeps the caller's clip and bit 2 forces mirroring.
   */
  public final void drawFrame(int x, int y, int seq, int frame, int drawFlags) {
    boolean mirror = mirrored[seq];

    if ((drawFlags & TRANSFORM_MIRROR_X) == 0) {
      // Replaces any earlier clip with a 4095-square whose corner is the device origin in the
      // current translated coordinates.
      graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), 4095, 4095);
    }

    if ((drawFlags & TRANSFORM_MIRROR_Y) != 0) {
      mirror = true;
    }

    short[] kinds = partKinds[seq][frame];
    short[] x2 = frameX[seq][frame];
    short[] y2 = frameY[seq][frame];

    if (interpolated[seq]) {
      boolean anchored = hasTransform[seq];
      short ax[] = null;
      short ay[] = null;

      if (anchored) {
        ax = frameAnchorX[seq][frame];
        ay = frameAnchorY[seq][frame];
      }

      int nextFrame = frame + 1;

      if (nextFrame >= frameCount[seq]) {
        if (loops[seq]) {
          nextFrame = 0;
        }
        else {
          nextFrame = frameCount[seq] - 1;
        }
      }

      short x3[] = frameX[seq][nextFrame];
      short y3[] = frameY[seq][nextFrame];

      int j = tick % frameTicks[seq];

      if (mirror) {
        if (anchored) {
          // Slots are drawn from last to first, so slot 0 ends on top.
          for (int k = partsPerFrame[seq]; --k >= 0;) {
            drawPartMirrored(x - ax[k] - x2[k] - (x3[k] - x2[k]) * j / frameTicks[seq],
              y + ay[k] + y2[k] + (y3[k] - y2[k]) * j / frameTicks[seq], kinds[k]);
          }

        }
        else {
          for (int k = partsPerFrame[seq]; --k >= 0;) {
            drawPartMirrored(x - (x2[k] + (x3[k] - x2[k]) * j / frameTicks[seq]), y + (y2[k] + (y3[k] - y2[k]) * j / frameTicks[seq]),
              kinds[k]);
          }

        }

      }
      else {

        if (anchored) {
          for (int k = partsPerFrame[seq]; --k >= 0;) {
            drawPart(x + ax[k] + (x2[k] + (x3[k] - x2[k]) * j / frameTicks[seq]), y + ay[k] + (y2[k] + (y3[k] - y2[k]) * j / frameTicks[seq]),
              kinds[k]);
          }

        }
        else {
          for (int k = partsPerFrame[seq]; --k >= 0;) {
            drawPart(x + x2[k] + (x3[k] - x2[k]) * j / frameTicks[seq], y + y2[k] + (y3[k] - y2[k]) * j / frameTicks[seq], kinds[k]);
          }
        }

        return;
      }
    }
    else {
      // Only sequences with shapes pay for the per-slot sign test; shape slots use their stored
      // shape index and colour and are drawn at the unmirrored origin.
      if (hasShapes[seq]) {
        if (mirror) {
          for (int j = partsPerFrame[seq]; --j >= 0;) {
            if (kinds[j] < 0) {
              drawShape(kinds[j], x2[j], shapeColors[x2[j]], x, y);
            }
            else {
              drawPartMirrored(x - x2[j], y + y2[j], kinds[j]);
            }
          }

        }
        else {
          for (int j = partsPerFrame[seq]; --j >= 0;) {
            if (kinds[j] < 0) {
              drawShape(kinds[j], x2[j], shapeColors[x2[j]], x, y);
            }
            else {
              drawPart(x + x2[j], y + y2[j], kinds[j]);
            }
          }

        }

        return;
      }

      if (mirror) {
        for (int j = partsPerFrame[seq]; --j >= 0;) {
          drawPartMirrored(x - x2[j], y + y2[j], kinds[j]);
        }

        return;
      }

      for (int j = partsPerFrame[seq]; --j >= 0;) {
        drawPart(x + x2[j], y + y2[j], kinds[j]);
      }
    }
  }

}
