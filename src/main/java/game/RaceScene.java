/*
 * Runs a throwing event: the player runs toward a target sprite, stops two swinging meters with
 * key 16, one setting throw power and one the launch angle, then releases the ball and judges
 * where it reaches the target. scenePhase drives the flow (0 power, 2 angle, 3 wind-up, 4 flight,
 * 5 scored, 6 ball falling after a miss or bounce, 7 camera pan back), while anim.phase changes
 * behaviour only at launch. Positions and speeds are fixed point with 10 fraction bits, and both
 * meters live in physicsState, which drawMeter reads. initLayout must run before onAdvance or
 * drawMeter, since it allocates physicsState.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class RaceScene extends SceneView {
    /**
     * Height of the player's first frame; before launch the camera keeps this much room above the
     * player.
     */
    private int playerHeight;

    /**
     * 0 until chosen, then 10 to 80; a non-zero value stops the angle meter.
     */
    private int aimAngle;

    private int floorY;

    /**
     * Player x where the run ends: past it with no power chosen the round is lost, and in phase 2
     * it starts the wind-up.
     */
    private int stopX;

    /**
     * x of the target sprite at the right end of the field.
     */
    private int finishX;

    /**
     * Player x up to which the power meter accepts input; passing it in phase 2 starts slow
     * motion.
     */
    private int slowdownX;

    private int halfPlayerWidth;

    private boolean ballLanded;

    private boolean ballVisible;

    /**
     * Camera x when phase 7 began; the pan changes mode halfway back from it.
     */
    private int panStartX = 0;

    /**
     * 0 until chosen; the power press sets it to 7300 to 10652.
     */
    private int throwPower;

    /**
     * Countdown in tick units, set to 900 when the ball scores or first nears the floor.
     */
    private int phaseTimer;

    /**
     * Two meters of seven ints each: value (0 to 102400, i.e. 0 to 100 shifted by 10), direction,
     * speed, active flag, visible flag and two colors. Meter 0 is power, meter 1 is angle.
     */
    private int[] physicsState;

    /**
     * When true the ball is drawn over the player instead of behind.
     */
    private boolean ballInFront;

    /**
     * Baseline of the target sprite, 21 pixels above the screen bottom.
     */
    private int groundY;


    public final int[][] sceneTable = new int[][]{{9, 0}, {3, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {0, 0}, {11, 0}};


    public RaceScene() {
        eventSlot = 4;
        // One entry per 46-pixel column; 39 columns make the field 1794 pixels wide.
        columnCols = new int[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1,
                0, 0, 1, 0, 0, 2};
        columnKinds = new int[]{0, 0, 0, 3, 4, 5, 0, 0, 0, 1, 1, 1, 0, 0, 0, 3, 4, 5, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 3, 4, 5,
                1, 1, 1, 6, 7, 8};
        titleId = 34;
        updateHelpText();
        scrolling = false;
        fieldWidth = columnCols.length * 46;
        charPages = new int[]{2};
        label = "CAFO";
    }

    /**
     * The help text for the chosen controls.
     */
    public final void updateHelpText() {
        helpId = SceneView.useAccel ? 105 : 115;
    }

    /**
     * Initialize the race scene layout and animation parameters.
     */
    public final void initLayout() {
        backSprite = MiniGame.preloader.sprites[9][0];
        frontSprite = MiniGame.charImages[0];
        floorY = Screen.height - (backSprite.partHeight[0] >> 1);
        moveTo(0, 1024);

        anim.height = backSprite.partWidth[18];
        anim.width = backSprite.partHeight[18];
        enterPhase(2);
        anim.setBounds(-100, -100, 16777215, floorY);
        anim.setHitbox(-anim.width / 2, -anim.height / 2, anim.width / 2, anim.height / 2);
        // Ball starts at x 598 (598 << 10) and the player at x -46 (targetX -47104).
        anim.fixX = 612352;

        // Fixed-point y that rests the ball's centre half its height above floorY.
        anim.fixY = floorY - (anim.height >> 1) << 10;
        anim.accelX = 0;
        anim.syncPixels();
        anim.bounce = 850;
        anim.grounded = true;
        targetX = -47104;
        targetY = floorY << 10;
        syncPosition();
        // Run speed; targetX grows by playerVelX * tick >> 4 each tick.
        playerVelX = 3000;
        playerVelY = 0;
        poseTime = 0;
        playerPose = 0;
        int[] frameBounds = frontSprite.getBounds(0, 0);
        playerHeight = frameBounds[3] - frameBounds[1];
        halfPlayerWidth = frameBounds[2] - frameBounds[0] >> 1;
        throwPower = 0;
        aimAngle = 0;
        ballVisible = true;
        phaseTimer = 0;
        ballInFront = false;
        // Fresh meters each round; startMeter(0) runs on the first phase-0 tick because slot 4 is
        // still 0.
        physicsState = new int[14];
        meterVisible = true;
        ballLanded = false;
        // The power window closes a column plus one and a half ball widths before the ball, and
        // the run stops one and a half ball widths before it.
        slowdownX = anim.px - 46 - anim.width - 23;
        stopX = anim.px - anim.width - (anim.width >> 1);
        finishX = columnCols.length * 46;
        groundY = Screen.height - 21;
        frameBounds = frontSprite.getBounds(0, 0);
        playerHeight = frameBounds[3] - frameBounds[1];
        startFlashDuration = 2000;
        super.initLayout();
    }

    /**
     * Starts meter i at MathUtil.random(10, 90) shifted by 10, moving in a random direction at
     * speed 80 << 10, with its active and visible flags set.
     */
    private void startMeter(int i) {
        physicsState[i * 7] = MathUtil.random(10, 90) << 10;
        physicsState[i * 7 + 1] = (MathUtil.random(0, 2) == 0) ? -1 : 1;
        physicsState[i * 7 + 4] = 1;
        physicsState[i * 7 + 3] = 1;
        physicsState[i * 7 + 2] = 81920;
        physicsState[i * 7 + 5] = 16121916;
        physicsState[i * 7 + 6] = 10420262;
    }

    /**
     * Only phase 6 launches: velocity is throwPower split along aimAngle by MathUtil.cos and sin
     * with a right shift of 10, gravity accelY becomes 100 and sound 5 is queued; other phases
     * only set anim.phase.
     */
    private void enterPhase(int phase) {
        switch (phase) {
            case 6:
                anim.velX = MathUtil.cos(aimAngle) * throwPower >> 10;
                anim.velY = MathUtil.sin(aimAngle) * throwPower >> 10;
                anim.accelY = 100;
                SoundManager.queue(5, false);
                break;
        }

        anim.phase = phase;
    }

    /**
     * Side effects on entering a scenePhase: 2 starts the angle meter, 3 the wind-up pose, 6 calls
     * miss, and 7 records the camera x for the pan.
     */
    private void setPhase(int phase) {
        switch (phase) {
            case 2:
                startMeter(1);
                break;
            case 3:
                setPose(2);
                break;
            case 6:
                miss();
                break;
            case 7:
                panStartX = scrollX;
                break;
        }

        scenePhase = phase;
    }

    /**
     * Draw the track lines, the ball and the player.
     */
    public final void paintExtra(Graphics g) {
        int frame = frontSprite.setTick(playerPose, poseTime);
        int i = tileX + frontSprite.frameX[playerPose][frame][0];
        // Drawing order sets depth: shadows, target part 4, the ball if behind, the player, part 5
        // at the field end, then the ball if in front.
        drawShadow(g, 5031235, anim.px, floorY, anim.width, 84, floorY, anim.py);
        drawShadow(g, 5031235, i, floorY, halfPlayerWidth, floorY - 42, floorY, floorY);
        backSprite.draw(finishX, groundY, 4, 0);
        if (ballVisible && !ballInFront) {
            backSprite.draw(anim.px, anim.py, 0, backSprite.setTick(0, anim.accelX));
        }

        frontSprite.drawFrame(tileX, tileY, playerPose, frame, 0);
        backSprite.draw(columnCols.length * 46, Screen.height - 21, 5, 0);
        if (ballVisible && ballInFront) {
            backSprite.draw(anim.px, anim.py, 0, backSprite.setTick(0, anim.accelX));
        }

    }

    /**
     * Advance the scene by one tick: slow motion, ball physics, phase logic and camera.
     */
    public final void onAdvance(int tick) {
        // dt keeps the real tick for the meters, so they swing at full speed during slow motion.
        int dt = tick;
        // Slow motion while elapsed counts down from 4000: it drops by at least tick per call, and
        // the scaled tick is tick * (4000 - elapsed) / 4000, never under tick / 8. With elapsed
        // 4000 and tick 50, elapsed becomes 3950 and the tick 6; with elapsed 100, elapsed becomes
        // 50 and the tick 49.
        if (elapsed > 0) {
            int step;
            if ((step = 4000 - elapsed >> 7) < tick) {
                step = tick;
            }

            elapsed -= step;
            int scaled;
            if ((scaled = tick * (4000 - elapsed) / 4000) < tick >> 3) {
                scaled = tick >> 3;
            }
            tick = scaled;
        }

        targetX += playerVelX * tick >> 4;
        targetY += playerVelY * tick >> 4;
        syncPosition();

        anim.fixX += anim.velX * tick >> 4;
        anim.fixY += anim.velY * tick >> 4;
        anim.syncPixels();
        // accelX accumulates horizontal travel and serves as the ball sprite's animation tick in
        // paintExtra.
        anim.accelX += Math.abs(anim.velX) * tick >> 12;
        anim.step(tick);

        switch (scenePhase) {
            case 0:
                // Meter 0 starts on first use, and its speed keeps rising while no power is
                // chosen.
                if (physicsState[4] == 0) {
                    startMeter(0);
                }
                if (throwPower == 0) {
                    physicsState[2] += tick * 700 >> 4;
                }

                if (throwPower == 0 && tileX < slowdownX) {
                    stepMeter(0, dt);
                    if (throwPower == 0 && Input.isPressed(16)) {
                        // Power is value * 2000 / 87040, less 1000 below 61440, plus 8300. A value
                        // of 87040 gives 10300, 40960 gives 8241, and 102400 gives 10652.
                        int i = (physicsState[0] * 2000) / 87040;

                        if (physicsState[0] < 61440) {
                            i -= 1000;
                        }

                        throwPower = 8300 + i;
                    }
                } else if (throwPower == 0) {
                    // Running past stopX with no power chosen loses the round.
                    if (playerVelX > 0 && tileX > stopX) {
                        playerVelX = 0;
                        roundWon = false;
                        Input.blockKeys(500);
                        setPose(3);
                        setTimer(SceneView.modeD, 16777215);
                        MiniGame.setState(7);
                        ballInFront = true;
                    }
                } else {
                    setPhase(2);
                }
                break;
            case 2:
                if (elapsed == 0 && tileX > slowdownX) {
                    elapsed = 4000;
                }

                physicsState[9] += tick * 700 >> 4;
                if (tileX < stopX) {
                    if (aimAngle == 0) {
                        stepMeter(1, dt);
                        if (Input.isPressed(16)) {
                            int i;
                            // Angle is the value scaled to 0..80 plus 6, clamped to 10..80; a
                            // value of 51200 gives 46.
                            if ((i = physicsState[7] * 80 / 102400 + 6) < 10) {
                                i = 10;
                            }

                            if (i > 80) {
                                i = 80;
                            }

                            aimAngle = i;
                        }
                    }
                } else {
                    setPhase(3);
                }
                break;
            case 3:
                playerVelX = 0;
                // Launches once two thirds of the wind-up pose have played.
                if (poseTime > 2 * frontSprite.duration[playerPose] / 3) {
                    meterVisible = false;
                    Input.blockKeys(500);
                    enterPhase(6);
                    setPhase(4);
                }
                break;
            case 4:
                moveTo(anim.px - Screen.scrollLead, 1024);
                // The ball has reached the target's front edge, and its height picks the outcome:
                // above the screen top misses, above frameY[4][0][1] scores, down to
                // frameY[4][0][2] bounces, and lower misses.
                if (anim.px + (anim.height >> 2) > finishX + backSprite.frameX[4][0][0] - anim.width) {
                    elapsed = 4000;
                    if (anim.py < -(anim.height >> 1)) {
                        setPhase(6);
                    } else if (anim.py < groundY + backSprite.frameY[4][0][1]) {
                        setTimer(SceneView.modeC, 16777215);
                        roundWon = true;
                        elapsed = 4000;
                        MiniGame.setState(7);
                        setPhase(5);
                        phaseTimer = 900;
                    } else if (anim.py < groundY + backSprite.frameY[4][0][2]) {
                        // The upper third of the bounce band sends the ball back up, and the rest
                        // keeps it falling; both reverse x at an eighth of the speed.
                        if (anim.py < groundY + backSprite.frameY[4][0][2] - 2 * (backSprite.frameY[4][0][2] - backSprite.frameY[4][0][1]) / 3) {
                            anim.velX = -(anim.velX >> 3);
                            anim.velY = -(anim.velY >> 1);
                        } else {
                            anim.velX = -(anim.velX >> 3);
                            anim.velY = anim.velY >> 1;
                        }

                        setPhase(6);
                        elapsed = 4000;
                    } else {
                        miss();
                        setPhase(7);
                    }
                } else if (anim.px + (anim.height >> 2) > 736 && anim.py > floorY - anim.height) {
                    // A ball past x 736 that is within one height of the floor misses and is drawn
                    // in front of the player.
                    miss();
                    setPhase(6);
                    ballInFront = true;
                }
                break;
            case 5:
                // Keeps the scored ball from sinking below the target's upper edge by reflecting
                // its vertical speed.
                if (anim.py > groundY + backSprite.frameY[4][0][1]) {
                    anim.py = groundY + backSprite.frameY[4][0][1];
                    anim.fixY = anim.py << 10;
                    anim.velY = -anim.velY;
                }

                // When the 900 countdown runs out the ball hides, the player moves just left of
                // the view and a result pose from 18 up is set.
                if (phaseTimer < 0) {
                    anim.velX = 0;
                    anim.velY = 0;
                    ballVisible = false;
                    tileX = scrollX - Screen.width;
                    targetX = tileX << 10;
                    setPose(18 + MathUtil.random(0, 2));
                    setPhase(7);
                }
                phaseTimer -= tick;
                break;
            case 6:
                // The first time the falling ball nears the floor a 900 countdown starts; phase 7
                // follows when it runs out or the ball leaves the right of the view.
                if (phaseTimer == 0 && anim.py > floorY - (anim.height >> 1) - (anim.height >> 2)) {
                    ballLanded = true;
                    phaseTimer = 900;
                }

                if (ballLanded && phaseTimer < 0 || anim.px - Screen.width > scrollX) {
                    setPhase(7);
                }

                if (phaseTimer > 0) {
                    phaseTimer -= tick;
                }
                break;
            case 7:
                // Pans back to the player, passing 1030 as moveTo's second argument for the first
                // half of the distance from panStartX and 1024 after that.
                if (scrollX > tileX + (panStartX - tileX >> 1)) {
                    moveTo(tileX, 1030);
                } else if (scrollX > tileX - Screen.scrollLead) {
                    moveTo(tileX - Screen.scrollLead, 1030);
                } else {
                    moveTo(tileX - Screen.scrollLead, 1024);
                }
                break;
        }

        // Before launch the camera follows the player vertically, and horizontally until the view
        // is within 23 pixels of the field's end.
        if (scenePhase < 4) {
            if (tileY - playerHeight < scrollY || scrollY != 0) {
                snapY(tileY - playerHeight, 1024);
            }

            if (targetX > 0 && tileX + Screen.width < columnCols.length * 46 - 23) {
                moveTo(tileX - Screen.leftInset, 1024);
            }
        }

        poseTime += tick;
    }

    /**
     * Shared loss path: moves the player just left of the view, picks a pose from 20 up, marks the
     * round lost, starts slow motion and switches MiniGame to state 7.
     */
    private void miss() {
        tileX = scrollX - Screen.width;
        targetX = tileX << 10;
        setPose(20 + MathUtil.random(0, 2));
        roundWon = false;
        elapsed = 4000;
        setTimer(SceneView.modeD, 16777215);
        MiniGame.setState(7);
    }

    /**
     * Swing a meter value back and forth and pick its colors.
     */
    private void stepMeter(int idx, int tick) {
        // Each meter owns seven consecutive slots; one whose active slot is 0 is left alone.
        idx *= 7;
        if (physicsState[idx + 3] == 0) {
            return;
        }

        if (physicsState[idx + 1] > 0) {
            // Moves by tick * speed >> 10 and reflects off 102400: 102000 plus 1000 becomes
            // 101800, heading down; below 0 the sign flips and it heads up.
            physicsState[idx] += tick * (physicsState[idx + 2] >> 10);
            if (physicsState[idx] > 102400) {
                physicsState[idx] = 102400 - (physicsState[idx] - 102400);
                physicsState[idx + 1] = -1;
            }
        } else if (physicsState[idx + 1] < 0) {
            physicsState[idx] -= tick * (physicsState[idx + 2] >> 10);
            if (physicsState[idx] < 0) {
                physicsState[idx] = -physicsState[idx];
                physicsState[idx + 1] = 1;
            }
        }

        // Colors follow physicsState[0]'s band: up to 61440, up to 87040, or above, the same bands
        // that shape throwPower.
        if (physicsState[0] <= 87040) {
            if (physicsState[0] <= 61440) {
                physicsState[idx + 5] = 16776960;
                physicsState[idx + 6] = 8421376;
            } else {
                physicsState[idx + 5] = 32768;
                physicsState[idx + 6] = 16384;
            }
        } else {
            physicsState[idx + 5] = 16711680;
            physicsState[idx + 6] = 8388608;
        }


    }

    /**
     * Restarts the animation from frame 0 of the new pose.
     */
    private void setPose(int pose) {
        playerPose = pose;
        poseFrame = 0;
        poseTime = 0;
    }

    /**
     * Draw the power and angle meters.
     */
    public final void drawMeter(Graphics g) {
        // Sizes scale by Screen.scale / 240, and w centres the 100-unit bar, a 13-pixel gap and
        // sprite part 27.
        int i = 100 * Screen.scale / 240;
        int w = Screen.width - i - 13 - MainMenu.spriteSheet.partWidth[27] >> 1;
        i = 85 * Screen.scale / 240;
        int j = 60 * Screen.scale / 240;
        // Meter 0's visible flag; the marks at 85 and 60 scaled units line up with the 87040 and
        // 61440 color bands on the 100-unit bar.
        if ((physicsState[4] & 1) != 0) {
            int x = MainMenu.spriteSheet.partWidth[27] + w;
            int y = Screen.height - (Screen.barHeight >> 1);
            drawVertical(g, 1, x, y, physicsState[0] >> 10, 100, physicsState[6], physicsState[5], 16711680);
            g.setColor(1605880);
            g.drawRect(x + i, y, 1, SceneView.meterBoxSize - 1);
            g.drawRect(x + j, y, 1, SceneView.meterBoxSize - 1);
            MainMenu.spriteSheet.onAnimate(x - MainMenu.spriteSheet.partWidth[26] + i, y - MainMenu.spriteSheet.partHeight[26], 26);
        }

        if ((physicsState[11] & 1) != 0) {
            // Angle dial: (value >> 10) * 3 / 100 picks sprite part 38 to 41, and (value >> 10) *
            // 9 / 10, 0 to 90, places the needle's end through MathUtil.cos and sin.
            i = (physicsState[7] >> 10) * 3 / 100;
            j = (physicsState[7] >> 10) * 9 / 10;
            int x = MathUtil.cos(j) * MainMenu.spriteSheet.partWidth[27] >> 10;
            int y = MathUtil.sin(j) * MainMenu.spriteSheet.partWidth[27] >> 10;
            MainMenu.spriteSheet.onAnimate(0, Screen.height, 27);
            MainMenu.spriteSheet.onAnimate(x, Screen.height - y, i + 38);
        }


    }
}
