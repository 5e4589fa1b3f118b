package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator, headless at 240x320, as the phone runs it: its classes come
 * from the emulator's MIDlet class loader. Keys go in through the emulator's display, state is read back
 * by reflection on those classes.
 */
final class Phone {
    /**
     * Negative codes are the special keys. newPlayer presses positive codes, the characters
     * themselves.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7, CLEAR = -8;
    /** the build folder: the game's classes are in its classes/, the kept record store in its home/ */
    static final java.io.File BUILD = new java.io.File(Phone.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile();
    private final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet; "--rms", "file" keeps its record store under BUILD/home between starts. */
    static Phone start(String... args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The record store then lives under BUILD/home rather than the user's real home.
        System.setProperty("user.home", new java.io.File(BUILD, "home").getAbsolutePath());
        org.microemu.app.classloader.MIDletClassLoader.enhanceCatchBlock = false;
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // A game left running by an earlier test is stopped first, before its loop ending can end
        // this run.
        if (old != null && old.getClass().getName().equals("game.GameMIDlet")) {
            new Phone(old).stop();      // a phone left running: the end of its loop would end this one
        }
        java.util.List<String> all = new java.util.ArrayList<String>(java.util.Arrays.asList(args));
        // The caller's options come first, so the MIDlet class stays the last argument.
        all.addAll(java.util.Arrays.asList("--quiet", "--resizableDevice", "240", "320", "--appclasspath", new java.io.File(BUILD, "classes").getPath(), "game.GameMIDlet"));
        Headless.main(all.toArray(new String[0]));
        long end = System.currentTimeMillis() + 20000;
        MIDlet m;
        // Waits for a new game MIDlet. Another MIDlet, such as the launcher, or the old game may
        // be current for a while first.
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == old || !m.getClass().getName().equals("game.GameMIDlet")) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        Phone phone = new Phone(m);
        // state() is non-null only once Input.canvas and its state are both set.
        phone.waitFor("the loop to run", () -> phone.state() != null);
        return phone;
    }

    Class<?> cls(String name) throws ClassNotFoundException {
        // Game classes must come through the MIDlet's loader. The test's own loader would give
        // separate classes with their own static fields.
        return Class.forName("game." + name, true, midlet.getClass().getClassLoader());
    }

    /**
     * Walks up the superclasses so inherited fields are found. The last NoSuchFieldException is
     * rethrown when no class declares the field.
     */
    private Field field(String cls, String name) throws Exception {
        Class<?> c = cls(cls);
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** A static field of a game class, or a field of an object of it. */
    Object get(String cls, String name) {
        return get(cls, null, name);
    }

    Object get(String cls, Object obj, String name) {
        try {
            return field(cls, name).get(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int i(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, Object obj, String name, Object value) {
        try {
            field(cls, name).set(obj, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object call(String cls, Object obj, String name, Class<?>[] types, Object... args) {
        try {
            // Unlike field, this finds only methods declared on the named class itself. obj is
            // null for static methods.
            Method m = cls(cls).getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(obj, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The running state: IntroScreen, MainMenu or MiniGame. */
    Object state() {
        Object canvas = get("Input", "canvas");
        return canvas == null ? null : get("MainCanvas", canvas, "state");
    }

    void press(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        // The pauses give the game loop time to see the key held and then released.
        Thread.sleep(90);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(90);
    }

    void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            press(code);
        }
    }

    /**
     * down and up hold a key across a wait, where press would release it at once.
     */
    void down(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    void up(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        waitFor(what, 20000, check);
    }

    void waitFor(String what, int ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Ends the MIDlet as the emulator does, with its threads. The game loop's own end (notifyDestroyed starts
     * the emulator's launcher in place of the current MIDlet) is waited for, so that it cannot end the next start.
     */
    void stop() {
        try {
            // Exceptions here are ignored so the context below is always destroyed. Each game loop
            // thread gets up to 5 s to end.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (java.util.Arrays.toString(t.getValue()).contains("game.MainCanvas.run")) {
                    t.getKey().join(5000);
                }
            }
        } catch (Exception e) {
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    String stateName() {
        Object s = state();
        return s == null ? "" : s.getClass().getSimpleName();
    }

    int row() {
        return i("GridMenu", "cursorRow");
    }

    int col() {
        return i("GridMenu", "cursorCol");
    }

    /** From the start: the splash, the title screen, a key, the main menu. */
    void toMainMenu() throws Exception {
        waitFor("the title screen", () -> stateName().equals("MainMenu") && row() == 63);
        press(FIRE);
        waitFor("the main menu", () -> row() == 0);
    }

    /** Moves the cursor of the current row to col and selects it. */
    void choose(int col) throws Exception {
        // Waits for any panel slide to end. Columns move with DOWN and UP, not LEFT and RIGHT.
        waitFor("the panel to settle", () -> !((Boolean) get("MainMenu", state(), "transitioning")).booleanValue());
        while (col() < col) {
            press(DOWN);
        }
        while (col() > col) {
            press(UP);
        }
        press(FIRE);
    }

    /** From the main menu: Play, a new player with this name typed on the keyboard, then the play-mode row. */
    void newPlayer(String name) throws Exception {
        choose(0);
        waitFor("the player row", () -> row() == 2);
        press(FIRE);
        waitFor("name entry", () -> row() == 36);
        for (int i = 0; i < name.length(); i++) {
            // Each character goes in as a key code of its own value.
            press(name.charAt(i));
        }
        press(OK);
        waitFor("the play-mode row", () -> row() == 1);
    }

    /** From the play-mode row: single game of the event in slot, until the game runs. */
    void startEvent(int slot) throws Exception {
        choose(0);
        waitFor("the sports row", () -> row() == 4);
        // slot / 2 is the sport column and slot % 2 the event within it. Events rows start at 5,
        // so slot 7 means row 8, column 1.
        choose(slot / 2);
        waitFor("the events row", () -> row() == 5 + slot / 2);
        choose(slot % 2);
        waitFor("the game", () -> stateName().equals("MiniGame"));
    }

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }
}
