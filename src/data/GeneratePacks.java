/*
 * Reads texts.txt, sprites.txt and tables.txt, builds fonts, lookup tables and sound clips itself,
 * and writes each pack with write as an offset-indexed list of entries. The texts are parsed first
 * because their bytes serve twice: as pack 9, and as the character set that decides which glyphs
 * the two fonts in pack 2 contain. Sprites and fonts are built as Sprite objects whose bytes()
 * matches the layout that Animation.load reads back. Sprite text parts reuse render and mainFont.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds the game's resource packs from the plain-text sources beside it: texts.txt (pack 9),
 * sprites.txt (packs 4 and 6), tables.txt (pack 10); the fonts, the character map and the
 * cosine and square-root tables (pack 2) and the silent sound clips (pack 8) are made here.
 * Usage: java GeneratePacks.java SOURCE_DIR OUTPUT_DIR
 */
public class GeneratePacks {
    /**
     * Number of text ids; every id from 0 to 609 must be defined, and an id of 610 or more in
     * texts.txt throws ArrayIndexOutOfBoundsException.
     */
    static final int TEXTS = 610;
    static Font mainFont = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    static Font smallFont = new Font(Font.SANS_SERIF, Font.PLAIN, 8);

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<byte[]> texts = texts(new File(src, "texts.txt"));
        // The texts must be parsed before fonts runs, since fonts takes its glyph set from them.
        write(new File(out, "9"), texts(texts));
        write(new File(out, "2"), fonts(texts));
        Map<String, List<byte[]>> sprites = sprites(new File(src, "sprites.txt"));
        // A pack missing from sprites.txt comes back as null here, and write then fails on it.
        write(new File(out, "4"), sprites.get("4"));
        write(new File(out, "6"), sprites.get("6"));
        write(new File(out, "10"), tables(new File(src, "tables.txt")));
        List<byte[]> clips = new ArrayList<>();
        // All 38 entries of pack 8 are the same silent clip.
        for (int i = 0; i < 38; i++) {
            clips.add(silentMidi());
        }
        write(new File(out, "8"), clips);
    }

    // ---- pack container: u16 entries, u16 chunks (1), u16 chunk start, u32 offsets, entries

    static void write(File file, List<byte[]> entries) throws IOException {
        Bytes b = new Bytes();
        int n = entries.size();
        // Header: entry count, chunk count 1, chunk start 0; all u16, so a count above 65535
        // wraps.
        b.u16(n).u16(1).u16(0);
        // Offsets are absolute from the file start: 6 header bytes plus n + 1 u32 offsets. For
        // entries of 3 and 5 bytes, data starts at 18 and the offsets are 18, 22 and 28, each
        // entry counting one extra leading byte.
        int offset = 6 + 4 * (n + 1);
        for (byte[] e : entries) {
            b.u32(offset);
            offset += 1 + e.length;
        }
        // The closing offset equals the file length, so entry k spans offset[k] + 1 up to offset[k
        // + 1].
        b.u32(offset);
        for (byte[] e : entries) {
            // The zero byte before each entry is the one counted in the offsets above.
            b.u8(0).raw(e);
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(b.toByteArray());
        }
    }

    /**
     * Little-endian writers; u8 keeps only the low 8 bits, so u16(0x1234) writes 34 12, and u32
     * uses >>> so 0xFF000000 writes 00 00 00 FF.
     */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) { write(v); return this; }
        Bytes u16(int v) { return u8(v & 255).u8(v >> 8 & 255); }
        Bytes u32(int v) { return u16(v & 0xFFFF).u16(v >>> 16); }
        Bytes raw(byte[] v) { write(v, 0, v.length); return this; }
    }

    // ---- texts: "id text", "first-last text" with {n} counting from 1 and {id} the id,
    // "first-last/k text" with {q} and {k} counting groups of k; quotes keep outer spaces

    static List<byte[]> texts(File file) throws IOException {
        // Indexed by id; an id given on two lines keeps the later text.
        String[] all = new String[TEXTS];
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Only the first space separates the ids from the text; a line with no space gives its
            // ids an empty text.
            int space = line.indexOf(' ');
            String ids = space < 0 ? line : line.substring(0, space);
            String text = space < 0 ? "" : line.substring(space + 1);
            // Quotes are removed only when they open and close the text, and a lone quote
            // character stays.
            if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            int group = ids.contains("/") ? Integer.parseInt(ids.substring(ids.indexOf('/') + 1)) : 1;
            // "5-7/2" becomes "5-7", so first is 5 and last is 7; a single "12" gives first and
            // last 12.
            String[] range = ids.replaceAll("/.*", "").split("-");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            for (int id = first; id <= last; id++) {
                int i = id - first;
                // For "10-13/2 Stage {q}-{k}", i runs 0 to 3, so ids 10 to 13 get Stage 1-1, 1-2,
                // 2-1 and 2-2.
                all[id] = text.replace("{id}", "" + id).replace("{n}", "" + (i + 1)).replace("{q}", "" + (i / group + 1))
                        .replace("{k}", "" + (i % group + 1));
            }
        }
        List<byte[]> out = new ArrayList<>();
        for (int id = 0; id < TEXTS; id++) {
            if (all[id] == null) {
                throw new IllegalStateException("text " + id + " is missing");
            }
            // ISO-8859-1 gives one byte per character, and any character outside it becomes '?'.
            out.add(all[id].getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    /** Entry 0: all text bytes; entry 1: u16 offsets of texts 0..610. */
    static List<byte[]> texts(List<byte[]> texts) {
        // Offsets are u16, so they wrap once the text bytes pass 65535 in total.
        Bytes data = new Bytes();
        Bytes offsets = new Bytes();
        for (byte[] t : texts) {
            offsets.u16(data.size());
            data.raw(t);
        }
        offsets.u16(data.size());
        return List.of(data.toByteArray(), offsets.toByteArray());
    }

    // ---- pack 2: main font, small font, character map, cosine table, square-root table

    static List<byte[]> fonts(List<byte[]> texts) {
        // A sorted set, so glyph numbers follow byte order and each byte used appears once.
        TreeSet<Integer> chars = new TreeSet<>();
        for (byte[] t : texts) {
            for (byte c : t) {
                chars.add(c & 255);
            }
        }
        // letters the name entry types and characters the game adds to its texts
        for (char c : "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_:,.%$/-x".toCharArray()) {
            chars.add((int) c);
        }
        // Space and newline get no glyph; they keep 255 in charMap, which Animation measures with
        // spaceWidth and does not draw.
        chars.remove((int) ' ');
        chars.remove((int) '\n');
        byte[] charMap = new byte[256];
        // 255 marks a byte without a glyph, so glyph numbers must stay below 255 to be told apart
        // from it.
        java.util.Arrays.fill(charMap, (byte) 255);
        List<Integer> glyphs = new ArrayList<>(chars);
        for (int g = 0; g < glyphs.size(); g++) {
            charMap[glyphs.get(g)] = (byte) g;
        }
        // Each pair is {ink, shadow}, and font turns each pair into one palette; a shadow of -1
        // becomes transparent.
        int[][] mainInk = {{0xFFFFFF, 0x000000}, {0x80E0FF, 0x000000}, {0xFFE040, 0x000000}, {0x000000, -1}};
        int[][] smallInk = {{0xFFFFFF, 0x000000}, {0x000000, -1}, {0xFFE040, 0x000000}, {0x202020, -1}};
        // A quarter turn of a 256-step circle with 256 as 1.0, 65 values: i = 0 gives 256, i = 32
        // gives round(181.02) = 181, and i = 64 gives 0.
        Bytes cos = new Bytes().u8(0x12).u8(65);
        for (int i = 0; i <= 64; i++) {
            cos.u16((int) Math.round(256 * Math.cos(i * 2 * Math.PI / 256)));
        }
        // floor(sqrt(256 * i)), which is 16 * sqrt(i): i = 2 gives 22, i = 4 gives 32, i = 255
        // gives 255.
        Bytes sqrt = new Bytes().u8(0x1A).u16(256);
        for (int i = 0; i < 256; i++) {
            sqrt.u16((int) Math.floor(Math.sqrt(256.0 * i)));
        }
        // Both fonts are drawn from the same glyph list, so one character map serves both.
        return List.of(font(mainFont, glyphs, mainInk, 0), font(smallFont, glyphs, smallInk, 0), charMap,
                cos.toByteArray(), sqrt.toByteArray());
    }

    /** A font in Animation's layout: glyph g is frame g, drawn from image g. */
    static byte[] font(Font font, List<Integer> glyphs, int[][] inks, int marginY) {
        Sprite s = new Sprite();
        for (int[] ink : inks) {
            // Palette colour 0 is transparent, 1 is the ink and 2 the shadow, matching the indices
            // render writes; palette p is inks[p].
            s.palettes.add(new int[] {0, 0xFF000000 | ink[0], ink[1] < 0 ? 0 : 0xFF000000 | ink[1]});
        }
        int height = metrics(font).getAscent() + 2;
        for (int g = 0; g < glyphs.size(); g++) {
            // Decoding the single byte as ISO-8859-1 gives back the character that texts encoded
            // to that byte.
            String c = new String(new byte[] {(byte) (int) glyphs.get(g)}, StandardCharsets.ISO_8859_1);
            int[][] mask = render(c, font, 1);
            // The frame is one column narrower than the mask, so the shadow column does not add to
            // the advance; identical glyph bitmaps share one image through s.image.
            s.frames.put(g, new int[] {0, 0, mask[0].length - 1, height, s.image(mask), 0, 0});
        }
        // Fields in the order Animation reads them: glyph height, spacing 0, marginY, space width.
        s.font = new int[] {height, 0, marginY, metrics(font).charWidth(' ')};
        return s.bytes();
    }

    static FontMetrics metrics(Font font) {
        // Metrics come from the graphics of a 1x1 image, so no screen is needed.
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
    }

    /** Colour index 1 where the text is inked, 2 for its shadow one pixel down and right. */
    static int[][] render(String text, Font font, int ink) {
        FontMetrics m = metrics(font);
        // One extra column and the extra rows leave room for the shadow drawn down and to the
        // right.
        int w = Math.max(1, m.stringWidth(text)) + 1;
        int h = m.getAscent() + 3;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With anti-aliasing off, any pixel with alpha above 0 counts as inked below.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(java.awt.Color.BLACK);
        g.drawString(text, 0, m.getAscent());
        int[][] mask = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // An uninked pixel whose upper-left neighbour is inked becomes shadow: ink at (3,
                // 2) puts shadow at (4, 3). Shadow is added only when ink is 1.
                if ((img.getRGB(x, y) >>> 24) > 0) {
                    mask[y][x] = ink;
                } else if (x > 0 && y > 0 && (img.getRGB(x - 1, y - 1) >>> 24) > 0 && ink == 1) {
                    mask[y][x] = 2;
                }
            }
        }
        return mask;
    }

    // ---- sprites

    /** One sprite in Animation's byte layout. */
    static class Sprite {
        /**
         * Every palette must have the same length as the first one, since bytes writes only
         * palettes.get(0).length as the colour count.
         */
        List<int[]> palettes = new ArrayList<>();
        List<int[][]> images = new ArrayList<>();
        /** frame id -> {x, y, w, h, then image, dx, dy for each part} */
        TreeMap<Integer, int[]> frames = new TreeMap<>();
        /** action id -> {frame, ticks, frame, ticks, ...} */
        TreeMap<Integer, int[]> actions = new TreeMap<>();
        int[] font;

        /**
         * Returns the index of an equal image if one is already stored, so repeated bitmaps take
         * space once.
         */
        int image(int[][] pixels) {
            for (int i = 0; i < images.size(); i++) {
                if (java.util.Arrays.deepEquals(images.get(i), pixels)) {
                    return i;
                }
            }
            images.add(pixels);
            return images.size() - 1;
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.u8(palettes.size()).u8(palettes.get(0).length);
            for (int[] p : palettes) {
                for (int c : p) {
                    b.u32(c);
                }
            }
            b.u16(images.size());
            for (int[][] img : images) {
                // Sizes are u8, so a side over 255 pixels wraps.
                b.u8(img[0].length).u8(img.length);
            }
            // Frame ids are written densely from 0 to the highest id; a missing id becomes an
            // empty box with no parts.
            int frameCount = frames.isEmpty() ? 0 : frames.lastKey() + 1;
            b.u16(frameCount);
            for (int f = 0; f < frameCount; f++) {
                int[] d = frames.getOrDefault(f, new int[4]);
                // Negative x, y, dx or dy go out as their low 16 bits, and Animation reads them
                // back as signed values. Each part gets flip 0.
                b.u16(d[0]).u16(d[1]).u16(d[2]).u16(d[3]).u8((d.length - 4) / 3);
                for (int i = 4; i < d.length; i += 3) {
                    b.u16(d[i]).u16(d[i + 1]).u16(d[i + 2]).u8(0);
                }
            }
            int actionCount = actions.isEmpty() ? 0 : actions.lastKey() + 1;
            b.u16(actionCount);
            for (int a = 0; a < actionCount; a++) {
                // A missing action becomes one step: frame 0 with duration 0.
                int[] d = actions.getOrDefault(a, new int[] {0, 0});
                b.u8(d.length / 2);
                for (int i = 0; i < d.length; i += 2) {
                    b.u16(d[i]).u8(d[i + 1]);
                }
            }
            if (font == null) {
                b.u8(0);
            } else {
                b.u8(1).u8(font[0]).u8(font[1]).u8(font[2]).u8(font[3]);
            }
            // Pixels follow image order, so the offsets Animation.load builds by adding width *
            // height land on each image's start.
            Bytes data = new Bytes();
            for (int[][] img : images) {
                for (int[] row : img) {
                    for (int c : row) {
                        data.u8(c);
                    }
                }
            }
            return b.u32(data.size()).raw(data.toByteArray()).toByteArray();
        }
    }

    /**
     * sprites.txt: "sprite PACK/ENTRY" starts a sprite; "palette RRGGBB ..." adds a palette whose
     * colour 0 is transparent and not listed; "frame IDS X Y W H PART..." with the parts "fill C"
     * (the box in colour C), "rect X Y W H C" and "text X Y C STRING"; "action IDS STEP..." with
     * the steps FRAMES:TICKS, FRAMES being N, A-B or A-B/STEP. IDS is N, A-B or A-B/STEP; on a range
     * line {expression} is worked out with i (0 for the first id, counting the ids) and n (i + 1).
     */
    static Map<String, List<byte[]>> sprites(File file) throws IOException {
        Map<String, TreeMap<Integer, Sprite>> packs = new TreeMap<>();
        // The sprite that palette, frame and action lines add to; any such line before the first
        // sprite line throws NullPointerException.
        Sprite s = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            if (w[0].equals("sprite")) {
                // "sprite 4/3" files the sprite as entry 3 of pack "4"; naming the same entry
                // again replaces it.
                String[] at = w[1].split("/");
                s = new Sprite();
                packs.computeIfAbsent(at[0], k -> new TreeMap<>()).put(Integer.parseInt(at[1]), s);
                continue;
            }
            if (w[0].equals("palette")) {
                // p[0] stays 0, the transparent colour, so "palette FF0000 00FF00" gives {0,
                // 0xFFFF0000, 0xFF00FF00}.
                int[] p = new int[w.length];
                for (int i = 1; i < w.length; i++) {
                    p[i] = 0xFF000000 | Integer.parseInt(w[i], 16);
                }
                s.palettes.add(p);
                continue;
            }
            String[] ids = w[1].split("/")[0].split("-");
            int first = Integer.parseInt(ids[0]);
            int last = Integer.parseInt(ids[ids.length - 1]);
            // "0-6/3" covers ids 0, 3 and 6, and the index passed to substitute is then 0, 1 and
            // 2.
            int step = w[1].contains("/") ? Integer.parseInt(w[1].split("/")[1]) : 1;
            for (int id = first; id <= last; id += step) {
                // Split again for each id, because substitute rewrites the words and each id needs
                // them fresh.
                String[] v = line.split("\\s+");
                for (int k = 2; k < v.length; k++) {
                    v[k] = substitute(v[k], (id - first) / step);
                }
                // Any first word other than frame is read as an action.
                if (w[0].equals("frame")) {
                    s.frames.put(id, frame(s, v));
                } else {
                    s.actions.put(id, action(v));
                }
            }
        }
        Map<String, List<byte[]>> out = new TreeMap<>();
        for (Map.Entry<String, TreeMap<Integer, Sprite>> pack : packs.entrySet()) {
            List<byte[]> entries = new ArrayList<>();
            // Entry numbers must run from 0 without gaps; a missing entry gives null here and
            // bytes() throws.
            for (int e = 0; e <= pack.getValue().lastKey(); e++) {
                entries.add(pack.getValue().get(e).bytes());
            }
            out.put(pack.getKey(), entries);
        }
        return out;
    }

    static int[] frame(Sprite s, String[] v) {
        List<Integer> d = new ArrayList<>();
        for (int k = 2; k < 6; k++) {
            d.add(Integer.parseInt(v[k]));
        }
        for (int k = 6; k < v.length; ) {
            if (v[k].equals("fill")) {
                // The fill image is the size of the box and is placed at the box's own x and y.
                d.add(s.image(solid(d.get(2), d.get(3), Integer.parseInt(v[k + 1]))));
                d.add(d.get(0));
                d.add(d.get(1));
                k += 2;
            } else if (v[k].equals("rect")) {
                d.add(s.image(solid(Integer.parseInt(v[k + 3]), Integer.parseInt(v[k + 4]), Integer.parseInt(v[k + 5]))));
                d.add(Integer.parseInt(v[k + 1]));
                d.add(Integer.parseInt(v[k + 2]));
                k += 6;
            } else {
                // The string is one word, since the line is split on whitespace; it gets a shadow
                // only when C is 1.
                d.add(s.image(render(v[k + 4], mainFont, Integer.parseInt(v[k + 3]))));
                d.add(Integer.parseInt(v[k + 1]));
                d.add(Integer.parseInt(v[k + 2]));
                k += 5;
            }
        }
        return d.stream().mapToInt(Integer::intValue).toArray();
    }

    static int[][] solid(int w, int h, int colour) {
        int[][] img = new int[h][w];
        for (int[] row : img) {
            java.util.Arrays.fill(row, colour);
        }
        return img;
    }

    static int[] action(String[] v) {
        List<Integer> d = new ArrayList<>();
        for (int k = 2; k < v.length; k++) {
            String[] step = v[k].split(":");
            String[] frames = step[0].split("/")[0].split("-");
            int by = step[0].contains("/") ? Integer.parseInt(step[0].split("/")[1]) : 1;
            // "0-4/2:3" adds frames 0, 2 and 4 for 3 ticks each, and "7:0" holds frame 7.
            for (int f = Integer.parseInt(frames[0]); f <= Integer.parseInt(frames[frames.length - 1]); f += by) {
                d.add(f);
                d.add(Integer.parseInt(step[1]));
            }
        }
        return d.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Replaces each {expression} in a word by its value for the range index i. */
    static String substitute(String word, int i) {
        while (word.contains("{")) {
            int a = word.indexOf('{');
            int b = word.indexOf('}', a);
            // n is expanded before i is replaced, so the i it brings in also gets the number: for
            // i = 2, "n*4" becomes "(2+1)*4", which is 12.
            String e = word.substring(a + 1, b).replace("n", "(i+1)").replace("i", "" + i);
            word = word.substring(0, a) + new Expression(e).sum() + word.substring(b + 1);
        }
        return word;
    }

    /** + - * / % and brackets over whole numbers. */
    static class Expression {
        final String s;
        int p;

        /**
         * p is the read position that sum, product and atom advance as they consume the text.
         */
        Expression(String s) { this.s = s.replace(" ", ""); }

        /**
         * Left to right at the lowest precedence: "10-4-3" is 3, and "2+3*4" is 14 because product
         * runs first.
         */
        int sum() {
            int v = product();
            while (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) {
                v = s.charAt(p++) == '+' ? v + product() : v - product();
            }
            return v;
        }

        int product() {
            int v = atom();
            while (p < s.length() && "*/%".indexOf(s.charAt(p)) >= 0) {
                char op = s.charAt(p++);
                int r = atom();
                // Java integer arithmetic: division truncates toward zero, % takes the sign of the
                // left side, and dividing by 0 throws ArithmeticException.
                v = op == '*' ? v * r : op == '/' ? v / r : v % r;
            }
            return v;
        }

        int atom() {
            if (s.charAt(p) == '-') {
                p++;
                return -atom();
            }
            if (s.charAt(p) == '(') {
                p++;
                int v = sum();
                // Steps over the closing bracket without checking what character it is.
                p++;
                return v;
            }
            int start = p;
            while (p < s.length() && Character.isDigit(s.charAt(p))) {
                p++;
            }
            // If no digit is found, parseInt gets an empty string and throws
            // NumberFormatException.
            return Integer.parseInt(s.substring(start, p));
        }
    }

    // ---- pack 10: word arrays (u32 count | 0x100000 for an array of arrays, then s32 values)

    static List<byte[]> tables(File file) throws IOException {
        Map<String, List<int[]>> rows = new TreeMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            int[] values = new int[w.length - 1];
            for (int i = 1; i < w.length; i++) {
                values[i - 1] = Integer.parseInt(w[i]);
            }
            List<int[]> table = rows.computeIfAbsent(w[0], k -> new ArrayList<>());
            // Each lanes line is one row; for any other name, each value becomes a row of its own,
            // so "quiz 1 2 3" adds three rows.
            if (w[0].equals("lanes")) {
                table.add(values);
            } else {
                for (int v : values) {
                    table.add(new int[] {v});
                }
            }
        }
        List<byte[]> out = new ArrayList<>();
        // The entry order is fixed; a name with no lines gives null here and throws.
        for (String name : new String[] {"lanes", "quiz", "years"}) {
            Bytes b = new Bytes().u32(rows.get(name).size() | 0x100000);
            for (int[] row : rows.get(name)) {
                b.u32(row.length);
                for (int v : row) {
                    b.u32(v);
                }
            }
            out.add(b.toByteArray());
        }
        return out;
    }

    /** A standard MIDI file whose one track holds only a rest of one beat and its end. */
    static byte[] silentMidi() {
        // u32 writes little-endian, so Integer.reverseBytes makes the lengths come out big-endian
        // as MIDI needs. The header gives format 0, one track and 96 ticks per beat, and the track
        // has a delta of 96 ticks followed by the end-of-track event FF 2F 00.
        return new Bytes().raw("MThd".getBytes()).u32(Integer.reverseBytes(6)).raw(new byte[] {0, 0, 0, 1, 0, 96})
                .raw("MTrk".getBytes()).u32(Integer.reverseBytes(4)).raw(new byte[] {0x60, (byte) 0xFF, 0x2F, 0})
                .toByteArray();
    }
}
