import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Builds src/main/resources from the readable sources in resources-src.
 * Run from the repository root: java tools/BuildResources.java
 * Formats follow the loaders in GameMidlet.java (see resources-src/objects.txt).
 */
public class BuildResources {
    static final Path SRC = Path.of("resources-src"), OUT = Path.of("src/main/resources");
    /**
     * Sorted maps, so res.raw lists objects by ascending id; ids without a flags entry get 0.
     */
    static final TreeMap<Integer, byte[]> objects = new TreeMap<>();
    static final TreeMap<Integer, Integer> flags = new TreeMap<>();
    static TreeMap<Integer, String> strings;
    static String charset;
    static int glyphHeight;

    public static void main(String[] args) throws IOException {
        // Lets the AWT drawing below run without a display.
        System.setProperty("java.awt.headless", "true");
        strings = readStrings("strings.txt", new TreeMap<>());
        write("sr.ini", stringTable(strings));
        // Starts from a copy of the English table, so ids missing from strings_fr.txt keep their
        // English text.
        TreeMap<Integer, String> french = readStrings("strings_fr.txt", new TreeMap<>(strings));
        write("sr_fr.ini", stringTable(french));
        // the font holds printable ASCII and every other character the texts use
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = ' '; c < 127; c++) chars.add(c);
        // Characters below space, such as '\n', get no glyph; the set keeps the charset in
        // code-point order.
        for (String s : french.values()) for (char c : s.toCharArray()) if (c >= ' ') chars.add(c);
        StringBuilder sb = new StringBuilder();
        for (char c : chars) sb.append(c);
        // Must be set before objects.txt is read, since its glyphs and font lines use it.
        charset = sb.toString();

        for (String line : lines("objects.txt")) buildObject(line.split("\\s+"));
        // Built after objects.txt, so these replace any 239 or 135 given there.
        objects.put(239, ints(menuTable()));
        objects.put(135, levelTable());

        // res.raw: u8 count, count x {u8 id, u8 flags, s32 offset, s32 size}, data (GameMidlet.loadObjectBytes)
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Out dir = new Out();
        // Count, ids and flags are single bytes; only their low 8 bits are kept.
        dir.writeByte(objects.size());
        for (Map.Entry<Integer, byte[]> e : objects.entrySet()) {
            dir.writeByte(e.getKey());
            dir.writeByte(flags.getOrDefault(e.getKey(), 0));
            // Offsets count from the start of the data block, which follows the 1 + 10 * count
            // directory bytes.
            dir.writeInt(data.size());
            dir.writeInt(e.getValue().length);
            data.write(e.getValue());
        }
        dir.write(data.toByteArray());
        write("res.raw", rawFile(dir.bytes()));
        write("table.raw", new byte[4]);   // empty (id, file) map: every object lives in res.raw
        write("url.dat", urlFile());
    }

    /** A ".raw" file is an int32 length followed by the bytes (GameMidlet.readResource). */
    static byte[] rawFile(byte[] b) throws IOException {
        // A 3-byte input gives 7 bytes: 00 00 00 03, then the data.
        Out o = new Out();
        o.writeInt(b.length);
        o.write(b);
        return o.bytes();
    }

    static void write(String name, byte[] b) throws IOException {
        Files.createDirectories(OUT);
        Files.write(OUT.resolve(name), b);
        System.out.println(name + ": " + b.length + " bytes");
    }

    /** Lines without comments ("# " to the end of the line; "#" alone starts no comment) or blank lines. */
    static List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(SRC.resolve(file), StandardCharsets.UTF_8)) {
            // Drops "# ..." at the start or after whitespace, and a line that is only "#"; "a#b"
            // and "#x" stay.
            l = l.replaceAll("(^|\\s)# .*|^#$", "");
            if (!l.isBlank()) out.add(l.strip());
        }
        return out;
    }

    // ---- strings: "id<TAB>text", '\n' written as \n ----

    static TreeMap<Integer, String> readStrings(String file, TreeMap<Integer, String> into) throws IOException {
        for (String l : Files.readAllLines(SRC.resolve(file), StandardCharsets.UTF_8)) {
            // Unlike lines(), any line starting with "#" is skipped here, and "# " inside a text
            // is kept.
            if (l.isBlank() || l.startsWith("#")) continue;
            // Limit 2 keeps tabs inside the text; a line without a tab fails on p[1].
            String[] p = l.split("\t", 2);
            // A repeated id replaces the earlier text.
            into.put(Integer.parseInt(p[0].strip()), p[1].replace("\\n", "\n"));
        }
        return into;
    }

    /** sr.ini: int32 tables, {UTF name, int32 offset}, then int32 count, int32 0, count x {int32 id, UTF text}. */
    static byte[] stringTable(TreeMap<Integer, String> table) throws IOException {
        Out o = new Out();
        o.writeInt(1);
        o.writeUTF("");            // "" matches every locale
        // Header is int32 (4) + empty UTF (2-byte length) + int32 (4) = 10 bytes.
        o.writeInt(10);            // the table starts right after this header
        o.writeInt(table.size());
        o.writeInt(0);
        for (Map.Entry<Integer, String> e : table.entrySet()) {
            o.writeInt(e.getKey());  // ascending: GameMidlet.indexOfKey is a binary search
            // Modified UTF-8 with a u16 length; a text over 65535 encoded bytes throws.
            o.writeUTF(e.getValue());
        }
        return o.bytes();
    }

    // ---- objects.txt ----

    static void buildObject(String[] t) throws IOException {
        String kind = t[1];
        byte[] b;
        switch (kind) {
            case "data": b = data(t, 2); break;
            // Fields: id kind width height fill [outline] [shape]; "-" as outline means none.
            case "png": b = png(shapeImage(num(t[2]), num(t[3]), color(t[4]), t.length > 5 ? color(t[5]) : null, t.length > 6 ? t[6] : "rect")); break;
            case "icons": b = png(icons(num(t[2]), color(t[3]), t)); break;
            case "frames": b = frameSet(squares(num(t[2]), num(t[3]), num(t[4])), num(t[3]), num(t[4])); break;
            case "glyphs": b = glyphs(t[2], num(t[3]), color(t[4])); break;
            case "font": b = font(num(t[2]), num(t[3]), num(t[4]), num(t[5])); break;
            // The flag byte is recorded only for MIDI objects.
            case "midi": b = silentMidi(); flags.put(num(t[0]), 3); break;   // flags = format + 3, MIDI is format 0
            default: throw new IllegalArgumentException("unknown kind " + kind);
        }
        // An id containing a dot is a file name and goes to its own file instead of res.raw.
        if (t[0].contains(".")) write(t[0], b);
        else objects.put(num(t[0]), b);
    }

    static int num(String s) {
        boolean neg = s.startsWith("-");
        if (neg) s = s.substring(1);
        // Read as long then cast, so 0xFFFFFFFF gives -1.
        long v = s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        return (int) (neg ? -v : v);
    }

    static Color color(String s) {
        // The first character (e.g. '#') is skipped and the rest read as hex RGB, fully opaque.
        return s.equals("-") ? null : new Color(Integer.parseInt(s.substring(1), 16));
    }

    /**
     * Typed values: "i32", "u8" and "chars" switch the encoding of what follows (default i32);
     * "v*n" repeats a value, "( ... )*n" repeats a group; "chars" writes each token's ASCII bytes.
     */
    static byte[] data(String[] t, int from) throws IOException {
        List<String> tokens = new ArrayList<>();
        for (int i = from; i < t.length; i++) tokens.add(t[i]);
        Out o = new Out();
        // One-element array so a type switch made inside a group carries on after it: "u8 ( 1 )*2
        // 3" writes three bytes.
        emit(o, tokens, new String[] {"i32"});
        return o.bytes();
    }

    static void emit(Out o, List<String> tokens, String[] type) throws IOException {
        for (int i = 0; i < tokens.size(); i++) {
            String s = tokens.get(i);
            if (s.equals("i32") || s.equals("u8") || s.equals("chars")) {
                type[0] = s;
            } else if (s.equals("(")) {
                int depth = 1, j = i;
                while (depth > 0) {
                    String u = tokens.get(++j);
                    if (u.equals("(")) depth++;
                    // The closing token must be ")*n"; a bare ")" fails when n is read.
                    if (u.startsWith(")")) depth--;
                }
                int times = num(tokens.get(j).substring(2));   // ")*n"
                // The group body excludes the "(" and ")*n" tokens.
                for (int k = 0; k < times; k++) emit(o, tokens.subList(i + 1, j), type);
                i = j;
            } else if (type[0].equals("chars")) {
                // Token bytes go out back to back, with no separator or terminator.
                o.write(s.getBytes(StandardCharsets.US_ASCII));
            } else {
                // "7*4" writes 7 four times.
                String[] p = s.split("\\*");
                int v = num(p[0]), n = p.length > 1 ? num(p[1]) : 1;
                for (int k = 0; k < n; k++) {
                    if (type[0].equals("i32")) o.writeInt(v);
                    else o.writeByte(v);
                }
            }
        }
    }

    static byte[] ints(int[] v) throws IOException {
        Out o = new Out();
        for (int x : v) o.writeInt(x);
        return o.bytes();
    }

    // ---- placeholder images ----

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /** A filled shape ("rect", or a "left"/"right" pointing triangle) with an optional 1-px outline. */
    static BufferedImage shapeImage(int w, int h, Color fill, Color outline, String shape) {
        BufferedImage img = image(w, h);
        Graphics2D g = img.createGraphics();
        shape(g, shape, 0, 0, w, h, fill);
        if (outline != null) {
            g.setColor(outline);
            // drawRect spans width + 1 pixels, hence w - 1 and h - 1 to stay inside.
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        return img;
    }

    static void shape(Graphics2D g, String shape, int x, int y, int w, int h, Color c) {
        g.setColor(c);
        switch (shape) {
            case "rect": g.fillRect(x, y, w, h); break;
            // Apex at the left middle, base along the right edge.
            case "left": g.fillPolygon(new int[] {x + w, x + w, x}, new int[] {y, y + h, y + h / 2}, 3); break;
            case "right": g.fillPolygon(new int[] {x, x, x + w}, new int[] {y, y + h, y + h / 2}, 3); break;
            case "circle": g.fillOval(x + 1, y + 1, w - 2, h - 2); break;
            case "cross":
                // Ends are inset 3 and 4 px so the 3-px stroke stays inside the square.
                g.setStroke(new BasicStroke(3));
                g.drawLine(x + 3, y + 3, x + w - 4, y + h - 4);
                g.drawLine(x + w - 4, y + 3, x + 3, y + h - 4);
                break;
            default: throw new IllegalArgumentException("unknown shape " + shape);
        }
    }

    /** Soft-key icons (object 222): square icons side by side, shapes named from t[4] on. */
    static BufferedImage icons(int size, Color c, String[] t) {
        // One square per shape name: size 16 with three shapes gives 48x16.
        BufferedImage img = image(size * (t.length - 4), size);
        Graphics2D g = img.createGraphics();
        // Each shape sits 2 px inside its square on every side.
        for (int i = 4; i < t.length; i++) shape(g, t[i], (i - 4) * size + 2, 2, size - 4, size - 4, c);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Generic sprite frames: outlined squares told apart by colour. */
    static List<BufferedImage> squares(int count, int w, int h) {
        List<BufferedImage> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Hues evenly spaced: count 4 gives 0, 0.25, 0.5 and 0.75.
            Color c = Color.getHSBColor(i / (float) count, 0.6f, 0.9f);
            frames.add(shapeImage(w, h, c, Color.WHITE, "rect"));
        }
        return frames;
    }

    /** Frame set, format 0x20: 13-byte header, then per frame an int32 length and a PNG (GameMidlet.loadImageFrames). */
    static byte[] frameSet(List<BufferedImage> frames, int w, int h) throws IOException {
        Out o = new Out();
        // Header: 2+2+2+1+1+1+4 = 13 bytes.
        o.writeShort(0);              // image flags
        o.writeShort(w);
        o.writeShort(h);
        o.writeByte(0x20);            // format: embedded PNG frames
        o.writeByte(0);
        // A single byte, so at most 255 frames.
        o.writeByte(frames.size());
        o.writeInt(0);
        for (BufferedImage f : frames) {
            byte[] p = png(f);
            o.writeInt(p.length);
            o.write(p);
        }
        return o.bytes();
    }

    /** One frame per charset character, drawn from a system font without anti-aliasing. */
    static byte[] glyphs(String fontName, int size, Color c) throws IOException {
        Font font = new Font(fontName, Font.PLAIN, size);
        Graphics2D probe = image(1, 1).createGraphics();
        FontMetrics fm = probe.getFontMetrics(font);
        glyphHeight = fm.getAscent() + fm.getDescent();
        List<BufferedImage> frames = new ArrayList<>();
        int maxW = 1;
        for (char ch : charset.toCharArray()) {
            // Images need a positive width, so zero-width characters get 1 px.
            int w = Math.max(1, fm.charWidth(ch));
            maxW = Math.max(maxW, w);
            BufferedImage img = image(w, glyphHeight);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(c);
            // Baseline at the ascent puts the glyph top at the image top.
            g.drawString(String.valueOf(ch), 0, fm.getAscent());
            g.dispose();
            frames.add(img);
        }
        // The header size uses the widest glyph.
        return frameSet(frames, maxW, glyphHeight);
    }

    /**
     * Font object (GameMidlet.loadBitmapFont): int32 object-table entry of the glyphs, UTF charset, u8 width of
     * unknown characters, u8 height (line height = height - 3, line pitch = height - 2), s8 spacing, s8 fixed
     * width (negative: each glyph image's own width).
     */
    static byte[] font(int entry, int defaultWidth, int spacing, int fixedWidth) throws IOException {
        // glyphHeight is set only by glyphs(), so that line must come first in objects.txt.
        if (glyphHeight == 0) throw new IllegalStateException("the glyphs line must come before the font line");
        Out o = new Out();
        o.writeInt(entry);
        o.writeUTF(charset);
        o.writeByte(defaultWidth);
        // With glyphHeight 12 this stores 14: line height 11, line pitch 12.
        o.writeByte(glyphHeight + 2);
        o.writeByte(spacing);
        // Negative values go out as their low byte, e.g. -1 as 0xFF, read back as s8.
        o.writeByte(fixedWidth);
        return o.bytes();
    }

    /** Format-0 MIDI file, one track: a note-off, 960 ticks (one second) of nothing, end of track. */
    static byte[] silentMidi() throws IOException {
        Out o = new Out();
        o.write("MThd".getBytes(StandardCharsets.US_ASCII));
        o.writeInt(6);
        o.writeShort(0);        // format 0
        o.writeShort(1);        // one track
        o.writeShort(480);      // ticks per quarter note
        // Delta 0, note-off key 60; then delta 0x87 0x40 = 7 * 128 + 64 = 960 ticks, two quarter
        // notes at 480; then end of track.
        byte[] track = {0x00, (byte) 0x80, 60, 0, (byte) 0x87, 0x40, (byte) 0xFF, 0x2F, 0x00};
        o.write("MTrk".getBytes(StandardCharsets.US_ASCII));
        o.writeInt(track.length);
        o.write(track);
        return o.bytes();
    }

    // ---- menu.txt -> object 239 ----

    /** Blocks at int offsets: [title, type, n, cursor], n x [text, 0, disabled, command], 2 x [label, player, 0, command]. */
    static int[] menuTable() throws IOException {
        TreeMap<Integer, List<int[]>> blocks = new TreeMap<>();
        List<int[]> cur = null;
        int[] header = null;
        for (String l : lines("menu.txt")) {
            String[] t = l.split("\\s+");
            switch (t[0]) {
                case "screen":
                    cur = new ArrayList<>();
                    header = new int[] {num(t[2]), num(t[3]), 0, num(t[4])};
                    cur.add(header);
                    // Two placeholders at the end for the soft-key rows; null rows leave zeros in
                    // the table.
                    cur.add(null);
                    cur.add(null);       // the two soft keys (zeros unless given)
                    blocks.put(num(t[1]), cur);
                    text(header[0]);
                    break;
                case "item":
                    // Inserted before the soft-key rows so items keep file order; the disabled
                    // value defaults to 0.
                    cur.add(cur.size() - 2, new int[] {text(num(t[1])), 0, t.length > 3 ? num(t[3]) : 0, num(t[2])});
                    header[2]++;
                    break;
                case "soft":
                    // The first soft line fills the first slot, any later one the second.
                    int slot = cur.get(cur.size() - 2) == null ? cur.size() - 2 : cur.size() - 1;
                    cur.set(slot, new int[] {text(num(t[1])), num(t[2]), 0, num(t[3])});
                    break;
                default: throw new IllegalArgumentException(l);
            }
        }
        int end = 0;
        // The last block fixes the size: its offset plus 4 ints per row.
        int[] table = new int[blocks.lastKey() + 4 * blocks.lastEntry().getValue().size()];
        for (Map.Entry<Integer, List<int[]>> b : blocks.entrySet()) {
            if (b.getKey() < end) throw new IllegalStateException("menu block " + b.getKey() + " overlaps the one before");
            int at = b.getKey();
            for (int[] row : b.getValue()) {
                if (row != null) System.arraycopy(row, 0, table, at, 4);
                at += 4;
            }
            // Only type 0x200 reads the block's soft-key rows; other types may let the next block
            // start on them when they are left empty (they are still copied, but never read).
            List<int[]> rows = b.getValue();
            // Only the type's 0xf00 bits are compared with 0x200.
            boolean softUnused = (rows.get(0)[1] & 0xf00) != 0x200 && rows.get(rows.size() - 1) == null
                    && rows.get(rows.size() - 2) == null;
            // Two unread soft rows are 8 ints, which the next block may reuse.
            end = softUnused ? at - 8 : at;
        }
        return table;
    }

    /** Text ids must exist in strings.txt; 0 and the negative markers (-3000, -3001, -4000, -4001) are not ids. */
    static int text(int id) {
        // Only positive ids are checked.
        if (id > 0 && !strings.containsKey(id)) throw new IllegalStateException("no string " + id);
        return id;
    }

    // ---- levels.txt -> object 135 ----

    /**
     * Mode-4 levels (MainCanvas.loadModeFour): int count, per level int length and 16 ints per room, packed as
     * s8 dictionary size, u16 unpacked size, dictionary, then codes: c > 0 repeats dict[next] c times,
     * c < 0 copies the next -c dictionary indices.
     */
    static byte[] levelTable() throws IOException {
        List<List<int[]>> levels = new ArrayList<>();
        List<Integer> copies = new ArrayList<>();
        int[] room = null;
        int band = 0;
        for (String l : lines("levels.txt")) {
            String[] t = l.split("\\s+");
            if (t[0].equals("level")) {
                levels.add(new ArrayList<>());
                copies.add(num(t[1]));
            } else if (t[0].equals("room")) {
                room = new int[16];
                band = 0;
                levels.get(levels.size() - 1).add(room);
                for (int i = 1; i < t.length; i++) {
                    String[] kv = t[i].split("=");
                    String[] v = kv[1].split(",");
                    switch (kv[0]) {
                        // object=k,type,x,y fills ints 6+2k and 7+2k; k from 0 to 2 stays below
                        // the special at 12.
                        case "object": room[6 + 2 * num(v[0])] = num(v[1]); room[7 + 2 * num(v[0])] = xy(v[2], v[3]); break;
                        case "special": room[12] = num(v[0]); break;
                        case "at": room[13] = xy(v[0], v[1]); break;
                        case "exits": room[14] = num(v[0]); break;
                        case "flags": room[15] = num(v[0]); break;
                        default: throw new IllegalArgumentException(l);
                    }
                }
            } else {
                // a wall band: 40 columns, '#' = wall; bit 39 of (word0 << 20 | word1) is column 0
                if (t[0].length() != 40) throw new IllegalArgumentException("band needs 40 columns: " + l);
                long bits = 0;
                for (char c : t[0].toCharArray()) bits = bits << 1 | (c == '#' ? 1 : 0);
                // High 20 bits in the first word, low 20 in the second: '#' then 39 '.' gives
                // 0x80000 and 0.
                room[2 * band] = (int) (bits >> 20);
                room[2 * band + 1] = (int) (bits & 0xFFFFF);
                band++;
            }
        }
        Out o = new Out();
        // Count of levels written, copies included.
        o.writeInt(copies.stream().mapToInt(Integer::intValue).sum());
        for (int i = 0; i < levels.size(); i++) {
            for (int c = 0; c < copies.get(i); c++) {
                // Level length in ints: 16 per room.
                o.writeInt(16 * levels.get(i).size());
                for (int[] r : levels.get(i)) for (int v : r) o.writeInt(v);
            }
        }
        return pack(o.bytes());
    }

    static int xy(String x, String y) {
        return num(x) << 16 | num(y);
    }

    static byte[] pack(byte[] raw) throws IOException {
        TreeSet<Integer> dict = new TreeSet<>();
        // Distinct byte values in ascending order; codes refer to their indices.
        for (byte b : raw) dict.add(b & 0xFF);
        List<Integer> d = new ArrayList<>(dict);
        // The dictionary size is written as s8 and the unpacked size as u16, hence the limits.
        if (d.size() > 127 || raw.length > 0xFFFF) throw new IllegalStateException("level table too large to pack");
        Out o = new Out();
        o.writeByte(d.size());
        o.writeShort(raw.length);
        for (int v : d) o.writeByte(v);
        for (int i = 0; i < raw.length; ) {
            int run = 1;
            while (i + run < raw.length && raw[i + run] == raw[i] && run < 127) run++;
            if (run > 2) {
                o.writeByte(run);
                o.writeByte(d.indexOf(raw[i] & 0xFF));
                i += run;
            } else {
                int n = 0;
                while (i + n < raw.length && n < 127 && !(i + n + 2 < raw.length && raw[i + n] == raw[i + n + 1] && raw[i + n] == raw[i + n + 2])) n++;
                o.writeByte(-n);
                for (int k = 0; k < n; k++) o.writeByte(d.indexOf(raw[i + k] & 0xFF));
                i += n;
            }
        }
        return o.bytes();
    }

    // ---- url.txt -> url.dat ----

    /** url.dat (MainCanvas loadUrlConfig): u8 count << 4 | state, per entry 2-char language and two u8-length texts, then the link. */
    static byte[] urlFile() throws IOException {
        List<String> l = lines("url.txt");
        Out o = new Out();
        // Parsed as ((size - 2) << 4) | state: the first line holds the state, the last the link;
        // the state must fit 4 bits.
        o.writeByte(l.size() - 2 << 4 | num(l.get(0).split("\\s+")[1]));
        for (String entry : l.subList(1, l.size())) {
            String[] p = entry.split("\\s*\\|\\s*");
            // The link line is skipped here and written after the loop from the last line.
            if (p[0].equals("link")) continue;
            // The language code goes out bare, with no length byte.
            o.write(p[0].getBytes(StandardCharsets.ISO_8859_1));
            lengthText(o, p[1]);
            lengthText(o, p[2]);
        }
        lengthText(o, l.get(l.size() - 1).split("\\s*\\|\\s*")[1]);
        return o.bytes();
    }

    static void lengthText(Out o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        // The length is one byte, so texts must stay within 255 bytes; characters outside Latin-1
        // become '?'.
        o.writeByte(b.length);
        o.write(b);
    }

    /** DataOutputStream over a byte buffer. */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // out is the ByteArrayOutputStream passed to the constructor.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
