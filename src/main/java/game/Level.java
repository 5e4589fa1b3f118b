package game;

import javax.microedition.lcdui.Graphics;

public final class Level extends SceneView {
    private int frameAccumulator;
    public int[][] spawnTable;
    private int[][] platforms;

    private int jitter;
    private int power;
    private int lastBaseY;

    private static int goalX;
    private static int baseY2;
    private static int scrollRange;
    private static int originX;
    private static int targetX2;
    private static int startX;


    public Level() {
        spawnTable = new int[][]{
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
        this.tileKind = 6;
        this.columnCols = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 0, 0, 2, 23, 0};
        this.columnKinds = new int[]{1, 1, 1, 6, 7, 8, 0, 0, 0, 1, 1, 1, 0, 0, 0, 3, 4, 5, 1, 0};

        for (int i = 0; i < this.columnCols.length; i++) {
            if (this.columnCols[i] >= 20) {
                this.columnCols[i] -= 20;
                startX = i * 46 - 20;
            }

            if (this.columnCols[i] >= 10) {
                this.columnCols[i] -= 10;
                goalX = i * 46 + 20;
            }
        }

        scrollRange = (startX - goalX + 23) << 10;
        originX = startX;
        baseY2 = Screen.height - 21;
        this.lastBaseY = baseY2;
        this.setPhase(0);
        this.rowCount = this.columnCols.length * 46;
        this.moveTo(-92, 1024);

        this.scrolling = true;

        SceneView self = this;
        self.targetX = -94208;
        self.targetY = baseY2 << 10;
        self.syncPosition();
        self.lastCounter = 163840;
        self.bottomEdge = 0;
        self.fadeCount = 0;
        self.cellCount = 0;
        self = this;
        this.setMode(1);
        self.anim.fixX = -94208;
        self.anim.fixY = baseY2 << 10;
        self.anim.syncPixels();
        self.anim.velX = 0;
        self.anim.velY = 0;
        this.jitter = MathUtil.random(1, 9);
        this.power = 50 << 10;
        this.jitter -= 5;
        this.configureTween(
            0,
            Screen.centerX - 27,
            Screen.height - (SceneView.cycle << 1),
            50, 50, 10
        );
        this.meterVisible = false;
        this.count = 31;
        this.onUpdate();
        this.cellSizes = new int[]{2};
        this.label = "CBAS";
    }

    public final void onUpdate() {
        this.hits = SceneView.debugFlag ? 104 : 113;
    }

    public final void initLayout() {
        this.backSprite = MiniGame.progressBar.sprites[7][0];
        this.frontSprite = MiniGame.charImages[0];

        for (int i = 0; i < this.platforms.length; i++) {
            this.platforms[i][0] = originX + this.backSprite.frameX[1][0][i];
            this.platforms[i][1] = this.backSprite.frameY[1][0][i];
            this.platforms[i][2] = this.backSprite.partWidth[i + 8];
            this.platforms[i][3] = this.backSprite.partHeight[i + 8];
        }

        targetX2 = this.platforms[0][0] + ((this.platforms[1][0] - this.platforms[0][0] + this.platforms[0][2]) / 2);
        this.anim.width = this.backSprite.partWidth[5];
        this.anim.height = this.backSprite.partHeight[5];
        this.baseCount = 2000;
        super.initLayout();
    }

    private void setPhase(int phase) {
        switch (phase) {
            case 1:
                Input.vibrate(250);
                this.lastCounter = 163840;
                this.bottomEdge = -80640;
                this.cellCount = 1;
                this.fadeCount = 0;
                break;
            case 2:
                this.lastCounter = 163840;
                break;
            case 3:
                Input.vibrate(1000);
                this.fadeCount = 0;
                this.cellCount = 3;
                this.done = true;
                this.elapsed = 4000;
                break;
            case 4:
                Input.vibrate(100);
                this.done = true;
                if (this.anim.mode == 1) {
                    this.anim.velY = this.bottomEdge;
                    this.anim.velX = this.lastCounter;
                    this.ready = false;
                    this.setMode(3);
                }
                break;
            case 5:
                Input.vibrate(200);
                this.tileY = Screen.height - 21;
                this.targetY = this.tileY << 10;
                this.bottomEdge = 0;
                this.lastCounter = 0;
                this.cellCount = 4;
                this.fadeCount = 0;
                this.setPhase(6);
                break;
            default:
                break;
        }

        this.tileOffset = phase;
    }

    private void setMode(int mode) {
        switch (mode) {
            case 2:
                this.anim.velX = 0;
                break;
            case 3:
                this.anim.velX = this.lastCounter;
                this.anim.velY = this.bottomEdge;
                this.drawStars();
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
        Level self;
        int ti;
        SceneView ss;

        // Simulation runs in fixed 15 ms steps
        while (this.frameAccumulator >= 15) {
            this.frameAccumulator -= 15;

            step = 15;
            self = this;

            // Slow motion while the elapsed timer runs down
            if (self.elapsed > 0) {
                ti = 4000 - self.elapsed >> 7;
                if (ti < 15) {
                    ti = 15;
                }

                self.elapsed -= ti;
                ti = 4000 - self.elapsed;
                ti *= 15;
                ti /= 4000;
                step = ti;
                if (ti < 1) {
                    step = 1;
                }
            }

            self.targetX += (self.lastCounter >> 10) * step;
            self.targetY += (self.bottomEdge >> 10) * step;
            self.syncPosition();
            self.anim.fixX += (self.anim.velX >> 10) * step;
            self.anim.fixY += (self.anim.velY >> 10) * step;
            self.anim.syncPixels();
            ss = self;

            if (self.anim.mode == 1) {
                int[] tmp = ss.frontSprite.getPartPosition(ss.cellCount, ss.cellStep, 0, 0);
                ss.anim.setPixelPosition(ss.tileX + tmp[0], ss.tileY + tmp[1]);
            }

            switch (self.tileOffset) {
                case 0:
                    if (self.tileX >= goalX - 46) {
                        self.startFlash(1024, 1000, self.tileX, self.tileY - self.heightPx - 15, false);
                        if (Input.isPressed(1)) {
                            self.clearFlash();
                            Level self2 = self;
                            self.meterVisible = true;
                            goalX = self2.tileX;
                            scrollRange = startX - goalX + 23 << 10;
                            self2.jitter = MathUtil.random(2, 8);
                            if (self2.jitter == 5) {
                                self2.jitter = 6;
                            }

                            self2.power = self2.jitter * 10 << 10;
                            self2.jitter -= 5;
                            self.setPhase(1);
                        }
                    }

                    if (self.tileX >= goalX + 46) {
                        self.setSwitching(false);
                        self.setPhase(6);
                        self.fadeCount = 0;
                        self.cellCount = MathUtil.random(9, 12);
                        self.setMode(2);
                        self.anim.velX = self.lastCounter;
                        self.anim.velY = 81920;
                        self.lastCounter = 0;
                    }
                    break;
                case 1:
                case 2:
                    self.trackCamera();
                    if (SceneView.debugFlag) {
                        if (self.power >> 10 < 90 && self.power >> 10 > 10) {
                            self.power -= ScratchBuffers.scratch[0];
                        }
                    } else if (Input.isPressed(2) && self.power >> 10 < 90) {
                        self.power += 10240;
                    } else if (Input.isPressed(8) && self.power >> 10 > 10) {
                        self.power -= 10240;
                    }
                    Input.consume(10);

                    if (self.cellCount == 1 && self.frontSprite.duration[1] <= self.fadeCount) {
                        self.fadeCount = 0;
                        self.cellCount = 2;
                    }

                    if (self.tileOffset == 1) {
                        if (self.bottomEdge > 0) {
                            self.setPhase(2);
                        }
                    } else if (Input.isPressed(16) && self.bottomEdge > 0 && self.tileY > -69) {
                        self.clearFlash();
                        self.setPhase(3);
                    }
                    break;
                case 3:
                    self.trackCamera();
                    if (self.anim.mode == 1 && self.cellStep >= 2) {
                        self.setMode(3);
                    }
                    break;
                case 4:
                    self.bottomEdge -= -2048;
                    break;
                case 5:
                    if (self.cellCount == 4 && self.fadeCount > self.frontSprite.duration[4]) {
                        self.setSwitching(self.ready);
                        if (self.active) {
                            self.cellCount = MathUtil.random(5, 9);
                        } else {
                            self.cellCount = MathUtil.random(9, 12);
                        }

                        self.fadeCount = 0;
                    }
                    break;
                default:
                    break;
            }

            Level self3 = self;
            int v = step;
            int[] p;

            if (self.tileOffset > 0 && self3.tileY > Screen.height - 21) {
                self3.setPhase(5);
            }

            // Thrower against the platforms
            if (self3.tileOffset != 4 && self3.tileOffset != 5) {
                p = self3.frontSprite.getBounds(2, 0);
                int i = self3.tileX + p[0];
                int j = self3.tileY + p[1];
                int k = i + (p[2] - p[0]);
                int l = j + (p[3] - p[1]);

                for (int ps = 0; ps < self3.platforms.length; ps++) {
                    int ph = self3.platforms[ps][1] + self3.platforms[ps][3];
                    int pw = self3.platforms[ps][0] + self3.platforms[ps][2];
                    if (k >= self3.platforms[ps][0] && i <= pw && j <= ph && l >= self3.platforms[ps][1]) {
                        self3.setPhase(4);
                        self3.targetX -= (self3.lastCounter >> 10) * v;
                        self3.targetY -= (self3.bottomEdge >> 10) * v;
                        self3.syncPosition();
                        self3.lastCounter = -(self3.lastCounter * 40) / 105;
                        if (ps != 0 || self3.tileX > self3.platforms[ps][0] + self3.platforms[ps][2]) {
                            self3.bottomEdge = -(self3.bottomEdge * 50) / 100;
                        }
                        break;
                    }
                }
            }

            Level self4 = self;
            v = step;

            if (self4.anim.mode != 4) {
                if (self4.anim.mode == 3) {
                    self4.drawStars();
                }

                bodyPhysics:
                {
                    if (self4.anim.mode == 2) {
                        self4.anim.velY -= -2048;
                        if (self4.active) {
                            self4.anim.px -= (self4.anim.px - targetX2) / 10;
                            self4.anim.fixX = self4.anim.px << 10;
                            self4.anim.velX = 0;
                        }
                    }

                    // Bounce on the ground, or come to rest when slow
                    if (self4.anim.mode != 1 && self4.anim.py > Screen.height - 21) {
                        if (Math.abs(self4.anim.velY >> 10) < 20) {
                            self4.setMode(4);
                            break bodyPhysics;
                        }

                        self4.anim.fixX -= (self4.anim.velX >> 10) * v;
                        self4.anim.fixY -= (self4.anim.velY >> 10) * v;
                        self4.anim.syncPixels();
                        self4.anim.velY = -self4.anim.velY * 40 / 100;
                    }

                    if (self4.anim.mode != 2 && MiniGame.screenState != 7) {
                        int i = self4.anim.px - self4.backSprite.partWidth[5] / 4;
                        int j = self4.anim.py - self4.backSprite.partHeight[5] / 4;
                        int k = i + self4.anim.width / 2;
                        int l = j + self4.anim.height / 2;
                        if (i > self4.platforms[0][0] && k < self4.platforms[1][0] && j > self4.platforms[0][1]) {
                            self4.setSwitching(true);
                        }

                        for (int ps = 0; ps < self4.platforms.length; ps++) {
                            if (self4.ready && self4.anim.mode == 3 && ps == 0) {
                                continue;
                            }

                            if (k >= self4.platforms[ps][0] && i <= self4.platforms[ps][0] + self4.platforms[ps][2]
                                && j <= self4.platforms[ps][1] + self4.platforms[ps][3] && l >= self4.platforms[ps][1]) {
                                self4.anim.fixX -= (self4.anim.velX >> 10) * v;
                                self4.anim.fixY -= (self4.anim.velY >> 10) * v;
                                self4.anim.syncPixels();
                                if (self4.anim.mode != 1) {
                                    if (self4.anim.mode == 3) {
                                        self4.anim.velX = -(self4.anim.velX * 90) / 105;
                                        if (!self4.ready) {
                                            self4.anim.velY = -(self4.anim.velY * 60) / 105;
                                        }
                                    } else {
                                        self4.anim.velX = -(self4.anim.velX * 90) / 105;
                                        self4.anim.velY = -(self4.anim.velY * 60) / 105;
                                    }
                                } else {
                                    self4.setMode(0);
                                    if (ps != 2) {
                                        self4.anim.velY = -self4.bottomEdge * 90 / 105;
                                        self4.setSwitching(false);
                                    }

                                    self4.anim.velX = -self4.lastCounter * 90 / 105;
                                }

                                if (!self4.ready) {
                                    self4.setSwitching(false);
                                }

                                Input.vibrate(200);
                                break;
                            }
                        }
                    }
                }
            }

            self.updateValue(step, self.power >> 10, true);
            if (self.ready && self.tileOffset == 2 && self.bottomEdge > 0 && self.tileY > -69) {
                self.startFlash(8192, 1000, self.scrollX + Screen.centerX, self.scrollY + Screen.viewTop, false);
            }

            if (self.tileY - self.heightPx < self.scrollY || self.scrollY != 0) {
                self.snapY(self.tileY - self.heightPx, 1024);
            }

            if (self.targetX > 0 && self.tileX + Screen.width < self.columnCols.length * 46 - 23) {
                self.moveTo(self.tileX - Screen.leftInset, 1024);
            }

            self.fadeCount += step;
            self.cellStep = self.frontSprite.setTick(self.cellCount, self.fadeCount);
        }

    }

    private void drawStars() {
        this.done = true;
        if (this.ready) {
            int dx = targetX2 - this.anim.px;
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

    private void trackCamera() {
        int dx = this.targetX - (goalX << 10);
        int angle = dx * 180 / scrollRange;
        int offset = (Screen.height << 1) * MathUtil.sin(angle) >> 10;
        int newY = baseY2 - offset;
        if (this.lastBaseY != newY) {
            this.bottomEdge = (newY - this.lastBaseY) * 2688 * 9;
            this.lastBaseY = newY;
        }

    }

    private void setSwitching(boolean on) {
        if (MiniGame.screenState == 7) {
            return;
        }

        this.active = on;
        MiniGame.setState(7);
        if (on) {
            this.setMode(2);
            super.setTimer(SceneView.modeC, 16777215);
        } else {
            super.setTimer(SceneView.modeD, 16777215);
            this.meterVisible = false;
        }
    }

    public final void paintExtra(Graphics g) {
        this.backSprite.draw(originX, 0, 0, 0);

        drawGauge(
                g,
                13417335,
                this.anim.px,
                baseY2 + (this.anim.height >> 1) + (this.anim.height >> 3),
                this.anim.width,
                baseY2 - (this.anim.width << 1),
                baseY2,
                this.anim.py
        );

        drawGauge(
                g,
                13417335,
                this.tileX,
                baseY2,
                this.anim.width,
                baseY2 - (this.anim.width << 1),
                baseY2,
                this.tileY
        );

        this.frontSprite.draw(this.tileX, this.tileY, this.cellCount, this.cellStep);
        this.backSprite.onAnimate(this.anim.px, this.anim.py, (int)5);
        this.backSprite.draw(originX, 0, 2, 0);
    }

    public final void drawMeter(Graphics g) {
        drawHorizontal(g, 2, Screen.centerX - 27, Screen.height - (SceneView.cycle << 1), 100, 100, 0xFF0000, 0x00FF00, 0xFF0000, -1);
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
