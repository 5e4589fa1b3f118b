/*
 * Runs a minigame session as a per-frame state machine: update advances the current screen state
 * and then any running scene transition, and render draws that state followed by the transition
 * overlay. Scenes are chosen by slot through shuffleOrder, created in loadScene and preloaded
 * before play, and character sprites are kept between scenes when their page ids match. A round
 * moves through loading, optional instructions, countdown, play, round-over and result screens.
 * Lives, wins per set and score live in static fields shared by every instance. Ending the session
 * submits the score and makes update return 2.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The main controller for the minigame. */
public final class MiniGame implements GameScreen {

    /**
     * State ids are only compared for equality, so their values need not be in order; the 99 set
     * by the constructor matches none of them.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_ASK_MOTION = 9;
    private static final int STATE_TEXT_ANIM = 4;
    private static final int STATE_RESULT = 5;
    private static final int STATE_COUNTDOWN = 6;
    private static final int STATE_ROUND_OVER = 7;
    private static final int STATE_INSTRUCTIONS = 3;
    private static final int STATE_PLAY_AGAIN = 8;

    /** Play mode: 0 one event, 1 random, 2 tournament */
    public static int playMode;

    /** Number of remaining lives */
    public static int lives;

    /** Number of rounds won in the current set */
    public static int attempts;

    /** The current scene instance */
    public static SceneView currentScene;

    /**
     * Slot that the running transition will load when it swaps scenes.
     */
    private static int stage;
    /**
     * Value update returns; reset to 3 each frame and set to 2 by showResult.
     */
    private static int returnCode;
    /**
     * 0 means no transition is running; 1 to 4 select the effects handled at the end of update and
     * render.
     */
    private static int transitionMode;
    /**
     * Milliseconds into the current transition; each frame adds at most 100 in modes 1 and 3.
     */
    private static int transitionProgress;
    /**
     * Set when a scene swap starts and cleared once preloading reaches 100, freezing transition
     * progress while the new scene loads.
     */
    private static boolean layoutPending;
    /**
     * Wins needed to finish a set; 3 in modes 0 and 2, 1 in mode 1, raised by switchScene and the
     * tournament wrap.
     */
    public static int maxAttempts;
    private static int score;
    /**
     * Points still to be added to score on the result screen, one per tick of its counting
     * animation.
     */
    private static int bonusCount;
    private static int extraBonus;
    /**
     * Milliseconds accumulated by update across all states; states that time themselves reset it
     * on entry.
     */
    public static int elapsed;
    /**
     * Slot currently being played; nextSlot and loadScene keep it up to date.
     */
    private static int selectedIndex;
    /**
     * Guards the sprite setup so it runs once per entry into STATE_LOADING.
     */
    private static boolean loading;
    /**
     * Page ids matching charImages by index, used to decide which sprites can be reused.
     */
    private static int[] charIds = new int[0];
    /**
     * Highlighted answer on the yes/no prompts.
     */
    private static boolean yesSelected;

    public static int screenState = 0;
    private static int animTimer = 0;
    private static int textAreaWidth;
    private static int textAreaHeight;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Indexed by scene id (the value read from shuffleOrder), not by slot; nextSlot skips scenes
     * whose flag is false.
     */
    public static final boolean[] enabledSlots = { true, true, true, true, true, true, true, true, true, true };

    /**
     * Maps slot to scene id; initOrder makes it the identity, and mode 1 shuffles it each time
     * play wraps to slot 0.
     */
    private static int[] shuffleOrder;
    /**
     * Bit mask with one bit per event slot, set once that event's instructions have been shown.
     */
    private int instructionsShown;
    /**
     * Lives at the start of the current set; the 100-point extra bonus needs lives to still equal
     * it.
     */
    private static int savedLives;
    /**
     * Picks which win or loss message string is shown on the round-over screen.
     */
    private static int variant;
    private static int introFrames;
    /**
     * Whether the current transition has already loaded its new scene, so the swap runs once.
     */
    private static boolean sceneSwitched;
    /**
     * Scene label used when charImages were last built; sprites are rebuilt around their images
     * when it changes.
     */
    private static String lastSpriteKey = "";
    /**
     * Pause menu; created only on entry to STATE_PAUSED and dropped on every state change.
     */
    private static OptionsMenu overlay;
    /**
     * Current animated size of the framed box, eased towards panelWidth and panelHeight by render.
     */
    private static int shownWidth;
    private static int shownHeight;

    /**
     * Wipe sizes scaled from a 240 px reference width, set once in the constructor.
     */
    private final int maxWipe;
    private final int wipeStep;
    private final int wipeStart;

    /** Rectangle-based wipe transition data (x, y, w, h for 4 quadrants). */
    private static int[][] wipeRects = new int[4][4];
    /**
     * Per-millisecond growth of fxPos and fyPos in 10-bit fixed point.
     */
    private static int dxPerTick;
    private static int dyPerTick;
    private static int fxPos;
    private static int fyPos;
    private static int clipW;
    private static int clipH;
    /**
     * False while the quadrant wipe closes in, true while it opens out after the swap.
     */
    private static boolean wipeReverse = false;
    public static ImagePreloader preloader = ImagePreloader.getInstance(GameData.resourceNames, new String[0], 16);
    public static AnimatedSprite[] charImages;

    public MiniGame() {
        // At 240 px wide these give 128, 16 and 16; at 176 px integer division gives 93, 11 and
        // 11.
        maxWipe = (128 * Screen.width) / 240;
        wipeStep = (16 * Screen.width) / 240;
        wipeStart = (16 * Screen.width) / 240;

        lives = 3;
        savedLives = 3;
        attempts = 0;
        score = 0;
        instructionsShown = 0;
        yesSelected = true;

        // Random mode needs one win per set; the other modes start at three.
        maxAttempts = playMode != 1 ? 3 : 1;

        // Other modes play scene i in slot i.
        if (playMode != 1)
            initOrder();

        // Mode 3 loads the start slot on the first update frame, without switchScene's set
        // bookkeeping.
        startTransition(GameData.startSlot, 3);
        // 99 matches no case in setState, so only screenState changes until loadScene moves it to
        // STATE_LOADING.
        setState(99);
    }

    /**
     * Build/reset the scene order table. Called at startup and again on
     * playMode 1 each time the order wraps around.
     */
    private static void initOrder() {
        // Allocated once; later calls only rewrite the entries back to the identity order.
        if (shuffleOrder == null)
            shuffleOrder = new int[enabledSlots.length];

        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = i;
        }
    }

    /**
     * Given the slot currently being visited, return the next slot index (0..9)
     * with wrap-around, consulting the enabled flags to skip disabled scenes.
     * Stores the result in the static selectedIndex before returning it.
     *
     * @param current the slot being left
     * @return the index of the next enabled slot
     */
    public static int nextSlot(int current) {
        int next = current;
        while (true) {
            // Wraps past slot 9 to 0; the loop ends only when it reaches a slot whose scene is
            // enabled.
            next = (next + 1) % 10;

            // In random mode each wrap to slot 0 resets the order and reshuffles it before the
            // enabled check, so a new pass uses a new order.
            if (playMode == 1 && next == 0) {
                initOrder();
                // Shuffle the scene order in place.
                for (int i = 0; i < shuffleOrder.length; i++) {
                    int j = MathUtil.random(0, shuffleOrder.length);
                    int tmp = shuffleOrder[j];
                    shuffleOrder[j] = shuffleOrder[i];
                    shuffleOrder[i] = tmp;
                }
            }

            // The enabled check goes through shuffleOrder because enabledSlots is indexed by scene
            // id.
            if (enabledSlots[shuffleOrder[next]])
                break;
        }

        selectedIndex = next;
        return next;
    }

    /**
     * Initialise a transition between scenes.
     *
     * @param newStage the stage index of the new scene
     * @param mode     transition effect mode (1 = left wipe, 2 = rect wipe, 3 =
     *                 right wipe, 4 = text)
     */
    private static void startTransition(int newStage, int mode) {
        transitionMode = mode;
        // Only the quadrant wipe needs setup; modes 1, 3 and 4 use transitionProgress alone.
        if (mode == 2) {
            int halfW = Screen.width / 2;
            int halfH = Screen.height / 2;

            for (int q = 0; q < 2; q++) {
                for (int i = 0; i < 2; i++) {
                    // Splits the screen into four quadrants, index (q*2)+i with q the column and i
                    // the row: on 240x320 each is 120x160.
                    wipeRects[(q << 1) + i][0] = q * halfW;
                    wipeRects[(q << 1) + i][1] = i * halfH;
                    wipeRects[(q << 1) + i][2] = halfW;
                    wipeRects[(q << 1) + i][3] = halfH;
                }
            }

            // dx is scaled by the quadrant aspect so both edges close together: 120x160 gives 75
            // per ms against 100.
            dyPerTick = 100;
            dxPerTick = (100 * halfW) / halfH;
            fxPos = 0;
            fyPos = 0;
            // Positions are 10-bit fixed point, so both clip sizes start at 0.
            clipW = fxPos >> 10;
            clipH = fyPos >> 10;
            wipeReverse = false;
        }

        // The stage is stored now but loaded later, when the transition reaches its swap point.
        stage = newStage;
        transitionProgress = 0;
    }

    /**
     * Set the next scene by creating the appropriate scene object based on the
     * slot index.
     *
     * @param slot the scene slot index (0-9)
     */
    private static void loadScene(int slot) {
        // Drops the old scene and collects before building the new one, so both are not held at
        // once.
        currentScene = null;
        System.gc();

        // Random mode already set selectedIndex in nextSlot.
        if (playMode != 1) {
            selectedIndex = slot;
        }

        // The slot is mapped through shuffleOrder, so in random mode slot 0 may play any scene.
        int scene = shuffleOrder[slot];

        switch (scene) {
            case 0:
                currentScene = new ShooterScene();
                // Each scene's table is added to the preloader that was reset just before
                // loadScene; STATE_LOADING steps it until it reports 100.
                preloader.addEntries(((ShooterScene) currentScene).sceneTable);
                break;

            case 1:
                currentScene = new PuzzleScene();
                preloader.addEntries(((PuzzleScene) currentScene).sceneTable);
                break;

            case 2:
                currentScene = new MazeScene();
                preloader.addEntries(((MazeScene) currentScene).sceneTable);
                break;

            case 3:
                currentScene = new TowerScene();
                preloader.addEntries(((TowerScene) currentScene).sceneTable);
                break;

            case 4:
                currentScene = new RaceScene();
                preloader.addEntries(((RaceScene) currentScene).sceneTable);
                break;

            case 5:
                currentScene = new RunnerScene();
                preloader.addEntries(((RunnerScene) currentScene).sceneTable);
                break;

            case 6:
                currentScene = new Level();
                preloader.addEntries(((Level) currentScene).sceneTable);
                break;

            case 7:
                currentScene = new BattleScene();
                preloader.addEntries(((BattleScene) currentScene).sceneTable);
                break;

            case 8:
                currentScene = new RunnerScreen();
                preloader.addEntries(((RunnerScreen) currentScene).sceneTable);
                break;

            case 9:
                currentScene = new ArcadeScene();
                preloader.addEntries(((ArcadeScene) currentScene).sceneTable);
                break;

            default:
                break;
        }

        // Entering STATE_LOADING clears the loading flag so update rebuilds sprites for this
        // scene.
        setState(STATE_LOADING);
    }

    /**
     * Change the current screen state and perform entry initialization.
     *
     * @param newState the state constant (STATE_LOADING, STATE_INSTRUCTIONS, etc.)
     */
    public static void setState(int newState) {
        // Any state change discards the pause menu; only STATE_PAUSED creates a new one.
        overlay = null;
        System.gc();
        // Consumes pending input so the key that caused the change does not also act in the new
        // state.
        Input.consume(1048575);

        switch (newState) {
            case STATE_LOADING:
                introFrames = 0;
                loading = false;
                break;

            case STATE_PAUSED:
                overlay = new OptionsMenu();
                break;

            case STATE_PLAYING:
                currentScene.startFlash(-1, currentScene.startFlashDuration, 0, 0, true);
                break;

            case STATE_ROUND_OVER:
                elapsed = 0;
                // A lost round in event slot 3 draws its message from a smaller random range than
                // other cases.
                if ((currentScene.eventSlot == 3) && !currentScene.roundWon) {
                    variant = MathUtil.random(0, 3);
                } else {
                    variant = MathUtil.random(0, 4);
                }
                // Queues sound 2 for a win and 3 for a loss.
                SoundManager.queue(currentScene.roundWon ? 2 : 3, false);

            // Round-over falls through into this case, so it also resets the panel sizes and
            // Painter.
            case STATE_INSTRUCTIONS:
                shownWidth = 0;
                shownHeight = 0;
                panelWidth = Screen.width - Screen.margin;
                panelHeight = Screen.centerY + Screen.bottomMargin;
                // Text area is the panel minus one and a half frame parts: with partWidth[1] of 16
                // and a 220 px panel it is 196 px.
                textAreaWidth = panelWidth - MainMenu.spriteSheet.partWidth[1] - MainMenu.spriteSheet.partWidth[1] / 2;
                textAreaHeight = panelHeight - MainMenu.spriteSheet.partHeight[1] - MainMenu.spriteSheet.partHeight[1] / 2;
                shownWidth = 0;
                shownHeight = 0;
                Painter.reset();
                break;

            case STATE_RESULT:
                // Ten bonus points per round won in the set: three wins give 30.
                bonusCount = attempts * 10;
                // 100 extra points only outside random mode and only if no life was lost since the
                // set began.
                if ((playMode != 1) && (savedLives == lives)) {
                    extraBonus = 100;
                } else {
                    extraBonus = 0;
                }
                animTimer = 0;
                panelWidth = Screen.width - Screen.margin;
                // The result panel fits two frame heights plus four text spacings, then one more
                // spacing is added.
                shownHeight = (MainMenu.spriteSheet.partHeight[1] << 1) + (Painter.spacing[0] << 2);
                panelHeight = shownHeight + Painter.spacing[0];
                textAreaWidth = panelWidth - MainMenu.spriteSheet.partWidth[1] - MainMenu.spriteSheet.partWidth[1] / 2;
                textAreaHeight = panelHeight - MainMenu.spriteSheet.partHeight[1] - MainMenu.spriteSheet.partHeight[1] / 2;
                // The box restarts from zero size so render eases it open again.
                shownWidth = 0;
                shownHeight = 0;
                break;

            case STATE_COUNTDOWN:
                elapsed = 0;
                break;

            case STATE_PLAY_AGAIN:
                yesSelected = false;
                // Five and a half text spacings: with spacing 20 the panel is 110 px high.
                panelHeight = Painter.spacing[0] + (Painter.spacing[0] << 2) + Painter.spacing[0] / 2;
                textAreaHeight = panelHeight - MainMenu.spriteSheet.partHeight[1] - MainMenu.spriteSheet.partHeight[1] / 2;
                break;

            case STATE_ASK_MOTION:
                yesSelected = true;
                // Preselects the motion answer as true only when controlMode is 22; the player's
                // choice in update then overrides it.
                SceneView.useAccel = (GameData.controlMode == 22);
                int panelH = Painter.spacing[0] + (Painter.spacing[0] << 2) + Painter.spacing[0] / 2;
                panelHeight = panelH;
                panelWidth = Screen.width - Screen.margin;
                textAreaHeight = panelH - MainMenu.spriteSheet.partHeight[1] - MainMenu.spriteSheet.partHeight[1] / 2;
                textAreaWidth = panelWidth - MainMenu.spriteSheet.partWidth[1] - MainMenu.spriteSheet.partWidth[1] / 2;
                break;
        }
        screenState = newState;
    }

    /**
     * Main update method called each frame.
     *
     * @param deltaTime time elapsed since last frame (ms)
     * @return 3 while the minigame keeps running, 2 once it has ended
     */
    public final int update(int deltaTime) {
        // Accumulated before the state switch so timed states see this frame's time.
        elapsed += deltaTime;
        returnCode = 3;

        switch (screenState) {
            case STATE_LOADING:
                // Sprite setup runs once per loading entry; later frames only step the preloader.
                if (!loading) {
                    loading = true;
                    preloader.release();

                    int count = currentScene.charPages.length;
                    // When the page count changes, or on first use, every sprite is rebuilt from
                    // scratch.
                    if ((charImages == null) || (currentScene.charPages.length != charIds.length)) {
                        charImages = new AnimatedSprite[count];
                        charIds = new int[count];
                        System.gc();

                        for (int i = 0; i < count; i++) {
                            charImages[i] = GraphicsUtil.createSpriteWithImage(currentScene.label,
                                    GraphicsUtil.loadImage("CHAR", currentScene.charPages[i]),
                                    currentScene.charPages[i]);
                            charIds[i] = currentScene.charPages[i];
                            ((Canvas) Input.canvas).repaint();
                            ((Canvas) Input.canvas).serviceRepaints();
                        }
                    } else {
                        Image[] saved = new Image[charImages.length];

                        for (int i = 0; i < count; i++) {
                            // Same page and same label: the sprite is kept as it is. Same page,
                            // new label: its image is saved for a rebuild. Different page:
                            // dropped.
                            if (currentScene.charPages[i] == charIds[i]) {
                                if (lastSpriteKey.compareTo(currentScene.label) == 0)
                                    continue;
                                saved[i] = charImages[i].getImage();
                            }
                            charImages[i] = null;
                        }
                        // Collects after dropping the unneeded sprites so their images are freed
                        // before new pages are loaded.
                        System.gc();

                        for (int i = 0; i < count; i++) {
                            // New page ids load fresh images; reused pages get a new sprite around
                            // the saved image only when the label changed.
                            if (currentScene.charPages[i] != charIds[i]) {
                                charImages[i] = GraphicsUtil.createSpriteWithImage(currentScene.label,
                                        GraphicsUtil.loadImage("CHAR", currentScene.charPages[i]),
                                        currentScene.charPages[i]);
                                charIds[i] = currentScene.charPages[i];
                            } else if (lastSpriteKey.compareTo(currentScene.label) != 0) {
                                charImages[i] = GraphicsUtil.createSpriteWithImage(currentScene.label, saved[i],
                                        currentScene.charPages[i]);
                            }
                            ((Canvas) Input.canvas).repaint();
                            ((Canvas) Input.canvas).serviceRepaints();
                        }
                    }
                    // Remembers the label so the next scene can tell whether sprites need
                    // rebuilding.
                    lastSpriteKey = currentScene.label;
                    System.gc();
                }

                // The preloader reports 100 once every entry is loaded; until then the frame ends
                // early, skipping the transition step.
                if (preloader.step(deltaTime) == 100) {
                    layoutPending = false;
                    // The event's first visit shows instructions; later visits go straight to the
                    // countdown.
                    boolean firstVisit = (instructionsShown & (1 << currentScene.eventSlot)) == 0;
                    if (firstVisit) {
                        instructionsShown |= (1 << currentScene.eventSlot);
                        setState(STATE_INSTRUCTIONS);
                    } else {
                        setState(STATE_COUNTDOWN);
                    }
                    // Layout is set up after the state change, once preloading has finished.
                    currentScene.initLayout();
                } else {
                    return 3;
                }
                break;

            case STATE_PAUSED:
                overlay.update(deltaTime);
                break;

            case STATE_PLAYING:
                if (currentScene != null) {
                    currentScene.tickTimer();
                    currentScene.onAdvance(deltaTime);
                    currentScene.updatePosition(deltaTime);
                }
                // Key bit 128 pauses play.
                if (Input.isPressed(128))
                    setState(STATE_PAUSED);
                break;

            case STATE_INSTRUCTIONS:
                // Keys 16 and 32 continue only when Painter reports a tap; key 128 continues at
                // once.
                if (Input.isPressed(16) || Input.isPressed(32)) {
                    if (Painter.wasTapped())
                        setState(STATE_TEXT_ANIM);
                } else if (Input.isPressed(128)) {
                    setState(STATE_TEXT_ANIM);
                }
                break;

            case STATE_TEXT_ANIM:
                // Moves on once the shrinking box is within 10 px of the frame margin: with
                // partWidth[1] of 16, when shownWidth is 18 or less.
                if (shownWidth - (MainMenu.spriteSheet.partWidth[1] - MainMenu.spriteSheet.partWidth[1] / 2) <= 10)
                    setState(STATE_COUNTDOWN);
                break;

            case STATE_RESULT:
                animTimer += deltaTime;
                // The first point is added after just over a second; resetting to 1000 then adds
                // one point each time another 10 ms or more passes.
                if (animTimer > 1010) {
                    if (bonusCount > 0) {
                        score++;
                        bonusCount--;
                    } else if (extraBonus > 0) {
                        score++;
                        extraBonus--;
                    }
                    animTimer = 1000;
                }

                // A press while points are still counting adds the rest at once and is consumed,
                // so the same press cannot also leave the screen below.
                if (Input.isPressed(1048575) && (transitionMode == 0) && ((bonusCount != 0) || (extraBonus != 0))) {
                    score += bonusCount;
                    score += extraBonus;
                    bonusCount = 0;
                    extraBonus = 0;
                    Input.consume(1048575);
                }

                // Leaving needs counting finished and no transition running.
                if (Input.isPressed(1048575) && (transitionMode == 0) && (bonusCount == 0) && (extraBonus == 0)) {
                    if (!currentScene.roundWon) {
                        setState(STATE_PLAY_AGAIN);
                    } else {
                        SoundManager.queue(6, false);
                        // Mode 0 replays the same slot; the other modes advance to the next
                        // enabled slot.
                        int next = selectedIndex;
                        if (playMode != 0) {
                            next = nextSlot(selectedIndex);
                            // In tournament mode wrapping back to slot 0 makes each set one win
                            // longer and restarts the win count.
                            if (playMode == 2 && next == 0) {
                                maxAttempts++;
                                attempts = 0;
                            }
                        }
                        startTransition(next, MathUtil.random(1, 3));
                    }
                    Input.consume(1048575);
                }
                break;

            case STATE_COUNTDOWN:
                // About three seconds of countdown before play starts with sound 4.
                if (elapsed >= 2999) {
                    SoundManager.queue(4, false);
                    setState(STATE_PLAYING);
                }

                // The scene keeps animating during the countdown but through onSelect instead of
                // onAdvance.
                currentScene.tickTimer();
                currentScene.onSelect(deltaTime);
                currentScene.updatePosition(deltaTime);
                break;

            case STATE_ROUND_OVER:
                // Input and scene ticking are held while a transition is running.
                if (transitionMode == 0) {
                    if ((elapsed > 1000) && Input.isPressed(1048575)) {
                        if (currentScene.roundWon) {
                            // Enough wins end the set on the result screen; otherwise the same
                            // slot is replayed through a new transition.
                            attempts++;
                            if (attempts >= maxAttempts)
                                setState(STATE_RESULT);
                            else
                                startTransition(selectedIndex, MathUtil.random(1, 3));
                        } else {
                            // A loss costs a life; the last life ends the session on the result
                            // screen, whose counters still show the points earned.
                            lives--;
                            if (lives == 0) {
                                setState(STATE_RESULT);
                            } else {
                                startTransition(selectedIndex, MathUtil.random(1, 3));
                            }
                        }
                    }

                    if (currentScene != null) {
                        currentScene.tickTimer();
                        currentScene.onAdvance(deltaTime);
                        currentScene.updatePosition(deltaTime);
                    }
                }
                break;

            case STATE_PLAY_AGAIN:
                // Keys 1 or 4 toggle the answer; key 16 confirms it.
                if (Input.isPressed(1) || Input.isPressed(4)) {
                    yesSelected = !yesSelected;
                } else if (Input.isPressed(16) && (transitionMode == 0)) {
                    if (yesSelected) {
                        // Yes restarts the session with fresh lives, wins, score and set length.
                        lives = 3;
                        savedLives = 3;
                        attempts = 0;
                        score = 0;
                        maxAttempts = playMode != 1 ? 3 : 1;
                        int next;
                        if (playMode == 1)
                            next = nextSlot(-1);
                        else
                            next = (playMode == 2) ? 0 : currentScene.eventSlot;
                        startTransition(next, MathUtil.random(1, 3));
                    } else {
                        // No sets netEnabled, submits the score and releases scene resources;
                        // returnCode becomes 2 for this frame.
                        GameData.netEnabled = true;
                        showResult(2);
                        reset();
                    }
                }
                break;

            case STATE_ASK_MOTION:
                if (Input.isPressed(1) || Input.isPressed(4)) {
                    yesSelected = !yesSelected;
                } else if (Input.isPressed(16)) {
                    // The confirmed answer replaces the preselection made on entry, and the help
                    // text is refreshed to match.
                    SceneView.useAccel = yesSelected;
                    currentScene.updateHelpText();

                    // Random mode skips the instructions and goes straight to the countdown.
                    if (playMode == 1)
                        setState(STATE_COUNTDOWN);
                    else
                        setState(STATE_INSTRUCTIONS);
                }
                break;
        }

        // Transitions advance after the state logic so a transition started this frame begins at
        // once.
        switch (transitionMode) {
            case 1: // Left sliding wipe
                int dt1 = deltaTime;
                if (!layoutPending) {
                    // Caps the step at 100 ms so one long frame cannot skip the wipe's swap point.
                    if (dt1 > 100)
                        dt1 = 100;
                    transitionProgress += dt1;

                    // The screen is fully covered at 2000 ms, so the scene swaps there and the
                    // wipe opens again until 4000 ms.
                    if ((transitionProgress > 2000) && !sceneSwitched)
                        switchScene();
                    if (transitionProgress > 4000) {
                        sceneSwitched = false;
                        transitionMode = 0;
                        transitionProgress = 0;
                    }
                }
                break;

            case 2: // Rectangle quadrant wipe
                int dt2 = deltaTime;
                if (!layoutPending) {
                    if (dt2 > 100)
                        dt2 = 100;

                    if (!wipeReverse) {
                        // Closing stops once the clip width reaches half a quadrant; on 240 px
                        // with 100 ms steps that takes 9 steps, 67500 >> 10 = 65 against 60.
                        if (clipW < wipeRects[0][2] / 2) {
                            fxPos += dxPerTick * dt2;
                            fyPos += dyPerTick * dt2;
                        }
                    } else {
                        fxPos -= dxPerTick * dt2;
                        fyPos -= dyPerTick * dt2;
                    }

                    clipW = fxPos >> 10;
                    clipH = fyPos >> 10;

                    // Once covered the scene swaps and the strips shrink back; the wipe ends when
                    // the width returns to 0.
                    if ((clipW >= wipeRects[0][2] / 2) && !wipeReverse && !sceneSwitched) {
                        switchScene();
                        wipeReverse = true;
                    }
                    if ((clipW <= 0) && wipeReverse) {
                        sceneSwitched = false;
                        transitionMode = 0;
                        transitionProgress = 0;
                    }
                }
                break;

            case 3: // Right sliding wipe
                int dt3 = deltaTime;
                if (!layoutPending) {
                    if (dt3 > 100)
                        dt3 = 100;
                    transitionProgress += dt3;

                    // The right wipe loads the new scene on its first running frame, then reveals
                    // for 2000 ms.
                    if (!sceneSwitched) {
                        preloader.reset();
                        loadScene(stage);
                        sceneSwitched = true;
                        layoutPending = true;
                    }
                    if (transitionProgress > 2000) {
                        sceneSwitched = false;
                        transitionMode = 0;
                        transitionProgress = 0;
                    }
                }
                break;

            case 4: // Text mode
                // Text mode shows the label for just over a second, swaps the scene and ends in
                // that same frame.
                if (!sceneSwitched && (transitionProgress > 1000)) {
                    switchScene();
                    sceneSwitched = false;
                    transitionMode = 0;
                    transitionProgress = 0;
                }
                transitionProgress += deltaTime;
                break;
        }

        return returnCode;
    }

    /** Release all scene resources. */
    public static void reset() {
        currentScene = null;
        preloader.reset();
        // Leaves the preloader with a fixed two-entry table and steps it once with no elapsed
        // time.
        preloader.addEntries(new int[][] { { 0, 0 }, { 11, 0 } });
        preloader.step(0);
        Screen.releaseSprites(charImages);
        charImages = null;
        System.gc();
    }

    /**
     * Submit the score and end the minigame.
     *
     * @param outcome unused
     */
    public static void showResult(int outcome) {
        returnCode = 2;
        int subtype;
        // Score category: the event slot in mode 0, 10 in random mode, 11 in tournament mode.
        if (playMode == 0)
            subtype = currentScene.eventSlot;
        else if (playMode == 1)
            subtype = 10;
        else
            subtype = 11;
        // submitScore's result decides whether the network flag is set.
        GameData.scoreRanked = GameData.submitScore(subtype, GameData.pendingName, score);
        GameData.levelIndex = currentScene.eventSlot;
        if (GameData.scoreRanked) {
            GameData.netEnabled = true;
        }
    }

    public final void render(Graphics g) {
        switch (screenState) {
            case STATE_LOADING:
                // The loading HUD is drawn here only while no scene object exists.
                if (currentScene == null) {
                    renderHud(g);
                }
                break;

            case STATE_PAUSED:
                // The scene under the menu is repainted once when requested, with frameDelta
                // zeroed so drawing does not advance it.
                if (overlay.repaintScene && (currentScene != null)) {
                    Input.frameDelta = 0;
                    overlay.repaintScene = false;
                    currentScene.paint(g);
                }
                overlay.paint(g);
                break;

            case STATE_PLAYING:
                GraphicsUtil.resetClip();
                if (currentScene != null) {
                    currentScene.paint(g);
                }
                // The status icons are drawn over the scene while playing.
                StatusIcons.drawPair(g, -1, 7);
                break;

            case STATE_INSTRUCTIONS:
            case STATE_TEXT_ANIM:
            case STATE_RESULT:
            case STATE_PLAY_AGAIN:
            case STATE_ASK_MOTION:
                GraphicsUtil.resetClip();
                if (currentScene != null) {
                    currentScene.paint(g);
                }
                GraphicsUtil.resetClip();

                if (screenState == STATE_TEXT_ANIM) {
                    // Text animation shrinks the box by a quarter each frame.
                    shownWidth -= shownWidth >> 2;
                    shownHeight -= shownHeight >> 2;
                } else {
                    // The box moves halfway to its target each frame: a 220 px panel grows 0, 110,
                    // 165, 192, 205.
                    shownWidth += (panelWidth - shownWidth) >> 1;
                    shownHeight += (panelHeight - shownHeight) >> 1;
                }

                // Applied after easing every frame, so the height settles near five thirds of
                // panelHeight, leaving room for the longer prompt.
                if (screenState == STATE_ASK_MOTION)
                    shownHeight = (shownHeight * 5) / 4;

                GraphicsUtil.drawFramedBox(Screen.centerX - (shownWidth >> 1), Screen.centerY - (shownHeight >> 1), shownWidth,
                        shownHeight, MainMenu.spriteSheet, 1, 16742680, 16751675);

                // Text is drawn only once the box is within 16 px of full width; from 0 to 220
                // that is the fourth frame.
                if ((panelWidth - shownWidth) <= 16) {
                    int yPos = Screen.centerY - (textAreaHeight >> 1);
                    int areaHeight = textAreaHeight;
                    if (screenState == STATE_ASK_MOTION) {
                        areaHeight = shownHeight - MainMenu.spriteSheet.partHeight[1] - MainMenu.spriteSheet.partHeight[1] / 2;
                        yPos = Screen.centerY - (areaHeight >> 1);
                    }

                    setTextStyle(0);
                    if (screenState == STATE_INSTRUCTIONS) {
                        Painter.drawText(currentScene.titleId, Screen.centerX, yPos, 1);
                        MainMenu.drawCenteredLabel(g, Localizer.getString(currentScene.titleId),
                                yPos + Painter.lineHeight);
                        yPos += Painter.spacing[0];
                        int boxH = areaHeight - (Painter.spacing[0] + Painter.spacing[0] / 3);
                        setTextStyle(0);
                        Painter.drawTextBox(Localizer.getString(currentScene.helpId), Screen.centerX - (textAreaWidth >> 1),
                                yPos, textAreaWidth, boxH, 1);
                        StatusIcons.drawPair(g, 0, 1);
                    } else if (screenState == STATE_RESULT) {
                        // String 100 heads the result when lives remain, 10 when none do.
                        int hdrId = lives > 0 ? 100 : 10;
                        Painter.drawText(hdrId, Screen.centerX, yPos, 1);
                        MainMenu.drawCenteredLabel(g, Localizer.getString(hdrId), yPos + Painter.lineHeight);
                        yPos += Painter.spacing[0];
                        setTextStyle(0);
                        Painter.drawText(new StringBuffer().append(Localizer.getString(94)).append(": ").toString(),
                                Screen.centerX, yPos, 2);
                        Painter.drawText(" + ", Screen.centerX, yPos, 0);
                        // Numbers are drawn seven character widths right of centre, with labels at
                        // centre using a different anchor.
                        Painter.drawText(String.valueOf(bonusCount), Screen.centerX + Painter.charWidths[0] * 7, yPos, 2);
                        yPos += Painter.spacing[0];
                        if ((playMode != 1) && (savedLives == lives)) {
                            Painter.drawText(new StringBuffer().append(Localizer.getString(2)).append(": ").toString(),
                                    Screen.centerX, yPos, 2);
                            Painter.drawText(" + ", Screen.centerX, yPos, 0);
                            Painter.drawText(String.valueOf(extraBonus), Screen.centerX + Painter.charWidths[0] * 7, yPos,
                                    2);
                        }
                        yPos += Painter.spacing[0];
                        Painter.drawText("-", Screen.centerX, yPos, 1);
                        yPos += Painter.spacing[0];
                        Painter.drawText(new StringBuffer().append(Localizer.getString(98)).append(": ").toString(),
                                Screen.centerX, yPos, 2);
                        Painter.drawText("  ", Screen.centerX, yPos, 0);
                        Painter.drawText(String.valueOf(score), Screen.centerX + Painter.charWidths[0] * 7, yPos, 2);
                        // Blinks the prompt, visible for 256 of every 512 frame ticks.
                        if ((Input.frameTick & 511) < 256) {
                            yPos = Screen.height - Painter.lineHeight;
                            Painter.drawText(90, Screen.centerX, yPos, 1);
                        }
                    } else if (screenState != STATE_ASK_MOTION) {
                        Painter.drawTextBlock(Localizer.getString(93), Screen.centerX - (shownWidth - 8 >> 1), yPos,
                                shownWidth - 8, Painter.lineHeight << 2, 0, 1);
                        MainMenu.drawCenteredLabel(g, Localizer.getString(93), yPos + Painter.lineHeight);
                        yPos += Painter.spacing[0] + Painter.spacing[0] / 2;
                        setTextStyle(0);
                        Painter.drawText(Localizer.getString(101), Screen.centerX, yPos, 1);
                        yPos += Painter.spacing[0];
                        Painter.drawText(Localizer.getString(85), Screen.centerX, yPos, 1);
                        int arrowW;
                        if (yesSelected) {
                            arrowW = Painter.textWidth(Localizer.getString(101))
                                    + (MainMenu.spriteSheet.partWidth[1] >> 1);
                            yPos -= Painter.spacing[0];
                        } else {
                            arrowW = Painter.textWidth(Localizer.getString(85))
                                    + (MainMenu.spriteSheet.partWidth[1] >> 1);
                        }
                        GraphicsUtil.resetClip();
                        // The arrows sit half the text width plus a line height from centre and
                        // bob with the sine of the frame tick.
                        int offset = (arrowW >> 1) + Painter.lineHeight + (MathUtil.sin(Input.frameTick) >> 8);
                        // Arrow sprite index depends on the event slot: 21 for slots 0 and 1, 22
                        // for 2 and 3, and so on.
                        MainMenu.spriteSheet.onAnimate(Screen.centerX - offset, yPos + (Painter.spacing[0] >> 1),
                                21 + currentScene.eventSlot / 2);
                        MainMenu.spriteSheet.onAnimate(Screen.centerX + offset, yPos + (Painter.spacing[0] >> 1),
                                21 + currentScene.eventSlot / 2);
                    } else { // STATE_ASK_MOTION
                        Painter.setFont(0);
                        Painter.drawTextBlock(Localizer.getString(91), Screen.centerX - (shownWidth - 8 >> 1), yPos,
                                shownWidth - 8, Painter.lineHeight * 6, 0, 1);
                        // The motion question takes four lines before the label and answers are
                        // placed.
                        yPos += Painter.lineHeight << 2;
                        MainMenu.drawCenteredLabel(g, Localizer.getString(91), yPos + Painter.lineHeight);
                        yPos += Painter.spacing[0] + Painter.spacing[0] / 2;
                        setTextStyle(0);
                        Painter.drawText(Localizer.getString(101), Screen.centerX, yPos, 1);
                        yPos += Painter.spacing[0];
                        Painter.drawText(Localizer.getString(85), Screen.centerX, yPos, 1);
                        int arrowW;
                        if (yesSelected) {
                            arrowW = Painter.textWidth(Localizer.getString(101))
                                    + (MainMenu.spriteSheet.partWidth[1] >> 1);
                            yPos -= Painter.spacing[0];
                        } else {
                            arrowW = Painter.textWidth(Localizer.getString(85))
                                    + (MainMenu.spriteSheet.partWidth[1] >> 1);
                        }
                        GraphicsUtil.resetClip();
                        int offset = (arrowW >> 1) + Painter.lineHeight + (MathUtil.sin(Input.frameTick) >> 8);
                        MainMenu.spriteSheet.onAnimate(Screen.centerX - offset, yPos + (Painter.spacing[0] >> 1),
                                21 + currentScene.eventSlot / 2);
                        MainMenu.spriteSheet.onAnimate(Screen.centerX + offset, yPos + (Painter.spacing[0] >> 1),
                                21 + currentScene.eventSlot / 2);
                    }
                }
                break;

            case STATE_COUNTDOWN:
                GraphicsUtil.resetClip();
                if (currentScene != null) {
                    currentScene.paint(g);
                }
                setTextStyle(0);
                // The first 1500 ms show string 92, then string 15 is drawn with a timed effect.
                if (elapsed > 1500) {
                    Painter.setFlag(0);
                    Painter.drawTimed(Localizer.getString(15), Screen.centerX, Screen.centerY, 1, 5000, 2000);
                } else if (elapsed != 0) {
                    Painter.drawText(92, Screen.centerX, Screen.centerY, 1);
                }
                break;

            case STATE_ROUND_OVER:
                GraphicsUtil.resetClip();
                if (currentScene != null) {
                    currentScene.paint(g);
                }
                setTextStyle(0);
                // Wins show timed message 11 plus variant; losses show message 6 plus variant.
                if (currentScene.roundWon) {
                    Painter.setFlag(0);
                    Painter.drawTimed(Localizer.getString(11 + variant), Screen.centerX, Screen.centerY, 1, 4048,
                            4000);
                } else {
                    Painter.drawText(6 + variant, Screen.centerX, Screen.centerY, 1);
                }
                setTextStyle(0);
                // The continue prompt blinks only after the one second that update waits before
                // accepting input.
                if (elapsed > 1000 && (Input.frameTick & 511) < 256) {
                    Painter.drawText(90, Screen.centerX, Screen.height - (Painter.spacing[0] << 1), 1);
                }
                break;
        }

        // The transition overlay is drawn after the state, so it covers the screen until it opens
        // again.
        switch (transitionMode) {
            case 1:
                renderWipeLeft(g);
                break;
            case 2:
                renderRects(g);
                break;
            case 3:
                renderWipeRight(g);
                break;
            case 4:
                GraphicsUtil.resetClip();
                renderLabel();
                break;
        }
    }

    /** Render left-sliding wipe transition. */
    private void renderWipeLeft(Graphics g) {
        // Before 2000 ms the covered area grows from the left: at 1000 ms its solid part is 372 px
        // wide.
        if (transitionProgress < 2000) {
            g.setClip(0, 0, (transitionProgress >> 1) - 128, Screen.height);
            renderLabel();

            // Narrowing strips ahead of the edge make a ragged border: at 240 px, eight strips 16
            // px apart, 15 down to 8 px wide.
            int step = wipeStart;
            for (int i = 1; i < maxWipe; i += wipeStep) {
                step--;
                g.setClip((transitionProgress >> 1) - 128 + i - (step >> 1), 0, step, Screen.height);
                renderLabel();
            }
        } else {
            // After the swap the covered area recedes to the right from the left edge.
            g.setClip(transitionProgress - 2000 >> 1, 0, Screen.width, Screen.height);
            renderLabel();

            int step = wipeStep;
            for (int i = 1; i < maxWipe; i += wipeStep) {
                step--;
                g.setClip((transitionProgress - 2000 >> 1) - i + (step >> 1), 0, step, Screen.height);
                renderLabel();
            }
        }
    }

    /** Render right-sliding wipe transition. */
    private void renderWipeRight(Graphics g) {
        GraphicsUtil.resetClip();
        // Covers from transitionProgress/2 rightwards with the loading HUD, so the new scene is
        // revealed from the left as progress grows.
        g.setClip(transitionProgress >> 1, 0, Screen.width, Screen.height);
        renderHud(g);

        int step = wipeStart;
        for (int i = 1; i < maxWipe; i += wipeStep) {
            step--;
            g.setClip((transitionProgress >> 1) - i + (step >> 1), 0, step, Screen.height);
            renderHud(g);
        }
    }

    /** Render rectangle quadrant wipe transition. */
    private static void renderRects(Graphics g) {
        for (int i = 0; i < 4; i++) {
            int[] rect = wipeRects[i];

            // Each quadrant is covered by four strips growing inwards from its edges; when clipW
            // reaches half the quadrant width the left and right strips meet.
            g.setClip(rect[0], rect[1], clipW, rect[3]);
            renderLabel();

            g.setClip(rect[0] + rect[2] - clipW, rect[1], clipW, rect[3]);
            renderLabel();

            g.setClip(rect[0], rect[1], rect[2], clipH);
            renderLabel();

            g.setClip(rect[0], rect[1] + rect[3] - clipH, rect[2], clipH);
            renderLabel();
        }
    }

    /** Perform the actual scene swap during a transition. */
    private static void switchScene() {
        if (currentScene != null) {
            // Completing a set outside random mode restarts the win count and records lives for
            // the no-loss bonus; mode 0 also needs one more win per set.
            if ((playMode != 1) && (attempts == maxAttempts)) {
                if (playMode == 0) {
                    maxAttempts++;
                }
                savedLives = lives;
                attempts = 0;
            }
            // Random mode restarts the win count on every swap.
            if (playMode == 1) {
                attempts = 0;
            }
        }

        // The preloader is reset before loadScene adds the new scene's entries.
        preloader.reset();
        loadScene(stage);
        sceneSwitched = true;
        // Freezes the transition until STATE_LOADING finishes preloading.
        layoutPending = true;
    }

    /** Render the loading progress HUD panel. */
    private static void renderHud(Graphics g) {
        MainMenu.drawBackground();
        setTextStyle(0);
        // The frame is 16 px wider and 8 px taller than the loading text.
        int textW = Painter.textWidth(Localizer.getString(88)) + 16;
        int boxH = Painter.lineHeight + 8;
        int panelY = Screen.centerY - (boxH >> 1) - (MainMenu.spriteSheet.partHeight[45] >> 1);
        GraphicsUtil.drawFramedBox(Screen.centerX - (textW >> 1), panelY, textW, boxH, MainMenu.spriteSheet, 1, 16742680,
                16751675);
        Painter.drawText(88, Screen.centerX, Screen.centerY - (MainMenu.spriteSheet.partHeight[45] >> 1), 21);
        setTextStyle(0);
        // Shows the preloader's progress as a percentage near the bottom margin.
        Painter.drawText(new StringBuffer().append("").append(preloader.progress).append("%").toString(),
                Screen.centerX, Screen.height - Screen.bottomMargin, 17);
    }

    /** Render the transition label over the background. */
    private static void renderLabel() {
        // Background plus string 19, drawn again once per clip strip by the wipes.
        MainMenu.drawBackground();
        setTextStyle(0);
        Painter.drawText(Localizer.getString(19), Screen.centerX, Screen.centerY, 1);
    }

    /**
     * Set the text colour and font: style 0 uses colour -1, any other style
     * colour 0.
     *
     * @param style the font style to select
     */
    public static void setTextStyle(int style) {
        if (style == 0) {
            Painter.setColor(-1);
        } else {
            Painter.setColor(0);
        }
        Painter.setFont(style);
    }

    public final void onHide() {
        // Timed states restart their timing after the app is hidden; only active play is paused.
        elapsed = 0;
        if (screenState == STATE_PLAYING) {
            setState(STATE_PAUSED);
        }
    }

    public final void onResume() {
        // Consumes pending input so a key held while returning does not act.
        Input.consume(1048575);
        if (overlay != null) {
            // Asks the pause menu to redraw the scene beneath it on the next render.
            overlay.repaintScene = true;
        }
    }

    public final void onExit() {
        // No cleanup on lifecycle exit
    }

    public final void clearAll() {
        // Every event shows its instructions again after this, and the pause menu is dropped.
        instructionsShown = 0;
        overlay = null;
        // Calls loadClip with zero arguments for clip ids 6, 5, 3, 2 and 4; update queues 2, 3, 4
        // and 6.
        SoundManager.loadClip(6, 0, 0);
        SoundManager.loadClip(5, 0, 0);
        SoundManager.loadClip(3, 0, 0);
        SoundManager.loadClip(2, 0, 0);
        SoundManager.loadClip(4, 0, 0);
    }
}
