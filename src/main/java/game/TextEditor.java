package game;

/**
 * Name entry: digit keys type letters as on a phone keypad (repeated presses cycle through a key's
 * letters, a pause keeps the letter), typed characters are taken as they are.
 */
public final class TextEditor {
    private static final String[] KEYS = { " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    private static final int TIMEOUT = 1000;
    private StringBuffer text;
    private int lastKey = -1;
    private int tap;
    private long now;
    private long lastTime;

    public TextEditor(String initial) {
        setText(initial);
    }

    public void setText(String s) {
        text = new StringBuffer(s);
        lastKey = -1;
    }

    public String getText() {
        return text.toString();
    }

    /** Keeps the letter being cycled once the pause is over. */
    public void tick(long nowMs) {
        now = nowMs;
        if (lastKey >= 0 && now - lastTime > TIMEOUT) {
            lastKey = -1;
        }
    }

    /** keyBit 1 << (8 + d) types on digit d; 0 types the character Input.keyCode. */
    public void insert(int keyBit, int max) {
        if (keyBit == 0) {
            lastKey = -1;
            if (Input.keyCode >= 32 && Input.keyCode < 256 && text.length() < max) {
                text.append((char) Input.keyCode);
            }
            return;
        }
        int d = 0;
        while (d < 9 && keyBit != 1 << (8 + d)) {
            d++;
        }
        if (d == lastKey) {
            tap = (tap + 1) % KEYS[d].length();
            text.setCharAt(text.length() - 1, KEYS[d].charAt(tap));
        } else if (text.length() < max) {
            tap = 0;
            text.append(KEYS[d].charAt(0));
        } else {
            return;
        }
        lastKey = d;
        lastTime = now;
    }

    public void backspace() {
        lastKey = -1;
        if (text.length() > 0) {
            text.setLength(text.length() - 1);
        }
    }
}
