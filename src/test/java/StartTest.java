/*
 * Checks the opening screens: the sprites the logos load, the title menu's wrapping cursor, the
 * help and about pages, continuing without a save, and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameDriver {
   @Test
   public void startsThroughTheLogosToAMenuThatWraps() throws Exception {
      title();
      // the logo stages loaded the sprites the menus and battles use
      assertNotNull(game.playerImage);
      assertNotNull(game.spriteImages[2]);
      key(UP);
      // The title menu has five rows, so UP from row 0 wraps to 4, the exit row used below.
      assertEquals(4, game.mainMenuCursor);
      key(DOWN);
      assertEquals(0, game.mainMenuCursor);
      keys(DOWN, DOWN);
      assertEquals(2, game.mainMenuCursor);
   }

   @Test
   public void helpAndAboutPageAndReturn() throws Exception {
      title();
      keys(DOWN, DOWN, SELECT);
      assertEquals(3, game.subState);
      keys(DOWN, SELECT);
      assertEquals(2, game.listScroll);
      key(UP);
      assertEquals(1, game.listScroll);
      key(RIGHT_SOFT);
      assertEquals(0, game.subState);
      // The cursor stays on row 2, help, so one DOWN opens about, row 3.
      keys(DOWN, SELECT);
      assertEquals(4, game.subState);
      assertEquals(0, game.listScroll);
      key(RIGHT_SOFT);
      assertEquals(0, game.subState);
   }

   @Test
   public void continueWithNoSaveStaysOnTheMenu() throws Exception {
      title();
      keys(DOWN, SELECT);
      assertTrue(game.messageOpen);
      assertEquals("没有进度", game.messageText);
      assertEquals(1, game.screenState);
      assertEquals(0, game.subState);
   }

   @Test
   public void exitShowsFarewellThenEndsTheMidlet() throws Exception {
      title();
      GameMIDlet midlet = GameMIDlet.instance;
      keys(UP, SELECT);
      assertEquals(100, game.screenState);
      long shown = System.currentTimeMillis();
      waitFor(() -> !GameScreen.isRunning);
      // The farewell stays up for more than 1.5 seconds before the screen stops running.
      assertTrue(System.currentTimeMillis() - shown > 1500);
      // A change in the bridge's current MIDlet shows that this one has ended.
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
      assertFalse(GameScreen.isRunning);
   }
}
