// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// this program calls. The emulator has no backlight, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
   public static void setLights(int num, int level)
   {
   }
}
