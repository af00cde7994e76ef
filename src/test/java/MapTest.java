/*
 * Plays the map layer by keys through GameDriver and checks the game's public fields after each
 * step: the opening in the woods, walking and blocked moves, the woods' event chain, the sewer
 * battles, the exits through fourteen maps, and events kept over a save. Positions are (x, y) and
 * the grids are indexed [x][y]. In standAt, facing 2 is up, 3 is right and 4 is left, as the
 * traces below show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends GameDriver {
   @Test
   public void newGameEntersTheWoodsAndPlaysTheOpening() throws Exception {
      title();
      key(SELECT);
      waitFor(() -> game.subState == 3 || game.subState == 4);
      // mapId counts from 1 and mapNames from 0, so map 1, 魔法树林, sits at index 0.
      assertEquals("魔法树林", game.mapNames[game.mapId - 1]);
      waitFor(() -> game.messageOpen);
      assertEquals(7, game.playerX);
      assertEquals(12, game.playerY);
      assertEquals(2, game.moveDir);
      assertTrue(game.eventRunning);
      assertEquals(0, game.messageIcon);
      // The returned text ends with the bread reward and its '|' mark, so that reward is the
      // opening's last message.
      assertTrue(closeMessages().endsWith("获得面包×3！|"));
      // Row 0 of itemCounts is bread, and its first column holds the count, here the 3 just given.
      assertEquals(3, game.itemCounts[0][0]);
      assertFalse(game.eventRunning);
   }

   @Test
   public void arrowsWalkWallsAndFiguresBlockTheViewScrolls() throws Exception {
      newGame();
      walk(UP);
      assertEquals(11, game.playerY);
      assertEquals(6, game.viewY);
      walk(RIGHT);
      assertEquals(8, game.playerX);
      assertEquals(4, game.viewX);
      // the guardian stands above: the hero only turns
      walk(UP);
      assertEquals(11, game.playerY);
      assertEquals(2, game.moveDir);
      walk(RIGHT);
      walk(RIGHT);
      walk(RIGHT);
      // Three steps right from x 8 reach only 10, so the third is blocked, and moveDir 3 is the
      // right-facing value.
      assertEquals(10, game.playerX);
      assertEquals(3, game.moveDir);
   }

   @Test
   public void storyOfTheWoods() throws Exception {
      newGame();
      // the sign holds the way until the guardian opens it
      standAt(10, 7, 3);
      key(SELECT);
      assertEquals("结界封住了去路。", game.messageText);
      closeMessages();
      // the guardian waits for 葡灵丝
      standAt(8, 11, 2);
      key(SELECT);
      assertFalse(game.messageOpen);
      standAt(3, 5, 2);
      key(SELECT);
      assertEquals(2, game.messageIcon);
      assertTrue(closeMessages().contains("获得青铜剑×1！"));
      assertEquals(1, game.itemCounts[20][0]);
      // The figure faced at (3,4) is cleared to -1 and stands again at (5,3) with event 0.
      assertEquals(0, game.eventGrid[5][3]);
      assertEquals(-1, game.eventGrid[3][4]);
      // done: silent at his new place
      standAt(5, 4, 2);
      key(SELECT);
      assertFalse(game.messageOpen);
      standAt(8, 4, 2);
      key(SELECT);
      assertEquals(1, game.messageIcon);
      assertTrue(closeMessages().contains("葡灵丝加入队伍！"));
      assertEquals(1, game.heroStats[1][0]);
      assertEquals(0, game.walkGrid[8][3]);
      standAt(8, 11, 2);
      key(SELECT);
      assertTrue(closeMessages().contains("斯尔德学会血龙术！"));
      // The spells learned here and in the next test fill slots 24, 25 and 26 of the hero's stats.
      assertEquals(1, game.heroStats[0][24]);
      assertTrue(game.isWalkable(11, 7) && game.isWalkable(11, 8));
      standAt(10, 7, 3);
      key(SELECT);
      assertFalse(game.messageOpen);
      // the party menu shows 葡灵丝 and then the summons
      key(RIGHT_SOFT);
      keys(RIGHT, RIGHT);
      assertEquals(2, game.selectedHero);
      key(RIGHT_SOFT);
   }

   @Test
   public void theElderAndTheSpiritTeachSummons() throws Exception {
      newGame();
      // 斯尔德 alone wins the spirit's battles: every blow kills, every hit takes 1
      game.heroStats[0][6] = 40;
      game.heroStats[0][7] = 40;
      travelEast();
      standAt(10, 6, 2);
      key(SELECT);
      assertTrue(closeMessages().contains("斯尔德学会行尸术！"));
      assertEquals(1, game.heroStats[0][25]);
      key(SELECT);
      assertFalse(game.messageOpen);
      travelEast();
      assertEquals("下水道", game.mapNames[game.mapId - 1]);
      standAt(8, 5, 2);
      key(SELECT);
      closeMessages();
      winBattle();
      // the first group's figure is gone, the second's still stands
      waitFor(() -> game.screenState == 3);
      // The two groups stood at (7,4) and (9,4), on either side of the tile faced from (8,5).
      assertEquals(-1, game.eventGrid[7][4]);
      assertEquals(3, game.eventGrid[9][4]);
      assertTrue(winBattle().contains("斯尔德学会暗灵术！"));
      waitFor(() -> !game.eventRunning);
      assertEquals(1, game.heroStats[0][26]);
      assertEquals(-1, game.eventGrid[9][4]);
   }

   @Test
   public void exitsLeadThroughAllFourteenMapsAndBack() throws Exception {
      newGame();
      standAt(13, 7, 3);
      walk(RIGHT);
      assertEquals("前往罗园城？", game.messageText);
      choose(false);
      assertEquals(1, game.mapId);
      assertEquals(14, game.playerX);
      for (int id = 2; id <= 14; ++id) {
         travelEast();
         assertEquals(id, game.mapId);
         assertEquals(2, game.playerX);
         assertEquals(7, game.playerY);
      }
      // 下水道 and the last map load their backdrops
      assertEquals(9, game.battleTiles[0][0]);
      for (int id = 13; id >= 1; --id) {
         // Facing left from (2,7) and stepping onto the west exit, accepting the prompt lands at x
         // 13 of the previous map.
         standAt(2, 7, 4);
         walk(LEFT);
         choose(true);
         assertEquals(id, game.mapId);
         assertEquals(13, game.playerX);
         if (id == 3) {
            // Map 3 is 下水道, reached in the elder test after two exits east, and its backdrop
            // replaces the last map's 9.
            assertEquals(2, game.battleTiles[0][0]);
         }
      }
   }

   @Test
   public void doneEventsStayDoneAfterSaveAndContinue() throws Exception {
      newGame();
      standAt(3, 5, 2);
      key(SELECT);
      closeMessages();
      standAt(8, 4, 2);
      key(SELECT);
      closeMessages();
      // The pause menu first opens on row 0, so one DOWN picks saving, row 1.
      keys(LEFT_SOFT, DOWN, SELECT);
      assertEquals("保存成功", game.messageText);
      closeMessages();
      // The menu reopens on the save row, so two DOWNs pick quit, row 3, and the title's second
      // row continues.
      keys(DOWN, DOWN, SELECT);
      assertEquals(1, game.screenState);
      keys(DOWN, SELECT);
      waitFor(() -> game.screenState == 2 && game.subState == 0);
      assertEquals(0, game.eventGrid[5][3]);
      assertEquals(-1, game.eventGrid[3][4]);
      assertEquals(-1, game.eventGrid[8][3]);
      assertEquals(1, game.heroStats[1][0]);
      standAt(5, 4, 2);
      key(SELECT);
      assertFalse(game.messageOpen);
      assertEquals(1, game.itemCounts[20][0]);
   }
}
