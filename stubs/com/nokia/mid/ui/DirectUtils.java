// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// this program calls. MIDP 2.0 calls only: the emulator loads the MIDlet in a class loader of its
// own, so its Graphics class can't be cast to.
package com.nokia.mid.ui;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Nokia class also has createImage calls, which this stub lacks.
 */
public class DirectUtils
{
   /**
    * A DirectGraphics that draws on graphics: each polygon is rasterised into an ARGB image over
    * its bounds within the clip, and that image drawn, which blends it by its alpha.
    */
   public static DirectGraphics getDirectGraphics(final Graphics graphics)
   {
      return new DirectGraphics()
      {
         public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
         {
            draw(graphics, xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, true);
         }

         public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
         {
            draw(graphics, xPoints, xOffset, yPoints, yOffset, nPoints, argbColor, false);
         }
      };
   }

   private static void draw(Graphics graphics, int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                            int argbColor, boolean fill)
   {
      int[] xs = new int[nPoints];
      int[] ys = new int[nPoints];
      int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
      for (int i = 0; i < nPoints; i++)
      {
         xs[i] = xPoints[xOffset + i];
         ys[i] = yPoints[yOffset + i];
         minX = Math.min(minX, xs[i]);
         maxX = Math.max(maxX, xs[i]);
         minY = Math.min(minY, ys[i]);
         maxY = Math.max(maxY, ys[i]);
      }
      // The drawn area: the polygon's bounds, its last row and column included, within the clip.
      int left = Math.max(minX, graphics.getClipX());
      int top = Math.max(minY, graphics.getClipY());
      int width = Math.min(maxX + 1, graphics.getClipX() + graphics.getClipWidth()) - left;
      int height = Math.min(maxY + 1, graphics.getClipY() + graphics.getClipHeight()) - top;
      if (nPoints < 2 || width <= 0 || height <= 0)
         return;
      int[] argb = new int[width * height];
      if (fill)
      {
         // Even-odd rule, sampled at pixel centres.
         double[] crossings = new double[nPoints];
         for (int y = top; y < top + height; y++)
         {
            double centreY = y + 0.5;
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
            {
               if ((ys[i] <= centreY) != (ys[j] <= centreY))
                  crossings[count++] = xs[i] + (centreY - ys[i]) * (xs[j] - xs[i]) / (ys[j] - ys[i]);
            }
            Arrays.sort(crossings, 0, count);
            for (int k = 0; k + 1 < count; k += 2)
            {
               for (int x = left; x < left + width; x++)
               {
                  if (x + 0.5 >= crossings[k] && x + 0.5 < crossings[k + 1])
                     argb[(y - top) * width + x - left] = argbColor;
               }
            }
         }
      }
      else
      {
         for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
         {
            // Bresenham's line from point j to point i.
            int x = xs[j], y = ys[j];
            int dx = Math.abs(xs[i] - x), dy = -Math.abs(ys[i] - y);
            int sx = x < xs[i] ? 1 : -1, sy = y < ys[i] ? 1 : -1;
            int error = dx + dy;
            while (true)
            {
               if (x >= left && x < left + width && y >= top && y < top + height)
                  argb[(y - top) * width + x - left] = argbColor;
               if (x == xs[i] && y == ys[i])
                  break;
               int twice = 2 * error;
               if (twice >= dy)
               {
                  error += dy;
                  x += sx;
               }
               if (twice <= dx)
               {
                  error += dx;
                  y += sy;
               }
            }
         }
      }
      graphics.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
   }
}
