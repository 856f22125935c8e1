/*
 * Checks the rules beneath the jobs by writing PageTransition fields directly, without going
 * through the menu, on a main view opened once for the class. A page of generated pixels, with
 * green holding the x and blue the y, lets each board pixel show which page point it was drawn
 * from. From this, the tests check zoom limits and centring, scrolling at the edges, page
 * wrap-around, every turn effect in both directions and the free-cell search.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, run in the main view while it is idle. */
public class RulesTest
{
    /**
     * A full 208-pixel view in 16.16 fixed point.
     */
    private static final long FULL = 208L << 16;

    @BeforeClass
    public static void startMidlet() {
        Phone.enterMainView();
    }

    /** Starts a page turn (0 back, 2 on) or a zoom (3 in, 4 out) as the menu does, and waits for its end. */
    private static void run(int transitionType) {
        // Setting transitionType is how the menu starts the work; waitForIdle then waits until it
        // falls back below 0.
        PageTransition.transitionType = (byte) transitionType;
        Phone.waitForIdle();
    }

    @Test
    public void everyEffectTurnsThePageWholeBothWays() {
        for (byte mode = 1; mode <= PageTransition.trueCount; mode++) {
            PageTransition.chosenEffect = mode;
            // Type 2 turns forward and type 0 turns back, so each effect runs in both directions.
            for (int type = 2; type >= 0; type -= 2) {
                int page = PageTransition.frameIndex;
                run(type);
                assertNotEquals("effect " + mode, page, PageTransition.frameIndex);
                assertArrayEquals("effect " + mode, Phone.pixels(PageTransition.frameImage), Phone.pixels(PageTransition.fromImage));
            }
        }
    }

    @Test
    public void loadFrameWrapsAtBothEnds() {
        int last = PageTransition.entryCount - 7;
        PageTransition.frameIndex = (byte) last;
        PageTransition.loadFrame(true);
        assertEquals(1, PageTransition.frameIndex);
        int[] first = Phone.pixels(PageTransition.frameImage);
        PageTransition.loadFrame(false);
        assertEquals(last, PageTransition.frameIndex);
        assertFalse(Arrays.equals(first, Phone.pixels(PageTransition.frameImage)));
    }

    /** A full view of a page whose pixel at (x, y) has x for green and y for blue. */
    private static void showPattern() {
        int[] argb = new int[208 * 208];
        for (int i = 0; i < argb.length; i++) {
            // Pixel i sits at x = i % 208 and y = i / 208; i = 209 gives x 1 and y 1, so
            // 0xFF000101, and 207 at most fits in one byte.
            argb[i] = 0xFF000000 | i % 208 << 8 | i / 208;
        }
        PageTransition.resetView();
        PageTransition.frameImage = Image.createRGBImage(argb, 208, 208, false);
    }

    /** Every pixel of the board shows the page pixel under it in the view, in whole pixels, to two pixels. */
    private static void assertViewDrawn() {
        int[] board = Phone.pixels(PageTransition.fromImage);
        for (int i = 0; i < board.length; i++) {
            // The page x under the centre of a board column: offsetX plus (column + 0.5) times the
            // view width over 208; with a 166-pixel view at offset 20, column 0 gives about 20.4.
            // The shifts drop fractions, which is one reason for the 2-pixel tolerance.
            double x = (PageTransition.offsetX >> 16) + (i % 208 + 0.5) * (PageTransition.viewWidth >> 16) / 208;
            double y = (PageTransition.offsetY >> 16) + (i / 208 + 0.5) * (PageTransition.viewHeight >> 16) / 208;
            assertEquals("x at " + i, x, board[i] >> 8 & 0xFF, 2.0);
            assertEquals("y at " + i, y, board[i] & 0xFF, 2.0);
        }
    }

    @Test
    public void zoomScalesAboutTheCentreWithinItsLimits() {
        showPattern();
        long width;
        do {
            width = PageTransition.viewWidth;
            run(3);
            // The width removed is shared equally between the two sides, so the offset is half of
            // it, within one unit.
            assertEquals(FULL - PageTransition.viewWidth, 2 * PageTransition.offsetX, 1.0);
            assertViewDrawn();
        } while (PageTransition.viewWidth != width);
        assertTrue("zooming in stops near 83 pixels", width >= 83L << 16 && width < 104L << 16);
        do {
            width = PageTransition.viewWidth;
            run(4);
        } while (PageTransition.viewWidth != width);
        assertEquals("zooming out stops at the full page", FULL, PageTransition.viewWidth);
        assertEquals(0L, PageTransition.offsetX);
        assertEquals(0L, PageTransition.offsetY);
        assertViewDrawn();
    }

    @Test
    public void scrollViewStopsAtEachEdge() {
        showPattern();
        run(3);
        // Each row is a scroll direction, then the board column whose green must equal it or the
        // board row whose blue must equal it, with -1 for the unused one: 1 ends at page x 207, 2
        // at y 207, -1 at x 0 and -2 at y 0.
        int[][] edges = {{1, 207, -1}, {2, -1, 207}, {-1, 0, -1}, {-2, -1, 0}};
        for (int[] edge : edges) {
            long x;
            long y;
            do {
                x = PageTransition.offsetX;
                y = PageTransition.offsetY;
                PageTransition.scrollView(edge[0]);
            } while (PageTransition.offsetX != x || PageTransition.offsetY != y);
            int[] board = Phone.pixels(PageTransition.fromImage);
            // One more scroll past the edge must leave the board unchanged.
            PageTransition.scrollView(edge[0]);
            assertArrayEquals("an edge reached leaves the board as it was", board, Phone.pixels(PageTransition.fromImage));
            // The board's own edge shows the page's edge.
            if (edge[1] >= 0) {
                assertEquals(edge[1], board[100 * 208 + edge[1]] >> 8 & 0xFF, 1.0);
            } else {
                assertEquals(edge[2], board[edge[2] * 208 + 100] & 0xFF, 1.0);
            }
        }
    }

    @Test
    public void findFreeCellWrapsAndMarksAFullRow() {
        // The grid is indexed [column][row]; only row 2 is filled, in columns 3 to 5.
        PageTransition.cellFilled = new boolean[6][6];
        PageTransition.rowFull = new boolean[6];
        for (int col = 3; col < 6; col++) {
            PageTransition.cellFilled[col][2] = true;
        }
        assertEquals(1, PageTransition.findFreeCell(1, 2));
        // From column 4, columns 4 and 5 are filled, so the search wraps round to column 0.
        assertEquals("wraps to the row's start", 0, PageTransition.findFreeCell(4, 2));
        for (int col = 0; col < 3; col++) {
            PageTransition.cellFilled[col][2] = true;
        }
        assertEquals(-1, PageTransition.findFreeCell(4, 2));
        assertTrue(PageTransition.rowFull[2]);
        PageTransition.cellFilled[5][2] = false;
        // Column 5 is free again, but rowFull[2] is still set, so the search still gives -1.
        assertEquals("a row marked full stays full", -1, PageTransition.findFreeCell(5, 2));
    }
}
