/*
 * Loads one language's texts and serves them by index. loadLanguage reads every string of the "f"
 * resource into memory, and from the "s" resource it reads a table of byte offsets for further
 * strings. getString reads those further strings one at a time, keeping a one-entry cache. Both
 * resources store unsigned-short counts and lengths, followed by ISO-8859-1 bytes.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Localizer {
    private static int count;
    private static int offsetCount;
    private static int[] offsets;
    private static String[] strings;
    private static int cachedId;
    private static String cachedText;
    public static byte activeLanguage = -1;

    public static final void loadLanguage(byte languageCode) {
        try {
            byte idx = languageCode;
            // Any code outside 0..5 falls back to language 0.
            if (languageCode < 0 || idx >= 6) {
                idx = 0;
            }

            DataInputStream strStream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream((new StringBuffer()).append("/FLANG_").append(idx).append("f").toString()));
            // The old tables are dropped and a collection is requested before the new ones are
            // allocated.
            offsets = null;
            strings = null;
            System.gc();
            // The f file holds a count, then for each string a length followed by that many bytes.
            strings = new String[count = strStream.readUnsignedShort()];

            for (int i = 0; i < count; ++i) {
                int len = strStream.readUnsignedShort();
                byte[] buf = new byte[len];
                strStream.readFully(buf);
                strings[i] = new String(buf, "ISO-8859-1");
            }
            strStream.close();

            DataInputStream sizeStream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream((new StringBuffer()).append("/FLANG_").append(idx).append("s").toString()));
            // The offsets count bytes from the start of the s file, header included, because
            // getString skips them from the file's first byte.
            offsets = new int[offsetCount = sizeStream.readUnsignedShort()];

            for (int i = 0; i < offsetCount; ++i) {
                offsets[i] = sizeStream.readUnsignedShort();
            }
            sizeStream.close();

            GameData.language = idx;
            // Clears the cache so that a text of the old language is not returned.
            cachedId = -1;
        } catch (Exception ex) {
        }
    }

    /**
     * Maps codes 42 to 47 to language indices 0, 1, 3, 4, 2 and 5; any other code gives 0.
     */
    public static byte mapCode(int code) {
        byte result = 0;
        switch (code) {
            case 42:
                result = 0;
                break;
            case 43:
                result = 1;
                break;
            case 44:
                result = 3;
                break;
            case 45:
                result = 4;
                break;
            case 46:
                result = 2;
                break;
            case 47:
                result = 5;
                break;
        }

        return result;
    }

    public static final String getString(int index) {
        if (index >= count) {
            // Texts past the preloaded table are read from the "s" file on demand
            if (cachedId == index && cachedText != null) {
                return cachedText;
            } else {
                try {
                    DataInputStream sizeStream = new DataInputStream(new StringBuffer().getClass().getResourceAsStream((new StringBuffer()).append("/FLANG_").append(Math.max(0, GameData.language)).append("s").toString()));
                    // Index count maps to offsets[0], and at that offset lie a length and the
                    // bytes. Before any load, count is 0 and offsets is null, so this throws and
                    // the error text below is returned.
                    sizeStream.skipBytes(offsets[index - count]);
                    byte[] buf = new byte[sizeStream.readUnsignedShort()];
                    sizeStream.readFully(buf);
                    sizeStream.close();
                    cachedId = index;
                    return cachedText = new String(buf, "ISO-8859-1");
                } catch (Exception ex) {
                    // An error yields the index followed by " ID ERROR", for example "205 ID
                    // ERROR".
                    return (new StringBuffer()).append("").append(index).append(" ID ERROR").toString();
                }
            }
        } else {
            return strings[index];
        }
    }
}
