/*
 * Builds every resource file as bytes in memory and writes each into the output folder. main makes
 * the pictures with png, which advances the shared colour on every call, and places them at fixed
 * offsets through images. It builds the fourteen maps with map, which lays out the grid with cells
 * and appends exit and story records made by event and cellList, then groups maps and backdrops
 * into packs with pack. Numbers go out big-endian through DataOutputStream. Records carry no tags,
 * only counts, so moving or dropping one write shifts every field after it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder named by the first argument; the build runs it
 * before the tests. The art is blank placeholders: each picture one flat colour, each tile of the
 * sheet a flat shade. The map packs d.1-d.3 and the backdrop pack co.1 hold the plainest maps
 * the game's code can walk: walled 16x16 rooms, their exits and the first maps' story.
 */
public final class GenerateResources {
   /**
    * Set by main before the first write; write resolves every file name against it.
    */
   static File out;
   /**
    * Advanced by every png call, so each picture's colour depends on how many pictures main made
    * before it.
    */
   static int colour = 0x3060a0;

   /**
    * Map names by id - 1. The exit prompts of map id use NAMES[id] for the map to the east and
    * NAMES[id - 2] for the one to the west, e.g. map 3's prompts name 皇宫 and 罗园城.
    */
   static final String[] NAMES = {"魔法树林", "罗园城", "下水道", "皇宫", "狩猎场", "迦林村", "精灵森林", "波罗村", "火龙洞", "地狱之穴", "黑暗宫殿外", "失落的教堂", "黑暗宫殿", "黑暗宫殿后殿"};
   // per map: encounter percent, then the two enemy ids; battles only on the maps that loadMap
   // gives a backdrop (3, 5, 7 and 9-14)
   static final int[][] ENEMIES = {{0}, {0}, {5, 3, 4}, {0}, {5, 4, 5}, {0}, {5, 5, 6}, {0}, {5, 7, 8}, {5, 8, 9}, {5, 9, 10}, {5, 10, 11}, {5, 11, 12}, {5, 12, 13}};

   // '#' wall, '.' floor, a digit: the figure in that figureImage column standing on the floor
   static final String[] ROOM = {
      "################",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "################"};
   // teacher 0 at (3,4), 葡灵丝 6 at (8,3), guardian 2 at (8,10), the barrier 4
   static final String[] WOODS = {
      "################",
      "#..........#...#",
      "#..........#...#",
      "#.......6..#...#",
      "#..0.......#...#",
      "#..........#...#",
      "#..........#...#",
      "#..........4...#",
      "#..........4...#",
      "#..........#...#",
      "#.......2..#...#",
      "#..........#...#",
      "#..........#...#",
      "#..........#...#",
      "#..........#...#",
      "################"};
   // villager 0 at (5,5), elder 1 at (10,5)
   static final String[] TOWN = {
      "################",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#....0....1....#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "################"};
   // the spirit 5 at (8,4), his monsters 3 beside him
   static final String[] SEWER = {
      "################",
      "#..............#",
      "#..............#",
      "#..............#",
      "#......353.....#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "#..............#",
      "################"};

   public static void main(String[] args) throws IOException {
      // args[0] must be given; with no argument this line throws ArrayIndexOutOfBoundsException.
      out = new File(args[0]);
      // The result of mkdirs is ignored; a folder that could not be made shows up as a
      // FileNotFoundException from the first write.
      out.mkdirs();
      // The two logos go out as plain PNG files, without the length prefix that images adds.
      write("logo1.png", png(64, 32));
      write("logo2.png", png(64, 32));
      // offsets as GameScreen's loadImage calls name them
      write("c.1", images(new int[]{0, 237, 2039, 3351, 3574, 5040}, new byte[][]{png(33, 11), png(128, 30), png(192, 16), png(16, 8), png(192, 30), png(32, 8)}));
      // ids 2, 1, 0 are the battle strips (24, 24 and 21 px columns), then enemies 3-5, as imageOffsets
      write("e.1", images(new int[]{0, 1117, 2510, 3833, 4280, 4854}, new byte[][]{png(105, 36), png(120, 36), png(120, 36), png(64, 32), png(64, 32), png(64, 32)}));
      // enemies 13, 12, 11, 10, 8, 7, 6, 14, 9
      int[] offsets = {0, 471, 940, 1414, 1927, 2354, 2718, 3117, 3764};
      // Nine pictures of one size, one per entry of offsets. images fails with an IOException if a
      // PNG plus its four-byte length runs past the next offset, e.g. the first must be at most
      // 467 bytes to end by 471.
      byte[][] enemies = new byte[offsets.length][];
      for (int i = 0; i < offsets.length; ++i) {
         enemies[i] = png(64, 32);
      }
      write("e.2", images(offsets, enemies));
      // The 128x128 picture starts at 0, so its PNG plus its length must fit in the 2646 bytes
      // before the tile sheet.
      write("b.1", images(new int[]{0, 2646}, new byte[][]{png(128, 128), tileSheet()}));

      // Index id - 1 holds map id, which the subList ranges below rely on.
      List<byte[]> maps = new ArrayList<byte[]>();
      for (int id = 1; id <= 14; ++id) {
         maps.add(map(id));
      }
      // pack names entries from the first id: d.1 holds map01.dat to map05.dat, d.2 map06.dat to
      // map10.dat, d.3 map11.dat to map14.dat, the last without a zero since ids of 10 and over
      // are not padded.
      write("d.1", pack("map", 1, maps.subList(0, 5)));
      write("d.2", pack("map", 6, maps.subList(5, 10)));
      write("d.3", pack("map", 11, maps.subList(10, 14)));
      // backdrops 1-9: the 128x128 battle screen, each in tile 1 + id
      List<byte[]> backdrops = new ArrayList<byte[]>();
      for (int id = 1; id <= 9; ++id) {
         String[] rows = new String[8];
         for (int y = 0; y < 8; ++y) {
            // Eight copies of 'a' + id make every cell tile 1 + id in cells: id 1 gives 'b', so
            // tile 2, and id 9 gives 'j', tile 10, the last backdrop shade of tileSheet.
            rows[y] = "        ".replace(' ', (char)('a' + id));
         }
         // No '#' or digit appears, so every backdrop cell is open and has no figure.
         backdrops.add(cells(rows));
      }
      // An empty prefix makes pack skip the zero, so the entries are 1.dat to 9.dat.
      write("co.1", pack("", 1, backdrops));
   }

   /**
    * A map record is the grid from cells, a byte counting the enemy ids, the encounter percent,
    * five enemy id bytes, then the event count and the events. Maps 1-3 have their own layouts;
    * every other id uses ROOM.
    */
   static byte[] map(int id) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.write(cells(id == 1 ? WOODS : id == 2 ? TOWN : id == 3 ? SEWER : ROOM));
      int[] enemies = ENEMIES[id - 1];
      // Counts the enemy ids, not the entries: {5, 3, 4} gives 2 and {0} gives 0.
      data.writeByte(enemies.length - 1);
      data.writeByte(enemies[0]);
      // Always five id bytes, zero-filled: map 3's {5, 3, 4} writes 5, then 3, 4, 0, 0, 0.
      for (int i = 0; i < 5; ++i) {
         data.writeByte(i + 1 < enemies.length ? enemies[i + 1] : 0);
      }
      List<byte[]> events = new ArrayList<byte[]>();
      // exits: east to the next map's west side, west back to the previous map's east side
      if (id < 14) {
         // Map 14 has no east exit. The exit is the floor cell (14,7) by the east wall; 是 lands on
         // (2,7) of map id + 1, one cell inside that map's west exit at (1,7) rather than on it.
         events.add(event(1, 0, 14, 7, null, null, new Object[]{-1, "前往" + NAMES[id] + "？"}, null, null, null, new int[]{id + 1, 2, 7}, 0));
      }
      if (id > 1) {
         // Map 1 has no west exit. This mirrors the east one: (1,7) leads to (13,7) of map id - 1,
         // beside that map's east exit at (14,7).
         events.add(event(1, 0, 1, 7, null, null, new Object[]{-1, "前往" + NAMES[id - 2] + "？"}, null, null, null, new int[]{id - 1, 13, 7}, 0));
      }
      // type, id, x, y, move cells, trigger cells, portrait and text pairs, spawn cells, enemy groups, reward (item, count, join), choice, required flag
      if (id == 1) {
         // With only the east exit in the list, index 1 is its end, so the opening follows the
         // exit. Its cell (0,0) is a corner that no floor cell faces; it gives three of item 0.
         events.add(1, event(0, 1, 0, 0, null, null, new Object[]{0, "十年了，我在魔法学院还是施展不出任何魔法……", 0, "听说魔法树林里住着一位老师，也许他知道原因。"}, null, null, new int[]{0, 3, 0}, null, 0));
         // Once the talk ends the teacher steps to (4,3), then (5,3), and init puts a finished
         // teacher straight on (5,3) on later loads.
         events.add(event(0, 2, 3, 4, new int[]{4, 3, 5, 3}, null, new Object[]{2, "你就是斯尔德？你的身体里沉睡着黑暗魔法的力量。", 2, "林中魔物很多，这把剑你拿去防身吧。"}, null, null, new int[]{20, 1, 0}, null, 0));
         // The trigger cell (8,3) is her own cell, so completion clears it and she leaves the map;
         // join 1 adds the second hero.
         events.add(event(0, 3, 8, 3, null, new int[]{8, 3}, new Object[]{1, "我是葡灵丝，也是魔法学院的学生。", 1, "一个人走太危险了，我和你一起去吧！"}, null, null, new int[]{0, 0, 1}, null, 0));
         // Needs flag 3, set when the event at (8,3) completes. Completion clears (11,7) and
         // (11,8), the only gap in wall column 11, which opens the way to the east exit behind it;
         // join 2 teaches summon spell 0.
         events.add(event(0, 4, 8, 10, null, new int[]{11, 7, 11, 8}, new Object[]{3, "你找到了同伴，结界为你们打开。"}, null, null, new int[]{0, 0, 2}, null, 3));
         // Event id 0 repeats, and requiredFlag -4 keeps this warning only until flag 4 is set; it
         // sits on (11,7) alone.
         events.add(event(0, 0, 11, 7, null, null, new Object[]{-1, "结界封住了去路。"}, null, null, null, null, -4));
      } else if (id == 2) {
         events.add(event(0, 0, 5, 5, null, null, new Object[]{4, "欢迎来到罗园城！"}, null, null, null, null, 0));
         // Once only as id 5; join 3 teaches summon spell 1.
         events.add(event(0, 5, 10, 5, null, null, new Object[]{5, "孩子，黑暗的力量并不可怕。", 5, "我来教你召唤行尸的法术。"}, null, null, new int[]{0, 0, 3}, null, 0));
      } else if (id == 3) {
         // Spawns (7,4) and (9,4) are the two '3' figures of SEWER. Two battles follow the talk,
         // first two enemy 3s, then three, and winning battle n clears spawn n.
         events.add(event(0, 6, 8, 4, null, null, new Object[]{6, "……终于等到你了……", 6, "……打败我的手下，带上我的力量……"}, new int[]{7, 4, 9, 4}, new int[][]{{3, 3, 0, 0, 0}, {3, 3, 3, 0, 0}}, new int[]{0, 0, 4}, null, 0));
      }
      // The count is one byte, so a map holds at most 255 events.
      data.writeByte(events.size());
      for (byte[] event : events) {
         data.write(event);
      }
      return bytes.toByteArray();
   }

   // one event record in the order loadMap reads it; null lists are empty
   static byte[] event(int type, int id, int x, int y, int[] moves, int[] triggers, Object[] messages, int[] spawns, int[][] groups, int[] reward, int[] choice, int requiredFlag) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeByte(type);
      data.writeInt(id);
      data.writeInt(x);
      data.writeInt(y);
      cellList(data, moves);
      cellList(data, triggers);
      // Messages come as icon, text pairs, so length / 2 is the message count. Each goes out text
      // first, as a UTF-8 byte count and the bytes, then its icon int.
      data.writeByte(messages.length / 2);
      for (int i = 0; i < messages.length; i += 2) {
         byte[] text = ((String)messages[i + 1]).getBytes("UTF-8");
         data.writeInt(text.length);
         data.write(text);
         data.writeInt((Integer)messages[i]);
      }
      cellList(data, spawns);
      // Each group is written as its ints with no length of its own, so every group must hold
      // exactly five ids.
      data.writeByte(groups == null ? 0 : groups.length);
      for (int i = 0; groups != null && i < groups.length; ++i) {
         for (int enemy : groups[i]) {
            data.writeInt(enemy);
         }
      }
      // A missing reward is three zeros: item 0, count 0, no join.
      for (int value : reward == null ? new int[3] : reward) {
         data.writeInt(value);
      }
      // One flag byte says whether the three choice ints (map, x, y) follow.
      data.writeByte(choice == null ? 0 : 1);
      for (int i = 0; choice != null && i < 3; ++i) {
         data.writeInt(choice[i]);
      }
      data.writeInt(requiredFlag);
      return bytes.toByteArray();
   }

   /**
    * Writes the pair count as one byte, then every coordinate as an int, x before y: moves {4, 3,
    * 5, 3} give 2, then 4, 3, 5, 3.
    */
   static void cellList(DataOutputStream data, int[] cells) throws IOException {
      data.writeByte(cells == null ? 0 : cells.length / 2);
      for (int i = 0; cells != null && i < cells.length; ++i) {
         data.writeInt(cells[i]);
      }
   }

   // width, height, then every cell column by column as a literal: tile, walk value, figure column
   static byte[] cells(String[] rows) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Width and height are single bytes taken from the first row and the row count, so every row
      // must be as long as the first.
      bytes.write(rows[0].length());
      bytes.write(rows.length);
      // Column by column: x outer, y inner, so cell (x, y) is record x * height + y, three bytes
      // each.
      for (int x = 0; x < rows[0].length(); ++x) {
         for (int y = 0; y < rows.length; ++y) {
            char c = rows[y].charAt(x);
            boolean figure = c >= '0' && c <= '9';
            // '#' gives tile 1, a letter its distance from 'a' plus one, and '.' and digits tile
            // 0, since digits sort below 'a'.
            bytes.write(c == '#' ? 1 : c >= 'a' ? c - 'a' + 1 : 0);
            // Walls and figures block walking; plain floor and letters do not.
            bytes.write(c == '#' || figure ? 1 : 0);
            // write keeps only the low eight bits, so the -1 for no figure is stored as 0xFF,
            // while '3' is stored as 3.
            bytes.write(figure ? c - '0' : -1);
         }
      }
      return bytes.toByteArray();
   }

   // 4 unused bytes, the entry count, then per entry its name, size and data
   static byte[] pack(String prefix, int first, List<byte[]> entries) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeInt(0);
      // A single byte, so a pack holds at most 255 entries.
      data.writeByte(entries.size());
      for (int i = 0; i < entries.size(); ++i) {
         int id = first + i;
         // The zero is added only with a prefix and below 10: id 6 gives map06.dat, id 11
         // map11.dat, and an empty prefix 6.dat. ISO-8859-1 keeps one byte per character.
         byte[] name = (prefix.length() > 0 && id < 10 ? prefix + "0" + id : prefix + id).concat(".dat").getBytes("ISO-8859-1");
         data.writeByte(name.length);
         data.write(name);
         data.writeInt(entries.get(i).length);
         data.write(entries.get(i));
      }
      return bytes.toByteArray();
   }

   // each picture at its offset, preceded by its length; the bytes between are padding
   static byte[] images(int[] offsets, byte[][] pictures) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      for (int i = 0; i < offsets.length; ++i) {
         // Pads with zeros up to the offset, so offsets must rise from entry to entry.
         while (bytes.size() < offsets[i]) {
            data.writeByte(0);
         }
         // Reached only when the previous picture ran past this offset.
         if (bytes.size() > offsets[i]) {
            throw new IOException("picture " + i + " overlaps offset " + offsets[i]);
         }
         data.writeInt(pictures[i].length);
         data.write(pictures[i]);
      }
      return bytes.toByteArray();
   }

   // a picture of one flat colour, each in a colour of its own
   static byte[] png(int width, int height) throws IOException {
      // The mask drops whatever the add carries past 24 bits.
      colour = (colour + 0x4a3b2c) & 0xffffff;
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < height; ++y) {
         for (int x = 0; x < width; ++x) {
            image.setRGB(x, y, colour);
         }
      }
      return encode(image);
   }

   // 8x2 tiles of 16x16, each a shade of its own: 0 floor, 1 wall, 2-10 the backdrops
   static byte[] tileSheet() throws IOException {
      BufferedImage image = new BufferedImage(128, 32, BufferedImage.TYPE_INT_RGB);
      int[] shades = {0x4f8a3c, 0x505050, 0x6b4b2b, 0x2b4b6b, 0x6b2b2b, 0x2b6b4b, 0x4b2b6b, 0x6b6b2b, 0x2b2b2b, 0x3b1b0b, 0x1b3b5b, 0x808080, 0x909090, 0xa0a0a0, 0xb0b0b0, 0xc0c0c0};
      for (int y = 0; y < 32; ++y) {
         for (int x = 0; x < 128; ++x) {
            // Tile index is row * 8 + column of 16-pixel tiles: pixel (40, 20) lies in column 2,
            // row 1, so tile 10.
            image.setRGB(x, y, shades[y / 16 * 8 + x / 16]);
         }
      }
      return encode(image);
   }

   static byte[] encode(BufferedImage image) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   static void write(String name, byte[] data) throws IOException {
      // Replaces any earlier file of that name inside out.
      FileOutputStream file = new FileOutputStream(new File(out, name));
      file.write(data);
      file.close();
   }
}
