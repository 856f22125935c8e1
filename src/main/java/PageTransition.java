/*
 * Shows a 208 by 208 pixel page built from image frames stored in the "/files" resource, and
 * animates the change from one frame to the next. init reads the resource header, then run reads
 * five images for GameCanvas and every frame entry into one byte array, pausing before each entry
 * while loading is true. updateTransition is called once per step: for transitionType 0 to 2 it
 * prepares an effect once through prepareEffect, which decodes the next or previous frame into
 * frameImage, then advances that effect by one step per call until the effect sets transitionType
 * to -1. Types 3 and 4 zoom the view rectangle in a single step, and scrollView pans it; both
 * redraw through drawScaledFrame. All state is static, every effect draws onto fromImage, and
 * toImage serves as scratch space.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageTransition implements Runnable
{
   public static byte chosenEffect = 1;
   public static final boolean[] shapeMask;
   public static final byte maskLength;
   public static final byte trueCount;
   public static final byte halfCount;
   public static final byte[] splitSizes;
   public static final int pickerWidth;
   public static final int pickerX;
   public static final byte[] ringCells;
   /**
    * Stored as a byte, so it tops out at 127. loadFrame wraps any value above entryCount - 7 back
    * to 1 on the first forward step.
    */
   public static byte frameIndex = 125;
   // View rectangle in 16.16 fixed point; 13631488L is 208 << 16 (the full 208x208 page)
   public static long offsetX = 0L;
   public static long offsetY = 0L;
   public static long viewWidth = 13631488L;
   public static long viewHeight = 13631488L;
   public static boolean prepared;
   /**
    * -1 means no transition; 0 runs the prepared effect backward, 1 and 2 run it forward, 3 zooms
    * in and 4 zooms out. Each effect sets it back to -1 when it finishes.
    */
   public static byte transitionType = -1;
   /**
    * Pixels of the new frame revealed so far by wipeVertical or slideIn; prepareEffect resets it.
    */
   public static int slideOffset;
   /**
    * Pixels revealed so far by wipeHorizontal; prepareEffect resets it.
    */
   public static int wipeOffset;
   /**
    * The frame being moved to, decoded by loadFrame from frameData; it is null while decoding
    * fails.
    */
   public static Image frameImage;
   /**
    * The page image that every effect, zoom and scroll draws onto through fromGraphics.
    */
   public static Image fromImage;
   /**
    * Scratch page used for scaling and shifting; it is created only at the end of run, so
    * toGraphics stays null until then.
    */
   public static Image toImage;
   public static Graphics fromGraphics;
   public static Graphics toGraphics;
   /**
    * After run, holds all frame entries back to back with entry 7 first; loadImage and readImage
    * also reuse it for single images.
    */
   public static byte[] frameData;
   public static int entryCount;
   /**
    * entryCount + 1 byte offsets from the header; entry k spans entryOffsets[k] to entryOffsets[k
    * + 1].
    */
   public static int[] entryOffsets;
   /**
    * run waits while this is true before each entry and clears it after reading one, while
    * loadStep counts the entries read.
    */
   public static boolean loading = true;
   public static DataInputStream resourceStream;
   /**
    * Number of frame entries, entryCount - 7.
    */
   public static byte frameSlots;
   private static int currentEffect;
   private static int previousEffect;
   /**
    * Working arrays for each effect, allocated in prepareEffect and dropped in updateTransition:
    * cellFilled and rowFull for the 6 by 6 tile drop, rowFull and stripeDepth for growing stripes,
    * stripeDepth as speeds per row and stripeOffsets as distances per row for the sliding rows.
    */
   public static boolean[][] cellFilled;
   public static boolean[] rowFull;
   public static byte[] stripeDepth;
   public static short[] stripeOffsets;
   public static Random random = new Random();
   /**
    * Shared counter: cells placed in dropTile, finished stripes in growStripes, and the index into
    * ringCells in moveRing.
    */
   public static short step;
   public static PageTransition instance;
   public static byte loadStep;

   static
   {
      shapeMask = new boolean[]
      {
         false, false, true, true, true, true, true, true, true, true
      };
      // Derived from shapeMask. With eight true entries: trueCount 8, halfCount 4, splitSizes {4,
      // 4}, pickerWidth 4*23 + 6 + 3*3 = 107, pickerX (208 - 107) >> 1 = 50.
      maskLength = (byte)shapeMask.length;
      byte count = 0;
      for (int i = 0; i < shapeMask.length; i++)
      {
         if (shapeMask[i])
            count++;
      }
      trueCount = count;
      halfCount = (byte)((trueCount - 1) / 2 + 1);
      splitSizes = new byte[2];
      // Runs once, so splitSizes[0] is halfCount and splitSizes[1] takes the remainder; a count of
      // 7 gives halfCount 4 and {4, 3}.
      for (int i = 0; i < 1; i++)
         splitSizes[i] = halfCount;
      splitSizes[1] = (byte)(trueCount - 1 * halfCount);
      pickerWidth = halfCount * 23 + 6 + (halfCount - 1) * 3;
      // The shift binds looser than the subtraction, so this centres the picker on the 208 pixel
      // page.
      pickerX = 208 - pickerWidth >> 1;
      // Twenty-five (column, row) pairs on a 5 by 5 grid of 42 pixel cells. They walk the outer
      // ring clockwise from the top-left corner, then the inner ring, and end at the centre cell
      // (2, 2).
      ringCells = new byte[]
      {
         0, 0, 1, 0, 2, 0, 3, 0, 4, 0,
         4, 1, 4, 2, 4, 3, 4, 4, 3, 4,
         2, 4, 1, 4, 0, 4, 0, 3, 0, 2,
         0, 1, 1, 1, 2, 1, 3, 1, 3, 2,
         3, 3, 2, 3, 1, 3, 1, 2, 2, 2
      };
   }

   /**
    * Scales the 16.16 source rectangle of image into a cols by rows block of fromImage at (startX,
    * startY), sampling the nearest pixel in two passes. First each destination column is copied
    * from image into toImage through a one pixel clip, then each destination row is copied from
    * toImage into fromImage in the same way. Each sample sits in the middle of its span: for w =
    * 166 and cols = 208, stepX is 166 * 65536 / 208 = 52302, so columns 0, 1 and 2 read source
    * columns x0, x0 + 1 and x0 + 1.
    */
   public static final void drawScaledFrame(Image image, long srcX, long srcY, long srcW, long srcH, int cols, int rows, 
                                             int startX, int startY)
   {

      int x0 = (int)(srcX >> 16);
      int y0 = (int)(srcY >> 16);
      int w = (int)(srcW >> 16);
      int h = (int)(srcH >> 16);
      GameCanvas.setFullClip(toGraphics);
      GameCanvas.setFullClip(fromGraphics);
      long stepX;
      long halfStepX = (stepX = (w << 16) / cols) / 2L;
      for (int col = 0; col < cols; col++)
      {
         toGraphics.setClip(col, 0, 1, h);
         // Drawing at col - sample - x0 puts source column x0 + sample under the clip at column
         // col, and the -y0 shift makes toImage row 0 equal source row y0.
         toGraphics.drawImage(image, (int)(col - (halfStepX >> 16) - x0), -y0, 20);
         halfStepX += stepX;
      }

      long stepY;
      long halfStepY = (stepY = (h << 16) / rows) / 2L;
      for (int row = startY; row < rows + startY; row++)
      {

         fromGraphics.setClip(startX, row, cols, 1);
         // Rows read toImage from row 0, since the first pass already applied y0; only rows startY
         // to startY + rows - 1 of fromImage change.
         fromGraphics.drawImage(toImage, startX, (int)(row - (halfStepY >> 16)), 20);
         halfStepY += stepY;
      }

   }

   /**
    * Pans the view by about 10 screen pixels: 2 and -2 move it down and up, 1 moves it right and
    * any other value moves it left. The picture already on fromImage is shifted by the step, and
    * only the newly exposed strip is rendered from frameImage. At the full 208 pixel view the move
    * clamps to zero, so the call returns without drawing.
    */
   public static final void scrollView(int direction)
   {
      int startX = 0;
      int startY = 0;
      long srcY;
      long srcW;
      long srcH;
      long srcX;
      int cols;
      int rows;
      if (Math.abs(direction) == 2)
      {
         // The source distance that equals 10 screen pixels. After one zoom in, viewHeight is
         // 10905191 (about 166 pixels), which gives 524288 (8 source pixels), and rows = 524288 *
         // 208 / 10905191 + 1 = 10.
         long stepSize = 10L * viewHeight / 208L;
         long delta;
         if (direction == -2)
         {
            // Steps are clamped at the page edge; with less than one whole source pixel left there
            // is nothing to draw, so the view stays unchanged.
            if ((delta = Math.min(stepSize, offsetY)) >> 16 < 1L)
               return;
            srcY = offsetY - delta;
            offsetY -= delta;
         }
         else
         {

            if ((delta = Math.min(stepSize, 13631488L - (offsetY + viewHeight))) >> 16 < 1L)
               return;
            // The exposed strip starts at the old bottom edge of the view.
            srcY = offsetY + viewHeight;
            offsetY += delta;
         }
         srcW = viewWidth;
         srcH = delta;
         srcX = offsetX;
         cols = 208;
         // Screen rows for the strip, plus one row to cover the truncated remainder.
         rows = (int)(delta * 208L / viewHeight + 1L);
      }
      else
      {
         long stepSize = 10L * viewWidth / 208L;
         long delta;
         if (direction == 1)
         {
            if ((delta = Math.min(stepSize, 13631488L - (offsetX + viewWidth))) >> 16 < 1L)
               return;
            srcX = offsetX + viewWidth;
            offsetX += delta;
         }
         else
         {
            if ((delta = Math.min(stepSize, offsetX)) >> 16 < 1L)
               return;
            srcX = offsetX - delta;
            offsetX -= delta;
         }
         srcW = delta;
         srcH = viewHeight;
         srcY = offsetY;
         cols = (int)(delta * 208L / viewWidth + 1L);
         rows = 208;
      }

      fromGraphics.setClip(0, 0, 208, 208);
      toGraphics.setClip(0, 0, 208, 208);
      // Moving up or left copies the page into toImage and draws it back offset, which leaves room
      // for the new strip at the top or left. Moving down or right draws fromImage onto itself
      // shifted, and startY or startX places the strip at the bottom or right.
      if (direction == -2)
      {
         toGraphics.drawImage(fromImage, 0, 0, 0);
         fromGraphics.drawImage(toImage, 0, rows, 0);
      }
      else if (direction == 2)
      {
         fromGraphics.drawImage(fromImage, 0, -rows, 0);
         startY = 208 - rows;
      }
      else if (direction == 1)
      {
         fromGraphics.drawImage(fromImage, -cols, 0, 0);
         startX = 208 - cols;
      }
      else
      {
         toGraphics.drawImage(fromImage, 0, 0, 0);
         fromGraphics.drawImage(toImage, cols, 0, 0);
      }

      GameCanvas.setFullClip(fromGraphics);
      drawScaledFrame(frameImage, srcX, srcY, srcW, srcH, cols, rows, startX, startY);
      System.gc();
      GameCanvas.boardDirty = true;
   }

   /**
    * Sets up the state for one run of an effect, then resets the view and decodes the next frame
    * (or the previous one when transitionType is 0) into frameImage. The effect number goes
    * through GameCanvas.nthEnabledIndex, and the case numbers 1 to 10 match those in drawEffect.
    */
   public static final void prepareEffect()
   {
      boolean forward = transitionType != 0;
      currentEffect = chosenEffect;
      // During the slideshow a random effect other than chosenEffect is chosen from 1 to trueCount.
      if (GameCanvas.slideshowPhase == 3)
      {
         // previousEffect holds chosenEffect, so the loop keeps drawing until it gets a different
         // effect.
         previousEffect = currentEffect;
         while (previousEffect == currentEffect)
             currentEffect = randomBetween(1, trueCount);
      }
      switch (1 + GameCanvas.nthEnabledIndex(currentEffect))
      {
         case 1:
            slideOffset = 0;
            break;
         case 2:
            wipeOffset = 0;
            break;
         case 3:
            slideOffset = 0;
            break;
         case 4:
            wipeOffset = 0;
            break;
         case 5:
            slideOffset = 0;
            break;
         case 6:
            // Tile drop: 6 by 6 cells of 36 pixels, whose 216 pixels cover the 208 pixel page.
            cellFilled = new boolean[6][6];
            rowFull = new boolean[6];
            step = 0;
            break;
         case 7:
            // Growing stripes: 21 columns of 10 pixels, each filled in cells 15 pixels tall.
            stripeDepth = new byte[21];
            rowFull = new boolean[21];
            step = 0;
            break;
         case 8:
            stripeDepth = new byte[21];
            stripeOffsets = new short[21];
            // Row speeds run from 15 to 35 pixels per step, so row 0 is slowest and ends the
            // effect after 14 steps (14 * 15 = 210).
            stripeDepth[0] = 15;
            for (int i = 1; i < 21; i++)
               stripeDepth[i] = (byte)(stripeDepth[i - 1] + 1);
            break;
         case 9:
            stripeOffsets = new short[20];
            for (int i = 0; i < 10; i++)
            {
               // 12100 is 110 squared, and 11 * i is the distance of rows 9 - i and 10 + i from
               // the middle in units of 11 pixel rows, so both rows get the same value.
               int root = GameCanvas.isqrt(12100 - i * 11 * i * 11);
               stripeOffsets[9 - i] = (short)root;
               stripeOffsets[10 + i] = (short)root;
            }
            // step is only scratch here: subtracting stripeOffsets[10] from every entry makes the
            // two middle rows start at 0 and places the others relative to them.
            step = stripeOffsets[10];
            for (int i = 0; i < 20; i++)
               stripeOffsets[i] = (short)(stripeOffsets[i] - step);
            break;
         case 10:
            if (!forward)
            {
               step = 0;
               break;
            }
            // Forward walks ringCells from the last pair, the centre, outward; backward starts at
            // the first pair.
            step = (short)(ringCells.length - 2);
            break;
         default:
            break;
      }
      GameCanvas.setFullClip(fromGraphics);
      resetView();
      loadFrame(forward);
      prepared = true;
   }

   /**
    * Moves frameIndex one frame forward or back, wrapping within 1 to entryCount - 7, and decodes
    * that entry's bytes from frameData. Frame n is resource entry n + 6; with entryCount 17 there
    * are frames 1 to 10, and stepping back from 1 gives 10. The upper check also runs after a
    * backward step, so a start of 125 above the range becomes 1 in either direction. Any exception
    * is printed and leaves frameImage null.
    */
   public static final void loadFrame(boolean forward)
   {
      try
      {
         frameImage = null;
         if (forward)
            frameIndex++;
         else
            frameIndex--;
         // Valid indices are 1 to entryCount - 7, and both ends wrap. frameData starts at resource
         // entry 7, so offsets are taken relative to entryOffsets[7].
         if (frameIndex > entryCount - 7)
            frameIndex = 1;
         else if (frameIndex < 1)
            frameIndex = (byte)(entryCount - 7);
         frameImage = Image.createImage(frameData, entryOffsets[frameIndex - 1 + 7] - entryOffsets[7],
                                        entryOffsets[frameIndex + 7] - entryOffsets[frameIndex - 1 + 7]);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Runs one step of the current transition. Effects (types 0 to 2) are prepared once, on the
    * first call after prepared was cleared. When a step ends the transition, the working arrays
    * are dropped if chosenEffect maps to 6 or below, prepared is cleared for the next transition,
    * and the canvas is marked for redraw.
    */
   public static final void updateTransition()
   {
      if (transitionType < 0)
         return;
      if (!prepared && transitionType < 3)
         prepareEffect();
      switch (transitionType)
      {
         case 0:
            drawEffect(false);
            break;
         case 1:
            drawEffect(true);
            break;
         case 2:
            drawEffect(true);
            break;
         case 3:
            zoom(true);
            break;
         case 4:
            zoom(false);
            break;
         default:
            break;
      }

      if (transitionType < 0)
      {
         if (1 + GameCanvas.nthEnabledIndex(chosenEffect) <= 6)
         {
            cellFilled = null;
            rowFull = null;
            stripeDepth = null;
            stripeOffsets = null;
         }
         prepared = false;
         GameCanvas.markDirty();
         System.gc();
      }
   }

   /**
    * Advances the prepared effect by one step. Effects 1 and 2 have no stepper here and only copy
    * toImage over the page. For effect 5, slideIn composes the frame in toImage; on its last step
    * it returns false, so the finished page it drew straight onto fromImage is not overwritten.
    */
   public static final void drawEffect(boolean forward)
   {
      boolean drawImage = true;
      switch (1 + GameCanvas.nthEnabledIndex(currentEffect))
      {
         case 3:
            wipeVertical(forward);
            drawImage = false;
            break;
         case 4:
            wipeHorizontal(forward);
            drawImage = false;
            break;
         case 5:
            drawImage = slideIn(forward);
            break;
         case 6:
            dropTile();
            drawImage = false;
            break;
         case 7:
            growStripes();
            drawImage = false;
            break;
         case 8:
            slideRows(forward);
            drawImage = false;
            break;
         case 9:
            slideRowsFast(forward);
            drawImage = false;
            break;
         case 10:
            moveRing(forward);
            drawImage = false;
            break;
         default:
            break;
      }

      if (drawImage)
         fromGraphics.drawImage(toImage, 0, 0, 0);
      GameCanvas.boardDirty = true;
   }

   /**
    * Zooms in or out in 20% steps about the view centre. Each call is a single step and ends the
    * transition at once.
    */
   public static final void zoom(boolean zoomIn)
   {
      long dw = 20L * viewWidth / 100L;
      long dh = 20L * viewHeight / 100L;
      if (zoomIn)
      {
         long shrunkW = viewWidth - dw;
         long shrunkH = viewHeight - dh;
         // Zooming in is refused once a 10 pixel scroll step would cover fewer than 4 source
         // pixels. From the full page the width goes 208, 166, 133, 106 and 85 pixels; the next
         // step to 68 gives 10 * 68 / 208, about 3.3, and is refused.
         if (10L * shrunkW / 208L >> 16 >= 4L && 10L * shrunkH / 208L >> 16 >= 4L)
         {
            // Moving the origin by half the shrink keeps the centre; the clamps below only pull
            // the view back inside the page.
            offsetX += dw >> 1;
            offsetY += dh >> 1;
            viewWidth = shrunkW;
            viewHeight = shrunkH;
            if (offsetX + viewWidth > 13631488L)
               offsetX = 13631488L - viewWidth;
            if (offsetY + viewHeight > 13631488L)
               offsetY = 13631488L - viewHeight;
         }
      }
      else
      {
         // Grows by 20% about the centre, then clamps: the right and bottom edges are pulled
         // inside the page first, the size is capped at the full page, and last any negative
         // origin is set to 0.
         offsetX -= dw >> 1;
         offsetY -= dh >> 1;
         viewWidth += dw;
         viewHeight += dh;
         if (offsetX + viewWidth > 13631488L)
            offsetX = 13631488L - viewWidth;
         if (offsetY + viewHeight > 13631488L)
            offsetY = 13631488L - viewHeight;
         if (viewWidth > 13631488L)
         {
            offsetX = 0L;
            viewWidth = 13631488L;
         }
         if (viewHeight > 13631488L)
         {
            offsetY = 0L;
            viewHeight = 13631488L;
         }
         if (offsetX < 0L)
            offsetX = 0L;
         if (offsetY < 0L)
            offsetY = 0L;
      }
      drawScaledFrame(frameImage, offsetX, offsetY, viewWidth, viewHeight, 208, 209, 0, 0);
      fromGraphics.drawImage(toImage, 0, 0, 0);
      transitionType = -1;
      GameCanvas.boardDirty = true;
      System.gc();
   }

   public static final void resetView()
   {
      offsetX = 0L;
      offsetY = 0L;
      viewWidth = 13631488L;
      viewHeight = 13631488L;
   }

   /**
    * Creates the page image and reads the resource header: one int that is skipped, the entry
    * count as an unsigned short, then entryCount + 1 int offsets. resourceStream is left just past
    * the header so run can continue reading. Entries from 7 on are frames, hence frameSlots =
    * entryCount - 7.
    */
   public static final void init()
   {
      instance = new PageTransition();
      fromImage = Image.createImage(208, 208);
      fromGraphics = fromImage.getGraphics();
      resourceStream = openResources();
      try
      {
         resourceStream.readInt();
         entryCount = resourceStream.readUnsignedShort();
         entryOffsets = new int[entryCount + 1];
         for (int i = 0; i <= entryCount; i++)
            entryOffsets[i] = resourceStream.readInt();
         frameSlots = (byte)(entryCount - 7);
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * Reads entry index through a fresh stream and decodes it. The data starts after the header, 4
    * + 2 + 4 * (entryCount + 1) bytes, and the loop adds the lengths of entries 0 to index - 1.
    * The bytes land in the shared frameData field and replace what it held.
    */
   public static final Image loadImage(int index)
   {
      try
      {
         DataInputStream stream = openResources();
         int offset = 6 + 4 * entryOffsets.length;
         for (int k = 0; k < index; k++)
             offset += entryOffsets[k + 1] - entryOffsets[k];
         stream.skipBytes(offset);
         frameData = new byte[entryOffsets[index + 1] - entryOffsets[index]];
         stream.readFully(frameData);
         stream.close();
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      return Image.createImage(frameData, 0, frameData.length);
   }

   /**
    * Decodes entry index from the stream's current position, so the stream must already sit at
    * that entry; it also replaces frameData.
    */
   public static final Image readImage(int index, DataInputStream stream)
   {
      try
      {
         frameData = new byte[entryOffsets[index + 1] - entryOffsets[index]];
         stream.readFully(frameData);
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      return Image.createImage(frameData, 0, frameData.length);
   }

   public static final DataInputStream openResources()
   {
      return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/files"));
   }

   /**
    * Reads the rest of the resource in entry order from the point where init left the stream, so
    * the reads must keep this order. Entries 0 and 1 are skipped, entries 2 to 6 become the five
    * GameCanvas images, and every frame entry is copied into one frameData array at its offset
    * relative to entry 7, which loadFrame later slices. Before each entry it waits while loading
    * is true; afterwards it clears loading and adds one to loadStep.
    */
   public final void run()
   {
      int total = 0;
      for (int k = 0; k < 2; k++)
         total += entryOffsets[k + 1] - entryOffsets[k];
      try
      {
         resourceStream.skipBytes(total);
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      waitForLoad();
      GameCanvas.titleImage = readImage(2, resourceStream);
      loading = false;
      loadStep++;
      waitForLoad();
      GameCanvas.selectorImage = readImage(3, resourceStream);
      loading = false;
      loadStep++;
      waitForLoad();
      GameCanvas.backgroundImage = readImage(4, resourceStream);
      loading = false;
      loadStep++;
      waitForLoad();
      GameCanvas.markerImage = readImage(5, resourceStream);
      loading = false;
      loadStep++;
      waitForLoad();
      GameCanvas.tileImage = readImage(6, resourceStream);
      loading = false;
      loadStep++;
      // Dropping the last image's bytes before allocating the large frame buffer lets that array
      // be collected first.
      frameData = null;
      frameData = new byte[entryOffsets[entryCount] - entryOffsets[7]];
      int frame = 7;
      try
      {
         for (; frame < frameSlots + 7; frame++)
         {
            waitForLoad();
            resourceStream.readFully(frameData, entryOffsets[frame] - entryOffsets[7], entryOffsets[frame + 1] - entryOffsets[frame]);
            loading = false;
            loadStep++;
         }
         resourceStream.close();
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      resourceStream = null;
      // toImage and toGraphics are made last, so they stay null while loading runs.
      toImage = Image.createImage(208, 208);
      toGraphics = toImage.getGraphics();
   }

   /**
    * Polls every 20 ms until loading is false; an interrupt is printed and polling continues.
    */
   public static final void waitForLoad()
   {
      while (loading)
      {
         try
         {
            Thread.sleep(20L);
         }
         catch (InterruptedException ex)
         {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Returns a value from low to high inclusive, and low itself when low >= high. Masking the sign
    * bit keeps the remainder non-negative, so randomBetween(0, 5) is a masked nextInt() modulo 6.
    */
   public static final int randomBetween(int low, int high)
   {
      if (low >= high)
         return low;
      return low + (random.nextInt() & Integer.MAX_VALUE) % (high - low + 1);
   }

   /**
    * Finds an unfilled cell in one row of the 6 by 6 grid, searching columns startCol to 5 and
    * then 0 to startCol - 1. A row found with no free cell is marked in rowFull, so later calls on
    * it return -1 at once.
    */
   public static final int findFreeCell(int startCol, int row)
   {
      if (rowFull[row])
         return -1;
      for (int col = startCol; col < 6; col++)
      {
         if (!cellFilled[col][row])
            return col;
      }

      for (int col = 0; col < startCol; col++)
      {
         if (!cellFilled[col][row])
            return col;
      }

      rowFull[row] = true;
      return -1;
   }

   /**
    * Reveals up to 18 more pixels of width per call and ends at exactly 208 after 12 calls (11 of
    * 18, then 10). Forward opens a strip from the centre outward with left = (208 - slideOffset)
    * >> 1, so at 18 the strip runs from 95 to 113; backward fills from both sides inward. Shaded 5
    * pixel bands are drawn just inside each moving edge.
    */
   public static final void wipeVertical(boolean forward)
   {
      int step = Math.min(18, 208 - slideOffset);
      slideOffset += step;
      int[] leftXs;
      int[] rightXs;
      if (!forward)
      {
         int half = slideOffset >> 1;
         int mirror = 208 - half;
         fromGraphics.setClip(0, 0, half, 208);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         fromGraphics.setClip(mirror, 0, half, 208);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         leftXs = new int[]
         {
            half, half - 5, half - 5, half
         };
         rightXs = new int[]
         {
            mirror + 5, mirror, mirror, mirror + 5
         };
      }
      else
      {
         int left;
         int right = (left = 208 - slideOffset >> 1) + slideOffset;
         fromGraphics.setClip(left, 0, slideOffset, 208);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         leftXs = new int[]
         {
            left, left + 5, left + 5, left
         };
         rightXs = new int[]
         {
            right - 5, right, right, right - 5
         };
      }
      // On the last step the whole frame is drawn and the bands are skipped, so no band remains on
      // the finished page.
      if (slideOffset >= 208)
      {
         transitionType = -1;
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         return;
      }
      int[] leftYs =
      {
         0, 0, 208, 208
      };
      int[] rightYs =
      {
         0, 0, 208, 208
      };
      DirectGraphics directGraphics;
      (directGraphics = DirectUtils.getDirectGraphics(fromGraphics)).fillPolygon(leftXs, 0, leftYs, 0, 4, 1140850688);
      directGraphics.fillPolygon(rightXs, 0, rightYs, 0, 4, 1140850688);
   }

   /**
    * The same wipe on rows: 21 pixels per call, finishing after 10 calls (9 of 21, then 19).
    * Forward opens from row 104 outward, and backward closes in from the top and bottom.
    */
   public static final void wipeHorizontal(boolean forward)
   {
      wipeOffset += Math.min(21, 208 - wipeOffset);
      int[] topYs;
      int[] bottomYs;
      if (forward)
      {
         int top;
         int bottom = (top = 104 - (wipeOffset >> 1)) + wipeOffset;
         fromGraphics.setClip(0, top, 208, wipeOffset);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         topYs = new int[]
         {
            top, top + 5, top + 5, top
         };
         bottomYs = new int[]
         {
            bottom - 5, bottom, bottom, bottom - 5
         };
      }
      else
      {
         int half = wipeOffset >> 1;
         int mirror = 208 - half;
         fromGraphics.setClip(0, 0, 208, half);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         fromGraphics.setClip(0, mirror, 208, half);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         topYs = new int[]
         {
            half, half - 5, half - 5, half
         };
         bottomYs = new int[]
         {
            mirror + 5, mirror, mirror, mirror + 5
         };
      }

      if (wipeOffset >= 208)
      {
         transitionType = -1;
         // The clip still holds the last strip drawn, so it is widened to the page before the
         // final draw.
         fromGraphics.setClip(0, 0, 208, 208);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         return;
      }
      int[] xs1 =
      {
         0, 0, 208, 208
      };
      int[] xs2 =
      {
         0, 0, 208, 208
      };
      DirectGraphics directGraphics;
      (directGraphics = DirectUtils.getDirectGraphics(fromGraphics)).fillPolygon(xs1, 0, topYs, 0, 4, 1140850688);
      directGraphics.fillPolygon(xs2, 0, bottomYs, 0, 4, 1140850688);
   }

   /**
    * Slides the frame in by 14 pixels per call while the old picture moves 14 pixels the other
    * way, composing the result in toImage for drawEffect to copy onto the page. Forward enters
    * from the right edge and backward from the left. After 15 calls slideOffset reaches 210; the
    * frame is then drawn onto the page and false is returned so drawEffect does not copy toImage
    * over it.
    */
   public static final boolean slideIn(boolean forward)
   {
      slideOffset += 14;
      GameCanvas.setFullClip(toGraphics);
      int[] ys;
      int[] xs;
      if (forward)
      {
         int edge = 208 - slideOffset;
         toGraphics.drawImage(fromImage, -14, 0, 0);
         toGraphics.drawImage(frameImage, edge, 0, 0);
         xs = new int[]
         {
            edge, edge + 5, edge + 5, edge
         };
         ys = new int[]
         {
            0, 0, 208, 208
         };
      }
      else
      {
         toGraphics.drawImage(fromImage, 14, 0, 0);
         toGraphics.setClip(0, 0, slideOffset, 208);
         toGraphics.drawImage(frameImage, slideOffset - 208, 0, 0);
         xs = new int[]
         {
            slideOffset, slideOffset - 5, slideOffset - 5, slideOffset
         };
         ys = new int[]
         {
            0, 0, 208, 208
         };
      }

      if (slideOffset >= 208)
      {
         transitionType = -1;
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         return false;
      }
      // The backward branch narrowed the clip, so it is reset before the shading band is drawn.
      GameCanvas.setFullClip(toGraphics);
      DirectGraphics directGraphics;
      (directGraphics = DirectUtils.getDirectGraphics(toGraphics)).fillPolygon(xs, 0, ys, 0, 4, 1140850688);
      return true;
   }

   /**
    * Reveals one 36 pixel cell per call at a random free spot: rows are tried from a random
    * startRow to 5 and then from 0, and within a row findFreeCell starts at a random column. The
    * effect ends once step counts all 36 cells.
    */
   public static final void dropTile()
   {
      int startCol = randomBetween(0, 5);
      int startRow = randomBetween(0, 5);
      int slot = -1;
      int row = -1;
      for (int r = startRow; r < 6; r++)
      {
         if ((slot = findFreeCell(startCol, r)) >= 0)
         {
            row = r;
            break;
         }
      }

      if (row == -1)
      {
         for (int r = 0; r < startRow; r++)
         {
            if ((slot = findFreeCell(startCol, r)) >= 0)
            {
               row = r;
               break;
            }
         }

      }
      if (row >= 0)
      {
         cellFilled[slot][row] = true;
         step++;
         fromGraphics.setClip(slot * 36, row * 36, 36, 36);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
      }
      if (step >= 36)
         transitionType = -1;
   }

   /**
    * Adds five 10 by 15 pixel cells per call, each below the last filled cell of a stripe picked
    * from a random start, wrapping to stripe 0. A stripe is full at depth 14 (14 * 15 = 210
    * pixels). The return when step reaches 21 stops the loop as the last stripe fills, so the
    * search below always finds a stripe that is not full.
    */
   public static final void growStripes()
   {
      for (int i = 0; i < 5; i++)
      {
         int start = randomBetween(0, 20);
         int stripe = -1;
         for (int j = start; j < 21; j++)
         {
            if (!rowFull[j])
            {
               stripeDepth[j]++;
               stripe = j;
               break;
            }
         }
         if (stripe == -1)
         {
            for (int j = 0; j < start; j++)
            {
               if (!rowFull[j])
               {
                  stripeDepth[j]++;
                  stripe = j;
                  break;
               }
            }
         }
         // The stripe's cell number stripeDepth - 1, counted from the top.
         fromGraphics.setClip(stripe * 10, (stripeDepth[stripe] - 1) * 15, 10, 15);
         fromGraphics.drawImage(frameImage, 0, 0, 0);
         if (stripeDepth[stripe] >= 14)
         {
            rowFull[stripe] = true;
            step++;
            if (step >= 21)
            {
               transitionType = -1;
               return;
            }
         }
      }
   }

   /**
    * Each of the 21 rows of 10 pixels moves its own stripeDepth pixels further per call, capped at
    * 208; forward rows come in from the right and backward rows from the left. Row 0 has the
    * lowest speed, 15, so it decides the end after 14 calls.
    */
   public static final void slideRows(boolean forward)
   {
      if (forward)
      {
         for (int i = 0; i < 21; i++)
         {
            stripeOffsets[i] = (short)(stripeOffsets[i] + stripeDepth[i]);
            if (stripeOffsets[i] > 208)
               stripeOffsets[i] = 208;
            fromGraphics.setClip(208 - stripeOffsets[i], i * 10, stripeOffsets[i], 10);
            fromGraphics.drawImage(frameImage, 208 - stripeOffsets[i], 0, 0);
         }
         if (stripeOffsets[0] >= 208)
         {
            transitionType = -1;
            return;
         }
      }
      else
      {
         for (int i = 0; i < 21; i++)
         {
            stripeOffsets[i] = (short)(stripeOffsets[i] + stripeDepth[i]);
            if (stripeOffsets[i] > 208)
               stripeOffsets[i] = 208;
            fromGraphics.setClip(0, i * 10, stripeOffsets[i], 10);
            fromGraphics.drawImage(frameImage, stripeOffsets[i] - 208, 0, 0);
         }
         if (stripeOffsets[0] >= 208)
            transitionType = -1;
      }
   }

   /**
    * Like slideRows, but with 20 rows of 11 pixels, each moving 10 pixels per call from the
    * differing starts prepareEffect set; the effect ends when row 0 reaches 208.
    */
   public static final void slideRowsFast(boolean forward)
   {
      if (forward)
      {
         for (int i = 0; i < 20; i++)
         {
            stripeOffsets[i] = (short)(stripeOffsets[i] + 10);
            if (stripeOffsets[i] > 208)
               stripeOffsets[i] = 208;
            fromGraphics.setClip(208 - stripeOffsets[i], i * 11, stripeOffsets[i], 11);
            fromGraphics.drawImage(frameImage, 208 - stripeOffsets[i], 0, 0);
         }
         if (stripeOffsets[0] >= 208)
         {
            transitionType = -1;
            return;
         }
      }
      else
      {
         for (int i = 0; i < 20; i++)
         {
            stripeOffsets[i] = (short)(stripeOffsets[i] + 10);
            if (stripeOffsets[i] > 208)
               stripeOffsets[i] = 208;
            fromGraphics.setClip(0, i * 11, stripeOffsets[i], 11);
            fromGraphics.drawImage(frameImage, stripeOffsets[i] - 208, 0, 0);
         }
         if (stripeOffsets[0] >= 208)
            transitionType = -1;
      }
   }

   /**
    * Reveals one 42 pixel cell from ringCells per call, reading the pair at step before moving
    * step by 2: backward goes up from the first pair and forward goes down from the last. After
    * all 25 pairs, step leaves the range 0 to 48 and the effect ends.
    */
   public static final void moveRing(boolean forward)
   {
      byte x = ringCells[step];
      byte y = ringCells[step + 1];
      if (!forward)
         step += 2;
      else
         step -= 2;
      fromGraphics.setClip(x * 42, y * 42, 42, 42);
      fromGraphics.drawImage(frameImage, 0, 0, 0);
      GameCanvas.setFullClip(fromGraphics);
      if (step > ringCells.length - 2 || step < 0)
         transitionType = -1;
   }
}
