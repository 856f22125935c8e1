// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// this program calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that owns the whole screen: no title, no command area, so the soft keys reach
 * keyPressed as -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas
{
   /**
    * Unlike Nokia's FullCanvas, which throws, this stub accepts commands.
    */
   protected FullCanvas()
   {
      setFullScreenMode(true);
   }
}
