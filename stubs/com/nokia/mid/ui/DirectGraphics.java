// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the call the game
// makes.
package com.nokia.mid.ui;

/**
 * Unlike Nokia's interface, none of its flip, rotate or pixel-format constants exist here.
 */
public interface DirectGraphics {
   void setARGBColor(int argb);
}
