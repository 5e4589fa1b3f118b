/*
 * Runs one side-scrolling minigame round. A runner crosses a 50-column field, rides a sine wave
 * while the player steers by keys or tilt, then releases a flying sprite (anim) toward the goal at
 * finishX while a leader figure races to the same goal. Positions and velocities are fixed point,
 * scaled by 1024, with pixel copies obtained by >> 10. Each onAdvance tick steps three linked
 * state machines in order: runPhase moves the runner, leaderState moves the leader, and scenePhase
 * (changed only through setState) drives the camera and decides the outcome. paintExtra then draws
 * from that shared state. initLayout assigns frontSprite and backSprite, which onAdvance and
 * paintExtra both dereference, so it must run before them.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class RunnerScreen extends SceneView {

    /**
     * Bounce band for runPhase 6: with 42, the runner reverses between Screen.height - 42 and
     * Screen.height.
     */
    private int wobbleOffset;
    /**
     * Countdown during the wave ride; each time it runs out, playerVelX loses 1024 and the
     * countdown restarts at 300.
     */
    private int slowdownTimer;
    /**
     * Runner motion phase: 0 approach, 1 wave ride, 2 and 5 after launch, 3 settling at finishX, 4
     * ending pose, 6 vertical bounce, 7 recoil after the leader catches up.
     */
    private int runPhase;
    /**
     * Amount added to waveAngle per tick, scaled by dt. Steering with the wave raises it, steering
     * against it lowers it, and it is halved on every tick spent in scenePhase 1.
     */
    private int waveSpeed = 3500;
    private int waveAngle = 184320 - waveSpeed;
    /**
     * Horizontal shift of sprite part 4 from its layout-time position, applied to the runner's
     * shadow in paintExtra.
     */
    private int gaugeOffset;
    /**
     * Part 4's x in frame 0 of the pose current when initLayout runs; gaugeOffset is measured
     * against it.
     */
    private int baseOffset;
    private int leaderFixX;
    private int leaderFixY;
    private int leaderX;
    private int leaderPose;
    private int leaderFrame;
    private int leaderTime;
    private int leaderVelX;
    // set after a speed change; cleared when the wave changes direction
    private boolean bounced = false;
    // previous tick's wave delta; a sign change re-arms the one-shot speed change
    private int prevDrop;
    /**
     * Tilt reading captured on entering the wave ride and subtracted afterwards, so the holding
     * angle at that moment counts as level.
     */
    private int tiltOffset;
    /**
     * Leader routine: 0 waiting, 1 and 3 pursuing, 2 parked at finishX - 23, 4 recoiling after
     * catching the runner.
     */
    private int leaderState;
    // facing: 1 toward the goal, 3 turned back
    private int turning;
    // a shot may be taken now
    private boolean shootShown;
    public int[][] sceneTable = {{0, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {6, 0}, {11, 0}, {12, 0}};
    /**
     * Pixel x positions decoded from column markers; each column is 46 px wide, and the + 23
     * variants are column centres.
     */
    private static int startX, checkStartX, finishX, checkFinishX, endX;
    /**
     * Length of the slow motion that setState(1) loads into elapsed.
     */
    private static int slowMotionTime;
    static {
        slowMotionTime = 3000;
    }

    public RunnerScreen() {
        eventSlot = 8;

        // Per-column codes: 20 and 10 are flags added on top of a base code. In the constructor
        // loop, 26 at index 40 sets checkStartX = 1840 and leaves 6, so endX = 1863. 12 at index
        // 42 sets startX = 1932. 5 at index 44 gives finishX = 2047, and 1 at index 4 gives
        // checkFinishX = 207.
        columnCols = new int[]{0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 0, 2, 0, 0, 2, 0, 0, 2, 3, 4, 26, 0, 12, 0, 5, 0, 0, 2, 0, 0};
        columnKinds = new int[]{1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 6, 7, 8, 1, 1, 1, 0, 0, 0, 3, 4, 5, 0, 0, 0, 1, 1, 1, 6, 7, 8, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0};

        // Strip the flags before testing the base code, so a flagged column still reports its own
        // marker. The end marker 6 is cleared to 0 once read.
        for (int i = 0; i < columnCols.length; i++) {
            if (columnCols[i] >= 20) {
                columnCols[i] -= 20;
                checkStartX = i * 46;
            }
            if (columnCols[i] >= 10) {
                columnCols[i] -= 10;
                startX = i * 46;
            }
            if (columnCols[i] == 5) {
                finishX = i * 46 + 23;
            } else if (columnCols[i] == 1) {
                checkFinishX = i * 46 + 23;
            } else if (columnCols[i] == 6) {
                endX = i * 46 + 23;
                columnCols[i] = 0;
            }
        }
        setState(0);
        targetX = -92 * 1024;
        targetY = (Screen.height - 21) * 1024;
        // Velocities are applied as (vel >> 10) * dt. Here dt = 20 adds 3200 to targetX, which is
        // 3.125 px.
        playerVelX = 160 * 1024;
        playerVelY = 0;
        turning = 1;
        syncPosition();
        leaderFixX = startX * 1024;
        leaderFixY = (Screen.height - 21) * 1024;
        leaderPose = 4;
        leaderState = 0;
        leaderX = leaderFixX >> 10;
        // 50 columns of 46 px give a 2300 px field.
        fieldWidth = columnCols.length * 46;

        moveTo(-92, 1024);
        scrolling = true;

        // The flying sprite waits on the ground at checkFinishX, motionless, until the wave ride
        // picks it up.
        wobbleOffset = 42;
        anim.fixX = checkFinishX * 1024;
        anim.fixY = (Screen.height - 21) * 1024;
        anim.velX = 0;
        anim.velY = 0;
        anim.syncPixels();
        configureTween(1, Screen.centerX - 27, Screen.height - SceneView.meterBoxSize - SceneView.meterBoxSize / 6, 100 - 100 / (SceneView.useAccel ? 6 : 4), 0, 10);

        colorA = 0xff0000;
        colorB = 0xffff00;
        colorC = 0x00ff00;
        meterVisible = false;
        elapsed = 0;
        titleId = 74;
        updateHelpText();

        showTimer = true;
        charPages = new int[]{1};
        label = "CHOK";
    }


    // value depends on the control mode
    public final void updateHelpText() {
        helpId = useAccel ? 108 : 117;
    }

    // wire up the spawner and sprite ids once the layout is ready
    public final void initLayout() {
        backSprite = MiniGame.preloader.sprites[6][0];
        frontSprite = MiniGame.charImages[0];
        // Reads frontSprite, so it must follow the assignment above.
        baseOffset = frontSprite.frameX[playerPose][0][4];
        startFlashDuration = 2000;
        super.initLayout();
    }

    // switch the runner into a new routine
    private void setState(int newState) {
        // Every case except the default changes more state than the pose. The new phase is stored
        // only after the switch.
        switch (newState) {
            case 0:
                setPose(0);
                break;
            case 1:
                anim.velX = playerVelX;
                setPose(1);
                // Starts the slow-motion ramp that onAdvance consumes.
                elapsed = slowMotionTime;
                break;
            case 2:
                Input.vibrate(500);
                // Releases the flying sprite at 120% of the runner's speed. Without ready the
                // round is already lost.
                anim.velX = playerVelX * 120 / 100;
                if (!ready) {
                    roundWon = false;
                }
                done = true;
                // A winning launch sends the runner to the damped glide of runPhase 5 when
                // MathUtil.random(0, 2) is nonzero. Otherwise it jumps upward in runPhase 2.
                if (MathUtil.random(0, 2) != 0 && roundWon) {
                    runPhase = 5;
                    break;
                }
                runPhase = 2;
                playerVelY = -26880;
                break;
            // Reached when the runner passes endX without launching: the runner bounces in place
            // and the leader resumes pursuit.
            case 3:
                done = true;
                runPhase = 6;
                leaderState = 3;
                break;
            case 4:
                // Picks the result timer from roundWon, then switches the game state.
                if (roundWon) {
                    super.setTimer(SceneView.modeC, 16777215);
                } else {
                    super.setTimer(SceneView.modeD, 16777215);
                }
                MiniGame.setState(7);
                break;
            default:
                break;
        }
        this.scenePhase = newState;
    }

    // advance the runner, the leader and the flying sprite by one tick
    public final void onAdvance(int dt) {
        // Subtraction binds tighter than >>, so decay is (slowMotionTime - elapsed) >> 7, at least
        // dt. With elapsed just set to 3000 and dt = 20, elapsed becomes 2980 and dt shrinks to
        // its floor of 2. At elapsed 1000, decay is still 20 and dt becomes 13. The ramp ends once
        // elapsed is no longer positive.
        if (elapsed > 0) {
            // slow motion that ramps back up to full speed as the counter runs out
            int decay = slowMotionTime - elapsed >> 7;
            if (decay < dt) {
                decay = dt;
            }
            elapsed -= decay;
            int reduced = dt * (slowMotionTime - elapsed) / slowMotionTime;
            if (reduced < dt >> 3) {
                reduced = dt >> 3;
            }
            dt = reduced;
        }
        // tilt stays null without accelerometer control; every read below is guarded by useAccel.
        int[] tilt = null;
        if (useAccel) {
            tilt = ScratchBuffers.scratch;
        }
        // The low 10 bits of the velocity are dropped before scaling by dt.
        targetX += (playerVelX >> 10) * dt;
        targetY += (playerVelY >> 10) * dt;
        poseTime += dt;
        switch (runPhase) {
            case 0:
                // The wave ride starts once the runner passes 30 px before checkFinishX.
                if (tileX > checkFinishX - 30) {
                    playerVelY = 26880;
                    runPhase = 1;
                    if (useAccel) {
                        tiltOffset = tilt[1];
                    }
                    meterVisible = true;
                }
                gaugeOffset = frontSprite.getPartPosition(playerPose, poseFrame, 4, 0)[0] - baseOffset;
                break;
            case 1:
                if (useAccel) {
                    // Rewrites the shared scratch reading in place, relative to the calibration.
                    tilt[1] -= tiltOffset;
                }
                slowdownTimer -= dt;
                if (slowdownTimer <= 0) {
                    playerVelX -= 1024;
                    slowdownTimer = 300;
                }
                boolean steer = false;
                boolean withWave = false;
                // As with decay, precedence makes these (waveSpeed * dt) >> 4 and (waveAngle -
                // waveSpeed) >> 10. dropDelta is the slope against a sample one waveSpeed back,
                // not against last tick's angle.
                waveAngle += waveSpeed * dt >> 4;
                int dropNow = MathUtil.sin(waveAngle >> 10) << 4;
                int dropDelta = dropNow - (MathUtil.sin(waveAngle - waveSpeed >> 10) << 4);
                if (prevDrop < 0 && dropDelta >= 0 ||
                        prevDrop > 0 && dropDelta <= 0) {
                    bounced = false;
                }
                prevDrop = dropDelta;
                if (!useAccel) {
                    // Key code 1 steers while tileX > 0 and goes with the wave when the slope is
                    // falling or flat. Key code 4 steers while within fieldWidth and goes with a
                    // rising or flat slope.
                    if (Input.isKeyDown(1) && tileX > 0) {
                        steer = true;
                        withWave = dropDelta <= 0;
                    } else if (Input.isKeyDown(4) && tileX <= fieldWidth) {
                        steer = true;
                        withWave = dropDelta >= 0;
                    }
                }
                if (scenePhase == 1) {
                    waveSpeed >>= 1;
                }

                targetY = (Screen.height - 21) * 1024 + dropNow;// ride the wave above the ground line

                if (!useAccel) {
                    if (steer) {
                        if (withWave && !bounced) {
                            // Same speed figure that updateValue receives. At 160 px units it is
                            // 97 * 160 / 266 - 11 = 47, under 100, so a boost is allowed.
                            // waveSpeed then grows by 135/128, for example 3500 to 3691. bounced
                            // limits this to once per slope direction.
                            if (97 * (playerVelX >> 10) / 266 - 11 < 100) {
                                playerVelX += 35498;
                                waveSpeed = waveSpeed * 135 >> 7;
                                setTimer(SceneView.modeB, 1000);
                                bounced = true;
                            }
                        } else if (97 * (playerVelX >> 10) / 266 - 11 > 0 && waveSpeed > 2100) {
                            playerVelX -= 5460;
                            waveSpeed = waveSpeed * 125 >> 7;
                            setTimer(modeA, 16777215);
                            bounced = true;
                        }
                    }
                } else if (tilt[1] / 10 < -17) {
                    if (tileX > 0) {
                        playerVelX += 1638;
                        waveSpeed = waveSpeed * 1009 / 1000;
                    } else {
                        playerVelX -= 3276;
                        waveSpeed = waveSpeed * 995 / 1000;
                    }
                } else if (tilt[1] / 10 > 17) {
                    if (tileX <= fieldWidth) {
                        playerVelX += 1638;
                        waveSpeed = waveSpeed * 1009 / 1000;
                    } else {
                        playerVelX -= 3276;
                        waveSpeed = waveSpeed * 995 / 1000;
                    }
                }

                gaugeOffset = frontSprite.getPartPosition(playerPose, poseFrame, 4, 0)[0] - baseOffset;
                // Until a boost lands, a cue flash is shown. ready takes precedence, then a rising
                // slope, and otherwise a cue 20 px higher. After a boost the flash is cleared.
                if (!bounced) {
                    if (ready) {
                        startFlash(8192, 1000, tileX + (heightPx >> 1), Screen.height - 21, false);
                        break;
                    }
                    if (dropDelta > 0) {
                        startFlash(65536, 1000, tileX + (heightPx >> 1), Screen.height - 21, false);
                        break;
                    }
                    startFlash(1024, 1000, tileX + (heightPx >> 1), Screen.height - 21 - 20, false);
                    break;
                }
                clearFlash();
                break;
            case 2:
                // Keeps the launched runner between 42 px above the bottom and the bottom itself,
                // stopping vertical motion at either limit.
                if (tileY < Screen.height - 21 - 21) {
                    playerVelY = 0;
                    targetY = (Screen.height - 21 - 21) * 1024;
                } else if (tileY > Screen.height) {
                    playerVelY = 0;
                    targetY = Screen.height * 1024;
                }
                syncPosition();
                if (tileX > fieldWidth) {
                    runPhase = 3;
                }
                break;
            case 3:
                syncPosition();
                playerVelY = 266112;
                int part[] = backSprite.getBounds(3, 0);
                if (tileY > Screen.height + (part[3] >> 1)) {
                    targetY = (Screen.height + (part[3] >> 1)) * 1024;
                }
                // Faces the runner toward finishX. Within one column it switches to pose 2.
                turning = (tileX < finishX) ? 1 : 3;
                int distance = Math.abs(tileX - finishX);
                if (distance < 46)
                    setPose(2);

                // Eases a tenth of the remaining gap each tick; 100 px away moves 10 px.
                tileX -= (tileX - finishX) / 10;
                targetX = tileX * 1024;
                playerVelX = 0;
                if (playerPose == 2) {
                    if (playerVelX == 0 && frontSprite.duration[playerPose] < poseTime) {
                        // Once pose 2 has played through, picks a random ending pose from a range
                        // chosen by roundWon.
                        if (roundWon) {
                            setPose(MathUtil.random(6, 10));
                        } else {
                            setPose(MathUtil.random(10, 14));
                        }
                        runPhase = 4;
                        playerVelX = 0;
                        playerVelY = 0;
                    }
                } else {
                    // Walk speed toward finishX: 15 units when three or more columns (138 px)
                    // away, 10 when closer.
                    playerVelX = 16384 * (turning != 3 ? ((distance < 138) ? 10 : 15) : ((distance < 138) ? -10 : -15));
                }
                syncPosition();
                break;
            case 5:
                if (tileY < Screen.height - 21 - 21) {
                    targetY = (Screen.height - 21 - 21) * 1024;
                } else if (tileY > Screen.height) {
                    targetY = Screen.height * 1024;
                }
                syncPosition();
                // The figure 90/105 keeps about 86% per tick. After 3000 units of pose time the
                // runner walks to the finish.
                playerVelX = playerVelX * 90 / 105;// damp horizontal velocity after the fall launch
                if (poseTime > 3000) {
                    runPhase = 3;
                    setPose(0);
                }
                break;
            case 6:
                // The flying sprite rides 30 px ahead of the bouncing runner.
                anim.fixX = targetX + 60 * 512;
                anim.fixY = targetY;
                anim.syncPixels();
                if ((playerVelY < 0 && tileY < Screen.height - wobbleOffset) || (playerVelY > 0 && tileY > Screen.height - (42 - wobbleOffset))) {
                    playerVelY = -playerVelY;
                }
                break;
            case 7:
                playerVelX = playerVelX * 80 / 105;
                break;
            default:
                break;
        }
        syncPosition();
        if (leaderX > finishX) {
            leaderVelX = 0;
        }
        leaderFixX += (leaderVelX >> 10) * dt;

        leaderX = leaderFixX >> 10;
        switch (leaderState) {
            case 0:
                // The leader starts once the runner passes checkStartX while the leader is still
                // idle and short of finishX, or as soon as the sprite is launched.
                if ((tileX > checkStartX && leaderVelX == 0 && leaderX < finishX) || scenePhase == 2) {
                    leaderVelX = playerVelX * 10 / 11;// seed leader speed just under the runner's
                    leaderState = 1;
                }
                break;
            case 1:// catch-up pursuit after chase launch
            case 3:
                // Decays by 100/105 per tick but never below 7680 (7.5 px units). State 2 has no
                // case, so the leader stays parked.
                leaderVelX = leaderVelX * 100 / 105;
                if (leaderVelX < 1024 * 15 / 2) {
                    leaderVelX = 1024 * 15 / 2;
                }
                if (leaderX > finishX - 23) {
                    leaderVelX = 0;
                    leaderFixX = (finishX - 23) * 1024;
                    leaderX = leaderFixX >> 10;
                    leaderState = 2;
                }
                break;
            case 4:
                leaderVelX = leaderVelX * 80 / 105;
                break;
            default:
                break;
        }
        leaderTime += dt;
        anim.fixX += (anim.velX >> 10) * dt;
        anim.fixY += (anim.velY >> 10) * dt;
        // The flying sprite is held to the same vertical band as the launched runner.
        if (anim.fixY >> 10 < Screen.height - 21 - 21) {
            anim.fixY = (Screen.height - 21 - 21) * 1024;
        } else if (anim.fixY >> 10 > Screen.height) {
            anim.fixY = Screen.height * 1024;
        }
        anim.syncPixels();

        switch (scenePhase) {
            case 0:
                // During the wave ride the flying sprite is pinned to part 0 of the runner's
                // current frame.
                if (runPhase == 1) {
                    int[] offset = frontSprite.getPartPosition(playerPose, poseFrame, 0, 0);
                    anim.fixX = tileX + offset[0] << 10;
                    anim.fixY = tileY + offset[1] << 10;
                    anim.syncPixels();
                }
                if (targetX > 0) {
                    moveTo(tileX - Screen.leftInset, 1024);
                }
                if (tileX > endX)
                    setState(3);
                // Key code 16 releases the sprite, but only during the wave ride.
                if (Input.isKeyDown(16) && runPhase == 1)
                    setState(1);
                break;
            case 1:
                playerVelY = playerVelY * 80 / 100;
                anim.velX = playerVelX;
                if (targetX > 0) {
                    moveTo(tileX - Screen.leftInset, 1024);
                }
                if (tileX > endX)
                    setState(3);
                // The launch happens on frame 3 of the release pose.
                if (poseFrame >= 3)
                    setState(2);
                break;
            case 2:// camera follows the flying sprite towards the goal
                // The moveTo rate is chosen by the situation: 128 once the sprite is within a
                // screen of the goal, 1300 when the camera lags by more than 2 * dt, otherwise
                // 1024.
                if (anim.px > finishX - Screen.width) {
                    moveTo(finishX - Screen.centerX, 128);
                } else if (Math.abs(scrollX - (anim.px - Screen.leftInset)) > dt << 1) {
                    moveTo(anim.px - Screen.leftInset, 1300);
                } else {
                    moveTo(anim.px - Screen.leftInset, 1024);
                }
                // catch line, shifted by the sprite's height above the ground
                int chaseX = finishX + 11 + (anim.py - Screen.height + 42 >> 1);

                // With ready, crossing chaseX inside the goal's vertical window wins and pins the
                // sprite at the line; crossing outside it loses.
                if (ready) {
                    if (anim.px > chaseX) {
                        if (anim.py > Screen.height + backSprite.frameY[4][0][2] &&
                                anim.py < Screen.height + backSprite.frameY[4][0][2] + backSprite.partHeight[17]) {
                            roundWon = true;
                            anim.fixX = chaseX << 10;
                            anim.syncPixels();
                            anim.velX = 0;
                            anim.velY = 0;
                        } else {
                            roundWon = false;
                        }
                        setState(4);
                    }
                    break;
                }
                // Without ready, passing the leader inside the window bounces the sprite back;
                // outside the window, the round still ends at chaseX.
                if (anim.py > Screen.height + backSprite.frameY[4][0][2] && anim.py < Screen.height + backSprite.frameY[4][0][2] + backSprite.partHeight[17]) {
                    if (anim.px > leaderX) {
                        anim.velX = -anim.velX;
                        anim.velY = -anim.velY;
                        setState(4);
                    }
                    break;
                }
                if (anim.px > chaseX) {
                    setState(4);
                }
                break;
            case 3:
                if (targetX > 0)
                    moveTo(tileX - Screen.leftInset, 1024);
                // The leader catches the runner within one column: the sprite recoils, the runner
                // is knocked back, and the round is lost.
                if (leaderX - tileX < 46) {
                    anim.velX = -playerVelX;
                    anim.velY = playerVelY;
                    playerVelX = -163840;
                    playerVelY = 0;
                    setPose(3);
                    setTimer(SceneView.modeD, 16777215);
                    runPhase = 7;
                    Input.vibrate(1000);
                    leaderVelX = 75 * 1024;
                    leaderTime = 0;
                    leaderPose = 5;
                    leaderState = 4;
                    roundWon = false;
                    setState(4);
                }
                break;
            default:
                break;
        }
        // Same speed figure as the wave-ride gate; for example 47 at 160 px units.
        updateValue(dt, 97 * (playerVelX >> 10) / 266 - 11, true);
        // The shot prompt is up only while ready and before launch or overshoot.
        if (!ready || done) {
            shootShown = false;
        } else {
            shootShown = true;
        }
    }

    // render the marks, both runners, the flying sprite and the goal parts
    public final void paintExtra(Graphics g) {
        SceneView.drawShadow(g, 9154530, tileX + gaugeOffset, tileY, 23, 0, 1, 1);
        SceneView.drawShadow(g, 9154530, leaderX, leaderFixY >> 10, 23, 0, 1, 1);
        // Mirroring is set per pose index on the sprite the leader also draws with.
        frontSprite.mirrored[playerPose] = turning == 3;
        // While the runner jumps in runPhase 2 it is drawn before the goal parts; in other phases
        // it is drawn after them.
        if (runPhase == 2) {
            poseFrame = frontSprite.setTick(playerPose, poseTime);
            frontSprite.draw(tileX, tileY, playerPose, poseFrame);
        }
        leaderFrame = frontSprite.setTick(leaderPose, leaderTime);
        frontSprite.draw(leaderX, leaderFixY >> 10, leaderPose, leaderFrame);
        // The flying sprite goes behind the goal once released but in front of the runner while
        // still pinned.
        if (runPhase != 1 && runPhase != 0) {
            backSprite.onAnimate(anim.px, anim.py, 8);
        }
        backSprite.draw(finishX, Screen.height, 3, 0);
        backSprite.draw(finishX, Screen.height, 2, 0);
        if (runPhase != 2) {
            poseFrame = frontSprite.setTick(playerPose, poseTime);
            frontSprite.draw(tileX, tileY, playerPose, poseFrame);
        }
        if (runPhase == 1 || runPhase == 0) {
            backSprite.onAnimate(anim.px, anim.py, 8);
        }
        // Blinks: visible only for accumulator values 401 to 511 of each 512.
        if (shootShown && (accumulator & 0x1ff) > 400) {
            MiniGame.setTextStyle(0);
            Painter.drawText(97, scrollX + Screen.centerX, Screen.centerY, 1);
        }
    }

    // select a pose, resetting the frame when animation changes
    private void setPose(int pose) {
        // poseTime resets only on a real change, so per-tick calls with the same pose, such as
        // setPose(2) in runPhase 3, keep the animation running.
        if (playerPose != pose) {
            playerPose = pose;
            poseTime = 0;
        }
    }
}
