import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, as the phone would, and reads and
 * drives the running game. MicroEmulator loads the MIDlet with its own class loader, so the
 * game's static fields are reached through that loader.
 */
final class Phone {
    /**
     * The game reads these negative codes for the arrows, fire and soft keys; digit and '#' keys
     * are pressed by their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and waits until its game screen runs frames. */
    static void start() {
        // Headless.main blocks, so it runs on its own daemon thread, which does not keep the JVM
        // alive after the tests.
        Thread t = new Thread(() -> Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "file",
                "CasinoRoyale"}));
        t.setDaemon(true);
        t.start();
        // gameClock rises above 0 only once a frame has run.
        waitFor("the game loop to run", 20000, () -> game() != null && ((Number) get("gameClock")).intValue() > 0);
    }

    /** Record stores live in files under user.home, so a restart of the MIDlet reads them back. */
    static {
        try {
            // Every JVM gets a new empty directory, so no saved record store from an earlier run
            // is found at start.
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Quits the MIDlet as the phone does (destroyApp) and starts it again. */
    static void restart() {
        Object old = midlet();
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        start();
        // Identity tells the new MIDlet apart from the one just destroyed.
        waitFor("a new MIDlet", 20000, () -> midlet() != old);
    }

    static Object midlet() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().midlet;
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Object game() {
        try {
            Object m = midlet();
            // Null while no MIDlet is up or another class is running, so waitFor keeps polling.
            return m == null || !m.getClass().getName().equals("CasinoRoyale") ? null : field(m.getClass(), "gameScreen").get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Class<?> gameClass(String name) {
        try {
            // The classes must come from the MIDlet's loader; the test's own loader would give
            // separate classes with their own statics.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // The walk goes up the superclasses, since a field may be declared in a parent class.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of GameScreen, or of another game class given as "Class.field". */
    static Object get(String name) {
        try {
            int dot = name.indexOf('.');
            Class<?> c = gameClass(dot < 0 ? "GameScreen" : name.substring(0, dot));
            Field f = field(c, name.substring(dot + 1));
            // Static fields are read with a null target; instance fields are read on the current
            // game screen.
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            int dot = name.indexOf('.');
            Class<?> c = gameClass(dot < 0 ? "GameScreen" : name.substring(0, dot));
            Field f = field(c, name.substring(dot + 1));
            f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : game(), value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of GameScreen (or "Class.method") on the game thread's objects. */
    static Object call(String name, Object... args) {
        try {
            int dot = name.indexOf('.');
            Class<?> c = gameClass(dot < 0 ? "GameScreen" : name.substring(0, dot));
            String m = name.substring(dot + 1);
            // The first method with the name and argument count wins, so overloads of equal arity
            // are not told apart.
            for (Class<?> k = c; k != null; k = k.getSuperclass())
                for (Method x : k.getDeclaredMethods())
                    if (x.getName().equals(m) && x.getParameterCount() == args.length) {
                        x.setAccessible(true);
                        return x.invoke(java.lang.reflect.Modifier.isStatic(x.getModifiers()) ? null : game(), args);
                    }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key as the phone's keypad does. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        pause(80);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        pause(120);
    }

    static void hold(int keyCode, int millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        pause(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        pause(60);
    }

    /** The items of the menu on screen. */
    static short[] menuItems() {
        return (short[]) get("currentMenuItems");
    }

    /** Moves the menu's cursor down to the given item and runs it. */
    static void choose(int item) {
        // At most 10 presses of DOWN; an item not reached by then fails the test.
        for (int i = 0; menuItems()[num("menuIndex")] != item; i++) {
            if (i >= 10)
                throw new AssertionError("item " + item + " in the menu");
            press(DOWN);
            pause(150);
        }
        press(FIRE);
    }

    static int screen() {
        return num("screenId");
    }

    /** Waits until the game shows the given screen. */
    static void waitScreen(int id, int millis) {
        waitFor("screen " + id + " (now " + screen() + ")", millis, () -> screen() == id);
        // the game step that sets a screen goes on to build what it shows (a menu's items, a
        // level's results): the next frame, whose start advances gameClock, begins once it is done
        int clock = num("gameClock");
        waitFor("the step that set screen " + id + " to end", millis, () -> num("gameClock") != clock);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, int millis, Check check) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                // A throw counts as not yet, for instance game() being null or an index of -1
                // while the game is changing.
                if (check.ok())
                    return;
            } catch (Exception e) {
            }
            // The check runs once before the deadline is tested, so even a wait of 0 ms checks
            // once.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
