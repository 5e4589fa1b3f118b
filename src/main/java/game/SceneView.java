/*
 * Base class for a side-scrolling minigame scene. It paints a background of 46 px columns, three
 * rows of bubbleSprite frames, a HUD (attempt count, three hearts, and either a star row or a
 * gradient meter) and a short flash sprite. updatePosition eases the camera toward targets set by
 * moveTo and snapY. tickTimer advances the phase that offsets every bubble frame, and updateValue
 * moves the meter level. initLayout needs columnCols, columnKinds, backSprite, frontSprite and the
 * preloader sprites in place, and must run before paint. Subclasses hook in through empty methods,
 * of which paint calls paintExtra and postPaint.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class SceneView {
    public static boolean useAccel;
    public int eventSlot;
    public int scenePhase;
    public int targetX;
    public int targetY;
    public int tileX; // integer X
    public int tileY; // integer Y
    public int playerPose;
    public int poseFrame;
    public int poseTime;
    public int playerVelX;
    public int playerVelY;
    public int leftEdge;
    public int heightPx; // object height in px
    public int widthPx; // object width in px
    public int scrollFactor;
    public int scrollX;
    public int scrollY;
    private int velocityX;
    private int velocityY;
    private int targetScrollX;
    private int targetScrollY;
    private int speedX;
    private int speedY;
    private int momentum;
    public boolean atRest;
    public Body anim = new Body();
    public int elapsed;
    public int fieldWidth;
    /**
     * Phase added to every bubble frame index. timerA counts milliseconds in the current phase,
     * and durationA is the point at which tickTimer falls back to modeA.
     */
    private int phaseA;
    private int timerA;
    private int durationA;
    public boolean scrolling = false;
    public boolean showTimer = false;
    /**
     * One entry per 46 px map column. columnCols gives the backSprite frame; columnKinds selects a
     * spriteArray entry when below 3, or a blockSprite frame otherwise.
     */
    public int[] columnCols;
    public int[] columnKinds;
    /**
     * Three rows of bubble frame offsets, with one entry per column plus one, built in initLayout.
     */
    private int[][] rowTable;
    public AnimatedSprite backSprite, frontSprite;
    private AnimatedSprite groundSprite, skySprite, blockSprite, bubbleSprite, cloudSprite;
    private AnimatedSprite[] spriteArray;
    public int[] charPages = new int[0];
    public String label = "";
    public int titleId;
    public int helpId;
    public boolean roundWon;
    private int baseY;
    private int ceilY;
    private int barHeight;
    private int standHeight;
    public static int meterBoxSize;
    boolean meterVisible;
    boolean extraFlag;
    private int halfWidth;
    private int halfHeight;
    private int imageHeight;
    protected int imageWidth;
    public int offsetX;
    public int offsetY;
    /**
     * Meter gradient colours, shared by all scenes because they are static. initLayout fills in
     * only those still zero.
     */
    public static int colorA, colorB, colorC;
    int accumulator;
    /**
     * Current meter level in 10-bit fixed point, where 102400 is 100.
     */
    int targetLevel;
    /**
     * Goal for the ready test. For modes 4 and up, configureTween stores it as 100 minus the given
     * value.
     */
    int threshold;
    boolean done;
    boolean ready;
    /**
     * Half-width of the mode 0 ready window.
     */
    private int period = 6;
    private int mode;
    boolean showIcons = false;
    private int stepWidth;
    private int startPos;
    private int lineY;
    /**
     * Star x positions in 22.10 fixed point, one per slot. Each moves left toward its slot.
     */
    private int[] positions = new int[10];
    private int iconIndex;
    protected int iconCount;
    int startFlashDuration;
    private int flashTimer;
    private int flashType;
    private int flashX;
    private int flashY;
    private boolean flashRelative;
    public static int modeA = 0;
    public static int modeB = 2;
    public static int modeC = 1;
    public static int modeD = 3;
    /**
     * Multiplied by each bubble's x so that neighbouring bubbles get different animation ticks.
     */
    private int seed = 1337;
    private int groundRowY;
    private int backRowY;
    private int bubbleRowY;

    /**
     * Builds the bubble offset table, restarts the bubble phase and reads sprite sizes to place
     * the ground, the bubble rows and the star line. It reads columnCols, backSprite and
     * frontSprite, so these must already be set.
     */
    public void initLayout() {

        int a = 0, b = 3, c = 6;
        if (rowTable == null) {
            rowTable = new int[3][columnCols.length + 1];
        }

        for (int i = 0; i < columnCols.length + 1; ++i) {

            // Each row counts 0 to 8 and wraps, starting at 0, 3 and 6, and each value is times 4.
            // Row 1 reads 12, 16, ..., 32, 0, 4, so adjacent bubbles and rows show different
            // frames.
            rowTable[0][i] = a << 2;
            rowTable[1][i] = b << 2;
            rowTable[2][i] = c << 2;
            ++a;
            ++b;
            ++c;
            if (a == 9) {
                a = 0;
            }
            if (b == 9) {
                b = 0;
            }
            if (c == 9) {
                c = 0;
            }
        }

        // Starts in phase modeB for 3000 ms; after that, tickTimer drops the phase to modeA.
        setTimer(modeB, 3000);
        bubbleSprite = MiniGame.preloader.sprites[11][0];
        skySprite = MiniGame.preloader.sprites[3][0];
        spriteArray = MiniGame.preloader.sprites[1];
        blockSprite = MiniGame.preloader.sprites[2][0];
        groundSprite = MiniGame.preloader.sprites[0][0];
        cloudSprite = MiniGame.preloader.sprites[12][0];
        standHeight = groundSprite.partHeight[0];
        barHeight = spriteArray[0].partHeight[0];
        // ceilY is where groundSprite is drawn, above the back row and the bar. baseY sits one and
        // a half ground heights above it and anchors the cloud stack.
        ceilY = Screen.height - backSprite.partHeight[0] - barHeight + 1;
        baseY = ceilY - standHeight - (standHeight >> 1);
        imageHeight = MainMenu.spriteSheet.partWidth[11];
        imageWidth = MainMenu.spriteSheet.partHeight[11];
        halfWidth = MainMenu.spriteSheet.partWidth[11] / 2;
        halfHeight = MainMenu.spriteSheet.partHeight[11] / 2;
        meterBoxSize = MainMenu.spriteSheet.partHeight[11] << 1;

        // Colours already set by another scene are kept. Only zero values get the green, yellow
        // and red defaults.
        if (colorA == 0) {
            colorA = 0xff00;
        }
        if (colorB == 0) {
            colorB = 0xffff00;
        }
        if (colorC == 0) {
            colorC = 0xff0000;
        }

        backRowY = Screen.height - backSprite.partHeight[0];
        groundRowY = Screen.height - backSprite.partHeight[0];
        // Bubbles sit above the bar by the bar's height plus one sixteenth of the ground height.
        bubbleRowY = groundRowY - barHeight - (standHeight >> 4);

        // The bounds of frontSprite frame 1 (left, top, right, bottom) give the object size.
        // heightPx later lifts a relative flash above the object.
        int[] bounds = frontSprite.getBounds(1, 0);
        heightPx = bounds[3] - bounds[1];
        widthPx = bounds[2] - bounds[0];
        if (MiniGame.currentScene.eventSlot == 7) {
            iconIndex = 69;
        } else {
            iconIndex = 68;
        }
        stepWidth = MainMenu.spriteSheet.partWidth[iconIndex];
        // Rightmost star slot in 22.10 fixed point. With centerX 120, stepWidth 20 and iconCount
        // 5, it is 120 + 40 - 10 = 150 px, and drawStars steps left from there.
        startPos = ((Screen.centerX + (stepWidth * (iconCount / 2)) - stepWidth / 2)) << 10;
        lineY = Screen.height - MainMenu.spriteSheet.partHeight[iconIndex] / 4;
        // Every star starts just past the right edge, so it slides into its slot.
        for (int i = 0; i < 10; ++i) {
            positions[i] = (Screen.width + stepWidth) << 10;
        }
    }

    /**
     * The position is stored relative to the current scroll and is always updated. A flash of the
     * same type that is still running keeps its timer rather than restarting.
     */
    public final void startFlash(int type, int time, int x, int y, boolean relative) {
        this.flashX = x - scrollX;
        this.flashY = y - scrollY;
        this.flashRelative = relative;
        if (flashType == type && flashTimer > 0) {
            return;
        }
        this.flashType = type;
        this.flashTimer = time;
    }

    /**
     * Moves the flash using the same scroll-relative conversion, without touching its timer or
     * type.
     */
    public final void setFlashOffset(int x, int y) {
        this.flashX = x - scrollX;
        this.flashY = y - scrollY;
    }

    /**
     * Relative flashes keep running; only screen-fixed flashes are stopped.
     */
    public final void clearFlash() {
        if (!flashRelative) {
            this.flashTimer = 0;
        }
    }

    /**
     * Speed is a 10-bit fraction. 1024 means jump at once, clearing momentum and marking the
     * camera at rest; any other speed leaves the move to updatePosition.
     */
    public final void moveTo(int x, int speed) {
        if (speed == 1024) {
            momentum = 0;
            scrollX = x;
            targetScrollX = x;
            atRest = true;
            return;
        }
        targetScrollX = x;
        speedX = speed;
        velocityX = 0;
    }

    /**
     * Always snaps to y; the second argument is not read.
     */
    public final void snapY(int y, int ignored) {
        momentum = 0;
        scrollY = y;
        targetScrollY = y;
        atRest = true;
    }

    /**
     * Changing the phase restarts timerA. Setting the same phase only replaces the duration, so
     * the running count carries on.
     */
    public final void setTimer(int phase, int duration) {
        if (phaseA != phase) {
            timerA = 0;
            phaseA = phase;
        }
        durationA = duration;
    }

    public void onAdvance(int i) {
    }

    public void onSelect(int dt) {
    }

    public void paintExtra(Graphics g) {
    }

    public void updateHelpText() {
    }

    /**
     * Moves the camera one step on each axis. A speed up to 1024 gives a proportional approach:
     * 100 px away at speed 512 gives 50. Above 1024, momentum becomes (momentum + 1024) * speed /
     * 1024 on each call, and velocity is momentum / 4096 toward the target. Both axes share the
     * one momentum field.
     */
    public final void updatePosition(int deltaMs) {
        if (speedX <= 1024) {
            velocityX = ((targetScrollX - scrollX) * speedX) >> 10;
        } else {
            momentum += 1024;
            momentum = (momentum * speedX) >> 10;
            if (scrollX + velocityX < targetScrollX) {
                velocityX = momentum >> 12;
            } else {
                velocityX = -momentum >> 12;
            }
            // If this step would pass the target, the camera lands exactly on it and momentum
            // resets.
            if ((velocityX < 0 && scrollX + velocityX < targetScrollX) || (velocityX > 0 && scrollX + velocityX > targetScrollX)) {
                velocityX = 0;
                scrollX = targetScrollX;
                momentum = 0;
            }
        }
        if (speedY <= 1024) {
            velocityY = ((targetScrollY - scrollY) * speedY) >> 10;
        } else {
            momentum += 1024;
            momentum = (momentum * speedY) >> 10;
            if (targetScrollY < scrollY + velocityY) {
                velocityY = -momentum >> 12;
            } else {
                velocityY = momentum >> 12;
            }
            if ((velocityY < 0 && scrollY + velocityY < targetScrollY) || (velocityY > 0 && scrollY + velocityY > targetScrollY)) {
                velocityY = 0;
                scrollY = targetScrollY;
                momentum = 0;
            }
        }
        // Velocity is scaled to the frame time, with 16 ms as one unit, then capped at 15 px per
        // call. A value of 50 at 16 ms stays 50 and is clamped to 15.
        velocityX = (velocityX * deltaMs) >> 4;
        velocityY = (velocityY * deltaMs) >> 4;
        if (velocityX > 15) {
            velocityX = 15;
        } else if (velocityX < -15) {
            velocityX = -15;
        }
        if (velocityY > 15) {
            velocityY = 15;
        } else if (velocityY < -15) {
            velocityY = -15;
        }
        // atRest is true only when neither axis moved on this call.
        if (velocityX == 0 && velocityY == 0) {
            atRest = true;
        } else {
            atRest = false;
        }
        scrollX += velocityX;
        scrollY += velocityY;
    }

    /**
     * Fills an ellipse whose width grows from w/2 at level min to w at level max, with a height of
     * two fifths of the width. For w 40 at the midpoint level: progress is 20, width 30, height
     * 12. max must differ from min, because their difference is a divisor.
     */
    public static void drawShadow(Graphics g, int color, int cx, int cy, int w, int min, int max, int level) {
        int progress = w * (level - min) / (max - min);
        int extra = (w - progress) >> 1;
        int arcW = progress + extra;
        g.setColor(color);
        g.fillArc(cx - (arcW >> 1), cy - (arcW >> 2), arcW, (arcW << 1) / 5, 0, 360);
    }

    public final void paint(Graphics g) {
        int mapWidth = 46 * columnCols.length;
        int maxScroll = mapWidth - Screen.width;
        // Clamping keeps the view inside the map, which keeps colCol below the column count.
        // scrollY may only be zero or negative, that is, the view only rises.
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollX > maxScroll) {
            scrollX = maxScroll;
        }
        if (scrollY > 0) {
            scrollY = 0;
        }

        g.setClip(0, 0, Screen.width, Screen.height);
        g.translate(-scrollX, -scrollY);

        // Drawing starts at the 46 px column that touches the left edge of the view.
        int startCol = scrollX / 46;
        int colCol = startCol % (columnCols.length);
        int endCol = scrollX + Screen.width;
        int drawX = startCol * 46;
        while (drawX < endCol) {
            // While scrolling, clouds are stacked upward from baseY, enough tiles to cover how far
            // the view has risen plus two, and every third column adds frame 2 at -bottomY.
            // Otherwise one sky frame is drawn at the top.
            if (scrolling && this.cloudSprite != null) {
                int sheet = 0;
                while (sheet < (-this.scrollY / this.cloudSprite.partHeight[0]) + 2) {
                    this.cloudSprite.onAnimate(drawX, -((sheet + 1) * this.cloudSprite.partHeight[0]) + this.baseY, 0);
                    sheet++;
                }
                if (colCol % 3 == 0) {
                    this.cloudSprite.onAnimate(drawX, -Screen.bottomY, 2);
                }
            } else if (!this.scrolling && this.skySprite != null) {
                this.skySprite.onAnimate(drawX, 0, 0);
            }
            if (groundSprite != null) {
                groundSprite.draw(drawX, ceilY, 0, 0);
            }
            backSprite.onAnimate(drawX, backRowY, columnCols[colCol]);
            int kind;
            // Kinds 0 to 2 select a spriteArray entry. Kinds 3 and up map to blockSprite frames,
            // so kind 3 gives frame 1.
            if ((kind = columnKinds[colCol]) < 3) {
                spriteArray[kind].onAnimate(drawX, groundRowY, 0);
            } else {
                blockSprite.onAnimate(drawX, groundRowY, kind - 2);
            }
            colCol++;
            drawX += 46;
        }
        // Reaches half a column past the right edge, so the row shifted by 28 px still covers the
        // screen.
        int rowEnd = scrollX + Screen.width + 23;

        // Three bubble rows at 57 px spacing, with odd rows shifted 28 px and rows 28 px apart.
        // Each frame is the row's offset plus the phase, and each tick mixes timerA with x times
        // seed so the bubbles do not animate in step.
        for (int r = 0; r < 3; r++) {
            int c = scrollX / 57;
            drawX = c * 57;
            if (this.scrollX >= drawX - 46) {
                int[] offsets = this.rowTable[r];
                while (drawX < rowEnd) {
                    c++;
                    this.bubbleSprite.draw(drawX + ((r & 1) * 28), this.bubbleRowY + (r * 28) - 56, offsets[c] + this.phaseA, this.bubbleSprite.setTick(offsets[c] + this.phaseA, this.timerA + ((drawX + r) * this.seed)));
                    drawX += 57;
                }
            }
        }
        // Tiles backSprite frame 5 across the view at its own width, aligned to multiples of that
        // width, just above the bar.
        if (showTimer) {
            int[] tb = backSprite.getBounds(5, 0);
            int tileW = tb[2] - tb[0];

            int startX = scrollX / tileW * tileW;
            int y = Screen.height - this.backSprite.partHeight[0] - this.barHeight;
            drawX = startX;
            while (drawX < endCol) {
                this.backSprite.draw(drawX, y, 5, 0);
                drawX += tileW;
            }
        }
        // paintExtra draws in map coordinates; the translate that follows switches to screen
        // coordinates for the HUD.
        paintExtra(g);
        g.translate(scrollX, scrollY);
        MiniGame.setTextStyle(0);
        if (MiniGame.playMode != 1) {
            // The attempt count is hidden in play mode 1.
            Painter.drawText(MiniGame.attempts + "/" + MiniGame.maxAttempts, Screen.width - Painter.charWidths[0], Painter.spacing[0], 6);
        }
        GraphicsUtil.resetClip();
        int heartX = Painter.charWidths[0];
        int i = 1;
        while (i <= 3) {
            // Three hearts: frame 19 for each heart up to the lives count, frame 20 for the rest.
            MainMenu.spriteSheet.onAnimate(heartX, Painter.spacing[0], 19 + (i <= MiniGame.lives ? 0 : 1));
            heartX += MainMenu.spriteSheet.partWidth[19] + 4;
            ++i;
        }

        // Stars take priority over the meter.
        if (showIcons) {
            drawStars();
        } else if (meterVisible) {
            drawMeter(g);
        }
        g.setClip(0, 0, Screen.width, Screen.height);
        // The flash counts down by the frame time. Its type selects a frame, with two types
        // mapping to each of frames 4 to 8, and any other type uses frame 3.
        if (this.flashTimer > 0) {
            this.flashTimer -= Input.frameDelta;
            int frame = 0;
            switch (this.flashType) {
                case 0x01:
                case 0x00400:
                    frame = 5;
                    break;
                case 0x02:
                case 0x04000:
                    frame = 6;
                    break;
                case 0x04:
                case 0x10000:
                    frame = 7;
                    break;
                case 0x08:
                case 0x01000:
                    frame = 8;
                    break;
                case 0x10:
                case 0x02000:
                    frame = 4;
                    break;
                default:
                    frame = 3;
                    break;
            }

            if (this.flashTimer < 0) {
                this.flashTimer = 0;
            }
            // A relative flash follows the current scene's object and is drawn 1.25 object heights
            // above tileY. A fixed flash uses the position stored when it started.
            if (this.flashRelative) {
                int px = MiniGame.currentScene.tileX - this.scrollX + (MiniGame.currentScene.scrollFactor >> 10);
                int py = MiniGame.currentScene.tileY - this.heightPx - (this.heightPx >> 2) - this.scrollY;
                MainMenu.spriteSheet.draw(px, py, frame, MainMenu.spriteSheet.setTick(frame, this.flashTimer));
            } else {
                MainMenu.spriteSheet.draw(this.flashX, this.flashY, frame, MainMenu.spriteSheet.setTick(frame, this.flashTimer));
            }
        }
        // postPaint runs in map coordinates. The view then returns to screen coordinates, leaving
        // the Graphics translation as it was on entry.
        g.translate(-scrollX, -scrollY);
        postPaint();
        g.translate(scrollX, scrollY);
        if (useAccel) {
            MainMenu.spriteSheet.onAnimate(Screen.centerX, 0, 70);
        }
    }

    /**
     * Once timerA passes the duration, the phase falls to modeA with a duration of 0xffffff.
     */
    public final void tickTimer() {
        timerA += Input.frameDelta;
        if (timerA > durationA) {
            setTimer(modeA, 0xffffff);
        }
    }

    public void postPaint() {
    }

    /**
     * Prepares the meter. mode sets the fill direction, threshold is stored inverted for modes 4
     * and up, and level is converted to fixed point. done is cleared so that updateValue acts
     * again.
     */
    public final void configureTween(int mode, int x, int y, int value, int level, int period) {
        this.mode = mode;
        this.offsetX = x;
        this.offsetY = y;
        this.threshold = (mode >= 4) ? (100 - value) : value;
        done = false;
        targetLevel = level << 10;
        this.period = period;
    }

    /**
     * Moves the meter level toward the new value, capped at 100 and shifted to fixed point, then
     * sets ready according to the mode. The parameter shadows the field; this.targetLevel holds
     * the level between calls.
     */
    public final void updateValue(int delta, int targetLevel, boolean smooth) {
        if (done) {
            return;
        }
        if (targetLevel > 100) {
            targetLevel = 100;
        }
        int target = targetLevel << 10;
        // Smooth mode closes a tenth of the gap per call and snaps once the gap is below 20 units
        // per ms of frame time. Going from 0 to 50 (51200) with a 16 ms frame, the first step is
        // 5120.
        if (smooth) {
            int threshold = 20 * Input.frameDelta;
            int diff = Math.abs(this.targetLevel - target);
            if (diff < threshold) {
                this.targetLevel = target;
            } else {
                this.targetLevel -= (this.targetLevel - target) / 10;
            }
        } else {
            this.targetLevel = target;
        }
        switch (mode) {
            case 0: {
                int cur = this.targetLevel >> 10;
                // Mode 0 is ready while the level is within period - 1 of threshold: threshold 50
                // with period 6 accepts 45 to 55.
                ready = (cur + period - 1 >= threshold) && (cur + 1 <= threshold + period);
                break;
            }
            // Modes 1 and 5 are ready at or above threshold. Modes 2 and 4 compare against 100
            // minus threshold, which for mode 4 undoes the inversion from configureTween. Mode 3
            // leaves ready unchanged.
            case 5: case 1: ready = this.targetLevel >= (threshold << 10); break;
            case 4: case 2: ready = this.targetLevel >= 102400 - (threshold << 10); break;
            case 3: {
            }
        }
        // accumulator gathers delta on every call until done is set.
        accumulator += delta;
    }

    /**
     * Draws the meter. fill and max are given on a 240 px scale and resized by Screen.scale. A
     * clip reveals only the filled part of a two-step gradient (c1 to c2, then c2 to c3), split at
     * 50 or 70 units depending on eventSlot. The frame from part 11 is drawn over it.
     */
    public final void drawVertical(Graphics g, int mode, int x, int y, int fill, int max, int c1, int c2, int c3) {

        fill = fill * Screen.scale / 240;
        max = max * Screen.scale / 240;
        boolean vertical = mode >= 4;
        g.setClip(0, 0, Screen.width, Screen.height);
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int base = eventSlot == 6 ? 50 : 70;
        int mid = base * Screen.scale / 240;
        // Modes 1 and 5 fill from the left or top edge, mode 2 fills leftward from the end of max,
        // and mode 4 fills upward from the bottom.
        switch (mode) {
            case 1: case 5: {
                clipW = fill;
                clipH = meterBoxSize - imageWidth;
                clipX = x + halfWidth;
                clipY = y + halfHeight;
                if (vertical) {
                    clipW = meterBoxSize - imageWidth;
                    clipH = fill;
                }
                break;
            }
            case 2: {
                clipW = fill;
                clipH = meterBoxSize - imageWidth;
                clipX = x + halfWidth - clipW + max;
                clipY = y + halfHeight;
                break;
            }
            case 4: {
                clipW = meterBoxSize - imageWidth;
                clipH = fill;
                clipX = x + halfWidth;
                clipY = y + halfHeight - clipH + max;
            }
        }
        // Adding one pixel each way means a zero fill still leaves a 1 px clip.
        clipW += 1;
        clipH += 1;
        g.setClip(clipX, clipY, clipW, clipH);
        int rest = 54 - mid;
        if (vertical) {
            GraphicsUtil.fillGradient(vertical, x + halfWidth, y + halfHeight, clipW, mid, c1, c2, 1);
            GraphicsUtil.fillGradient(vertical, x + halfWidth, y + halfHeight + mid, clipW, rest, c2, c3, 1);
        } else {
            GraphicsUtil.fillGradient(vertical, x + halfWidth, y + halfHeight, mid, clipH, c1, c2, 1);
            GraphicsUtil.fillGradient(vertical, x + halfWidth + mid, y + halfHeight, rest, clipH, c2, c3, 1);
        }
        // The clip is reset before the frame, so the border is drawn in full.
        GraphicsUtil.resetClip();
        if (vertical) {
            GraphicsUtil.drawFramedBox(x, y, meterBoxSize, max + imageHeight, MainMenu.spriteSheet, 11, -1, -1);
        } else {
            GraphicsUtil.drawFramedBox(x, y, max + imageHeight, meterBoxSize, MainMenu.spriteSheet, 11, -1, -1);
        }
    }

    /**
     * Draws the same meter; for eventSlot 8 it also adds a 2 px black mark at the threshold,
     * placed along x on the 240 px scale.
     */
    public final void drawHorizontal(Graphics g, int mode, int x, int y, int fill, int max, int c1, int c2, int c3, int threshold) {
        drawVertical(g, mode, x, y, fill, max, c1, c2, c3);
        if (MiniGame.currentScene.eventSlot != 8) {
            return;
        }
        // Modes 2 and 4 measure the threshold from the other end, so the mark uses 100 minus it.
        int pct = (mode == 4 || mode == 2) ? (100 - threshold) : threshold;
        int off = pct * Screen.scale / 240;
        g.setColor(0);
        g.fillRect(x + halfWidth + off, y + halfHeight, 2, meterBoxSize - imageWidth);
    }

    /**
     * Draws star slots from the rightmost leftward, one stepWidth apart.
     */
    private void drawStars() {
        int x = startPos;

        for (int i = iconCount - 1; i >= 0; --i) {
            // Slots above the level show frame 12 only. Other slots animate their icon sliding
            // left by an eighth of the remaining distance per call, capped at 2 px: 80 px away
            // gives 10 px, which is capped to 2.
            if (i + 1 > targetLevel) {
                MainMenu.spriteSheet.draw(x >> 10, lineY - 2, 12, 0);
            } else {
                // The slot at the level also keeps frame 12 under its icon.
                if (i + 2 > targetLevel) {
                    MainMenu.spriteSheet.draw(x >> 10, lineY - 2, 12, 0);
                }
                int step = (positions[i] - x) >> 3;
                if (step > 2048) {
                    step = 2048;
                }
                positions[i] -= step;
                MainMenu.spriteSheet.onAnimate(positions[i] >> 10, lineY, iconIndex);
            }

            x -= (stepWidth << 10);
        }
    }

    /**
     * Draws the meter at its configured place and mode, with the current level as a whole number
     * and a max of 100.
     */
    public void drawMeter(Graphics g) {
        drawHorizontal(g, mode, offsetX, offsetY, targetLevel >> 10, 100, colorA, colorB, colorC, threshold);
    }

    /**
     * World coordinates are 10-bit fixed point, and the tile values are the whole part, so 5120
     * gives 5.
     */
    protected final void setPosition(int worldX, int worldY) {
        targetX = worldX;
        targetY = worldY;
        tileX = worldX >> 10;
        tileY = worldY >> 10;
    }

    /**
     * Inverse of setPosition: whole values are stored as given and shifted up for the fixed-point
     * copy.
     */
    protected final void setPositionInt(int col, int row) {
        tileX = col;
        tileY = row;
        targetX = col << 10;
        targetY = row << 10;
    }

    /**
     * Recomputes the whole-number copy after targetX or targetY has been changed directly.
     */
    protected final void syncPosition() {
        tileX = targetX >> 10;
        tileY = targetY >> 10;
    }
}
