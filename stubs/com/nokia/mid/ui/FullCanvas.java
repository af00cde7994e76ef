// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that puts itself
// in full-screen mode, so the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, there are no KEY_SOFTKEY constants, and addCommand doesn't throw.
 */
public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
