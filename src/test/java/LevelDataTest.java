/*
 * Parses the text sources of the fourteen shipped levels and checks, level by level, that the
 * running game's loader has filled its arrays with the same map, header values, tile flags and
 * objects. The tile legend comes first from levels.txt, where each "tile" line gives a map
 * character, a tile number and a flag mask. Each level file is then split into header pairs, map
 * rows between "map" and "end", and object lines of a type, a column, a row and key=value options.
 * The level is started through MovesTest.startLevel, and every item is looked up in the game's
 * fields through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Every level the packs ship, read back by the game's level loader from its bit stream: the map,
 * the tile flags and the objects stand where the level's source (src/packs/levels) puts them.
 */
public class LevelDataTest {
    static final Path PACKS = Paths.get("src/packs");

    static int num(String name) {
        return Phone.num(name);
    }

    /**
     * Reads element i of a game array of short, int or byte; an array of any other type fails the
     * cast to byte[] with a ClassCastException.
     */
    static int at(String array, int i) {
        Object a = Phone.get(array);
        return a instanceof short[] ? ((short[]) a)[i] : a instanceof int[] ? ((int[]) a)[i] : ((byte[]) a)[i];
    }

    /**
     * Uses reflection, so it works whichever primitive array the field holds.
     */
    static int length(String array) {
        return java.lang.reflect.Array.getLength(Phone.get(array));
    }

    /** The index of the entry whose two arrays hold x and y, or a failure. */
    static int find(String what, String xs, int x, String ys, int y) {
        // Linear search that fetches both arrays through Phone on every pass; the first index
        // matching both coordinates wins.
        for (int i = 0; i < length(xs); i++)
            if (at(xs, i) == x && at(ys, i) == y)
                return i;
        throw new AssertionError(what + " at " + x + "," + y);
    }

    static List<String> lines(Path file) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            lines.add(line);
        return lines;
    }

    @Test
    public void everyLevelLoadsItsMapAndObjectsWhereItsSourcePutsThem() throws Exception {
        Map<Character, int[]> legend = new HashMap<>(); // map character -> tile, flags
        for (String line : lines(PACKS.resolve("levels.txt")))
            if (line.startsWith("tile ")) {
                // A legend line reads "tile C n f": the map character sits at index 5 and the
                // numbers start at index 6, and a word starting with '#' begins a comment that is
                // cut before splitting. For example, "tile . 0 0" maps '.' to tile 0 with no
                // flags.
                String[] w = line.substring(6).replaceAll("(^|\\s)#.*", "").trim().split("\\s+");
                legend.put(line.charAt(5), new int[] {Integer.parseInt(w[0]), Integer.parseInt(w[1])});
            }
        Phone.start();
        Phone.waitScreen(2, 15000);
        // Levels 0 to 13, each read from a two-digit file name, so level 7 is level07.txt.
        for (int level = 0; level < 14; level++) {
            String name = String.format("level%02d.txt", level);
            Map<String, Integer> head = new HashMap<>();
            List<String> map = new ArrayList<>();
            List<String[]> objects = new ArrayList<>();
            boolean inMap = false;
            for (String line : lines(PACKS.resolve("levels").resolve(name))) {
                // Inside the map block each trimmed line is one row, until a line that is just
                // "end"; the column count is later taken from the first row only.
                if (inMap) {
                    if (line.trim().equals("end"))
                        inMap = false;
                    else
                        map.add(line.trim());
                    continue;
                }
                // Outside the map, comments are cut and the words split. "map" opens the block,
                // two words are a header key and number, and three or more words are an object; a
                // blank line gives one empty word and is dropped.
                String[] w = line.replaceAll("(^|\\s)#.*", "").trim().split("\\s+");
                if (w[0].equals("map"))
                    inMap = true;
                else if (w.length == 2)
                    head.put(w[0], Integer.parseInt(w[1]));
                else if (w.length > 2)
                    objects.add(w);
            }

            // The loader runs here, so every field read below belongs to this level.
            MovesTest.startLevel(level);
            int cols = map.get(0).length(), rows = map.size();
            assertEquals(name, cols, num("mapWidthTiles"));
            assertEquals(name, rows, num("mapHeightTiles"));
            assertEquals(name + " tileset", (int) head.get("tileset"), num("tilesetId"));
            assertEquals(name + " time", (int) head.get("time"), num("levelTimeLimit"));
            // The goal mask packs three header values: the target count in bits 1 to 5, the door
            // group in bits 6 to 8 and the intel count in bits 9 to 13, with a missing key
            // expected as 0. For example, intel 2 and target 3 give 2<<9 | 3<<1 = 1030.
            int mask = num("levelGoalMask");
            // These calls take the double overload with delta 0, so the values must be equal
            // exactly.
            assertEquals(name + " intel", head.getOrDefault("intel", 0), mask >> 9 & 31, 0);
            assertEquals(name + " target", head.getOrDefault("target", 0), mask >> 1 & 31, 0);
            assertEquals(name + " door group", head.getOrDefault("doorgroup", 0), mask >> 6 & 7, 0);
            // Bombs are kept as ability charge slot 11.
            assertEquals(name + " bombs", head.getOrDefault("bombs", 0), at("abilityCharges", 11), 0);

            short[] tiles = (short[]) Phone.get("tileMap");
            int[] flags = (int[]) Phone.get("mapTileFlags");
            // Each cell, at index r*cols+c in the game's row-major arrays, must hold the legend's
            // tile plus one and at least the legend's flag bits, since other bits are masked off.
            // A map character missing from the legend leaves tile null and fails with a
            // NullPointerException.
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++) {
                    int[] tile = legend.get(map.get(r).charAt(c));
                    assertEquals(name + " tile " + c + "," + r, 1 + tile[0], tiles[r * cols + c]);
                    assertEquals(name + " flags of " + c + "," + r, tile[1], flags[r * cols + c] & tile[1]);
                }

            // of the messages, the first in map order shows texts of its own (firstMessageText), the others share laterMessageText
            int first = Integer.MAX_VALUE, actors = 0;
            // first ends as the lowest row-major index of any message, which is the topmost and
            // then leftmost one; it stays MAX_VALUE when the level has no messages.
            for (String[] w : objects)
                if (w[0].equals("message"))
                    first = Math.min(first, Integer.parseInt(w[2]) * cols + Integer.parseInt(w[1]));
            for (String[] w : objects) {
                Map<String, Integer> k = new HashMap<>();
                // Options from the fourth word on are key=value pairs parsed as integers.
                for (int i = 3; i < w.length; i++)
                    k.put(w[i].split("=")[0], Integer.parseInt(w[i].split("=")[1]));
                // Tiles are 22 pixels square, so column 3, row 2 starts at pixel 66,44.
                int c = Integer.parseInt(w[1]), r = Integer.parseInt(w[2]), x = c * 22, y = r * 22, tile = r * cols + c;
                String what = name + " " + String.join(" ", w);
                switch (w[0]) {
                    case "start":
                        // Player coordinates carry 8 fraction bits; the player stands at the
                        // tile's left edge, with y on the tile's bottom pixel row, y + 21.
                        assertEquals(what, x, num("playerX") >> 8);
                        assertEquals(what, y + 21, num("playerY") >> 8);
                        break;
                    case "exit":
                        // An exit needs bit 0x400000 both on its tile and on the tile below it.
                        assertTrue(what, (flags[tile] & flags[tile + cols] & 0x400000) != 0);
                        break;
                    case "flags":
                        assertEquals(what, (int) k.get("v"), flags[tile] & k.get("v"));
                        break;
                    case "enemy":
                        // Enemies are matched by their home point at the tile's centre, 11 pixels
                        // in; each one counted here is checked against levelActorCount at the end.
                        int actor = find(what, "actorHomeX", x + 11, "actorHomeY", y + 11);
                        assertEquals(what, (int) k.getOrDefault("kind", 0), at("actorKind", actor));
                        assertEquals(what, (int) k.getOrDefault("id", 0), at("actorGroupIds", actor));
                        actors++;
                        break;
                    case "pickup":
                        // A pickup sits at the tile's horizontal centre and bottom edge, and the
                        // tile below it must carry bit 0x8000.
                        int pickup = find(what, "pickupItemX", x + 11, "pickupItemY", y + 22);
                        assertEquals(what, (int) k.get("item"), at("pickupItems", pickup));
                        assertTrue(what, (flags[tile + cols] & 0x8000) != 0);
                        break;
                    case "door":
                        // A door is found 44 pixels, two tiles, above its tile. Its flags hold
                        // "open" in the low bits and "kind" from bit 3, and the tile bit checked
                        // is 0x10000 for kind 0 and 0x20000 otherwise.
                        int door = find(what, "doorPosX", x, "doorPosY", y - 44);
                        assertEquals(what, k.getOrDefault("open", 0) | k.getOrDefault("kind", 0) << 3, at("doorFlags", door));
                        assertTrue(what, (flags[tile] & (k.getOrDefault("kind", 0) == 0 ? 0x10000 : 0x20000)) != 0);
                        break;
                    case "elevator":
                        int lift = find(what, "elevatorX", x, "elevatorY", y - 44);
                        // Packed as kind<<11 | size<<6 | place<<3 | group; since size defaults to
                        // 1, an elevator with no options gives 64.
                        assertEquals(what, k.getOrDefault("kind", 0) << 11 | k.getOrDefault("size", 1) << 6
                                | k.getOrDefault("place", 0) << 3 | k.getOrDefault("group", 0), at("elevatorFlags", lift));
                        assertTrue(what, (flags[tile] & 0x2000) != 0);
                        break;
                    case "switch":
                        // A switch is found one tile above its own tile, its id in the low 5 flag
                        // bits, and that upper tile must carry bit 0x80000.
                        int button = find(what, "switchX", x, "switchY", y - 22);
                        assertEquals(what, (int) k.get("id"), at("switchFlags", button) & 31);
                        assertTrue(what, (flags[tile - cols] & 0x80000) != 0);
                        break;
                    case "laser":
                        int beam = find(what, "beamX", x, "beamY", y);
                        // The id sits above two type bits, compared within the low 7 bits: id 3,
                        // type 1 gives 13.
                        assertEquals(what, k.get("id") << 2 | k.getOrDefault("type", 0), at("beamFlags", beam) & 127);
                        break;
                    case "tool":
                        assertTrue(what, (flags[tile] & 0x1000) != 0);
                        break;
                    case "target":
                        assertEquals(what, (int) k.get("id"), at("toolTargetId", find(what, "toolTargetX", x, "toolTargetY", y)));
                        break;
                    case "checkpoint":
                        assertTrue(what, (flags[tile] & 0x1000000) != 0);
                        break;
                    case "stairs":
                        // Stairs marked up=1 need bit 0x400, any others 0x800, each together with
                        // 0x80.
                        int step = k.getOrDefault("up", 0) == 1 ? 0x400 : 0x800;
                        assertEquals(what, step | 0x80, flags[tile] & (step | 0x80));
                        // the floor under the bottom step is no step down
                        assertEquals(what + ": the tile under it", k.getOrDefault("bottom", 0) == 1 ? 0 : step, flags[tile + cols] & step);
                        break;
                    case "message":
                        // The first message's tile carries 0x8000000; every other message's tile
                        // carries 0x10000000.
                        assertTrue(what, (flags[tile] & (tile == first ? 0x8000000 : 0x10000000)) != 0);
                        break;
                    case "bomb":
                        // A bomb is only located; find fails the test if none sits at the tile's
                        // centre.
                        find(what, "bombX", x + 11, "bombY", y + 11);
                        break;
                    default:
                }
            }
            assertEquals(name + " actors", actors, num("levelActorCount"));
        }
    }
}
