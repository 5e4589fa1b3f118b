/*
 * Runs a timed catch-and-throw mini-game on a scrolling field: balls spawn past the right edge,
 * the player moves and jumps to reach them, picks one up, and throws it toward a fixed target
 * drawn at the last column. onAdvance drives everything per tick by walking each ball through a
 * mode number (free flight, pulled to the player, held in hand, flying to the target), while
 * paintExtra advances the player's pose frame and layers the balls around the player. The two
 * share the pose fields: onAdvance releases a held ball once paintExtra has moved the throw pose
 * past frame 8. Seven completed throws win the round, and a grounded ball left far behind the
 * player loses it; endRound freezes the outcome either way.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends SceneView {
    /**
     * Eight ball slots, reused in order by the spawner; the per-slot arrays below are indexed the
     * same way and are zeroed when a slot is spawned.
     */
    private Body[] sprites = new Body[8];
    private Body currentSprite;
    public final int[][] sceneTable = new int[][]{{7, 0}, {12, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {0, 0}, {11, 0}};
    private int cameraOffset;
    private long elapsedTicks;
    private int cooldownTimer;
    private int spawnIndex;
    private int launchCount;
    private int spriteSize;
    private int groundY;
    private int reach;
    private int pendingState;

    /**
     * Counts down in ticks; starting at zero makes the first tick in phase 0 spawn immediately,
     * and because spawnIndex is incremented before use that first spawn takes slot 1.
     */
    private int spawnTimer = 0;
    private boolean holdingBall = false;
    private int[] animTimers = new int[8];
    private int[] animSpeeds = new int[8];
    private int[] animIds = new int[8];
    private int[] startDistances = new int[8];
    private int[] arcHeights = new int[8];

    public BattleScene() {
        this.eventSlot = 7;
        this.titleId = 26;
        this.columnCols = new int[]{0, 0, 0, 1, 0, 2, 3};
        this.columnKinds = new int[]{0, 0, 1, 1, 3, 4, 5};
        this.scrolling = true;
        this.updateHelpText();
        // Seven columns of 46 pixels give a field 322 pixels wide; later code places the target at
        // the start of the last column, 276.
        this.fieldWidth = this.columnCols.length * 46;
        this.cooldownTimer = -1;
        this.charPages = new int[]{3};
        this.label = "CBAS";
    }

    public final void updateHelpText() {
        this.helpId = SceneView.useAccel ? 103 : 114;
    }

    public final void initLayout() {
        this.iconCount = 7;
        this.backSprite = MiniGame.preloader.sprites[7][0];
        this.frontSprite = MiniGame.charImages[0];
        SceneView.colorA = 255;
        SceneView.colorB = 255;
        SceneView.colorC = 128;
        this.meterVisible = true;
        // Shift binds looser than minus, so this is (height minus half the part height) in 10-bit
        // fixed point, the same scale as targetY, which is compared against it directly.
        this.groundY = Screen.height - this.backSprite.partHeight[0] / 2 << 10;
        this.spriteSize = this.backSprite.partHeight[5];
        this.reach = this.frontSprite.partWidth[2];

        for(int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = new Body();
            // The last bound is the ground line in whole pixels, so balls stop at the same height
            // the player stands on.
            this.sprites[i].setBounds(-100, -100, 16777215, this.groundY >> 10);
            this.sprites[i].setHitbox(0, 0, this.spriteSize, this.spriteSize);
            this.sprites[i].setPixelPosition(this.fieldWidth, 0);
            this.sprites[i].grounded = false;
        }

        this.spawnIndex = 0;
        this.currentSprite = this.sprites[this.spawnIndex];
        this.setPositionInt(this.fieldWidth - Screen.width, this.groundY >> 10);
        this.cameraOffset = 30;
        // Positions the camera cameraOffset pixels left of the player; onAdvance repeats this
        // every tick to follow the player.
        this.moveTo(this.tileX - this.cameraOffset, 1024);
        this.setState(17, 0);
        this.startFlashDuration = 3000;
        this.showIcons = true;
        super.initLayout();
    }

    /**
     * Advances the scene by ticks; when possible keys are also read here, so a dropped frame still
     * moves things by the right amount.
     */
    public final void onAdvance(int ticks) {
        int deltaTicks = ticks;
        // While elapsed is positive, time runs slowed and eases back to normal. With ticks 16 and
        // elapsed 4000, the drain step is max(0, 16) = 16, elapsed becomes 3984, and the scaled
        // delta 16 * 16 / 4000 = 0 is raised to the floor of 16 >> 3 = 2, so play starts at one
        // eighth speed.
        if(this.elapsed > 0) {
            deltaTicks = 4000 - this.elapsed >> 7;
            if(deltaTicks < ticks) {
                deltaTicks = ticks;
            }

            this.elapsed -= deltaTicks;
            deltaTicks = ticks * (4000 - this.elapsed) / 4000;
            if(deltaTicks < ticks >> 3) {
                deltaTicks = ticks >> 3;
            }
        }

        if(this.cooldownTimer > 0) {
            this.cooldownTimer -= deltaTicks;
        }

        this.elapsedTicks += deltaTicks;
        if(this.scenePhase != 1) {
            int speed;
            // Movement is allowed unless the player is on the ground and either holding a ball or
            // in the throw pose 14; in the air the player can always steer.
            if(this.targetY == this.groundY && !this.holdingBall && this.playerPose != 14 || this.targetY != this.groundY) {
                if(!Input.isKeyDown(8) && (!SceneView.useAccel || ScratchBuffers.scratch[0] / 10 <= 30)) {
                    if(!Input.isKeyDown(2) && (!SceneView.useAccel || ScratchBuffers.scratch[0] / 10 >= -30)) {
                        if(this.playerPose != 14) {
                            this.setState(17, 0);
                        }
                    } else {
                        if(this.targetY == this.groundY) {
                            this.setState(13, 0);
                        }

                        // Horizontal speed scales with screen width (3500 at 240 pixels) and is
                        // halved in the air; the product with deltaTicks is shifted right by 4,
                        // matching the other per-tick steps.
                        speed = 3500 * Screen.width / 240;
                        this.setPosition(this.targetX + ((this.targetY == this.groundY?speed:speed / 2) * deltaTicks >> 4), this.targetY);
                    }
                } else {
                    if(this.targetY == this.groundY) {
                        this.setState(12, 0);
                    }

                    speed = 3500 * Screen.width / 240;
                    this.setPosition(this.targetX - ((this.targetY == this.groundY?speed:speed / 2) * deltaTicks >> 4), this.targetY);
                }
            } else if(this.playerPose != 14) {
                if(this.targetY == this.groundY && !this.holdingBall) {
                    this.setState(17, 0);
                } else if(this.targetY == this.groundY && this.holdingBall) {
                    this.setState(16, 0);
                }
            }

            // Jump only from the ground and with empty hands, so a held ball can never leave the
            // ground with the player.
            if(Input.isPressed(1) && this.targetY == this.groundY && !this.holdingBall) {
                Input.vibrate(500);
                this.setState(17, 0);
                this.playerVelY = -4500;
            }

            // Keeps the player between reach and two columns short of the field end, so the target
            // columns can't be entered.
            if(this.tileX < this.reach) {
                this.setPositionInt(this.reach, this.tileY);
            } else if(this.tileX > this.fieldWidth - 92) {
                this.setPositionInt(this.fieldWidth - 92, this.tileY);
            }
        }

        for(int i = 0; i < this.sprites.length; ++i) {
            switch(this.sprites[i].mode) {
            case 0:
            case 5:
                this.sprites[i].step(deltaTicks);
                break;
            // Mode 1 is a thrown ball homing on the target part of backSprite, with a sine arc
            // layered on top for drawing.
            case 1: {
                Body ball = this.sprites[i];
                int[] offset = this.backSprite.getPartPosition(1, 0, 5, 0);
                int tx = 46 * (this.columnCols.length - 1) + offset[0];
                int ty = offset[1];
                int d = MathUtil.distance(ball.px, ball.py, tx, ty);
                int arcPeak = 16 + (this.startDistances[i] >> 2);
                // On the first pass startDistances is still 0, so this branch always runs then and
                // the recorded distance is measured to the shifted aim point; only throws recorded
                // beyond 72 pixels aim at the unshifted point afterward.
                if(this.startDistances[i] <= 72) {
                    tx += 20;
                    ty += 16;
                    d = MathUtil.distance(ball.px, ball.py, tx, ty);
                    arcPeak = 32 + (this.startDistances[i] >> 2);
                }

                if(this.startDistances[i] == 0) {
                    this.startDistances[i] = d;
                    // Far throws move at 1230 and near ones at 820, so both take comparable time.
                    if(d > 72) {
                        this.animSpeeds[i] = 1230;
                    } else {
                        this.animSpeeds[i] = 820;
                    }
                }

                if(d > 2 && this.animTimers[i] == 0) {
                    int angle = MathUtil.angle(tx - ball.px, ty - ball.py);
                    // fixed-point radians (x1024) to degrees
                    int angDeg = angle * 180 / 3217;
                    ball.setFixedPosition(ball.fixX + ((MathUtil.cos(angDeg) * this.animSpeeds[i] >> 10) * deltaTicks >> 4), ball.fixY + ((MathUtil.sin(angDeg) * this.animSpeeds[i] >> 10) * deltaTicks >> 4));
                    if(ball.px > tx) {
                        this.arcHeights[i] = 0;
                        ball.setPixelPosition(tx, ty + this.arcHeights[i]);
                    }

                    // Arc height is sin(180 * d / start) scaled by arcPeak, zero at both ends and
                    // highest halfway. With start 100, arcPeak is 16 + 25 = 41, and at d = 50 the
                    // sine is 1024, giving 41 pixels.
                    this.arcHeights[i] = MathUtil.sin(d * 180 / this.startDistances[i]) * arcPeak >> 10;
                    // For this mode accelX holds a spin rate taken from the arc height and
                    // accumulates into phase, which picks the ball's drawn frame.
                    ball.accelX = this.arcHeights[i] << 2;
                    ball.phase += ball.accelX;
                    // A new animation id is drawn every flight tick; the one left at arrival picks
                    // the landing animation.
                    this.animIds[i] = MathUtil.random(4, 11);
                } else {
                    if(this.animTimers[i] == 0) {
                        this.arcHeights[i] = 0;
                        ball.setPixelPosition(tx, ty + this.arcHeights[i]);
                    }

                    // Only far throws play the landing animation, moving the ball along its part
                    // until the animation's duration; near throws skip straight to scoring.
                    if(this.animTimers[i] < this.backSprite.duration[this.animIds[i]] && this.startDistances[i] > 72) {
                        this.animTimers[i] += deltaTicks;
                        int[] frameOffset = this.backSprite.getPartPosition(this.animIds[i], this.backSprite.setTick(this.animIds[i], this.animTimers[i]), 1, 0);
                        ball.setPixelPosition(frameOffset[0] + 46 * (this.columnCols.length - 1), frameOffset[1]);
                    } else {
                        Input.vibrate(300);
                        // Each ball counts once because leaving mode 1 stops it reaching this
                        // branch again.
                        ++this.launchCount;
                        ball.mode = 0;
                        ball.velX = 512;
                        ball.velY = 5000;
                        ball.bounce = 512;
                    }
                }
                break;
            }
            case 2:
                Body ball = this.sprites[i];
                // Eases the ball halfway per tick toward 50 pixels (51200 in fixed point) above
                // the player, the same point the distance check below uses in whole pixels.
                ball.setFixedPosition(ball.fixX + (this.targetX - ball.fixX >> 1), ball.fixY + (this.targetY - 51200 - ball.fixY >> 1));
                if(MathUtil.distance(this.tileX, this.tileY - 50, ball.px, ball.py) < 2) {
                    this.sprites[i].mode = 3;
                }
                break;
            case 3:
                this.sprites[i].mode = 4;
                // Starts throw pose 14 with 17 queued, so paintExtra returns the player to pose 17
                // when the throw animation ends.
                this.setState(14, 17);
                break;
            case 4: {
                // The hand position comes from the current pose frame, which paintExtra updates;
                // the ball is eased halfway toward it each tick.
                int[] hand = this.frontSprite.getPartPosition(this.playerPose, this.poseFrame, 0, 0);
                int handX = this.targetX + (hand[0] << 10);
                int handY = this.targetY + (hand[1] << 10);
                Body held = this.sprites[i];
                held.setFixedPosition(held.fixX + (handX - held.fixX >> 1), held.fixY + (handY - held.fixY >> 1));
                if(this.poseFrame > 8) {
                    this.holdingBall = false;
                    this.sprites[i].mode = 1;
                }
                break;
            }
            default:
                break;
            }

            // A grounded ball more than four ball sizes behind the player loses the round; the
            // phase check stops this from firing twice.
            if(this.scenePhase != 1 && this.sprites[i].px < this.tileX - (this.spriteSize << 2) && this.sprites[i].grounded) {
                this.endRound(false);
                this.scenePhase = 1;
            }
        }

        // Gravity adds 105 per 16 ticks, and the fall step scales with screen height as movement
        // scales with width; landing clamps to groundY without zeroing the velocity.
        this.playerVelY += 105 * deltaTicks >> 4;
        int fallStep = this.playerVelY * Screen.height / 320;
        this.setPosition(this.targetX, this.targetY + (fallStep * deltaTicks >> 4));
        if(this.targetY > this.groundY) {
            this.setPosition(this.targetX, this.groundY);
        }

        switch(this.scenePhase) {
        case 0:
            int nearIndex;
            // Pickup needs a pickable ball within reach, the press, empty hands, and no throw in
            // progress; the ball stops being pickable once taken.
            if((nearIndex = this.findIdleSpriteNear(this.reach)) != -1 && Input.isPressed(16) && !this.holdingBall && this.playerPose != 14) {
                Input.vibrate(200);
                this.holdingBall = true;
                this.sprites[nearIndex].grounded = false;
                this.sprites[nearIndex].mode = 2;
            }

            // Flash highlights the player while a pickable ball is within twice the reach.
            if(this.findIdleSpriteNear(this.reach << 1) != -1) {
                this.startFlash(16, 10000, this.tileX, this.tileY, true);
            } else {
                this.startFlash(16, 10000, this.tileX, this.tileY, false);
                this.clearFlash();
            }

            // A free-flying current ball that passes the right edge is reset and put back at the
            // edge in mode 5.
            if(this.currentSprite.px > this.fieldWidth && this.currentSprite.mode != 5) {
                this.currentSprite.reset();
                this.currentSprite.setPixelPosition(this.fieldWidth, this.currentSprite.py);
                this.currentSprite.grounded = false;
                this.currentSprite.mode = 5;
            }

            this.spawnTimer -= deltaTicks;
            if(this.spawnTimer < 0) {
                this.spawnTimer = MathUtil.random(3200, 4000);
                ++this.spawnIndex;
                // Once the last slot is used no more balls spawn, though the timer keeps cycling.
                if(this.spawnIndex < this.sprites.length) {
                    this.currentSprite = this.sprites[this.spawnIndex];
                    this.animTimers[this.spawnIndex] = this.animSpeeds[this.spawnIndex] = this.animIds[this.spawnIndex] = this.startDistances[this.spawnIndex] = this.arcHeights[this.spawnIndex] = 0;
                    this.currentSprite.velX = -MathUtil.random(1500, 3300);
                    this.currentSprite.accelY = 200;
                    this.currentSprite.setPixelPosition(this.fieldWidth + MathUtil.random(0, Screen.marginX), MathUtil.random(0, Screen.height - Screen.marginY));
                    // Balls spawned high get a weaker upward kick than those spawned low.
                    if(this.currentSprite.py < Screen.centerY) {
                        this.currentSprite.velY = -MathUtil.random(3500, 4000);
                    } else {
                        this.currentSprite.velY = -MathUtil.random(5000, 6000);
                    }

                    this.currentSprite.bounce = 1024;
                    this.currentSprite.grounded = true;
                    this.currentSprite.bounded = false;
                    this.currentSprite.mode = 5;
                }
            }

            // Seven scored throws win; spawning uses seven slots, so every spawned ball must be
            // thrown.
            if(this.launchCount >= 7) {
                this.endRound(true);
                this.scenePhase = 1;
            }

            this.moveTo(this.tileX - this.cameraOffset, 128);
            break;
        case 1:
            if(this.roundWon) {
                this.moveTo(this.tileX - this.cameraOffset, 128);
            } else {
                // After a loss the camera slides so the player sits near the right of the screen.
                this.moveTo(this.tileX - (Screen.width - Screen.marginX), 64);
            }
        }

        for(int i = 0; i < this.sprites.length; ++i) {
            if(this.sprites[i].mode != 1) {
                // Drag-like accelX from horizontal speed for all balls except those in flight,
                // whose accelX holds the arc spin.
                this.sprites[i].accelX = this.sprites[i].velX >> 3;
            }
        }

        this.poseTime += deltaTicks;
        this.targetLevel = this.launchCount;
    }

    /**
     * Returns the first slot whose ball is pickable and strictly within range of the centre of the
     * player's frame 12 bounds, or -1; earlier slots win ties.
     */
    private int findIdleSpriteNear(int range) {
        int[] offset = this.frontSprite.getBounds(12, 0);
        int tx = this.tileX + offset[0];
        int ty = this.tileY + offset[1];
        // Moves from the bounds' corner to their centre by adding half the width and height.
        tx += offset[2] - offset[0] >> 1;
        ty += offset[3] - offset[1] >> 1;

        for(int i = 0; i < this.sprites.length; ++i) {
            if(this.sprites[i].grounded && MathUtil.distance(tx, ty, this.sprites[i].px, this.sprites[i].py) < range) {
                return i;
            }
        }

        return -1;
    }

    private void endRound(boolean won) {
        this.roundWon = won;
        MiniGame.setState(7);
        this.scenePhase = 1;
        this.holdingBall = false;

        for(int i = 0; i < this.sprites.length; ++i) {
            // A ball mid-handoff in mode 3 is stopped and dropped back to mode 5 so it isn't left
            // attached to the player.
            if(this.sprites[i].mode == 3) {
                this.sprites[i].velX = this.sprites[i].velY = 0;
                this.sprites[i].mode = 5;
            }
        }

        if(won) {
            // Win and loss each pick a random end pose from their own range: win from 5 upward,
            // loss from 9 upward.
            this.setTimer(SceneView.modeC, 16777215);
            this.setState(5 + MathUtil.random(0, 4), 0);
        } else {
            this.setTimer(SceneView.modeD, 16777215);
            this.setState(9 + MathUtil.random(0, 3), 0);
        }

    }

    public final void paintExtra(Graphics g) {
        // The pose frame is computed here and read by onAdvance's mode-4 hand-off, so throws
        // release in step with the drawn animation.
        this.poseFrame = this.frontSprite.setTick(this.playerPose, this.poseTime);
        // On the pose's last frame the queued pose, if any, takes over; a pending value of 0 means
        // none.
        if(this.poseFrame >= this.frontSprite.frameCount[this.playerPose] - 1 && this.pendingState != 0) {
            this.setState(this.pendingState, 0);
            this.poseFrame = 0;
        }

        // Free balls are drawn first so the target's back layer covers them.
        for(int i = 0; i < this.sprites.length; ++i) {
            if(this.sprites[i].mode == 5) {
                this.paintSprite(g, i);
            }
        }

        this.backSprite.draw(46 * (this.columnCols.length - 1), 0, 0, 0);
        // During the throw pose, balls being handled are drawn behind the player; otherwise in
        // front.
        if(this.playerPose == 14) {
            for(int i = 0; i < this.sprites.length; ++i) {
                if(this.sprites[i].mode != 5) {
                    this.paintSprite(g, i);
                }
            }

            this.paintBase(g);
        } else {
            this.paintBase(g);

            for(int i = 0; i < this.sprites.length; ++i) {
                if(this.sprites[i].mode != 5) {
                    this.paintSprite(g, i);
                }
            }
        }

        // The target's front layer goes last so it overlaps everything.
        this.backSprite.draw(46 * (this.columnCols.length - 1), 0, 2, 0);
    }

    private void paintBase(Graphics g) {
        SceneView.drawShadow(g, 13417335, this.tileX, this.groundY >> 10, this.reach >> 1, (this.groundY >> 10) - 46, this.groundY >> 10, this.tileY);
        this.frontSprite.drawFrame(this.tileX, this.tileY, this.playerPose, this.poseFrame, 0);
    }

    private void paintSprite(Graphics g, int i) {
        SceneView.drawShadow(g, 13417335, this.sprites[i].px + (this.spriteSize >> 1), this.groundY >> 10, this.spriteSize, (this.groundY >> 10) - 46, this.groundY >> 10, this.sprites[i].py);
        // The arc height lifts the ball above its track while its shadow stays on the ground; the
        // frame cycles through 20 steps of phase.
        this.backSprite.draw(this.sprites[i].px, this.sprites[i].py - this.arcHeights[i], 3, (this.sprites[i].phase >> 11) % 20);
    }

    /**
     * Only a real pose change resets poseTime and the queued pose, so calling this every tick with
     * the same pose doesn't restart its animation.
     */
    private void setState(int state, int pending) {
        if(this.playerPose != state) {
            this.pendingState = pending;
            this.playerPose = state;
            this.poseTime = 0;
        }
    }
}
