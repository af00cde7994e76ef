// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
// returns sets the colour on the given Graphics; MicroEmulator draws it without its alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Unlike Nokia's class, there are no createImage methods here.
 */
public final class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics graphics) {
      return new DirectGraphics() {
         public void setARGBColor(int argb) {
            graphics.setColor(argb & 16777215);
         }
      };
   }
}
