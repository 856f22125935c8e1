/*
 * Starts the game: the constructor keeps the MIDlet in a static field that openResources uses,
 * builds the game canvas and sets the light to level 100, and startApp shows GameCanvas.instance.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
   public static GameMidlet instance;
   public GameMidlet()
   {
      instance = this;
      new GameCanvas();
      DeviceControl.setLights(0, 100);
   }

   public final void startApp() throws MIDletStateChangeException
   {
      Display.getDisplay(this).setCurrent(GameCanvas.instance);
   }

   public final void pauseApp()
   {
      notifyPaused();
   }

   public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
   {
      notifyDestroyed();
   }
}
