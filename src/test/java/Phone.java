import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless phone and drives it through the phone's keys.
// The game's classes come from MicroEmulator's MIDlet class loader, so they are reached by reflection.
public final class Phone {
    /**
     * Negative codes are the phone's arrow, fire and soft keys; digits are sent as their
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static Object game;

    // Extra arguments go to MicroEmulator before the MIDlet's class path, such as "--rms", "file".
    public static void start(String... emulatorArgs) throws Exception {
        // The emulator arguments go first, followed by the class path and the MIDlet class Main.
        String[] args = java.util.Arrays.copyOf(emulatorArgs, emulatorArgs.length + 3);
        System.arraycopy(new String[] {"--appclasspath", "target/classes", "Main"}, 0, args, emulatorArgs.length, 3);
        // Cleared so that state() picks up the new GameScreen rather than the last run's.
        game = null;
        Headless.main(args);
        waitFor("the main menu or the storage error", () -> state() == 90 || state() == 91);
    }

    // From level select: the open level's intro, then its run.
    public static void startLevel() throws Exception {
        press(FIRE);
        waitFor("the level to load", () -> (Boolean) get("introDone"));
        press(FIRE);
        waitFor("the run", () -> state() == 0);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static int state() {
        // Until a GameScreen is current, the state is -2, which no condition waits for.
        if (game == null) {
            Object current = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
            if (current == null || !current.getClass().getName().equals("GameScreen")) {
                return -2;
            }
            game = current;
        }
        return (Integer) get("state");
    }

    // Presses and releases each key in turn, waiting for the game loop to take it.
    public static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            // Each key is released before the next one, then three frames, 225 ms, give the loop
            // time to take it.
            display().keyPressed(keyCode);
            display().keyReleased(keyCode);
            frames(3);
        }
    }

    public static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // The char widens to an int, so a digit's key code is its character.
            press(c);
        }
    }

    public static void frames(int n) throws Exception {
        // One frame is counted as 75 ms.
        Thread.sleep(75L * n);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition c) throws Exception {
        // Fails after 30 s, checking every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        // let the game end the frame that made it true: a new state clears the key queue last
        frames(1);
    }

    public static Object get(String name) {
        return get(game, name);
    }

    public static Object get(Object target, String name) {
        try {
            // For a Class target, this reads a static field of that class.
            return field(target instanceof Class ? (Class<?>) target : target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(String name, Object value) {
        set(game, name, value);
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // Calls a method of an object, or a static one where the target is a class.
    public static Object call(Object target, String name, Object... args) throws Exception {
        boolean isStatic = target instanceof Class;
        // Searches up the superclasses; the first method with the right name and argument count
        // wins, whatever its parameter types.
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // An exception thrown inside the method arrives wrapped in
                    // InvocationTargetException.
                    return m.invoke(isStatic ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    // A second GameScreen of the running MIDlet, whose thread is not started: nothing else takes its keys.
    public static Object idleGame() throws Exception {
        // Builds it with the first public constructor, passing the running MIDlet and null.
        return gameClass("GameScreen").getConstructors()[0].newInstance(get("main"), null);
    }

    public static Class<?> gameClass(String name) throws ClassNotFoundException {
        // The game's own class loader, so the class matches the running game's classes.
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
