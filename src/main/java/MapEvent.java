/*
 * Holds one map event and runs it on the game's own state. The arrays must be allocated before the
 * add calls fill them row by row. isEnabled decides from flagBytes whether the event may start,
 * and init replays a finished event's outcome on eventGrid and walkGrid when its map loads.
 * trigger is called once without Graphics to start, then once a frame, advancing step through
 * messages, choice, battles, moves, reward and completion with one piece of work per frame, and
 * clears game.eventRunning at the end.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * One map event as loadMap reads it. eventType 0 runs on key 5 facing mapX, mapY, 1 on a step
 * ending there. eventId 0 runs again and again; 1-199 runs once and sets flagBytes[eventId] when it
 * completes. requiredFlag n > 0 needs flagBytes[n] set, n < 0 needs flagBytes[-n] clear.
 */
public final class MapEvent {
   public byte eventType;
   public int eventId;
   public int mapX;
   public int mapY;
   /**
    * Each row is one cell, x at index 0 and y at index 1.
    */
   public short[][] moveCells;
   public short[][] triggerCells;
   public String[] messages;
   public byte[] messageIcons;
   public short[] spawnX;
   public short[] spawnY;
   /**
    * trigger reads five ids per group and skips any below 3.
    */
   public byte[][] enemyGroups;
   public int requiredFlag;
   // rows filled so far by the add calls: move, trigger, message, spawn, enemy group
   private int[] filled = new int[5];
   private int rewardItem;
   private int rewardCount;
   private int rewardJoin;
   /**
    * 0 means no choice, and step 0 then goes straight to the battles.
    */
   private int choiceMap = 0;
   private int choiceX;
   private int choiceY;
   /**
    * 0 messages, 1 choice, 2 battles, 3 moves, 4 reward, 5 completion; next is the row within the
    * step and choice 0 is 是, 1 否.
    */
   private int step;
   /**
    * In step 2 it counts the battles already started.
    */
   private int next;
   private int choice;

   /**
    * Each add call writes row filled[k] and then advances it; a call beyond the allocated rows
    * throws ArrayIndexOutOfBoundsException.
    */
   public final void addMoveCell(int x, int y) {
      this.moveCells[this.filled[0]][0] = (short)x;
      this.moveCells[this.filled[0]++][1] = (short)y;
   }

   public final void addTriggerCell(int x, int y) {
      this.triggerCells[this.filled[1]][0] = (short)x;
      this.triggerCells[this.filled[1]++][1] = (short)y;
   }

   public final void addMessage(String text, int icon) {
      this.messages[this.filled[2]] = text;
      this.messageIcons[this.filled[2]++] = (byte)icon;
   }

   public final void addSpawn(int x, int y) {
      this.spawnX[this.filled[3]] = (short)x;
      this.spawnY[this.filled[3]++] = (short)y;
   }

   public final void addEnemyGroup(int a, int b, int c, int d, int e) {
      byte[] group = this.enemyGroups[this.filled[4]++];
      group[0] = (byte)a;
      group[1] = (byte)b;
      group[2] = (byte)c;
      group[3] = (byte)d;
      group[4] = (byte)e;
   }

   /**
    * count of item goes to the bag when count > 0; join 1 brings the second hero, 2-4 teach the
    * first hero summon spell join - 2.
    */
   public final void setReward(int item, int count, int join) {
      this.rewardItem = item;
      this.rewardCount = count;
      this.rewardJoin = join;
   }

   // 是 travels to map at cell (x, y) once the event completes
   public final void addChoice(int map, int x, int y) {
      this.choiceMap = map;
      this.choiceX = x;
      this.choiceY = y;
   }

   /**
    * An event with id 4 and requiredFlag 3 is off once flag 4 is set and otherwise on only after
    * flag 3; id 0 with requiredFlag -4 stays on while flag 4 is clear; id 0 with requiredFlag 0 is
    * always on.
    */
   public final boolean isEnabled(GameScreen game) {
      if (this.eventId > 0 && game.flagBytes[this.eventId] != 0) {
         return false;
      }

      if (this.requiredFlag > 0) {
         return game.flagBytes[this.requiredFlag] != 0;
      }

      return this.requiredFlag >= 0 || game.flagBytes[-this.requiredFlag] == 0;
   }

   // a once-only event that is done shows its outcome when its map loads
   public final void init(GameScreen game) {
      // The same done test as isEnabled.
      if (this.eventId > 0 && game.flagBytes[this.eventId] != 0) {
         for(int i = 0; i < this.spawnX.length; ++i) {
            this.clearCell(game, this.spawnX[i], this.spawnY[i]);
         }

         this.clearTriggerCells(game);
         // Only the last move cell matters here: moves (4,3), (5,3) take a figure from (3,4)
         // straight to (5,3).
         if (this.moveCells.length > 0) {
            this.moveFigure(game, this.moveCells[this.moveCells.length - 1]);
         }
      }

   }

   /**
    * With no Graphics the event starts; each frame after that does its next step, waiting while a
    * message box is open, a battle is on or a map is loading.
    */
   public final void trigger(GameScreen game, Graphics graphics) {
      if (graphics == null) {
         // Resets the progress so the event can run again, which repeating events with id 0 rely
         // on.
         game.eventRunning = true;
         this.step = 0;
         this.next = 0;
         this.choice = 0;
         return;
      }

      // Any other state leaves step and next untouched, so the event resumes where it paused.
      if (game.messageOpen || game.screenState != 2 || game.subState != 0) {
         return;
      }

      switch(this.step) {
      case 0:
         // One message per frame; the box it opens holds the next frame back until it closes.
         if (this.next < this.messages.length) {
            game.showMessage(this.messages[this.next], this.messageIcons[this.next]);
            ++this.next;
            return;
         }

         this.step = this.choiceMap > 0 ? 1 : 2;
         this.next = 0;
         return;
      case 1:
         this.drawChoice(game, graphics);
         return;
      case 2:
         // back from battle next - 1, which was won: its figure leaves the map
         if (this.next > 0 && this.next <= this.spawnX.length) {
            this.clearCell(game, this.spawnX[this.next - 1], this.spawnY[this.next - 1]);
         }

         if (this.next < this.enemyGroups.length) {
            game.clearBattleGrid();

            // A group such as {3, 3, 3, 0, 0} adds three units of enemy 3 and skips the zeros.
            for(int i = 0; i < 5; ++i) {
               if (this.enemyGroups[this.next][i] >= 3) {
                  game.addBattleUnit(this.enemyGroups[this.next][i]);
               }
            }

            // Advanced before startBattle, so the return from this battle finds it as next - 1.
            ++this.next;
            game.startBattle();
            return;
         }

         this.step = 3;
         this.next = 0;
         return;
      case 3:
         if (this.next < this.moveCells.length) {
            this.moveFigure(game, this.moveCells[this.next++]);
            return;
         }

         this.step = 4;
         return;
      case 4:
         String text = "";
         if (this.rewardCount > 0) {
            // The count goes to column 0 of the item's row, e.g. item 0 with count 3 adds three.
            game.itemCounts[this.rewardItem][0] += this.rewardCount;
            text = "获得" + game.itemNames[this.rewardItem][0] + "×" + this.rewardCount + "！";
         }

         if (this.rewardJoin == 1) {
            game.heroStats[1][0] = 1;
            text = text + game.heroNames[1] + "加入队伍！";
         } else if (this.rewardJoin >= 2 && this.rewardJoin <= 4) {
            // Column 24 + join - 2 marks the spell; names sit at even indexes, and subtraction
            // binds tighter than the shift, so join 3 sets column 25 and names spellNames[0][2].
            game.heroStats[0][24 + this.rewardJoin - 2] = 1;
            text = text + game.heroNames[0] + "学会" + game.spellNames[0][this.rewardJoin - 2 << 1] + "！";
         }

         if (text.length() > 0) {
            // The reward box makes step 5 wait until it is closed.
            game.showMessage(text, -1);
         }

         this.step = 5;
         return;
      case 5:
         // The same trigger-cell clearing that init repeats once the flag below is set.
         this.clearTriggerCells(game);
         if (this.eventId > 0) {
            game.flagBytes[this.eventId] = 1;
         }

         game.eventRunning = false;
         if (this.choiceMap > 0) {
            game.loadMap(this.choiceMap);
            // The hero is placed after loadMap has loaded the new map.
            game.playerX = (short)this.choiceX;
            game.playerY = (short)this.choiceY;
         }
      // Step 5 falls into default and stays 5.
      default:
         break;
      }

   }

   // 是 / 否 over the map: up and down move, 5 or the left soft key confirm, 否 ends the event
   private void drawChoice(GameScreen game, Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      // Resets the clip to the whole screen before the box is drawn.
      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      directGraphics.setARGBColor(-667733104);
      graphics.fillRect(44, 40, 40, 42);
      graphics.setColor(16776960);
      graphics.drawRect(44, 40, 40, 42);
      game.setGameFont(graphics);

      for(int i = 0; i < 2; ++i) {
         graphics.setColor(i == this.choice ? 16776960 : 16777215);
         // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each word is centred on x 64, the rows
         // 17 px apart.
         graphics.drawString(i == 0 ? "是" : "否", 64, 45 + i * 17, 17);
      }

      switch(game.keyCode) {
      case -6:
      case 53:
         // 否 sets no flag and leaves step at 1, so the question comes again the next time the
         // event starts.
         if (this.choice == 1) {
            game.eventRunning = false;
         } else {
            // 是 continues at step 2 even without battles; an exit then passes through moves and
            // reward to completion, where its map loads.
            this.step = 2;
         }
         break;
      case -2:
      case -1:
         // Up and down both flip between the two rows.
         this.choice = 1 - this.choice;
         break;
      default:
         break;
      }

      // 8888 matches no case, so the same press is not handled again next frame.
      game.keyCode = 8888;
   }

   private void moveFigure(GameScreen game, short[] cell) {
      // Copies the figure's grid values before the old cell is cleared; clearing first would copy
      // the emptied values.
      game.eventGrid[cell[0]][cell[1]] = game.eventGrid[this.mapX][this.mapY];
      game.walkGrid[cell[0]][cell[1]] = game.walkGrid[this.mapX][this.mapY];
      this.clearCell(game, this.mapX, this.mapY);
      // The event follows its figure, so it is found at the new cell from now on.
      this.mapX = cell[0];
      this.mapY = cell[1];
   }

   private void clearTriggerCells(GameScreen game) {
      for(int i = 0; i < this.triggerCells.length; ++i) {
         this.clearCell(game, this.triggerCells[i][0], this.triggerCells[i][1]);
      }

   }

   private void clearCell(GameScreen game, int x, int y) {
      // Leaves the cell without a figure and walkable.
      game.eventGrid[x][y] = -1;
      game.walkGrid[x][y] = 0;
   }
}
