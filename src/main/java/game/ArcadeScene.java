/*
 * A shootout round: the player skates right at a fixed speed while UP/DOWN or tilt moves an aim
 * point across the goal mouth, and the goalie eases toward it. FIRE sends the puck from the
 * player's hand part on a straight line to the goal line. There, a meter that is not ready, or an
 * aim too close to the goalie, loses; anything else wins. Skating near the goal without shooting
 * also loses. scenePhase goes 0 (aiming), 1 (puck in flight), 2 (over), and each end goes through
 * endRound.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ArcadeScene extends SceneView {
    // the goal line and the goal's base, lifted so that shots wide of the lower post stay in view
    private int goalX;

    private int goalY;

    // depth (y) of the goal mouth: ICEH seq 4 slot 2 and part 17, as in RunnerScreen
    private int mouthTop;

    private int mouthHeight;

    // the aim (0..100 << 10); 15..85 is inside the posts
    private int aim;

    private int aimY;

    // the goalie glides after the aim (y << 10)
    private int goalieY;

    private int goaliePose;

    public int[][] sceneTable = {{0, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {6, 0}, {11, 0}, {12, 0}};

    public ArcadeScene() {
        eventSlot = 9;
        columnCols = new int[]{0, 0, 0, 1, 0, 0};
        columnKinds = new int[]{1, 1, 1, 0, 0, 0};
        configureTween(0, 0, 0, 50, 50, 36);
        // Starts the meter at 50, the same centre value that aim gets in initLayout.
        updateValue(0, 50, false);
        meterVisible = false;
        titleId = 41;
        updateHelpText();
        scrolling = true;
        charPages = new int[]{1};
        label = "CHOK";
    }

    public final void updateHelpText() {
        helpId = SceneView.useAccel ? 112 : 123;
    }

    public final void initLayout() {
        backSprite = MiniGame.preloader.sprites[6][0];
        frontSprite = MiniGame.charImages[0];
        goalX = Screen.width - 40;
        goalY = Screen.height - 10;
        mouthTop = goalY + backSprite.frameY[4][0][2];
        mouthHeight = backSprite.partHeight[17];
        aim = 50 << 10;
        aimY = mouthTop + (mouthHeight >> 1);
        targetX = 20 << 10;
        targetY = aimY << 10;
        syncPosition();
        playerVelX = 360;
        goalieY = aimY << 10;
        goaliePose = 4;
        startFlashDuration = 2000;
        super.initLayout();
    }

    /**
     * Skate in and aim with UP/DOWN while the goalie follows; FIRE shoots, the goal line decides.
     */
    public final void onAdvance(int dt) {
        // Example: playerVelX 360 over a 40 ms frame adds 360 * 40 >> 4 = 900 to targetX.
        targetX += playerVelX * dt >> 4;
        syncPosition();
        anim.fixX += anim.velX * dt;
        anim.fixY += anim.velY * dt;
        anim.syncPixels();
        poseTime += dt;

        switch (scenePhase) {
            case 0:
                // With tilt, scratch[1] / 10 past ±17 counts as a push; otherwise key masks 1 (up)
                // and 4 (down).
                if (useAccel ? ScratchBuffers.scratch[1] / 10 < -17 : Input.isKeyDown(1)) {
                    // 120 per ms in << 10 units: a 40 ms frame moves the aim 4800 (about 4.7
                    // points), and a full 0..100 sweep takes about 853 ms.
                    aim = Math.max(0, aim - dt * 120);
                } else if (useAccel ? ScratchBuffers.scratch[1] / 10 > 17 : Input.isKeyDown(4)) {
                    aim = Math.min(100 << 10, aim + dt * 120);
                }
                updateValue(dt, aim >> 10, false);
                // Aim 15 maps to mouthTop and 85 to mouthTop + mouthHeight. Aims outside 15..85
                // land beyond the posts, e.g. 0 gives mouthTop - 15 * mouthHeight / 70.
                aimY = mouthTop + ((aim >> 10) - 15) * mouthHeight / 70;
                // The goalie's step is clamped to 25 per ms (1000, under one pixel, per 40 ms
                // frame), so a fast aim change can outrun it.
                goalieY += Math.max(-dt * 25, Math.min(dt * 25, (aimY << 10) - goalieY));
                if (Input.isPressed(16)) {
                    // poseFrame was last set in paintExtra, so the puck starts from the hand part
                    // of the frame last drawn.
                    int[] p = frontSprite.getPartPosition(playerPose, poseFrame, 0, 0);
                    anim.setPixelPosition(tileX + p[0], tileY + p[1]);
                    // The gap is shifted up 10 bits before dividing by 300. Example: a 100 px gap
                    // gives 102400 / 300 = 341.
                    anim.velX = (goalX - anim.px << 10) / 300;
                    anim.velY = (aimY - anim.py << 10) / 300;
                    playerVelX = 0;
                    setPose(1);
                    SoundManager.queue(5, false);
                    scenePhase = 1;
                } else if (tileX > goalX - 60) {
                    // too late: the goalie pokes the puck away
                    playerVelX = 0;
                    goaliePose = 5;
                    endRound(false);
                }
                break;
            case 1:
                // Judged only in phase 1; endRound moves to phase 2, so this runs once.
                if (anim.px >= goalX) {
                    if (!ready) {
                        endRound(false);
                    } else if (Math.abs(aimY - (goalieY >> 10)) < frontSprite.partWidth[0] * 3 >> 2) {
                        Input.vibrate(200);
                        goaliePose = 5;
                        // The saved puck bounces back at a quarter of its speed.
                        anim.velX = -anim.velX >> 2;
                        endRound(false);
                    } else {
                        anim.velX = 0;
                        anim.velY = 0;
                        endRound(true);
                    }
                }
                break;
        }
    }

    private void endRound(boolean win) {
        roundWon = win;
        setPose(win ? MathUtil.random(6, 10) : MathUtil.random(10, 14));
        setTimer(win ? SceneView.modeC : SceneView.modeD, 16777215);
        // State 7 is the state each scene here switches to when its round ends.
        MiniGame.setState(7);
        scenePhase = 2;
    }

    private void setPose(int pose) {
        playerPose = pose;
        poseTime = 0;
    }

    public final void paintExtra(Graphics g) {
        backSprite.draw(goalX, goalY, 4, 0);
        frontSprite.drawFrame(goalX - 10, goalieY >> 10, goaliePose, 0, 2);
        poseFrame = frontSprite.setTick(playerPose, poseTime);
        frontSprite.draw(tileX, tileY, playerPose, poseFrame);
        if (scenePhase > 0) {
            backSprite.onAnimate(anim.px, anim.py, 8);
        } else {
            // Before the shot, the aim marker is green when the meter is ready and red otherwise.
            // After the shot, back part 8 is drawn as the puck.
            g.setColor(ready ? 0x00ff00 : 0xff0000);
            g.fillRect(goalX - 6, aimY - 1, 12, 3);
        }
    }
}
