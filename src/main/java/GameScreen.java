/*
 * Runs a turn-based role-playing game on a 128 by 128 Nokia full-screen canvas. A thread repaints
 * about every 139 ms, and each paint dispatches on screenState to the logo sequence, main menu,
 * tile map, battle or farewell screen, then to a running map event and the message box. Keys land
 * in the shared keyCode field, and a handler that consumes one sets it back to 8888. Maps, battle
 * backgrounds and images are unpacked from resource packs, and progress goes to a record store.
 * Characters, items and enemies live in short tables addressed by column, and methods share
 * scratch fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable to drive its own game thread; all per-frame logic runs inside paint, which
 * that thread forces through repaint and serviceRepaints, while keyPressed and keyReleased only
 * write keyCode.
 */
public final class GameScreen extends FullCanvas implements Runnable {
   /**
    * Screen size in pixels; the constructor fixes both at 128, and most layouts below use literal
    * coordinates that assume it.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Visible map size in 16-pixel tiles, 128 / 16 = 8; drawMapView draws two more columns and rows
    * so that a partial step can scroll in.
    */
   public static int cellWidth;
   public static int cellHeight;
   /**
    * Tile distances from the view's left and top edge that getMoveMode and loadMap use when
    * deciding whether the view or the player sprite moves.
    */
   public static int viewMarginX;
   public static int viewMarginY;
   /**
    * Characters per line when drawTextPage and drawMessageBox count lines to find a page;
    * drawWrappedText is given the same width so both counts agree.
    */
   public static int charsPerLine = 10;
   /**
    * Cleared after the farewell screen's 15 frames; run then leaves its loop and calls
    * destroyApp(true) on the MIDlet.
    */
   public static boolean isRunning;
   /**
    * Loop counters shared by nearly every method; a method called inside a loop may write them
    * too, so after a call they need not hold the caller's value.
    */
   public int idx;
   public int subIdx;
   /**
    * Scratch values reused with a different meaning per method, such as the acting unit in
    * playBattleTurn or the item id in the equipment panel.
    */
   public int tmpInt;
   public int tmpValue;
   public int tmpLen;
   public Image tileImage;
   /**
    * Slots 0-2 are hero strips loaded at startup and drawn as frame 0, 1 or 2 by drawUnitSprite;
    * slots 3-14 hold enemy images indexed by enemy id and loaded per map, and releaseMapData
    * clears slots 3-12.
    */
   public Image[] spriteImages;
   /**
    * Walking sheet of the player, three 16-pixel frames per direction; drawStatsPanel also shows
    * its first frame as hero 0's portrait.
    */
   public Image playerImage;
   /**
    * Strip of 16-pixel map figures picked by eventGrid values; drawStatsPanel also shows part of
    * it as hero 1's portrait.
    */
   public Image figureImage;
   public Image logoImage;
   public Image splashImage;
   /**
    * Row of 16-pixel faces: drawHeroStatusBar picks column selectedHero, or 11 for the summon
    * slot, and drawMessageBox picks column messageIcon.
    */
   public Image portraitImage;
   public Image menuIconImage;
   public Image fallenImage;
   /**
    * Four 8-pixel animation frames stepped by pointerFrame, used for the battle cursor and beside
    * message portraits.
    */
   public Image pointerImage;
   /**
    * 0 logo sequence, 1 main menu, 2 map, 3 battle, 100 farewell.
    */
   public int screenState = 0;
   /**
    * Step within the current screen; its meaning depends on screenState, and screen changes set it
    * back to 0.
    */
   public int subState = 0;
   /**
    * While set, drawScreen hands every frame to mapEvents[activeEvent].trigger with the Graphics,
    * and drawWorldMap stops reading walking input.
    */
   public boolean eventRunning = false;
   /**
    * An open message box takes the keys and is drawn over every screen until updateMessage pages
    * past its text.
    */
   public boolean messageOpen = false;
   /**
    * Last key from keyPressed, written on the event thread and read during paint; 8888 is the
    * reset value that no handler matches.
    */
   public int keyCode = 0;
   public String helpText = "剧情介绍\n游戏剧情紧接前作，当黑暗魔法的力量被封印后，世界恢复了平静，本作中的主角斯尔德在魔法学院学习了十年却不能施展任何魔法，故事由此开始了&...\n\n规则介绍\n本游戏为角色扮演类游戏，游戏不仅延续了前作精美的画面、超大的地图、创新的熟练度升级系统，还增加了更为丰富的剧情设定，同时加入了召唤系统，主角在掌握了黑暗魔法后，便可施展召唤亡灵的法术，战斗中可召唤亡灵参与战斗，不同的亡灵能力各不相同，有攻击力强的、有防御力强的，还有魔法型亡灵，亡灵可以跟随主角一块升级提升自身能力\n\n操作说明\n方向键 人物移动\n右软键 人物&菜单/取消\n左软键 系统菜单\n数字键5 确定/对话\n";
   public String aboutText = "开发\ngamecraft\n联系\ngam&ecraf&t@mail.&example\ndevteam\nqq:&0000&0000";
   public String thanksText = "感谢使用gamecraft开发的游戏";
   /**
    * Map number starting at 1: mapNames[mapId - 1] is its title, and loadMap derives the entry
    * name, the pack file and the battle background from it.
    */
   public int mapId;
   public short mapWidth = 0;
   public short mapHeight = 0;
   /**
    * Size in tiles of the battle background that loadBattleMap fills.
    */
   public byte battleWidth = 0;
   public byte battleHeight = 0;
   public byte[][] battleTiles = null;
   /**
    * The three map layers, each indexed [x][y] over mapWidth by mapHeight: tile numbers, walkGrid
    * where 0 means passable, and eventGrid whose non-negative values pick a figureImage column
    * drawn on that tile.
    */
   public byte[][] mapTiles = null;
   public byte[][] walkGrid = null;
   public byte[][] eventGrid = null;
   /**
    * Five enemy ids read per map; random encounters draw from the first enemyTotal entries, and
    * loadMap loads images for the first enemyCount entries, enemyCount counting entries of 3 or
    * more.
    */
   public byte[] mapEnemyIds = new byte[5];
   public byte enemyCount;
   /**
    * Per-step encounter chance in tenths of a percent for rollChance; loadMap multiplies the
    * stored byte by 10, so a byte of 3 gives 30, a 3% chance each step.
    */
   public short encounterRate = 0;
   public byte enemyTotal;
   /**
    * Tiles per row of tileImage, its width / 16, used to split a tile number into a sheet column
    * and row.
    */
   public int tilesPerRow;
   public MapEvent[] mapEvents = null;
   /**
    * Index into mapEvents of the event being triggered or run, or -1.
    */
   public byte activeEvent = -1;
   public byte eventCount = 0;
   public short playerX = 0;
   public short playerY = 0;
   /**
    * Pixel progress of the current step, changed 4 px per frame and zeroed when the step ends.
    */
   public byte moveOffsetX = 0;
   public byte moveOffsetY = 0;
   /**
    * 1 standing, 2 part-way through a step.
    */
   public byte moveState = 1;
   /**
    * Facing: 1 down, 2 up, 3 right, 4 left, matching how updatePlayerMove changes playerY and
    * playerX.
    */
   public byte moveDir = 4;
   /**
    * Frames into the current step, 0-3; a step takes four frames of 4 px each.
    */
   public byte moveStep = 0;
   /**
    * Cumulative experience: a character at level L rises a level once its total reaches expTable[L
    * - 1].
    */
   public int[] expTable = new int[50];
   /**
    * Flag bytes, cleared for a new game and stored with progress.
    */
   public byte[] flagBytes = new byte[200];
   /**
    * Rows: 0 and 1 the heroes, 2 the summon slot. Columns: 0 presence (0 absent, 1 present, 2
    * revived this round), 1 level, 2-3 HP and MP, 4-5 their maxima, 6-9 attack, defence, agility
    * and magic, 10-15 per-level gains added to 4-9, 16-17 attack and defence mastery counters,
    * 18-19 those mastery levels, 20-23 equipped item ids for head, hand, body and foot, 24-26
    * spell flags, 27-29 spell MP costs, 30-32 spell power.
    */
   public short[][] heroStats = new short[3][33];
   /**
    * The stat row a panel is showing; writes through it change that row, and on the map the
    * equipment and magic panels keep the row drawStatsPanel chose.
    */
   public short[] curStats;
   /**
    * Experience per row of heroStats; slot 2 is also overwritten by drawStatsPanel with the figure
    * it displays and by applyItemBonus with the summoned character's total.
    */
   public int[] heroExp = new int[3];
   /**
    * Display names: 0-1 the heroes, 2-4 the summons, so a summon's name is heroNames[2 +
    * summonIndex].
    */
   public String[] heroNames = new String[5];
   /**
    * Rows follow heroNames; row 2 holds only empty strings, so the first summon lists no spell
    * names.
    */
   public String[][] spellNames = new String[5][6];
   /**
    * Same 33 columns as heroStats, one row per summon; the summon in battle writes here directly
    * through heroStats[2].
    */
   public short[][] summonStats = new short[3][33];
   public int[] summonExp = new int[3];
   /**
    * Column 0 is the owned count, column 1 the item's effect amount. Rows 46-60 hold spell mastery
    * instead, at 46 + character * 3 + spell: the level in column 0 and casts toward the next level
    * in column 1.
    */
   public short[][] itemCounts = new short[70][2];
   /**
    * [id][0] is the name and [id][1] the description. Ids 0-19 are consumables, 20-27 hand items,
    * 28-35 body items, 36-40 foot items, 41-44 head items, and 45 the unequip entry.
    */
   public String[][] itemNames = new String[46][2];
   /**
    * Rows are enemy ids. Columns: 0 HP, 1 attack, 2 defence, 3 agility, 4 experience given, 5 and
    * 6 the first drop item and its chance, 7 and 8 the second drop and its chance, 9 minimum
    * damage dealt, 10 chance of acting again; chances are tenths of a percent for rollChance.
    */
   public short[][] enemyStats = new short[15][11];
   /**
    * End of the last frame's sleep, used by run to measure how long the paint took.
    */
   public long lastFrameTime;
   public long sleepTime = 0L;
   /**
    * Frames shown on the farewell screen, up to 15.
    */
   public int farewellFrame = 0;
   /**
    * Key held back from the screen below while a message box is open, then handed to the box.
    */
   public int savedKey;
   /**
    * Start time of a logo stage, later replaced by the time still to wait.
    */
   public long stageTime;
   /**
    * Set by New Game; when the map curtain finishes, drawWorldMap triggers event 1 once and clears
    * it.
    */
   public byte introEventPending = 0;
   /**
    * Main menu entry 0-4; confirming sets subState to cursor + 1.
    */
   public byte mainMenuCursor = 0;
   /**
    * Animation frame 0-3 of the main menu highlight.
    */
   public int cursorFrame = 0;
   public String[] mainMenuItems = new String[]{"新的冒险", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
   /**
    * Page shown by drawTextPage, seven lines per page.
    */
   public int listScroll = 0;
   public String[] mapNames = new String[]{"魔法树林", "罗园城", "下水道", "皇宫", "狩猎场", "迦林村", "精灵森林", "波罗村", "火龙洞", "地狱之穴", "黑暗宫殿外", "失落的教堂", "黑暗宫殿", "黑暗宫殿后殿"};
   /**
    * Party menu page: 0-1 stats, 2 equipment, 3-4 items, 5 magic.
    */
   public byte subMenuState;
   /**
    * Frame 0-9 of the curtain after a map change; frame 0 also performs the load.
    */
   public byte slideStep = 0;
   public byte pauseMenuCursor = 0;
   public String[] pauseMenuItems = new String[]{"返回游戏", "保存进度", "读取进度", "退出游戏"};
   /**
    * Map tile drawn at pixel -16, one tile left of and above the screen edge; loadMap sets it to
    * -1 when the player starts near the map's left or top edge.
    */
   public int viewX = 0;
   public int viewY = 0;
   /**
    * Tile loop positions and pixel cursors shared by drawMapTiles and drawBattleBackground;
    * baseDrawX and baseDrawY hold where each row starts.
    */
   public short tileLoopX;
   public short tileLoopY;
   public short drawX0 = 0;
   public short drawY0 = 0;
   public int tileIndexX;
   public int tileIndexY;
   /**
    * Tile range drawMapView sets for drawMapTiles; getMoveMode and drawPlayer also read it, so its
    * values are those of the last map draw.
    */
   public short viewStartX;
   public short viewStartY;
   public short viewEndX;
   public short viewEndY;
   public short baseDrawX;
   public short baseDrawY;
   /**
    * Character shown or acting: 0-4 in the party menus, 0-2 in battle, where 2 is the summon slot.
    */
   public short selectedHero = 0;
   /**
    * Party menu entry: 0 equipment, 1 items, 2 magic.
    */
   public short statusCursor = 0;
   public String[] partyMenuItems = new String[]{"装备", "物品", "魔法"};
   /**
    * Equipment slot 0-3 for head, hand, body and foot, which is heroStats column 20 + equipCursor.
    */
   public byte equipCursor = 0;
   /**
    * 0 while picking a slot, 1 while picking an owned item; equipScrollBase + equipSubCursor is
    * that item's position among owned items 20-45.
    */
   public byte equipMode = 0;
   public byte equipScrollBase = 0;
   public byte equipSubCursor = 0;
   public String[] equipLabels = new String[]{"头", "手", "身", "足"};
   /**
    * itemScroll + itemCursor is the highlighted position among owned items 0-19; itemChoice holds
    * the chosen item id, or a spell column 24-26 from drawMagicPanel.
    */
   public byte itemScroll = 0;
   public byte itemCursor = 0;
   public byte itemChoice = 0;
   /**
    * Highlighted spell 0-2, matching columns 24-26.
    */
   public byte spellCursor = 0;
   /**
    * Acting order for one round; only the first battleCount entries are used.
    */
   public byte[] battleOrder = new byte[6];
   /**
    * Each hero's choice for the round: [0] the target (hero 0-2 or enemy 10-12), [1] the action
    * (-1 attack, 0-19 item, 24-26 spell).
    */
   public byte[][] battleSlots = new byte[3][2];
   public byte battleCount = 0;
   /**
    * Position in battleOrder of the combatant now acting.
    */
   public byte battleTurn = 0;
   /**
    * Enemy slots: [0] enemy id, below 3 meaning empty, [1] HP, [2] attack, [3] defence, [4]
    * agility, copied from enemyStats by addBattleUnit.
    */
   public short[][] battleUnits = new short[3][6];
   /**
    * Sprite anchors: rows 0-2 for the heroes, rows 3-5 for enemy slots 0-2; x, then baseline y.
    */
   public short[][] battleCoords = new short[][]{{95, 45}, {80, 75}, {97, 105}, {5, 43}, {27, 71}, {9, 94}};
   /**
    * Outcome from checkBattleState: 1 won, 2 lost.
    */
   public byte battleResult = 0;
   /**
    * -1 with no summon out, else 0-2, the summonStats row that heroStats[2] shares.
    */
   public int summonIndex = -1;
   /**
    * Opening curtain frame 0-3; it stays at 4 once choosing begins.
    */
   public byte battleStep;
   /**
    * Cursor target: hero 0-2 or enemy 10-12.
    */
   public byte targetSlot = 0;
   /**
    * 0 attack, 1 item, 2 magic, chosen in drawBattleField.
    */
   public byte actionMode = 0;
   /**
    * Character whose action is being chosen while the cursor or the status bar moves to others.
    */
   public byte savedHero;
   /**
    * Animation frame of the current action; applyDamage and drawDeathFade set it back to 0.
    */
   public byte attackPhase;
   /**
    * Amount worked out on an action's first frame and applied on its last.
    */
   public short damage;
   /**
    * Hero the acting enemy attacks, or -1.
    */
   public byte targetUnit = -1;
   /**
    * 1 while a fallen unit fades out.
    */
   public byte deathFade = 0;
   /**
    * Spell bolt colours, indexed by spell 0-2 in drawBattleEffect.
    */
   public int[] elementColors = new int[]{12779417, 10075135, 16776960};
   public static Random rng = new Random();
   /**
    * Pulse of the selection ring: 0, 2, 4, 6.
    */
   public byte effectFrame = 0;
   /**
    * Battle command 0-4: attack, item, magic, equip, cancel.
    */
   public byte commandCursor = 0;
   /**
    * Player sprite position in pixels, set by drawPlayer.
    */
   public int drawX;
   public int drawY;
   public int frameOffset;
   /**
    * Byte offset of each image inside its pack file, indexed by hero strip 0-2 or enemy id.
    */
   public short[] imageOffsets = new short[]{2510, 1117, 0, 4854, 3833, 4280, 2718, 2354, 1927, 3764, 1414, 940, 471, 0, 3117};
   /**
    * 0 means loadMap's next call only schedules the load, 1 that it performs it.
    */
   public short loadingFlag = 0;
   /**
    * Tile, walk and event bytes of the last decoded cell; run-length repeats copy it.
    */
   public byte[] tileBuffer = new byte[3];
   public String messageText;
   /**
    * Page of the open message, two lines per page.
    */
   public int messageScroll;
   public int messageIcon;
   /**
    * Frame 0-3 of pointerImage, advanced by both the battle cursor and the message icon.
    */
   public byte pointerFrame = 0;


   /**
    * Fills names, item effect amounts, enemy rows and the experience curve; run calls it once
    * before the first screen, and initNewGame reads expTable, so it must run first.
    */
   public final void initDataTables() {
      // Rows 0-1 are the heroes and 2-4 the summons; each spell uses a name column followed by a
      // description column.
      this.heroNames[0] = "斯尔德";
      this.spellNames[0][0] = "血龙术";
      this.spellNames[0][1] = "召唤血龙";
      this.spellNames[0][2] = "行尸术";
      this.spellNames[0][3] = "召唤行尸";
      this.spellNames[0][4] = "暗灵术";
      this.spellNames[0][5] = "召唤暗灵";
      this.heroNames[1] = "葡灵丝";
      this.spellNames[1][0] = "闪电术";
      this.spellNames[1][1] = "电系魔法，威力相对较弱";
      this.spellNames[1][2] = "雷电术";
      this.spellNames[1][3] = "电系魔法，杀伤力较高";
      this.spellNames[1][4] = "晴天霹雳";
      this.spellNames[1][5] = "最强电系魔法，杀伤力极高";
      this.heroNames[2] = "血龙";
      this.spellNames[2][0] = "";
      this.spellNames[2][1] = "";
      this.spellNames[2][2] = "";
      this.spellNames[2][3] = "";
      this.spellNames[2][4] = "";
      this.spellNames[2][5] = "";
      this.heroNames[3] = "行尸";
      this.spellNames[3][0] = "地裂术";
      this.spellNames[3][1] = "土系魔法，威力相对较弱";
      this.spellNames[3][2] = "土崩术";
      this.spellNames[3][3] = "土系魔法，杀伤力较高";
      this.spellNames[3][4] = "山崩地裂";
      this.spellNames[3][5] = "最强土系魔法，杀伤力极高";
      this.heroNames[4] = "暗灵";
      this.spellNames[4][0] = "暴风术";
      this.spellNames[4][1] = "凤系魔法，威力相对较弱";
      this.spellNames[4][2] = "飓风术";
      this.spellNames[4][3] = "凤系魔法，杀伤力较高";
      this.spellNames[4][4] = "龙卷风";
      this.spellNames[4][5] = "最强凤系魔法，杀伤力极高";
      // Effect amounts go in itemCounts column 1; ids not set here, such as 3, 6 and 15-19, keep a
      // null name and a 0 amount.
      this.itemNames[0][0] = "面包";
      this.itemNames[0][1] = "生命+20";
      this.itemCounts[0][1] = 20;
      this.itemNames[1][0] = "肉干";
      this.itemNames[1][1] = "生命+40";
      this.itemCounts[1][1] = 40;
      this.itemNames[2][0] = "巧克力";
      this.itemNames[2][1] = "生命+60";
      this.itemCounts[2][1] = 60;
      this.itemNames[4][0] = "魔法树叶";
      this.itemNames[4][1] = "魔力+20";
      this.itemCounts[4][1] = 20;
      this.itemNames[5][0] = "幸运泉水";
      this.itemNames[5][1] = "魔力+50";
      this.itemCounts[5][1] = 50;
      this.itemNames[7][0] = "六芒星";
      this.itemNames[7][1] = "生命,魔力+30";
      this.itemCounts[7][1] = 30;
      this.itemNames[8][0] = "天使光环";
      this.itemNames[8][1] = "生命,魔力+50";
      this.itemCounts[8][1] = 50;
      this.itemNames[9][0] = "生命之光";
      this.itemNames[9][1] = "增加生命上限3";
      this.itemCounts[9][1] = 3;
      this.itemNames[10][0] = "魔力之光";
      this.itemNames[10][1] = "增加魔力上限3";
      this.itemCounts[10][1] = 3;
      this.itemNames[11][0] = "战神之光";
      this.itemNames[11][1] = "增加攻击力2";
      this.itemCounts[11][1] = 2;
      this.itemNames[12][0] = "铜壁之光";
      this.itemNames[12][1] = "增加防御力2";
      this.itemCounts[12][1] = 2;
      this.itemNames[13][0] = "风神之光";
      this.itemNames[13][1] = "增加敏捷2";
      this.itemCounts[13][1] = 2;
      this.itemNames[14][0] = "水晶之光";
      this.itemNames[14][1] = "增加魔法2";
      this.itemCounts[14][1] = 2;
      this.itemNames[20][0] = "青铜剑";
      this.itemNames[20][1] = "攻击力1";
      this.itemCounts[20][1] = 1;
      this.itemNames[21][0] = "白金剑";
      this.itemNames[21][1] = "攻击力6";
      this.itemCounts[21][1] = 6;
      this.itemNames[22][0] = "光之剑";
      this.itemNames[22][1] = "攻击力14";
      this.itemCounts[22][1] = 14;
      this.itemNames[23][0] = "黑暗之剑";
      this.itemNames[23][1] = "攻击力30";
      this.itemCounts[23][1] = 30;
      this.itemNames[24][0] = "爆炸锤";
      this.itemNames[24][1] = "攻击力50";
      this.itemCounts[24][1] = 50;
      this.itemNames[28][0] = "士兵铠甲";
      this.itemNames[28][1] = "防御1";
      this.itemCounts[28][1] = 1;
      this.itemNames[29][0] = "骑士铠甲";
      this.itemNames[29][1] = "防御8";
      this.itemCounts[29][1] = 8;
      this.itemNames[30][0] = "国王铠甲";
      this.itemNames[30][1] = "防御25";
      this.itemCounts[30][1] = 25;
      this.itemNames[36][0] = "风之翼";
      this.itemNames[36][1] = "敏捷2";
      this.itemCounts[36][1] = 2;
      this.itemNames[37][0] = "龙之翼";
      this.itemNames[37][1] = "敏捷11";
      this.itemCounts[37][1] = 11;
      this.itemNames[38][0] = "亡灵之靴";
      this.itemNames[38][1] = "敏捷25";
      this.itemCounts[38][1] = 25;
      this.itemNames[41][0] = "元素之帽";
      this.itemNames[41][1] = "魔法5";
      this.itemCounts[41][1] = 5;
      this.itemNames[42][0] = "黑暗之帽";
      this.itemNames[42][1] = "魔法20";
      this.itemCounts[42][1] = 20;
      this.itemNames[45][0] = "卸载装备";
      // The unequip entry uses its name as its description.
      this.itemNames[45][1] = this.itemNames[45][0];
      // Rows are enemy ids 3-14; rows 0-2 stay zero, and an id below 3 is what marks an empty
      // battle slot.
      this.enemyStats[3][0] = 10;
      this.enemyStats[3][1] = 5;
      this.enemyStats[3][2] = 2;
      this.enemyStats[3][3] = 2;
      this.enemyStats[3][4] = 2;
      this.enemyStats[3][5] = 0;
      this.enemyStats[3][6] = 250;
      this.enemyStats[3][7] = 4;
      this.enemyStats[3][8] = 350;
      this.enemyStats[3][9] = 1;
      this.enemyStats[3][10] = 40;
      this.enemyStats[4][0] = 20;
      this.enemyStats[4][1] = 14;
      this.enemyStats[4][2] = 3;
      this.enemyStats[4][3] = 5;
      this.enemyStats[4][4] = 4;
      this.enemyStats[4][5] = 0;
      this.enemyStats[4][6] = 250;
      this.enemyStats[4][7] = 4;
      this.enemyStats[4][8] = 400;
      this.enemyStats[4][9] = 1;
      this.enemyStats[4][10] = 51;
      this.enemyStats[5][0] = 70;
      this.enemyStats[5][1] = 28;
      this.enemyStats[5][2] = 3;
      this.enemyStats[5][3] = 11;
      this.enemyStats[5][4] = 20;
      this.enemyStats[5][5] = 9;
      this.enemyStats[5][6] = 400;
      this.enemyStats[5][7] = 10;
      this.enemyStats[5][8] = 400;
      this.enemyStats[5][9] = 3;
      this.enemyStats[5][10] = 72;
      this.enemyStats[6][0] = 60;
      this.enemyStats[6][1] = 30;
      this.enemyStats[6][2] = 10;
      this.enemyStats[6][3] = 19;
      this.enemyStats[6][4] = 8;
      this.enemyStats[6][5] = 1;
      this.enemyStats[6][6] = 300;
      this.enemyStats[6][7] = 14;
      this.enemyStats[6][8] = 15;
      this.enemyStats[6][9] = 2;
      this.enemyStats[6][10] = 73;
      this.enemyStats[7][0] = 90;
      this.enemyStats[7][1] = 48;
      this.enemyStats[7][2] = 18;
      this.enemyStats[7][3] = 26;
      this.enemyStats[7][4] = 10;
      this.enemyStats[7][5] = 4;
      this.enemyStats[7][6] = 500;
      this.enemyStats[7][7] = 1;
      this.enemyStats[7][8] = 250;
      this.enemyStats[7][9] = 2;
      this.enemyStats[7][10] = 84;
      this.enemyStats[8][0] = 150;
      this.enemyStats[8][1] = 65;
      this.enemyStats[8][2] = 24;
      this.enemyStats[8][3] = 34;
      this.enemyStats[8][4] = 12;
      this.enemyStats[8][5] = 1;
      this.enemyStats[8][6] = 200;
      this.enemyStats[8][7] = 11;
      this.enemyStats[8][8] = 12;
      this.enemyStats[8][9] = 3;
      this.enemyStats[8][10] = 95;
      this.enemyStats[9][0] = 210;
      this.enemyStats[9][1] = 83;
      this.enemyStats[9][2] = 30;
      this.enemyStats[9][3] = 40;
      this.enemyStats[9][4] = 14;
      this.enemyStats[9][5] = 9;
      this.enemyStats[9][6] = 100;
      this.enemyStats[9][7] = 10;
      this.enemyStats[9][8] = 100;
      this.enemyStats[9][9] = 5;
      this.enemyStats[9][10] = 106;
      this.enemyStats[10][0] = 280;
      this.enemyStats[10][1] = 100;
      this.enemyStats[10][2] = 38;
      this.enemyStats[10][3] = 55;
      this.enemyStats[10][4] = 16;
      this.enemyStats[10][5] = 1;
      this.enemyStats[10][6] = 180;
      this.enemyStats[10][7] = 12;
      this.enemyStats[10][8] = 15;
      this.enemyStats[10][9] = 8;
      this.enemyStats[10][10] = 107;
      this.enemyStats[11][0] = 200;
      this.enemyStats[11][1] = 80;
      this.enemyStats[11][2] = 26;
      this.enemyStats[11][3] = 50;
      this.enemyStats[11][4] = 18;
      this.enemyStats[11][5] = 1;
      this.enemyStats[11][6] = 200;
      this.enemyStats[11][7] = 4;
      this.enemyStats[11][8] = 250;
      this.enemyStats[11][9] = 5;
      this.enemyStats[11][10] = 108;
      this.enemyStats[12][0] = 350;
      this.enemyStats[12][1] = 150;
      this.enemyStats[12][2] = 45;
      this.enemyStats[12][3] = 68;
      this.enemyStats[12][4] = 20;
      this.enemyStats[12][5] = 2;
      this.enemyStats[12][6] = 200;
      this.enemyStats[12][7] = 5;
      this.enemyStats[12][8] = 500;
      this.enemyStats[12][9] = 5;
      this.enemyStats[12][10] = 109;
      this.enemyStats[13][0] = 600;
      this.enemyStats[13][1] = 220;
      this.enemyStats[13][2] = 70;
      this.enemyStats[13][3] = 90;
      this.enemyStats[13][4] = 20;
      this.enemyStats[13][5] = 9;
      this.enemyStats[13][6] = 15;
      this.enemyStats[13][7] = 12;
      this.enemyStats[13][8] = 12;
      this.enemyStats[13][9] = 10;
      this.enemyStats[13][10] = 110;
      // Row 14 grants 0 experience and both of its drop chances are 0.
      this.enemyStats[14][0] = 9999;
      this.enemyStats[14][1] = 350;
      this.enemyStats[14][2] = 120;
      this.enemyStats[14][3] = 100;
      this.enemyStats[14][4] = 0;
      this.enemyStats[14][5] = 0;
      this.enemyStats[14][6] = 0;
      this.enemyStats[14][7] = 0;
      this.enemyStats[14][8] = 0;
      this.enemyStats[14][9] = 15;
      this.enemyStats[14][10] = 111;
      this.expTable[0] = 30;

      // each level needs 20% more experience than the previous step
      this.tmpValue = this.expTable[0];
      for(this.idx = 1; this.idx < this.expTable.length; ++this.idx) {
         // Integer arithmetic makes the step 30, 36, 43, 51, so expTable starts 30, 66, 109, 160.
         this.tmpValue += this.tmpValue * 2 / 10;
         this.expTable[this.idx] = this.expTable[this.idx - 1] + this.tmpValue;
      }

   }

   /**
    * New-game state: hero 0 present at level 1, hero 1 defined but absent (column 0 is 0), the
    * three summons at level 4 in summonStats, an empty bag except item 45, all flags cleared.
    */
   public final void initNewGame() {
      this.heroExp[0] = 0;
      // Column 0 = 1 puts the hero into menus and battles.
      this.heroStats[0][0] = 1;
      this.heroStats[0][1] = 1;
      this.heroStats[0][2] = 20;
      this.heroStats[0][3] = 7;
      this.heroStats[0][4] = 20;
      this.heroStats[0][5] = 7;
      this.heroStats[0][6] = 5;
      this.heroStats[0][7] = 3;
      this.heroStats[0][8] = 1;
      this.heroStats[0][9] = 1;
      this.heroStats[0][10] = 3;
      this.heroStats[0][11] = 1;
      this.heroStats[0][12] = 2;
      this.heroStats[0][13] = 2;
      this.heroStats[0][14] = 1;
      this.heroStats[0][15] = 1;
      this.heroStats[0][16] = 0;
      this.heroStats[0][17] = 0;
      this.heroStats[0][18] = 0;
      this.heroStats[0][19] = 0;
      this.heroStats[0][20] = 0;
      this.heroStats[0][21] = 0;
      this.heroStats[0][22] = 0;
      this.heroStats[0][23] = 0;
      this.heroStats[0][24] = 0;
      this.heroStats[0][25] = 0;
      this.heroStats[0][26] = 0;
      // Columns 27-29 are the MP costs of the three summon spells, charged as heroStats[0][item +
      // 10] for summon items 17-19; columns 30-32 stay 0, so this hero's spells carry no damage.
      this.heroStats[0][27] = 6;
      this.heroStats[0][28] = 4;
      this.heroStats[0][29] = 5;
      this.heroStats[0][30] = 0;
      this.heroStats[0][31] = 0;
      this.heroStats[0][32] = 0;
      // expTable[3] is 160, the total finishBattle checks at level 4, so the first won battle this
      // hero survives raises it to level 5.
      this.heroExp[1] = this.expTable[3];
      // Presence 0: the hero stays out of battles and the stats panel until column 0 is set to 1.
      this.heroStats[1][0] = 0;
      this.heroStats[1][1] = 4;
      this.heroStats[1][2] = 25;
      this.heroStats[1][3] = 25;
      this.heroStats[1][4] = 25;
      this.heroStats[1][5] = 25;
      this.heroStats[1][6] = 9;
      this.heroStats[1][7] = 6;
      this.heroStats[1][8] = 12;
      this.heroStats[1][9] = 15;
      this.heroStats[1][10] = 2;
      this.heroStats[1][11] = 3;
      this.heroStats[1][12] = 1;
      this.heroStats[1][13] = 1;
      this.heroStats[1][14] = 2;
      this.heroStats[1][15] = 2;
      this.heroStats[1][16] = 0;
      this.heroStats[1][17] = 0;
      this.heroStats[1][18] = 0;
      this.heroStats[1][19] = 0;
      this.heroStats[1][20] = 0;
      this.heroStats[1][21] = 0;
      this.heroStats[1][22] = 0;
      this.heroStats[1][23] = 0;
      this.heroStats[1][24] = 0;
      this.heroStats[1][25] = 0;
      this.heroStats[1][26] = 0;
      this.heroStats[1][27] = 6;
      this.heroStats[1][28] = 13;
      this.heroStats[1][29] = 25;
      this.heroStats[1][30] = 30;
      this.heroStats[1][31] = 60;
      this.heroStats[1][32] = 100;
      // The summons start at level 4 in summonStats and enter heroStats only through
      // applyItemBonus's summon branch.
      this.summonExp[0] = this.expTable[3];
      this.summonStats[0][0] = 0;
      this.summonStats[0][1] = 4;
      // The first summon has 0 MP and no spell power, matching its empty spellNames row.
      this.summonStats[0][2] = 32;
      this.summonStats[0][3] = 0;
      this.summonStats[0][4] = 32;
      this.summonStats[0][5] = 0;
      this.summonStats[0][6] = 22;
      this.summonStats[0][7] = 14;
      this.summonStats[0][8] = 12;
      this.summonStats[0][9] = 0;
      this.summonStats[0][10] = 2;
      this.summonStats[0][11] = 0;
      this.summonStats[0][12] = 3;
      this.summonStats[0][13] = 2;
      this.summonStats[0][14] = 2;
      this.summonStats[0][15] = 1;
      this.summonStats[0][16] = 0;
      this.summonStats[0][17] = 0;
      this.summonStats[0][18] = 0;
      this.summonStats[0][19] = 0;
      this.summonStats[0][20] = 0;
      this.summonStats[0][21] = 0;
      this.summonStats[0][22] = 0;
      this.summonStats[0][23] = 0;
      this.summonStats[0][24] = 0;
      this.summonStats[0][25] = 0;
      this.summonStats[0][26] = 0;
      this.summonStats[0][27] = 0;
      this.summonStats[0][28] = 0;
      this.summonStats[0][29] = 0;
      this.summonStats[0][30] = 0;
      this.summonStats[0][31] = 0;
      this.summonStats[0][32] = 0;
      this.summonExp[1] = this.expTable[3];
      this.summonStats[1][0] = 0;
      this.summonStats[1][1] = 4;
      this.summonStats[1][2] = 35;
      this.summonStats[1][3] = 12;
      this.summonStats[1][4] = 35;
      this.summonStats[1][5] = 12;
      this.summonStats[1][6] = 8;
      this.summonStats[1][7] = 20;
      this.summonStats[1][8] = 7;
      this.summonStats[1][9] = 7;
      this.summonStats[1][10] = 2;
      this.summonStats[1][11] = 2;
      this.summonStats[1][12] = 1;
      this.summonStats[1][13] = 3;
      this.summonStats[1][14] = 1;
      this.summonStats[1][15] = 2;
      this.summonStats[1][16] = 0;
      this.summonStats[1][17] = 0;
      this.summonStats[1][18] = 0;
      this.summonStats[1][19] = 0;
      this.summonStats[1][20] = 0;
      this.summonStats[1][21] = 0;
      this.summonStats[1][22] = 0;
      this.summonStats[1][23] = 0;
      this.summonStats[1][24] = 0;
      this.summonStats[1][25] = 0;
      this.summonStats[1][26] = 0;
      this.summonStats[1][27] = 12;
      this.summonStats[1][28] = 20;
      this.summonStats[1][29] = 28;
      this.summonStats[1][30] = 20;
      this.summonStats[1][31] = 30;
      this.summonStats[1][32] = 50;
      this.summonExp[2] = this.expTable[3];
      this.summonStats[2][0] = 0;
      this.summonStats[2][1] = 4;
      this.summonStats[2][2] = 18;
      this.summonStats[2][3] = 28;
      this.summonStats[2][4] = 18;
      this.summonStats[2][5] = 28;
      this.summonStats[2][6] = 5;
      this.summonStats[2][7] = 7;
      this.summonStats[2][8] = 15;
      this.summonStats[2][9] = 15;
      this.summonStats[2][10] = 1;
      this.summonStats[2][11] = 3;
      this.summonStats[2][12] = 1;
      this.summonStats[2][13] = 1;
      this.summonStats[2][14] = 3;
      this.summonStats[2][15] = 3;
      this.summonStats[2][16] = 0;
      this.summonStats[2][17] = 0;
      this.summonStats[2][18] = 0;
      this.summonStats[2][19] = 0;
      this.summonStats[2][20] = 0;
      this.summonStats[2][21] = 0;
      this.summonStats[2][22] = 0;
      this.summonStats[2][23] = 0;
      this.summonStats[2][24] = 0;
      this.summonStats[2][25] = 0;
      this.summonStats[2][26] = 0;
      this.summonStats[2][27] = 4;
      this.summonStats[2][28] = 8;
      this.summonStats[2][29] = 12;
      this.summonStats[2][30] = 40;
      this.summonStats[2][31] = 88;
      this.summonStats[2][32] = 200;

      // Owned counts and spell mastery levels in column 0 are cleared; column 1 keeps effect
      // amounts and mastery progress.
      for(this.idx = 0; this.idx < this.itemCounts.length; ++this.idx) {
         this.itemCounts[this.idx][0] = 0;
      }

      // One unequip entry is owned so findOwnedItem lists it among equipment; the equipment code
      // never decrements item 45.
      this.itemCounts[45][0] = 1;

      for(this.idx = 0; this.idx < this.flagBytes.length; ++this.idx) {
         this.flagBytes[this.idx] = 0;
      }

   }

   /**
    * Sets defaults, fixes the 128 by 128 layout and starts the game thread last, after the fields
    * run reads are in place.
    */
   public GameScreen() {
      isRunning = true;
      this.tileImage = null;
      this.spriteImages = new Image[15];
      this.playerImage = null;
      this.portraitImage = null;
      this.menuIconImage = null;
      this.keyCode = 8888;
      this.mapWidth = 0;
      this.mapHeight = 0;
      this.mapTiles = null;
      this.walkGrid = null;
      this.eventGrid = null;
      // New Game and Continue set mapId and the position again before any map is drawn.
      this.mapId = 2;
      this.playerX = 3;
      this.playerY = 3;
      this.moveOffsetX = 0;
      this.moveOffsetY = 0;
      this.moveState = 1;
      this.moveDir = 1;
      this.moveStep = 0;
      screenHeight = 128;
      screenWidth = 128;
      // Eight tiles each way.
      cellHeight = screenHeight / 16;
      cellWidth = screenWidth / 16;
      viewMarginX = 3;
      viewMarginY = 4;
      new Thread(this).start();
   }

   /**
    * All game logic runs from here, inside the paint call that repaintCanvas forces each frame.
    */
   public final void paint(Graphics graphics) {
      this.drawScreen(graphics);
   }

   /**
    * Game thread: builds the tables, then repaints and sleeps until isRunning is cleared.
    */
   public final void run() {
      this.initDataTables();
      this.screenState = 0;
      this.subState = 0;

      while(isRunning) {
         try {
            this.repaintCanvas();
            // Aims for a 139 ms period: the sleep is 139 minus the time since the last sleep
            // ended, which includes the paint. A frame that took 150 ms gives -11, so 20 ms is
            // slept instead and the thread still yields.
            this.sleepTime = 139L - (System.currentTimeMillis() - this.lastFrameTime);
            if (this.sleepTime <= 0L) {
               this.sleepTime = 20L;
            }

            Thread.sleep(this.sleepTime);
            this.lastFrameTime = System.currentTimeMillis();
         } catch (Exception e) {
         }
      }

      // After the farewell the MIDlet is told to shut down.
      if (GameMIDlet.instance != null) {
         GameMIDlet.instance.destroyApp(true);
      }

   }

   /**
    * Drops any pending key when the canvas is hidden so it is not acted on later.
    */
   public final void hideNotify() {
      this.keyCode = 8888;
   }

   /**
    * serviceRepaints waits for the pending paint, so the loop does not sleep until the frame's
    * logic has finished.
    */
   private void repaintCanvas() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Runs the current screen, then a running event, then the message box on top. With a message
    * open the screen and the event see 8888; the real key goes back to updateMessage only, and
    * savedKey is then cleared so it cannot act twice.
    */
   private void drawScreen(Graphics graphics) {
      // a message box swallows the key press for the screen below it
      if (this.messageOpen) {
         this.savedKey = this.keyCode;
         this.keyCode = 8888;
      }

      switch(this.screenState) {
      case 0:
         this.drawLogoScreen(graphics);
         break;
      case 1:
         this.drawMainMenu(graphics);
         break;
      case 2:
         this.drawWorldMap(graphics);
         break;
      case 3:
         this.drawScreenBattle(graphics);
         break;
      case 100:
         // Fifteen frames of the thanks text, about two seconds at 139 ms each, then the run loop
         // stops.
         if (this.farewellFrame < 15) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16776960);
            this.setGameFont(graphics);
            this.drawWrappedText(graphics, this.thanksText, 2, 5, 0, 100, 10);
            ++this.farewellFrame;
         } else {
            isRunning = false;
         }
         break;
      default:
         break;
      }

      if (this.eventRunning) {
         // The event draws over the screen and under any message box.
         this.mapEvents[this.activeEvent].trigger(this, graphics);
      }

      if (this.messageOpen) {
         this.keyCode = this.savedKey;
         this.updateMessage();
         this.drawMessageBox(graphics);
         this.savedKey = 8888;
      }

   }

   /**
    * subState advances every frame through four stages; each picture stays at least 3 s, 3 s and
    * then 2 s measured from stageTime, sleeping on the game thread. Stage 2 loads the hero strips
    * spriteImages[0-2] that menus and battle rely on.
    */
   private void drawLogoScreen(Graphics graphics) {
      // Post-increment: the next frame runs the next stage even if this one throws, since each
      // stage catches its own exceptions.
      switch(this.subState++) {
      case 0:
         try {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.logoImage = Image.createImage("/logo1.png");
            graphics.drawImage(this.logoImage, screenWidth - this.logoImage.getWidth() >> 1, screenHeight - this.logoImage.getHeight() >> 1, 20);
            this.stageTime = System.currentTimeMillis();
         } catch (Exception e) {
         }
         break;
      case 1:
         try {
            // Hero walking sheet and figure strip sit at different offsets in the same pack.
            this.playerImage = this.loadImage(3574L, "/c.1");
            this.figureImage = this.loadImage(237L, "/c.1");
            this.logoImage = Image.createImage("/logo2.png");
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.logoImage, screenWidth - this.logoImage.getWidth() >> 1, screenHeight - this.logoImage.getHeight() >> 1, 20);

            try {
               // stageTime turns into the wait still owed: if loading took 1200 ms since the logo
               // appeared, the sleep is 1800 ms; nothing is slept once 3000 ms have passed.
               this.stageTime = 3000L - (System.currentTimeMillis() - this.stageTime);
               if (this.stageTime > 0L) {
                  Thread.sleep(this.stageTime);
               }
            } catch (Exception e) {
            }

            System.gc();
            this.stageTime = System.currentTimeMillis();
         } catch (Exception e) {
         }
         break;
      case 2:
         try {
            // The logo is dropped before the menu and battle images load.
            this.logoImage = null;
            System.gc();
            this.portraitImage = this.loadImage(2039L, "/c.1");
            this.menuIconImage = this.loadImage(0L, "/c.1");
            this.fallenImage = this.loadImage(3351L, "/c.1");
            this.pointerImage = this.loadImage(5040L, "/c.1");

            for(this.idx = 0; this.idx < 3; ++this.idx) {
               this.spriteImages[this.idx] = this.loadImage(this.imageOffsets[this.idx], "/e.1");
            }

            System.gc();

            try {
               this.stageTime = 3000L - (System.currentTimeMillis() - this.stageTime);
               if (this.stageTime > 0L) {
                  Thread.sleep(this.stageTime);
               }
            } catch (Exception e) {
            }

            // A null splash makes drawImage throw; the outer catch absorbs it, and the new start
            // time is then not recorded.
            try {
               this.splashImage = this.loadImage(0L, "/b.1");
            } catch (Exception e) {
            }

            graphics.drawImage(this.splashImage, 0, 0, 20);
            this.stageTime = System.currentTimeMillis();
         } catch (Exception e) {
         }
         break;
      case 3:
         this.splashImage = null;

         try {
            this.stageTime = 2000L - (System.currentTimeMillis() - this.stageTime);
            if (this.stageTime > 0L) {
               Thread.sleep(this.stageTime);
            }
         } catch (Exception e) {
         }

         // Hands over to the main menu with its cursor at the top and no pending key.
         this.screenState = 1;
         this.subState = 0;
         this.mainMenuCursor = 0;
         this.keyCode = 8888;
         break;
      default:
         break;
      }

   }

   public final void drawPanelFrame(Graphics graphics, int x, int y, int w, int h, int c) {
      graphics.setColor(c);
      graphics.drawRect(x, y, w, h);
      graphics.drawLine(0, y + 9, x, y + 9);
      graphics.drawLine(0, y + h - 9, x, y + h - 9);
      graphics.drawLine(x + w, y + 9, screenWidth, y + 9);
      graphics.drawLine(x + w, y + h - 9, screenWidth, y + h - 9);
   }

   /**
    * Draws the main menu highlight, a 66 by 20 box at x 31 on a 128 px screen; frame c 0-3 adds
    * outlines that step outward from 3 to 9 px, so cycling c makes it pulse.
    */
   public final void drawMenuCursor(Graphics graphics, int y, int c) {
      int left = (screenWidth >> 1) - 33;
      graphics.setColor(16752702);
      graphics.fillRect(left, y, 66, 20);
      switch(c) {
      case 0:
         this.drawPanelFrame(graphics, left - 3, y - 3, 72, 26, 14570496);
         graphics.setColor(16680715);
         graphics.drawRect(left, y, 66, 20);
         graphics.drawLine(0, y + 10, left, y + 10);
         graphics.drawLine(left + 66, y + 10, screenWidth, y + 10);
         return;
      case 1:
         this.drawPanelFrame(graphics, left - 3, y - 3, 72, 26, 14570496);
         this.drawPanelFrame(graphics, left - 6, y - 6, 78, 32, 11420161);
         return;
      case 2:
         this.drawPanelFrame(graphics, left - 6, y - 6, 78, 32, 11420161);
         this.drawPanelFrame(graphics, left - 9, y - 9, 84, 38, 7678976);
         return;
      case 3:
         graphics.setColor(16680715);
         graphics.drawRect(left, y, 66, 20);
         graphics.drawLine(0, y + 10, left, y + 10);
         graphics.drawLine(left + 66, y + 10, screenWidth, y + 10);
         this.drawPanelFrame(graphics, left - 9, y - 9, 84, 38, 7678976);
         break;
      default:
         break;
      }

   }

   /**
    * subState 0 shows the menu; a confirmed choice sets subState to cursor + 1, and that case runs
    * on the next frame.
    */
   private void drawMainMenu(Graphics graphics) {
      switch(this.subState) {
      case 0:
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // The highlight sits 3 px above its text row; rows are 25 px apart starting at y 10.
         this.drawMenuCursor(graphics, 10 + this.mainMenuCursor * 25 - 3, this.cursorFrame);
         this.cursorFrame = (this.cursorFrame + 1) % 4;
         this.setGameFont(graphics);

         for(this.idx = 0; this.idx < 5; ++this.idx) {
            graphics.setColor(150, 127, 100);
            if (this.idx == this.mainMenuCursor) {
               graphics.setColor(0);
            }

            graphics.drawString(this.mainMenuItems[this.idx], screenWidth >> 1, 10 + this.idx * 25, 17);
         }

         switch(this.keyCode) {
         case -6:
         case 53:
            // Entry 0 becomes case 1 (new game), up to entry 4, case 5 (exit).
            this.subState = this.mainMenuCursor + 1;
            this.keyCode = 8888;
            break;
         case -2:
            if (this.mainMenuCursor < 4) {
               ++this.mainMenuCursor;
            } else {
               this.mainMenuCursor = 0;
            }

            this.keyCode = 8888;
            break;
         case -1:
            if (this.mainMenuCursor > 0) {
               --this.mainMenuCursor;
            } else {
               this.mainMenuCursor = 4;
            }

            this.keyCode = 8888;
            break;
         default:
            break;
         }
         return;
      case 1:
         // loadMap's first call only frees data and switches to the map screen's title step, so
         // this case runs once; the start position set after it is what the later load centres the
         // view on.
         this.initNewGame();
         this.loadMap(1);
         this.moveDir = 2;
         this.playerX = 7;
         this.playerY = 12;
         this.introEventPending = 1;
         return;
      case 2:
         // 0 means no saved record, back to the menu; otherwise loadMap has already moved the game
         // to the map screen.
         if (this.loadProgress() == 0) {
            this.subState = 0;
            return;
         }
         break;
      case 3:
         // A non-zero result means the back key closed the text page.
         if (this.drawTextPage(graphics, this.helpText) != 0) {
            this.subState = 0;
            return;
         }
         break;
      case 4:
         if (this.drawTextPage(graphics, this.aboutText) != 0) {
            this.subState = 0;
            return;
         }
         break;
      case 5:
         // The farewell screen counts its own frames before ending the loop.
         this.screenState = 100;
         this.farewellFrame = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Shows the seven-line page of text at listScroll and handles paging; returns 1 when the back
    * key closes it, 0 otherwise.
    */
   public final byte drawTextPage(Graphics graphics, String text) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(6538751);
      graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.setGameFont(graphics);
      int lines = 0;
      int column = 0;

      // skip the pages already scrolled past (7 lines of 10 characters per page)
      int pos;
      // Counts lines the way drawWrappedText breaks them: a line ends after charsPerLine
      // characters or at a newline, and '&' restarts the count. With plain text and a width of 10,
      // page 1 starts at character 70.
      for(pos = 0; pos < text.length() && lines / 7 < this.listScroll; ++pos) {
         ++column;
         if (column >= charsPerLine || text.charAt(pos) == '\n') {
            ++lines;
            column = 0;
         }

         if (text.charAt(pos) == '&') {
            column = 0;
         }
      }

      if (pos < text.length()) {
         this.drawWrappedText(graphics, text, 4, 2, pos, 7, charsPerLine);
      } else {
         --this.listScroll;
      }

      switch(this.keyCode) {
      case -7:
         // the next text opens at its first page
         this.listScroll = 0;
         return 1;
      case -6:
      case -2:
      case 53:
         // Forward paging stops once no text remains after the current page start.
         if (pos < text.length()) {
            ++this.listScroll;
         }
         break;
      case -1:
         if (this.listScroll > 0) {
            --this.listScroll;
         }
         break;
      default:
         break;
      }

      // Consumes the key whether or not it was used.
      this.keyCode = 8888;
      graphics.setColor(6538751);
      graphics.drawRect(101, 113, 25, 14);
      graphics.drawString("返回", 102, 114, 20);
      return 0;
   }

   /**
    * subState 0 walking, 1 party menu, 2 pause menu over the map, 3 the map title frame, 4 loading
    * and the opening curtain.
    */
   private void drawWorldMap(Graphics graphics) {
      switch(this.subState) {
      case 0:
         // Walking and the menu keys are ignored while a message or event owns the screen.
         if (!this.messageOpen && !this.eventRunning) {
            this.updatePlayerMove();
            // Menus open only between steps.
            if (this.moveState == 1) {
               switch(this.keyCode) {
               case -7:
                  this.subState = 1;
                  this.subMenuState = 0;
                  this.keyCode = 8888;
                  this.selectedHero = 0;
                  break;
               case -6:
                  this.subState = 2;
                  this.subMenuState = 0;
                  this.keyCode = 8888;
                  break;
               default:
                  break;
               }
            }
         }

         this.drawMapView(graphics);
         return;
      case 1:
         this.drawPartyMenu(graphics);
         return;
      case 2:
         this.drawMapView(graphics);
         this.drawPauseMenu(graphics);
         return;
      case 3:
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(16777215);
         this.setGameFont(graphics);
         // This frame only draws the title; the load runs on the next frame, so the title is on
         // screen while it happens.
         graphics.drawString("正在进入", screenWidth >> 1, 50, 17);
         graphics.drawString(this.mapNames[this.mapId - 1], screenWidth >> 1, 66, 17);
         this.subState = 4;
         this.slideStep = 0;
         return;
      case 4:
         if (this.slideStep == 0) {
            // Second loadMap call; the first set loadingFlag, so this one reads the map.
            this.loadMap(this.mapId);
         }

         this.drawMapView(graphics);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         // Two black halves slide apart by screenWidth / 20 = 6 px a frame over 10 frames.
         graphics.fillRect(0 - screenWidth / 20 * this.slideStep, 0, screenWidth >> 1, screenHeight);
         graphics.fillRect((screenWidth >> 1) + screenWidth / 20 * this.slideStep, 0, screenWidth >> 1, screenHeight);
         ++this.slideStep;
         if (this.slideStep >= 10) {
            this.subState = 0;
            if (this.introEventPending == 1) {
               this.activeEvent = 1;
               // Event 1 of the new map is triggered once the curtain is gone, with null graphics,
               // as updatePlayerMove does for step and talk events.
               this.mapEvents[this.activeEvent].trigger(this, null);
               this.introEventPending = 0;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the translucent pause box over the map and acts on its four entries; saving and loading
    * report through message boxes.
    */
   public final void drawPauseMenu(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      directGraphics.setARGBColor(-667733104);
      graphics.fillRect(34, 23, 58, 73);
      graphics.setColor(16776960);
      graphics.drawRect(34, 23, 58, 73);
      this.setGameFont(graphics);

      for(this.idx = 0; this.idx < 4; ++this.idx) {
         graphics.setColor(16777215);
         if (this.idx == this.pauseMenuCursor) {
            graphics.setColor(16776960);
         }

         graphics.drawString(this.pauseMenuItems[this.idx], 39, 28 + this.idx * 17, 20);
      }

      switch(this.keyCode) {
      case -7:
         // The back key closes the menu.
         this.subState = 0;
         break;
      case -6:
      case 53:
         switch(this.pauseMenuCursor) {
         case 0:
            this.subState = 0;
            break;
         case 1:
            // The menu stays open after saving; the message box shows the result.
            this.saveProgress();
            break;
         case 2:
            // A successful load switches to the map's loading steps through loadMap, which closes
            // this menu.
            this.loadProgress();
            break;
         case 3:
            // Frees the map before returning to the title menu.
            this.releaseMapData();
            this.screenState = 1;
            this.subState = 0;
            break;
         default:
            break;
         }
         break;
      case -2:
         this.pauseMenuCursor = (byte)((this.pauseMenuCursor + 1) % 4);
         break;
      case -1:
         // Up from the first entry wraps to the last.
         this.pauseMenuCursor = this.pauseMenuCursor == 0 ? 3 : (byte)(this.pauseMenuCursor - 1);
         break;
      default:
         break;
      }

      this.keyCode = 8888;
   }

   /**
    * Sets the drawn tile range and pixel origin, then draws tiles and player. Tile viewX lands at
    * x -16 - moveOffsetX, so a step slides the map: 8 px into a rightward step the row starts at
    * -24, unless drawMapTiles pins it for a moving sprite.
    */
   public final void drawMapView(Graphics graphics) {
      this.drawX0 = (short)(-this.moveOffsetX - 16);
      this.drawY0 = (short)(-this.moveOffsetY - 16);
      this.baseDrawX = this.drawX0;
      this.baseDrawY = this.drawY0;
      this.viewStartX = (short)this.viewX;
      this.viewStartY = (short)this.viewY;
      // viewEnd must be set before drawMapTiles, because getMoveMode reads it there.
      this.viewEndX = (short)(this.viewStartX + cellWidth + 2);
      this.viewEndY = (short)(this.viewStartY + cellHeight + 2);
      this.drawMapTiles(graphics);
      this.drawPlayer(graphics);
   }

   /**
    * Draws the map under the party menu page chosen by subMenuState.
    */
   public final void drawPartyMenu(Graphics graphics) {
      this.setGameFont(graphics);
      switch(this.subMenuState) {
      case 0:
      case 1:
         this.drawMapView(graphics);
         this.drawStatsPanel(graphics);
         return;
      case 2:
         this.drawMapView(graphics);
         this.drawEquipPanel(graphics);
         return;
      case 3:
      case 4:
         this.drawMapView(graphics);
         this.drawItemPanel(graphics);
         return;
      case 5:
         this.drawMapView(graphics);
         this.drawMagicPanel(graphics);
         break;
      default:
         break;
      }

   }

   /**
    * Portrait slots 0 and 1 are the heroes and 2-4 the summons, drawn once heroStats[0][24] is 1.
    * Summon stats come from summonStats, and heroExp[2] is overwritten to hold the experience
    * shown.
    */
   public final void drawStatsPanel(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawRect(4, 37, 119, 86);
      directGraphics.setARGBColor(2130712716);
      graphics.fillRect(5, 38, 118, 85);

      for(this.idx = 0; this.idx < 5; ++this.idx) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16776960);
         graphics.drawRect(4 + this.idx * 24, 5, 22, 32);
         graphics.setClip(4 + this.idx * 24 + 4, 6, 16, 30);
         // Hero portraits are drawn only for heroes present in the party.
         if (this.idx < 2 && this.heroStats[this.idx][0] > 0) {
            switch(this.idx) {
            case 0:
               graphics.drawImage(this.playerImage, 4 + this.idx * 24 + 4, 6, 20);
               break;
            case 1:
               // Hero 1's face is part of figureImage, shifted 96 px left into the slot's clip.
               graphics.drawImage(this.figureImage, 4 + this.idx * 24 + 4 - 96, 6, 20);
               break;
            default:
               break;
            }
         }

         // All three summon slots appear together once hero 0's first spell flag is set.
         if (this.idx > 1 && this.heroStats[0][24] == 1) {
            // The image is placed at x 5 for every slot while the clip window sits at 8 + 24 *
            // idx, so slot 2 shows the strip from pixel 51 onward.
            graphics.drawImage(this.spriteImages[0], 4 + this.idx * 24 + 4 - this.idx * 24 - 3, 6, 20);
         }

         // Every slot but the selected one gets a translucent overlay.
         if (this.idx != this.selectedHero) {
            graphics.setClip(4 + this.idx * 24, 6, 22, 30);
            directGraphics.setARGBColor(2139881472);
            graphics.fillRect(4 + this.idx * 24 + 1, 6, 21, 31);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.setGameFont(graphics);
      graphics.setColor(16777215);
      if (this.selectedHero < 2) {
         this.curStats = this.heroStats[this.selectedHero];
         this.heroExp[2] = this.heroExp[this.selectedHero];
      } else {
         this.curStats = this.summonStats[this.selectedHero - 2];
         this.heroExp[2] = this.summonExp[this.selectedHero - 2];
      }

      graphics.drawString("等级" + this.curStats[1], 7, 40, 20);
      graphics.drawString("经验" + this.heroExp[2], 7, 54, 20);
      graphics.drawString("命" + this.curStats[2] + "/" + this.curStats[4], 68, 40, 20);
      graphics.drawString("法" + this.curStats[3] + "/" + this.curStats[5], 68, 54, 20);
      graphics.drawString("攻击" + this.curStats[6], 68, 68, 20);
      graphics.drawString("防御" + this.curStats[7], 68, 82, 20);
      graphics.drawString("敏捷" + this.curStats[8], 68, 96, 20);
      graphics.drawString("魔法" + this.curStats[9], 68, 110, 20);

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(16776960);
         graphics.drawRect(7, 67 + 19 * this.idx, 42, 15);
         if (this.statusCursor != this.idx) {
            graphics.setColor(16777215);
         }

         graphics.drawString(this.partyMenuItems[this.idx], 22, 69 + this.idx * 19, 20);
         graphics.setClip(9, 67 + 19 * this.idx + 2, 11, 11);
         // Menu icons are 11 px wide, one per entry.
         graphics.drawImage(this.menuIconImage, 9 - 11 * this.idx, 67 + 19 * this.idx + 2, 20);
      }

      switch(this.keyCode) {
      // The back key returns to walking.
      case -7:
         this.subState = 0;
         break;
      case -6:
      case 53:
         // Equipment opens page 2, items page 3, magic page 5.
         switch(this.statusCursor) {
         case 0:
            this.subMenuState = 2;
            break;
         case 1:
            this.subMenuState = 3;
            break;
         case 2:
            this.subMenuState = 5;
            break;
         default:
            break;
         }
         break;
      // Right runs 0, 1, 2, 3, 4, 0, but 1 is entered only if hero 1 is present and 2 only if hero
      // 0's first spell flag is set; from 0 with hero 1 absent it stays at 0, even when summons
      // are shown.
      case -4:
         switch(this.selectedHero) {
         case 0:
            if (this.heroStats[1][0] == 1) {
               this.selectedHero = 1;
            }
            break;
         case 1:
            if (this.heroStats[0][24] == 1) {
               this.selectedHero = 2;
            } else {
               this.selectedHero = 0;
            }
            break;
         case 2:
         case 3:
            ++this.selectedHero;
            break;
         case 4:
            this.selectedHero = 0;
            break;
         default:
            break;
         }
         break;
      // Left from 0 wraps to the last summon when summons are shown, else to hero 1 if present;
      // from 1-4 it steps back one.
      case -3:
         switch(this.selectedHero) {
         case 0:
            if (this.heroStats[0][24] == 1) {
               this.selectedHero = 4;
            } else if (this.heroStats[1][0] == 1) {
               this.selectedHero = 1;
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            --this.selectedHero;
            break;
         default:
            break;
         }
         break;
      case -2:
         // Up and down cycle the three entries with wraparound.
         switch(this.statusCursor) {
         case 0:
            this.statusCursor = 1;
            break;
         case 1:
            this.statusCursor = 2;
            break;
         case 2:
            this.statusCursor = 0;
            break;
         default:
            break;
         }
         break;
      case -1:
         switch(this.statusCursor) {
         case 0:
            this.statusCursor = 2;
            break;
         case 1:
            this.statusCursor = 0;
            break;
         case 2:
            this.statusCursor = 1;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      this.keyCode = 8888;
   }

   public final void drawEquipPanel(Graphics graphics) {
      // In battle the panel shows the acting hero's row; a summon shows as character 2 +
      // summonIndex for its name and portrait, and selectedHero goes back to 2 at the end so
      // battle code keeps indexing heroStats[2].
      if (this.screenState == 3) {
         this.curStats = this.heroStats[this.selectedHero];
      }

      if (this.screenState == 3 && this.selectedHero > 1) {
         this.selectedHero = (short)(this.summonIndex + 2);
      }

      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      this.setGameFont(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawRect(2, 2, 123, 57);
      graphics.drawRect(2, 61, 123, 17);
      graphics.drawRect(2, 80, 123, 44);
      directGraphics.setARGBColor(2130712716);
      graphics.fillRect(3, 3, 122, 56);
      graphics.fillRect(3, 62, 122, 16);
      graphics.fillRect(3, 81, 122, 43);
      graphics.setClip(88, 22, 24, 36);
      // Character portraits are 24 px wide columns of spriteImages[0].
      graphics.drawImage(this.spriteImages[0], 88 - this.selectedHero * 24, 22, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);

      for(this.idx = 0; this.idx < 4; ++this.idx) {
         graphics.setColor(255, 255, 255);
         if (this.idx == this.equipCursor) {
            graphics.setColor(255, 255, 0);
         }

         // Slot columns 20-23 hold the equipped item id, 0 when empty.
         if (this.curStats[20 + this.idx] > 0) {
            graphics.drawString(this.equipLabels[this.idx] + " " + this.itemNames[this.curStats[20 + this.idx]][0], 7, 4 + 14 * this.idx, 20);
         } else {
            graphics.drawString(this.equipLabels[this.idx] + " 无", 7, 4 + 14 * this.idx, 20);
         }
      }

      graphics.setColor(16777215);
      // The description line shows the equipped item while picking a slot and the highlighted bag
      // item while picking an item.
      if (this.equipMode == 0) {
         this.tmpValue = this.curStats[20 + this.equipCursor];
      } else {
         this.tmpValue = this.findOwnedItem(this.equipScrollBase + this.equipSubCursor, 20, 45);
      }

      graphics.setColor(255, 255, 0);
      if (this.tmpValue <= 0) {
         graphics.drawString("无", 6, 64, 20);
      } else {
         graphics.drawString(this.itemNames[this.tmpValue][1], 6, 64, 20);
      }

      // Hand and body slots also show the attack and defence mastery levels, columns 18 and 19.
      if (this.equipCursor == 1 || this.equipCursor == 2) {
         graphics.setColor(255, 255, 0);
         graphics.drawString("熟练度 " + this.curStats[17 + this.equipCursor], 68, 64, 20);
      }

      short rowY = 82;

      // Up to three owned equipment rows from equipScrollBase; the loop stops at the first
      // position with no item.
      for(this.idx = 0; this.idx < 3; ++this.idx) {
         graphics.setColor(16777215);
         this.tmpValue = this.findOwnedItem(this.equipScrollBase + this.idx, 20, 45);
         if (this.tmpValue < 0) {
            break;
         }

         if (this.idx == this.equipSubCursor && this.equipMode == 1) {
            graphics.setColor(250, 250, 10);
         }

         graphics.drawString(this.itemNames[this.tmpValue][0], 6, rowY, 20);
         // The unequip entry shows no count.
         if (this.tmpValue != 45) {
            graphics.drawString(String.valueOf(this.itemCounts[this.tmpValue][0]), 106, rowY + 1, 24);
         }

         rowY += 14;
      }

      switch(this.keyCode) {
      case -7:
         // On the map this returns to the stats page, in battle to the command menu; the cursors
         // reset either way.
         if (this.screenState == 2) {
            this.subMenuState = 1;
         } else {
            this.subState = 1;
         }

         this.equipCursor = 0;
         this.equipMode = 0;
         this.equipScrollBase = 0;
         this.equipSubCursor = 0;
         break;
      case -6:
      case 53:
         switch(this.equipMode) {
         case 0:
            // The first confirm moves from slot choice to item choice.
            this.equipMode = 1;
            break;
         case 1:
            // The message opens with the character's name, then lists what was taken off and put
            // on.
            String message = this.heroNames[this.selectedHero];
            this.tmpValue = this.curStats[20 + this.equipCursor];
            this.tmpInt = this.findOwnedItem(this.equipScrollBase + this.equipSubCursor, 20, 45);
            // weapons 20-27, armour 28-35, boots 36-40 and hats 41-44 each fit one slot only
            if (this.tmpInt >= 20 && this.tmpInt <= 27 && this.equipCursor != 1 || this.tmpInt >= 28 && this.tmpInt <= 35 && this.equipCursor != 2 || this.tmpInt >= 36 && this.tmpInt <= 40 && this.equipCursor != 3 || this.tmpInt >= 41 && this.tmpInt < 45 && this.equipCursor != 0) {
               message = this.itemNames[this.tmpInt][0] + "不能装在此位置！";
               // A mismatch clears both ids so neither block below runs and only the warning is
               // shown. The unequip entry 45 falls in no range, so it passes for every slot.
               this.tmpInt = -1;
               this.tmpValue = -1;
            }

            // Something is equipped: its bonus is removed and it goes back to the bag before the
            // new item goes on.
            if (this.tmpValue >= 20) {
               this.applyEquipBonus((byte)this.selectedHero, (byte)this.curStats[20 + this.equipCursor], (byte)-1);
               ++this.itemCounts[this.curStats[20 + this.equipCursor]][0];
               message = message + "卸下" + this.itemNames[this.curStats[20 + this.equipCursor]][0] + "\n";
               this.curStats[20 + this.equipCursor] = 0;
            }

            // Example: putting 21 (attack 6) into a hand holding 20 (attack 1) subtracts 1 and
            // adds 6 to attack, returns one 20 to the bag and takes one 21 out. Choosing 45 only
            // removes.
            if (this.tmpInt >= 20 && this.tmpInt != 45) {
               this.applyEquipBonus((byte)this.selectedHero, (byte)this.tmpInt, (byte)1);
               --this.itemCounts[this.tmpInt][0];
               this.curStats[20 + this.equipCursor] = (short)this.tmpInt;
               message = message + "装备上" + this.itemNames[this.tmpInt][0];
            }

            if (message.length() > 2) {
               this.showMessage(message, -1);
            }

            // The panel returns to slot choice after every confirmed pick.
            this.equipCursor = 0;
            this.equipMode = 0;
            this.equipScrollBase = 0;
            this.equipSubCursor = 0;
            break;
         default:
            break;
         }
         break;
      case -2:
         switch(this.equipMode) {
         case 0:
            if (this.equipCursor < 3) {
               ++this.equipCursor;
            }
            break;
         case 1:
            // Down moves within the three rows, then scrolls while another owned item follows.
            if (this.equipSubCursor < 2 && this.findOwnedItem(this.equipScrollBase + this.equipSubCursor + 1, 20, 45) >= 0) {
               ++this.equipSubCursor;
            } else if (this.findOwnedItem(this.equipScrollBase + this.equipSubCursor + 1, 20, 45) >= 0) {
               ++this.equipScrollBase;
            }
            break;
         default:
            break;
         }
         break;
      case -1:
         switch(this.equipMode) {
         case 0:
            if (this.equipCursor > 0) {
               --this.equipCursor;
            }
            break;
         case 1:
            // Up moves within the rows, then scrolls back while an earlier owned item exists.
            if (this.equipSubCursor > 0) {
               --this.equipSubCursor;
            } else if (this.findOwnedItem(this.equipScrollBase - 1, 20, 45) >= 0) {
               --this.equipScrollBase;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      this.keyCode = 8888;
      // Puts the summon back at battle index 2 after the character-index view above.
      if (this.screenState == 3 && this.selectedHero > 1) {
         this.selectedHero = 2;
      }

   }

   /**
    * Adds (sign 1) or removes (sign -1) an item's column-1 amount to attack, defence, agility or
    * magic, chosen by the item's id range; 0 and 45 match no range and change nothing. For
    * character 2-4, heroStats[2] is pointed at that summon's row so the change lands there, and it
    * keeps sharing that row afterwards.
    */
   public final void applyEquipBonus(byte hero, byte item, byte sign) {
      if (hero > 1) {
         this.heroStats[2] = this.summonStats[hero - 2];
         hero = 2;
      }

      if (item >= 20 && item <= 27) {
         this.heroStats[hero][6] += this.itemCounts[item][1] * sign;
      }

      if (item >= 28 && item <= 35) {
         this.heroStats[hero][7] += this.itemCounts[item][1] * sign;
      }

      if (item >= 36 && item <= 40) {
         this.heroStats[hero][8] += this.itemCounts[item][1] * sign;
      }

      if (item >= 41 && item <= 44) {
         this.heroStats[hero][9] += this.itemCounts[item][1] * sign;
      }

   }

   /**
    * Lists five owned consumables (ids 0-19) from itemScroll with the highlighted one's
    * description below. On the map a confirm uses the item at once on selectedHero; in battle it
    * moves on to choosing a hero.
    */
   public final void drawItemPanel(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      this.setGameFont(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawRect(7, 6, 113, 72);
      graphics.drawRect(7, 81, 113, 42);
      directGraphics.setARGBColor(2130712716);
      graphics.fillRect(8, 7, 112, 71);
      graphics.fillRect(8, 82, 112, 41);
      short rowY = 9;

      for(this.idx = 0; this.idx < 5; ++this.idx) {
         graphics.setColor(16777215);
         this.tmpValue = this.findOwnedItem(this.itemScroll + this.idx, 0, 19);
         if (this.tmpValue < 0) {
            break;
         }

         if (this.idx == this.itemCursor) {
            // The description wraps to two lines of nine characters.
            this.drawWrappedText(graphics, this.itemNames[this.tmpValue][1], 10, 84, 0, 2, 9);
            graphics.setColor(16776960);
         }

         graphics.drawString(this.itemNames[this.tmpValue][0], 10, rowY, 20);
         graphics.drawString(String.valueOf(this.itemCounts[this.tmpValue][0]), 110, rowY, 24);
         rowY += 14;
      }

      switch(this.keyCode) {
      case -7:
         if (this.screenState == 2) {
            this.subMenuState = 1;
         } else {
            this.subState = 1;
         }

         this.itemScroll = 0;
         this.itemCursor = 0;
         break;
      case -6:
      case 53:
         this.itemChoice = (byte)this.findOwnedItem(this.itemScroll + this.itemCursor, 0, 19);
         // With no item at that position there is nothing to use.
         if (this.itemChoice < 0) {
            return;
         }

         // On the map the count drops here; in battle setBattleSelection takes it when the choice
         // is stored.
         if (this.screenState == 2) {
            this.applyItemBonus(this.itemChoice, (byte)this.selectedHero);
            --this.itemCounts[this.itemChoice][0];
            this.showMessage(this.heroNames[this.selectedHero] + "使用了一个" + this.itemNames[this.itemChoice][0], -1);
         } else {
            this.subState = 4;
            // When this is the last copy the list position resets, since the item will leave the
            // list once it is taken.
            if (this.itemCounts[this.itemChoice][0] - 1 <= 0) {
               this.itemScroll = 0;
               this.itemCursor = 0;
            }
         }

         // After a use on the map the item may be gone, so the list position resets.
         if (this.itemCounts[this.itemChoice][0] <= 0) {
            this.itemScroll = 0;
            this.itemCursor = 0;
         }
         break;
      case -2:
         // Down moves within five rows, then scrolls while another owned item follows.
         if (this.itemCursor < 4 && this.findOwnedItem(this.itemScroll + this.itemCursor + 1, 0, 19) >= 0) {
            ++this.itemCursor;
         } else if (this.findOwnedItem(this.itemScroll + this.itemCursor + 1, 0, 19) >= 0) {
            ++this.itemScroll;
         }
         break;
      case -1:
         if (this.itemCursor > 0) {
            --this.itemCursor;
         } else if (this.findOwnedItem(this.itemScroll - 1, 0, 19) >= 0) {
            --this.itemScroll;
         }
         break;
      default:
         break;
      }

      this.keyCode = 8888;
   }

   /**
    * Applies consumable item to character hero, or with ids 17-19 brings out a summon. Character
    * 2-4 is a summon: on the map its summonStats row is changed, in battle the summon slot
    * heroStats[2].
    */
   public final void applyItemBonus(byte item, byte hero) {
      if (hero < 2) {
         this.curStats = this.heroStats[hero];
      }

      if (hero > 1) {
         if (this.screenState == 2) {
            this.curStats = this.summonStats[hero - 2];
         } else {
            this.curStats = this.heroStats[2];
         }
      }

      // 0-3 restore HP, 4-6 MP, 7-8 both, by the item's column-1 amount.
      if (item >= 0 && item <= 3) {
         this.curStats[2] += this.itemCounts[item][1];
      }

      if (item >= 4 && item <= 6) {
         this.curStats[3] += this.itemCounts[item][1];
      }

      if (item >= 7 && item <= 8) {
         this.curStats[2] += this.itemCounts[item][1];
         this.curStats[3] += this.itemCounts[item][1];
      }

      // Restores stop at the maximum: 15 of 20 HP plus bread's 20 gives 35, cut back to 20.
      if (this.curStats[2] > this.curStats[4]) {
         this.curStats[2] = this.curStats[4];
      }

      if (this.curStats[3] > this.curStats[5]) {
         this.curStats[3] = this.curStats[5];
      }

      // 9-14 raise the stat in column item - 5, from 9 raising max HP (column 4) to 14 raising
      // magic (column 9); this runs after the clamp, so a raised maximum is not refilled.
      if (item >= 9 && item <= 14) {
         this.curStats[item - 5] += this.itemCounts[item][1];
      }

      // 17-19 are the summon spells: pay the MP and bring the summon into the party slot
      if (item >= 17) {
         // Summon item 17 costs hero 0's column 27 in MP, 18 column 28, 19 column 29.
         this.heroStats[0][3] -= this.heroStats[0][item + 10];
         this.summonIndex = item - 17;
         // This makes heroStats[2] the very array of the summon's summonStats row, not a copy, so
         // damage, MP use, equipment and level-ups written through heroStats[2] stay in
         // summonStats.
         this.heroStats[2] = this.summonStats[this.summonIndex];
         this.heroStats[2][0] = 1;
         // A summon at 0 HP comes out with 1 HP.
         if (this.heroStats[2][2] == 0) {
            this.heroStats[2][2] = 1;
         }

         // The summon's battle experience is counted in heroExp[2] and copied back in
         // finishBattle.
         this.heroExp[2] = this.summonExp[this.summonIndex];
      }

   }

   /**
    * In battle a summon shows as character 2 + summonIndex for names and mastery, and selectedHero
    * is restored from savedHero at the end. Spell flags are columns 24-26; names sit in the
    * even spellNames columns, descriptions in the odd.
    */
   public final void drawMagicPanel(Graphics graphics) {
      if (this.screenState != 2) {
         // In battle the acting character's row is shown; on the map curStats stays the row
         // drawStatsPanel picked.
         this.curStats = this.heroStats[this.selectedHero];
         this.savedHero = (byte)this.selectedHero;
         if (this.selectedHero > 1) {
            this.selectedHero = (short)(2 + this.summonIndex);
         }
      }

      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      this.setGameFont(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawRect(3, 4, 121, 49);
      graphics.drawRect(3, 57, 121, 67);
      directGraphics.setARGBColor(2130712716);
      graphics.fillRect(4, 5, 120, 48);
      graphics.fillRect(4, 58, 120, 66);
      graphics.setClip(88, 17, 21, 36);
      // Portraits in spriteImages[2] are 21 px columns.
      graphics.drawImage(this.spriteImages[2], 88 - this.selectedHero * 21, 17, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      short rowY = 9;
      if (this.curStats[24] <= 0) {
         graphics.setColor(16777215);
         graphics.drawString("无魔法", 21, 9, 20);
      }

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         // Unlearned spells are skipped, so the listed rows close up.
         if (this.curStats[24 + this.idx] > 0) {
            graphics.setColor(16777215);
            if (this.spellCursor == this.idx) {
               graphics.setClip(0, 0, screenWidth, screenHeight);
               if (this.selectedHero != 0) {
                  // Mastery level and progress are shown for every character but hero 0, from
                  // itemCounts row 46 + character * 3 + spell.
                  graphics.drawString("熟练度    " + this.itemCounts[46 + this.selectedHero * 3 + this.spellCursor][0] + "-" + this.itemCounts[46 + this.selectedHero * 3 + this.spellCursor][1], 11, 63, 20);
               }

               this.drawWrappedText(graphics, this.spellNames[this.selectedHero][(this.spellCursor << 1) + 1], 11, 77, 0, 3, 9);
               graphics.setColor(255, 255, 10);
            }

            graphics.drawString(this.spellNames[this.selectedHero][this.idx << 1], 21, rowY, 20);
            rowY += 14;
         }
      }

      switch(this.keyCode) {
      case -7:
         this.spellCursor = 0;
         if (this.screenState == 2) {
            this.subMenuState = 1;
         } else {
            this.subState = 1;
         }
         break;
      case -6:
      case 53:
         this.itemChoice = (byte)(24 + this.spellCursor);
         // Confirming on the map does nothing; in battle a learned spell needs current MP of at
         // least its cost in columns 27-29.
         if (this.screenState != 2 && this.curStats[this.itemChoice] > 0) {
            if (this.curStats[3] < this.curStats[this.itemChoice + 3]) {
               this.showMessage("MP不足", -1);
               break;
            }

            // Enough MP: on to choosing a target, or straight to a summon for hero 0 in
            // drawTargetSelect.
            this.subState = 4;
            this.spellCursor = 0;
         }
         break;
      case -2:
         // Down moves only onto the next spell, and only if it is learned.
         if (this.spellCursor < 2 && this.curStats[24 + this.spellCursor + 1] > 0) {
            ++this.spellCursor;
         }
         break;
      case -1:
         if (this.spellCursor > 0) {
            --this.spellCursor;
         }
         break;
      default:
         break;
      }

      this.keyCode = 8888;
      if (this.screenState != 2) {
         this.selectedHero = this.savedHero;
      }

   }

   // returns the id of the n-th item in [from, to] that the party owns, or -1
   public final int findOwnedItem(int index, int from, int to) {
      // Example: owning only items 20 and 36, index 0 gives 20, 1 gives 36 and 2 gives -1. It
      // counts with the shared subIdx field.
      int count = 0;
      if (index < 0) {
         return -1;
      }

      for(this.subIdx = from; this.subIdx <= to; ++this.subIdx) {
         if (count == index && this.itemCounts[this.subIdx][0] > 0) {
            return this.subIdx;
         }

         if (this.itemCounts[this.subIdx][0] > 0) {
            ++count;
         }
      }

      return -1;
   }

   // 0/1: horizontal walk moves the player/the view, 2/3: same for vertical walk
   public final int getMoveMode() {
      // Reads viewEndX and viewEndY as set by the last drawMapView.
      switch(this.moveDir) {
      case 1:
         // Down scrolls the view while the drawn area's bottom stays within the map and either
         // viewY is not negative or the player is at least viewMarginY rows below viewY.
         if (this.viewEndY <= this.mapHeight && (this.viewY >= 0 || this.playerY - this.viewY >= viewMarginY)) {
            return 3;
         }

         return 2;
      case 2:
         // Up scrolls only while viewY is not negative and the player is within viewMarginY + 1
         // rows of viewY.
         if (this.viewY >= 0 && this.playerY - this.viewY <= viewMarginY + 1) {
            return 3;
         }

         return 2;
      case 3:
         // Right moves the sprite instead while the view sits at a negative start with the player
         // near the left, or when the drawn area already reaches past the map's right edge.
         if (this.viewX < 0 && this.playerX - this.viewX < viewMarginX + 1 || this.viewEndX > this.mapWidth) {
            return 0;
         }

         return 1;
      case 4:
         // Left scrolls only while viewX is not negative and the player is within viewMarginX + 1
         // columns of it.
         if (this.viewX >= 0 && this.playerX - this.viewX <= viewMarginX + 1) {
            return 1;
         }

         return 0;
      default:
         return -1;
      }
   }

   /**
    * Draws the tile range drawMapView chose, 16 px per tile, with event figures on their tiles and
    * black outside the map.
    */
   public final void drawMapTiles(Graphics graphics) {
      // When the sprite moves rather than the view, rows start at -16 so the mid-step offset moves
      // only the player.
      if (this.getMoveMode() == 0) {
         this.baseDrawX = -16;
      }

      if (this.getMoveMode() == 2) {
         this.baseDrawY = -16;
      }

      this.drawX0 = this.baseDrawX;
      this.drawY0 = this.baseDrawY;

      for(this.tileLoopY = this.viewStartY; this.tileLoopY < this.viewEndY; ++this.tileLoopY) {
         for(this.tileLoopX = this.viewStartX; this.tileLoopX < this.viewEndX; ++this.tileLoopX) {
            graphics.setClip(this.drawX0, this.drawY0, 16, 16);
            if (this.tileLoopX >= 0 && this.tileLoopY >= 0 && this.tileLoopX < this.mapWidth && this.tileLoopY < this.mapHeight) {
               // A tile number is split into sheet row and column: with 8 tiles per row, tile 19
               // is row 2, column 3, so the sheet is drawn 48 px left and 32 px up behind the 16
               // px clip.
               this.tileIndexY = this.mapTiles[this.tileLoopX][this.tileLoopY] / this.tilesPerRow;
               this.tileIndexX = this.mapTiles[this.tileLoopX][this.tileLoopY] - this.tileIndexY * this.tilesPerRow;
               graphics.drawImage(this.tileImage, this.drawX0 - (this.tileIndexX << 4), this.drawY0 - (this.tileIndexY << 4), 20);
               if (this.eventGrid[this.tileLoopX][this.tileLoopY] >= 0) {
                  // Figures are 30 px tall: the clip starts 14 px above the tile so they overlap
                  // the tile above.
                  graphics.setClip(this.drawX0, this.drawY0 - 14, 16, 30);
                  graphics.drawImage(this.figureImage, this.drawX0 - (this.eventGrid[this.tileLoopX][this.tileLoopY] << 4), this.drawY0 - 14, 20);
               }

               this.drawX0 += 16;
            } else {
               // Outside the map getBorderTile decides; -1 fills black.
               this.tmpValue = this.getBorderTile();
               if (this.tmpValue >= 0) {
                  this.tileIndexY = this.tmpValue / this.tilesPerRow;
                  this.tileIndexX = this.tmpValue - this.tileIndexY * this.tilesPerRow;
                  graphics.drawImage(this.tileImage, this.drawX0 - (this.tileIndexX << 4), this.drawY0 - (this.tileIndexY << 4), 20);
                  this.drawX0 += 16;
               } else {
                  graphics.setColor(0);
                  graphics.fillRect(this.drawX0, this.drawY0, 16, 16);
                  this.drawX0 += 16;
               }
            }
         }

         // The next row starts at the same x, 16 px lower.
         this.drawX0 = this.baseDrawX;
         this.drawY0 += 16;
      }

   }

   // tile drawn outside the map; -1 leaves it black
   public final byte getBorderTile() {
      return -1;
   }

   /**
    * Advances the current step, then handles arrival events and random encounters, then starts a
    * new step or a talk from the pending key.
    */
   public final void updatePlayerMove() {
      if (this.moveState == 2) {
         // Four frames of 4 px make one 16 px tile.
         ++this.moveStep;
         switch(this.moveDir) {
         case 1:
            this.moveOffsetY += 4;
            break;
         case 2:
            this.moveOffsetY -= 4;
            break;
         case 3:
            this.moveOffsetX += 4;
            break;
         case 4:
            this.moveOffsetX -= 4;
            break;
         default:
            break;
         }

         if (this.moveStep >= 4) {
            this.moveStep = 0;
            this.moveState = 1;
            // moveOffsetX is zeroed for every direction; each case below also clears the axis it
            // moved on.
            this.moveOffsetX = 0;
            switch(this.moveDir) {
            case 1:
               // getMoveMode is asked before the position changes, using the view range from the
               // last draw, so view and player advance together when it scrolls.
               if (this.getMoveMode() == 3) {
                  ++this.viewY;
               }

               ++this.playerY;
               this.moveOffsetY = 0;
               break;
            case 2:
               if (this.getMoveMode() == 3) {
                  --this.viewY;
               }

               --this.playerY;
               this.moveOffsetY = 0;
               break;
            case 3:
               if (this.getMoveMode() == 1) {
                  ++this.viewX;
               }

               ++this.playerX;
               this.moveOffsetX = 0;
               break;
            case 4:
               if (this.getMoveMode() == 1) {
                  --this.viewX;
               }

               --this.playerX;
               this.moveOffsetX = 0;
               break;
            default:
               break;
            }

            // Arrival first looks for a step event (mode 1) on the new tile; only a tile without
            // one can start a random battle.
            this.activeEvent = this.findMapEvent(this.playerX, this.playerY, 1);
            if (this.activeEvent != -1) {
               this.mapEvents[this.activeEvent].trigger(this, null);
            } else if (rollChance(this.encounterRate)) {
               // random encounter with one to three enemies
               this.tmpInt = Math.abs(rng.nextInt()) % (this.mapId != 3 ? 3 : 2) + 1;
               // The roll above gives 1-2 enemies on map 3 and 1-3 elsewhere; each is drawn from
               // the map's first enemyTotal ids.
               this.clearBattleGrid();

               for(this.idx = 0; this.idx < this.tmpInt; ++this.idx) {
                  this.tmpValue = Math.abs(rng.nextInt()) % this.enemyTotal;
                  this.addBattleUnit(this.mapEnemyIds[this.tmpValue]);
               }

               // Leaves the map for battle at once; no key is handled this frame.
               this.startBattle();
               return;
            }
         }
      }

      // New input is read only between steps.
      if (this.moveStep == 0) {
         switch(this.keyCode) {
         case -4:
            // Facing changes even into a wall. The key is not reset, so a held direction keeps
            // stepping until keyReleased clears it.
            if (this.isWalkable(this.playerX + 1, this.playerY)) {
               this.moveOffsetX = 0;
               this.moveState = 2;
            }

            this.moveDir = 3;
            return;
         case -3:
            if (this.isWalkable(this.playerX - 1, this.playerY)) {
               this.moveOffsetX = 0;
               this.moveState = 2;
            }

            this.moveDir = 4;
            return;
         case -2:
            if (this.isWalkable(this.playerX, this.playerY + 1)) {
               this.moveOffsetY = 0;
               this.moveState = 2;
            }

            this.moveDir = 1;
            return;
         case -1:
            if (this.isWalkable(this.playerX, this.playerY - 1)) {
               this.moveOffsetY = 0;
               this.moveState = 2;
            }

            this.moveDir = 2;
            return;
         // The action key looks for a talk event (mode 0) on the tile the player faces.
         case 53:
            short targetX = this.playerX;
            short targetY = this.playerY;
            switch(this.moveDir) {
            case 1:
               ++targetY;
               break;
            case 2:
               --targetY;
               break;
            case 3:
               ++targetX;
               break;
            case 4:
               --targetX;
               break;
            default:
               break;
            }

            this.activeEvent = this.findMapEvent(targetX, targetY, 0);
            if (this.activeEvent != -1) {
               this.mapEvents[this.activeEvent].trigger(this, null);
            }

            this.keyCode = 8888;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Empties turn order, hero choices and enemy slots; an enemy id of 0 marks a free slot for
    * addBattleUnit.
    */
   public final void clearBattleGrid() {
      for(this.idx = 0; this.idx < 6; ++this.idx) {
         this.battleOrder[this.idx] = 0;
      }

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         for(this.subIdx = 0; this.subIdx < 2; ++this.subIdx) {
            this.battleSlots[this.idx][this.subIdx] = 0;
         }
      }

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         for(this.subIdx = 0; this.subIdx < 6; ++this.subIdx) {
            this.battleUnits[this.idx][this.subIdx] = 0;
         }
      }

   }

   /**
    * Fills the first free enemy slot with enemyId and its HP, attack, defence and agility from
    * enemyStats columns 0-3; with all three slots taken nothing changes.
    */
   public final void addBattleUnit(int enemyId) {
      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.battleUnits[this.idx][0] < 3) {
            this.battleUnits[this.idx][0] = (short)enemyId;

            for(this.subIdx = 1; this.subIdx < 5; ++this.subIdx) {
               this.battleUnits[this.idx][this.subIdx] = this.enemyStats[enemyId][this.subIdx - 1];
            }

            return;
         }
      }

   }

   // heroes are stored as 0-2, enemies as 10-12; the order is sorted by speed
   public final void sortBattleOrder(int start) {
      // start 0 rebuilds the list from present heroes, alive or not, and enemies with HP left.
      if (start == 0) {
         this.idx = 0;

         for(this.subIdx = 0; this.idx < 3; ++this.idx) {
            if (this.heroStats[this.idx][0] > 0) {
               this.battleOrder[this.subIdx++] = (byte)this.idx;
            }
         }

         for(this.idx = 0; this.idx < 3; ++this.idx) {
            if (this.battleUnits[this.idx][1] > 0) {
               this.battleOrder[this.subIdx++] = (byte)(this.idx + 10);
            }
         }

         this.battleCount = (byte)this.subIdx;
      }

      // Compares every pair in the range and swaps them whenever the unit at subIdx is slower,
      // which leaves the fastest first: hero 0 with agility 1 and enemy 3 with agility 2 give the
      // order 10, 0.
      for(this.idx = start; this.idx < this.battleCount; ++this.idx) {
         for(this.subIdx = start; this.subIdx < this.battleCount; ++this.subIdx) {
            short speedA;
            if (this.battleOrder[this.idx] < 3) {
               speedA = this.heroStats[this.battleOrder[this.idx]][8];
            } else {
               speedA = this.battleUnits[this.battleOrder[this.idx] - 10][4];
            }

            short speedB;
            if (this.battleOrder[this.subIdx] < 3) {
               speedB = this.heroStats[this.battleOrder[this.subIdx]][8];
            } else {
               speedB = this.battleUnits[this.battleOrder[this.subIdx] - 10][4];
            }

            if (speedB < speedA) {
               short swap = this.battleOrder[this.idx];
               this.battleOrder[this.idx] = this.battleOrder[this.subIdx];
               this.battleOrder[this.subIdx] = (byte)swap;
            }
         }
      }

   }

   /**
    * Enters battle once the enemy slots are filled: no summon is out, the order is built, and
    * drawScreenBattle begins with the opening curtain.
    */
   public final void startBattle() {
      this.summonIndex = -1;
      // heroStats[2] may still share a summon's summonStats row from an earlier battle, so this
      // also marks that row as not present.
      this.heroStats[2][0] = 0;
      this.sortBattleOrder(0);
      this.selectedHero = 0;
      this.screenState = 3;
      this.subState = 0;
      this.battleStep = 0;
   }

   /**
    * Battle steps: 0 curtain, 1 command menu, 2 items, 3 magic, 4 target choice, 5 playing the
    * round, 6 rewards, 7 result screen, 8 equipment.
    */
   private void drawScreenBattle(Graphics graphics) {
      switch(this.subState) {
      case 0:
         if (this.battleStep < 4) {
            this.keyCode = 8888;
            this.drawBattleField(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // The halves slide 32 px a frame for four frames while keys are ignored.
            graphics.fillRect(0 - screenWidth / 4 * this.battleStep, 0, screenWidth >> 1, screenHeight);
            graphics.fillRect((screenWidth >> 1) + screenWidth / 4 * this.battleStep, 0, screenWidth >> 1, screenHeight);
            ++this.battleStep;
            return;
         }

         // -1 stores nothing and moves selectedHero to the first living hero.
         this.setBattleSelection((byte)-1, (byte)-1, (byte)0);
         this.subState = 1;
         return;
      case 1:
         this.drawBattleField(graphics);
         return;
      case 2:
         this.drawBattleItems(graphics);
         return;
      case 3:
         this.drawBattleMagic(graphics);
         return;
      case 4:
         this.drawTargetSelect(graphics);
         return;
      case 5:
         this.playBattleTurn(graphics);
         return;
      case 6:
         this.finishBattle();
         return;
      case 7:
         this.drawBattleEnd(graphics);
         return;
      case 8:
         this.drawEquipPanel(graphics);
         break;
      default:
         break;
      }

   }

   /**
    * Command phase for selectedHero: draws both sides with a ring under the chooser and reads the
    * five commands.
    */
   public final void drawBattleField(Graphics graphics) {
      this.drawBattleBackground(graphics);
      this.drawHeroStatusBar(graphics);

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.heroStats[this.idx][0] > 0) {
            this.drawUnitSprite(graphics, this.battleCoords[this.idx][0], this.battleCoords[this.idx][1], this.idx, 0, 0, this.idx == this.selectedHero ? 1 : 0);
         }
      }

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.battleUnits[this.idx][1] > 0) {
            this.drawUnitSprite(graphics, this.battleCoords[this.idx + 3][0], this.battleCoords[this.idx + 3][1], this.battleUnits[this.idx][0], 0, 0, 0);
         }
      }

      this.drawBattleCommandMenu(graphics, 41, 22, true);
      switch(this.keyCode) {
      case -6:
      case 53:
         switch(this.commandCursor) {
         case 0:
            this.subState = 4;
            this.actionMode = 0;
            // Attack and magic aim at the first living enemy; 10 if none.
            this.targetSlot = 10;

            for(this.idx = 0; this.idx < 3; ++this.idx) {
               if (this.battleUnits[this.idx][1] > 0) {
                  this.targetSlot = (byte)(this.idx + 10);
                  break;
               }
            }
            break;
         case 1:
            this.subState = 2;
            this.actionMode = 1;
            // Items aim at the first present hero.
            this.targetSlot = 0;
            // savedHero keeps the acting hero while the target cursor moves over heroes.
            this.savedHero = (byte)this.selectedHero;

            for(this.idx = 0; this.idx < 3; ++this.idx) {
               if (this.heroStats[this.idx][0] > 0) {
                  this.targetSlot = (byte)this.idx;
                  break;
               }
            }
            break;
         case 2:
            this.subState = 3;
            this.actionMode = 2;
            this.targetSlot = 10;

            for(this.idx = 0; this.idx < 3; ++this.idx) {
               if (this.battleUnits[this.idx][1] > 0) {
                  this.targetSlot = (byte)(this.idx + 10);
                  break;
               }
            }
            break;
         case 3:
            // Equipment can be changed mid-battle; its back key returns here.
            this.subState = 8;
            break;
         case 4:
            // step back to the previous living hero and refund the item it had picked
            this.tmpValue = this.selectedHero;
            switch(this.selectedHero) {
            case 1:
               if (this.heroStats[0][0] > 0 && this.heroStats[0][2] > 0) {
                  --this.selectedHero;
               }
               break;
            case 2:
               if (this.heroStats[1][0] > 0 && this.heroStats[1][2] > 0) {
                  --this.selectedHero;
               } else if (this.heroStats[0][0] > 0 && this.heroStats[0][2] > 0) {
                  this.selectedHero -= 2;
               }
               break;
            default:
               break;
            }

            // Refunds only when the chooser actually moved back and that hero's stored action was
            // an item id below 20, since setBattleSelection took one when it was chosen.
            if (this.tmpValue != this.selectedHero && this.battleSlots[this.selectedHero][1] >= 0 && this.battleSlots[this.selectedHero][1] < 20) {
               ++this.itemCounts[this.battleSlots[this.selectedHero][1]][0];
            }
            break;
         default:
            break;
         }
         break;
      case -2:
         // Down and up cycle the five commands with wraparound.
         ++this.commandCursor;
         if (this.commandCursor > 4) {
            this.commandCursor = 0;
         }
         break;
      case -1:
         --this.commandCursor;
         if (this.commandCursor < 0) {
            this.commandCursor = 4;
         }
         break;
      default:
         break;
      }

      this.keyCode = 8888;
   }

   public final void drawBattleItems(Graphics graphics) {
      this.drawBattleBackground(graphics);
      this.drawHeroStatusBar(graphics);
      this.drawItemPanel(graphics);
   }

   public final void drawBattleMagic(Graphics graphics) {
      this.drawBattleBackground(graphics);
      this.drawHeroStatusBar(graphics);
      this.drawMagicPanel(graphics);
   }

   public final void drawTargetSelect(Graphics graphics) {
      // the first hero's spells are summons and need no target
      if (this.savedHero == 0 && this.actionMode == 2) {
         // Spell columns 24-26 become summon items 17-19, aimed at the summon slot 2; savedHero
         // was set by drawMagicPanel.
         this.itemChoice = (byte)(this.itemChoice - 24 + 17);
         this.selectedHero = this.savedHero;
         this.setBattleSelection((byte)this.selectedHero, this.itemChoice, (byte)2);
         return;
      }

      this.drawBattleBackground(graphics);
      this.drawHeroStatusBar(graphics);

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.heroStats[this.idx][0] > 0) {
            switch(this.actionMode) {
            case 0:
            case 2:
               // Marker 1 rings the acting hero; marker 2 puts the cursor over the targeted enemy
               // and marker 3 over a targeted hero.
               this.drawUnitSprite(graphics, this.battleCoords[this.idx][0], this.battleCoords[this.idx][1], this.idx, 0, 0, this.idx == this.selectedHero ? 1 : 0);
               break;
            case 1:
               // While an item target is chosen the command bar follows the targeted hero;
               // savedHero restores the user on confirm or cancel.
               this.selectedHero = this.targetSlot;
               this.drawUnitSprite(graphics, this.battleCoords[this.idx][0], this.battleCoords[this.idx][1], this.idx, 0, 0, this.idx == this.targetSlot ? 3 : 0);
               break;
            default:
               break;
            }
         }
      }

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.battleUnits[this.idx][0] > 0 && this.battleUnits[this.idx][1] > 0) {
            switch(this.actionMode) {
            case 0:
            case 2:
               this.drawUnitSprite(graphics, this.battleCoords[this.idx + 3][0], this.battleCoords[this.idx + 3][1], this.battleUnits[this.idx][0], 0, 0, this.idx == this.targetSlot - 10 ? 2 : 0);
               break;
            case 1:
               this.drawUnitSprite(graphics, this.battleCoords[this.idx + 3][0], this.battleCoords[this.idx + 3][1], this.battleUnits[this.idx][0], 0, 0, 0);
               break;
            default:
               break;
            }
         }
      }

      switch(this.keyCode) {
      case -7:
         // Cancel returns to the command menu with the same chooser.
         if (this.actionMode == 1) {
            this.selectedHero = this.savedHero;
         }

         this.subState = 1;
         break;
      case -6:
      case 53:
         switch(this.actionMode) {
         case 0:
            // -1 records a plain attack.
            this.tmpValue = -1;
            break;
         case 1:
            // An item restores the user and falls through to store the chosen item.
            this.selectedHero = this.savedHero;
         case 2:
            this.tmpValue = this.itemChoice;
            break;
         default:
            break;
         }

         // Stores the action and moves to the next living hero, or starts the round.
         this.setBattleSelection((byte)this.selectedHero, (byte)this.tmpValue, this.targetSlot);
         break;
      case -2:
         // Down steps to the next occupied slot on the same side, skipping one empty slot; heroes
         // count if present, enemies if alive.
         switch(this.targetSlot) {
         case 0:
            if (this.heroStats[1][0] > 0) {
               ++this.targetSlot;
            } else if (this.heroStats[2][0] > 0) {
               this.targetSlot += 2;
            }
            break;
         case 1:
            if (this.heroStats[2][0] > 0) {
               ++this.targetSlot;
            }
            break;
         case 10:
            if (this.battleUnits[1][1] > 0) {
               ++this.targetSlot;
            } else if (this.battleUnits[2][1] > 0) {
               this.targetSlot += 2;
            }
            break;
         case 11:
            if (this.battleUnits[2][1] > 0) {
               ++this.targetSlot;
            }
            break;
         default:
            break;
         }
         break;
      case -1:
         switch(this.targetSlot) {
         case 1:
            if (this.heroStats[0][0] > 0) {
               --this.targetSlot;
            }
            break;
         case 2:
            if (this.heroStats[1][0] > 0) {
               --this.targetSlot;
            } else if (this.heroStats[0][0] > 0) {
               this.targetSlot -= 2;
            }
            break;
         case 11:
            if (this.battleUnits[0][1] > 0) {
               --this.targetSlot;
            }
            break;
         case 12:
            if (this.battleUnits[1][1] > 0) {
               --this.targetSlot;
            } else if (this.battleUnits[0][1] > 0) {
               this.targetSlot -= 2;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      this.keyCode = 8888;
   }

   // plays one frame of the current combatant's action; battleTurn advances once it finishes
   public final void playBattleTurn(Graphics graphics) {
      if (this.battleTurn >= this.battleCount) {
         // A local counter, as sortBattleOrder leaves idx past the heroes.
         for(int hero = 0; hero < 3; ++hero) {
            if (this.heroStats[hero][0] == 2) {
               this.heroStats[hero][0] = 1;
               this.sortBattleOrder(0);
            }
         }

         this.keyCode = 8888;
         this.battleTurn = 0;
         // subState 0 with battleStep already at 4 skips the curtain and goes straight to
         // choosing.
         this.subState = 0;
         this.selectedHero = 0;
         this.battleResult = this.checkBattleState();
         if (this.battleResult == 1 || this.battleResult == 2) {
            // A won or lost battle moves on to rewards.
            this.subState = 6;
         }

         return;
      }

      this.tmpValue = this.battleOrder[this.battleTurn];
      if (this.tmpValue < 3) {
         // For an enemy target this is the enemy slot; item and summon targets are heroes, which
         // makes it negative so the retarget below is skipped.
         this.subIdx = this.battleSlots[this.tmpValue][0] - 10;
         // Fallen heroes and heroes revived this round lose their action; the revived act normally
         // from the next round.
         if (this.heroStats[this.tmpValue][2] <= 0 || this.heroStats[this.tmpValue][0] == 2) {
            this.heroStats[this.tmpValue][0] = 1;
            ++this.battleTurn;
            return;
         }

         // Not while a death fade plays, so the fade keeps its original target.
         if (this.deathFade == 0 && this.subIdx >= 0) {
            // the chosen enemy is already dead: retarget the first living one
            if (this.battleUnits[this.subIdx][1] <= 0) {
               this.subIdx = -1;

               for(this.idx = 0; this.idx < 3; ++this.idx) {
                  if (this.battleUnits[this.idx][1] > 0) {
                     this.subIdx = this.idx;
                     this.battleSlots[this.tmpValue][0] = (byte)(this.subIdx + 10);
                     break;
                  }
               }
            }

            // No enemy left, so the action is dropped.
            if (this.subIdx == -1) {
               this.attackPhase = 0;
               ++this.battleTurn;
               return;
            }
         }
      } else {
         this.subIdx = -1;
         // A dead enemy's turn is skipped, except while a fade is playing for this turn.
         if (this.deathFade == 0 && this.battleUnits[this.tmpValue - 10][1] <= 0) {
            ++this.battleTurn;
            return;
         }
      }

      this.drawBattleBackground(graphics);
      this.drawHeroStatusBar(graphics);

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         // The actor and its target are left out here; each action phase draws them in position.
         if (this.heroStats[this.idx][0] > 0 && this.tmpValue != this.idx && this.targetUnit != this.idx) {
            this.drawUnitSprite(graphics, this.battleCoords[this.idx][0], this.battleCoords[this.idx][1], this.idx, 0, 0, 0);
         }
      }

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.battleUnits[this.idx][1] > 0 && this.idx != this.subIdx && this.tmpValue - 10 != this.idx) {
            this.drawUnitSprite(graphics, this.battleCoords[this.idx + 3][0], this.battleCoords[this.idx + 3][1], this.battleUnits[this.idx][0], 0, 0, 0);
         }
      }

      this.setGameFont(graphics);
      // Someone just fell: the fade plays frame by frame and drawDeathFade advances battleTurn
      // when it ends. For an enemy actor subIdx is -1, so the fallen hero is targetUnit.
      if (this.deathFade == 1) {
         this.drawDeathFade(this.tmpValue, this.subIdx == -1 ? this.targetUnit : this.subIdx, graphics);
         return;
      }

      if (this.tmpValue < 3) {
         ++this.attackPhase;
         this.selectedHero = (short)this.tmpValue;
         // plain attack
         if (this.battleSlots[this.tmpValue][1] == -1) {
            switch(this.attackPhase) {
            case 1:
               // Attack plus attack mastery / 20 of it, minus enemy defence, at least 1: hero 0 at
               // the start (attack 5, mastery 0) hitting enemy 3 (defence 2) deals 3.
               this.damage = (short)(this.heroStats[this.tmpValue][6] + this.heroStats[this.tmpValue][6] * this.heroStats[this.tmpValue][18] / 20 - this.battleUnits[this.subIdx][3]);
               if (this.damage <= 0) {
                  this.damage = 1;
               }

               this.drawUnitSprite(graphics, this.battleCoords[this.subIdx + 3][0], this.battleCoords[this.subIdx + 3][1], this.battleUnits[this.subIdx][0], 0, 0, 0);
               // Phases 1-4: the hero stands 30 px right of the enemy, the enemy recoils 7 px on
               // phase 2, the number rises 4 px a phase, and phase 4 applies the hit.
               this.drawUnitSprite(graphics, this.battleCoords[this.subIdx + 3][0] + 30, this.battleCoords[this.subIdx + 3][1], this.tmpValue, 1, 0, 0);
               break;
            case 2:
               this.drawUnitSprite(graphics, this.battleCoords[this.subIdx + 3][0] - 7, this.battleCoords[this.subIdx + 3][1], this.battleUnits[this.subIdx][0], 0, 0, 0);
               this.drawUnitSprite(graphics, this.battleCoords[this.subIdx + 3][0] + 30, this.battleCoords[this.subIdx + 3][1], this.tmpValue, 1, 0, 0);
               graphics.setColor(16711680);
               graphics.drawString(String.valueOf(this.damage), this.battleCoords[this.subIdx + 3][0] + 10, this.battleCoords[this.subIdx + 3][1] - 28, 20);
               break;
            case 3:
               this.drawUnitSprite(graphics, this.battleCoords[this.subIdx + 3][0], this.battleCoords[this.subIdx + 3][1], this.battleUnits[this.subIdx][0], 0, 0, 0);
               this.drawUnitSprite(graphics, this.battleCoords[this.tmpValue][0], this.battleCoords[this.tmpValue][1], this.tmpValue, 0, 0, 0);
               graphics.setColor(16711680);
               graphics.drawString(String.valueOf(this.damage), this.battleCoords[this.subIdx + 3][0] + 10, this.battleCoords[this.subIdx + 3][1] - 32, 20);
               break;
            case 4:
               this.drawUnitSprite(graphics, this.battleCoords[this.subIdx + 3][0], this.battleCoords[this.subIdx + 3][1], this.battleUnits[this.subIdx][0], 0, 0, 0);
               this.drawUnitSprite(graphics, this.battleCoords[this.tmpValue][0], this.battleCoords[this.tmpValue][1], this.tmpValue, 0, 0, 0);
               graphics.setColor(16711680);
               graphics.drawString(String.valueOf(this.damage), this.battleCoords[this.subIdx + 3][0] + 10, this.battleCoords[this.subIdx + 3][1] - 36, 20);
               // applyDamage subtracts the hit, counts attack mastery and either advances
               // battleTurn or starts the death fade.
               this.applyDamage(this.tmpValue, this.subIdx, -1);
               break;
            default:
               break;
            }
         }

         // item used on a hero
         if (this.battleSlots[this.tmpValue][1] >= 0 && this.battleSlots[this.tmpValue][1] <= 19) {
            // The user is drawn in casting frame 2 with a flashing dot on even phases.
            this.drawUnitSprite(graphics, this.battleCoords[this.tmpValue][0], this.battleCoords[this.tmpValue][1], this.tmpValue, 2, 0, 0);
            if (this.attackPhase % 2 == 0) {
               graphics.setColor(16777215);
               graphics.fillArc(this.battleCoords[this.tmpValue][0] - 8, this.battleCoords[this.tmpValue][1] - 20, 8, 8, 0, 360);
            }

            int targetX = this.battleCoords[this.battleSlots[this.tmpValue][0]][0] - 7;
            int targetY = this.battleCoords[this.battleSlots[this.tmpValue][0]][1] + 8;
            switch(this.attackPhase) {
            case 1:
               // The amount shown is the item's column-1 value; summon items 17-19 have 0, so no
               // number appears.
               this.damage = this.itemCounts[this.battleSlots[this.tmpValue][1]][1];
               this.drawBattleEffect(graphics, 1, targetX, targetY, 0, -1);
               break;
            case 2:
               this.drawBattleEffect(graphics, 1, targetX, targetY, 0, -1);
               this.drawBattleEffect(graphics, 2, targetX, targetY, 0, -1);
               break;
            case 3:
               this.drawBattleEffect(graphics, 1, targetX, targetY, 0, -1);
               this.drawBattleEffect(graphics, 2, targetX, targetY, 0, -1);
               this.drawBattleEffect(graphics, 3, targetX, targetY, 0, -1);
               break;
            case 4:
               this.drawBattleEffect(graphics, 2, targetX, targetY, 0, -1);
               this.drawBattleEffect(graphics, 3, targetX, targetY, 0, -1);
               this.drawBattleEffect(graphics, 4, targetX, targetY, 0, -1);
               break;
            case 5:
               this.drawBattleEffect(graphics, 3, targetX, targetY, 0, -1);
               this.drawBattleEffect(graphics, 4, targetX, targetY, 0, -1);
               this.drawBattleEffect(graphics, 5, targetX, targetY, 0, -1);
               break;
            case 6:
               this.drawBattleEffect(graphics, 4, targetX, targetY, 0, -1);
               this.drawBattleEffect(graphics, 5, targetX, targetY, 0, -1);
               break;
            case 7:
               this.drawBattleEffect(graphics, 5, targetX, targetY, 0, -1);
               break;
            default:
               break;
            }

            if (this.attackPhase > 4 && this.damage > 0) {
               graphics.setColor(16711935);
               graphics.drawString(String.valueOf(this.damage), this.battleCoords[this.battleSlots[this.tmpValue][0]][0] + 10, this.battleCoords[this.battleSlots[this.tmpValue][0]][1] - 32 - (this.attackPhase - 4 << 1), 20);
            }

            // Phase 7 applies the item, which also advances the turn.
            if (this.attackPhase >= 7) {
               this.applyDamage(this.tmpValue, this.battleSlots[this.tmpValue][0], this.battleSlots[this.tmpValue][1]);
            }
         }

         // attack spell
         if (this.battleSlots[this.tmpValue][1] >= 24) {
            if (this.attackPhase == 1) {
               // Spell power (columns 30-32) times 2 plus magic, then mastery level times that / 5
               // + 1 added, half the enemy's defence taken off, 8 if not positive. Hero 1 at the
               // start: 30 * 2 + 15 = 75, plus 1 is 76, against enemy 3 (defence 2) deals 75.
               this.damage = (short)(this.heroStats[this.tmpValue][this.battleSlots[this.tmpValue][1] + 6] * 2 + this.heroStats[this.tmpValue][9]);
               this.damage += this.itemCounts[46 + (this.tmpValue == 2 ? this.summonIndex + 2 : 1) * 3 + this.battleSlots[this.tmpValue][1] - 24][0] * this.damage / 5 + 1;
               this.damage -= this.battleUnits[this.subIdx][3] / 2;
               if (this.damage <= 0) {
                  this.damage = 8;
               }
            }

            this.drawUnitSprite(graphics, this.battleCoords[this.tmpValue][0], this.battleCoords[this.tmpValue][1], this.tmpValue, 2, 0, 0);
            if (this.attackPhase % 2 == 1) {
               graphics.setColor(16777215);
               graphics.fillArc(this.battleCoords[this.tmpValue][0] - 8, this.battleCoords[this.tmpValue][1] - 20, 8, 8, 0, 360);
            }

            // The number appears from phase 6; bolts play on phases 1-5, and the damage lands on
            // phase 8.
            this.idx = 6;
            if (this.attackPhase != 3 && this.attackPhase != 5) {
               this.drawUnitSprite(graphics, this.battleCoords[this.subIdx + 3][0], this.battleCoords[this.subIdx + 3][1], this.battleUnits[this.subIdx][0], 0, 0, 0);
            } else {
               this.drawUnitSprite(graphics, this.battleCoords[this.subIdx + 3][0] - 7, this.battleCoords[this.subIdx + 3][1], this.battleUnits[this.subIdx][0], 0, 0, 0);
            }

            if (this.attackPhase >= this.idx) {
               graphics.setColor(16711680);
               graphics.drawString(String.valueOf(this.damage), this.battleCoords[this.subIdx + 3][0] + 10, this.battleCoords[this.subIdx + 3][1] - 32 - (this.attackPhase - (this.idx - 1) << 1), 20);
            }

            // Only hero 1 and the summon slot draw bolts; hero 0's spells are turned into summon
            // items before reaching here.
            if (this.attackPhase < this.idx && (this.tmpValue == 1 || this.tmpValue == 2)) {
               this.drawBattleEffect(graphics, this.attackPhase, this.battleCoords[this.subIdx + 3][0], this.battleCoords[this.subIdx + 3][1], 1, this.battleSlots[this.tmpValue][1] - 24);
            }

            if (this.attackPhase >= this.idx + 2) {
               this.applyDamage(this.tmpValue, this.subIdx, this.battleSlots[this.tmpValue][1]);
               return;
            }
         }
      } else {
         // enemy turn: attack a random living hero
         this.tmpValue -= 10;
         ++this.attackPhase;
         switch(this.attackPhase) {
         case 1:
            // Counts heroes that are present and alive.
            this.tmpInt = 0;

            for(this.idx = 0; this.idx < 3; ++this.idx) {
               if (this.heroStats[this.idx][0] > 0 && this.heroStats[this.idx][2] > 0) {
                  ++this.tmpInt;
               }
            }

            if (this.tmpInt == 0) {
               this.targetUnit = -1;
               this.attackPhase = 0;
               ++this.battleTurn;
               return;
            }

            this.idx = 0;
            // Picks the n-th living hero: with heroes 0 and 1 alive and a roll of 1, the loop
            // stops past index 1 and targetUnit becomes 1.
            this.tmpInt = Math.abs(rng.nextInt()) % this.tmpInt;
            this.targetUnit = -1;

            while(this.targetUnit < this.tmpInt) {
               if (this.heroStats[this.idx][0] > 0 && this.heroStats[this.idx][2] > 0) {
                  ++this.targetUnit;
               }

               ++this.idx;
            }

            this.targetUnit = (byte)(this.idx - 1);
            // Enemy attack minus defence plus defence mastery / 20 of it, never below the enemy's
            // minimum damage: enemy 3 (attack 5, minimum 1) against hero 0 (defence 3) deals 2.
            this.damage = (short)(this.battleUnits[this.tmpValue][2] - (this.heroStats[this.targetUnit][7] + this.heroStats[this.targetUnit][7] * this.heroStats[this.targetUnit][19] / 20));
            if (this.damage <= this.enemyStats[this.battleUnits[this.tmpValue][0]][9]) {
               this.damage = this.enemyStats[this.battleUnits[this.tmpValue][0]][9];
            }

            // The status bar shows the attacked hero.
            this.selectedHero = this.targetUnit;
            this.drawUnitSprite(graphics, this.battleCoords[this.targetUnit][0], this.battleCoords[this.targetUnit][1], this.targetUnit, 0, 0, 0);
            // Phases 1-4 mirror the hero attack: the enemy stands 30 px left of the hero, the hero
            // is knocked 7 px on phase 2, and the hit is applied on phase 4.
            this.drawUnitSprite(graphics, this.battleCoords[this.targetUnit][0] - 30, this.battleCoords[this.targetUnit][1], this.battleUnits[this.tmpValue][0], 1, 0, 0);
            return;
         case 2:
            this.drawUnitSprite(graphics, this.battleCoords[this.targetUnit][0] + 7, this.battleCoords[this.targetUnit][1], this.targetUnit, 0, 0, 0);
            this.drawUnitSprite(graphics, this.battleCoords[this.targetUnit][0] - 30, this.battleCoords[this.targetUnit][1], this.battleUnits[this.tmpValue][0], 1, 0, 0);
            graphics.setColor(16711680);
            graphics.drawString(String.valueOf(this.damage), this.battleCoords[this.targetUnit][0] + 7, this.battleCoords[this.targetUnit][1] - 30, 20);
            return;
         case 3:
            this.drawUnitSprite(graphics, this.battleCoords[this.targetUnit][0], this.battleCoords[this.targetUnit][1], this.targetUnit, 0, 0, 0);
            this.drawUnitSprite(graphics, this.battleCoords[this.tmpValue + 3][0], this.battleCoords[this.tmpValue + 3][1], this.battleUnits[this.tmpValue][0], 0, 0, 0);
            graphics.setColor(16711680);
            graphics.drawString(String.valueOf(this.damage), this.battleCoords[this.targetUnit][0] + 7, this.battleCoords[this.targetUnit][1] - 34, 20);
            return;
         case 4:
            this.drawUnitSprite(graphics, this.battleCoords[this.targetUnit][0], this.battleCoords[this.targetUnit][1], this.targetUnit, 0, 0, 0);
            this.drawUnitSprite(graphics, this.battleCoords[this.tmpValue + 3][0], this.battleCoords[this.tmpValue + 3][1], this.battleUnits[this.tmpValue][0], 0, 0, 0);
            graphics.setColor(16711680);
            graphics.drawString(String.valueOf(this.damage), this.battleCoords[this.targetUnit][0] + 7, this.battleCoords[this.targetUnit][1] - 38, 20);
            // applyDamage then advances the turn, grants a repeat turn or starts a death fade.
            this.applyDamage(this.tmpValue, this.targetUnit, -2);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Counts one use toward a mastery and reports a level-up in a message. kind -1 counts attacks
    * (35 raise column 18), -2 blows taken (50 raise column 19), 0-2 spell casts (10 raise the
    * level in itemCounts row 46 + character * 3 + kind).
    */
   public final void addMasteryExp(int hero, int kind) {
      String skill = "";
      switch(kind) {
      case -2:
         if (++this.heroStats[hero][17] >= 50) {
            ++this.heroStats[hero][19];
            this.heroStats[hero][17] = 0;
            skill = "防御";
         }
         break;
      case -1:
         if (++this.heroStats[hero][16] >= 35) {
            ++this.heroStats[hero][18];
            this.heroStats[hero][16] = 0;
            skill = "攻击";
         }
         break;
      case 0:
      case 1:
      case 2:
         if (hero == 2) {
            // The summon slot counts under its own character, 2 + summonIndex.
            hero = 2 + this.summonIndex;
         }

         if (++this.itemCounts[46 + hero * 3 + kind][1] >= 10) {
            ++this.itemCounts[46 + hero * 3 + kind][0];
            this.itemCounts[46 + hero * 3 + kind][1] = 0;
            skill = this.spellNames[hero][kind << 1];
         }
         break;
      default:
         break;
      }

      if (!skill.equals("")) {
         this.showMessage(skill + "熟练度上升", -1);
      }

   }

   // action -2: enemy hits a hero, -1: hero attack, 0-19: item, 24+: spell
   public final void applyDamage(int actor, int target, int action) {
      // Hero actions (-1 and up) hurt enemies or heal heroes; the else branch is an enemy hitting
      // hero target.
      if (action >= -1) {
         if (action == -1) {
            this.battleUnits[target][1] -= this.damage;
            this.addMasteryExp(actor, -1);
         }

         if (action >= 24) {
            // Only hero 1 and the summon deal spell damage; MP is paid and mastery counted for any
            // caster.
            switch(actor) {
            case 1:
            case 2:
               this.battleUnits[target][1] -= this.damage;
               break;
            default:
               break;
            }

            // Cost comes from columns 27-29, action + 3.
            this.heroStats[actor][3] -= this.heroStats[actor][action + 3];
            this.addMasteryExp(actor, action - 24);
         }

         if (action >= 0 && action <= 19) {
            // tmpLen marks a revive: a target that was at 0 HP or absent and has HP after the item
            // gets presence 2, so it sits out the rest of this round.
            this.tmpLen = 0;
            if (this.heroStats[target][2] == 0 || this.heroStats[target][0] == 0) {
               this.tmpLen = 1;
            }

            this.applyItemBonus((byte)action, (byte)target);
            if (this.heroStats[target][2] > 0 && this.tmpLen == 1) {
               this.heroStats[target][0] = 2;
            }
         }

         // Items never reach this kill check, as target is a hero index for them. A kill holds
         // battleTurn so the death fade in drawDeathFade can advance it.
         if (this.battleUnits[target][1] <= 0 && (action < 0 || action > 19)) {
            this.battleUnits[target][1] = 0;
            this.deathFade = 1;
         } else {
            ++this.battleTurn;
         }
      } else {
         // Enemy blow: HP stops at 0, and a fallen hero starts the death fade.
         this.heroStats[target][2] -= this.damage;
         if (this.heroStats[target][2] <= 0) {
            this.heroStats[target][2] = 0;
            this.deathFade = 1;
         } else {
            // the enemy may get another turn
            if (!rollChance(this.enemyStats[this.battleUnits[actor][0]][10])) {
               ++this.battleTurn;
            }

            this.targetUnit = -1;
         }

         // Defence mastery counts every blow taken, including the one that fells the hero.
         this.addMasteryExp(target, -2);
      }

      // The next action starts its animation from phase 0.
      this.attackPhase = 0;
   }

   // fades out a defeated unit
   public final void drawDeathFade(int actor, int target, Graphics graphics) {
      if (actor < 3) {
         // A hero's kill: the hero stands at its spot and the enemy at coordinate row target + 3
         // is drawn with marker -2.
         this.drawUnitSprite(graphics, this.battleCoords[actor][0], this.battleCoords[actor][1], this.tmpValue, 0, 0, 0);
         target += 3;
         this.drawUnitSprite(graphics, this.battleCoords[target][0], this.battleCoords[target][1], this.battleUnits[target - 3][0], 0, 0, -2);
      } else {
         // An enemy's kill: enemy slot 10-12 maps to coordinate row 3-5, and target is the fallen
         // hero.
         int slot = actor - 10 + 3;
         this.drawUnitSprite(graphics, this.battleCoords[slot][0], this.battleCoords[slot][1], this.battleUnits[slot - 3][0], 0, 0, 0);
         this.drawUnitSprite(graphics, this.battleCoords[target][0], this.battleCoords[target][1], target, 0, 0, -2);
      }

      ++this.attackPhase;
      // Clip widths shrink by a quarter each frame, so the fade runs for phases 0-3, then
      // battleTurn moves on.
      if (this.attackPhase > 3) {
         this.deathFade = 0;
         this.attackPhase = 0;
         ++this.battleTurn;
         this.targetUnit = -1;
      }

   }

   /**
    * Draws frame 1-6 of an effect near x, y: kind 0 is the item glow of growing rings and a
    * six-pointed star, kind 1 falling bolts tinted by element with red rings where they land,
    * kinds 2 and 3 red and white arc shapes.
    */
   public final void drawBattleEffect(Graphics graphics, int frame, int x, int y, int kind, int element) {
      if (kind == 0) {
         x += 6;
         y -= 40;
         switch(frame) {
         case 1:
            graphics.setColor(11772122);
            graphics.drawArc(x + 12, y + 12, 14, 14, 0, 360);
            break;
         case 2:
            graphics.setColor(11772122);
            graphics.drawArc(x + 12, y + 12, 14, 14, 0, 360);
            graphics.setColor(13945835);
            graphics.drawArc(x + 6, y + 6, 26, 26, 0, 360);
            break;
         case 3:
            graphics.setColor(13945835);
            graphics.drawArc(x + 6, y + 6, 26, 26, 0, 360);
            graphics.setColor(16777215);
            graphics.drawArc(x, y, 38, 38, 0, 360);
            break;
         case 4:
            graphics.setColor(16777215);
            graphics.drawArc(x, y, 38, 38, 0, 360);
            graphics.setColor(13945835);
            graphics.drawLine(x + 19, y, x + 2, y + 29);
            graphics.drawLine(x + 2, y + 29, x + 36, y + 29);
            graphics.drawLine(x + 36, y + 29, x + 19, y);
            graphics.drawLine(x + 19, y + 38, x + 2, y + 10);
            graphics.drawLine(x + 2, y + 10, x + 36, y + 10);
            graphics.drawLine(x + 36, y + 10, x + 19, y + 38);
            break;
         case 5:
            graphics.setColor(13945835);
            graphics.drawLine(x + 19, y, x + 2, y + 29);
            graphics.drawLine(x + 2, y + 29, x + 36, y + 29);
            graphics.drawLine(x + 36, y + 29, x + 19, y);
            graphics.drawLine(x + 19, y + 38, x + 2, y + 10);
            graphics.drawLine(x + 2, y + 10, x + 36, y + 10);
            graphics.drawLine(x + 36, y + 10, x + 19, y + 38);
            break;
         default:
            break;
         }
      } else if (kind == 1) {
         y -= 60;
         switch(frame) {
         case 1:
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x + 20, y + 10, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 20, y + 5, 4, 23, 0, 360);
            break;
         case 2:
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x + 20, y + 25, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 21, y + 20, 4, 23, 0, 360);
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x, y + 8, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 1, y + 3, 4, 23, 0, 360);
            break;
         case 3:
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x + 20, y + 40, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 21, y + 35, 4, 23, 0, 360);
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x, y + 23, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 1, y + 18, 4, 23, 0, 360);
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x + 10, y + 5, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 11, y, 4, 23, 0, 360);
            graphics.setColor(255, 0, 0);
            graphics.drawArc(x + 19, y + 57, 8, 8, 0, 360);
            break;
         case 4:
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x, y + 38, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 1, y + 33, 4, 23, 0, 360);
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x + 10, y + 20, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 11, y + 15, 4, 23, 0, 360);
            graphics.setColor(255, 0, 0);
            graphics.drawArc(x - 1, y + 55, 8, 8, 0, 360);
            graphics.drawArc(x + 19, y + 57, 8, 8, 0, 360);
            graphics.drawArc(x + 15, y + 53, 16, 16, 0, 360);
            break;
         case 5:
            graphics.setColor(this.elementColors[element]);
            graphics.fillArc(x + 10, y + 35, 6, 21, 0, 360);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(x + 11, y + 30, 4, 23, 0, 360);
            graphics.setColor(255, 0, 0);
            graphics.drawArc(x + 9, y + 50, 8, 8, 0, 360);
            graphics.drawArc(x - 1, y + 55, 8, 8, 0, 360);
            graphics.drawArc(x - 5, y + 51, 16, 16, 0, 360);
            break;
         case 6:
            graphics.setColor(255, 0, 0);
            graphics.drawArc(x + 5, y + 46, 16, 16, 0, 360);
            graphics.drawArc(x + 9, y + 50, 8, 8, 0, 360);
            break;
         default:
            break;
         }
      } else if (kind == 2) {
         switch(frame) {
         case 1:
            y -= 4;
            graphics.setColor(255, 0, 0);
            graphics.drawArc(x + 1, y - 34, 10, 35, 260, 190);
            graphics.drawArc(x + 1, y - 35, 9, 35, 260, 190);
            graphics.drawArc(x, y - 35, 9, 34, 260, 190);
            graphics.setColor(118, 0, 0);
            graphics.drawArc(x, y - 34, 8, 32, 240, 190);
            graphics.drawArc(x, y - 34, 7, 31, 240, 190);
            graphics.drawArc(x, y - 34, 7, 30, 240, 190);
            graphics.drawArc(x, y - 34, 7, 29, 240, 190);
            break;
         case 2:
            graphics.setColor(255, 0, 0);
            graphics.drawLine(x, y - 21, x, y - 3);
            graphics.drawLine(x + 1, y - 25, x + 1, y);
            graphics.drawLine(x + 2, y - 21, x + 2, y - 3);
            graphics.fillArc(x, y - 24, 3, 24, 0, 360);
            graphics.setColor(118, 0, 0);
            graphics.drawLine(x + 1, y - 21, x + 1, y - 4);
            break;
         default:
            break;
         }
      } else if (kind == 3) {
         graphics.setColor(16777215);
         switch(frame) {
         case 1:
            graphics.drawArc(x + 19, y - 13, 7, 7, 0, 360);
            break;
         case 2:
            graphics.drawArc(x + 16, y - 16, 14, 14, 0, 360);
            graphics.drawArc(x + 7, y - 16, 7, 7, 0, 360);
            break;
         case 3:
            graphics.drawArc(x + 4, y - 19, 14, 14, 0, 360);
            graphics.drawArc(x + 25, y - 19, 7, 7, 0, 360);
            break;
         case 4:
            graphics.drawArc(x + 22, y - 22, 14, 14, 0, 360);
            break;
         default:
            break;
         }
      }

   }

   // 0: battle goes on, 1: all enemies dead, 2: all heroes dead
   public final byte checkBattleState() {
      // Heroes are checked first, so with both sides down the result is a loss.
      this.tmpInt = -1;

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.heroStats[this.idx][0] > 0 && this.heroStats[this.idx][2] > 0) {
            this.tmpInt = this.idx;
            break;
         }
      }

      if (this.tmpInt == -1) {
         return 2;
      }

      this.tmpInt = -1;

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.battleUnits[this.idx][1] > 0) {
            this.tmpInt = this.idx;
            break;
         }
      }

      if (this.tmpInt == -1) {
         return 1;
      }

      return 0;
   }

   // chance given in tenths of a percent
   public static final boolean rollChance(int chance) {
      // The remainder lies in -999..999, so its absolute value is below chance in about chance of
      // 1000 cases: 250 succeeds about a quarter of the time.
      return Math.abs(rng.nextInt() % 1000) < chance;
   }

   /**
    * Builds the victory or defeat message: on a win experience is summed over the enemies, each
    * enemy may drop one item, and every living present character gets the full sum and at most one
    * level. subState 7 then waits for the message.
    */
   public final void finishBattle() {
      String result = "";
      switch(this.battleResult) {
      case 1:
         String summary = result + "战斗获胜！";
         this.tmpValue = 0;

         for(this.idx = 0; this.idx < 3; ++this.idx) {
            if (this.battleUnits[this.idx][0] > 0) {
               // Two of enemy 3 give 4 experience.
               this.tmpValue += this.enemyStats[this.battleUnits[this.idx][0]][4];
               // The second drop is rolled only when the first fails: enemy 3 gives item 0 at 25%,
               // otherwise item 4 at 35%.
               if (rollChance(this.enemyStats[this.battleUnits[this.idx][0]][6])) {
                  summary = summary + "获得" + this.itemNames[this.enemyStats[this.battleUnits[this.idx][0]][5]][0] + "，";
                  ++this.itemCounts[this.enemyStats[this.battleUnits[this.idx][0]][5]][0];
               } else if (rollChance(this.enemyStats[this.battleUnits[this.idx][0]][8])) {
                  summary = summary + "获得" + this.itemNames[this.enemyStats[this.battleUnits[this.idx][0]][7]][0] + "，";
                  ++this.itemCounts[this.enemyStats[this.battleUnits[this.idx][0]][7]][0];
               }
            }
         }

         result = summary + "得到" + this.tmpValue + "点经验值！";

         for(this.idx = 0; this.idx < 3; ++this.idx) {
            // Every living present character receives the whole amount; it is not split.
            if (this.heroStats[this.idx][0] > 0 && this.heroStats[this.idx][2] > 0) {
               // Revived state 2 becomes plain present.
               this.heroStats[this.idx][0] = 1;
               this.heroExp[this.idx] += this.tmpValue;
               if (this.heroStats[this.idx][1] < 50) {
                  if (this.idx == 2) {
                     // Stat changes below already land in the summon's summonStats row through the
                     // shared array; only the experience counter needs copying back.
                     this.summonExp[this.summonIndex] = this.heroExp[2];
                  }

                  // Hero 0 at level 1 needs 30 in total; there is one check per battle, so at most
                  // one level per win.
                  if (this.heroExp[this.idx] >= this.expTable[this.heroStats[this.idx][1] - 1]) {
                     ++this.heroStats[this.idx][1];

                     // Columns 10-15 are added to 4-9: hero 0's first level-up gives +3 max HP, +1
                     // max MP, +2 attack, +2 defence, +1 agility and +1 magic, then HP and MP
                     // refill.
                     for(this.subIdx = 4; this.subIdx < 10; ++this.subIdx) {
                        this.heroStats[this.idx][this.subIdx] += this.heroStats[this.idx][this.subIdx + 6];
                     }

                     this.heroStats[this.idx][2] = this.heroStats[this.idx][4];
                     this.heroStats[this.idx][3] = this.heroStats[this.idx][5];
                     this.subIdx = this.idx;
                     if (this.idx == 2) {
                        this.subIdx = 2 + this.summonIndex;
                     }

                     result = result + this.heroNames[this.subIdx] + "等级上升至" + this.heroStats[this.idx][1] + "级！";
                     // a new spell is learned at levels 5, 15 and 25
                     if (this.heroStats[this.idx][1] % 10 == 5 && this.heroStats[this.idx][1] <= 25 && this.idx != 0 && this.subIdx != 2) {
                        // Level 5 sets column 24, 15 column 25, 25 column 26; hero 0 and the first
                        // summon (character 2) are excluded, the latter having no spell names.
                        this.heroStats[this.idx][24 + this.heroStats[this.idx][1] / 10] = 1;
                        result = result + this.heroNames[this.subIdx] + "学会" + this.spellNames[this.subIdx][this.heroStats[this.idx][1] / 10 << 1] + "！";
                     }
                  }
               }
            }
         }
         break;
      case 2:
         result = result + "一切都结束了。";
         break;
      default:
         break;
      }

      this.subState = 7;
      this.showMessage(result, -1);
   }

   /**
    * Shows the final field under a dark gradient until the result message closes, then returns to
    * the map on a win or to the title menu on a loss.
    */
   public final void drawBattleEnd(Graphics graphics) {
      this.drawBattleBackground(graphics);
      this.drawHeroStatusBar(graphics);

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.heroStats[this.idx][0] > 0) {
            this.drawUnitSprite(graphics, this.battleCoords[this.idx][0], this.battleCoords[this.idx][1], this.idx, 0, 0, this.idx == this.selectedHero ? 1 : 0);
         }
      }

      for(this.idx = 0; this.idx < 3; ++this.idx) {
         if (this.battleUnits[this.idx][1] > 0) {
            this.drawUnitSprite(graphics, this.battleCoords[this.idx + 3][0], this.battleCoords[this.idx + 3][1], this.battleUnits[this.idx][0], 0, 0, 0);
         }
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);

      // One line every 2 px, grey level equal to y, from 0 at the top to 126 at the bottom.
      for(this.idx = 0; this.idx < screenHeight >> 1; ++this.idx) {
         graphics.setColor(this.idx << 1, this.idx << 1, this.idx << 1);
         graphics.drawLine(0, this.idx << 1, screenWidth, this.idx << 1);
      }

      if (!this.messageOpen) {
         switch(this.battleResult) {
         case 1:
            this.screenState = 2;
            this.subState = 0;
            return;
         case 2:
            this.releaseMapData();
            this.screenState = 1;
            this.subState = 0;
            // A loss also stops any running event.
            this.eventRunning = false;
            break;
         default:
            break;
         }
      }

   }

   // stores the hero's chosen action and moves on to the next living hero
   public final void setBattleSelection(byte hero, byte action, byte target) {
      // hero -1 records nothing and only looks for the first chooser.
      if (hero >= 0) {
         this.subState = 1;
         this.battleSlots[hero][0] = target;
         this.battleSlots[hero][1] = action;
      } else {
         hero = -1;
      }

      byte next;
      // Skips heroes that are absent or at 0 HP.
      for(next = (byte)(hero + 1); next < 3 && (this.heroStats[next][0] <= 0 || this.heroStats[next][2] <= 0); ++next) {
      }

      this.selectedHero = next;
      // Nobody left to choose: the round starts from the first entry of battleOrder with all
      // animation state cleared.
      if (this.selectedHero >= 3) {
         this.selectedHero = 0;
         this.subState = 5;
         this.battleTurn = 0;
         this.attackPhase = 0;
         this.targetUnit = -1;
         this.deathFade = 0;
      }

      // The item leaves the bag at choice time; drawBattleField's cancel gives it back.
      if (action >= 0 && action < 20) {
         --this.itemCounts[action][0];
      }

   }

   /**
    * Bottom bar with selectedHero's face, HP over max HP and MP over max MP; the summon slot uses
    * face column 11.
    */
   public final void drawHeroStatusBar(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      this.setGameFont(graphics);
      graphics.setClip(2, 109, 16, 16);
      graphics.drawImage(this.portraitImage, 2 - (this.selectedHero == 2 ? 11 : this.selectedHero) * 16, 109, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16776960);
      graphics.drawRoundRect(1, 108, 18, 18, 8, 8);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      directGraphics.setARGBColor(-527419843);
      graphics.fillRect(22, 109, 104, 18);
      graphics.setColor(16776960);
      graphics.drawRoundRect(21, 108, 105, 18, 8, 8);
      graphics.setColor(16777215);
      graphics.drawString(String.valueOf(this.heroStats[this.selectedHero][2]) + "/" + String.valueOf(this.heroStats[this.selectedHero][4]), 23, 111, 20);
      graphics.drawString(String.valueOf(this.heroStats[this.selectedHero][3]) + "/" + String.valueOf(this.heroStats[this.selectedHero][5]), 85, 111, 20);
   }

   /**
    * Draws the whole battle background from battleTiles at 16 px per tile, with no scrolling.
    */
   public final void drawBattleBackground(Graphics graphics) {
      this.drawX0 = 0;
      this.drawY0 = 0;

      for(this.tileLoopY = 0; this.tileLoopY < this.battleHeight; ++this.tileLoopY) {
         for(this.tileLoopX = 0; this.tileLoopX < this.battleWidth; ++this.tileLoopX) {
            graphics.setClip(this.drawX0, this.drawY0, 16, 16);
            this.tileIndexY = this.battleTiles[this.tileLoopX][this.tileLoopY] / this.tilesPerRow;
            this.tileIndexX = this.battleTiles[this.tileLoopX][this.tileLoopY] - this.tileIndexY * this.tilesPerRow;
            graphics.drawImage(this.tileImage, this.drawX0 - (this.tileIndexX << 4), this.drawY0 - (this.tileIndexY << 4), 20);
            this.drawX0 += 16;
         }

         this.drawX0 = 0;
         this.drawY0 += 16;
      }

   }

   // unit 0-2 is a hero, larger values are enemy ids; marker -1/-2 draw a dead or dying unit
   public final void drawUnitSprite(Graphics graphics, int x, int y, int unit, int frame, int style, int marker) {
      int frameWidth;
      int height;
      // Hero strips hold five frames across and enemy images two, so for an enemy frame 0 or 1
      // picks the half.
      if (unit < 3) {
         frameWidth = this.spriteImages[frame].getWidth() / 5;
         height = this.spriteImages[frame].getHeight();
      } else {
         frameWidth = this.spriteImages[unit].getWidth() >> 1;
         height = this.spriteImages[unit].getHeight();
      }

      // Enemy 6's shadow sits 7 px lower.
      if (unit == 6) {
         this.drawUnitMarker(graphics, x, y + 12, unit, style, marker, frameWidth);
      } else {
         this.drawUnitMarker(graphics, x, y + 5, unit, style, marker, frameWidth);
      }

      if (marker == -2) {
         // During the death fade the visible width loses a quarter per attackPhase: 3/4, 1/2, 1/4,
         // then nothing.
         graphics.setClip(x, y - height, frameWidth / 4 * (3 - this.attackPhase), height);
      } else {
         graphics.setClip(x, y - height, frameWidth, height);
      }

      if (unit < 3) {
         // A hero at 0 HP is drawn as fallenImage unless the death fade (-1 or -2) is playing.
         if (this.heroStats[unit][2] <= 0 && marker != -1 && marker != -2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.fallenImage, x + 6, y - 3, 36);
         } else if (unit < 2) {
            graphics.drawImage(this.spriteImages[frame], x - unit * frameWidth, y, 36);
         } else {
            // The summon slot draws column 2 + summonIndex, so summon 1 uses the fourth frame
            // column.
            graphics.drawImage(this.spriteImages[frame], x - (unit + this.summonIndex) * frameWidth, y, 36);
         }
      } else {
         graphics.drawImage(this.spriteImages[unit], x - frame * frameWidth, y, 36);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   // draws the unit's shadow plus the selection ring (marker 1) or the cursor (marker > 1)
   public final void drawUnitMarker(Graphics graphics, int x, int y, int unit, int style, int marker, int width) {
      if (marker == -2) {
         if (unit < 3) {
            // The fade clips the shadow by the same shrinking width as the sprite.
            graphics.setClip(x + width - 22, y - 12, 5 * (3 - this.attackPhase), 10);
         } else if (unit <= 10) {
            graphics.setClip(x, y - 8, (width - 2) / 4 * (3 - this.attackPhase), 7);
         } else {
            graphics.setClip(x, y - 8, (width - 8) / 4 * (3 - this.attackPhase), 7);
         }
      } else {
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      graphics.setColor(0);
      if (unit < 3) {
         graphics.fillArc(x + width - 22, y - 12, 20, 10, 0, 360);
      } else if (unit <= 10) {
         graphics.fillArc(x, y - 8, width - 2, 7, 0, 360);
      } else {
         graphics.fillArc(x, y - 8, width - 8, 7, 0, 360);
      }

      // Every unit but 0 shifts the ring 2 px left.
      if (unit > 0) {
         x -= 2;
      }

      if (marker == 1) {
         graphics.setColor(-1862271232);
         // The ring is drawn at two pulse sizes 2 px apart, and the pulse advances on each call.
         graphics.drawArc(x + 9 - this.effectFrame, y - 10 - this.effectFrame, width - 10 + this.effectFrame * 2, 6 + this.effectFrame * 2, 0, 360);
         this.effectFrame = (byte)((this.effectFrame + 2) % 8);
         graphics.drawArc(x + 9 - this.effectFrame, y - 10 - this.effectFrame, width - 10 + this.effectFrame * 2, 6 + this.effectFrame * 2, 0, 360);
      }

      if (unit > 0) {
         x += 2;
      }

      if (marker > 1) {
         // The cursor floats 12 px above the sprite's height; enemy 6 adds 6 px.
         byte spriteHeight = (byte)(unit >= 3 ? this.spriteImages[unit].getHeight() : this.spriteImages[0].getHeight());
         if (unit == 6) {
            spriteHeight += 6;
         }

         graphics.setClip(x + (width >> 1) - 2, y - 12 - spriteHeight, 8, 8);
         graphics.drawImage(this.pointerImage, x + (width >> 1) - this.pointerFrame * 8 - 2, y - 12 - spriteHeight, 20);
         // The cursor sheet has four 8 px frames; pointerFrame is shared with the message box icon.
         this.pointerFrame = (byte)((this.pointerFrame + 1) % 4);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

   }

   /**
    * Draws the five command labels with the entry at commandCursor highlighted; drawBattleField
    * reads the keys.
    */
   public final void drawBattleCommandMenu(Graphics graphics, int x, int y, boolean visible) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.drawRect(x, y, 35, 77);
      directGraphics.setARGBColor(-1608045415);
      graphics.fillRect(x + 1, y + 1, 36, 80);
      this.setGameFont(graphics);
      String[] labels = new String[]{"攻击", "物品", "魔法", "装备", "取消"};

      for(this.idx = 0; this.idx < 5; ++this.idx) {
         graphics.setColor(16777215);
         if (this.commandCursor == this.idx) {
            graphics.setColor(16776960);
         }

         graphics.drawString(labels[this.idx], x + 6, y + 4 + 15 * this.idx, 20);
      }

   }

   // mode 0: event triggered by talking, 1: by stepping on it
   public final byte findMapEvent(int x, int y, int mode) {
      byte found = -1;

      for(this.idx = 0; this.idx < this.eventCount; ++this.idx) {
         // The loop does not stop at a match, so the last enabled event on the tile wins.
         if (this.mapEvents[this.idx] != null && this.mapEvents[this.idx].mapX == x && this.mapEvents[this.idx].mapY == y && this.mapEvents[this.idx].eventType == mode && this.mapEvents[this.idx].isEnabled(this)) {
            found = (byte)this.idx;
         }
      }

      return found;
   }

   /**
    * Inside the map only cells whose walk byte is 0 are passable; anything outside is blocked.
    */
   public final boolean isWalkable(int x, int y) {
      if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight) {
         return this.walkGrid[x][y] == 0;
      }

      return false;
   }

   /**
    * Places the player relative to the drawn range: player x 5 with viewStartX 1 lands at (5 - 1 -
    * 1) * 16 = 48 px; the sprite is 30 px tall and raised 14 px so it overlaps the tile above.
    */
   public final void drawPlayer(Graphics graphics) {
      this.drawX = this.playerX - this.viewStartX - 1 << 4;
      this.drawY = (this.playerY - this.viewStartY - 1 << 4) - 14;
      // The step offset moves the sprite only when the view is not scrolling.
      if (this.getMoveMode() == 0) {
         this.drawX += this.moveOffsetX;
      }

      if (this.getMoveMode() == 2) {
         this.drawY += this.moveOffsetY;
      }

      graphics.setClip(this.drawX, this.drawY, 16, 30);
      // each direction has three 16 pixel frames
      this.frameOffset = (this.moveDir - 1) * 16 * 3;
      switch(this.moveState) {
      case 1:
         graphics.drawImage(this.playerImage, this.drawX - this.frameOffset, this.drawY, 20);
         return;
      case 2:
         // Walk cycle over a step: frames 0, 1, 0, 2 of the facing direction.
         switch(this.moveStep) {
         case 0:
            graphics.drawImage(this.playerImage, this.drawX - this.frameOffset, this.drawY, 20);
            return;
         case 1:
            graphics.drawImage(this.playerImage, this.drawX - this.frameOffset - 16, this.drawY, 20);
            return;
         case 2:
            graphics.drawImage(this.playerImage, this.drawX - this.frameOffset, this.drawY, 20);
            return;
         case 3:
            graphics.drawImage(this.playerImage, this.drawX - this.frameOffset - 32, this.drawY, 20);
            return;
         default:
            return;
         }
      default:
         break;
      }

   }

   /**
    * Drops the map grids, enemy images 3-12 and events so the next map has memory; the hero strips
    * and tile sheet stay.
    */
   public final void releaseMapData() {
      this.mapTiles = null;
      this.walkGrid = null;
      this.eventGrid = null;
      this.drawX0 = 0;
      this.drawY0 = 0;

      for(this.idx = 3; this.idx < 13; ++this.idx) {
         this.spriteImages[this.idx] = null;
      }

      this.mapEvents = null;
      System.gc();
   }

   // the first call only schedules the loading screen; the second call does the actual loading
   public final void loadMap(int id) {
      // First call: sets screenState 2 and subState 3, so drawWorldMap shows the map title next
      // frame and calls loadMap again on the frame after, with loadingFlag 1.
      if (this.loadingFlag == 0) {
         this.releaseMapData();
         this.mapId = id;
         this.screenState = 2;
         this.subState = 3;
         this.loadingFlag = 1;
         System.gc();
         return;
      }

      try {
         String mapFile;
         // Map 1 reads entry map01.dat and map 12 reads map12.dat; maps 1-5 come from pack d.1,
         // 6-10 from d.2, 11-14 from d.3, higher ids from d.4.
         if (id < 10) {
            mapFile = "map0" + id + ".dat";
         } else {
            mapFile = "map" + id + ".dat";
         }

         String packPrefix = "d.";
         String packFile;
         if (id < 6) {
            packFile = packPrefix + "1";
         } else if (id < 11) {
            packFile = packPrefix + "2";
         } else if (id < 15) {
            packFile = packPrefix + "3";
         } else {
            packFile = packPrefix + "4";
         }

         InputStream in = GameMIDlet.instance.getClass().getResourceAsStream(packFile);
         DataInputStream stream = new DataInputStream(in);
         // Skips four leading bytes before the entry count.
         stream.skipBytes(4);
         // the pack is a list of (name, size, data) entries; skip to the wanted one
         byte entryCount = stream.readByte();

         for(int entry = 0; entry < entryCount; ++entry) {
            byte nameLength = stream.readByte();
            byte[] nameBytes = new byte[nameLength];
            stream.read(nameBytes, 0, nameLength);
            String name = new String(nameBytes, "ISO8859_1");
            int size = stream.readInt();
            if (name.equals(mapFile)) {
               break;
            }

            stream.skipBytes(size);
         }

         this.mapWidth = stream.readByte();
         // Sizes are unsigned bytes: a stored -56 means 200.
         if (this.mapWidth < 0) {
            this.mapWidth = (short)(256 + this.mapWidth);
         }

         this.mapHeight = stream.readByte();
         if (this.mapHeight < 0) {
            this.mapHeight = (short)(256 + this.mapHeight);
         }

         System.gc();
         this.mapTiles = new byte[this.mapWidth][this.mapHeight];
         this.walkGrid = new byte[this.mapWidth][this.mapHeight];
         this.eventGrid = new byte[this.mapWidth][this.mapHeight];
         // run-length encoded cells: -2 followed by a count repeats the previous cell
         short repeat = 0;

         for(this.idx = 0; this.idx < this.mapWidth; ++this.idx) {
            for(this.subIdx = 0; this.subIdx < this.mapHeight; ++this.subIdx) {
               if (repeat > 0) {
                  --repeat;
               } else {
                  byte value = stream.readByte();
                  if (value == -2) {
                     // Example: -2 followed by 5 gives repeat 4, so this cell and the next four
                     // all copy the previous cell. Cells run down each column, y inner and x
                     // outer.
                     repeat = (short)(stream.readShort() - 1);
                  } else {
                     this.tileBuffer[0] = value;
                     this.tileBuffer[1] = stream.readByte();
                     this.tileBuffer[2] = stream.readByte();
                  }
               }

               this.mapTiles[this.idx][this.subIdx] = this.tileBuffer[0];
               this.walkGrid[this.idx][this.subIdx] = this.tileBuffer[1];
               this.eventGrid[this.idx][this.subIdx] = this.tileBuffer[2];
            }
         }

         this.enemyTotal = stream.readByte();
         this.encounterRate = (short)(stream.readByte() * 10);
         this.idx = 0;

         // All five ids are read; enemyCount counts those of 3 or more.
         for(this.enemyCount = 0; this.idx < 5; ++this.idx) {
            this.mapEnemyIds[this.idx] = stream.readByte();
            if (this.mapEnemyIds[this.idx] >= 3) {
               ++this.enemyCount;
            }
         }

         this.eventCount = stream.readByte();
         System.gc();
         this.mapEvents = new MapEvent[this.eventCount];
         System.gc();

         // Record order per event: type byte; id, x, y as ints; move cells, trigger cells,
         // messages, spawns and enemy groups, each a count byte followed by int tuples (a message
         // is an int byte length, UTF-8 text and an int icon); a reward of three ints; a choice
         // byte that adds three ints when it is 1; then the int required flag. Array sizes are set
         // before the add calls fill them.
         for(this.idx = 0; this.idx < this.eventCount; ++this.idx) {
            MapEvent event = new MapEvent();
            event.eventType = stream.readByte();
            event.eventId = stream.readInt();
            event.mapX = stream.readInt();
            event.mapY = stream.readInt();
            this.tmpInt = stream.readByte();
            event.moveCells = new short[this.tmpInt][2];

            for(this.subIdx = 0; this.subIdx < this.tmpInt; ++this.subIdx) {
               event.addMoveCell(stream.readInt(), stream.readInt());
            }

            this.tmpInt = stream.readByte();
            event.triggerCells = new short[this.tmpInt][2];

            for(this.subIdx = 0; this.subIdx < this.tmpInt; ++this.subIdx) {
               event.addTriggerCell(stream.readInt(), stream.readInt());
            }

            this.tmpInt = stream.readByte();
            event.messages = new String[this.tmpInt];
            event.messageIcons = new byte[this.tmpInt];

            for(this.subIdx = 0; this.subIdx < this.tmpInt; ++this.subIdx) {
               this.tmpLen = stream.readInt();
               byte[] textBytes = new byte[this.tmpLen];
               stream.read(textBytes, 0, this.tmpLen);
               event.addMessage(new String(textBytes, "UTF-8"), stream.readInt());
            }

            this.tmpInt = stream.readByte();
            event.spawnX = new short[this.tmpInt];
            event.spawnY = new short[this.tmpInt];

            for(this.subIdx = 0; this.subIdx < this.tmpInt; ++this.subIdx) {
               event.addSpawn(stream.readInt(), stream.readInt());
            }

            this.tmpInt = stream.readByte();
            event.enemyGroups = new byte[this.tmpInt][5];

            for(this.subIdx = 0; this.subIdx < this.tmpInt; ++this.subIdx) {
               event.addEnemyGroup(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
            }

            event.setReward(stream.readInt(), stream.readInt(), stream.readInt());
            this.tmpInt = stream.readByte();
            if (this.tmpInt == 1) {
               event.addChoice(stream.readInt(), stream.readInt(), stream.readInt());
            }

            event.requiredFlag = stream.readInt();
            // init runs after every field of the event has been read.
            event.init(this);
            this.mapEvents[this.idx] = event;
         }

         stream.close();
      } catch (Exception e) {
      }

      // Enemy images load even if parsing failed part-way; ids below 6 come from /e.1, the rest
      // from /e.2, at imageOffsets[id].
      for(this.idx = 0; this.idx < this.enemyCount; ++this.idx) {
         try {
            System.gc();
            if (this.mapEnemyIds[this.idx] < 6) {
               this.spriteImages[this.mapEnemyIds[this.idx]] = this.loadImage(this.imageOffsets[this.mapEnemyIds[this.idx]], "/e.1");
            } else {
               this.spriteImages[this.mapEnemyIds[this.idx]] = this.loadImage(this.imageOffsets[this.mapEnemyIds[this.idx]], "/e.2");
            }
         } catch (Exception e) {
         }
      }

      // The tile sheet loads once and stays across maps, as releaseMapData leaves it.
      if (this.tileImage == null) {
         try {
            this.tileImage = this.loadImage(2646L, "/b.1");
         } catch (Exception e) {
         }

         this.tilesPerRow = this.tileImage.getWidth() / 16;
      }

      // Maps not listed keep whatever battle background was loaded last.
      switch(this.mapId) {
      case 3:
         this.loadBattleMap(1);
         break;
      case 5:
         this.loadBattleMap(2);
         break;
      case 7:
         this.loadBattleMap(3);
         break;
      case 9:
         this.loadBattleMap(4);
         break;
      case 10:
         this.loadBattleMap(5);
         break;
      case 11:
         this.loadBattleMap(6);
         break;
      case 12:
         this.loadBattleMap(9);
         break;
      case 13:
         this.loadBattleMap(7);
         break;
      case 14:
         this.loadBattleMap(8);
         break;
      default:
         break;
      }

      this.moveOffsetX = 0;
      this.moveOffsetY = 0;
      this.moveState = 1;
      this.moveStep = 0;
      this.keyCode = 8888;
      // center the view on the player, clamped to the map edges
      this.viewX = this.playerX - viewMarginX - 1;
      this.viewY = this.playerY - viewMarginY - 1;
      this.idx = 0;
      if (this.viewX <= -1) {
         this.viewX = -1;
         this.idx = 1;
      }

      // Example on a 20-tile-wide map with the player at x 18: viewX is 14, and 14 + 10 > 19, so
      // it becomes 20 - 9 = 11.
      if (this.viewX + cellWidth + 2 > this.mapWidth - 1) {
         // A map narrower than the drawn range, already clamped at -1, is shifted by half the
         // difference instead.
         if (this.idx == 1) {
            this.viewX -= (cellWidth + 2 - this.mapWidth) / 2;
         } else {
            this.viewX = this.mapWidth - (cellWidth + 1);
         }
      }

      this.idx = 0;
      if (this.viewY <= -1) {
         this.viewY = -1;
         this.idx = 1;
      }

      if (this.viewY + cellHeight + 2 >= this.mapHeight - 1) {
         if (this.idx == 1) {
            this.viewY -= (cellHeight + 2 - this.mapHeight) / 2;
         } else {
            this.viewY = this.mapHeight - (cellHeight + 1);
         }
      }

      System.gc();
      // Re-arms the two-call scheme for the next map change.
      this.loadingFlag = 0;
   }

   /**
    * Reads battle background id from pack /co.1 with the same entry list and run-length cells as
    * map files, keeping only the tile byte of each cell.
    */
   public final void loadBattleMap(int id) {
      this.battleTiles = null;

      try {
         String battleFile = id + ".dat";
         InputStream in = GameMIDlet.instance.getClass().getResourceAsStream("/co.1");
         DataInputStream stream = new DataInputStream(in);
         stream.skipBytes(4);
         byte entryCount = stream.readByte();

         for(int entry = 0; entry < entryCount; ++entry) {
            System.gc();
            byte nameLength = stream.readByte();
            byte[] nameBytes = new byte[nameLength];
            stream.read(nameBytes, 0, nameLength);
            String name = new String(nameBytes, "ISO8859_1");
            int size = stream.readInt();
            if (name.equals(battleFile)) {
               break;
            }

            stream.skipBytes(size);
         }

         this.battleWidth = stream.readByte();
         this.battleHeight = stream.readByte();
         System.gc();
         this.battleTiles = new byte[this.battleWidth][this.battleHeight];
         short repeat = 0;

         for(this.idx = 0; this.idx < this.battleWidth; ++this.idx) {
            for(this.subIdx = 0; this.subIdx < this.battleHeight; ++this.subIdx) {
               if (repeat > 0) {
                  --repeat;
               } else {
                  byte value = stream.readByte();
                  if (value == -2) {
                     repeat = (short)(stream.readShort() - 1);
                  } else {
                     this.tileBuffer[0] = value;
                     this.tileBuffer[1] = stream.readByte();
                     this.tileBuffer[2] = stream.readByte();
                  }
               }

               this.battleTiles[this.idx][this.subIdx] = this.tileBuffer[0];
            }
         }

         stream.close();
      } catch (Exception e) {
      }

      System.gc();
   }

   /**
    * icon -1 shows no portrait; 0-11 pick a 16 px column of portraitImage. The box holds the keys
    * until its text is paged past the end.
    */
   public final void showMessage(String text, int icon) {
      this.messageText = text;
      this.messageIcon = icon;
      this.messageOpen = true;
      this.messageScroll = 0;
   }

   /**
    * Confirm and down page forward, up pages back; the key is consumed either way.
    */
   public final void updateMessage() {
      switch(this.keyCode) {
      case -6:
      case -2:
      case 53:
         ++this.messageScroll;
         break;
      case -1:
         if (this.messageScroll > 0) {
            --this.messageScroll;
         }
         break;
      default:
         break;
      }

      this.keyCode = 8888;
   }

   /**
    * Draws the translucent box with an optional face and blinking pointer, then two lines from the
    * current page; paging past the end closes it.
    */
   public final void drawMessageBox(Graphics graphics) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.setGameFont(graphics);
      directGraphics.setARGBColor(-1874837351);
      graphics.fillRect(3, 95, 123, 30);
      graphics.setColor(255, 255, 0);
      graphics.drawRoundRect(2, 94, 124, 32, 8, 8);
      if (this.messageIcon >= 0 && this.messageIcon <= 11) {
         directGraphics.setARGBColor(-1874837351);
         graphics.fillRect(9, 75, 29, 16);
         graphics.setClip(9, 75, 16, 16);
         graphics.drawImage(this.portraitImage, 9 - this.messageIcon * 16, 75, 20);
         graphics.setClip(28, 82, 8, 8);
         graphics.drawImage(this.pointerImage, 28 - this.pointerFrame * 8, 82, 20);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(255, 255, 0);
         graphics.drawRoundRect(8, 74, 30, 18, 8, 8);
         this.pointerFrame = (byte)((this.pointerFrame + 1) % 4);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      int lines = 0;
      int column = 0;

      // skip the pages already read (two lines per page)
      int pos;
      for(pos = 0; pos < this.messageText.length() && lines / 2 < this.messageScroll; ++pos) {
         ++column;
         if (column >= charsPerLine || this.messageText.charAt(pos) == '\n') {
            ++lines;
            column = 0;
         }
      }

      // Example: with plain text and 10 characters a line, page 1 starts at character 20.
      if (pos < this.messageText.length()) {
         graphics.setColor(16777215);
         this.drawWrappedText(graphics, this.messageText, 4, 94, pos, 2, charsPerLine);
         return;
      }

      // Past the end the box closes, which gives keys back to the screen below.
      this.messageScroll = 0;
      this.messageText = "";
      this.messageOpen = false;
   }

   /**
    * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
    */
   public final void setGameFont(Graphics graphics) {
      graphics.setFont(Font.getFont(0, 0, 8));
   }

   // '\n' forces a line break, '&' restarts the character count without being drawn
   public final void drawWrappedText(Graphics graphics, String text, int x, int y, int start, int maxLines, int lineLength) {
      String line = "";
      int lineCount = 0;
      int column = 0;

      for(; start < text.length() && lineCount < maxLines; ++start) {
         if (text.charAt(start) != '\n' && text.charAt(start) != '&') {
            line = line + text.charAt(start);
         }

         ++column;
         if (column >= lineLength || text.charAt(start) == '\n' || start >= text.length() - 1) {
            // MIDP treats anchor 0 as top-left.
            graphics.drawString(line, x, y + (lineCount << 4) + 2, 0);
            ++lineCount;
            column = 0;
            line = "";
         }

         if (text.charAt(start) == '&') {
            column = 0;
         }
      }

   }

   /**
    * Record layout: map id, x and y as bytes; for each of the three rows, 33 heroStats and
    * summonStats shorts interleaved, then heroExp and summonExp ints; 70 item counts as shorts;
    * 200 flag bytes. That is 3 + 3 * 140 + 140 + 200 = 763 bytes. Column 1 of itemCounts is not
    * stored.
    */
   public final void saveProgress() {
      RecordStore store = null;

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeByte(this.mapId);
         out.writeByte(this.playerX);
         out.writeByte(this.playerY);

         for(this.idx = 0; this.idx < this.heroStats.length; ++this.idx) {
            for(this.subIdx = 0; this.subIdx < this.heroStats[0].length; ++this.subIdx) {
               out.writeShort(this.heroStats[this.idx][this.subIdx]);
               out.writeShort(this.summonStats[this.idx][this.subIdx]);
            }

            out.writeInt(this.heroExp[this.idx]);
            out.writeInt(this.summonExp[this.idx]);
         }

         for(this.idx = 0; this.idx < this.itemCounts.length; ++this.idx) {
            out.writeShort(this.itemCounts[this.idx][0]);
         }

         for(this.idx = 0; this.idx < this.flagBytes.length; ++this.idx) {
            out.writeByte(this.flagBytes[this.idx]);
         }

         byte[] data = buffer.toByteArray();
         out.close();
         buffer.close();
         // The first save adds record 1; later saves overwrite record 1.
         store = RecordStore.openRecordStore("rpg_dark", true);
         if (store.getNumRecords() <= 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         System.gc();
         this.showMessage("保存成功", -1);
      } catch (Exception e) {
         // A failed save closes the store if it was opened and says that nothing was saved.
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception closeError) {
         }

         this.showMessage("保存失败", -1);
      }

   }

   /**
    * Reads record 1 in the order saveProgress wrote it, then reloads the saved map. Returns 0
    * after a message when there is no record, 1 once loading has started, and 1 also when any read
    * fails.
    */
   public final byte loadProgress() {
      try {
         // Opening with create set to true makes an empty store on first use, which then reports
         // no records.
         RecordStore store = RecordStore.openRecordStore("rpg_dark", true);
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(buffer);
            this.mapId = in.readByte();
            this.playerX = in.readByte();
            this.playerY = in.readByte();

            for(this.idx = 0; this.idx < this.heroStats.length; ++this.idx) {
               for(this.subIdx = 0; this.subIdx < this.heroStats[0].length; ++this.subIdx) {
                  this.heroStats[this.idx][this.subIdx] = in.readShort();
                  this.summonStats[this.idx][this.subIdx] = in.readShort();
               }

               this.heroExp[this.idx] = in.readInt();
               this.summonExp[this.idx] = in.readInt();
            }

            for(this.idx = 0; this.idx < this.itemCounts.length; ++this.idx) {
               this.itemCounts[this.idx][0] = in.readShort();
            }

            for(this.idx = 0; this.idx < this.flagBytes.length; ++this.idx) {
               this.flagBytes[this.idx] = in.readByte();
            }

            in.close();
            buffer.close();
            System.gc();
            // loadingFlag 0 makes loadMap schedule the title and the load, so the restored
            // position is what the view centres on.
            this.loadingFlag = 0;
            this.loadMap(this.mapId);
            return 1;
         }

         store.closeRecordStore();
         this.showMessage("没有进度", -1);
         return 0;
      } catch (Exception e) {
         return 1;
      }
   }

   // images are packed in resource files as a 4 byte big-endian length followed by the PNG data
   public final Image loadImage(long offset, String path) {
      byte[] data;
      try {
         InputStream in = GameMIDlet.instance.getClass().getResourceAsStream(path);
         in.skip(offset);
         // Bytes 0, 0, 4, 0 give a length of 1024.
         data = new byte[(in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255];
         in.read(data, 0, data.length);
         in.close();
         System.gc();
      } catch (Exception e) {
         return null;
      }

      return Image.createImage(data, 0, data.length);
   }

   /**
    * Runs on the event thread and only stores the key; -10 and -5 count as the action key 53.
    */
   public final void keyPressed(int key) {
      this.keyCode = key;
      if (key == -10 || key == -5) {
         this.keyCode = 53;
      }

   }

   /**
    * Only while walking with no message: releasing an arrow clears keyCode so held-key stepping
    * stops; other keys wait for their handler.
    */
   public final void keyReleased(int key) {
      if (this.screenState == 2 && this.subState == 0 && !this.messageOpen) {
         switch(key) {
         case -4:
         case -3:
         case -2:
         case -1:
            this.keyCode = 8888;
            break;
         default:
            break;
         }
      }

   }
}
