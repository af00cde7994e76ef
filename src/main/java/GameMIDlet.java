/*
 * startApp runs again after a pause, so it keeps the first GameScreen and its state and only makes
 * it current again; destroyApp always ends the MIDlet, whatever its flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: creates the one GameScreen and shows it. GameScreen reads its resources
 * through instance and ends the MIDlet with destroyApp once the farewell screen is over.
 */
public final class GameMIDlet extends MIDlet {
   public static GameMIDlet instance;
   public GameScreen screen;

   public GameMIDlet() {
      // Set during construction, before startApp makes the screen.
      instance = this;
   }

   public final void startApp() {
      if (this.screen == null) {
         this.screen = new GameScreen();
      }

      Display.getDisplay(this).setCurrent(this.screen);
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
