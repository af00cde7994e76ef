/*
 * Runs one shared game for every test class that extends this one and drives it as a player would.
 * title starts MicroEmulator's headless device only when no game is running, then forces the
 * screen to the main menu and removes the save. The other helpers build on key, which lines each
 * press and release up with the game loop's frames through lastFrameTime, and on waitFor, which
 * polls a condition.
 */
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the real GameMIDlet on MicroEmulator's headless device and presses keys as the phone does.
 * One game runs for all tests; a test that ends it makes the next start a new one.
 */
public abstract class GameDriver {
   /**
    * Key codes as keyPressed receives them.
    */
   public static final int UP = -1;
   public static final int DOWN = -2;
   public static final int LEFT = -3;
   public static final int RIGHT = -4;
   public static final int SELECT = -5;
   public static final int LEFT_SOFT = -6;
   public static final int RIGHT_SOFT = -7;
   /**
    * Set by title; every helper works on it.
    */
   public static GameScreen game;

   // the game on its main menu with the cursor on the first item and no save
   public static GameScreen title() throws Exception {
      // A game that has ended, with isRunning false, is started afresh.
      if (GameMIDlet.instance == null || !GameScreen.isRunning) {
         // Cleared so the wait below sees the new MIDlet, not the ended one.
         GameMIDlet.instance = null;
         // With the system class loader the game's classes are the ones the tests reach, so their
         // static fields are the game's own.
         Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
         waitFor(() -> GameMIDlet.instance != null && GameMIDlet.instance.screen != null);
      }

      game = GameMIDlet.instance.screen;
      waitFor(() -> game.screenState == 1 || game.screenState == 2 || game.screenState == 3);
      // Open boxes are closed before the state is forced below.
      while (game.messageOpen) {
         key(SELECT);
      }
      game.eventRunning = false;
      game.screenState = 1;
      game.subState = 0;
      game.mainMenuCursor = 0;
      // the menus' cursors as a started game has them
      game.pauseMenuCursor = 0;
      game.statusCursor = 0;
      frames(2);
      deleteSave();
      return game;
   }

   public static void deleteSave() throws Exception {
      try {
         // Deleting a store that does not exist throws, which the empty catch ignores.
         RecordStore.deleteRecordStore("rpg_dark");
      } catch (Exception e) {
      }
   }

   // 新的冒险, through the opening, standing at the start with the bag the opening gives
   public static void newGame() throws Exception {
      title();
      // Cursor 0 is 新的冒险.
      key(SELECT);
      waitFor(() -> game.screenState == 2 && game.subState == 0 && game.messageOpen);
      closeMessages();
      waitFor(() -> !game.eventRunning);
   }

   // stands the hero on a cell of the loaded map, facing dir (1 down, 2 up, 3 right, 4 left)
   public static void standAt(int x, int y, int dir) throws Exception {
      game.playerX = (short)x;
      game.playerY = (short)y;
      // 1 down, 2 up, 3 right, 4 left.
      game.moveDir = (byte)dir;
      // Lets one frame end with the new position.
      frames(0);
   }

   // through the east exit to the next map, standing at its west side
   public static void travelEast() throws Exception {
      // One step west of the east exit at (14,7), facing it.
      standAt(13, 7, 3);
      walk(RIGHT);
      choose(true);
   }

   // past the question, 是 or 否 in an event's choice, then waits for a journey to end on the new map
   public static void choose(boolean yes) throws Exception {
      while (game.messageOpen) {
         key(SELECT);
      }
      // Lets a frame draw the 是 / 否 box before the keys.
      frames(0);
      if (!yes) {
         // Moves from 是 to 否.
         key(DOWN);
      }
      key(SELECT);
      if (yes) {
         // subState 4 while the journey runs, 0 once the hero stands on the new map.
         waitFor(() -> game.subState == 4);
         waitFor(() -> game.subState == 0);
      }
   }

   // attacks with every hero until the battle is over, paging through its messages
   public static String winBattle() throws Exception {
      waitFor(() -> game.screenState == 3);
      String text = "";
      while (game.screenState == 3) {
         if (game.messageOpen) {
            // The results box is open in subState 7.
            boolean results = game.subState == 7;
            text = text + game.messageText + "|";
            key(SELECT);
            // the results closed: an event may start its next battle in the same frame
            if (results && !game.messageOpen) {
               break;
            }
         } else if (game.subState == 1) {
            // Row 0 is 攻击, then the first target.
            game.commandCursor = 0;
            keys(SELECT, SELECT);
         } else {
            frames(0);
         }
      }
      return text + closeMessages();
   }

   public interface Condition {
      boolean holds() throws Exception;
   }

   public static void waitFor(Condition condition) throws Exception {
      // Polls every 5 ms and gives up with an AssertionError after 20 s; a condition may throw to
      // fail the test at once.
      for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(5)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting");
         }
      }
   }

   // waits until the game loop has painted n whole frames after this call, and one more frame ended
   public static void frames(int n) throws Exception {
      // n + 1 frame ends: frames(0) waits for one, frames(1) for two.
      for (int i = 0; i <= n; ++i) {
         final long last = game.lastFrameTime;
         waitFor(() -> game.lastFrameTime != last);
      }
   }

   // a press read by one whole frame, and one more frame to show what it did
   public static void key(int code) throws Exception {
      // pressed while the loop sleeps: a key pressed mid-paint can be overwritten by that frame
      frames(0);
      Thread.sleep(40);
      game.keyPressed(code);
      // Held through a whole frame so the loop reads it.
      frames(1);
      game.keyReleased(code);
      // A frame after the release shows what the press did.
      frames(0);
   }

   public static void keys(int... codes) throws Exception {
      for (int code : codes) {
         key(code);
      }
   }

   // one press of an arrow on the map, until the step (if any) and what it starts are under way
   public static void walk(int code) throws Exception {
      key(code);
      // The step is under way before the wait for frames.
      waitFor(() -> game.moveState == 1);
      frames(1);
   }

   // pages through every message box, including those an event opens a few frames later
   public static String closeMessages() throws Exception {
      String text = "";
      while (true) {
         while (game.messageOpen) {
            text = text + game.messageText + "|";
            key(SELECT);
         }
         // Up to six frames for a running event to open its next box.
         for (int i = 0; i < 6 && game.eventRunning && game.screenState == 2 && !game.messageOpen; ++i) {
            frames(0);
         }
         // No box opened in those frames, so every message has been read.
         if (!game.messageOpen) {
            return text;
         }
      }
   }
}
