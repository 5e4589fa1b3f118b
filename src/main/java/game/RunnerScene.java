/*
 * Runs a side-scrolling run-and-catch round as a chain of phases held in scenePhase, with
 * positions in fixed point at 1024 units per pixel. In phase 0 a figure at startX kicks the ball.
 * In phase 1 the camera catches up. In phase 2 the player runs right under key or tilt control
 * while enemies spawn from both sides. A collision leads to phase 3 and a lost round, while
 * reaching the field end leads to phase 4, where the ball is dropped to the player, and a catch
 * gives phase 5 and a won round. onAdvance moves everything and then runs the current phase,
 * updateEnemies steps the four enemy slots and tests hits, and paintExtra and drawMeter draw from
 * that same state.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class RunnerScene extends SceneView
{
    /**
     * Time gathered in phase 2 since the last spawn; an enemy appears once it exceeds
     * spawnInterval, which is drawn again from MathUtil.random(4000, 5500) after each spawn.
     */
    private int spawnCounter;
    private int spawnInterval;
    /**
     * Next of the four enemy slots to fill; it wraps to 0, so a fifth spawn overwrites the enemy
     * in the oldest slot.
     */
    private int spawnIndex;
    /**
     * Worked out again each frame from tileX: 0 at the start column 368 and 100 at fieldWidth.
     */
    private int progressPercent;
    /**
     * Ground line in fixed point; the player, ball and enemy shadows all use groundY >> 10 as
     * their pixel row.
     */
    private int groundY;
    /**
     * Cleared once the ball passes the player in phase 2, and set again in phase 4 when the ball
     * is dropped back.
     */
    private boolean ballVisible;
    /**
     * Three quarters of the width of pose 0, frame 0; used for shadow widths and as the catch
     * distance in phase 4.
     */
    private int hitWidth;
    private int hitHeight;
    private int ballSeq;
    private AnimatedSprite sprites;
    private int startX;
    private int startY;
    /**
     * Sequence for the figure drawn at startX/startY through phase 2; its frame 17 releases the
     * ball.
     */
    private int kickerSeq;
    private int kickerFrame;
    /**
     * Animation clock for kickerSeq, advanced in phases 0 to 2.
     */
    private int stateTimer;
    /**
     * Four slots; enemyKinds, enemyFrames and enemyTimers use the same slot index.
     */
    private Body[] enemies;
    private int[] enemyKinds;
    private int[] enemyFrames;
    /**
     * Set to 1500 at spawn; while it is positive the enemy skips physics, and drawMeter may show
     * an edge marker for it.
     */
    private int[] enemyTimers;
    /**
     * Screen-scaled step added to scrollFactor for key 2: 2048 at a width of 240, 4096 at 480.
     */
    private final int slowSpeed = 2048 * Screen.width / 240;
    /**
     * Step taken off scrollFactor for key 8, twice slowSpeed at any width.
     */
    private final int fastSpeed = 4096 * Screen.width / 240;

    public final int[][] sceneTable = new int[][] {
        { 9, 0 },
        { 3, 0 },
        { 1, 0 },
        { 1, 1 },
        { 1, 2 },
        { 2, 0 },
        { 0, 0 },
        { 11, 0 }
    };

    public RunnerScene()
    {
        this.eventSlot = 5;
        this.columnCols = new int[] {
            0, 0, 1, 0, 0, 1, 0, 0, 1,
            0, 0, 1, 0, 0, 1, 0, 0, 1,
            0, 0, 1, 0, 0, 1, 0, 0, 1,
            0, 0, 1, 0, 0, 1, 0, 0, 1,
            0, 0, 1, 0, 0, 1, 0, 0, 1,
            0, 0, 1, 0, 0, 1, 0, 0, 1,
            0, 0, 1, 0, 0, 1, 0, 0, 1,
            0, 0, 1, 0, 0, 1, 0, 0, 2,
            29,
        };
        // Holds 73 entries, one for each entry of columnCols.
        this.columnKinds = new int[] {
            0, 0, 0, 6, 7, 8, 1, 1, 1,
            0, 0, 0, 0, 0, 0, 3, 4, 5, 
            0, 0, 0, 1, 1, 1, 0, 0, 0,
            0, 0, 0, 3, 4, 5, 2, 2, 2,
            0, 0, 0, 0, 0, 0, 3, 4, 5,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 4, 5, 0, 0, 0, 1, 1, 1,
            6, 7, 8, 1, 2, 0,
            1, 2, 1, 1,
        };
        this.titleId = 68;
        this.scrolling = false;
        // 73 columns of 46 pixels give a field 3358 wide; the phase 2 thresholds, such as (73 - 5)
        // × 46 = 3128, come from the same column count.
        this.fieldWidth = this.columnCols.length * 46;
        this.updateHelpText();
        this.charPages = new int[] { 2 };
        this.label = "CAFO";
    }

    @Override
    public final void updateHelpText()
    {
        // Help text 110 for tilt control, 116 for keys.
        this.helpId = SceneView.useAccel ? 110 : 116;
    }

    @Override
    public final void initLayout()
    {
        this.backSprite = MiniGame.preloader.sprites[9][0];
        this.frontSprite = MiniGame.charImages[0];
        // sprites and frontSprite name the same image set, so frame and part lookups through
        // either one agree.
        this.sprites = MiniGame.charImages[0];
        // Ground sits half the height of backSprite part 0 above the screen bottom, stored shifted
        // left by 10.
        this.groundY = ((Screen.height - this.backSprite.partHeight[0] / 2) << 10);
        this.progressPercent = 0;
        // The enemy arrays are created only here, so initLayout must run before paintExtra,
        // drawMeter and onAdvance.
        this.enemies = new Body[4];
        this.enemyKinds = new int[this.enemies.length];
        this.enemyFrames = new int[this.enemies.length];
        this.enemyTimers = new int[this.enemies.length];
        // Player starts at x 368, which is also the zero point of progressPercent.
        this.targetX = 368 << 10;
        this.targetY = this.groundY;
        this.syncPosition();
        this.playerVelX = 0;
        this.playerVelY = 0;
        this.poseTime = 0;
        this.playerPose = 0;
        int[] bounds = this.frontSprite.getBounds(0, 0);
        this.hitWidth = (bounds[2] - bounds[0]) * 3 >> 2;
        this.hitHeight = bounds[3] - bounds[1];
        this.startX = Screen.leftInset;
        this.startY = this.groundY >> 10;
        this.kickerSeq = 14;
        this.stateTimer = 0;
        this.anim.width = this.backSprite.partWidth[18];
        this.anim.height = this.backSprite.partHeight[18];
        this.anim.mode = 0;
        this.anim.setBounds(-100, -100, 16777215, this.groundY >> 10);
        // Ball hitbox is centred on its position.
        this.anim.setHitbox(-this.anim.width / 2, -this.anim.height / 2, this.anim.width / 2, this.anim.height / 2);
        // Ball waits at the kicker's position until phase 0 releases it.
        this.anim.fixX = this.startX << 10;
        this.anim.fixY = this.startY << 10;
        this.anim.accelX = 0;
        this.anim.syncPixels();
        this.anim.accelY = 100;
        this.anim.bounce = 850;
        this.anim.grounded = true;
        this.ballVisible = true;
        this.ballSeq = 3;
        // Camera starts on the same target that phase 0 keeps setting each frame.
        this.moveTo(this.startX - Screen.rightInset, 1024);
        this.roundWon = true;
        this.spawnCounter = 0;
        this.spawnInterval = MathUtil.random(4000, 5500);
        this.startFlashDuration = 5000;
        // The superclass layout runs last, after every field above is set.
        super.initLayout();
    }

    private void setBallMode(int mode)
    {
        // Modes 0 and 5 make onAdvance advance anim.accelX by delta; other modes advance it in
        // proportion to the ball's horizontal speed.
        this.anim.mode = mode;
    }

    private void setPhase(int phase)
    {
        switch (phase) {
            // Case 0 falls through to the default, so phase 0 also resets ballSeq and accelX
            // before the phase is stored.
            case 0:
                this.ballSeq = 3;
                this.anim.accelX = 0;
            default:
                this.scenePhase = phase;
        }
    }

    public final void paintExtra(Graphics graphics)
    {
        // kickerFrame is recomputed only before phase 2; onAdvance reads it to detect frame 17.
        if (this.scenePhase < 2) {
            this.kickerFrame = this.sprites.setTick(this.kickerSeq, this.stateTimer);
        }

        // Ball frame: in mode 0 it follows the kicker animation, in phase 5 the player's pose,
        // through phase 2 the fixed frame 13, and after that the fourth-from-last frame of
        // ballSeq.
        int frame;
        if (this.anim.mode == 0) {
            frame = this.sprites.setTick(this.kickerSeq, this.stateTimer);
        } else if (this.scenePhase == 5) {
            frame = this.frontSprite.setTick(this.playerPose, this.poseTime);
        } else if (this.scenePhase <= 2) {
            frame = 13;
        } else {
            frame = this.backSprite.frameCount[this.ballSeq] - 4;
        }

        // A borrowed frame can exceed ballSeq's frame count; the ball is not drawn on such frames.
        if (this.ballVisible && frame < this.backSprite.frameCount[this.ballSeq]) {
            this.backSprite.draw(this.anim.px, this.anim.py, this.ballSeq, frame);
        }

        // updateEnemies reads the poseFrame stored here for its hit test.
        this.poseFrame = this.frontSprite.setTick(this.playerPose, this.poseTime);
        int[] partPos = this.frontSprite.getPartPosition(this.playerPose, this.poseFrame, 0, 0);
        // Player shadow on the ground row, under the drawn x (tileX plus the scrollFactor offset).
        SceneView.drawShadow(graphics, 5031235 , this.tileX + (this.scrollFactor >> 10) + partPos[0], this.groundY >> 10, this.hitWidth >> 1, (this.groundY >> 10) - 46, this.groundY >> 10, this.tileY + (this.groundY >> 10));

        for (int ix = 0; ix < this.enemies.length; ++ix) {
            if (this.enemies[ix] != null) {
                // Flag 2 mirrors enemies that move left; the part position uses the same flag, so
                // the shadow follows the mirrored frame.
                int[] enemyPos = this.sprites.getPartPosition(this.enemyKinds[ix], this.sprites.setTick(this.enemyKinds[ix], this.enemyFrames[ix]), 0, this.enemies[ix].velX < 0 ? 2 : 0);
                SceneView.drawShadow(graphics, 5031235 , this.enemies[ix].px + enemyPos[0], this.groundY >> 10, this.hitWidth >> 1, (this.groundY >> 10) - 46, this.groundY >> 10, this.enemies[ix].py + (this.groundY >> 10));
                this.sprites.drawFrame(this.enemies[ix].px, this.enemies[ix].py, this.enemyKinds[ix], this.sprites.setTick(this.enemyKinds[ix], this.enemyFrames[ix]), this.enemies[ix].velX < 0 ? 2 : 0);
            }
        }

        // Player is drawn after the enemies and covers them; through phase 2 the kicker is drawn
        // next and covers the player.
        this.frontSprite.draw(this.tileX + (this.scrollFactor >> 10), this.tileY, this.playerPose, this.poseFrame);
        if (this.scenePhase <= 2) {
            int[] introPos = this.frontSprite.getPartPosition(this.kickerSeq, this.kickerFrame, 0, 0);
            SceneView.drawShadow(graphics, 5031235 , this.startX + introPos[0], this.groundY >> 10, this.hitWidth >> 1, (this.groundY >> 10) - 46, this.groundY >> 10, this.startY + (this.groundY >> 10));
            this.frontSprite.drawFrame(this.startX, this.startY, this.kickerSeq, this.kickerFrame, 0);
        }

    }

    public final void drawMeter(Graphics g)
    {
        // Marks each enemy still in its 1500 delay that lies off screen: sprite 2 at x 16 on the
        // left, sprite 1 at width - 16 on the right. Mode 1 on the left, and any mode but 3 on the
        // right, sit at y = bottomInset; the rest sit at height - bottomInset.
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null && this.enemyTimers[i] > 0) {
                if (this.enemies[i].px - this.scrollX < 0) {
                    if (this.enemies[i].mode == 1) {
                        MainMenu.spriteSheet.draw(16, Screen.bottomInset, 2, MainMenu.spriteSheet.setTick(2, Input.frameTick));
                    } else {
                        MainMenu.spriteSheet.draw(16, Screen.height - Screen.bottomInset, 2, MainMenu.spriteSheet.setTick(2, Input.frameTick));
                    }
                } else if (this.enemies[i].px - this.scrollX > Screen.width) {
                    if (this.enemies[i].mode == 3) {
                        MainMenu.spriteSheet.draw(Screen.width - 16, Screen.height - Screen.bottomInset, 1, MainMenu.spriteSheet.setTick(1, Input.frameTick));
                    } else {
                        MainMenu.spriteSheet.draw(Screen.width - 16, Screen.bottomInset, 1, MainMenu.spriteSheet.setTick(1, Input.frameTick));
                    }
                }
            }
        }

    }

    public final void onAdvance(int delta)
    {
        // After a hit sets elapsed to 1000, time is scaled by (250 + elapsed/2)/1000 but never
        // below half: delta 40 gives 30 at elapsed 1000, and 20 once elapsed is 500 or less. The
        // scaled time is drained from elapsed until it reaches zero.
        if (this.elapsed > 0) {
            // A delta of 1 would scale to 0 and drain nothing, so time and elapsed would both stay
            // frozen; raising it to 4 keeps them moving.
            if (delta == 1) {
                delta = 4;
            }

            int scaled = delta * (250 + (this.elapsed >> 1)) / 1000;
            if (scaled < delta >> 1) {
                scaled = delta >> 1;
            }

            delta = scaled;
            this.elapsed -= scaled;
        }

        this.setFlashOffset(this.tileX + (this.scrollFactor >> 10), this.tileY + 4);
        // Velocities are given for a 240 × 320 screen and scaled to the real one. Position moves
        // by speed × delta / 16 fixed units, so velX 2400 over delta 16 moves 2400 units, about
        // 2.3 pixels at a width of 240.
        int speedX = this.playerVelX * Screen.width / 240;
        int speedY = this.playerVelY * Screen.height / 320;
        this.setPosition(this.targetX + (speedX * delta >> 4), this.targetY + (speedY * delta >> 4));
        this.anim.setFixedPosition(this.anim.fixX + (this.anim.velX * delta >> 4), this.anim.fixY + (this.anim.velY * delta >> 4));
        switch (this.scenePhase) {
            case 0:
                this.moveTo(this.startX - Screen.rightInset, 1024);
                this.stateTimer += delta;
                // At kicker frame 17 the ball is placed at part 17 of its sequence relative to the
                // kicker, shifted half its width right. It is launched at speed 4800, angle 28,
                // rising because velY is negated, and the player starts running at 2400.
                if (this.kickerFrame >= 17) {
                    this.ballVisible = true;
                    int[] partPos = this.backSprite.getPartPosition(this.ballSeq, 17, 0, 0);
                    this.anim.px = this.startX + partPos[0];
                    this.anim.py = this.startY + partPos[1];
                    this.anim.px += this.anim.width >> 1;
                    this.anim.fixX = this.anim.px << 10;
                    this.anim.fixY = this.anim.py << 10;
                    this.anim.velX = 4800 * MathUtil.cos(28) >> 10;
                    this.anim.velY = -(4800 * MathUtil.sin(28)) >> 10;
                    this.anim.syncPixels();
                    this.ballSeq = 0;
                    this.playerVelX = 2400;
                    this.setBallMode(2);
                    this.setPhase(1);
                }
                break;
            case 1:
                this.stateTimer += delta;
                // Camera moves with factor 1060 until it has covered half the gap between kicker
                // and player, then with 64 until it is within 4 pixels of tileX - leftInset, and
                // then control begins.
                if (this.scrollX < this.tileX - (this.tileX - this.startX >> 1)) {
                    this.moveTo(this.tileX - Screen.leftInset, 1060);
                } else if (this.scrollX + 4 < this.tileX - Screen.leftInset) {
                    this.moveTo(this.tileX - Screen.rightInset, 64);
                } else {
                    this.setPhase(2);
                }
                break;
            case 2:
                if (this.tileX < (this.columnCols.length - 5) * 46) {
                    if (this.tileX < (this.columnCols.length - 4) * 46) {
                        if (SceneView.useAccel) {
                            // Tilt reading is clamped to ±800, so one step is at most 800 × speed
                            // / 256, e.g. 6400 for a slowSpeed of 2048.
                            if (ScratchBuffers.scratch[0] > 800) {
                                ScratchBuffers.scratch[0] = 800;
                            } else if (ScratchBuffers.scratch[0] < -800) {
                                ScratchBuffers.scratch[0] = -800;
                            }
                        }

                        // Pose 4 starts only on the ground and not while pose 4 or 15 is running;
                        // it leads on to pose 15 below.
                        if (Input.isKeyDown(4) && this.playerPose != 15 && this.playerPose != 4 && this.targetY == this.groundY) {
                            this.setPose(4);
                        }

                        // Jump only from the ground and not during pose 4; the shared gravity at
                        // the end of onAdvance brings the player back to groundY.
                        if (Input.isKeyDown(1) && this.targetY == this.groundY && this.playerPose != 4) {
                            this.setPose(5);
                            this.playerVelY = -8500;
                        }

                        // Groups as (key 2 and no tilt) or (tilt and reading/10 < -6); integer
                        // division makes -70 the first reading that counts, since -69/10 is -6.
                        if (Input.isKeyDown(2) && !SceneView.useAccel || SceneView.useAccel && ScratchBuffers.scratch[0] / 10 < -6) {
                            if (this.playerPose != 15 && this.playerPose != 4) {
                                this.setPose(1);
                            }

                            // Offset grows only while the drawn player is left of the right screen
                            // edge; with tilt the reading is negative here, so subtracting the
                            // product raises scrollFactor.
                            if (this.tileX + (this.scrollFactor >> 10) - this.scrollX < Screen.width) {
                                if (SceneView.useAccel) {
                                    this.scrollFactor -= ScratchBuffers.scratch[0] * this.slowSpeed >> 8;
                                } else {
                                    this.scrollFactor += this.slowSpeed;
                                }
                            }
                        } else if (Input.isKeyDown(8) && !SceneView.useAccel || SceneView.useAccel && ScratchBuffers.scratch[0] / 10 > 6) {
                            if (this.playerPose != 15 && this.playerPose != 4) {
                                this.setPose(17);
                            }

                            // Offset shrinks only while the drawn player is right of the left
                            // edge; with tilt the reading is positive here, so the product lowers
                            // scrollFactor.
                            if (this.tileX + (this.scrollFactor >> 10) - this.scrollX > 0) {
                                if (SceneView.useAccel) {
                                    this.scrollFactor -= ScratchBuffers.scratch[0] * this.fastSpeed >> 8;
                                } else {
                                    this.scrollFactor -= this.fastSpeed;
                                }
                            }
                        } else if (this.targetY == this.groundY && this.playerPose != 4 && this.playerPose != 15) {
                            this.setPose(0);
                        }

                        // Pose 4 lasts its sprite duration, then pose 15 holds for 1200 before
                        // pose 0.
                        if (this.playerPose == 4 && this.poseTime >= this.frontSprite.duration[this.playerPose]) {
                            this.setPose(15);
                        } else if (this.playerPose == 15 && this.poseTime >= 1200) {
                            this.setPose(0);
                        }
                    } else if (this.playerPose != 1 && this.playerPose != 17 || this.poseTime < 1200) {
                        if (this.playerPose == 5) {
                            this.setPose(0);
                        }
                    } else {
                        this.playerVelX = 2400;
                        this.setPose(0);
                    }
                } else {
                    // From x 3128 on, input stops and scrollFactor loses 68/1024 of itself each
                    // frame, e.g. 10240 becomes 9560, pulling the drawn player back to tileX.
                    this.scrollFactor -= this.scrollFactor * 68 >> 10;
                    this.setPose(1);
                }

                this.moveTo(this.tileX - Screen.leftInset, 1024);
                this.stateTimer += delta;
                // Spawning stops past x 2714; each enemy takes its hitbox from frame 0 of pose 6.
                if (this.tileX < (this.columnCols.length - 14) * 46 && this.spawnCounter > this.spawnInterval) {
                    Body body = new Body();
                    int[] bounds = this.frontSprite.getBounds(6, 0);
                    body.setHitbox(bounds[0], bounds[1], bounds[2], bounds[3]);
                    body.width = bounds[2] - bounds[0];
                    body.height = bounds[3] - bounds[1];
                    // Kind 0 hops low from the left edge, 1 leaps higher from half a height above
                    // ground on the left, 2 starts beyond the right edge moving up and left, and 3
                    // moves slowly left along the ground with no gravity.
                    int spawnKind = MathUtil.random(0, 4);
                    switch (spawnKind) {
                        case 0:
                            body.fixX = (this.scrollX - Screen.leftInset) << 10;
                            body.fixY = this.groundY;
                            body.velX = 3750;
                            body.velY = -1050;
                            body.accelY = 32;
                            break;
                        case 1:
                            body.fixX = (this.scrollX - Screen.leftInset) << 10;
                            body.fixY = this.groundY - (body.height << 9);
                            body.velX = 5000;
                            body.velY = -5600;
                            body.accelY = 100;
                            break;
                        case 2:
                            body.fixX = (this.scrollX + Screen.width + Screen.leftInset + Screen.rightInset) << 10;
                            // The +8192 and -8192 cancel, leaving the start an eighth of the
                            // body's height above ground (height << 7 in fixed point).
                            body.fixY = this.groundY - (body.height << 7) + 8192;
                            body.velX = -(3500 * MathUtil.sin(50)) >> 11;
                            body.velY = -(3500 * MathUtil.cos(50)) >> 10;
                            body.fixY -= 8192;
                            body.accelY = 28;
                            break;
                        case 3:
                            body.fixX = (this.scrollX + Screen.width + Screen.leftInset) << 10;
                            body.fixY = this.groundY;
                            body.velX = -700;
                            body.velY = 0;
                            body.accelY = 0;
                    }

                    // mode keeps the spawn kind; drawMeter and updateEnemies branch on it.
                    body.mode = spawnKind;
                    body.syncPixels();
                    body.bounce = 150;
                    body.grounded = true;
                    this.enemies[this.spawnIndex] = body;
                    this.enemyTimers[this.spawnIndex] = 1500;
                    this.enemyKinds[this.spawnIndex] = 6;
                    this.enemyFrames[this.spawnIndex] = 0;
                    ++this.spawnIndex;
                    if (this.spawnIndex == this.enemies.length) {
                        this.spawnIndex = 0;
                    }

                    this.spawnCounter = 0;
                    this.spawnInterval = MathUtil.random(4000, 5500);
                } else {
                    this.spawnCounter += delta;
                }

                // Ball is hidden once its x plus its height passes the player's tileX.
                if (this.anim.px + this.anim.height > this.tileX) {
                    this.ballVisible = false;
                }

                // Past x 3312, and only on the ground, the run ends: phase 4, pose 11 and a slower
                // walk at 1200.
                if (this.tileX > (this.columnCols.length - 1) * 46 && this.targetY == this.groundY) {
                    this.setPhase(4);
                    this.setPose(11);
                    this.playerVelX = 1200;
                }

                this.updateEnemies(delta);
                break;
            case 3:
                this.moveTo(this.tileX + (this.scrollFactor >> 10) - Screen.leftInset, 64);
                // Speed stops after half the pose duration; before that it loses 544/1024 of
                // itself per 1024 of delta, e.g. 5000 over delta 16 becomes 4959.
                if (this.poseTime > this.frontSprite.duration[this.playerPose] >> 1) {
                    this.playerVelX = 0;
                } else {
                    this.playerVelX -= (this.playerVelX - (this.playerVelX * 480 >> 10)) * delta >> 10;
                }

                if (this.targetY < this.groundY) {
                    this.playerVelY += 250 * delta >> 4;
                }

                if (this.targetY > this.groundY) {
                    this.setPosition(this.targetX, this.groundY);
                    this.playerVelY = 0;
                }

                this.updateEnemies(delta);
                break;
            case 4:
                // Camera glides toward the field end and then holds at fieldWidth - width.
                if (this.scrollX < this.fieldWidth - Screen.width) {
                    this.moveTo(this.fieldWidth - Screen.leftInset, 1060);
                } else {
                    this.moveTo(this.fieldWidth - Screen.width, 1024);
                }

                // Player stops at tileX 3289 (fieldWidth - 69), and the offset is cleared so it is
                // drawn at tileX.
                if (this.tileX > this.fieldWidth - 46 - 23) {
                    this.playerVelX = 0;
                    this.scrollFactor = 0;
                }

                // With the ball hidden and the player stopped, the ball is placed at (scrollX -
                // width) << 10, two heights above the top, with velocity (target - start) << 4.
                // Since motion is vel × delta / 16, it covers the gap after 1024 of accumulated
                // delta.
                if (!this.ballVisible && this.playerVelX == 0) {
                    this.ballVisible = true;
                    this.anim.fixX = this.scrollX - Screen.width << 10;
                    this.anim.fixY = -(this.anim.height << 11);
                    this.anim.syncPixels();
                    this.anim.velY = this.tileY - (this.hitHeight >> 1) - this.anim.py << 4;
                    this.anim.velX = this.tileX - (this.hitWidth >> 1) - this.anim.px << 4;
                }

                // Catch once the ball is within hitWidth of the player: the ball locks to the
                // player, the round is won and phase 5 begins.
                if (this.ballVisible && this.ballSeq == 0 && this.tileX - this.anim.px < this.hitWidth) {
                    this.setPose(MathUtil.random(0, 2) + 12);
                    // ballSeq follows the chosen pose: 12 gives 1, 13 gives 2.
                    this.ballSeq = 1 + this.playerPose - 12;
                    this.anim.setPixelPosition(this.tileX, this.tileY);
                    this.anim.velY = 0;
                    this.anim.velX = 0;
                    this.anim.accelX = 0;
                    this.playerVelX = 0;
                    this.roundWon = true;
                    this.setTimer(SceneView.modeC, 16777215);
                    MiniGame.setState(7);
                    this.setPhase(5);
                }
        }

        if (this.anim.mode == 0 || this.anim.mode == 5) {
            this.anim.accelX += delta;
        } else {
            this.anim.accelX += Math.abs(this.anim.velX) * delta >> 11;
        }

        // E.g. tileX 1863 gives (1863 - 368) × 100 / 2990 = 50.
        this.progressPercent = (this.tileX - 368) * 100 / (this.fieldWidth - 368);
        this.updateValue(delta, this.progressPercent, true);
        // Gravity adds 250 × delta / 16 each frame while the player is above ground; dropping
        // below is snapped back with vertical speed cleared, which ends a jump.
        if (this.targetY < this.groundY) {
            this.playerVelY += delta * 250 >> 4;
        }

        if (this.targetY > this.groundY) {
            this.setPosition(this.targetX, this.groundY);
            this.playerVelY = 0;
        }

        this.poseTime += delta;
    }

    private void updateEnemies(int delta)
    {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
                // During its delay an enemy skips physics and only shifts by the player's scaled
                // speed in pixels (dx × delta / 16 / 1024). When the delay runs out, modes 1 and 2
                // start the slow motion, and mode 2 also starts a flash at the player.
                if (this.enemyTimers[i] > 0) {
                    this.enemyTimers[i] -= delta;
                    int dx = this.playerVelX * Screen.width / 240;
                    this.enemies[i].setPixelPosition(this.enemies[i].px + (dx * delta >> 4 >> 10), this.enemies[i].py);
                    if (this.enemyTimers[i] > 0) {
                        continue;
                    }

                    if (this.enemies[i].mode == 1 || this.enemies[i].mode == 2) {
                        this.elapsed = 1000;
                        if (this.enemies[i].mode == 2) {
                            this.startFlash(4, 2000, this.tileX, this.tileY + 8, false);
                        }
                    }
                }

                // Physics runs only once the delay is over, including the frame on which it
                // reaches zero.
                this.enemies[i].step(delta);
                this.enemyFrames[i] += delta;
                // A mode 1 enemy that comes within an eighth of its height of the ground becomes
                // kind 17 and runs right at 1200, unless it has already hit the player (kind 8).
                if (this.enemies[i].mode == 1 && this.enemies[i].py > (this.groundY >> 10) - (this.enemies[i].height >> 3) && this.enemyKinds[i] != 17 && this.enemyKinds[i] != 8) {
                    this.enemyKinds[i] = 17;
                    this.enemyFrames[i] = 0;
                    this.enemies[i].velX = 1200;
                }

                // Enemies more than a screen left of scrollX, or more than two screens right, are
                // cleared from their slot.
                if (this.enemies[i].px >= this.scrollX - Screen.width && this.enemies[i].px <= this.scrollX + Screen.width + Screen.width) {
                    int[] enemyBounds;
                    switch (this.scenePhase) {
                        case 2:
                            // player and enemy boxes are halved before the overlap test
                            int[] ownBounds = this.frontSprite.getBounds(this.playerPose, this.poseFrame);
                            ownBounds[0] >>= 1;
                            ownBounds[1] >>= 1;
                            ownBounds[2] >>= 1;
                            ownBounds[3] >>= 1;
                            int left = this.tileX + (this.scrollFactor >> 10) + ownBounds[0];
                            // Player box is also raised by a quarter of hitHeight.
                            int top = this.tileY + ownBounds[1] - (this.hitHeight >> 2);
                            int right = this.tileX + (this.scrollFactor >> 10) + ownBounds[2];
                            int bottom = this.tileY + ownBounds[3] - (this.hitHeight >> 2);
                            enemyBounds = this.sprites.getBounds(this.enemyKinds[i], this.sprites.setTick(this.enemyKinds[i], this.enemyFrames[i]));
                            enemyBounds[0] >>= 1;
                            enemyBounds[1] >>= 1;
                            enemyBounds[2] >>= 1;
                            enemyBounds[3] >>= 1;
                            Body enemy;
                            int enemyLeft = (enemy = this.enemies[i]).px + enemyBounds[0];
                            int enemyTop = enemy.py + enemyBounds[1];
                            int enemyRight = enemy.px + enemyBounds[2];
                            int enemyBottom = enemy.py + enemyBounds[3];
                            // Touching edges count as overlap.
                            boolean overlap = left > enemyRight ? false : (right < enemyLeft ? false : (top > enemyBottom ? false : (bottom < enemyTop ? false : true)));
                            if (overlap) {
                                this.elapsed = 1000;
                                // Player takes the enemy's velocity; the enemy keeps only its
                                // horizontal direction, and any upward speed turns downward.
                                this.playerVelX = this.enemies[i].velX;
                                this.playerVelY = this.enemies[i].velY;
                                this.enemies[i].velX = this.enemies[i].velX < 0 ? -1 : 1;
                                if (this.enemies[i].velY < 0) {
                                    this.enemies[i].velY = -this.enemies[i].velY;
                                }

                                // Modes 0 and 1 give pose 10, modes 2 and 3 give pose 9; the pose
                                // is set directly, so poseTime restarts even when the pose is
                                // unchanged.
                                this.playerPose = this.enemies[i].mode <= 1 ? 10 : 9;
                                this.poseTime = 0;
                                this.enemyKinds[i] = 8;
                                this.enemyFrames[i] = 0;
                                this.roundWon = false;
                                this.setTimer(SceneView.modeD, 16777215);
                                MiniGame.setState(7);
                                this.setPhase(3);
                            }
                            break;
                        case 3:
                            // In phase 3, enemies reaching within an eighth of their height of the
                            // ground stop moving vertically.
                            if (this.enemies[i].py > (this.groundY >> 10) - (this.enemies[i].height >> 3)) {
                                this.enemies[i].velY = 0;
                            }
                    }
                } else {
                    this.enemies[i] = null;
                }
            }
        }

    }

    /**
     * Only a change of pose restarts poseTime and poseFrame, so calling it each frame with the
     * same pose keeps the animation running.
     */
    private void setPose(int pose)
    {
        if (this.playerPose != pose) {
            this.playerPose = pose;
            this.poseTime = 0;
            this.poseFrame = 0;
        }

    }
}
