/*
 * Moves a point held in fixed point with 10 fractional bits (1024 units per pixel), keeping the
 * whole-pixel copies px and py in step with fixX and fixY. Each step integrates acceleration into
 * velocity and velocity into position. It then clamps the hitbox to a floor and, once setBounds
 * has run, to left and right limits, reflecting velocity by the bounce factor. The limits are
 * static, so every Body shares the last bounds set.
 */
package game;

public final class Body {
   public int fixX;
   public int fixY;
   public int px;
   public int py;
   public int velX;
   private int scratchA;
   public int velY;
   public int accelY;
   private int scratchB;
   private int scratchC;
   public int width;
   public int height;
   private int hitLeft;
   private int hitRight;
   private int hitBottom;
   public int bounce;
   public int accelX;
   public boolean bounded = false;
   /**
    * maxY stays 0 until setBounds runs, and the floor check in step applies even to unbounded
    * bodies.
    */
   private static int minX;
   private static int maxX;
   private static int maxY;
   public boolean grounded = false;
   public int phase;
   public int mode;


   /**
    * x and y are not stored; the left limit is always -100.
    */
   public final void setBounds(int x, int y, int right, int bottom) {
      minX = -100;
      maxX = right;
      maxY = bottom;
      this.bounded = true;
   }

   public final void setHitbox(int left, int top, int right, int bottom) {
      this.hitLeft = left;
      this.hitRight = right;
      this.hitBottom = bottom;
   }

   public final void reset() {
      this.scratchC = 0;
      this.scratchB = 0;
      this.accelY = 0;
      this.scratchA = 0;
      this.velY = 0;
      this.velX = 0;
      this.py = 0;
      this.px = 0;
      this.fixY = 0;
      this.fixX = 0;
      this.grounded = false;
   }

    protected final void syncPixels() {
        this.px = this.fixX >> 10;
        this.py = this.fixY >> 10;
    }

   protected final void setFixedPosition(int fixX, int fixY) {
      this.fixX = fixX;
      this.fixY = fixY;
      this.px = fixX >> 10;
      this.py = fixY >> 10;
   }

   protected final void setPixelPosition(int px, int py) {
      this.px = px;
      this.py = py;
      this.fixX = px << 10;
      this.fixY = py << 10;
   }

    public final void step(int dt) {
        this.phase += this.accelX * dt >> 4;
        if(this.phase < 0) {
           // One wrap per call keeps phase in range only while a single step moves it by less than
           // 368640.
           this.phase += 368640;
        }

        if(this.phase > 368640) {
           this.phase -= 368640;
        }

        if(this.accelY != 0) {
           this.velY += dt * this.accelY >> 4;
        }

        // Velocities are given for a 240x320 screen
        int scaledVelX = this.velX * Screen.width / 240;
        int scaledVelY = this.velY * Screen.height / 320;

        // The shift by 4 makes dt 16 add the whole scaled velocity and dt 8 add half of it.
        this.fixX += scaledVelX * dt >> 4;
        this.fixY += scaledVelY * dt >> 4;

        this.px = this.fixX >> 10;
        this.py = this.fixY >> 10;
        if(this.py + this.hitBottom > maxY) {
           this.py = maxY - this.hitBottom;
           this.fixY = this.py << 10;
           // bounce is a fraction of 1024: with bounce 512, velY 2048 becomes -1024.
           this.velY = -this.velY * this.bounce >> 10;
        }

        if(!this.bounded) {
            return;
        }

        // Only one side is clamped per call, since each branch returns.
        if(this.px + this.hitLeft < minX) {
            this.px = minX - this.hitLeft;
            this.fixX = this.px << 10;
            this.velX = -this.velX * this.bounce >> 10;
            return;
        }

        if(this.px + this.hitRight > maxX) {
            this.px = maxX - this.hitRight;
            this.fixX = this.px << 10;
            this.velX = -this.velX * this.bounce >> 10;
            return;
        }
    }
}
