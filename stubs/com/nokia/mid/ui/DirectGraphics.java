// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// this program calls.
package com.nokia.mid.ui;

/**
 * Drawing in ARGB colours, blended by their alpha over what is already drawn. A polygon's points
 * are xPoints[xOffset + i], yPoints[yOffset + i] for i below nPoints.
 */
public interface DirectGraphics
{
   /**
    * The Nokia interface also declares triangle, image and pixel calls, which this stub lacks.
    */
   void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

   void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
