/*
 * Runs a jump-and-throw round: the player runs in from the left, takes off near a marked column,
 * follows an arc toward the hoop position and throws a carried body at it. The constructor lays
 * out the field from the column tables, initLayout reads three platform rectangles from the back
 * sprite, and onAdvance steps everything in fixed 15 ms slices. scenePhase, set by setPhase,
 * tracks the player, and anim.mode, set by setMode, tracks the carried body. Collisions and timers
 * move both along, and endRound settles the result once. Positions use 10 fractional bits, so 1024
 * units are one pixel.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Level extends SceneView {
    /**
     * Milliseconds not yet used by a whole 15 ms slice, carried over between calls.
     */
    private int frameAccumulator;
    public int[][] sceneTable;
    /**
     * One row per platform holding x, y, width and height in pixels, filled by initLayout.
     */
    private int[][] platforms;

    /**
     * Kept 5 below the value that power was built from.
     */
    private int jitter;
    /**
     * Fixed point with 10 fractional bits; input adjusts it only while its whole part lies inside
     * 10..90, and that whole part is passed to updateValue.
     */
    private int power;
    /**
     * Last arc height from followJumpArc, so vertical speed is recomputed only when the height
     * changes.
     */
    private int lastBaseY;

    /**
     * These are static and set by the constructor, so they describe the most recently built Level.
     */
    private static int takeoffX;
    private static int groundY;
    private static int jumpLength;
    private static int hoopCenterX;
    private static int hoopX;


    public Level() {
        sceneTable = new int[][]{
            {7, 0},   // 0
            {12, 0},  // 1
            {0, 0},   // 2
            {1, 0},   // 3
            {1, 1},   // 4
            {1, 2},   // 5
            {2, 0},   // 6
            {11, 0}   // 7
        };
        this.platforms = new int[3][4];
        this.eventSlot = 6;
        this.columnCols = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 2, 23, 0};
        this.columnKinds = new int[]{1, 1, 1, 6, 7, 8, 0, 0, 0, 1, 1, 1, 0, 0, 0, 3, 4, 5, 1, 0};

        // A column value of 20 or more marks the hoop column and one of 10 or more marks the
        // takeoff column; the marker is subtracted, leaving the low digit. Columns are 46 px wide,
        // so column 8 (value 11) gives takeoffX 8*46+20 = 388 and column 18 (value 23) gives hoopX
        // 18*46-20 = 808.
        for (int i = 0; i < this.columnCols.length; i++) {
            if (this.columnCols[i] >= 20) {
                this.columnCols[i] -= 20;
                hoopX = i * 46 - 20;
            }

            if (this.columnCols[i] >= 10) {
                this.columnCols[i] -= 10;
                takeoffX = i * 46 + 20;
            }
        }

        // Arc length in fixed point from takeoff to 23 px past the hoop: (808-388+23)<<10 =
        // 443<<10.
        jumpLength = (hoopX - takeoffX + 23) << 10;
        groundY = Screen.height - 21;
        this.lastBaseY = groundY;
        this.setPhase(0);
        // 20 columns of 46 px make a field 920 px wide.
        this.fieldWidth = this.columnCols.length * 46;
        this.moveTo(-92, 1024);

        this.scrolling = true;

        // The player starts at -92 px on the ground. Its speed 163840 shifted down 10 is 160 fixed
        // units per ms, or 2400 units (about 2.3 px) per 15 ms slice.
        this.targetX = -94208;
        this.targetY = groundY << 10;
        this.syncPosition();
        this.playerVelX = 163840;
        this.playerVelY = 0;
        this.poseTime = 0;
        this.playerPose = 0;
        this.setMode(1);
        // The body starts at the player's spot; mode 1, set above, makes onAdvance pin it to the
        // hand.
        this.anim.fixX = -94208;
        this.anim.fixY = groundY << 10;
        this.anim.syncPixels();
        this.anim.velX = 0;
        this.anim.velY = 0;
        // jitter is drawn and then reduced by 5, while power starts at 50.
        this.jitter = MathUtil.random(1, 9);
        this.power = 50 << 10;
        this.jitter -= 5;
        this.configureTween(
            0,
            Screen.centerX - 27,
            Screen.height - (SceneView.meterBoxSize << 1),
            50, 50, 10
        );
        this.meterVisible = false;
        this.titleId = 31;
        this.updateHelpText();
        this.charPages = new int[]{2};
        this.label = "CBAS";
    }

    public final void updateHelpText() {
        this.helpId = SceneView.useAccel ? 104 : 113;
    }

    public final void initLayout() {
        this.backSprite = MiniGame.preloader.sprites[7][0];
        this.frontSprite = MiniGame.charImages[0];

        // Platform i takes its offset from part i of frame 1 of the back sprite, shifted by hoopX,
        // and its size from part i+8.
        for (int i = 0; i < this.platforms.length; i++) {
            this.platforms[i][0] = hoopX + this.backSprite.frameX[1][0][i];
            this.platforms[i][1] = this.backSprite.frameY[1][0][i];
            this.platforms[i][2] = this.backSprite.partWidth[i + 8];
            this.platforms[i][3] = this.backSprite.partHeight[i + 8];
        }

        // This is the center of the gap between platform 0's right edge and platform 1's left
        // edge. With platform 0 at x 800 and 10 wide and platform 1 at x 850, it is 800 + 60/2 =
        // 830.
        hoopCenterX = this.platforms[0][0] + ((this.platforms[1][0] - this.platforms[0][0] + this.platforms[0][2]) / 2);
        this.anim.width = this.backSprite.partWidth[5];
        this.anim.height = this.backSprite.partHeight[5];
        this.startFlashDuration = 2000;
        super.initLayout();
    }

    /**
     * Phases are 0 for the run-up, 1 and 2 for the arc before and after the player starts
     * descending, 3 for the throw, 4 after hitting a platform, 5 for landing and 6 for idle.
     */
    private void setPhase(int phase) {
        switch (phase) {
            case 1:
                Input.vibrate(250);
                this.playerVelX = 163840;
                // This upward speed holds until followJumpArc sees the arc height change and
                // overwrites it.
                this.playerVelY = -80640;
                this.playerPose = 1;
                this.poseTime = 0;
                break;
            case 2:
                this.playerVelX = 163840;
                break;
            case 3:
                Input.vibrate(1000);
                this.poseTime = 0;
                this.playerPose = 3;
                this.done = true;
                // Starts the slow-motion ramp in onAdvance, which counts this timer down from
                // 4000.
                this.elapsed = 4000;
                break;
            case 4:
                Input.vibrate(100);
                this.done = true;
                // A body still in hand is released with the player's velocity, and the throw is
                // marked not ready.
                if (this.anim.mode == 1) {
                    this.anim.velY = this.playerVelY;
                    this.anim.velX = this.playerVelX;
                    this.ready = false;
                    this.setMode(3);
                }
                break;
            case 5:
                Input.vibrate(200);
                this.tileY = Screen.height - 21;
                this.targetY = this.tileY << 10;
                this.playerVelY = 0;
                this.playerVelX = 0;
                this.playerPose = 4;
                this.poseTime = 0;
                // The nested call records 6, but the assignment below overwrites it, so the scene
                // stays in phase 5.
                this.setPhase(6);
                break;
            default:
                break;
        }

        this.scenePhase = phase;
    }

    /**
     * Modes of the carried body: 1 is pinned to the hand, 2 falls under gravity, 3 flies on a
     * straight line steered by aimBall, and 4 is at rest. Mode 0 is set when the body strikes a
     * platform while still in hand.
     */
    private void setMode(int mode) {
        switch (mode) {
            case 2:
                this.anim.velX = 0;
                break;
            case 3:
                this.anim.velX = this.playerVelX;
                this.anim.velY = this.playerVelY;
                this.aimBall();
                break;
            case 4:
                this.anim.velY = 0;
                break;
            default:
                break;
        }

        this.anim.mode = mode;
    }

    public final void onAdvance(int dt) {
        this.frameAccumulator += dt;

        int step;
        int ti;

        // Simulation runs in fixed 15 ms steps
        while (this.frameAccumulator >= 15) {
            this.frameAccumulator -= 15;

            step = 15;

            // Slow motion while the elapsed timer runs down
            if (this.elapsed > 0) {
                // Each slice the timer drops by (4000-elapsed)>>7, but by at least 15, and the
                // slice becomes 15 scaled by how much of 4000 has run out. On the first slice
                // elapsed goes from 4000 to 3985 and step = 15*15/4000 = 0, which is raised to 1.
                // Motion therefore starts at 1/15 speed and ramps back to 15 as elapsed nears
                // zero.
                ti = 4000 - this.elapsed >> 7;
                if (ti < 15) {
                    ti = 15;
                }

                this.elapsed -= ti;
                ti = 4000 - this.elapsed;
                ti *= 15;
                ti /= 4000;
                step = ti;
                if (ti < 1) {
                    step = 1;
                }
            }

            // The velocity shifted down 10 is the move per ms in fixed units, and it is multiplied
            // by the slice length; for example 160 * 15 = 2400.
            this.targetX += (this.playerVelX >> 10) * step;
            this.targetY += (this.playerVelY >> 10) * step;
            this.syncPosition();
            this.anim.fixX += (this.anim.velX >> 10) * step;
            this.anim.fixY += (this.anim.velY >> 10) * step;
            this.anim.syncPixels();

            if (this.anim.mode == 1) {
                // While held, the body is placed at part 0 of the player's current pose frame,
                // replacing the move just made.
                int[] handPos = this.frontSprite.getPartPosition(this.playerPose, this.poseFrame, 0, 0);
                this.anim.setPixelPosition(this.tileX + handPos[0], this.tileY + handPos[1]);
            }

            switch (this.scenePhase) {
                case 0:
                    // From one column (46 px) before takeoff, a prompt flashes and key 1 starts
                    // the jump from the current spot.
                    if (this.tileX >= takeoffX - 46) {
                        this.startFlash(1024, 1000, this.tileX, this.tileY - this.heightPx - 15, false);
                        if (Input.isPressed(1)) {
                            this.clearFlash();
                            this.meterVisible = true;
                            // Takeoff moves to where the key was pressed, so the arc and its
                            // length are rebuilt from here.
                            takeoffX = this.tileX;
                            jumpLength = hoopX - takeoffX + 23 << 10;
                            // A jitter of 5 is swapped for 6, so power is never 50 here. For
                            // example, jitter 7 gives power 70<<10 and leaves jitter at 2.
                            this.jitter = MathUtil.random(2, 8);
                            if (this.jitter == 5) {
                                this.jitter = 6;
                            }

                            this.power = this.jitter * 10 << 10;
                            this.jitter -= 5;
                            this.setPhase(1);
                        }
                    }

                    // Running a column past takeoff without jumping loses. The player stops in a
                    // random pose, and the body falls forward with the player's speed and a
                    // downward speed of 80<<10.
                    if (this.tileX >= takeoffX + 46) {
                        this.endRound(false);
                        this.setPhase(6);
                        this.poseTime = 0;
                        this.playerPose = MathUtil.random(9, 12);
                        this.setMode(2);
                        this.anim.velX = this.playerVelX;
                        this.anim.velY = 81920;
                        this.playerVelX = 0;
                    }
                    break;
                case 1:
                case 2:
                    this.followJumpArc();
                    // Power drops by ScratchBuffers.scratch[0] when useAccel is set; otherwise
                    // keys 2 and 8 move it by 10 per slice while it is pressed.
                    if (SceneView.useAccel) {
                        if (this.power >> 10 < 90 && this.power >> 10 > 10) {
                            this.power -= ScratchBuffers.scratch[0];
                        }
                    } else if (Input.isPressed(2) && this.power >> 10 < 90) {
                        this.power += 10240;
                    } else if (Input.isPressed(8) && this.power >> 10 > 10) {
                        this.power -= 10240;
                    }
                    Input.consume(10);

                    // The takeoff pose 1 gives way to pose 2 once its duration has run.
                    if (this.playerPose == 1 && this.frontSprite.duration[1] <= this.poseTime) {
                        this.poseTime = 0;
                        this.playerPose = 2;
                    }

                    // Phase 1 turns into phase 2 once the player starts descending. In phase 2,
                    // key 16 throws, but only while the player is descending and below y -69, the
                    // same window in which the prompt further down flashes.
                    if (this.scenePhase == 1) {
                        if (this.playerVelY > 0) {
                            this.setPhase(2);
                        }
                    } else if (Input.isPressed(16) && this.playerVelY > 0 && this.tileY > -69) {
                        this.clearFlash();
                        this.setPhase(3);
                    }
                    break;
                case 3:
                    this.followJumpArc();
                    // The body leaves the hand from the third frame of the throw pose.
                    if (this.anim.mode == 1 && this.poseFrame >= 2) {
                        this.setMode(3);
                    }
                    break;
                case 4:
                    // After a platform hit the player falls, with 2048 added to its vertical speed
                    // each slice.
                    this.playerVelY += 2048;
                    break;
                case 5:
                    // Once the landing pose has played, the round is settled with ready as the
                    // result, and then a win or loss pose is picked.
                    if (this.playerPose == 4 && this.poseTime > this.frontSprite.duration[4]) {
                        this.endRound(this.ready);
                        if (this.roundWon) {
                            this.playerPose = MathUtil.random(5, 9);
                        } else {
                            this.playerPose = MathUtil.random(9, 12);
                        }

                        this.poseTime = 0;
                    }
                    break;
                default:
                    break;
            }

            int[] p;

            // Any airborne phase that sinks below the ground line switches to phase 5, which puts
            // the player back on the ground.
            if (this.scenePhase > 0 && this.tileY > Screen.height - 21) {
                this.setPhase(5);
            }

            // Thrower against the platforms
            if (this.scenePhase != 4 && this.scenePhase != 5) {
                // The player's box is the pose-2 bounds offset to the tile position, and overlap
                // with a platform counts edges as touching.
                p = this.frontSprite.getBounds(2, 0);
                int i = this.tileX + p[0];
                int j = this.tileY + p[1];
                int k = i + (p[2] - p[0]);
                int l = j + (p[3] - p[1]);

                for (int ps = 0; ps < this.platforms.length; ps++) {
                    int bottom = this.platforms[ps][1] + this.platforms[ps][3];
                    int right = this.platforms[ps][0] + this.platforms[ps][2];
                    if (k >= this.platforms[ps][0] && i <= right && j <= bottom && l >= this.platforms[ps][1]) {
                        this.setPhase(4);
                        // The slice's movement is undone first, so the player ends outside the
                        // platform. Horizontal speed reverses at 40/105, so 163840 becomes -62415.
                        // Vertical speed halves and reverses, except for platform 0 while the
                        // player is not past its right edge.
                        this.targetX -= (this.playerVelX >> 10) * step;
                        this.targetY -= (this.playerVelY >> 10) * step;
                        this.syncPosition();
                        this.playerVelX = -(this.playerVelX * 40) / 105;
                        if (ps != 0 || this.tileX > this.platforms[ps][0] + this.platforms[ps][2]) {
                            this.playerVelY = -(this.playerVelY * 50) / 100;
                        }
                        break;
                    }
                }
            }

            if (this.anim.mode != 4) {
                if (this.anim.mode == 3) {
                    this.aimBall();
                }

                bodyPhysics:
                {
                    if (this.anim.mode == 2) {
                        this.anim.velY += 2048;
                        if (this.roundWon) {
                            // After a win, the falling body moves a tenth of its remaining
                            // distance toward hoopCenterX each slice: px 850 with the center at
                            // 830 becomes 848.
                            this.anim.px -= (this.anim.px - hoopCenterX) / 10;
                            this.anim.fixX = this.anim.px << 10;
                            this.anim.velX = 0;
                        }
                    }

                    // Bounce on the ground, or come to rest when slow
                    if (this.anim.mode != 1 && this.anim.py > Screen.height - 21) {
                        // A landing slower than 20 per ms ends in mode 4, and the labelled break
                        // skips the platform tests. A faster landing is undone and bounces back at
                        // 40% of its vertical speed.
                        if (Math.abs(this.anim.velY >> 10) < 20) {
                            this.setMode(4);
                            break bodyPhysics;
                        }

                        this.anim.fixX -= (this.anim.velX >> 10) * step;
                        this.anim.fixY -= (this.anim.velY >> 10) * step;
                        this.anim.syncPixels();
                        this.anim.velY = -this.anim.velY * 40 / 100;
                    }

                    if (this.anim.mode != 2 && MiniGame.screenState != 7) {
                        // A box half the body's size is placed around px,py. It scores when it
                        // lies right of platform 0's left edge, left of platform 1's left edge and
                        // below platform 0's top.
                        int i = this.anim.px - this.backSprite.partWidth[5] / 4;
                        int j = this.anim.py - this.backSprite.partHeight[5] / 4;
                        int k = i + this.anim.width / 2;
                        int l = j + this.anim.height / 2;
                        if (i > this.platforms[0][0] && k < this.platforms[1][0] && j > this.platforms[0][1]) {
                            this.endRound(true);
                        }

                        for (int ps = 0; ps < this.platforms.length; ps++) {
                            // A ready throw passes through platform 0.
                            if (this.ready && this.anim.mode == 3 && ps == 0) {
                                continue;
                            }

                            if (k >= this.platforms[ps][0] && i <= this.platforms[ps][0] + this.platforms[ps][2]
                                && j <= this.platforms[ps][1] + this.platforms[ps][3] && l >= this.platforms[ps][1]) {
                                // The slice's motion is undone before the bounce, so the body ends
                                // outside the platform.
                                this.anim.fixX -= (this.anim.velX >> 10) * step;
                                this.anim.fixY -= (this.anim.velY >> 10) * step;
                                this.anim.syncPixels();
                                if (this.anim.mode != 1) {
                                    // A thrown body bounces back horizontally at 90/105; a ready
                                    // throw keeps its vertical speed, while other throws reverse
                                    // it at 60/105.
                                    if (this.anim.mode == 3) {
                                        this.anim.velX = -(this.anim.velX * 90) / 105;
                                        if (!this.ready) {
                                            this.anim.velY = -(this.anim.velY * 60) / 105;
                                        }
                                    } else {
                                        this.anim.velX = -(this.anim.velX * 90) / 105;
                                        this.anim.velY = -(this.anim.velY * 60) / 105;
                                    }
                                } else {
                                    // Striking a platform while still in hand drops the body with
                                    // the player's velocity reversed, and any platform but 2 also
                                    // loses the round.
                                    this.setMode(0);
                                    if (ps != 2) {
                                        this.anim.velY = -this.playerVelY * 90 / 105;
                                        this.endRound(false);
                                    }

                                    this.anim.velX = -this.playerVelX * 90 / 105;
                                }

                                // Any platform contact on a throw that is not ready loses;
                                // endRound ignores repeated calls.
                                if (!this.ready) {
                                    this.endRound(false);
                                }

                                Input.vibrate(200);
                                break;
                            }
                        }
                    }
                }
            }

            this.updateValue(step, this.power >> 10, true);
            // When the throw window opens on a ready jump, a flash appears at the view center.
            if (this.ready && this.scenePhase == 2 && this.playerVelY > 0 && this.tileY > -69) {
                this.startFlash(8192, 1000, this.scrollX + Screen.centerX, this.scrollY + Screen.viewTop, false);
            }

            // The view follows the player upward while tileY - heightPx is above scrollY, and it
            // keeps tracking while scrollY is not 0.
            if (this.tileY - this.heightPx < this.scrollY || this.scrollY != 0) {
                this.snapY(this.tileY - this.heightPx, 1024);
            }

            // The view follows horizontally once the player is right of 0, until the view would
            // pass the field end at 20*46-23 = 897 px.
            if (this.targetX > 0 && this.tileX + Screen.width < this.columnCols.length * 46 - 23) {
                this.moveTo(this.tileX - Screen.leftInset, 1024);
            }

            // Pose time advances by the slowed slice too, so animation slows along with the
            // motion.
            this.poseTime += step;
            this.poseFrame = this.frontSprite.setTick(this.playerPose, this.poseTime);
        }

    }

    /**
     * Steers a thrown body that keeps its current vertical speed: velX = velY*dx/dy makes its
     * straight path reach the target x at the same moment it reaches the target height. For a
     * ready throw the target is hoopCenterX at platform 0's top; for example, dx 40, dy -80 and
     * velY -81920 give velX 40960. Otherwise the target is platform 0's right edge or platform 1's
     * left edge, each at its own top, chosen by comparing targetLevel with threshold. A dy of zero
     * leaves velX as it was. The method also sets done.
     */
    private void aimBall() {
        this.done = true;
        if (this.ready) {
            int dx = hoopCenterX - this.anim.px;
            int dy = this.platforms[0][1] - this.anim.py;
            if (dy != 0) {
                this.anim.velX = this.anim.velY * dx / dy;
            }

        } else {
            int dx1 = this.platforms[0][0] + this.platforms[0][2] - this.anim.px;
            int dx2 = this.platforms[1][0] - this.anim.px;
            int dy1 = this.platforms[0][1] - this.anim.py;
            int dy2 = this.platforms[1][1] - this.anim.py;
            if (dy1 != 0 && dy2 != 0) {
                if (this.targetLevel < this.threshold) {
                    this.anim.velX = this.anim.velY * dx1 / dy1;
                } else {
                    this.anim.velX = this.anim.velY * dx2 / dy2;
                }

            }
        }
    }

    /**
     * Sets vertical speed from an arc over the jump. angle runs from 0 at takeoff to 180 at
     * jumpLength past it, and the height above ground is 2*Screen.height times
     * MathUtil.sin(angle), shifted down 10. With takeoff at 388 and jumpLength 443<<10, x = 609.5
     * px gives angle 90. The change in height since the last call, times 2688*9 = 24192, becomes
     * playerVelY.
     */
    private void followJumpArc() {
        int dx = this.targetX - (takeoffX << 10);
        int angle = dx * 180 / jumpLength;
        int offset = (Screen.height << 1) * MathUtil.sin(angle) >> 10;
        int newY = groundY - offset;
        if (this.lastBaseY != newY) {
            this.playerVelY = (newY - this.lastBaseY) * 2688 * 9;
            this.lastBaseY = newY;
        }

    }

    /**
     * Settles the round once: after the screen state turns 7, later calls return at once. A win
     * drops the body into mode 2 and starts timer modeC; a loss starts modeD and hides the meter.
     */
    private void endRound(boolean won) {
        if (MiniGame.screenState == 7) {
            return;
        }

        this.roundWon = won;
        MiniGame.setState(7);
        if (won) {
            this.setMode(2);
            super.setTimer(SceneView.modeC, 16777215);
        } else {
            super.setTimer(SceneView.modeD, 16777215);
            this.meterVisible = false;
        }
    }

    /**
     * Draws in layers: frame 0 of the hoop, the shadows of the body and the player at ground
     * level, the player, the body as part 5, and finally frame 2 of the hoop on top, so that frame
     * covers the body where they overlap.
     */
    public final void paintExtra(Graphics g) {
        this.backSprite.draw(hoopX, 0, 0, 0);

        drawShadow(
                g,
                13417335,
                this.anim.px,
                groundY + (this.anim.height >> 1) + (this.anim.height >> 3),
                this.anim.width,
                groundY - (this.anim.width << 1),
                groundY,
                this.anim.py
        );

        drawShadow(
                g,
                13417335,
                this.tileX,
                groundY,
                this.anim.width,
                groundY - (this.anim.width << 1),
                groundY,
                this.tileY
        );

        this.frontSprite.draw(this.tileX, this.tileY, this.playerPose, this.poseFrame);
        this.backSprite.onAnimate(this.anim.px, this.anim.py, 5);
        this.backSprite.draw(hoopX, 0, 2, 0);
    }

    /**
     * Draws the power bar at the spot the constructor gave configureTween. Before a ready throw,
     * an indicator appears on one side, depending on whether targetLevel's whole part exceeds
     * threshold. Part 24 is placed at targetLevel times Screen.scale/240, shifted down 10, plus 2;
     * targetLevel 50<<10 with scale 240 gives offsetX + 52.
     */
    public final void drawMeter(Graphics g) {
        drawHorizontal(g, 2, Screen.centerX - 27, Screen.height - (SceneView.meterBoxSize << 1), 100, 100, 0xFF0000, 0x00FF00, 0xFF0000, -1);
        AnimatedSprite spr = MainMenu.spriteSheet;
        if (!this.ready) {
            if (this.targetLevel >> 10 > this.threshold) {
                spr.draw(this.offsetX, this.offsetY, 11, spr.setTick(11, Input.frameTick));
            } else {
                spr.draw(this.offsetX + 54, this.offsetY, 10, spr.setTick(10, Input.frameTick));
            }
        }

        if (this.ready) {
            spr.onAnimate(this.offsetX + 27, this.offsetY, 65);
        } else {
            spr.onAnimate(this.offsetX + 27, this.offsetY, 63);
        }

        spr.onAnimate(this.offsetX + (this.targetLevel * Screen.scale / 240 >> 10) + 2, this.offsetY + (spr.partHeight[24] / 3), 24);
    }
}
