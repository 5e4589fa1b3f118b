package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Keys as bit masks (1 up, 2 right, 4 down, 8 left, 16 fire, 32 left soft key, 128 right soft key,
 * 256 << d the digit d), the frame clock, and the platform handles of the running MIDlet.
 */
public final class Input {
    public static Graphics graphics;
    public static Object canvas;
    public static Display display;
    /** raw code of the last key that maps to no bit (a typed character), 0 once read */
    public static int keyCode;
    public static int keyHold;
    /** ms of the current frame */
    public static int frameDelta;
    /** running game time in ms */
    public static int frameTick;

    private static int down;
    private static int pressed;
    private static int latched;
    private static int blockedUntil;

    /** True if a key of mask was pressed this frame. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** True if a key of mask is held down now. */
    public static boolean isKeyDown(int mask) {
        return (down & mask) != 0;
    }

    public static void consume(int mask) {
        pressed &= ~mask;
        latched &= ~mask;
        down &= ~mask;
        // Only the full mask (bits 0..19, every key bit) also clears the typed keyCode.
        if (mask == 1048575) {
            keyCode = 0;
        }
    }

    public static void blockKeys(int ms) {
        // frameTick moves only in beginFrame, so the block counts game time, not wall time.
        blockedUntil = frameTick + ms;
        consume(1048575);
    }

    public static InputStream openResource(String path) throws IOException {
        return new StringBuffer().getClass().getResourceAsStream(path);
    }

    public static void vibrate(int ms) {
        if (GameData.vibrationOn && display != null) {
            display.vibrate(ms);
        }
    }

    /** The bits of a key: its digit, its game action and the soft keys. */
    public static int keyBits(Canvas c, int code) {
        int bits = 0;
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // Digit d gives 256 << d, e.g. KEY_NUM5 gives 8192.
            bits = 1 << (8 + code - Canvas.KEY_NUM0);
        } else if (code == Canvas.KEY_STAR) {
            bits = 262144;
        } else if (code == Canvas.KEY_POUND) {
            bits = 524288;
        } else if (code == -6 || code == -21) {
            // Soft keys return at once and never get a game-action bit.
            return 32;
        } else if (code == -7 || code == -22) {
            return 128;
        } else if (code == -8) {
            // This code gets no bit, so a press of it is stored in keyCode.
            return 0;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for an invalid code; that key keeps only
        // its digit bits.
        try {
            action = c.getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP: return bits | 1;
            case Canvas.RIGHT: return bits | 2;
            case Canvas.DOWN: return bits | 4;
            case Canvas.LEFT: return bits | 8;
            case Canvas.FIRE: return bits | 16;
        }
        return bits;
    }

    /**
     * Synchronized because key callbacks run on the event thread and beginFrame runs on the game
     * thread.
     */
    public static synchronized void keyPressed(Canvas c, int code) {
        int bits = keyBits(c, code);
        // A press during the block is dropped entirely. Releases are never blocked, so down still
        // clears.
        if (frameTick < blockedUntil) {
            return;
        }
        if (bits == 0) {
            keyCode = code;
            keyHold = 0;
            return;
        }
        down |= bits;
        latched |= bits;
    }

    public static synchronized void keyRepeated(Canvas c, int code) {
        // Repeats re-fire only the four directions and never set down.
        int bits = keyBits(c, code) & 15;
        if (frameTick >= blockedUntil) {
            latched |= bits;
        }
    }

    public static synchronized void keyReleased(Canvas c, int code) {
        down &= ~keyBits(c, code);
    }

    /** Start of a frame: the presses since the last frame become this frame's. */
    public static synchronized void beginFrame(int dt) {
        frameDelta = dt;
        frameTick += dt;
        // A press and release between two frames still shows as pressed for one whole frame.
        pressed = latched;
        latched = 0;
    }
}
