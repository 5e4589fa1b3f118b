/*
 * In phase 0 the ball is held in the player's hand each frame; FIRE tosses it and starts phase 1.
 * In phase 1 the meter follows the toss height and a flash shows while it is ready. A second FIRE
 * picks velocities that land the ball mid-court when ready, or at the net otherwise. The ball then
 * flies under gravity and is pushed back by the net. Its first touch of the ground while
 * scenePhase < 3 ends the round: a win if it lands between the net and the far end line.
 */
package game;

import javax.microedition.lcdui.Graphics;

/** Volleyball serve: FIRE tosses the ball, FIRE near the top of the toss serves it over the net. */
public final class MazeScene extends SceneView {
    public int[][] sceneTable = new int[][]{{8, 0}, {3, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {0, 0}, {11, 0}};

    private int groundY;

    private int netX;

    private int netTop;

    private int courtEnd;

    public MazeScene() {
        eventSlot = 2;
        columnCols = new int[]{0, 0, 1, 1, 0, 0};
        columnKinds = new int[]{0, 0, 1, 1, 0, 0};
        titleId = 35;
        updateHelpText();
        scrolling = false;
        fieldWidth = columnCols.length * 46;
        charPages = new int[]{2};
        label = "CBAS";
    }

    public final void updateHelpText() {
        helpId = SceneView.useAccel ? 109 : 121;
    }

    /**
     * The court from the back sprite: seq 0 frame 0 holds the net (slot 0), the far end line (slot 1)
     * and the server's place (slot 2).
     */
    public final void initLayout() {
        backSprite = MiniGame.preloader.sprites[8][0];
        frontSprite = MiniGame.charImages[0];
        groundY = Screen.height - 21;
        netX = backSprite.frameX[0][0][0];
        netTop = groundY + backSprite.frameY[0][0][0];
        courtEnd = backSprite.frameX[0][0][1];
        setPositionInt(backSprite.frameX[0][0][2], groundY);
        moveTo(0, 1024);
        // The lower bound at groundY keeps the ball from falling through the court.
        anim.setBounds(-100, -100, 16777215, groundY);
        anim.setHitbox(-5, -5, 5, 5);
        anim.bounce = 400;
        anim.accelY = 88;
        holdBall();
        colorA = 0xff0000;
        colorB = 0xffff00;
        colorC = 0x00ff00;
        startFlashDuration = 2000;
        super.initLayout();
        configureTween(1, Screen.centerX - 27, Screen.height - (SceneView.meterBoxSize << 1), 90, 0, 10);
    }

    public final void onAdvance(int dt) {
        poseTime += dt;
        poseFrame = frontSprite.setTick(playerPose, poseTime);
        switch (scenePhase) {
            case 0:
                holdBall();
                if (Input.isPressed(16)) {
                    anim.velY = -3277;
                    meterVisible = true;
                    scenePhase = 1;
                } else if (poseTime > 5000) {
                    endRound(false);
                }
                // Returns before the flight code, so the held ball is not moved by anim.step.
                return;
            case 1:
                // the meter: height of the toss in % of its top, from the ball's speed (1 - (v/v0)^2)
                int v = anim.velY * 100 / 3277;
                updateValue(dt, 100 - v * v / 100, false);
                if (ready) {
                    startFlash(8192, 1000, Screen.centerX, Screen.viewTop, false);
                } else {
                    clearFlash();
                }
                if (Input.isPressed(16)) {
                    done = true;
                    clearFlash();
                    setPose(3);
                    SoundManager.queue(5, false);
                    if (ready) {
                        // A ready serve aims halfway between the net and the end line, 5 px above
                        // the ground, in 1200 ms. Otherwise it aims 20 px below the net top in 500
                        // ms, so the ball meets the net.
                        aim(netX + (courtEnd - netX >> 1), groundY - 5, 1200);
                    } else {
                        aim(netX, netTop + 20, 500);
                    }
                    scenePhase = 2;
                }
                break;
        }
        // the ball flies; it drops back from the net, and where it lands decides the round
        int x = anim.px;
        anim.step(dt);
        // Only a crossing of netX - 5 this step, below the net top, counts. The ball is set back
        // on that line and reversed at a quarter speed.
        if (x <= netX - 5 && anim.px > netX - 5 && anim.py > netTop) {
            anim.setPixelPosition(netX - 5, anim.py);
            anim.velX = -anim.velX >> 2;
            Input.vibrate(200);
        }
        // groundY - 5 is where the ball's 5 px hitbox reaches the ground.
        if (scenePhase < 3 && anim.py >= groundY - 5) {
            endRound(anim.px > netX && anim.px < courtEnd);
        }
    }

    private void holdBall() {
        int[] hand = frontSprite.getPartPosition(playerPose, poseFrame, 0, 0);
        anim.setPixelPosition(tileX + hand[0] + 2, tileY + hand[1] + 2);
    }

    /** Velocities that bring the ball to (x, y) in t ms under its gravity. */
    private void aim(int x, int y, int t) {
        anim.velX = (x - anim.px) * 16384 / t;
        // Subtracts the gravity term from the scaled drop. Example: dy 0, accelY 88, t 500 gives
        // -(88 * 250000 / 32) / 500 = -1375, a lob that comes back to the same height.
        anim.velY = ((y - anim.py) * 16384 - anim.accelY * t * t / 32) / t;
    }

    private void endRound(boolean won) {
        roundWon = won;
        meterVisible = false;
        setTimer(won ? SceneView.modeC : SceneView.modeD, 16777215);
        MiniGame.setState(7);
        setPose(won ? MathUtil.random(5, 9) : MathUtil.random(9, 12));
        scenePhase = 3;
    }

    private void setPose(int pose) {
        playerPose = pose;
        poseFrame = 0;
        poseTime = 0;
    }

    public final void paintExtra(Graphics g) {
        drawShadow(g, 13417335, anim.px, groundY, 10, groundY - 120, groundY, anim.py);
        backSprite.draw(0, groundY, 0, 0);
        frontSprite.draw(tileX, tileY, playerPose, poseFrame);
        // Back part 5 is drawn as the ball.
        backSprite.onAnimate(anim.px, anim.py, 5);
    }
}
