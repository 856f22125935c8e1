import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * GameMidlet run in-process by MicroEmulator, headless, with its keys sent as the emulator sends
 * them. The system class loader lets a test read the same static state that the MIDlet uses.
 */
final class Phone
{
    /**
     * The key codes that a full-screen canvas receives for the soft keys.
     */
    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;

    /** Starts the MIDlet, once a JVM. */
    static synchronized void start() {
        if (GameMidlet.instance == null) {
            // 208 by 208 is the page and board size that the tests take pixel positions from.
            Headless.main(new String[] {"--resizableDevice", "208", "208", "--appclassloader", "system", "GameMidlet"});
        }
    }

    /** Leaves the loading screen with a key, and waits until the main view takes keys. */
    static void enterMainView() {
        start();
        waitFor("the loading screen", () -> GameCanvas.state >= 5);
        // Only state 5 waits for a key. A later state is already past the loading screen, so
        // calling this again sends no key.
        if (GameCanvas.state == 5) {
            tap(key(Canvas.FIRE));
        }
        waitForIdle();
    }

    static int key(int gameAction) {
        // This goes through the canvas's own mapping, so game actions reach the key codes that the
        // device uses.
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Moves the menu to the slot. */
    static void select(int slot) {
        // This moves only RIGHT and relies on the menu wrapping to reach lower slots. Each move is
        // waited out, so taps never pile up.
        while (GameCanvas.menuIndex != slot) {
            final int from = GameCanvas.menuIndex;
            tap(key(Canvas.RIGHT));
            waitFor("the menu to move", () -> GameCanvas.menuIndex != from);
            waitForIdle();
        }
    }

    static void fire(int slot) {
        select(slot);
        tap(key(Canvas.FIRE));
    }

    /** Waits until no page turn or zoom runs, the panel stands still and both are drawn. */
    static void waitForIdle() {
        // State 6, no page turn or zoom, a still panel, and neither menu nor board waiting to be
        // drawn.
        waitFor("the main view to be idle", () -> GameCanvas.state == 6 && PageTransition.transitionType < 0
            && privateField("slideSpeed") == 0 && !GameCanvas.menuDirty && !GameCanvas.boardDirty);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // After 15 s, fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(5L);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** A private static field of GameCanvas, a boolean as 1 or 0. */
    static long privateField(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            // Other numeric types are widened to long. A field that is neither a Boolean nor a
            // Number throws ClassCastException.
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    /** What the phone's screen shows at (x, y). */
    static int screen(int x, int y) {
        return pixel(((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage(), x, y);
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
