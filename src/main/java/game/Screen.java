/*
 * Derives the screen layout from the canvas size and packs data into byte arrays. setSize must run
 * before any layout field is read, since every field stays 0 until then. The int helpers store in
 * big-endian order, readString and writeString handle zero-padded fixed-width text fields, and
 * readTable decodes int tables whose rows are each prefixed by their length. freeTable and
 * releaseSprites accept null and drop each element's reference.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen geometry, set from the canvas size, and the byte and table helpers.
 */
public final class Screen {
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    /** meter length scale: a 100 % meter is 100 * scale / 240 pixels */
    public static int scale;
    public static int margin;
    public static int insetX;
    public static int borderSize;
    public static int bottomMargin;
    public static int bottomY;
    public static int marginX;
    public static int marginY;
    public static int barHeight;
    /** camera lead: screen x at which the followed object is kept */
    public static int leftInset;
    public static int rightInset;
    public static int scrollLead;
    public static int bottomInset;
    public static int viewTop;

    public static void setSize(int w, int h) {
        width = w;
        height = h;
        centerX = w / 2;
        centerY = h / 2;
        // For w = 240, scale is 130, so a full meter is 100 * 130 / 240 = 54 pixels.
        scale = w * 13 / 24;
        margin = w / 15;
        insetX = margin << 1;
        borderSize = h / 80;
        bottomMargin = h / 5;
        bottomY = 0;
        marginX = w / 3;
        marginY = h * 3 / 8;
        barHeight = h / 5;
        leftInset = w / 3;
        rightInset = w / 10;
        scrollLead = w / 2;
        bottomInset = h / 8;
        viewTop = h / 4;
    }

    public static int readIntAt(byte[] b, int off) {
        // Each byte is masked with 255 so that a negative byte does not sign-extend over the
        // higher bytes; FF 00 00 01 reads as -16777215.
        return ((b[off] & 255) << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8) | (b[off + 3] & 255);
    }

    public static void writeIntAt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static int readInt(byte[] b, int off) {
        return readIntAt(b, off);
    }

    public static void writeInt(byte[] b, int off, int v) {
        writeIntAt(b, off, v);
    }

    /** A zero-filled field of len bytes; the text ends at the first 0. */
    public static String readString(byte[] b, int off, int len) {
        int n = 0;
        while (n < len && b[off + n] != 0) {
            n++;
        }
        // Uses the platform default encoding; a field with no 0 byte yields all len bytes.
        return new String(b, off, n);
    }

    public static void writeString(byte[] b, int off, String s, int len) {
        // Null is written as an all-zero field; text longer than len is cut at len bytes and gets
        // no terminating 0, which readString allows for.
        byte[] data = (s == null ? "" : s).getBytes();
        for (int i = 0; i < len; i++) {
            b[off + i] = i < data.length ? data[i] : 0;
        }
    }

    /** One table: u16 rows, then per row u16 n and n big-endian ints. The stream stays open. */
    public static int[][] readTable(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        // Row counts and row lengths are unsigned 16-bit values, so at most 65535; a stream that
        // ends early throws EOFException.
        int[][] table = new int[dis.readUnsignedShort()][];
        for (int row = 0; row < table.length; row++) {
            table[row] = new int[dis.readUnsignedShort()];
            for (int col = 0; col < table[row].length; col++) {
                table[row][col] = dis.readInt();
            }
        }
        return table;
    }

    public static void freeTable(int[][] table) {
        for (int i = 0; table != null && i < table.length; i++) {
            table[i] = null;
        }
    }

    public static void releaseSprites(AnimatedSprite[] sprites) {
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            sprites[i] = null;
        }
    }
}
