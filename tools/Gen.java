import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

// Writes every resource the game opens into src/main/resources: texts, sprite sheets, fonts, maps,
// scenes, sounds, palette files and placeholder images (flat boxes).
// Run from the repository root: java -Djava.awt.headless=true tools/Gen.java
public class Gen {
	static final String OUT = "src/main/resources/";

	// an 8-bit indexed image; palette entry 0 is transparent. box() packs boxes in rows.
	static final class Img {
		int w, h, x, y, rowH;
		byte[] px;
		List<Integer> pal = new ArrayList<Integer>(Arrays.asList(0));

		Img(int w, int h) {
			this.w = w;
			this.h = h;
			px = new byte[w * h];
		}

		final void fill(int x0, int y0, int bw, int bh, int rgb) {
			// The colour is stored with alpha forced to 0xff, so an opaque colour never matches
			// entry 0, which stays the transparent one.
			int c = pal.indexOf(0xff000000 | rgb);
			if (c < 0) {
				c = pal.size();
				pal.add(0xff000000 | rgb);
			}
			for (int j = y0; j < y0 + bh; j++) {
				for (int i = x0; i < x0 + bw; i++) {
					px[j * w + i] = (byte) c;
				}
			}
		}

		// a flat box with a darker rim
		final void rect(int x0, int y0, int bw, int bh, int rgb) {
			// The rim halves each channel, e.g. 0xff3030 -> 0x7f1818. Boxes 2 pixels wide or high
			// or less get no rim, only the plain colour.
			fill(x0, y0, bw, bh, bw > 2 && bh > 2 ? rgb >> 1 & 0x7f7f7f : rgb);
			if (bw > 2 && bh > 2) {
				fill(x0 + 1, y0 + 1, bw - 2, bh - 2, rgb);
			}
		}

		final int[] box(int bw, int bh, int rgb) {
			// A box that does not fit the current row starts a new one; boxes and rows keep a
			// 1-pixel gap.
			if (x + bw > w) {
				x = 0;
				y += rowH + 1;
				rowH = 0;
			}
			int[] p = {x, y};
			rect(x, y, bw, bh, rgb);
			x += bw + 1;
			rowH = Math.max(rowH, bh);
			return p;
		}

		final int height() {
			// Once anything is packed, the image is cropped to the bottom of the last row. Images
			// drawn only with fill or rect keep their full height.
			return rowH > 0 ? y + rowH : h;
		}
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(Paths.get(OUT + name), data);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.write(p, 0, p.length);
		}
		return b.toByteArray();
	}

	static byte[] chunk(String type, byte[] data) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		// The CRC covers the type and data but not the length, as PNG requires.
		o.writeInt((int) crc.getValue());
		return b.toByteArray();
	}

	// the PLTE chunk; tint 0 keeps the colours, 1..3 swap the channels
	static byte[] plte(Img m, int tint) throws IOException {
		byte[] d = new byte[m.pal.size() * 3];
		for (int i = 0; i < m.pal.size(); i++) {
			int c = m.pal.get(i), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
			// Tint 1 gives (g, b, r), 2 gives (b, r, g), and any other non-zero tint gives (b, g,
			// r).
			int[] v = tint == 0 ? new int[] {r, g, b} : tint == 1 ? new int[] {g, b, r} : tint == 2 ? new int[] {b, r, g} : new int[] {b, g, r};
			for (int k = 0; k < 3; k++) {
				d[i * 3 + k] = (byte) v[k];
			}
		}
		return chunk("PLTE", d);
	}

	// the PNG bytes before the PLTE chunk (signature, IHDR) and after it (tRNS, IDAT, IEND)
	static byte[][] pngParts(Img m) throws IOException {
		int h = m.height();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		for (int j = 0; j < h; j++) {
			// Every scanline needs a leading filter byte; 0 means no filter.
			d.write(0);
			d.write(m.px, j * m.w, m.w);
		}
		d.close();
		byte[] alpha = new byte[m.pal.size()];
		for (int i = 0; i < alpha.length; i++) {
			// The alpha is the palette entry's top byte: 0 for entry 0, 255 for every colour added
			// by fill.
			alpha[i] = (byte) (m.pal.get(i) >>> 24);
		}
		// IHDR: bit depth 8, colour type 3 (indexed), default compression, filter and interlace.
		byte[] ihdr = ByteBuffer.allocate(13).putInt(m.w).putInt(h).put(new byte[] {8, 3, 0, 0, 0}).array();
		return new byte[][] {cat(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, chunk("IHDR", ihdr)),
				cat(chunk("tRNS", alpha), chunk("IDAT", z.toByteArray()), chunk("IEND", new byte[0]))};
	}

	static void png(String name, Img m) throws IOException {
		byte[][] p = pngParts(m);
		// PLTE must come between IHDR and IDAT. The split lets palette files swap in another PLTE.
		write(name, cat(p[0], plte(m, 0), p[1]));
	}

	// palette file: LE lengths of head, tail and one PLTE chunk, head, tail, 2 unused bytes, one PLTE per tint
	static void paletteFile(String name, Img m, int... tints) throws IOException {
		byte[][] p = pngParts(m);
		// Every tint's PLTE has this same length, 12 + 3 * palette size, because all tints share
		// the palette size.
		int n = plte(m, 0).length;
		byte[] head = {(byte) p[0].length, (byte) (p[0].length >> 8), (byte) p[1].length, (byte) (p[1].length >> 8), (byte) n, (byte) (n >> 8)};
		byte[] all = cat(head, p[0], p[1], new byte[2]);
		for (int t : tints) {
			all = cat(all, plte(m, t));
		}
		write(name, all);
	}

	// renders the glyphs chars into a 128-wide atlas, 8x8 cells, one band per font palette; returns the ink widths
	static int[] font(String name, String chars, int size, int up, int rows) throws IOException {
		int count = chars.length();
		// Rows per band: 16 glyphs per row of 8-pixel cells. For example, 94 glyphs give 6 rows,
		// so 48 pixels.
		int band = (count + 15) / 16 * 8;
		int[] ink = {0xffffff, 0xa0a0a0, 0xffff40, 0x40ffff, 0xffa030, 0x60ff60};
		Img m = new Img(128, band * 6);
		int[] widths = new int[count];
		for (int g = 0; g < count; g++) {
			int s = size, top = 0, left = 99, right = -1;
			BufferedImage b = null;
			// The size shrinks one step per pass until the ink fits 8 pixels (right - left < 8).
			// The first pass uses size itself.
			while (s > 0 && (right < 0 || right - left >= 8)) {
				b = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
				Graphics2D gr = b.createGraphics();
				gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				gr.setFont(new Font("DejaVu Sans Condensed", Font.BOLD, s--));
				gr.setColor(Color.WHITE);
				gr.drawString(chars.substring(g, g + 1), 8, 20);
				// The glyph is drawn with its baseline at y = 20, and the window of rows starts up
				// rows above that.
				top = 20 - up;
				left = 99;
				right = -1;
				int bottom = 0;
				for (int j = 0; j < 32; j++) {
					for (int i = 0; i < 32; i++) {
						if (b.getRGB(i, j) != 0) {
							left = Math.min(left, i);
							right = Math.max(right, i);
							bottom = j;
						}
					}
				}
				// The underscore's ink lies below the usual window, so the window is moved down
				// until its last row is the underscore's bottom row.
				if (chars.charAt(g) == '_' && bottom >= top + rows) {
					top = bottom - rows + 1; // the underscore sits below the window
				}
			}
			widths[g] = Math.min(8, right - left + 1);
			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < widths[g]; i++) {
					if (b.getRGB(left + i, top + j) != 0) {
						for (int k = 0; k < 6; k++) {
							// Each ink pixel goes into all 6 bands, one ink colour per band.
							m.fill(g % 16 * 8 + i, k * band + g / 16 * 8 + j, 1, 1, ink[k]);
						}
					}
				}
			}
		}
		png(name, m);
		return widths;
	}

	// one sheet of anim.bin: region k = boxes[k] ({w, h, dx, dy, rgb}) packed into m, frame f shows
	// box map[f]; animation a shows frame af[min(a, last)], or a % frames without af, in 3 steps: the
	// 1-tick middle step is where actors fire or throw (seen once: frame 1, and length/2-2).
	// Actor sheets (anims > 0) carry the frame boxes (twice left, top, right, bottom).
	// With af == HEAD, frames 0..4 also show a 3x3 white mark at the body's edge toward N, NE, E, SE, S.
	static void sheet(DataOutputStream o, int id, Img m, int[] map, int anims, int dur, int[] af, int[]... boxes) throws IOException {
		// HEAD is compared by reference, so only that array turns the heading marks on.
		boolean head = af == HEAD;
		o.writeShort(id);
		o.writeShort(boxes.length + (head ? 1 : 0));
		for (int[] b : boxes) {
			int[] p = m.box(b[0], b[1], b[4]);
			o.write(new byte[] {(byte) p[0], (byte) p[1], (byte) b[0], (byte) b[1]});
		}
		if (head) {
			int[] p = m.box(3, 3, 0xffffff);
			o.write(new byte[] {(byte) p[0], (byte) p[1], 3, 3});
		}
		o.writeShort(map.length * 2 + (anims > 0 ? 0 : 1));
		for (int i = 0; i < map.length; i++) {
			int[] b = boxes[map[i]];
			byte[] box = {(byte) b[2], (byte) b[3], (byte) (b[2] + b[0]), (byte) (b[3] + b[1])};
			if (anims > 0) {
				o.write(cat(box, box));
			}
			// Frame record: part count, region, 0, dx, dy. Frames 0..4 of a HEAD sheet get a
			// second part, the mark.
			o.write(new byte[] {(byte) (head && i < 5 ? 2 : 1), (byte) map[i], 0, (byte) b[2], (byte) b[3]});
			if (head && i < 5) {
				// hx is 0 for N (0) and S (4) and 1 toward E. hy is -1 for N and NE, 0 for E, 1
				// for SE and S.
				int hx = i == 0 || i == 4 ? 0 : 1;
				int hy = i < 2 ? -1 : i == 2 ? 0 : 1;
				// For the player box {10, 16, -5, -16}, frame 0 puts the mark at (-1, -15):
				// centred, then moved 6 up, 1 pixel inside the top edge.
				o.write(new byte[] {(byte) boxes.length, 0, (byte) (b[2] + b[0] / 2 - 1 + hx * (b[0] / 2 - 2)),
						(byte) (b[3] + b[1] / 2 - 1 + hy * (b[1] / 2 - 2))});
			}
		}
		o.writeByte(anims);
		for (int a = 0; a < anims; a++) {
			int f = af == null ? a % map.length : af[Math.min(a, af.length - 1)];
			// Steps of dur, 1 and dur ticks all show frame f, so 2 * dur + 1 ticks in all: 9 for
			// dur 4, 17 for dur 8.
			o.write(new byte[] {3, (byte) f, (byte) dur, (byte) f, 1, (byte) f, (byte) dur});
		}
	}

	// anim -> heading frame of the player and hunter sheets: 5-groups (anim <= 49) N, NE, E, SE, S,
	// the player's 3-groups (50..55) N, E, S; flipX draws the west side (Actor.setAction)
	static final int[] HEAD = new int[64];

	static {
		for (int a = 0; a < 64; a++) {
			// Examples: a = 7 gives 2 (E); a = 53 gives (3 % 3) * 2 = 0 (N); a = 54 gives 2 (E); a
			// >= 56 gives 0.
			HEAD[a] = a <= 49 ? a % 5 : a <= 55 ? (a - 50) % 3 * 2 : 0;
		}
	}

	// sheet 31/32: font metrics only, region g = glyph cell with the ink width
	static void metrics(DataOutputStream o, int[] widths) throws IOException {
		// Regions sit at the glyph's 8x8 cell corner. The trailing counts are the ones sheet()
		// writes for an empty frame map and no animations.
		o.writeShort(144);
		o.writeShort(widths.length);
		for (int g = 0; g < widths.length; g++) {
			o.write(new byte[] {(byte) (g % 16 * 8), (byte) (g / 16 * 8), (byte) widths[g], 8});
		}
		o.writeShort(1);
		o.writeByte(0);
	}

	// packed container: u16 N, u16 end[N], the entries, then the tail
	static byte[] container(List<byte[]> entries, byte[] tail) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(entries.size());
		int end = 0;
		for (byte[] e : entries) {
			// End offsets are cumulative from the first entry, e.g. sizes 10, 20 give 10, 30. As
			// u16 they cover entries totalling under 65536 bytes.
			o.writeShort(end += e.length);
		}
		for (byte[] e : entries) {
			o.write(e);
		}
		o.write(tail);
		return b.toByteArray();
	}

	// map tile types: 0 floor, 1 grass, 2 mud, 3 wall, 4 cover, 5 rubble and 7 bridge (vehicles only), 6 high wall (blocks sight)
	static int tile(int m, int x, int y) {
		// Row 10 is wall for x 0..21, apart from a 2-tile gap at x = 4 + 2m and 5 + 2m (map 0:
		// 4..5, map 7: 18..19). Column 30 is wall for y < 21, apart from y 6..7. Checks run in
		// order, so the earlier type wins where they overlap.
		if (x == 0 || y == 0 || x == 39 || y == 29 || y == 10 && x <= 21 && (x < 4 + 2 * m || x > 5 + 2 * m) || x == 30 && y < 21 && (y < 6 || y > 7)) {
			return 3;
		}
		if (x == 20 && y >= 14 && y <= 28 && (y < 20 || y > 21)) {
			return 6;
		}
		if (y == 14 && (x == 7 || x == 8) || x == 14 && y == 6 || x == 24 && y == 8 || x == 12 && y == 22) {
			return 4;
		}
		if (x >= 12 && x <= 15 && y >= 3 && y <= 5) {
			return 1;
		}
		if (x >= 23 && x <= 26 && y >= 14 && y <= 16) {
			return 2;
		}
		return y == 24 && x >= 2 && x <= 6 ? 5 : x == 10 && y >= 20 && y <= 22 ? 7 : 0;
	}

	// record sheet by object type
	static final int[] SHEET = {3, 1, 4, 5, 6, 7, 7, 8, 7, 12, 12, 12, 12, 14, -1, 7};

	// level objects: {type, anim, flags, tileX, tileY, p0..p7}; p6 = -1 means "index of the type-7 carrier".
	// scene() adds the crosshair and player at the start (4,16) (the first view must not be the map's
	// corner, or the tile buffer is never filled) and the goal marker and script holder at (36,26)
	static final int[][][] LEVELS = {
		{{2, 0, 8, 24, 6, 20, 0}, {5, 18, 8, 8, 7, 10}, {9, 0, 8, 12, 4}},
		{{2, 0, 8, 20, 4, 20, 0}, {2, 0, 8, 6, 4, 20, 2}, {2, 0, 8, 16, 24, 20, 0}, {6, 0, 8, 10, 6, 10}, {8, 0, 8, 14, 14, 10}, {11, 0, 8, 5, 12}},
		{{2, 30, 24, 22, 8, 20, 3, 3, 0, 22, 8}, {2, 0, 8, 10, 26, 20, 4}, {15, 0, 8, 12, 7, 10}, {12, 0, 8, 16, 16}},
		{{2, 25, 8, 18, 12, 20, 1, 0, 0, 0, 0, -1}, {2, 0, 8, 14, 18, 20, 5}, {5, 22, 8, 14, 5, 10}, {7, 0, 8, 18, 12}, {10, 0, 8, 6, 20}},
		{{2, 5, 40, 12, 12, 20, 0, 14, 14, 12, 12, 0, 1}, {4, 0, 8, 16, 6, 30}, {4, 0, 8, 24, 18, 30}, {6, 3, 8, 23, 12, 10}},
		{{2, 0, 8, 12, 25, 20, 0}, {2, 0, 8, 22, 6, 20, 2}, {3, 5, 40, 32, 22, 10, 1, 0, 4, 32, 22, 3}},
		{{2, 0, 8, 24, 4, 20, 0}, {3, 5, 12, 4, 16, 10, 3, 0, 4, 0, 0, 3}, {4, 0, 8, 20, 12, 30}, {5, 18, 8, 12, 20, 10}, {6, 3, 8, 14, 8, 10}},
		{{2, 0, 8, 12, 12, 20, 0}, {2, 30, 24, 8, 26, 20, 3, 3, 0, 8, 26}, {3, 5, 8, 33, 22, 20, -1, 0, 4, 0, 0, 3}, {7, 0, 8, 10, 4}},
		{{2, 0, 8, 24, 4, 20, 0}, {2, 0, 8, 6, 4, 20, 2}, {2, 0, 8, 14, 24, 20, 4}, {2, 0, 8, 34, 14, 20, 3},
			{2, 25, 8, 35, 8, 20, 1, 0, 0, 0, 0, -1}, {2, 5, 40, 16, 12, 20, 0, 17, 12, 16, 12}, {4, 0, 8, 33, 18, 30},
			{5, 18, 8, 9, 6, 10}, {6, 0, 8, 12, 13, 10}, {7, 0, 8, 35, 8}, {8, 0, 8, 4, 14, 10}, {9, 0, 8, 4, 20},
			{11, 0, 8, 14, 26}, {12, 0, 8, 8, 26}, {15, 0, 8, 18, 6, 10}},
		{}};

	// scene entry: u16 count, then 21-byte records (len 20, type, anim, flags, sheet, x, y, box, p0..p7) sorted by type
	static byte[] scene(int level) throws IOException {
		List<int[]> objs = new ArrayList<int[]>(Arrays.asList(LEVELS[level]));
		objs.add(new int[] {0, 0, 12, 4, 16});
		objs.add(new int[] {1, 0, 12, 4, 16, 100, 0});
		// The script holder's p3 is the level. Level 9 places it at the player's start with flags
		// 12 and adds no goal marker.
		objs.add(new int[] {14, 1, level < 9 ? 8 : 12, level < 9 ? 36 : 4, level < 9 ? 26 : 16, 0, 0, 0, level});
		if (level < 9) {
			objs.add(new int[] {13, 0, 8, 36, 26});
		}
		// List.sort is stable, so objects of one type keep their LEVELS order.
		objs.sort((a, b) -> a[0] - b[0]);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(objs.size());
		for (int[] r : objs) {
			// Half-size of the box: 8 for type 3, 4 for types 13 and 14. Other types get (-4, -8,
			// 4, 0).
			int t = r[0], e = t == 3 ? 8 : t == 14 || t == 13 ? 4 : 0;
			o.write(new byte[] {20, (byte) t, (byte) r[1], (byte) r[2], (byte) SHEET[t]});
			// Tile to pixel centre with 16-pixel tiles, e.g. tile 4 -> 72.
			o.writeShort(r[3] * 16 + 8);
			o.writeShort(r[4] * 16 + 8);
			o.write(new byte[] {(byte) (e > 0 ? -e : -4), (byte) (e > 0 ? -e : -8), (byte) (e > 0 ? e : 4), (byte) e});
			for (int k = 5; k < 13; k++) {
				int p = k < r.length ? r[k] : 0;
				if (k == 11 && p == -1 && t == 2) {
					// The search runs on the sorted list, so p6 is the carrier's index after
					// sorting, counting the crosshair and player. It needs a type-7 object in the
					// level.
					for (p = 0; objs.get(p)[0] != 7; p++) {
					}
				}
				o.writeByte(p);
			}
		}
		return b.toByteArray();
	}

	static final String[] TEXTS = new String[144];

	static void put(int id, String... s) {
		// Later puts overwrite earlier ids. Any id past 143 makes arraycopy throw; the last put
		// ends exactly at 143.
		System.arraycopy(s, 0, TEXTS, id, s.length);
	}

	public static void main(String[] args) throws Exception {
		Files.createDirectories(Paths.get(OUT));

		// texts (string.bin): 144 strings, then the image paths of ids 144..171
		Arrays.fill(TEXTS, "-");
		for (int k = 0; k < 9; k++) {
			TEXTS[k] = "Objective reached.^Mission " + (k + 1) + " complete.";
		}
		put(27, "Please wait", "Get ready, soldier.^^Move with the arrows or^2 4 6 8, fire with 5.", "presents",
				"Version |^^A top-down action^game for MIDP 2.0.^^CODE^The program team^^DATA^The generator^^ART^Flat boxes^^SOUND^Short and quiet^^MISSIONS^Nine, and one^more for the credits^^TESTING^The program team^^HOST^MicroEmulator^^THANKS^All who played^^Thank you^for playing!",
				"Move: arrows or 2468^Fire: 5 or centre key^#: change weapon^*: throw a grenade^0: board a vehicle",
				"Reach the goal of each^mission. Stay in cover^and watch your ammo.^Score to rise in rank.");
		put(34, "New game", "Continue", "Options", "High scores", "Help", "***More games", "About", "Exit",
				"Get more games", "Visit your operator", "A", "B", "C", "Game one", "Game two", "Game three", "Operator",
				"Keep looking", "Main menu", "Sound", "Messages", "Level", "Area", "Enter your name", "on", "off", "No", "Yes", "Back");
		put(64, "OK", "Skip", "Continue", "Next", "Menu", "Change", "GAME OVER", "Enable sound?", "PVTCPLSGTLTNCPT");
		put(78, "Tip: stay behind cover.", "Tip: grenades clear posts.", "Tip: press 0 to board.", "Tip: # changes weapon.",
				"Tip: the map shows your goal.", "Tip: reload in cover.", "Tip: grenade crates for arms.",
				"The war goes on.", "Your unit fell back.", "Try another way in.", "The enemy holds the area.", "Regroup and retry.", "Not this time.",
				"Resume", "Options", "Help", "Restart mission", "Main menu", "Quit", "Retry", "You were killed.", "Mission failed.",
				"Mission 1: Outpost^^Reach the far corner.^^One guard keeps watch.",
				"Mission 2: Patrol^^Reach the far corner.^^Guards walk the camp.",
				"Mission 3: Depot^^Reach the far corner.^^A patrol guards the depot.",
				"Mission 4: Convoy^^Reach the far corner.^^A gunner rides a carrier.",
				"Mission 5: Bunker^^Reach the far corner.^^Gun posts cover the yard.",
				"Mission 6: Armour^^Reach the far corner.^^An enemy tank is near.",
				"Mission 7: Tank^^Drive to the far corner.^^You command a tank.",
				"Mission 8: Commander^^Reach the far corner.^^The enemy chief waits.",
				"Mission 9: Final push^^Reach the far corner.^^All of them are here.",
				"Recruit", "Private", "Sergeant", "Captain", "General", "General", "Player", "Score", "Bonus", "Grade",
				"2-9: letter, *: delete", "High scores", "Use a continue?");
		put(131, "Press a key", "Quit the game?", "Back to the main menu?", "Restart this mission?",
				"ALEX", "BEN", "CARL", "DANA", "EVE", "FINN", "GUS", "All missions complete!^^The war is over.", "5: skip");
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		DataOutputStream so = new DataOutputStream(sb);
		// 172 = 144 texts + 28 image paths, each written with writeUTF (u16 length, then modified
		// UTF-8).
		so.writeShort(144 + 28);
		for (String s : TEXTS) {
			so.writeUTF(s);
		}
		for (int id = 144; id < 172; id++) {
			// Ids left empty here are served by the palette files instead.
			so.writeUTF(id == 144 ? "/ui.png" : id == 169 ? "/spr.png" : id == 171 ? "/tiles.png" : "");
		}
		write("string.bin", sb.toByteArray());

		// fonts and sprite sheets (anim.bin); 145..147 and 170 come from the palette files
		int[] font0 = font("font0.png", "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~", 9, 7, 8);
		// font 1: '+'..'9', then the grades ':'..'>' (getGrade 0..4) drawn as letters
		int[] font1 = font("font1.png", "+,-./0123456789DCBAS", 8, 6, 6);
		Img ui = new Img(256, 256), spr = new Img(256, 256), hunt = new Img(256, 256), veh = new Img(256, 256), obj = new Img(256, 256);
		// 13 frames that all show box 0.
		int[] box0Frames = new int[13];
		ByteArrayOutputStream ab = new ByteArrayOutputStream();
		DataOutputStream a = new DataOutputStream(ab);
		// Must equal the sheet() and metrics() calls below: 22 + 7 + 5 = 34.
		a.writeShort(34);
		sheet(a, 169, spr, box0Frames, 64, 4, null, new int[] {6, 6, -3, -3, 0xff3030}); // 0 marker
		sheet(a, 169, spr, box0Frames, 64, 4, HEAD, new int[] {10, 16, -5, -16, 0x3070ff}); // 1 player
		sheet(a, 146, veh, box0Frames, 64, 4, null, new int[] {10, 10, -5, -13, 0xffe040}); // 2 boss gun
		sheet(a, 169, spr, box0Frames, 64, 4, null, new int[] {7, 7, -3, -3, 0xffffff}); // 3 crosshair
		sheet(a, 145, hunt, box0Frames, 64, 4, HEAD, new int[] {10, 16, -5, -16, 0xe06020}); // 4 hunter
		sheet(a, 146, veh, box0Frames, 64, 4, null, new int[] {14, 14, -7, -7, 0x90a040}); // 5 vehicle turret
		sheet(a, 146, veh, box0Frames, 64, 4, null, new int[] {14, 14, -7, -14, 0x906060}); // 6 gun post
		sheet(a, 147, obj, box0Frames, 64, 4, null, new int[] {12, 12, -6, -12, 0xa06030}); // 7 targets
		sheet(a, 147, obj, box0Frames, 64, 4, null, new int[] {20, 14, -10, -7, 0x308080}); // 8 carrier
		sheet(a, 169, spr, box0Frames, 64, 4, null, new int[] {4, 4, -2, -2, 0x202020}); // 9 grenade
		// With af = {1}, every animation shows frame 1, the first shot box.
		sheet(a, 169, spr, new int[] {0, 1, 2, 3, 4, 1, 1, 1, 1, 1, 1, 1, 1}, 64, 4, new int[] {1}, new int[] {10, 4, -5, -2, 0x101010},
				new int[] {3, 3, -1, -1, 0xffff80}, new int[] {12, 2, -6, 0, 0x60ff60}, new int[] {10, 2, -5, 0, 0x60ff60}, new int[] {8, 2, -4, 0, 0x60ff60}); // 10 shots
		sheet(a, 169, spr, box0Frames, 64, 4, null, new int[] {4, 4, -2, -2, 0xffff80}); // 11 spark
		sheet(a, 147, obj, box0Frames, 64, 4, null, new int[] {12, 12, -6, -12, 0x40a040}); // 12 decoration
		// Animations 0..4 show frame 0, 5..8 show frames 8..11, and 9 and above show frame 12.
		sheet(a, 169, spr, new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5}, 64, 4, new int[] {0, 0, 0, 0, 0, 8, 9, 10, 11, 12},
				new int[] {6, 6, -3, -3, 0xffa0a0}, new int[] {6, 8, -3, -4, 0xffd040}, new int[] {8, 8, -4, -4, 0xffd040},
				new int[] {10, 8, -5, -4, 0xffd040}, new int[] {12, 8, -6, -4, 0xffd040}, new int[] {14, 8, -7, -4, 0xffd040}); // 13 effects, insignia
		sheet(a, 147, obj, box0Frames, 64, 4, null, new int[] {16, 16, -8, -16, 0xffff00}); // 14 goal flag
		sheet(a, 169, spr, box0Frames, 1, 4, null, new int[] {14, 6, -7, -6, 0x802020}); // 15 body: one anim, so death anim 0 gets no heading variant
		sheet(a, 144, ui, box0Frames, 64, 4, null, new int[] {8, 3, 2, -10, 0x606060}); // 16 weapon 1
		sheet(a, 144, ui, box0Frames, 64, 4, null, new int[] {10, 4, 2, -11, 0x404040}); // 17 weapon 2
		sheet(a, 145, hunt, box0Frames, 64, 4, null, new int[] {6, 4, 3, -10, 0x303030}); // 18..20 hunter gear
		sheet(a, 145, hunt, box0Frames, 64, 4, null, new int[] {6, 6, -3, -20, 0x30a0a0});
		sheet(a, 145, hunt, box0Frames, 64, 4, null, new int[] {4, 8, 4, -12, 0x8040c0});
		sheet(a, 146, veh, box0Frames, 64, 4, null, new int[] {26, 20, -13, -10, 0x506020}); // 21 hull
		for (int s = 22; s < 29; s++) {
			sheet(a, 169, spr, box0Frames, 64, 4, null, new int[] {8, 8, -4, -8, s == 24 ? 0xa040ff : 0xc0c0c0}); // 24 portal
		}
		sheet(a, 144, ui, new int[] {0, 1, 2, 3, 4, 5, 6}, 0, 0, null, new int[] {24, 10, 0, 0, 0x808080}, new int[] {24, 10, 0, 0, 0xffa030},
				new int[] {24, 10, 0, 0, 0xff4040}, new int[] {24, 22, -12, 1, 0xd0a070}, new int[] {24, 22, -12, 1, 0xff3030},
				new int[] {8, 6, 0, 0, 0x80c0ff}, new int[] {4, 10, 0, 0, 0xffe040}); // 29 HUD
		sheet(a, 169, spr, box0Frames, 64, 8, null, new int[] {40, 12, -20, -6, 0xffc000}); // 30 HUD actor: 17 ticks, the ending draws it 20 times
		metrics(a, font0);
		metrics(a, font1);
		sheet(a, 144, ui, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 0, 0, null, new int[] {200, 12, -100, -1, 0x203060},
				new int[] {240, 2, -120, -2, 0x6080c0}, new int[] {4, 8, -2, 0, 0xffc040}, new int[] {6, 6, 0, 1, 0xffc040},
				new int[] {8, 6, 0, 0, 0x80c0ff}, new int[] {8, 8, -4, -4, 0xff4040}, new int[] {2, 2, -1, -1, 0xffff40},
				new int[] {4, 4, -2, -2, 0xffff40}, new int[] {6, 6, -3, -3, 0xffff40}, new int[] {8, 8, -4, -4, 0xffff40},
				new int[] {6, 6, -3, -3, 0x40c040}); // 33 UI
		write("anim.bin", ab.toByteArray());
		png("ui.png", ui);
		png("spr.png", spr);

		// tile set (8 tiles of 16x16): /tiles.png plain, palette file 2 recolours it per level
		Img tiles = new Img(128, 16);
		int[] tileColors = {0x3a5a2a, 0x4a8a3a, 0x7a5a3a, 0x808080, 0xc0a060, 0x5a4a3a, 0x404850, 0x8a6a4a};
		for (int t = 0; t < 8; t++) {
			tiles.rect(t * 16, 0, 16, 16, tileColors[t]);
		}
		png("tiles.png", tiles);
		// Palette files run after every sheet() call, because pngParts crops to the rows that are
		// packed by then.
		paletteFile("pal2.bin", tiles, 1, 2, 3);
		paletteFile("pal3.bin", hunt, 0, 1);
		paletteFile("pal4.bin", veh, 0, 1);
		paletteFile("pal5.bin", obj, 0, 1);

		// maps (pf.bin): maps 0..2 use tile set 171, maps 3..7 the recoloured 170
		List<byte[]> maps = new ArrayList<byte[]>();
		for (int m = 0; m < 8; m++) {
			ByteArrayOutputStream mb = new ByteArrayOutputStream();
			DataOutputStream mo = new DataOutputStream(mb);
			// Tile set ids are those of /tiles.png (171) and palette file pal2 (170).
			int set = m < 3 ? 171 : 170;
			mo.writeShort(set);
			mo.writeShort(set);
			mo.writeShort(40);
			mo.writeShort(30);
			for (int y = 0; y < 30; y++) {
				for (int x = 0; x < 40; x++) {
					mo.writeByte(tile(m, x, y));
					mo.writeByte(tile(m, x, y));
				}
			}
			maps.add(mb.toByteArray());
		}
		write("pf.bin", container(maps, new byte[0]));

		// scenes (scene.bin) and the shared scripts: 5 header bytes, then 1 id prio = message,
		// 2 n = wait, 3 = cut-scene on, 4 = off, 5 = end the level
		List<byte[]> scenes = new ArrayList<byte[]>();
		ByteArrayOutputStream cb = new ByteArrayOutputStream();
		DataOutputStream co = new DataOutputStream(cb);
		co.writeShort(10);
		for (int l = 0; l < 10; l++) {
			scenes.add(scene(l));
			// Level 0: cut-scene on, wait 40, off, message 0 with prio 15, end. Levels 1..8:
			// message l, then end. Level 9: three waits of 120 inside a cut-scene and no end.
			byte[] s = l == 0 ? new byte[] {0, 0, 0, 0, 0, 3, 2, 40, 4, 1, 0, 15, 5}
					: l < 9 ? new byte[] {0, 0, 0, 0, 0, 1, (byte) l, 15, 5} : new byte[] {0, 0, 0, 0, 0, 3, 2, 120, 2, 120, 2, 120, 4};
			co.writeShort(s.length);
			co.write(s);
		}
		write("scene.bin", container(scenes, cb.toByteArray()));

		// sounds (sound.bin): 0..5 the shortest PCM WAV, 6..13 the shortest MIDI file
		byte[] wav = {'R', 'I', 'F', 'F', 38, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
				0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a', 2, 0, 0, 0, (byte) 128, (byte) 128};
		// Format 0, one track, 96 ticks per quarter. The track holds only delta 0, FF 2F 00 (end
		// of track).
		byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 255, 47, 0};
		List<byte[]> sounds = new ArrayList<byte[]>();
		for (int i = 0; i < 14; i++) {
			sounds.add(i < 6 ? wav : midi);
		}
		write("sound.bin", container(sounds, new byte[0]));

		// named images
		Img logo = new Img(144, 73);
		logo.rect(0, 41, 133, 32, 0x2040a0);
		logo.rect(0, 0, 41, 41, 0xe0a020);
		logo.rect(42, 0, 102, 11, 0xc0c0c0);
		logo.rect(41, 11, 102, 28, 0x40a0e0);
		// the logo goes under the path that World's state 2 loads
		String world = new String(Files.readAllBytes(Paths.get("src/main/java/World.java")));
		// The +14 skips the text createImage("/ , so the name is written without its leading
		// slash. This needs World.java to have createImage("/ after its case 2:.
		int at = world.indexOf("createImage(\"/", world.indexOf("case 2:")) + 14;
		png(world.substring(at, world.indexOf('"', at)), logo);
		Img splash = new Img(240, 320);
		splash.fill(0, 0, 240, 320, 0x101830);
		splash.rect(20, 60, 200, 80, 0x304880);
		png("splash.png", splash);
		int[] mapColors = {0x305030, 0x605830, 0x603030};
		for (int k = 0; k < 3; k++) {
			Img bmap = new Img(240, 80);
			bmap.rect(0, 0, 240, 80, mapColors[k]);
			png("bmap" + k + ".png", bmap);
		}
		Img ending = new Img(200, 100);
		ending.rect(0, 0, 200, 100, 0x604020);
		png("ending.png", ending);

		// ads screen: glyphs of codes 32..90 in 16x16 cells, then the icon, arrows, soft keys and bar
		Img ig = new Img(256, 130);
		BufferedImage gl = new BufferedImage(256, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gg = gl.createGraphics();
		gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		gg.setFont(new Font("DejaVu Sans", Font.BOLD, 12));
		gg.setColor(Color.WHITE);
		for (int n = 1; n < 59; n++) {
			// Each glyph is clipped to its 16x16 cell. Cell 0 (code 32) is left empty, and the 59
			// cells fill 4 of the 6 rows.
			gg.setClip(n % 16 * 16, n / 16 * 16, 16, 16);
			gg.drawString(String.valueOf((char) (32 + n)), n % 16 * 16, n / 16 * 16 + 13);
		}
		for (int j = 0; j < 96; j++) {
			for (int i = 0; i < 256; i++) {
				if (gl.getRGB(i, j) != 0) {
					ig.fill(i, j, 1, 1, 0xffffff);
				}
			}
		}
		int[][] igBoxes = {{0, 97, 130, 33, 0x2050a0}, {131, 97, 16, 27, 0xc0c0c0}, {148, 97, 16, 27, 0xc0c0c0}, {188, 97, 16, 27, 0xffffff},
			{205, 97, 16, 27, 0xffffff}, {165, 97, 11, 7, 0xa0a0a0}, {165, 108, 12, 10, 0xffffff}, {176, 97, 10, 10, 0x4080ff}};
		for (int[] b : igBoxes) {
			ig.rect(b[0], b[1], b[2], b[3], b[4]);
		}
		png("ig_spr", ig);
		for (int k = 0; k < 3; k++) {
			Img preview = new Img(120, 80);
			// Doubling works per channel here because every channel is below 0x80, e.g. 0x305030
			// -> 0x60a060.
			preview.rect(0, 0, 120, 80, mapColors[k] * 2);
			png("ig_" + k, preview);
		}
		Img badge = new Img(24, 12);
		badge.rect(0, 0, 24, 12, 0xff4040);
		png("ig_new", badge);
	}
}
