/*
 * Plays real battles through GameDriver. Each test starts a new game, travels to 下水道 and seeds
 * GameScreen.rng before the step that meets enemies, so who appears, the turn order and every roll
 * repeat from run to run. The tests press keys on the command menu, whose rows are 攻击, 物品, 魔法, 装备
 * and 取消, and read battle state, hero stats and message text straight from the game's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class BattleTest extends GameDriver {
   // a new game in which a step up from 下水道's west side meets the enemies that seed brings
   static void encounter(long seed, boolean withPartner) throws Exception {
      newGame();
      if (withPartner) {
         // Column 0 of row 1 is what join 1 sets to bring the second hero.
         game.heroStats[1][0] = 1;
      }
      // Each journey arrives at (2,7) of the next map, so two end in 下水道.
      travelEast();
      travelEast();
      // Set just before the step, so only what follows draws from this seed.
      GameScreen.rng = new Random(seed);
      walk(UP);
      // subState 1 is the command menu, as command and winBattle expect.
      waitFor(() -> game.screenState == 3 && game.subState == 1);
   }

   // the command menu row, then select
   static void command(int row) throws Exception {
      // Set directly so the DOWN presses count from the top whatever the last command left.
      game.commandCursor = 0;
      for (int i = 0; i < row; ++i) {
         key(DOWN);
      }
      key(SELECT);
   }

   static void waitForCommands() throws Exception {
      // The round ends either back at the commands or outside the battle, e.g. when every enemy
      // fell.
      waitFor(() -> game.subState == 1 || game.screenState != 3);
   }

   @Test
   public void aStepInTheSewerMeetsOneOrTwoEnemies() throws Exception {
      encounter(42, false);
      // Seed 42 puts enemy 4 in the first slot and enemy 3 at full HP in the second, and leaves
      // the third empty.
      assertEquals(4, game.battleUnits[0][0]);
      assertEquals(3, game.battleUnits[1][0]);
      assertEquals(game.enemyStats[3][0], game.battleUnits[1][1]);
      assertEquals(0, game.battleUnits[2][0]);
      assertEquals(0, game.selectedHero);
      // One step up from (2,7), and the battle has not moved the hero.
      assertEquals(6, game.playerY);
   }

   @Test
   public void commandsHeroByHero() throws Exception {
      encounter(70, true);
      // Column 24 is the first spell, the one join 2 sets for 斯尔德.
      game.heroStats[0][24] = 1;
      game.heroStats[1][24] = 1;
      // 物品: bread on 斯尔德 leaves the bag; 取消 on the next hero gives it back
      command(1);
      keys(SELECT, SELECT);
      assertEquals(2, game.itemCounts[0][0]);
      assertEquals(1, game.selectedHero);
      command(4);
      assertEquals(0, game.selectedHero);
      assertEquals(3, game.itemCounts[0][0]);
      // 攻击 aimed down at the second enemy
      command(0);
      // Enemy targets count from 10, as speed maps unit - 10 to battleUnits.
      assertEquals(10, game.targetSlot);
      keys(DOWN, SELECT);
      assertEquals(11, game.battleSlots[0][0]);
      // 魔法 with too little MP, then with enough
      game.heroStats[1][3] = 5;
      command(2);
      key(SELECT);
      assertEquals("MP不足", game.messageText);
      closeMessages();
      key(RIGHT_SOFT);
      game.heroStats[1][3] = 25;
      command(2);
      keys(SELECT, SELECT);
      waitForCommands();
      // attack 5 less defence 2; spell power 30 * 2 + magic 15 + 1 less half of defence 2
      assertEquals(7, game.battleUnits[1][1]);
      assertEquals(0, game.battleUnits[0][1]);
      // The spell cost 25 - 19 = 6 MP.
      assertEquals(19, game.heroStats[1][3]);
      // 斯尔德 summons 血龙 for 6 MP; 装备 shows the hero who opens it
      command(2);
      key(SELECT);
      assertEquals(1, game.selectedHero);
      command(3);
      assertEquals(8, game.subState);
      assertSame(game.heroStats[1], game.curStats);
      key(RIGHT_SOFT);
      command(0);
      key(SELECT);
      // the round ends the battle or returns to the commands
      waitFor(() -> game.subState == 1 || game.messageOpen);
      // 斯尔德's MP after paying for the summon.
      assertEquals(1, game.heroStats[0][3]);
      assertEquals(0, game.summonIndex);
      // The summon fills hero slot 2.
      assertSame(game.summonStats[0], game.heroStats[2]);
   }

   @Test
   public void theRoundPlaysFastestFirstAndEnemiesHitHeroes() throws Exception {
      encounter(70, true);
      for (int i = 1; i < game.battleCount; ++i) {
         // Each unit is at least as fast as the next.
         assertTrue(speed(game.battleOrder[i - 1]) >= speed(game.battleOrder[i]));
      }
      assertEquals(1, game.battleOrder[0]);
      assertEquals(0, game.battleOrder[game.battleCount - 1]);
      command(0);
      key(SELECT);
      command(0);
      key(SELECT);
      waitForCommands();
      // enemy 3 hits for 5 less defence, at least its minimum 1: 2 on 斯尔德, 1 on 葡灵丝
      int lost0 = 20 - game.heroStats[0][2];
      int lost1 = 25 - game.heroStats[1][2];
      assertEquals(0, lost0 % 2);
      assertTrue(lost0 / 2 + lost1 >= 2);
   }

   static int speed(int unit) {
      // Heroes are 0-2 with speed in column 8; enemies are 10 and up with speed in column 4 of
      // their row.
      return unit < 3 ? game.heroStats[unit][8] : game.battleUnits[unit - 10][4];
   }

   @Test
   public void winningGivesDropsExperienceLevelsAndSpells() throws Exception {
      encounter(46, true);
      // 斯尔德's 35th attack raises his attack mastery
      game.heroStats[0][16] = 34;
      command(0);
      key(SELECT);
      command(0);
      key(SELECT);
      String results = winBattle();
      // Column 18 rises by one and column 16 starts counting again.
      assertEquals(1, game.heroStats[0][18]);
      assertEquals(0, game.heroStats[0][16]);
      // the mastery message, then the results: this seed's roll gives enemy 3's first drop
      assertTrue(results, results.startsWith("攻击熟练度上升|战斗获胜！获得面包，"));
      // 3 from the opening plus one drop.
      assertEquals(4, game.itemCounts[0][0]);
      assertTrue(results, results.contains("得到2点经验值！"));
      // 葡灵丝 stands at the threshold of level 4, 斯尔德 far below his
      assertTrue(results, results.contains("葡灵丝等级上升至5级！葡灵丝学会闪电术！"));
      assertFalse(results, results.contains("斯尔德等级"));
      assertEquals(1, game.heroStats[0][1]);
      assertEquals(2, game.heroExp[0]);
      assertEquals(5, game.heroStats[1][1]);
      assertEquals(27, game.heroStats[1][4]);
      assertEquals(27, game.heroStats[1][2]);
      assertEquals(28, game.heroStats[1][5]);
      assertEquals(10, game.heroStats[1][6]);
      assertEquals(17, game.heroStats[1][9]);
      assertEquals(1, game.heroStats[1][24]);
      // The battle ends back on the map on the same cell.
      waitFor(() -> game.screenState == 2 && game.subState == 0);
      assertEquals(6, game.playerY);
   }

   @Test
   public void losingEndsOnTheTitle() throws Exception {
      encounter(46, false);
      // HP column 2 at 1, so one enemy hit ends the game.
      game.heroStats[0][2] = 1;
      command(0);
      key(SELECT);
      waitFor(() -> game.messageOpen);
      assertEquals("一切都结束了。", game.messageText);
      closeMessages();
      // screenState 1 is the main menu that title also sets.
      waitFor(() -> game.screenState == 1);
      assertFalse(game.eventRunning);
   }
}
