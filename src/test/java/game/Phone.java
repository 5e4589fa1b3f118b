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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7, CLEAR = -8;
    private final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    static Phone start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "game.GameMIDlet" });
        long end = System.currentTimeMillis() + 20000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == old) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        Phone phone = new Phone(m);
        phone.waitFor("the loop to run", () -> phone.state() != null);
        return phone;
    }

    Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName("game." + name, true, midlet.getClass().getClassLoader());
    }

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
        Thread.sleep(90);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(90);
    }

    void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            press(code);
        }
    }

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

    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }
}
