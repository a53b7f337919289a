/*
 * PackGen: builds the resource packs /RP1 ... /RP10 that app.graphics.TileGameCanvas reads, from the
 * readable sources in src/packs (texts.txt, tables.txt, sprites.txt, anims.txt, levels.txt, levels/).
 *
 *     java src/build/PackGen.java <sourceDir> <outputDir>
 *
 * Pack file (TileGameCanvas.readPage): boolean "sizes are 32-bit", char count, the sizes, the data
 * of all entries, one flag byte per entry. Resource id = pack << 10 | entry; unused entries are empty.
 *
 * Entries written, and what reads them (methods of GameScreen and its base class TileGameCanvas):
 *   1024        anim   bombs, slots 90+                      parseSection 16, finishMinigame
 *   1025        anim   sparks, slots 111-310                 parseSection 3/20 (level 0), spawnSprite
 *   1026        anim   dropped items, slots 100+             loadLevelStep 2 (loadAnimation), addCellSprite
 *   1027        anim   the player, slot 0, frame = action    loadLevelStep 2, setAction
 *   1028        anim   slot 3                                loadLevelStep 2, setStateForAction (action 31)
 *   1029        anim   exit marker, slot 4                   loadLevelStep 2, applyControlMask (startAnimation)
 *   1030        anim   explosive, slot 52                    parseSection 3 type 3, updateExplosive
 *   1031-1034   anim   weapon effects, slot 2                loadLevelStep 2, playEffect
 *   1035-1048   sheet  level sprites                         loadLevelStep 2 (1036: section 16, 1037/1044: section 3)
 *   1049-1062   PNG    images of sheets 1035-1048            loadSpriteSheet
 *   2048-2051   anim   actor kinds 1, 2, 3, 0                parseSection actors, playActorAnim/getActorAnimResource,
 *                                                            layoutRows (2050, story of level 3)
 *   2052-2055   sheet  actor kinds 1, 2, 3, 0                parseSection actors, layoutRows (2054)
 *   2056-2059   PNG    images of 2052-2055                   loadSpriteSheet
 *   2060-2062   bytes  palettes of 2053 (levels 0, 2) and 2054 (story, level 10)
 *   3072        anim   tileset 0/2: doors 0-3, elevators 4-5 readHeader, parseSection 4/5/12, updateObjectAnimations
 *   3074        sheet  tileset 0/2 objects                   readHeader
 *   3075        PNG    tileset 0/2 tile picture              loadLayers (loadImageWithOverlay)
 *   3076        PNG    image of 3074                         loadSpriteSheet
 *   3084        bytes  palette of 3075 for tileset 2         loadLayers
 *   4096/4097   anim/sheet  tileset 1                        readHeader, parseSection 4/10/18
 *   4098/4099   PNG    image of 4097, tile picture           loadSpriteSheet, loadLayers
 *   5120/5121   anim/sheet  tileset 3                        readHeader, parseSection 3/4
 *   5122/5123   PNG    image of 5121, tile picture           loadSpriteSheet, loadLayers
 *   6144-6157   bits   levels 0-13                           loadLevelStep 3/4 -> readLevelData,
 *                                                            readHeader/loadLayers/parseSection
 *   7168        sheet  main menu                             initMenu
 *   7169        PNG    image of 7168
 *   8192/8193   anim   actor kinds 5, 4                      parseSection 0/8, getActorAnimResource
 *   8194        anim   story of level 9                      layoutRows
 *   8195-8197   sheet  actor kinds 5, 4, story of level 9    parseSection 0/8, layoutRows
 *   8198-8200   PNG    their images;  8201 bytes palette of 8200 (layoutRows)
 *   9216        bytes  frameTable                            onLifecycle(0), applyState
 *   9217/9218   ints   finisher actions / key sequences      onLifecycle(0) loadIntTable, update/beginSpecial
 *   9219-9225   shorts actor damage/defence/speed/health     onLifecycle(0) loadShortTable, attack
 *   9226        ints   level table (6144-6157)               onLifecycle(0) (levelResources)
 *   9228/9229   shorts tally weights / tally text ids        onLifecycle(0), endRound/drawResults
 *   9230        sheet  menu frame and level bar              loadStartupStep step 1, drawBar/drawBackground
 *   9231        PNG    image of 9230
 *   9233        PNG    splash picture                        updateSplash, screen -1
 *   9247        texts  text table                            loadStartupStep step 0 (loadTextTable), getText
 *   10240-10243 sheet  digits and font sheets                loadStartupStep step 10, setLineFont
 *   10244-10247 PNG    their images
 *   10248       bytes  palette of 10246                      loadStartupStep step 10 (tintedFontSprites)
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Sorted by id so that pack() can take each pack's ids as one contiguous range. put() refuses to
 * write the same id twice.
 */
public class PackGen {
    static final TreeMap<Integer, byte[]> entries = new TreeMap<>();

    /**
     * Every source file fills entries before any pack is written. All ten packs are always
     * written, and a pack with no entries gets count 0.
     */
    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        texts(src.resolve("texts.txt"));
        tables(src.resolve("tables.txt"));
        sprites(src.resolve("sprites.txt"));
        anims(src.resolve("anims.txt"));
        levels(src.resolve("levels.txt"), src.resolve("levels"));
        Files.createDirectories(out);
        for (int pack = 1; pack <= 10; pack++)
            Files.write(out.resolve("RP" + pack), pack(pack));
    }

    /**
     * A second write to the same id stops the build, so two source lines can never both supply one
     * entry.
     */
    static void put(int id, byte[] data) {
        if (entries.put(id, data) != null) throw new IllegalStateException("entry " + id + " written twice");
    }

    static byte[] pack(int pack) throws IOException {
        // Pack p holds the ids p << 10 up to ((p + 1) << 10) - 1. For example, pack 9 covers 9216
        // to 10239.
        SortedMap<Integer, byte[]> in = entries.subMap(pack << 10, (pack + 1) << 10);
        // The count runs up to the highest id used, so any gaps become empty entries. For example,
        // pack 1 with ids 1024 to 1062 has count 39.
        int count = in.isEmpty() ? 0 : in.lastKey() - (pack << 10) + 1;
        // A single entry over 65535 bytes switches every size in the pack to 4 bytes, because
        // writeChar holds only 16 bits.
        boolean big = in.values().stream().anyMatch(b -> b.length > 0xFFFF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBoolean(big);
        d.writeChar(count);
        for (int i = 0; i < count; i++) {
            int size = in.getOrDefault((pack << 10) + i, new byte[0]).length;
            if (big) d.writeInt(size); else d.writeChar(size);
        }
        for (int i = 0; i < count; i++) d.write(in.getOrDefault((pack << 10) + i, new byte[0]));
        // One flag byte per entry, and all of them are 0.
        d.write(new byte[count]);
        return bytes.toByteArray();
    }

    /** The lines of a source file split into words, without blank lines and "#" comments. */
    static List<String[]> words(Path file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // "#" starts a comment only at the start of a line or after whitespace, so "a#b" stays
            // one word.
            line = line.replaceAll("(^|\\s)#.*", "").trim();
            if (!line.isEmpty()) lines.add(line.split("\\s+"));
        }
        return lines;
    }

    /**
     * Decimal only. Any other text throws NumberFormatException and stops the build.
     */
    static int num(String s) {
        return Integer.parseInt(s);
    }

    // ---- 9247: short count, then per string a short byte length and UTF-8 bytes ----
    static void texts(Path file) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Only the first "=" splits the line, so a text may itself contain "=".
            int eq = line.indexOf('=');
            // A line counts as a comment only when "#" is its first non-blank character, so "#"
            // inside a text is kept.
            if (line.trim().startsWith("#") || eq < 0) continue;
            // If an id appears twice, the later line wins. The two characters "\n" become a line
            // break.
            texts.put(num(line.substring(0, eq).trim()), line.substring(eq + 1).trim().replace("\\n", "\n"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Ids missing below the highest id are written as empty strings. The count is one past the
        // highest id.
        int count = texts.lastKey() + 1, total = 0;
        d.writeShort(count);
        for (int id = 0; id < count; id++) {
            String s = texts.getOrDefault(id, "");
            // Characters above U+FFFF would need 4 UTF-8 bytes, and the table refuses them.
            if (s.codePoints().anyMatch(c -> c > 0xFFFF)) throw new IllegalArgumentException("text " + id + ": 4-byte UTF-8");
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            d.writeShort(b.length);
            d.write(b);
            total += b.length;
        }
        // The string bytes together must stay within a signed short. Counts and lengths are
        // written as 16-bit values.
        if (total > Short.MAX_VALUE) throw new IllegalArgumentException("text table over 32767 bytes");
        put(9247, bytes.toByteArray());
    }

    // ---- number tables: bytes (loadImageBytes), big-endian shorts (loadShortTable) and ints (loadIntTable) ----
    static void tables(Path file) throws IOException {
        ByteArrayOutputStream bytes = null;
        int id = -1, width = 0;
        for (String[] w : words(file)) {
            if (w.length == 2 && w[1].matches("byte|short|int")) { // "<id> <type>" starts a table
                // The table before is stored only when the next header arrives. The last table is
                // stored after the loop.
                if (bytes != null) put(id, bytes.toByteArray());
                id = num(w[0]);
                width = w[1].equals("byte") ? 1 : w[1].equals("short") ? 2 : 4;
                bytes = new ByteArrayOutputStream();
                continue;
            }
            // Values are written high byte first. write() keeps only the low 8 bits, so 300 as a
            // byte becomes 44, and -1 as a short becomes FF FF.
            for (String v : w)
                for (int shift = 8 * (width - 1); shift >= 0; shift -= 8) bytes.write(num(v) >> shift);
        }
        put(id, bytes.toByteArray());
    }

    // ---- sheets (loadSpriteSheet), plain indexed PNGs and palettes ----
    static void sprites(Path file) throws IOException {
        Map<Integer, int[]> images = new LinkedHashMap<>(); // id -> w, h, fixed size, then the colours
        Map<Integer, Integer> palettes = new LinkedHashMap<>();
        int sheet = -1, image = 0;
        List<short[]> frames = null;
        List<Object[]> sheets = new ArrayList<>();
        for (String[] w : words(file)) {
            switch (w[0]) {
                case "image":
                    // Without a size the image starts at 1 x 1 and grows to cover every frame that
                    // uses it. With a size it stays fixed, and frames must fit inside it.
                    boolean sized = w.length > 3;
                    String[] colours = w[2].split(",");
                    int[] img = new int[3 + colours.length];
                    img[0] = sized ? num(w[3]) : 1;
                    img[1] = sized ? num(w[4]) : 1;
                    img[2] = sized ? 1 : 0;
                    for (int c = 0; c < colours.length; c++) img[3 + c] = Integer.parseInt(colours[c], 16);
                    images.put(num(w[1]), img);
                    break;
                case "palette":
                    palettes.put(num(w[1]), num(w[2]));
                    break;
                case "sheet":
                    sheet = num(w[1]);
                    image = num(w[2]);
                    frames = new ArrayList<>();
                    // Every frame of a sheet starts with the fields given on the sheet line. Later
                    // lines overwrite single frames.
                    for (int f = 0; f < num(w[3]); f++) frames.add(frame(w, 4));
                    sheets.add(new Object[] {sheet, image, frames});
                    break;
                default: // frames of the last sheet that differ: "<f>[-<g>] ox oy w h [ax ay iw ih]"
                    String[] range = w[0].split("-");
                    // "3-7" covers frames 3 to 7 inclusive, and "3" alone covers frame 3. An
                    // override applies to the sheet line above it.
                    for (int f = num(range[0]); f <= num(range[range.length - 1]); f++) {
                        if (f >= frames.size()) throw new IllegalArgumentException("sheet " + sheet + " has no frame " + f);
                        frames.set(f, frame(w, 1));
                    }
            }
        }
        // Sheets are processed before the images are written because this loop enlarges img[0] and
        // img[1]. png() has to see the final size.
        for (Object[] s : sheets) {
            int[] img = images.get((Integer) s[1]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            @SuppressWarnings("unchecked") List<short[]> fs = (List<short[]>) s[2];
            d.writeChar((Integer) s[1]); // image id
            d.writeByte(0);
            // For example, 3 frames give 4 + 60 = 64: two shorts for the flags and the count, then
            // 10 shorts per frame.
            d.writeShort(4 + fs.size() * 20); // block length: flags, count and the frames
            d.writeChar(0); // all flag bits 0: the three field groups on, every field 2 bytes
            d.writeChar(fs.size());
            for (short[] f : fs) {
                for (short v : f) d.writeShort(v);
                // The frame's extent is its source x plus width and its source y plus height.
                if (img[2] == 1 && (f[2] + f[4] > img[0] || f[3] + f[5] > img[1]))
                    throw new IllegalArgumentException("image " + s[1] + " too small for sheet " + s[0]);
                // For example, a frame "from 10 0" that is 22 wide needs an image at least 32
                // wide.
                img[0] = Math.max(img[0], f[2] + f[4]);
                img[1] = Math.max(img[1], f[3] + f[5]);
            }
            put((Integer) s[0], bytes.toByteArray());
        }
        for (Map.Entry<Integer, int[]> e : images.entrySet())
            put(e.getKey(), png(e.getValue()));
        // A palette holds the same 3 bytes per colour as the PLTE chunk of the image it names.
        for (Map.Entry<Integer, Integer> e : palettes.entrySet()) {
            put(e.getKey(), plte(images.get(e.getValue())));
        }
    }

    /** The 10 frame fields: offset x/y, source x/y ("from <sx> <sy>", else 0, 0), width, height, inner box x/y/w/h. */
    static short[] frame(String[] w, int at) {
        // The fields are read in this order: offset x, offset y, width, height. The array stores
        // them as ox, oy, sx, sy, width, height, then the box.
        int ox = num(w[at]), oy = num(w[at + 1]), width = num(w[at + 2]), height = num(w[at + 3]);
        int from = Arrays.asList(w).indexOf("from");
        // The inner box is taken only when at least 8 fields come before "from" or the end of the
        // line. Otherwise the box is the whole frame: 0, 0, width, height.
        boolean box = (from < 0 ? w.length : from) >= at + 8;
        return new short[] {(short) ox, (short) oy, (short) (from < 0 ? 0 : num(w[from + 1])),
                (short) (from < 0 ? 0 : num(w[from + 2])), (short) width, (short) height,
                (short) (box ? num(w[at + 4]) : 0), (short) (box ? num(w[at + 5]) : 0),
                (short) (box ? num(w[at + 6]) : width), (short) (box ? num(w[at + 7]) : height)};
    }

    /**
     * A w x h PNG of the image's colours, in vertical stripes of equal width (one colour: a plain
     * picture; a tile picture with one colour per tile shows its tiles apart): 8-bit indexed, PLTE
     * right after IHDR so its data starts at byte 41.
     */
    static byte[] png(int[] img) throws IOException {
        int w = img[0], h = img[1], n = img.length - 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        new DataOutputStream(ihdr).writeInt(w);
        new DataOutputStream(ihdr).writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace set to 0.
        ihdr.write(new byte[] {8, 3, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "PLTE", plte(img));
        byte[] rows = new byte[h * (w + 1)]; // each row: filter 0, then the palette index per pixel
        // Column x gets colour x * n / w. For example, w = 44 and n = 2 gives colour 0 for columns
        // 0 to 21 and colour 1 for columns 22 to 43.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) rows[y * (w + 1) + 1 + x] = (byte) (x * n / w);
        // Deflater's default zlib wrapper is the format the IDAT chunk requires. A nowrap Deflater
        // would not produce it.
        Deflater deflater = new Deflater(9);
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // The loop continues until finished, because the compressed data can be larger than one
        // buffer.
        byte[] buf = new byte[4096];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        chunk(d, "IDAT", idat.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static byte[] plte(int[] img) {
        byte[] plte = new byte[(img.length - 3) * 3];
        // Shifts of 16, 8 and 0 take red, green and blue. For example, 336699 gives 33 66 99.
        for (int c = 0; c < plte.length; c++) plte[c] = (byte) (img[3 + c / 3] >> (16 - c % 3 * 8));
        return plte;
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        // As PNG requires, the CRC covers the type and the data but not the length.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- animations (loadAnimation): every frame has its entries and its own one-sprite sequence ----
    static void anims(Path file) throws IOException {
        List<int[]> frames = null; // per frame: repeat, sprite, then ms, dx, dy of each entry
        int id = -1;
        for (String[] w : words(file)) {
            if (w[0].equals("anim")) {
                if (frames != null) put(id, anim(frames));
                // "anim <id> <count> <sprite|f> <ms>" gives every frame one entry at 0, 0 with
                // repeat 1. Its sprite is the frame index for "f", otherwise the given number.
                id = num(w[1]);
                frames = new ArrayList<>();
                for (int f = 0; f < num(w[2]); f++)
                    frames.add(new int[] {1, w[3].equals("f") ? f : num(w[3]), num(w[4]), 0, 0});
            } else {
                String[] range = w[0].split("-");
                // "loop" gives -1, "hold" gives 0, and any other word gives 1.
                int repeat = w[1].equals("loop") ? -1 : w[1].equals("hold") ? 0 : 1;
                // "<ms> <dx> <dy> <sprite>", then "<ms> <dx> <dy>" for each further entry
                int[] frame = new int[5 + (w.length - 6) / 3 * 3];
                // Trailing words that do not make a full triple are dropped by the integer
                // division above.
                frame[0] = repeat;
                frame[1] = num(w[5]);
                // The first triple is w[2..4]. Later triples skip the sprite at w[5], so the
                // second triple is w[6..8].
                for (int at = 2; at < frame.length; at += 3)
                    for (int k = 0; k < 3; k++) frame[at + k] = num(w[at + k + (at > 2 ? 1 : 0)]);
                for (int f = num(range[0]); f <= num(range[range.length - 1]); f++) {
                    if (f >= frames.size()) throw new IllegalArgumentException("animation " + id + " has no frame " + f);
                    // All frames in the range share one array. This works only because nothing
                    // changes it afterwards.
                    frames.set(f, frame);
                }
            }
        }
        put(id, anim(frames));
    }

    static byte[] anim(List<int[]> frames) throws IOException {
        int n = frames.size();
        // The first entry of each frame takes 0, 0 as its previous position.
        List<int[]> entries = new ArrayList<>(); // ms, x, y, sequence, x and y of the entry before
        for (int f = 0; f < n; f++)
            for (int at = 2, px = 0, py = 0; at < frames.get(f).length; at += 3) {
                int[] e = frames.get(f);
                entries.add(new int[] {e[at], e[at + 1], e[at + 2], f, px, py});
                px = e[at + 1];
                py = e[at + 2];
            }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeChar(n); // frames
        // Every frame gets exactly one sequence, showing its own sprite.
        d.writeChar(n); // sequences
        d.writeChar(n * 2 + entries.size() * 5); // frame data: repeat, entry count, 5 bytes per entry
        // For example, 4 frames give 4 + 12 = 16.
        d.writeChar(n + n * 3); // sequence data: entry count, 3 bytes per entry
        d.writeChar(0);
        // 11 columns; all but column 8 are written as differences from the previous value
        column(d, frames, f -> f[0], -128, 127, true); // 0: repeat (-1 loop, 0 hold, 1 once)
        column(d, frames, f -> (f.length - 2) / 3, 1, 255, true); // 1: entries per frame
        column(d, entries, e -> e[0], 1, 32767, true); // 2: duration (> 0, else advanceAnimation never ends)
        column(d, entries, e -> e[1], -128, 127, true); // 3: x at the end of the entry
        column(d, entries, e -> e[2], -128, 127, true); // 4: y
        // The flag is set only when the end position differs from the previous entry's end
        // position in the same frame.
        column(d, entries, e -> e[1] != e[4] || e[2] != e[5] ? 0x40 : 0, 0, 127, true); // 5: 0x40 = move towards x, y
        column(d, entries, e -> e[3], 0, 255, true); // 6: sequence of the entry
        column(d, frames, f -> 1, 1, 1, true); // 7: entries per sequence
        column(d, frames, f -> f[1], 0, 255, false); // 8: sprite index
        column(d, frames, f -> 0, 0, 0, true); // 9: sprite x offset
        column(d, frames, f -> 0, 0, 0, true); // 10: sprite y offset
        return bytes.toByteArray();
    }

    /**
     * Each column starts from 0. A step outside -127 to 127 is written as -128 followed by a
     * short. For example, durations 100, 100, 400 give the steps 100, 0, then -128 and 300.
     */
    static void column(DataOutputStream d, List<int[]> rows, java.util.function.ToIntFunction<int[]> value, int min,
            int max, boolean delta) throws IOException {
        int previous = 0;
        for (int[] row : rows) {
            int v = value.applyAsInt(row), step = delta ? v - previous : v;
            // The range is checked on the value, not on the step.
            if (v < min || v > max) throw new IllegalArgumentException("animation value " + v + " not in " + min + ".." + max);
            if (delta && (step < -127 || step > 127)) {
                d.writeByte(-128); // escape: a 16-bit step follows
                d.writeShort(step);
            } else {
                d.writeByte(step);
            }
            previous = v;
        }
    }

    // ---- levels: the bit stream of 15 readLevelData, 14 readHeader/loadLayers/parseSection ----
    static final Map<String, Integer> ACTOR_SECTION = Map.of("0", 23, "1", 15, "2", 20, "3", 13, "4", 8, "5", 0);

    static void levels(Path legendFile, Path dir) throws IOException {
        // Legend order sets the index each map cell stores, as well as the order of the tile ids
        // and flags. All levels share one legend.
        List<String[]> legend = new ArrayList<>(); // "tile <char> <tile> <flags>" -> char, tile, flags
        for (String line : Files.readAllLines(legendFile, StandardCharsets.UTF_8)) {
            if (!line.startsWith("tile ")) continue;
            String[] w = line.substring(6).replaceAll("(^|\\s)#.*", "").trim().split("\\s+");
            // The character is exactly the sixth character of the line, so it may itself be "#".
            legend.add(new String[] {line.substring(5, 6), w[0], w[1]});
        }
        // Directory order does not matter, because each level writes under its own id and
        // duplicate ids stop the build.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.txt")) {
            for (Path f : files) level(f, legend);
        }
    }

    static void level(Path file, List<String[]> legend) throws IOException {
        Map<String, Integer> head = new HashMap<>();
        List<String> map = new ArrayList<>();
        List<String[]> objects = new ArrayList<>();
        boolean inMap = false;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (inMap) {
                // Map lines are only trimmed. "#" is not stripped inside the map.
                if (line.trim().equals("end")) inMap = false; else map.add(line.trim());
                continue;
            }
            line = line.replaceAll("(^|\\s)#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            // Only two-word lines with a known key go into the header. Every other line is an
            // object.
            if (w[0].equals("map")) inMap = true;
            else if (w.length == 2 && w[0].matches("id|tileset|time|minigame|music|stealth|intel|bombs|target|doorgroup|boss"))
                head.put(w[0], num(w[1]));
            else objects.add(w);
        }
        // Tiles are 22 pixels. For example, 30 x 12 tiles give a map of 660 x 264 pixels.
        int cols = map.get(0).length(), rows = map.size(), width = cols * 22, height = rows * 22;
        String where = file.getFileName().toString();

        Bits b = new Bits(where);
        // stage 0: header (section 11), tiles
        b.put(0, 1);
        b.put(11, 10); // readHeader reads the exit-condition fields only for header kind 11
        int tileset = head.getOrDefault("tileset", 0), intel = head.getOrDefault("intel", 0);
        int bombs = head.getOrDefault("bombs", 0);
        b.put(tileset, 2);
        b.put(head.getOrDefault("minigame", 0), 3);
        b.put(head.getOrDefault("music", 0), 3);
        b.put(head.getOrDefault("time", 300), 10);
        b.put(1, 1); // the exit tile is needed
        b.put(head.getOrDefault("stealth", 0), 1);
        b.put(intel > 0 ? intel + 1 : 0, 5); // both counts are stored plus one
        b.put(bombs > 0 ? bombs + 1 : 0, 5);
        b.put(head.getOrDefault("target", 0), 5);
        b.put(head.getOrDefault("doorgroup", 0), 3);
        b.put(head.getOrDefault("boss", 0), 1);
        b.put(0, 1);
        int maxTile = 0;
        for (String[] t : legend) maxTile = Math.max(maxTile, num(t[1]));
        // For example, a highest tile id of 40 gives bitsNeeded(41) = 6.
        int tileBits = bitsNeeded(maxTile + 1);
        b.put(legend.size(), 16);
        b.put(tileBits, 4);
        for (String[] t : legend) b.put(num(t[1]), tileBits);
        b.put(cols, 16);
        b.put(rows, 16);
        for (String row : map) {
            if (row.length() != cols) throw new IllegalArgumentException(where + ": map rows differ in length");
            for (char c : row.toCharArray()) {
                // If a character appears twice in the legend, its first entry wins.
                int i = 0;
                while (i < legend.size() && legend.get(i)[0].charAt(0) != c) i++;
                if (i == legend.size()) throw new IllegalArgumentException(where + ": no tile '" + c + "'");
                b.put(i, bitsNeeded(legend.size()));
            }
        }
        b.put(0, 8);
        // Each tile's flags must be 0 to 7.
        for (String[] t : legend) b.put(num(t[2]), 3);

        // stage 1: object sections, each with positions as steps along the flattened pixel map
        TreeMap<Integer, List<int[]>> sections = new TreeMap<>(); // id -> {pixel index, fields...}
        int actors = 0, exits = 0;
        for (String[] w : objects) {
            Map<String, Integer> k = new HashMap<>();
            // Options are "key=value" words from the fourth word onwards.
            for (int i = 3; i < w.length; i++) k.put(w[i].split("=")[0], num(w[i].split("=")[1]));
            // Column and row are in tiles. x and y become that tile's top-left pixel.
            int c = num(w[1]), r = num(w[2]), x = c * 22, y = r * 22, section;
            // The first half holds the values and the second half their widths, so the length is
            // always even.
            int[] f; // field values, then their bit widths
            switch (w[0]) {
                case "start": case "exit": case "flags":
                    section = 17;
                    exits += w[0].equals("exit") ? 1 : 0;
                    f = new int[] {k.getOrDefault("v", 0), w[0].equals("start") ? 1 : 0, w[0].equals("exit") ? 1 : 0, 10, 1, 1};
                    break;
                case "enemy":
                    section = ACTOR_SECTION.get(String.valueOf(k.getOrDefault("kind", 0)));
                    actors++;
                    // Enemies are placed at the centre of their tile.
                    x += 11;
                    y += 11;
                    f = new int[] {k.getOrDefault("id", 0), k.getOrDefault("state", 0), k.getOrDefault("left", 2),
                            k.getOrDefault("right", 2), k.getOrDefault("sight", 7), k.getOrDefault("height", 3),
                            k.getOrDefault("respawn", 0), k.containsKey("drop") ? k.get("drop") + 1 : 0,
                            5, 4, 10, 10, 10, 10, 10, 4};
                    break;
                case "pickup": // the flagged tile is the floor under the player (interactAt samples y + 11)
                    section = 7;
                    x += 11;
                    y += 22;
                    f = new int[] {k.get("item") + 1, 4};
                    break;
                case "bomb": // sprite 0 of 1036 spans 22 x 22 above and centred on the position
                    section = 16;
                    x += 11;
                    y += 22;
                    f = new int[0];
                    break;
                case "door": case "elevator": // the 22 x 66 sprite 16 reaches down to the player's tile
                    y -= 44;
                    if (w[0].equals("door")) {
                        section = 12;
                        f = new int[] {k.getOrDefault("open", 0), k.getOrDefault("kind", 0),
                                k.containsKey("drop") ? k.get("drop") + 1 : 0, 1, 3, 4};
                    } else {
                        section = 5;
                        f = new int[] {k.getOrDefault("size", 1), k.getOrDefault("place", 0), k.getOrDefault("group", 0),
                                k.getOrDefault("kind", 0), 3, 3, 3, 3};
                    }
                    break;
                case "switch": // interactAt probes the tile in front of the player, one row up
                    section = 10;
                    y -= 22;
                    f = new int[] {k.get("id"), 5};
                    break;
                case "laser":
                    section = 9;
                    f = new int[] {k.get("id"), k.getOrDefault("type", 0), k.getOrDefault("period", 0),
                            k.getOrDefault("extra", 0), 5, 2, 10, 10};
                    break;
                case "tool":
                    section = 2;
                    f = new int[] {k.get("target"), k.getOrDefault("right", 0), k.getOrDefault("type", 0), 5, 1, 2};
                    break;
                case "target":
                    section = 3;
                    f = new int[] {k.get("id"), k.getOrDefault("type", 0), 5, 2};
                    break;
                case "decor":
                    section = k.getOrDefault("sec", 4);
                    f = new int[] {k.get("tile"), k.getOrDefault("top", 0), tileset == 1 ? 6 : 7, 1};
                    break;
                case "checkpoint":
                    section = 14;
                    f = new int[] {k.getOrDefault("laser", 0), 5};
                    break;
                case "stairs": // the second bit keeps the tile under the step unmarked (14 parseSection 18)
                    section = 18;
                    f = new int[] {k.getOrDefault("up", 0), k.getOrDefault("bottom", 0), k.getOrDefault("top", 0), 1, 1, 1};
                    break;
                case "message":
                    section = 22;
                    f = new int[] {k.getOrDefault("n", 0), 3};
                    break;
                default:
                    throw new IllegalArgumentException(where + ": unknown object " + w[0]);
            }
            int[] entry = new int[f.length + 1];
            // For example, with a width of 660, x = 33 and y = 44 give 29073.
            entry[0] = y * width + x;
            System.arraycopy(f, 0, entry, 1, f.length);
            sections.computeIfAbsent(section, s -> new ArrayList<>()).add(entry);
        }
        if (exits == 0 || actors > 16 || sections.getOrDefault(7, List.of()).size() > 11
                || sections.getOrDefault(16, List.of()).size() < bombs)
            throw new IllegalArgumentException(where + ": needs an exit, at most 16 actors and 11 pickups, and its bombs");
        // For example, 660 x 264 = 174240 needs 18 bits.
        int posBits = bitsNeeded(width * height + 1);
        b.put(sections.size(), 10);
        for (Map.Entry<Integer, List<int[]>> s : sections.entrySet()) {
            List<int[]> list = s.getValue();
            // Positions are written as steps from the position before. Sorting keeps the steps at
            // 0 or more, and Bits.put refuses negative values.
            list.sort(Comparator.comparingInt(e -> e[0])); // steps must not be negative
            // The TreeMap writes sections in ascending id order.
            b.put(s.getKey(), 10);
            b.put(list.size(), 16);
            int at = 0;
            for (int[] e : list) {
                b.put(e[0] - at, posBits);
                at = e[0];
            }
            // All positions come first, then the fields of each entry in the same order as the
            // positions.
            for (int[] e : list) {
                int n = (e.length - 1) / 2;
                for (int i = 0; i < n; i++) b.put(e[1 + i], e[1 + n + i]);
            }
        }
        // The level's "id" line is required and names the entry the level is stored under.
        put(head.get("id"), b.bytes());
    }

    /** Bits for the values 0 .. count-1, as the game's bitsNeeded. */
    static int bitsNeeded(int count) {
        // For example, count 1 gives 0 bits, 2 gives 1 and 5 gives 3. Count 0 also gives 0.
        int bits = -1;
        while (((count - 1) >> ++bits) > 0) ;
        return bits;
    }

    /** Writes fields lowest bit first, as readBits reads them. */
    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final String where;
        int current, used;

        Bits(String where) {
            this.where = where;
        }

        void put(int value, int bits) {
            // With 31 or more bits any non-negative int fits, and in Java a shift by 32 wraps
            // around to no shift. With 0 bits only 0 is accepted.
            if (value < 0 || (bits < 31 && value >> bits != 0))
                throw new IllegalArgumentException(where + ": " + value + " does not fit in " + bits + " bits");
            for (int i = 0; i < bits; i++) {
                // For example, put(5, 3) followed by put(1, 1) gives the byte 13, binary 1101.
                current |= ((value >> i) & 1) << used;
                if (++used == 8) {
                    out.write(current);
                    current = used = 0;
                }
            }
        }

        byte[] bytes() {
            // Unused high bits of the last byte stay 0.
            if (used > 0) out.write(current);
            return out.toByteArray();
        }
    }
}
