/*
 * Checks the party and pause menus by keys: cycling heroes, equipping and removing weapons, using
 * bread, the spell cursor, and saving, loading and quitting, comparing the loaded tables with
 * snapshots. Tests first write fields, such as 葡灵丝 joining or items in stock, so the menus have
 * entries to show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameDriver {
   @Test
   public void partyMenuStatsEquipmentItemsAndMagic() throws Exception {
      newGame();
      game.heroStats[1][0] = 1;
      game.heroStats[0][24] = 1;
      game.itemCounts[20][0] = 1;
      game.itemCounts[21][0] = 1;
      game.itemCounts[28][0] = 1;
      game.heroStats[0][2] = 5;
      key(RIGHT_SOFT);
      assertEquals(1, game.subState);
      keys(RIGHT, RIGHT);
      assertEquals(2, game.selectedHero);
      // The party list wraps over five entries: two RIGHTs from 0 reach 2, three LEFTs go 1, 0, 4,
      // and RIGHT returns to 0.
      keys(LEFT, LEFT, LEFT);
      assertEquals(4, game.selectedHero);
      key(RIGHT);
      assertEquals(0, game.selectedHero);
      // 装备: the hand takes 青铜剑, then 白金剑 in its place
      keys(SELECT, DOWN, SELECT, SELECT);
      assertEquals("斯尔德装备上青铜剑", game.messageText);
      closeMessages();
      // Slot 6 rises from 5 to 6 with 青铜剑 and to 11 with 白金剑, and drops back to 5 when the sword
      // comes off.
      assertEquals(6, game.heroStats[0][6]);
      assertEquals(0, game.itemCounts[20][0]);
      keys(DOWN, SELECT, SELECT);
      assertEquals("斯尔德卸下青铜剑\n装备上白金剑", game.messageText);
      closeMessages();
      assertEquals(11, game.heroStats[0][6]);
      assertEquals(1, game.itemCounts[20][0]);
      // Slot 21 holds the equipped item's row in itemCounts, 21 for 白金剑, and the replaced 青铜剑 goes
      // back into stock.
      assertEquals(21, game.heroStats[0][21]);
      // armour refused on the head
      keys(SELECT, DOWN, SELECT);
      assertEquals("士兵铠甲不能装在此位置！", game.messageText);
      closeMessages();
      // Slot 20 stays 0 and the armour, row 28, stays in stock.
      assertEquals(0, game.heroStats[0][20]);
      assertEquals(1, game.itemCounts[28][0]);
      // 卸载装备 takes the sword off
      keys(DOWN, SELECT, DOWN, DOWN, SELECT);
      closeMessages();
      assertEquals(0, game.heroStats[0][21]);
      assertEquals(5, game.heroStats[0][6]);
      assertEquals(1, game.itemCounts[21][0]);
      key(RIGHT_SOFT);
      assertEquals(1, game.subMenuState);
      // 物品: bread on 斯尔德
      keys(DOWN, SELECT, SELECT);
      assertEquals("斯尔德使用了一个面包", game.messageText);
      closeMessages();
      // Bread raises slot 2 from 5 to 20 and takes one of the three loaves.
      assertEquals(20, game.heroStats[0][2]);
      assertEquals(2, game.itemCounts[0][0]);
      key(RIGHT_SOFT);
      // 魔法: the cursor keeps to the spells learned
      keys(DOWN, SELECT, DOWN);
      assertEquals(5, game.subMenuState);
      // Only slot 24's spell is learned, so DOWN leaves the cursor on 0.
      assertEquals(0, game.spellCursor);
      keys(RIGHT_SOFT, RIGHT_SOFT);
      assertEquals(0, game.subState);
   }

   @Test
   public void pauseMenuSavesLoadsAndQuits() throws Exception {
      newGame();
      key(LEFT_SOFT);
      assertEquals(2, game.subState);
      key(SELECT);
      assertEquals(0, game.subState);
      keys(LEFT_SOFT, DOWN, DOWN, SELECT);
      assertEquals("没有进度", game.messageText);
      closeMessages();
      game.heroExp[1] = 4321;
      game.summonStats[2][9] = 77;
      game.summonExp[0] = 1234;
      game.itemCounts[45][0] = 3;
      game.flagBytes[199] = 9;
      // Snapshots are taken after one entry in each table was changed, so the load has to bring
      // those values back.
      short[][] heroes = copy(game.heroStats);
      short[][] summons = copy(game.summonStats);
      int[] heroExp = game.heroExp.clone();
      int[] summonExp = game.summonExp.clone();
      short[][] items = copy(game.itemCounts);
      byte[] flags = game.flagBytes.clone();
      keys(UP, SELECT);
      assertEquals("保存成功", game.messageText);
      closeMessages();
      key(RIGHT_SOFT);
      walk(LEFT);
      game.heroStats[0][6] = 99;
      game.summonStats[1][2] = 1;
      game.heroExp[0] = 9;
      game.summonExp[2] = 9;
      game.itemCounts[0][0] = 0;
      game.flagBytes[1] = 0;
      // the menu opens on the row last chosen, 保存进度
      keys(LEFT_SOFT, DOWN, SELECT);
      waitFor(() -> game.subState == 0);
      assertEquals(1, game.mapId);
      assertEquals(7, game.playerX);
      assertEquals(12, game.playerY);
      assertArrayEquals(heroes, game.heroStats);
      assertArrayEquals(summons, game.summonStats);
      assertArrayEquals(heroExp, game.heroExp);
      assertArrayEquals(summonExp, game.summonExp);
      for (int i = 0; i < items.length; ++i) {
         assertEquals(items[i][0], game.itemCounts[i][0]);
      }
      assertArrayEquals(flags, game.flagBytes);
      // 退出游戏, then 继续游戏 from the title
      game.heroStats[0][6] = 99;
      // The menu now opens on the load row, so one DOWN picks quit.
      keys(LEFT_SOFT, DOWN, SELECT);
      assertEquals(1, game.screenState);
      keys(DOWN, SELECT);
      waitFor(() -> game.screenState == 2 && game.subState == 0);
      assertEquals(heroes[0][6], game.heroStats[0][6]);
   }

   /**
    * Copies the table row by row, because cloning the outer array alone would share rows with the
    * game, and the snapshot would then follow later writes; a null row throws.
    */
   static short[][] copy(short[][] table) {
      short[][] copy = new short[table.length][];
      for (int i = 0; i < table.length; ++i) {
         copy[i] = table[i].clone();
      }
      return copy;
   }
}
