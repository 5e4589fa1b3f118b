/*
 * At the start the ball is launched from off-screen left, high up, aimed to cross head height at a
 * random spotX. The player runs with LEFT/RIGHT or tilt inside 8..goalX-24 and jumps with FIRE
 * into airborne phase 1. While screenState is not 7, a ball inside the jump bounds while airborne
 * is headed toward the goal and wins, and a ball reaching the ground loses. endRound sets state 7,
 * which stops both input and judging. A ball past the back of the net stops and drops.
 */
package game;

import javax.microedition.lcdui.Graphics;

/** Header: a cross comes in from the left; get under it with LEFT/RIGHT and jump with FIRE to head it in. */
public final class PuzzleScene extends SceneView {
    public int[][] sceneTable = new int[][]{{5, 0}, {3, 0}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {0, 0}, {11, 0}};

    private int groundY;

    private int goalX;

    private int spotX;

    public PuzzleScene() {
        eventSlot = 1;
        columnCols = new int[]{0, 0, 1, 0, 0, 2};
        columnKinds = new int[]{1, 1, 1, 0, 0, 0};
        titleId = 32;
        updateHelpText();
        scrolling = false;
        fieldWidth = columnCols.length * 46;
        charPages = new int[]{2};
        label = "CAFO";
    }

    public final void updateHelpText() {
        helpId = SceneView.useAccel ? 107 : 120;
    }

    /** The cross passes head height (44 px up) at spotX 1.6 s after the start; the goal is ShooterScene's. */
    public final void initLayout() {
        backSprite = MiniGame.preloader.sprites[5][0];
        frontSprite = MiniGame.charImages[0];
        groundY = Screen.height - 21;
        goalX = 210;
        spotX = MathUtil.random(70, 160);
        moveTo(0, 1024);
        setPositionInt(120, groundY);
        anim.width = backSprite.partWidth[5];
        anim.height = backSprite.partHeight[5];
        anim.setBounds(-100, -100, 16777215, groundY);
        anim.setHitbox(-anim.width / 2, -anim.height / 2, anim.width / 2, anim.height / 2);
        anim.setPixelPosition(-8, groundY - 110);
        // Covers the spotX + 8 px from x = -8 in 100 time units. Example: spotX 100 gives 108 *
        // 1024 / 100 = 1105.
        anim.velX = (spotX + 8 << 10) / 100;
        // Solves a 66 px drop in the same 100 units under accelY 24: (67584 - 120000) / 100 =
        // -524, an upward start.
        anim.velY = ((110 - 44 << 10) - 24 * 100 * 100 / 2) / 100;
        anim.accelY = 24;
        anim.bounce = 850;
        startFlashDuration = 2000;
        super.initLayout();
    }

    public final void onAdvance(int dt) {
        poseTime += dt;
        // Reset each frame, so the player moves only while a direction is held.
        playerVelX = 0;
        if (MiniGame.screenState != 7) {
            if ((Input.isKeyDown(8) || SceneView.useAccel && ScratchBuffers.scratch[0] / 10 > 30) && tileX > 8) {
                playerVelX = -1536;
            } else if ((Input.isKeyDown(2) || SceneView.useAccel && ScratchBuffers.scratch[0] / 10 < -30) && tileX < goalX - 24) {
                playerVelX = 1536;
            }
        }
        // Example: 1536 * 40 >> 4 = 3840 per 40 ms frame.
        targetX += playerVelX * dt >> 4;
        targetY += playerVelY * dt >> 4;
        syncPosition();
        anim.step(dt);
        switch (scenePhase) {
            case 0:
                if (MiniGame.screenState != 7 && Input.isPressed(16)) {
                    playerVelY = -3072;
                    setPose(1);
                    scenePhase = 1;
                }
                break;
            case 1:
                playerVelY += 160 * dt >> 4;
                if (tileY >= groundY) {
                    setPositionInt(tileX, groundY);
                    playerVelY = 0;
                    // Only the jump pose is cleared, so end poses set by endRound stay.
                    if (playerPose == 1) {
                        setPose(0);
                    }
                    scenePhase = 0;
                }
                break;
        }
        if (MiniGame.screenState != 7) {
            int[] b = frontSprite.getBounds(1, 0);
            // The hit box is the jump frame's bounds widened by the ball width, and from 5 px
            // above to 10 px below its top edge.
            if (scenePhase == 1 && anim.px >= tileX + b[0] - anim.width && anim.px <= tileX + b[2] + anim.width
                    && anim.py >= tileY + b[1] - 5 && anim.py <= tileY + b[1] + 10) {
                SoundManager.queue(5, false);
                anim.velX = 6144;
                // With no gravity, the slope sends the ball toward groundY plus half of back slot
                // 0's y by the time it reaches goalX.
                anim.velY = 6144 * (groundY + backSprite.frameY[0][0][0] / 2 - anim.py) / (goalX - anim.px);
                anim.accelY = 0;
                endRound(true);
            } else if (anim.py + anim.height / 2 >= groundY) {
                anim.velX = 0;
                Input.vibrate(200);
                endRound(false);
            }
        }
        // Past the back of the net (slot 2) the ball stops and falls with accelY 100.
        if (anim.px > goalX + backSprite.frameX[0][0][2] - anim.width) {
            anim.velX = 0;
            anim.accelY = 100;
        }
    }

    private void endRound(boolean won) {
        roundWon = won;
        setTimer(won ? SceneView.modeC : SceneView.modeD, 16777215);
        MiniGame.setState(7);
        // scenePhase is left as is; screenState 7 ends the judging instead.
        setPose(won ? MathUtil.random(18, 20) : MathUtil.random(20, 22));
    }

    private void setPose(int pose) {
        playerPose = pose;
        poseTime = 0;
    }

    public final void paintExtra(Graphics g) {
        drawShadow(g, 13417335, anim.px, groundY, anim.width, groundY - 120, groundY, anim.py);
        frontSprite.draw(tileX, tileY, playerPose, frontSprite.setTick(playerPose, poseTime));
        backSprite.onAnimate(anim.px - anim.width / 2, anim.py - anim.height / 2, 5);
        backSprite.draw(goalX, groundY, 0, 0);
    }
}
