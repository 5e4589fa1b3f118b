/*
 * Runs one spike round as a per-frame state machine on scenePhase. initLayout reads the court, the
 * three players and the ball's start from sprite frames. onAdvance then aims the set, moves the
 * jump and the ball, and reads UP and FIRE. paintExtra draws it all. Phase 0 aims the set, 1 waits
 * for UP, 2 waits for FIRE in the air, 3 lets the struck ball fly, and 4 is the ended round.
 * initLayout has to run before the first onAdvance, since it sets the geometry fields and the
 * ball's gravity.
 */
package game;

import javax.microedition.lcdui.Graphics;

/** Volleyball spike: UP jumps to the set ball, FIRE near the top of the jump spikes it past the block. */
public final class TowerScene extends SceneView {
    public int[][] sceneTable = new int[][]{{8, 0}, {3, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {0, 0}, {11, 0}};

    private int groundY;

    private int netX;

    private int netTop;

    private int courtEnd;

    private int setterX;

    private int blockerX;

    private int hitX;

    private int hitY;

    public TowerScene() {
        eventSlot = 3;
        columnCols = new int[]{0, 0, 1, 1, 0, 0};
        columnKinds = new int[]{0, 0, 2, 2, 0, 0};
        titleId = 36;
        updateHelpText();
        scrolling = false;
        // Each column is 46 px wide, so the six columns give 6 × 46 = 276.
        fieldWidth = columnCols.length * 46;
        charPages = new int[]{2};
        label = "CBAS";
    }

    public final void updateHelpText() {
        helpId = SceneView.useAccel ? 111 : 122;
    }

    /**
     * The court as in MazeScene (back sprite seq 0); seq 1 frame 0 places the hitter, the setter and
     * the blocker (slots 0..2). The set comes down through the hitter's hand at the top of his jump.
     */
    public final void initLayout() {
        backSprite = MiniGame.preloader.sprites[8][0];
        frontSprite = MiniGame.charImages[0];
        groundY = Screen.height - 21;
        netX = backSprite.frameX[0][0][0];
        netTop = groundY + backSprite.frameY[0][0][0];
        courtEnd = backSprite.frameX[0][0][1];
        setPositionInt(backSprite.frameX[1][0][0], groundY);
        setterX = backSprite.frameX[1][0][1];
        blockerX = backSprite.frameX[1][0][2];
        moveTo(0, 1024);
        // Pose 2 is the jump pose that UP sets. Its point, shifted 48 px up from the ground, is
        // where the hand is at the top of the jump, and the set is aimed there.
        int[] hand = frontSprite.getPartPosition(2, 0, 0, 0);
        hitX = tileX + hand[0] + 2;
        hitY = groundY - 48 + hand[1] + 2;
        // The array is reused for the setter's point (pose 0, read with a last argument of 2),
        // where the ball starts its set.
        hand = frontSprite.getPartPosition(0, 0, 0, 2);
        // The ball's floor is the ground line, and the right bound is far off the court so the
        // ball can fly past courtEnd.
        anim.setBounds(-100, -100, 16777215, groundY);
        anim.setHitbox(-5, -5, 5, 5);
        anim.bounce = 400;
        anim.accelY = 44;
        anim.setPixelPosition(setterX + hand[0] - 2, groundY + hand[1] + 2);
        colorA = 0xff0000;
        colorB = 0xffff00;
        colorC = 0x00ff00;
        startFlashDuration = 2000;
        super.initLayout();
        configureTween(1, Screen.centerX - 27, Screen.height - (SceneView.meterBoxSize << 1), 80, 0, 10);
    }

    public final void onAdvance(int dt) {
        poseTime += dt;
        poseFrame = frontSprite.setTick(playerPose, poseTime);
        if (scenePhase == 0) {
            aim(hitX, hitY, 1860);
            scenePhase = 1;
        }
        // the jump: 48 px high, 420 ms up; the meter is its height in % of the top, from the speed
        if (tileY < groundY || playerVelY < 0) {
            playerVelY += 143 * dt >> 4;
            targetY += playerVelY * dt >> 4;
            syncPosition();
            // v is the speed in % of the launch speed, and the meter follows height as 1 −
            // (v/v0)². At launch v = −100 gives 0. At v = −50 it gives 100 − 25 = 75. At the top,
            // v = 0 gives 100.
            int v = playerVelY * 100 / 3745;
            updateValue(dt, 100 - v * v / 100, false);
            if (tileY >= groundY) {
                setPositionInt(tileX, groundY);
                playerVelY = 0;
                meterVisible = false;
                // After the round has ended, the landing keeps the win or loss pose instead of
                // going back to standing.
                if (scenePhase < 4) {
                    setPose(0);
                }
            }
        }
        switch (scenePhase) {
            case 1:
                // The velocity set here is applied by the jump block on the next frame, because
                // that block already ran on this one.
                if (Input.isPressed(1)) {
                    playerVelY = -3745;
                    meterVisible = true;
                    setPose(2);
                    scenePhase = 2;
                }
                break;
            case 2:
                // FIRE counts only in the air. done and phase 3 are set even when the hand misses,
                // so each round allows one swing and a missed ball simply falls.
                if (Input.isPressed(16) && tileY < groundY) {
                    done = true;
                    setPose(3);
                    scenePhase = 3;
                    int[] hand = frontSprite.getPartPosition(3, 0, 0, 0);
                    if (MathUtil.distance(tileX + hand[0] + 2, tileY + hand[1] + 2, anim.px, anim.py) < 24) {
                        SoundManager.queue(5, false);
                        // When ready, the ball is sent 70 px beyond the net in 450 ms. Otherwise
                        // it is sent back 60 px behind the hitter in 700 ms, with the block's
                        // flash over the net and a vibration.
                        if (ready) {
                            aim(netX + 70, groundY - 5, 450);
                        } else {
                            aim(tileX - 60, groundY - 5, 700);
                            startFlash(4, 1000, blockerX, netTop - 40, false);
                            Input.vibrate(200);
                        }
                    }
                }
                break;
        }
        // the ball flies; it drops back from the net, and where it lands decides the round
        int x = anim.px;
        anim.step(dt);
        // A ball that crosses netX − 5 left to right below the net's top is put back at that line,
        // and its horizontal speed is reversed at a quarter.
        if (x <= netX - 5 && anim.px > netX - 5 && anim.py > netTop) {
            anim.setPixelPosition(netX - 5, anim.py);
            anim.velX = -anim.velX >> 2;
        }
        // The phase test ends the round only once. The round is won when the ball lands strictly
        // between the net and courtEnd.
        if (scenePhase < 4 && anim.py >= groundY - 5) {
            endRound(anim.px > netX && anim.px < courtEnd);
        }
    }

    /** Velocities that bring the ball to (x, y) in t ms under its gravity. */
    private void aim(int x, int y, int t) {
        // Solves dy·16384 = velY·t + accelY·t²/32 for velY, with y growing downward. For example,
        // dy = 0 and t = 1000 ms give velY = −44·1,000,000/32/1000 = −1375, an upward throw that
        // comes back to the same height.
        anim.velX = (x - anim.px) * 16384 / t;
        anim.velY = ((y - anim.py) * 16384 - anim.accelY * t * t / 32) / t;
    }

    private void endRound(boolean won) {
        roundWon = won;
        meterVisible = false;
        setTimer(won ? SceneView.modeC : SceneView.modeD, 16777215);
        MiniGame.setState(7);
        setPose(won ? MathUtil.random(5, 9) : MathUtil.random(9, 12));
        // Phase 4 stops further round ends and stops landings from resetting the pose.
        scenePhase = 4;
    }

    private void setPose(int pose) {
        playerPose = pose;
        poseFrame = 0;
        poseTime = 0;
    }

    public final void paintExtra(Graphics g) {
        drawShadow(g, 13417335, anim.px, groundY, 10, groundY - 120, groundY, anim.py);
        backSprite.draw(0, groundY, 0, 0);
        frontSprite.drawFrame(setterX, groundY, 0, 0, 2);
        // The blocker rises three quarters of the hitter's height. A hitter 40 px up puts him 30
        // px up.
        frontSprite.drawFrame(blockerX, groundY - ((groundY - tileY) * 3 >> 2), 0, 0, 2);
        frontSprite.draw(tileX, tileY, playerPose, poseFrame);
        backSprite.onAnimate(anim.px, anim.py, 5);
    }
}
