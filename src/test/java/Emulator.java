import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the built JAD in MicroEmulator, headless and in this JVM, the way a phone starts it, and
 * reaches the running game: the canvas's statics through the MIDlet's own class loader, its keys
 * through the canvas. The record stores live in files under user.home, so a restart keeps them.
 * Every read, write, call and key runs on the thread that runs the frames, between two of them,
 * as the phone delivers its keys, so the game is never seen half-way through a frame.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;
    private final Class<?> physics;
    /** The game's own display, whose thread runs the frames. */
    private final Display display;

    private Emulator(MIDlet midlet, Class<?> physics, Display display) {
        this.midlet = midlet;
        this.physics = physics;
        this.display = display;
    }

    /** The MIDlet has ended: no frame runs any more. */
    private boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Starts the MIDlet; fresh drops the saved record stores first. */
    public static Emulator start(boolean fresh) throws Exception {
        if (fresh) {
            File suite = new File(System.getProperty("user.home"), ".microemulator/suite-GloftSCDR");
            File[] files = suite.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
        final Object before = MIDletBridge.getCurrentMIDlet();
        final String jad = new File(System.getProperty("jad", "target/GloftSCDR.jad")).toURI().toString();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", jad});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 300; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != before && m != null && m.getClass().getName().equals("GloftSCDR")) {
                Class<?> physics = m.getClass().getClassLoader().loadClass("Physics");
                Display display = (Display) physics.getField("display").get(null);
                if (display != null) {
                    Emulator emulator = new Emulator((MIDlet) m, physics, display);
                    emulator.frames(2);
                    return emulator;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    private Field field(String name) throws Exception {
        Field f = physics.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object get(final String name) throws Exception {
        return onGame(() -> field(name).get(null));
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public void set(final String name, final Object value) throws Exception {
        onGame(() -> {
            field(name).set(null, value);
            return null;
        });
    }

    /** Calls a static method of the canvas by name and argument count. */
    public Object call(String name, Object... args) throws Exception {
        for (final Method m : physics.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return onGame(() -> m.invoke(null, args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The text record id as the game reads it. */
    public String text(int id) throws Exception {
        return new String((byte[]) call("getText", id));
    }

    public Object canvas() {
        return display.getCurrent();
    }

    /** Waits until the canvas has run n more whole frames, or the game has ended. */
    public void frames(int n) throws Exception {
        int target = getInt("paintedFrames") + n;
        long end = System.currentTimeMillis() + 10000;
        while (getInt("paintedFrames") < target && !ended()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError((n - target + getInt("paintedFrames")) + " of " + n + " frames ran in 10 s");
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases one key, then lets two frames take it in. */
    public void press(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
        frames(2);
    }

    /** Puts one key down, as the phone does, until release. */
    public void hold(int keyCode) throws Exception {
        key("keyPressed", keyCode);
    }

    public void release(int keyCode) throws Exception {
        key("keyReleased", keyCode);
    }

    private void key(final String method, final int keyCode) throws Exception {
        onGame(() -> {
            Object c = canvas();
            return c.getClass().getMethod(method, int.class).invoke(c, keyCode);
        });
    }

    public void waitState(int state, long timeoutMs) throws Exception {
        waitFor("state", state, timeoutMs);
    }

    /** Waits until the mini-game reaches the sub-phase. */
    public void waitPhase(int phase) throws Exception {
        waitFor("gamePhase", phase, 12000);
    }

    private void waitFor(String name, int value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " " + getInt(name) + " instead of " + value);
            }
            Thread.sleep(20);
        }
    }

    /** From the start: answers the sound prompt (yes plays sound) and leaves the title screen. */
    public void toMainMenu(boolean sound) throws Exception {
        waitState(5, 15000);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitState(2, 2000);
        frames(2);
        press(FIRE);
        waitState(5, 2000);
    }

    /**
     * From the start, through free play (main menu item 1), the name entry on a first play, the
     * category screen and the loading card, into the mini-game of that type.
     */
    public void playFree(int type) throws Exception {
        toMainMenu(false);
        select(1);
        if (getInt("state") == 9) {
            press(DOWN);
            press(FIRE);
        }
        waitState(13, 2000);
        for (int i = 0; i < type % 3; i++) {
            press(RIGHT);
        }
        if (type >= 3) {
            press(DOWN);
        }
        press(FIRE);
        waitState(4, 2000);
        while (getInt("loadStep") <= getInt("loadStepCount")) {
            Thread.sleep(50);
        }
        press(FIRE);
        waitState(6, 2000);
    }

    /** Moves the menu cursor down from the top to the item and selects it. */
    public void select(int item) throws Exception {
        while (getInt("cursor") != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Runs code on the thread that runs the game's frames, between two frames, and returns its
     * result; once the game has ended, on this thread.
     */
    public Object onGame(final Callable<?> code) throws Exception {
        if (Thread.currentThread().getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME)) {
            return code.call();
        }
        final Object[] result = new Object[2];
        final boolean[] done = new boolean[1];
        final AtomicBoolean taken = new AtomicBoolean();
        Runnable run = new Runnable() {
            public void run() {
                if (!taken.compareAndSet(false, true)) {
                    return;
                }
                try {
                    result[0] = code.call();
                } catch (java.lang.reflect.InvocationTargetException e) {
                    result[1] = e.getCause();
                } catch (Throwable e) {
                    result[1] = e;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        };
        display.callSerially(run);
        long end = System.currentTimeMillis() + 10000;
        synchronized (done) {
            while (!done[0]) {
                if (!taken.get() && ended()) {
                    run.run();
                } else if (!taken.get() && System.currentTimeMillis() > end) {
                    throw new AssertionError("the game's thread did not take the call in 10 s");
                } else {
                    done.wait(20);
                }
            }
        }
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        return result[0];
    }

    /** The texts of the open menu's items, as the menu shows them. */
    public String[] menuTexts() throws Exception {
        short[] items = (short[]) get("menuItems");
        String[] texts = new String[items.length / 2];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text(items[2 * i + 1]);
        }
        return texts;
    }

    /** Ends the MIDlet the way the phone closes it and waits until it is gone. */
    public void stop() throws Exception {
        call("stopGame");
        for (int i = 0; i < 200 && !ended(); i++) {
            Thread.sleep(20);
        }
        if (!ended()) {
            throw new AssertionError("the MIDlet did not end in 4 s");
        }
    }
}
