/*
 * Drives GameMidlet through Phone in one JVM, with one test for each job a user does, and checks
 * the result from the static fields of GameCanvas and PageTransition and from pixels compared with
 * the emulator's screen. The name-ascending order makes job1 watch the start-up from the first
 * frame and job9, which quits the MIDlet, run last. Each later test first calls
 * Phone.enterMainView, and most helpers finish with Phone.waitForIdle, so the next key is sent
 * only when no page turn, zoom or panel slide is still running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job, in the order a person meets them, on the shipped /files pack. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    @BeforeClass
    public static void startMidlet() {
        Phone.start();
    }

    @Test
    public void job1StartUp() throws IOException {
        // The condition is polled every 5 ms, so the clock below starts up to that late, after the
        // splash has begun.
        Phone.waitFor("the splash", () -> GameCanvas.state >= 2);
        long splash = System.currentTimeMillis();
        assertEquals(Phone.pixel(PageTransition.frameImage, 100, 100), Phone.screen(100, 100));
        Phone.waitFor("the loading screen", () -> GameCanvas.state >= 4);
        // 2300 ms rather than 2500 ms, because the start time is taken after the splash appears
        // and the measured span can fall short of the real one.
        assertTrue("the splash stays 2.5 s", System.currentTimeMillis() - splash >= 2300L);
        Phone.waitFor("the loader to finish", () -> GameCanvas.state == 5);
        // A finished load leaves loadStep two below entryCount.
        assertEquals(PageTransition.entryCount - 2, PageTransition.loadStep);
        assertNotNull(GameCanvas.tileImage);
        Phone.sleep(300L);
        // Still 5 after 300 ms, so the loading screen never leaves on its own and enterMainView
        // must tap FIRE.
        assertEquals("it waits for a key", 5, GameCanvas.state);
        assertEquals(Phone.pixel(PageTransition.frameImage, 100, 100), Phone.screen(100, 100));

        Phone.enterMainView();
        assertEquals(1, PageTransition.frameIndex);
        assertEquals(1, GameCanvas.menuIndex);
        // The board (fromImage) holds the whole current page once the main view opens.
        assertArrayEquals(Phone.pixels(PageTransition.frameImage), Phone.pixels(PageTransition.fromImage));
        assertEquals(Phone.pixel(PageTransition.frameImage, 100, 100), Phone.screen(100, 100));
        waitForPanel();

        // The loader reads each entry whole from a stream that gives a few bytes a read.
        byte[] pages = PageTransition.frameData.clone();
        int[] tile = Phone.pixels(GameCanvas.tileImage);
        // Each read is capped at 16 bytes, so an entry comes back only in pieces; a loader that
        // kept the first partial read would leave the tile and frameData different from the
        // snapshots, and the asserts below would fail.
        PageTransition.resourceStream = new DataInputStream(new FilterInputStream(PageTransition.openResources()) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 16));
            }
        });
        // Moves the new stream past 6 bytes plus one 4-byte value for each entry offset (46 bytes
        // for 10 offsets), where the loader expects to start.
        PageTransition.resourceStream.skipBytes(6 + 4 * PageTransition.entryOffsets.length);
        // Runs the loader on the test thread, so it has finished before the asserts.
        PageTransition.instance.run();
        assertArrayEquals(tile, Phone.pixels(GameCanvas.tileImage));
        assertArrayEquals(pages, PageTransition.frameData);
    }

    @Test
    public void job2Menu() {
        Phone.enterMainView();
        Phone.select(0);
        // LEFT from slot 0 wraps to slot 6, and RIGHT from 6 wraps back to 0.
        tapAndCheck(Canvas.LEFT, 6);
        tapAndCheck(Canvas.RIGHT, 0);
        tapAndCheck(Canvas.RIGHT, 1);
    }

    private static void tapAndCheck(int gameAction, int slot) {
        Phone.tap(Phone.key(gameAction));
        Phone.waitFor("slot " + slot, () -> GameCanvas.menuIndex == slot);
        // The next tap waits until menuDirty is cleared, so it lands on a menu that has finished
        // drawing.
        Phone.waitForIdle();
    }

    @Test
    public void job3NextAndPreviousPage() {
        Phone.enterMainView();
        int[] before = turn(2);
        assertEquals(2, PageTransition.frameIndex);
        assertFalse("the page changed", Arrays.equals(before, Phone.pixels(PageTransition.fromImage)));
        turn(0);
        assertEquals(1, PageTransition.frameIndex);
        turn(0);
        // From page 1, going back wraps to entryCount - 7, the last page.
        assertEquals("previous from page 1 wraps", PageTransition.entryCount - 7, PageTransition.frameIndex);
    }

    /** Turns the page from the slot, checks the new page is drawn whole, and returns the old one. */
    private static int[] turn(int slot) {
        int[] before = Phone.pixels(PageTransition.fromImage);
        int page = PageTransition.frameIndex;
        Phone.fire(slot);
        // frameIndex changes before the turn has finished drawing, so the idle wait below is still
        // needed before the board is compared.
        Phone.waitFor("the page to turn", () -> PageTransition.frameIndex != page);
        Phone.waitForIdle();
        assertArrayEquals(Phone.pixels(PageTransition.frameImage), Phone.pixels(PageTransition.fromImage));
        return before;
    }

    @Test
    public void job4EffectPicker() {
        Phone.enterMainView();
        Phone.fire(6);
        int page = Phone.pixel(PageTransition.fromImage, 60, 110);
        // The picker shows once the screen just right of pickerX no longer matches the page pixel.
        Phone.waitFor("the overlay", () -> Phone.screen(PageTransition.pickerX + 1, 110) != page);
        // The pixel must differ from this fixed opaque colour, so the overlay is blended over the
        // page beneath.
        assertNotEquals("the overlay is translucent", 0xFF6C6C6C, Phone.screen(PageTransition.pickerX + 1, 110));
        pick(Canvas.LEFT, 1);
        pick(Canvas.RIGHT, 2);
        // From effect 2, DOWN gives 6 and, below, UP from 7 gives 3, so each row of the picker
        // holds four effects.
        pick(Canvas.DOWN, 6);
        pick(Canvas.RIGHT, 7);
        pick(Canvas.UP, 3);
        closePicker(Phone.key(Canvas.FIRE));
        assertEquals("FIRE keeps the choice", 3, PageTransition.chosenEffect);

        Phone.fire(6);
        pick(Canvas.DOWN, 7);
        // The choice made before the picker opened, 3, comes back although 7 was picked.
        closePicker(Phone.RIGHT_SOFT_KEY);
        assertEquals("the right soft key restores it", 3, PageTransition.chosenEffect);
    }

    private static void closePicker(int keyCode) {
        Phone.tap(keyCode);
        // pickerOpen is private, so it is read by reflection, with a boolean read as 1 or 0.
        Phone.waitFor("the picker to close", () -> Phone.privateField("pickerOpen") == 0);
        Phone.waitForIdle();
    }

    private static void pick(int gameAction, int mode) {
        Phone.tap(Phone.key(gameAction));
        Phone.waitFor("effect " + mode, () -> PageTransition.chosenEffect == mode);
    }

    @Test
    public void job5Zoom() {
        Phone.enterMainView();
        // The view is kept in 16.16 fixed point: 208 pixels is 13631488.
        long full = 208L << 16;
        zoom(3);
        // Zooming in cuts the full width by a fifth: 13631488 / 5 = 2726297, leaving 10905191,
        // with the offset 1363148 to keep the centre.
        long step = full / 5;
        assertEquals(full - step, PageTransition.viewWidth);
        assertEquals(full - step, PageTransition.viewHeight);
        assertEquals("about the centre", step / 2, PageTransition.offsetX);
        assertEquals(step / 2, PageTransition.offsetY);
        zoom(4);
        // Zooming out adds 20% of the current width: 10905191 * 20 / 100 = 2181038, giving
        // 13086229, and the offset drops by half that to 272629.
        step = 20L * (full - step) / 100L;
        assertEquals(full - full / 5 + step, PageTransition.viewWidth);
        assertEquals(full / 10 - step / 2, PageTransition.offsetX);
        assertArrayEquals(Phone.pixels(PageTransition.frameImage), Phone.pixels(PageTransition.fromImage));
    }

    private static void zoom(int slot) {
        long width = PageTransition.viewWidth;
        Phone.fire(slot);
        Phone.waitFor("the zoom", () -> PageTransition.viewWidth != width);
        Phone.waitForIdle();
    }

    @Test
    public void job6Pan() {
        Phone.enterMainView();
        // Zooms in first, so the view has room to move in each direction.
        zoom(3);
        Phone.fire(5);
        Phone.waitFor("the pan", () -> Phone.privateField("panPhase") == 3);
        long x = PageTransition.offsetX;
        Phone.press(Phone.key(Canvas.LEFT));
        Phone.waitFor("the view to move", () -> PageTransition.offsetX < x);
        Phone.release(Phone.key(Canvas.LEFT));
        // The LEFT key is released before DOWN is pressed, so only one direction is in play when
        // the test checks for the down move.
        Phone.waitFor("the key release", () -> Phone.privateField("swipeDirection") == 0);
        long stopped = PageTransition.offsetY;
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.waitFor("the view to move down", () -> PageTransition.offsetY > stopped);
        Phone.release(Phone.key(Canvas.DOWN));
        // FIRE ends the pan, and the zoom out below turns back the zoom in made at the start of
        // this test.
        Phone.tap(Phone.key(Canvas.FIRE));
        Phone.waitFor("the pan to end", () -> Phone.privateField("panPhase") == 0);
        Phone.waitForIdle();
        waitForPanel();
        zoom(4);
    }

    @Test
    public void job7Slideshow() {
        Phone.enterMainView();
        int page = PageTransition.frameIndex;
        // Selects the slot before the clock starts, so the menu moves do not count toward the 4 s.
        Phone.select(1);
        long start = System.currentTimeMillis();
        Phone.fire(1);
        Phone.waitFor("the slideshow", () -> GameCanvas.slideshowPhase == 3);
        // The screen row at 204 shows the page, not the panel, while the slideshow runs.
        assertEquals("the panel is out", Phone.pixel(PageTransition.fromImage, 100, 204), Phone.screen(100, 204));
        Phone.waitFor("the next page", () -> PageTransition.frameIndex != page);
        // 3950 ms leaves 50 ms of slack below the 4 s.
        assertTrue("after about 4 s", System.currentTimeMillis() - start >= 3950L);
        Phone.waitFor("the page turn", () -> PageTransition.transitionType < 0);
        assertArrayEquals(Phone.pixels(PageTransition.frameImage), Phone.pixels(PageTransition.fromImage));
        Phone.tap(Phone.key(Canvas.FIRE));
        Phone.waitFor("the slideshow to end", () -> GameCanvas.slideshowPhase == 0);
        Phone.waitForIdle();
        waitForPanel();
    }

    @Test
    public void job8LeftSoftKeyHidesThePanel() {
        Phone.enterMainView();
        int page = Phone.pixel(PageTransition.fromImage, 100, 204);
        Phone.tap(Phone.LEFT_SOFT_KEY);
        Phone.waitFor("the panel to slide out", () -> Phone.screen(100, 204) == page);
        Phone.waitForIdle();
        Phone.tap(Phone.LEFT_SOFT_KEY);
        waitForPanel();
        Phone.waitForIdle();
    }

    /** Waits until the screen shows the panel at (100, 204). */
    private static void waitForPanel() {
        // The panel's colour is taken from backgroundImage at (100, 30); screen row 204 shows that
        // colour when the panel is in.
        int panel = Phone.pixel(GameCanvas.backgroundImage, 100, 30);
        Phone.waitFor("the panel", () -> Phone.screen(100, 204) == panel);
    }

    @Test
    public void job9RightSoftKeyExits() {
        Phone.enterMainView();
        Phone.tap(Phone.RIGHT_SOFT_KEY);
        // The right soft key closes the MIDlet and returns to the launcher, so no test can follow
        // this one.
        Phone.waitFor("the launcher", () -> MIDletBridge.getMIDletContext().isLauncher());
        assertNotEquals(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
