import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, as the phone would, and plays through it
 * with GameCanvas's own key code while the game's timer paints frame after frame.
 */
public class GameStartTest {

    private static GameCanvas canvas;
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

    @Test
    public void newGameReachesTheFirstMap() throws Exception {
        final GameCanvas game = start();
        waitFor("the sound choice", new Condition() {
            public boolean holds() throws Exception {
                return getInt(game, "state") == 2 && getInt(get(game, "introScreen"), "frame") == 1;
            }
        }, 20000);
        press(-7);
        assertEquals("sound off", 0, game.effectLevel);
        waitFor("the title", new Condition() {
            public boolean holds() throws Exception {
                Object title = get(game, "menuScreen");
                return getInt(game, "state") == 4 && getInt(title, "mode") == 1 && getInt(title, "state") == 999;
            }
        }, 20000);
        press(-5);
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                Object title = get(game, "menuScreen");
                return getInt(title, "subState") == 3 && getInt(title, "state") == 999;
            }
        }, 10000);
        assertEquals("New game is the first row", 0, getInt(get(game, "menuScreen"), "menuSelection"));
        press(-5);
        waitFor("the village, loaded", new Condition() {
            public boolean holds() throws Exception {
                Object village = get(game, "mapScreen");
                return getInt(game, "state") == 7 && village != null && getInt(village, "state") == 102
                        && getInt(village, "menuIndex2") == 999;
            }
        }, 20000);

        // Frames of the map screen: GameCanvas.paint prints any exception a frame throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            final int first = getInt(game, "frameCount");
            waitFor("thirty frames", new Condition() {
                public boolean holds() throws Exception {
                    return (getInt(game, "frameCount") - first + 602) % 602 >= 30;
                }
            }, 20000);
        } finally {
            System.setErr(err);
        }
        assertFalse("a frame threw:\n" + printed, printed.toString().contains("Exception"));
    }
}
