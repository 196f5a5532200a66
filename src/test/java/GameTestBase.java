import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as the phone would, and plays through it
 * with GameCanvas's own key code while the game's timer paints frame after frame. One game runs
 * for all the tests of the JVM; each test brings it to the state it starts from.
 */
public abstract class GameTestBase {

    static GameCanvas canvas;
    private static Display display;

    /** Starts the MIDlet once per JVM and returns its canvas. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Thread phone = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GGame" });
                }
            });
            phone.setDaemon(true);
            phone.start();
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                if (MIDletBridge.getCurrentMIDlet() != null) {
                    display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
                    if (display.getCurrent() instanceof GameCanvas) {
                        canvas = (GameCanvas) display.getCurrent();
                    }
                }
                Thread.sleep(20);
            }
        }
        return canvas;
    }

    /** Presses and releases a key on the display's event thread, between two frames. */
    static void press(final int keyCode) throws Exception {
        display.callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
                canvas.keyReleased(keyCode);
            }
        });
        Thread.sleep(100);
    }

    /** Reads a field of any class in the hierarchy, whatever its access. */
    static Object get(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    /** Presses a key and keeps it down, as a held key, until release. */
    static void hold(final int keyCode) throws Exception {
        display.callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
    }

    static void release(final int keyCode) throws Exception {
        display.callSerially(new Runnable() {
            public void run() {
                canvas.keyReleased(keyCode);
            }
        });
    }

    /** Waits until the game has drawn n more frames. */
    static void frames(int n) throws Exception {
        final int first = getInt(canvas, "frameCount");
        final int wanted = n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() throws Exception {
                return (getInt(canvas, "frameCount") - first + 602) % 602 >= wanted;
            }
        }, 20000);
    }

    /**
     * Starts a new game from wherever the game is: the sound choice and the title on the first
     * run, otherwise back to the title's menu the game's own way (setScreen(4)); then New game.
     * Returns the village once it is loaded and takes keys.
     */
    static EquipmentForgeScreen newGame() throws Exception {
        final GameCanvas game = start();
        if (getInt(game, "state") <= 2) {
            waitFor("the sound choice", new Condition() {
                public boolean holds() throws Exception {
                    return getInt(game, "state") == 2 && getInt(get(game, "introScreen"), "phase") == 1;
                }
            }, 20000);
            press(-7);
            waitFor("the title", new Condition() {
                public boolean holds() throws Exception {
                    Object title = get(game, "menuScreen");
                    return getInt(game, "state") == 4 && getInt(title, "mode") == 1 && getInt(title, "state") == 999;
                }
            }, 20000);
            press(-5);
        } else if (getInt(game, "state") != 4) {
            display.callSerially(new Runnable() {
                public void run() {
                    game.setScreen(4);
                }
            });
        }
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                Object title = get(game, "menuScreen");
                return getInt(game, "state") == 4 && getInt(title, "subState") == 3 && getInt(title, "state") == 999;
            }
        }, 10000);
        while (getInt(get(game, "menuScreen"), "menuSelection") != 0) {
            press(-1);
        }
        press(-5);
        waitFor("the village, loaded", new Condition() {
            public boolean holds() throws Exception {
                Object village = get(game, "mapScreen");
                return getInt(game, "state") == 7 && village != null && getInt(village, "state") == 102
                        && getInt(village, "pendingCommand") == 999 && ((Boolean) get(village, "keysEnabled")).booleanValue();
            }
        }, 20000);
        return (EquipmentForgeScreen) get(game, "mapScreen");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits for the game's own frames to bring about a condition. */
    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets n frames run and fails if one of them threw (GameCanvas.paint prints it). */
    static void framesRunClean(int n) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            frames(n);
        } finally {
            System.setErr(err);
        }
        assertFalse("a frame threw:\n" + printed, printed.toString().contains("Exception"));
    }
}
