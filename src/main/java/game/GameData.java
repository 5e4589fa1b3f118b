/*
 * Keeps the game's settings, per-level best scores, player names, server ids and ranking tables in
 * static fields, encodes them at fixed offsets of the SaveStore.data buffer, and exchanges scores
 * with a server. Settings sit in bytes 0 to 3, twelve 4-byte best scores start at byte 4, regCode
 * and userId are 12-byte strings at 60 and 72, ranking blocks of five 20-byte rows start at 84,
 * and four 12-byte names sit at 3684, which is 84 + 36 * 100. Ranking rows pass through the shared
 * SaveSlots arrays: loadRankings fills them, submitScore and onNetResponse edit them, and
 * saveRankings writes them back. startNetRequest launches a ServerRequest thread, and
 * onNetResponse does nothing until that thread reports done; it then parses the reply, saves, and
 * reports a result code to the MainMenu listener.
 */
package game;

public final class GameData {

    public static boolean musicOn;


    public static boolean vibrationOn;


    public static byte controlMode;


    public static boolean hasSave;


    public static byte language;


    public static boolean netEnabled;


    public static boolean showingNearList;


    public static boolean scoreRanked;


    public static String[] playerNames;


    public static int levelIndex;


    public static boolean soundEnabled = false;


    public static boolean vibrateEnabled = true;


    public static int startSlot;


    public static String[] soundNames;


    public static String[] resourceNames;


    /**
     * One entry per level 0 to 11, where -1 marks a level with no best score.
     */
    public static int[] bestScores = new int[12];


    /**
     * "-1" means no id; stored as a 12-byte string at offset 72.
     */
    public static String userId = "-1";


    /**
     * "-1" means no code; stored as a 12-byte string at offset 60, and request 100 succeeds only
     * if its reply replaces it.
     */
    public static String regCode = "-1";


    /**
     * Rank, name and score text of the top or near row currently being parsed.
     */
    private static String[] rowFields = new String[3];


    private static int topCount = 0;


    /**
     * True from startNetRequest until onNetResponse finishes or reports a failure.
     */
    public static boolean netBusy = false;


    /**
     * Level of the pending request; its reply lists are stored in ranking blocks currentLevel + 12
     * and currentLevel + 24.
     */
    public static int currentLevel = 0;


    private static String[] parseFields = new String[3];


    /**
     * Number of near-list rows announced after the top rows.
     */
    private static int nearCount = 0;


    /**
     * Receives the result code; it is set only by startNetRequest, so onNetResponse relies on a
     * request having been started.
     */
    private static MainMenu netListener;


    private static ServerRequest netThread = null;


    /**
     * Handed back to the listener as the result for requests 200 and 302.
     */
    private static int returnRow;


    public static String pendingName;


    public static String appVersion;


    /**
     * Reset player names, best scores and the resource tables.
     */
    public static final void reset() {
        // Four names, matching the four 12-byte name fields at offset 3684 that loadData fills.
        playerNames = new String[4];
        for (int i = 0; i < 4; i++) {
            playerNames[i] = "";
        }

        pendingName = null;

        for (int i = 0; i < 12; i++) {
            bestScores[i] = -1;
        }

        netEnabled = false;

        soundNames = new String[] { "LOGO", "MENU", "WIN", "LOSE", "WHISTLE", "HITBALL", "SELECT" };
        resourceNames = new String[] { "STND", "BAR0", "BAR1", "SKY_", "CHAR", "SOCC", "ICEH", "BASK", "VOLE", "AFOT", "IGMN", "TRIB", "SKY1" };
    }

    /**
     * Create the state for the given id, or null for an unknown id.
     */
    public static AppState createState(int id) {
        AppState state = null;
        // Ids 1, 2 and 3 give the intro, main menu and mini game; any other id returns null.
        switch (id) {
            case 1:
                state = new IntroScreen();
                break;
            case 2:
                state = new MainMenu();
                break;
            case 3:
                state = new MiniGame();
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * Reset and initialize game data.
     */
    public static final void initNewGame() {
        // Takes the language currently active in Localizer rather than a stored one.
        language = Localizer.activeLanguage;
        controlMode = 23;
        musicOn = true;
        vibrationOn = true;

        for (int i = 0; i < 12; i++) {
            bestScores[i] = -1;
        }

        SaveSlots.initSlots();
    }

    /**
     * Load game data from the save store.
     */
    public static final void loadData() {
        // Called with true before any field is decoded; saveData and saveRankings call it with
        // false after encoding.
        SaveStore.syncRecords(true);

        language = SaveStore.data[0];
        musicOn = SaveStore.data[1] != 0;
        vibrationOn = SaveStore.data[2] != 0;
        controlMode = SaveStore.data[3];

        for (int i = 0; i < 12; i++) {
            // Best score i sits at 4 + 4 * i, so level 11 occupies bytes 48 to 51.
            bestScores[i] = Screen.readInt(SaveStore.data, 4 + i * 4);
        }

        regCode = Screen.readString(SaveStore.data, 60, 12);
        userId = Screen.readString(SaveStore.data, 72, 12);

        // playerNames must already be allocated by reset, since the names are stored into that
        // array.
        int offset = 3684;
        for (int i = 0; i < 4; i++) {
            playerNames[i] = Screen.readString(SaveStore.data, offset, 12);
            offset += 12;
        }
    }

    /**
     * Load rankings for a specific level from save data.
     */
    public static final void loadRankings(int level) {
        // Replaces the three SaveSlots arrays with new five-entry ones before filling them.
        SaveSlots.slotRanks = new int[5];
        SaveSlots.slotLabels = new String[5];
        SaveSlots.slotValues = new int[5];

        // Each block is 5 rows of 20 bytes: a 4-byte rank, a 12-byte label and a 4-byte value.
        // Level 2 starts at 84 + 2 * 100 = 284. Blocks 12 to 23 and 24 to 35 hold the top and near
        // lists that onNetResponse stores.
        int offset = 84 + level * 5 * 20;
        for (int i = 0; i < 5; i++) {
            SaveSlots.slotRanks[i] = Screen.readInt(SaveStore.data, offset);
            SaveSlots.slotLabels[i] = Screen.readString(SaveStore.data, offset + 4, 12);
            SaveSlots.slotValues[i] = Screen.readInt(SaveStore.data, offset + 4 + 12);
            offset += 20;
        }
    }

    /**
     * Save all game data to save store.
     */
    public static final void saveData(boolean save) {
        // Mirrors loadData's layout byte for byte; any offset change has to be made in both.
        SaveStore.data[0] = language;
        SaveStore.data[1] = (byte) (musicOn ? 1 : 0);
        SaveStore.data[2] = (byte) (vibrationOn ? 1 : 0);
        SaveStore.data[3] = controlMode;

        for (int i = 0; i < 12; i++) {
            Screen.writeInt(SaveStore.data, 4 + i * 4, bestScores[i]);
        }

        Screen.writeString(SaveStore.data, 60, regCode, 12);
        Screen.writeString(SaveStore.data, 72, userId, 12);

        int offset = 3684;
        for (int i = 0; i < 4; i++) {
            Screen.writeString(SaveStore.data, offset, playerNames[i], 12);
            offset += 12;
        }

        // With false the buffer is only updated, so a caller can make several writes and sync
        // once.
        if (save) {
            SaveStore.syncRecords(false);
        }
    }

    /**
     * Save rankings for a specific level.
     */
    public static final void saveRankings(int level, boolean save) {
        // Same offsets as loadRankings; expects all three SaveSlots arrays to hold five entries.
        int offset = 84 + level * 5 * 20;
        for (int i = 0; i < 5; i++) {
            Screen.writeInt(SaveStore.data, offset, SaveSlots.slotRanks[i]);
            Screen.writeString(SaveStore.data, offset + 4, SaveSlots.slotLabels[i], 12);
            Screen.writeInt(SaveStore.data, offset + 4 + 12, SaveSlots.slotValues[i]);
            offset += 20;
        }

        if (save) {
            SaveStore.syncRecords(false);
        }
    }

    /**
     * Submit a score and try to insert it into the top-5 rankings.
     */
    public static final boolean submitScore(int level, String playerName, int score) {
        // Loads the level's stored five rows into SaveSlots first, so the insertion works on saved
        // data.
        loadRankings(level);

        boolean ranked;
        // Index 4, the lowest entry; values are kept in descending order, so a score must beat it
        // to enter.
        int slot = SaveSlots.slotValues.length - 1;

        if (score > SaveSlots.slotValues[slot]) {
            int i = slot;

            // Shifts labels and values down until the gap sits under a larger value, while ranks
            // stay with their slot positions. With values 90,70,50,30,10 and score 60, 10 drops
            // off, 50 and 30 move down, and 60 lands at index 2. A tie goes below the equal score
            // because the test is strict.
            while (i > 0 && score > SaveSlots.slotValues[i - 1]) {
                SaveSlots.slotLabels[i] = SaveSlots.slotLabels[i - 1];
                SaveSlots.slotValues[i] = SaveSlots.slotValues[i - 1];
                i--;
            }

            SaveSlots.slotLabels[i] = playerName;
            SaveSlots.slotValues[i] = score;
            ranked = true;
        } else {
            ranked = false;
        }

        // Best scores exist only for levels 0 to 11.
        if (level < 12 && bestScores[level] < score) {
            bestScores[level] = score;

        }

        // Writes the general data without syncing, then the rankings with a single sync that
        // covers both.
        saveData(false);
        saveRankings(level, true);

        return ranked;
    }

    /**
     * Compute the field width (for byte offset tracking in parsing).
     */
    private static int fieldWidth(String s) {
        // Adds one for the comma after the field; a null field counts as zero.
        return s == null ? 0 : s.length() + 1;
    }

    /**
     * Trim a player name to max 12 characters.
     */
    private static String trimName(String name) {
        name = name.trim();
        // Names are cut to 12 characters to fit the 12-byte save fields.
        return name.length() >= 12 ? name.substring(0, 12) : name;
    }

    /**
     * Read a comma-delimited field from byte array.
     */
    private static String readField(byte[] buffer, int offset, int terminator, byte delimiter) {
        int i = offset;
        // Scans to the first comma (byte 44) or the line end; an empty field gives "" rather than
        // null.
        while (i < terminator && buffer[i] != 44) {
            i++;
        }

        return i > offset ? new String(buffer, offset, i - offset) : "";
    }

    /**
     * Read an integer field from byte array.
     */
    private static int readInt(byte[] buffer, int offset, int terminator, byte delimiter) {
        int i = offset;
        while (i < terminator && buffer[i] != 44) {
            i++;
        }

        // Empty or non-numeric text yields 0, so a missing count reads as no rows.
        if (i > offset) {
            try {
                return Integer.parseInt(new String(buffer, offset, i - offset));
            } catch (Throwable ignored) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Start a network request.
     */
    public static boolean startNetRequest(MainMenu listener, int row, int requestType, int level, int score) {
        netListener = listener;
        returnRow = row;
        netBusy = true;
        String scoreStr = String.valueOf(score);
        currentLevel = level;
        // Levels go to the server 1-based: level 0 is sent as "1".
        String levelStr = String.valueOf(level + 1);

        switch (requestType) {
            case 100: {
                // Request 100 drops both ids; the first line of its reply becomes the new regCode.
                regCode = "-1";
                userId = "-1";
                break;
            }

            case 101: {
                userId = "-1";
                // Request 101 sends regCode in the score position and clears userId, which the
                // reply's first line refills.
                scoreStr = regCode;
                break;
            }

            case 200: {
                // Request 200 uploads every level with a positive best score as two parallel comma
                // lists. With bestScores[0] = 500 and bestScores[3] = 120 it sends levels "1,4"
                // and scores "500,120"; the scores are reset to -1 once the reply is handled.
                levelStr = "";
                scoreStr = "";
                boolean first = true;

                for (int i = 0; i < 12; i++) {
                    if (bestScores[i] > 0) {
                        if (!first) {
                            levelStr = new StringBuffer().append(levelStr).append(",").toString();
                            scoreStr = new StringBuffer().append(scoreStr).append(",").toString();
                        }

                        levelStr = new StringBuffer().append(levelStr).append(String.valueOf(i + 1)).toString();
                        scoreStr = new StringBuffer().append(scoreStr).append(String.valueOf(bestScores[i])).toString();
                        first = false;
                    }
                }
                break;
            }
        }

        // The request runs on its own thread; this returns true at once, and completion is polled
        // through netThread.done.
        netThread = new ServerRequest(requestType, userId, levelStr, scoreStr, 5);
        netThread.start();
        return true;
    }

    /**
     * Handle network response after server request completes.
     */
    public static void onNetResponse() {
        int playerRank = 0;
        int playerScore = 0;

        // Returns immediately until the thread has finished, so it can be called repeatedly while
        // netBusy is true.
        if (netThread != null && netThread.done) {
            if (netThread.response != null) {
                try {
                    byte[] buffer = netThread.response.getBytes();

                    // Remove carriage returns
                    int length = buffer.length;
                    // Each byte 13 is removed by shifting the rest left, and i steps back so
                    // consecutive ones are all caught.
                    for (int i = 0; i < length - 1; i++) {
                        if (buffer[i] == 13) {
                            for (int j = i; j < length - 1; j++) {
                                buffer[j] = buffer[j + 1];
                            }
                            length--;
                            i--;
                        }
                    }
                    // Keeps only the bytes left after removal, in an array of the shortened
                    // length.
                    byte[] responseData = new byte[length];
                    System.arraycopy(buffer, 0, responseData, 0, length);

                    int lineNum = 0;
                    topCount = 0;
                    nearCount = 0;
                    int offset = 0;
                    int i = 0;

                    // Walks the reply line by line and stops at the first byte 60; a line ends at
                    // a line feed (10) or at the last byte, and offset marks the current line's
                    // start.
                    while (i < responseData.length && responseData[i] != 60) {
                        if (responseData[i] == 10 || i == responseData.length - 1) {
                            if (lineNum == 0) {
                                if (netThread.command == 100) {
                                    regCode = new String(responseData, offset, i - offset);
                                } else {
                                    userId = new String(responseData, offset, i - offset);
                                }
                                offset = i + 1;
                            } else if (lineNum == 1) {
                                offset += fieldWidth(parseFields[0] = readField(responseData, offset, i, (byte) 44));
                                offset += fieldWidth(parseFields[1] = readField(responseData, offset, i, (byte) 44));
                                offset += fieldWidth(parseFields[2] = readField(responseData, offset, i, (byte) 44));
                                parseFields[1] = trimName(parseFields[1]);

                                // For requests other than 100, a first field of "-2" moves the id
                                // from userId into regCode and clears userId.
                                if (netThread.command != 100 && parseFields[0].compareTo("-2") == 0) {
                                    regCode = userId;
                                    userId = "-1";
                                }
                            } else if (lineNum == 2) {
                                // An unparsable rank stays 0, which keeps the player row out of
                                // slot 4.
                                try {
                                    playerRank = Integer.parseInt(parseFields[0]);
                                    playerScore = Integer.parseInt(parseFields[2]);
                                } catch (Throwable ignored) {}

                                topCount = readInt(responseData, offset, i, (byte) 44);
                                if (topCount > 0) {
                                    SaveSlots.initSlots();
                                }
                                offset = i + 1;
                            } else if (lineNum > 2 && lineNum < 2 + topCount + 1) {
                                offset += fieldWidth(rowFields[0] = readField(responseData, offset, i, (byte) 44));
                                offset += fieldWidth(rowFields[1] = readField(responseData, offset, i, (byte) 44));
                                offset += fieldWidth(rowFields[2] = readField(responseData, offset, i, (byte) 44));
                                rowFields[1] = trimName(rowFields[1]);

                                try {
                                    SaveSlots.slotRanks[lineNum - 2 - 1] = Integer.parseInt(rowFields[0]);
                                    SaveSlots.slotLabels[lineNum - 2 - 1] = rowFields[1];
                                    SaveSlots.slotValues[lineNum - 2 - 1] = Integer.parseInt(rowFields[2]);
                                } catch (Throwable ignored) {}
                            } else if (lineNum == 3 + topCount) {
                                // The line after the top rows gives the near-list count.
                                nearCount = readInt(responseData, offset, i, (byte) 44);
                                if (topCount > 0) {
                                    // If the player ranks below the fifth listed rank, the
                                    // player's own row replaces slot 4; the top list is then
                                    // stored in block currentLevel + 12 before the slots are
                                    // reused for near rows.
                                    if (playerRank > 0 && SaveSlots.slotRanks[4] > 0 && playerRank > SaveSlots.slotRanks[4]) {
                                        SaveSlots.slotRanks[4] = playerRank;
                                        SaveSlots.slotLabels[4] = parseFields[1];
                                        SaveSlots.slotValues[4] = playerScore;
                                    }
                                    saveRankings(currentLevel + 12, false);
                                }
                                if (nearCount > 0) {
                                    SaveSlots.initSlots();
                                }
                                offset = i + 1;
                            } else if (lineNum > 3 + topCount && lineNum < 3 + topCount + nearCount + 1) {
                                // Near rows follow the count line and fill slot lineNum - 4 -
                                // topCount, starting at 0.
                                offset += fieldWidth(rowFields[0] = readField(responseData, offset, i, (byte) 44));
                                offset += fieldWidth(rowFields[1] = readField(responseData, offset, i, (byte) 44));
                                offset += fieldWidth(rowFields[2] = readField(responseData, offset, i, (byte) 44));
                                rowFields[1] = trimName(rowFields[1]);

                                try {
                                    SaveSlots.slotRanks[lineNum - 3 - 1 - topCount] = Integer.parseInt(rowFields[0]);
                                    SaveSlots.slotLabels[lineNum - 3 - 1 - topCount] = rowFields[1];
                                    SaveSlots.slotValues[lineNum - 3 - 1 - topCount] = Integer.parseInt(rowFields[2]);
                                } catch (Throwable ignored) {}
                            }

                            lineNum++;
                        }
                        i++;
                    }
                } catch (Throwable ex) {
                    // Any parse failure clears the busy state and reports result 42.
                    netThread.done = false;
                    netBusy = false;
                    netListener.showNetResult(42);
                    return;
                }

                // A registration whose reply left regCode at "-1" is also reported as 42.
                if (netThread.command == 100 && regCode.compareTo("-1") == 0) {
                    netThread.done = false;
                    netBusy = false;
                    netListener.showNetResult(42);
                    return;
                }

                // With no near list the top list is stored here; this also covers replies that end
                // before the count line, where the store during parsing never ran.
                if (topCount > 0 && nearCount <= 0) {
                    if (playerRank > 0 && SaveSlots.slotRanks[4] > 0 && playerRank > SaveSlots.slotRanks[4]) {
                        SaveSlots.slotRanks[4] = playerRank;
                        SaveSlots.slotLabels[4] = parseFields[1];
                        SaveSlots.slotValues[4] = playerScore;
                    }
                    saveRankings(currentLevel + 12, false);
                } else if (nearCount > 0) {
                    // With a near list the slots hold it, so it goes to block currentLevel + 24.
                    if (playerRank > 0 && SaveSlots.slotRanks[4] > 0 && playerRank > SaveSlots.slotRanks[4]) {
                        SaveSlots.slotRanks[4] = playerRank;
                        SaveSlots.slotLabels[4] = parseFields[1];
                        SaveSlots.slotValues[4] = playerScore;
                    }
                    saveRankings(currentLevel + 24, false);
                }

                // Persists ids, best scores and the ranking blocks written above in one sync.
                saveData(true);
                netThread.done = false;
                netBusy = false;
                System.out.println(new StringBuffer().append("net.cmd: ").append(netThread.command).toString());

                // Result codes: 100 reports 38; 101 reports 38 if userId is still "-1", else 39;
                // 200 and 302 report the row given to startNetRequest.
                switch (netThread.command) {
                    case 100: {
                        netListener.showNetResult(38);
                        break;
                    }

                    case 101: {
                        netListener.showNetResult(userId.compareTo("-1") == 0 ? 38 : 39);
                        break;
                    }

                    case 200: {
                        // After an upload the best scores are cleared to -1 and saved again.
                        for (int i = 0; i < 12; i++) {
                            bestScores[i] = -1;
                        }
                        saveData(true);
                        netListener.showNetResult(returnRow);
                        break;
                    }

                    case 302: {
                        showingNearList = false;
                        // Reloads the stored top list of this level into SaveSlots.
                        loadRankings(currentLevel + 12);
                        netListener.showNetResult(returnRow);
                        break;
                    }
                }
            } else {
                // A finished thread with no response is reported as 42.
                netThread.done = false;
                netBusy = false;
                netListener.showNetResult(42);
            }
        }
    }
}
