/*
 * The runner starts at x = 4 at a fixed speed toward the ball at spotX 110. Each frame the aim is
 * changed by keys (10 points a press) or tilt, clamped to 0..100, and shown on the meter. The
 * keeper is placed high or low at random. Phases: 0 run-up, 1 kick wind-up, 2 ball flight, 3 over.
 * FIRE within 30 px of the ball starts the kick, while reaching within 8 px without it loses. The
 * kicked ball climbs in proportion to targetLevel, and when it reaches the goal front, ready
 * decides the round.
 */
package game;

import javax.microedition.lcdui.Graphics;

/** Penalty kick: UP/DOWN set the height of the shot, FIRE at the ball shoots past the goalkeeper. */
public final class ShooterScene extends SceneView {
    public int[][] sceneTable = new int[][]{{5, 0}, {3, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {0, 0}, {11, 0}};

    private int groundY;

    private int goalX;

    private int spotX;

    private int keeperY;

    private int aim;

    public ShooterScene() {
        eventSlot = 0;
        columnCols = new int[]{0, 0, 1, 0, 0, 2};
        columnKinds = new int[]{0, 0, 0, 1, 1, 1};
        titleId = 27;
        updateHelpText();
        scrolling = false;
        fieldWidth = columnCols.length * 46;
        charPages = new int[]{2};
        label = "CAFO";
    }

    public final void updateHelpText() {
        helpId = SceneView.useAccel ? 106 : 118;
    }

    /**
     * The goal from the back sprite: seq 0 frame 0 holds the post (slot 0, its y is the crossbar height)
     * and the back of the net (slot 2). The keeper stands low or jumps high; the other part is open.
     */
    public final void initLayout() {
        backSprite = MiniGame.preloader.sprites[5][0];
        frontSprite = MiniGame.charImages[0];
        groundY = Screen.height - 21;
        goalX = 210;
        spotX = 110;
        moveTo(0, 1024);
        setPositionInt(4, groundY);
        playerVelX = 640;
        anim.width = backSprite.partWidth[5];
        anim.height = backSprite.partHeight[5];
        anim.setBounds(-100, -100, 16777215, groundY);
        anim.setHitbox(-anim.width / 2, -anim.height / 2, anim.width / 2, anim.height / 2);
        anim.setPixelPosition(spotX, groundY - anim.height / 2);
        anim.bounce = 850;
        // High and low each come up with a 1-in-2 chance.
        boolean high = MathUtil.random(0, 2) == 0;
        aim = 50 << 10;
        // Whether 15 or 85 is passed depends on the keeper's height.
        configureTween(0, 6, Screen.centerY - 31, high ? 15 : 85, 50, 16);
        meterVisible = true;
        startFlashDuration = 2000;
        super.initLayout();
        // A high keeper is raised by back slot 0's y (the crossbar) plus heightPx; a low keeper
        // stands on the ground.
        keeperY = high ? groundY + backSprite.frameY[0][0][0] + heightPx : groundY;
    }

    public final void onAdvance(int dt) {
        targetX += playerVelX * dt >> 4;
        syncPosition();
        anim.step(dt);
        poseTime += dt;
        if (SceneView.useAccel) {
            // Tilt subtracts the raw scratch[1] every frame, while keys step by 10240 (10 points)
            // per press.
            aim -= ScratchBuffers.scratch[1];
        } else if (Input.isPressed(1)) {
            aim += 10240;
        } else if (Input.isPressed(4)) {
            aim -= 10240;
        }
        // 102400 is 100 << 10.
        aim = Math.max(0, Math.min(aim, 102400));
        updateValue(dt, aim >> 10, false);
        switch (scenePhase) {
            case 0:
                if (tileX >= spotX - 30) {
                    startFlash(1024, 1000, tileX, tileY - heightPx - 15, false);
                    if (Input.isPressed(16)) {
                        clearFlash();
                        playerVelX = 0;
                        setPose(2);
                        scenePhase = 1;
                    } else if (tileX >= spotX - 8) {
                        playerVelX = 0;
                        endRound(false);
                    }
                }
                break;
            case 1:
                // The ball leaves a third of the way through kick pose 2.
                if (poseTime > frontSprite.duration[2] / 3) {
                    done = true;
                    SoundManager.queue(5, false);
                    // Rise in px is targetLevel >> 10, taken as a percent of the crossbar height
                    // minus the ball height. Example: frameY -40, height 8, level 50 gives 50 * 32
                    // / 100 = 16.
                    int rise = (targetLevel >> 10) * (-backSprite.frameY[0][0][0] - anim.height) / 100;
                    anim.velX = 6144;
                    // The ratio makes the ball climb rise px over the run from spotX to the goal
                    // front. Example: goalX 210, widthPx 20, spotX 110 gives 80 px, so rise 16
                    // gives -6144 * 16 / 80 = -1228.
                    anim.velY = -6144 * rise / (goalX - widthPx - spotX);
                    scenePhase = 2;
                }
                break;
            case 2:
                if (anim.px + anim.width / 2 >= goalX - widthPx) {
                    // A miss stops the ball and drops it; a goal flies on level into the net.
                    if (!ready) {
                        anim.velX = 0;
                        anim.accelY = 100;
                        Input.vibrate(200);
                    }
                    anim.velY = 0;
                    endRound(ready);
                }
                break;
            case 3:
                // In phase 3 the ball stops past the back of the net and falls.
                if (anim.px > goalX + backSprite.frameX[0][0][2] - anim.width) {
                    anim.velX = 0;
                    anim.accelY = 100;
                }
                break;
        }
    }

    private void endRound(boolean won) {
        roundWon = won;
        meterVisible = false;
        setTimer(won ? SceneView.modeC : SceneView.modeD, 16777215);
        MiniGame.setState(7);
        setPose(won ? MathUtil.random(18, 20) : MathUtil.random(20, 22));
        scenePhase = 3;
    }

    private void setPose(int pose) {
        playerPose = pose;
        poseTime = 0;
    }

    public final void paintExtra(Graphics g) {
        drawShadow(g, 13417335, anim.px, groundY, anim.width, groundY - 60, groundY, anim.py);
        // The keeper is drawn in pose 1, frame 0, centred on the goal front at keeperY.
        frontSprite.draw(goalX - widthPx / 2, keeperY, 1, 0);
        frontSprite.draw(tileX, tileY, playerPose, frontSprite.setTick(playerPose, poseTime));
        backSprite.onAnimate(anim.px - anim.width / 2, anim.py - anim.height / 2, 5);
        backSprite.draw(goalX, groundY, 0, 0);
    }

    /** The aim: a bar filled to the height of the shot, with marks around the open part of the goal. */
    public final void drawMeter(Graphics g) {
        drawVertical(g, 4, offsetX, offsetY, targetLevel >> 10, 100, 0x00ff00, 0xffff00, 0xff0000);
        g.setColor(0);
        // The two black marks sit at (115 - threshold) and (85 - threshold) scaled by Screen.scale
        // / 240 below a quarter of the box. Example: threshold 85 gives 30 and 0.
        g.fillRect(offsetX, offsetY + SceneView.meterBoxSize / 4 + (115 - threshold) * Screen.scale / 240, SceneView.meterBoxSize, 2);
        g.fillRect(offsetX, offsetY + SceneView.meterBoxSize / 4 + (85 - threshold) * Screen.scale / 240, SceneView.meterBoxSize, 2);
    }
}
