import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Makes every resource of the game (src/main/resources) in its plainest working form.
 * Run by hand: javac -d /tmp/gen data/*.java && java -cp /tmp/gen Gen src/main/resources
 * Formats: see the loaders (GameCanvas: loadStage, loadResources, loadTextTable, loadFonts, loadGameTables,
 * loadImageSlot, loadAnimationSlot, loadEntity, loadSounds; AnimatedSprite.load). All numbers big-endian.
 */
public class Gen {
	/**
	 * This must be set before any res or png call; main assigns it first.
	 */
	static String dir;

	/** A byte buffer with the writes the loaders read back. */
	static class B extends ByteArrayOutputStream {
		B u8(int v) { write(v); return this; }
		/**
		 * ByteArrayOutputStream.write keeps only the low 8 bits, so u16(-1) writes FF FF and
		 * values over 0xFFFF lose their high bits.
		 */
		B u16(int v) { write(v >> 8); write(v); return this; }
		/**
		 * >>> keeps the high half unsigned; 0x7FF is written 00 00 07 FF.
		 */
		B i32(int v) { u16(v >>> 16); return u16(v); }
		B b(byte[] a) { write(a, 0, a.length); return this; }
		B b(B o) { return b(o.toByteArray()); }
		/**
		 * writeUTF writes a u16 byte length, then modified UTF-8. DataOutputStream does not
		 * buffer, so the bytes reach this buffer without a flush.
		 */
		B utf(String s) { try { new DataOutputStream(this).writeUTF(s); } catch (IOException e) { throw new RuntimeException(e); } return this; }
		/**
		 * The length is 16 bits, so a body must stay under 65536 bytes.
		 */
		B blk(B o) { return u16(o.size()).b(o); } // u16 length + body
	}

	/** A resource file: i32 payload length, then the payload (openResource). */
	static void res(String name, B payload) throws IOException {
		FileOutputStream f = new FileOutputStream(dir + "/" + name);
		f.write(new B().i32(payload.size()).b(payload).toByteArray());
		f.close();
	}

	// ---------------------------------------------------------------- texts and glyphs
	// codes 0..51 = CHARS, '?' = 56, ' ' = 63, '|' = 0xFE (line break); GLYPHS: 7 rows of 5 bits (hex) per char
	static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!,-:'()/+%\";=.*#?";
	static final String GLYPHS = "0E11111F1111111E11111E11111E0E11101010110E1E11111111111E1F10101E10101F1F10101E1010100E11101711110F"
		+ "1111111F1111110E04040404040E0702020202120C111214181412111010101010101F111B151511111111111915131111"
		+ "0E11111111110E1E11111E1010100E11111115120D1E11111E1412110F10100E01011E1F0404040404041111111111110E"
		+ "11111111110A041111111515150A11110A040A111111110A040404041F01020408101F0E11131519110E040C040404040E"
		+ "0E11010204081F1F02040201110E02060A121F02021F101E0101110E0608101E11110E1F0102040808080E11110E11110E"
		+ "0E11110F01020C04040404040004000000000602040000001F000000000C0C000C0C000602040000000002040808080402"
		+ "08040202020408000102040810000004041F040400181902040813030A0A0000000000000C0C000C040800001F001F0000"
		+ "00000000000C0C0004150E1504000A0A1F0A1F0A0A0E110102040004";

	static int code(char c) {
		int i = CHARS.indexOf(Character.toUpperCase(c));
		// '?' is CHARS index 52 but has text code 56, matching font frame 56. Lower case is folded
		// to the capitals.
		return c == ' ' ? 63 : c == '|' ? 0xFE : i == 52 ? 56 : i;
	}

	/** One text table: lines ending with 0xFF. */
	static B table(String[] lines) {
		B b = new B();
		for (int i = 0; i < lines.length; i++) {
			// Null slots become empty lines (a lone 0xFF), so a line's position in the table stays
			// its id. This is why t0 can be a sparse array of 90.
			String s = lines[i] == null ? "" : lines[i];
			for (int j = 0; j < s.length(); j++) b.u8(code(s.charAt(j)));
			b.u8(0xFF);
		}
		return b;
	}

	/** Rows of a glyph (bit 5 = left column, 6 columns), null for none. */
	static int[] rows(char c) {
		int i = CHARS.indexOf(c);
		if (i < 0) return null;
		int[] r = new int[7];
		// Each char takes 14 hex digits (7 rows of 2). The shift left by one moves the 5 glyph
		// bits to bits 5..1 and leaves bit 0 as an empty spacing column; for example, 0x11 becomes
		// 0x22.
		for (int y = 0; y < 7; y++) r[y] = Integer.parseInt(GLYPHS.substring(14 * i + 2 * y, 14 * i + 2 * y + 2), 16) << 1;
		return r;
	}

	/** A frame: w x h colour indices. */
	static class Fr {
		int w, h; byte[] p;
		Fr(int w, int h) { this.w = w; this.h = h; p = new byte[w * h]; }
		Fr fill(int x, int y, int fw, int fh, int c) {
			// Pixels outside the frame are skipped, so shapes may overhang the edge.
			for (int j = y; j < y + fh; j++) for (int i = x; i < x + fw; i++) if (i >= 0 && j >= 0 && i < w && j < h) p[j * w + i] = (byte) c;
			return this;
		}
		Fr box(int x, int y, int fw, int fh, int c) {
			return fill(x, y, fw, 1, c).fill(x, y + fh - 1, fw, 1, c).fill(x, y, 1, fh, c).fill(x + fw - 1, y, 1, fh, c);
		}
		Fr oval(int x, int y, int fw, int fh, int c) {
			for (int j = 0; j < fh; j++) for (int i = 0; i < fw; i++) {
				// A pixel is set when its centre lies inside the ellipse inscribed in the fw x fh
				// box, normalised to radius 0.5.
				double dx = (i + 0.5) / fw - 0.5, dy = (j + 0.5) / fh - 0.5;
				if (dx * dx + dy * dy <= 0.25) fill(x + i, y + j, 1, 1, c);
			}
			return this;
		}
		/** Text in the 5x7 glyphs, scale s. */
		Fr text(String t, int x, int y, int c, int s) {
			for (int k = 0; k < t.length(); k++) {
				int[] r = rows(Character.toUpperCase(t.charAt(k)));
				if (r != null) for (int j = 0; j < 7; j++) for (int i = 0; i < 6; i++) if ((r[j] >> (5 - i) & 1) != 0) fill(x + i * s, y + j * s, s, s, c);
				// The pen advances 6 * s even for chars without a glyph, so a space is a blank
				// cell.
				x += 6 * s;
			}
			return this;
		}
	}

	/** A glyph frame cut to its used columns; bold ORs each row with itself shifted right. */
	static Fr glyph(int[] r, boolean bold) {
		int[] g = new int[7];
		int all = 0;
		// Bold ORs each row with itself shifted right, widening strokes one column into the empty
		// bit 0 column.
		for (int y = 0; y < 7; y++) { g[y] = bold ? r[y] | r[y] >> 1 : r[y]; all |= g[y]; }
		int l = 5, rt = 0;
		// This needs at least one lit pixel. With none, l stays 5 and rt 0, giving a width of -4.
		for (int i = 0; i < 6; i++) if ((all >> (5 - i) & 1) != 0) { l = Math.min(l, i); rt = i; }
		// The frame is cut to the lit columns, so glyph frames have varying widths of at most 6.
		Fr f = new Fr(rt - l + 1, 7);
		for (int y = 0; y < 7; y++) for (int i = l; i <= rt; i++) if ((g[y] >> (5 - i) & 1) != 0) f.fill(i - l, y, 1, 1, 1);
		return f;
	}

	/** AnimatedSprite: flags 0x40 (one byte a pixel) | 0x80000 (frame sizes) | 0x200000 (u16 frame lengths). */
	static B sprite(int[][] pal, List<Fr> frames) {
		B data = new B();
		for (Fr f : frames) data.b(f.p);
		// Header order: flags, pixel-data length, palette count, colours per palette. The count is
		// taken from pal[0], so every palette must have the same length.
		B b = new B().i32(0x40 | 0x80000 | 0x200000).i32(data.size()).u8(pal.length).u8(pal[0].length);
		for (int[] p : pal) for (int c : p) b.u16(c);
		b.b(data).u16(frames.size());
		// Frame width and height are single bytes, so no frame may exceed 255 on a side.
		for (Fr f : frames) b.u8(f.w).u8(f.h);
		// Each frame length is w * h, one byte per pixel.
		for (Fr f : frames) b.u16(f.p.length);
		return b;
	}

	/** Font: frames 0..114; codes 0..62 glyphs, 68..103 again the letters and digits; bold font frame 109 = menu bar half. */
	static B font(boolean bold) {
		List<Fr> fr = new ArrayList<Fr>();
		for (int i = 0; i < 115; i++) {
			// Font frame i maps to CHARS index c. Frames 0..51 map directly, frame 56 maps to 52
			// ('?'), and 68..103 map to 0..35; for example, frame 70 is 'C'. Every other frame is
			// an empty 0x0 frame, so frame numbers stay equal to text codes.
			int c = i < 52 ? i : i == 56 ? 52 : i >= 68 && i < 104 ? i - 68 : -1;
			if (c >= 0) fr.add(glyph(rows(CHARS.charAt(c)), bold));
			else if (i == 109 && bold) fr.add(new Fr(77, 11).fill(0, 0, 77, 11, 2).fill(0, 0, 77, 1, 3).fill(0, 10, 77, 1, 3));
			else fr.add(new Fr(0, 0));
		}
		int[][] pal = {{0, 0xFFFF, 0xF36B, 0xF8AF}, {0, 0xFFE4, 0xF36B, 0xF8AF}, {0, 0xF8F8, 0xF36B, 0xF8AF}};
		return sprite(pal, fr);
	}

	// ---------------------------------------------------------------- menus (/n)
	// colours of the pages: 0 black, 1 dark blue, 2 blue, 3 white, 4 dark grey, 5 dark red, 6 dark green
	static final int[] COLORS = {0x000000, 0x101830, 0x284878, 0xFFFFFF, 0x202428, 0x601818, 0x184818};
	static final int BOLD = 0x1001;

	static int[] fill(int c, int x, int y, int w, int h) { return new int[]{4, c, x, y, w, h, 0}; }
	static int[] text(int id, int x, int y, int mode, int pal) { return op(5, id, x, y, 17, mode, pal); }
	/** op 5 text id a0, 6 text id levelStats[a0], 7 number levelStats[a0]; at (x, y), anchor, font mode, palette */
	static int[] op(int op, int a, int x, int y, int anchor, int mode, int pal) { return new int[]{op, a, x, y, anchor, mode, pal}; }
	static int[] wrap(int id, int y, int h, int anchor) { return new int[]{31, id, 0, 8, y, 160, h, 10, anchor, 0, 0, 0}; }

	/** A page block: colours, menus {back, x, y, step, anchor, (action, text, argument)*}, layers of ops, scenes {layer, menu}. */
	static B block(int[][] menus, int[][][] layers, int[] scenes) {
		B b = new B().u16(0).u16(COLORS.length);
		for (int c : COLORS) b.i32(c);
		b.u16(0).u16(0).u16(menus.length);
		for (int[] m : menus) {
			for (int k = 0; k < 5; k++) b.u16(m[k]);
			// The item count is (length - 5) / 3, so a menu row is 5 header values plus whole
			// triples. For example, the main menu has 26 values, giving 7 items.
			b.u16((m.length - 5) / 3);
			for (int k = 5; k < m.length; k += 3) b.u16(m[k]).u16(m[k + 1]).u16(m[k + 2]).u16(0);
		}
		b.u16(layers.length);
		for (int[][] l : layers) {
			b.u16(l.length);
			// The opcode is one byte and the operands are u16. An op array of just {0} writes a
			// single byte.
			for (int[] op : l) { b.u8(op[0]); for (int k = 1; k < op.length; k++) b.u16(op[k]); }
		}
		b.u16(scenes.length / 2);
		for (int k = 0; k < scenes.length; k += 2) b.u16(scenes[k]).u16(scenes[k + 1]).u16(0);
		return b.i32(0).i32(0).u16(0); // masks of /o sets, no actors
	}

	static int[] pages(int n, int[] defaults, int... set) {
		int[] s = new int[2 * n];
		for (int i = 0; i < n; i++) { s[2 * i] = defaults[0]; s[2 * i + 1] = defaults[1]; }
		// Each triple {page, layer, menu} overrides the defaults. In mode 1, "4, 7, 1" makes page
		// 4 show layer 7 with menu 1; pages 0..3 keep layer 0, menu 0.
		for (int k = 0; k < set.length; k += 3) { s[2 * set[k]] = set[k + 1]; s[2 * set[k] + 1] = set[k + 2]; }
		return s;
	}

	static final int A = 0x400; // alternate text table (menu table in menus, level table in play)

	static void pagesFile() throws IOException {
		int[][] bg = {fill(1, 0, 0, 176, 208), fill(2, 0, 18, 176, 26)};
		// mode 3 (start-up): page 0 = title; fire leads to screen 5, which loads mode 1 and shows the main menu
		B m3 = block(new int[][]{{-1, 88, 160, 16, 17, 1, A | 1, 5}},
			new int[][][]{{bg[0], fill(2, 0, 60, 176, 40), fill(6, 0, 100, 176, 4), text(A, 88, 72, BOLD, 1), text(A | 21, 88, 120, 0, 0)}},
			pages(11, new int[]{0, 0}));
		// mode 1 (front end): 3 main menu (more games last: item 6 gets the NEW badge), 4 controls, 5 help, 6 about,
		// 7 levels, 8 level done, 9 best score, 10 game completed
		int[][] menus1 = {
			{-1, 88, 66, 18, 17, 1, A | 2, 1, 3, A | 3, 0, 0, A | 4, 5, 0, A | 32, 4, 0, A | 5, 6, 1, A | 7, 7, 1, A | 6, 9},
			{3, 88, 188, 16, 17, 0, A | 12, 3},
			{3, 88, 70, 20, 17, 2, A | 10, 0, 2, A | 11, 1},
			{-1, 88, 150, 16, 17, 1, A | 15, 3},
			{-1, 88, 150, 16, 17, 1, A | 15, 1},
			{-1, 88, 150, 16, 17, 0, A | 8, 3}};
		int[][][] layers1 = {
			{bg[0], bg[1], text(A, 88, 27, BOLD, 1)},
			{bg[0], bg[1], text(A | 4, 88, 27, BOLD, 1), wrap(A | 13, 52, 126, 0)},
			{bg[0], bg[1], text(A | 5, 88, 27, BOLD, 1), text(A, 88, 56, BOLD, 0), text(A | 20, 88, 74, 0, 1), wrap(A | 19, 96, 80, 0)},
			{bg[0], bg[1], text(A | 9, 88, 27, BOLD, 1)},
			{bg[0], fill(6, 0, 70, 176, 30), text(A | 14, 88, 80, BOLD, 1), op(5, 66, 86, 110, 8, 0, 0), op(7, 9, 90, 110, 0, 0, 1), wrap(A | 22, 122, 20, 1)},
			{bg[0], fill(2, 0, 70, 176, 30), text(A | 16, 88, 80, BOLD, 1), op(5, 66, 86, 110, 8, 0, 0), op(7, 9, 90, 110, 0, 0, 1)},
			{bg[0], fill(6, 0, 50, 176, 30), text(A | 17, 88, 60, BOLD, 1), wrap(A | 18, 96, 40, 1)},
			{bg[0], bg[1], text(A | 32, 88, 27, BOLD, 1), wrap(A | 31, 52, 126, 0)}};
		B m1 = block(menus1, layers1, pages(11, new int[]{0, 0}, 4, 7, 1, 5, 1, 1, 6, 2, 1, 7, 3, 2, 8, 4, 3, 9, 5, 4, 10, 6, 5));
		// mode 2 (inside a level, over the world (op 0), texts of table 0): 2 mission failed, 3 mission complete,
		// 4 pause; levelStats[12] = result title, [10] = result or objective text, [9] = score
		int[][] menus2 = {{-1, 88, 92, 18, 17, 1, 61, 0, 3, 63, 0, 1, 62, 5}, {-1, 88, 122, 16, 17, 1, 64, 5}};
		int[] score = op(5, 66, 86, 104, 8, 0, 0), points = op(7, 9, 90, 104, 0, 0, 1), world = {0};
		int[][][] layers2 = {
			{world, fill(4, 28, 40, 120, 120), fill(2, 28, 40, 120, 20), text(60, 88, 46, BOLD, 1), op(6, 10, 88, 70, 17, 0, 1)},
			{world, fill(5, 0, 60, 176, 80), op(6, 12, 88, 68, 17, BOLD, 1), op(6, 10, 88, 90, 17, 0, 0)},
			{world, fill(6, 0, 60, 176, 80), op(6, 12, 88, 68, 17, BOLD, 1), op(6, 10, 88, 88, 17, 0, 0), score, points}};
		B m2 = block(menus2, layers2, pages(11, new int[]{0, 0}, 2, 1, 1, 3, 2, 1));
		// Blocks go in mode order 1, 2, 3 after the picture, not in the order they were built.
		B n = new B().blk(loadingPicture()).blk(m1).blk(m2).blk(m3);
		res("n", n);
		// /o: the menu pages use no sprite set and no animation set; counts as /i (images.length = 4)
		res("o", new B().u16(4).u8(255).u16(1).u8(0xFF));
	}

	static B loadingPicture() {
		Fr f = new Fr(140, 20).text("LOADING", 28, 3, 1, 2);
		return sprite(new int[][]{{0, 0xFFFF}}, Arrays.asList(f));
	}

	// ---------------------------------------------------------------- texts (/t)
	static void textsFile() throws IOException {
		String[] t0 = new String[90];
		String[][] main = {{"0", "MORE GAMES"}, {"2", "MAIN MENU"}, {"6", "MORE GAMES"}, {"15", "MISSION FAILED"},
			{"16", "MISSION COMPLETE"}, {"18", "CAN'T GO THERE"}, {"19", "MAN DOWN!"}, {"26", "OBJECTIVE DONE"},
			{"27", "ENEMY DOWN"}, {"28", "GRENADES FOUND"}, {"29", "STUN GRENADES FOUND"}, {"30", "ALARM!"},
			{"31", "ENEMIES LEFT"}, {"32", "ITEMS LEFT"}, {"33", "ALERT!"}, {"34", "ALERT!"}, {"35", "ALERT!"},
			{"36", "IT IS LOCKED"}, {"37", "CHEAT ON"}, {"38", "ALARM RAISED!"}, {"40", "ENEMY LEFT"},
			{"41", "ITEM LEFT"}, {"42", "MISSION"}, {"43", "ENEMY SPOTTED"}, {"44", "WELL DONE"}, {"58", "CARRY ON, SOLDIER"},
			{"60", "PAUSED"}, {"61", "RESUME"}, {"62", "LEAVE MISSION"}, {"63", "MUSIC ON/OFF"}, {"64", "CONTINUE"},
			{"65", "GRENADES +3"}, {"66", "SCORE:"}, {"67", "MISSION 1: THE OUTPOST"}, {"68", "FIND THE GRENADES."},
			{"69", "MISSION 2: THE TARGET"}, {"70", "HE HIDES IN THE EAST ROOM."}, {"79", "THE SQUAD IS LOST"}, {"87", "ENEMIES:"}};
		for (String[] s : main) t0[Integer.parseInt(s[0])] = s[1];
		String[] t1 = {"SQUAD COMMANDO", "PRESS FIRE", "PLAY", "MUSIC ON/OFF", "HELP", "ABOUT", "MORE GAMES", "EXIT",
			"MAIN MENU", "SELECT LEVEL", "1. OUTPOST", "2. THE TARGET", "BACK",
			"LEAD YOUR SQUAD THROUGH EACH MISSION AND DO ITS OBJECTIVES. THE SOLDIERS FOLLOW THEIR LEADER.|IF THE WHOLE SQUAD FALLS, THE MISSION FAILS.",
			"LEVEL COMPLETE", "CONTINUE", "NEW BEST SCORE!", "GAME COMPLETED", "ALL MISSIONS DONE. WELL DONE, COMMANDER!",
			"A SMALL SQUAD TACTICS GAME. LEAD THREE SOLDIERS THROUGH TWO MISSIONS.", "VERSION X.X.X",
			"LEAD YOUR SQUAD", "THE SQUAD REPORTS BACK.", "", "GET IT", "VISIT",
			"MORE SQUAD ACTION.", "MORE PUZZLES.", "MORE RACING.", "VISIT THE SITE FOR MORE GAMES.", "MORE GAMES",
			"ARROWS MOVE THE CURSOR. FIRE SENDS THE SQUAD THERE, OR ATTACKS THE ENEMY UNDER IT.|9 AND 7 THROW GRENADES. * AIMS, 3 TOGGLES FOLLOW MODE.|LEFT SOFT KEY PAUSES.",
			"CONTROLS"};
		// level tables: 0, 1 objective titles, 4 (1028) a result text, 5 the won text
		String[] t2 = {"TAKE OUT THE PATROL", "ELIMINATE THE GUARD", "", "", "MISSION FAILED", "THE OUTPOST IS OURS."};
		String[] t3 = {"ELIMINATE THE TARGET", "", "", "", "MISSION FAILED", "THE TARGET IS DOWN."};
		String[][] all = {t0, t1, t2, t3};
		B head = new B().u16(all.length), body = new B();
		// Per table, the header holds its byte size and line count; bodies follow all headers in
		// the same order.
		for (String[] t : all) { B b = table(t); head.u16(b.size()).u16(t.length); body.b(b); }
		res("t", head.b(body));
	}

	// ---------------------------------------------------------------- templates (/c)
	// template row: attrs, animation set, initial animCode, bounds x1 y1 x2 y2, then params 0..15 (0, param 9 -1)
	static final int SOLDIER = 0, ENEMY = 1, NODE = 2, CRATE = 3, BOX = 4, SPECIAL = 5;
	/**
	 * SPECIAL_KINDS and SPECIAL_SETS are read in parallel and must keep the same length and order.
	 */
	static final int[] SPECIAL_KINDS = {4, 8, 13, 14, 14, 14, 15, 18, 23, 24};
	static final int[] SPECIAL_SETS = {2, 3, 4, 10, 10, 10, 5, 6, 7, 8};

	static int[] tpl(int attrs, int set, int anim, int[] bounds, int... params) {
		// 23 values are 7 header values plus params 0..15.
		int[] r = new int[23];
		r[0] = attrs; r[1] = set; r[2] = anim;
		System.arraycopy(bounds, 0, r, 3, 4);
		r[16] = -1; // param 9: no level script
		// Param p goes to r[7 + p], after attrs, set, anim and four bounds. Param 9 is r[16], so
		// passing it overrides the -1 default below.
		for (int k = 0; k < params.length; k += 2) r[7 + params[k]] = params[k + 1];
		return r;
	}

	static void templatesFile() throws IOException {
		int[] man = {-8, -22, 8, 0};
		List<int[]> rows = new ArrayList<int[]>();
		// flags: 0x8 joins (squad or update list), 0x10 enabled, 0x200 drawn, 0x400 targetable
		// soldier (Follower): kind 2, max hp 100, priority 0
		rows.add(tpl(0x1000 | 0x200 | 0x400 | 8, 0, 0, man, 0, 2, 6, -1, 8, 100, 10, -1, 12, -1, 13, -1));
		// enemy (Unit): kind 0, stands (move type 0), no anchor, no script, statTable row 1 (rifle), move class 0
		rows.add(tpl(0x100 | 0x200 | 0x400 | 8, 1, 9, man, 6, -1, 8, -1, 10, -1, 14, 1));
		// objective node: kind 22, no ammo, no objective, no title, last node, no delay or won text, no intro lines,
		// no rain; param 9 = level script started on its next event (-1 none), as for every entity
		rows.add(tpl(0, 9, 1, new int[4], 0, 22, 6, -1, 7, -1, 8, -1, 11, -1, 12, -1, 13, -1));
		// grenade crate: kind 11 (touch trigger, never drawn), enabled; and the box drawn over it (kind 9)
		rows.add(tpl(0x10, 9, 1, new int[]{-12, -14, 12, 6}, 0, 11, 6, -1, 10, -1, 12, -1));
		// The box sits on the crate's point so it is drawn over the undrawn trigger.
		rows.add(tpl(0x200, 9, 0, new int[]{-7, -12, 7, 0}, 0, 9, 6, -1, 10, -1, 12, -1));
		// special sprites (/b): shadow, legs, spark, 3 projectiles (params[1] = type 0, 1, 2; [5] = fuse), cursor, icons,
		// ammo figure, HUD
		for (int i = 0; i < SPECIAL_KINDS.length; i++)
			rows.add(tpl(0, SPECIAL_SETS[i], 0, new int[4], 0, SPECIAL_KINDS[i], 1, i >= 3 && i <= 5 ? i - 3 : 0, 5, 15, 6, -1, 8, 100));
		// The row count is one byte, so there can be at most 255 template rows. Negative values
		// such as -1 are written FFFF.
		B b = new B().u16(2).u16(0).u16(1).u8(rows.size());
		for (int[] r : rows) { b.u8(r.length); for (int v : r) b.u16(v); }
		res("c", b);
	}

	// ---------------------------------------------------------------- level sprites (/i) and animations (/b)
	// 4444 colours: 0 clear, 1 black, 2 white, 3 green, 4 dark green, 5 red, 6 dark red, 7 yellow, 8 grey,
	// 9 dark grey, 10 blue, 11 skin, 12 shadow, 13 brown, 14 orange, 15 light grey
	static final int[] PAL = {0, 0xF000, 0xFFFF, 0xF4B4, 0xF272, 0xFE33, 0xF922, 0xFFE2, 0xF888, 0xF333, 0xF48F, 0xFFB8, 0x8000, 0xF852, 0xFA40, 0xFCCC};
	/**
	 * The frame list is shared and static, so spritesFile must run once per process. A second run
	 * would append frames and shift every index.
	 */
	static List<Fr> frames = new ArrayList<Fr>();

	/**
	 * The order of add calls fixes the frame numbers used by the animation sets.
	 */
	static int add(Fr f) { frames.add(f); return frames.size() - 1; }

	static Fr man(int body, int dark) {
		return new Fr(12, 22).fill(3, 0, 6, 3, dark).fill(3, 3, 6, 4, 11).fill(1, 7, 10, 9, body).fill(9, 9, 3, 2, 9).fill(2, 16, 3, 6, dark).fill(7, 16, 3, 6, dark);
	}

	static Fr glyphFr(char c, int col) { return new Fr(6, 7).text("" + c, 0, 0, col, 1); }

	/** One animation set: code map, sequences of steps {frame, ticks}, frames of parts {sprite frame, dx, dy}. */
	static class Anim {
		B map = new B(); int maps; List<int[]> seqs = new ArrayList<int[]>(); List<int[]> fr = new ArrayList<int[]>();
		int frame(int... parts) { fr.add(parts); return fr.size() - 1; }
		/**
		 * The steps are cloned because callers may reuse their array. The HUD digits fill dg, pass
		 * it here, then overwrite its frame slots for the second sequence; without the clone both
		 * sequences would show the right-hand digits.
		 */
		int seq(int... steps) { seqs.add(steps.clone()); return seqs.size() - 1; }
		Anim map(int code, int seq, boolean loop) { map.u16(code).u8(seq).u8(loop ? 1 : 0); maps++; return this; }
		Anim map(int from, int to, int seq, boolean loop) { for (int c = from; c <= to; c++) map(c, seq, loop); return this; }
		B record(int slot) {
			B b = new B().u16(0).u8(maps).b(map).u8(seqs.size());
			for (int[] s : seqs) b.u8(s.length / 2);
			for (int[] s : seqs) for (int k = 0; k < s.length; k += 2) b.u8(s[k]).u8(s[k + 1]).u8(0).u8(0);
			b.u8(fr.size());
			// The part count is written in bytes, 4 per part; a frame with 3 parts writes 12. A
			// frame with no parts draws nothing.
			for (int[] f : fr) b.u8(f.length / 3 * 4);
			for (int[] f : fr) for (int k = 0; k < f.length; k += 3) b.u8(f[k]).u8(f[k + 1]).u8(f[k + 2]).u8(0);
			return new B().u8(slot).blk(b);
		}
	}

	static void spritesFile() throws IOException {
		int sold = add(man(3, 4)), soldHit = add(man(2, 15)), soldDead = add(new Fr(22, 8).fill(0, 1, 4, 5, 11).fill(4, 0, 12, 8, 3).fill(16, 1, 6, 6, 4));
		int foe = add(man(5, 6)), foeHit = add(man(2, 15)), foeDead = add(new Fr(22, 8).fill(0, 1, 4, 5, 11).fill(4, 0, 12, 8, 5).fill(16, 1, 6, 6, 6));
		int foeFire = add(man(5, 6).fill(10, 8, 2, 2, 7));
		int shadow = add(new Fr(16, 6).oval(0, 0, 16, 6, 12)), legs = add(new Fr(16, 6).oval(0, 0, 16, 6, 12).oval(4, 1, 8, 4, 4));
		int spark = add(new Fr(7, 7).fill(3, 0, 1, 7, 7).fill(0, 3, 7, 1, 7).fill(2, 2, 3, 3, 14)), ball = add(new Fr(4, 4).oval(0, 0, 4, 4, 9));
		int blast = add(new Fr(16, 16).oval(0, 0, 16, 16, 14).oval(4, 4, 8, 8, 7));
		int cross = add(new Fr(15, 15).fill(7, 0, 1, 5, 2).fill(7, 10, 1, 5, 2).fill(0, 7, 5, 1, 2).fill(10, 7, 5, 1, 2));
		int crossRed = add(new Fr(15, 15).fill(7, 0, 1, 5, 5).fill(7, 10, 1, 5, 5).fill(0, 7, 5, 1, 5).fill(10, 7, 5, 1, 5).box(5, 5, 5, 5, 5));
		Fr x = new Fr(11, 11);
		for (int i = 0; i < 11; i++) x.fill(i, i, 1, 1, 5).fill(10 - i, i, 1, 1, 5);
		int bad = add(x), use = add(new Fr(13, 13).box(0, 0, 13, 13, 10).box(1, 1, 11, 11, 10));
		int ring = add(new Fr(14, 6).oval(0, 0, 14, 6, 7).oval(2, 1, 10, 4, 0)), ringRed = add(new Fr(14, 6).oval(0, 0, 14, 6, 5).oval(2, 1, 10, 4, 0));
		int iQ = add(glyphFr('?', 2)), iEx = add(glyphFr('!', 7)), iZ = add(glyphFr('Z', 10)), iStar = add(glyphFr('*', 7)), iDots = add(new Fr(7, 2).fill(0, 0, 1, 2, 2).fill(3, 0, 1, 2, 2).fill(6, 0, 1, 2, 2));
		int crate = add(new Fr(14, 12).fill(0, 0, 14, 12, 13).box(0, 0, 14, 12, 1).text("G", 4, 2, 7, 1));
		int panel = add(new Fr(176, 40).fill(0, 0, 176, 40, 9).fill(0, 0, 176, 1, 15));
		int face = add(new Fr(24, 18).fill(0, 0, 24, 18, 4).fill(7, 2, 10, 4, 3).fill(7, 6, 10, 8, 11).fill(9, 9, 2, 2, 1).fill(13, 9, 2, 2, 1));
		int faceHit = add(new Fr(24, 18).fill(0, 0, 24, 18, 6).fill(7, 6, 10, 8, 5));
		int faceDead = add(new Fr(24, 18).fill(0, 0, 24, 18, 8).text("X", 9, 5, 1, 1));
		int[] hp = new int[4];
		for (int i = 0; i < 4; i++) hp[i] = add(new Fr(24, 3).fill(0, 0, 24, 3, 1).fill(0, 0, 24 - 6 * i, 3, i < 2 ? 3 : i == 2 ? 7 : 5));
		int gren = add(new Fr(8, 8).oval(0, 1, 8, 7, 4).fill(3, 0, 2, 2, 9)), stun = add(new Fr(8, 8).oval(0, 1, 8, 7, 15).fill(3, 0, 2, 2, 9));
		// The ten digit frames are added consecutively, so frame digit0 + k is digit k.
		int digit0 = frames.size();
		for (int i = 0; i < 10; i++) add(glyphFr((char) ('0' + i), 2));
		int msg = add(new Fr(152, 36).fill(0, 0, 152, 36, 1).box(0, 0, 152, 36, 2));
		int icon = add(new Fr(12, 12).fill(0, 0, 12, 12, 7).box(0, 0, 12, 12, 1).text("!", 3, 2, 1, 1));
		int head = add(new Fr(10, 10).oval(0, 0, 10, 10, 5).fill(3, 4, 1, 2, 1).fill(6, 4, 1, 2, 1));
		int ammoBox = add(new Fr(64, 30).fill(0, 0, 64, 30, 1).box(0, 0, 64, 30, 2).text("9", 6, 12, 2, 1).text("7", 52, 12, 2, 1));
		int skull = add(new Fr(9, 9).oval(0, 0, 9, 9, 2).fill(2, 3, 2, 2, 1).fill(5, 3, 2, 2, 1));
		B i = new B().u16(4).u8(0).u8(1).blk(sprite(new int[][]{PAL}, frames)).u8(255);
		res("i", i);

		// animation sets (index = template [1]); all draw from sprite set slot 0
		Anim[] sets = new Anim[11];
		for (int k = 0; k < sets.length; k++) sets[k] = new Anim();
		Anim a = sets[0]; // soldier: 0..14 loop (stand, walk); 15..54 actions play once; 567 dying, 569 dead
		// The offsets put the bottom centre of the 12x22 figure on the entity point (-12 / 2,
		// -22). The 22x8 body uses -11, -8.
		int st = a.frame(sold, -6, -22), hit = a.frame(soldHit, -6, -22), dead = a.frame(soldDead, -11, -8), bob = a.frame(sold, -6, -23);
		int s0 = a.seq(st, 8), walk = a.seq(st, 3, bob, 3), once = a.seq(hit, 2, st, 3), die = a.seq(hit, 3, dead, 8), lie = a.seq(dead, 8);
		a.map(5, 14, walk, true).map(15, 54, once, false).map(55, 56, die, false).map(57, 58, lie, true); // 567, 569
		a = sets[1]; // enemy: 0..4 and 15..19 walk; 10..14 fire once; 20..24, 45..49 once; 582 dead; 584..588 dying; scripts once
		st = a.frame(foe, -6, -22); hit = a.frame(foeHit, -6, -22); dead = a.frame(foeDead, -11, -8); bob = a.frame(foe, -6, -23);
		int fire = a.frame(foeFire, -6, -22);
		s0 = a.seq(st, 8); walk = a.seq(st, 3, bob, 3); int shoot = a.seq(fire, 2, st, 4); once = a.seq(hit, 2, st, 3); die = a.seq(hit, 3, dead, 8); lie = a.seq(dead, 8);
		a.map(0, 4, walk, true).map(15, 19, walk, true).map(65, 69, walk, true).map(10, 14, shoot, false).map(20, 24, once, false).map(45, 49, once, false);
		a.map(70, 71, lie, true).map(72, 77, die, false).map(84, 85, once, false).map(86, 88, once, false); // 582, 584-588, 596, 1110-1112
		sets[2].seq(sets[2].frame(shadow, -8, -3), 8); // shadow under units (any code)
		sets[3].seq(sets[3].frame(legs, -8, -3), 8); // legs of the squad (any code)
		a = sets[4]; // hit sparks: code 0 hit, 2 blocked
		a.seq(a.frame(spark, -3, -3), 2, a.frame(), 1, a.frame(spark, -3, -3), 2);
		a = sets[5]; // cursor and marker
		int c0 = a.seq(a.frame(cross, -7, -7), 8), cBad = a.seq(a.frame(bad, -5, -5), 8), cFoe = a.seq(a.frame(crossRed, -7, -7), 8);
		int cUse = a.seq(a.frame(use, -6, -6), 8), cMark = a.seq(a.frame(ring, -7, -3), 8), cMarkRed = a.seq(a.frame(ringRed, -7, -3), 8);
		a.map(1, cBad, true).map(2, 4, cFoe, true).map(16, cFoe, true).map(6, 7, cUse, true).map(10, cUse, true).map(12, 14, cUse, true).map(9, cMark, true).map(11, cMarkRed, true);
		a = sets[6]; // icons over units (0 reload, 1 stunned, 2 idle, 3 asleep, 5/11/12 alert), 8/9 kill marks on the HUD
		a.seq(a.frame(iDots, -3, -32), 8);
		a.map(1, a.seq(a.frame(iStar, -3, -36), 8), true).map(2, a.seq(a.frame(iQ, -3, -36), 8), true).map(3, a.seq(a.frame(iZ, -3, -36), 8), true);
		// a.seqs.size() - 1 is read only after map(5, ...) has returned, so codes 11 and 12 share
		// the '!' sequence made just before. Inserting another seq call ahead of it would silently
		// rebind them.
		a.map(5, a.seq(a.frame(iEx, -3, -36), 8), true).map(11, 12, a.seqs.size() - 1, true).map(8, 9, a.seq(a.frame(skull, 0, -9), 6, a.frame(), 3, a.frame(skull, 0, -9), 6), false);
		a = sets[7]; // ammo choice figure (modal 1), drawn at the screen centre
		a.seq(a.frame(ammoBox, -32, -15, gren, -24, -4, stun, 16, -4), 8);
		a = sets[8]; // HUD (176x40 panel at y 180, positions (145,0) / (115,0)), message box at (88,80)
		a.seq(a.frame(), 8); // unknown codes: nothing
		a.map(27, a.seq(a.frame(panel, -115, 0), 8), true);
		a.map(16, a.seq(a.frame(gren, -37, 10, stun, -5, 10), 8), true);
		int[] dg = new int[20];
		for (int k = 0; k < 10; k++) { dg[2 * k] = a.frame(digit0 + k, -26, 10); }
		for (int k = 0; k < 10; k++) dg[2 * k + 1] = 8;
		a.map(17, a.seq(dg), true);
		// Only the even (frame) slots are rewritten, so the tick value 8 set in the odd slots
		// carries over to the second digit sequence.
		for (int k = 0; k < 10; k++) dg[2 * k] = a.frame(digit0 + k, 6, 10);
		a.map(18, a.seq(dg), true);
		for (int n = 0; n < 3; n++) {
			int dx = -125 + 28 * n; // portraits at x 20, 48, 76
			a.map(n, a.seq(a.frame(face, dx, 2), 8), true).map(8 + n, a.seq(a.frame(faceDead, dx, 2), 8), true);
			a.map(4 + n, a.seq(a.frame(faceHit, dx, 2), 3, a.frame(face, dx, 2), 3, a.frame(faceHit, dx, 2), 3), false);
			a.map(12 + n, a.seq(a.frame(hp[0], dx, 22), 8, a.frame(hp[1], dx, 22), 8, a.frame(hp[2], dx, 22), 8, a.frame(hp[3], dx, 22), 8), true);
		}
		a.map(19, a.seq(a.frame(head, 0, 0), 8), true).map(25, a.seq(a.frame(msg, -76, -12), 8), true);
		// Code 31 reuses the icon sequence made on this same line for codes 20..23, for the same
		// ordering reason.
		a.map(20, 23, a.seq(a.frame(icon, -6, 12), 8), true).map(31, a.seqs.size() - 1, true).map(26, a.seq(a.frame(iEx, 0, -36), 4), true);
		a = sets[9]; // objects: 0 grenade crate; 1 invisible (objective nodes)
		a.seq(a.frame(crate, -7, -12), 8);
		a.map(1, a.seq(a.frame(), 8), true);
		a = sets[10]; // projectiles; 5 = the blast
		a.seq(a.frame(ball, -2, -2), 8);
		a.map(5, a.seq(a.frame(spark, -3, -3), 2, a.frame(blast, -8, -8), 3, a.frame(spark, -3, -3), 2), false);
		B b = new B().u16(sets.length + 1);
		for (int k = 0; k < sets.length; k++) b.b(sets[k].record(k));
		b.u8(0xFF).u16(SPECIAL_KINDS.length);
		// Entity rows SPECIAL + k assume the template file lists the five fixed rows first and
		// then the specials in SPECIAL_KINDS order. Reordering rows in templatesFile shifts these.
		for (int k = 0; k < SPECIAL_KINDS.length; k++) b.b(entity(SPECIAL + k, 0, 0));
		res("b", b);
	}

	// ---------------------------------------------------------------- maps (/m), stages (/a), tiles
	/** An entity record: len u8, row, flags 0, x, y, overrides {param, value}. */
	static B entity(int row, int x, int y, int... ov) {
		B b = new B().u8(row).u8(0).u16(x).u16(y);
		// Overrides are packed sign-magnitude into one u16: param in bits 11..14, magnitude in
		// bits 0..10, sign in bit 15. So param must be under 16 and magnitude under 2048. Example:
		// param 7 with A | 1 (0x401) gives 0x3801 | 0x400 = 0x3C01; param 9 with -1 gives 0x4801 |
		// 0x8000 = 0xC801.
		for (int k = 0; k < ov.length; k += 2) b.u16(ov[k] << 11 | Math.abs(ov[k + 1]) | (ov[k + 1] < 0 ? 0x8000 : 0));
		return new B().u8(b.size()).b(b);
	}

	// tile letters: '.' floor, '#' wall, 'c' crate (low cover), 'd' door floor
	static final String TILES = ".#cd";
	static final int[] FLAGS = {0, 7, 3, 0};

	static B map(int w, int h, String[] rows, String set) {
		B b = new B().i32(1).i32(0x7FF).u16(w).u16(h).u16(16).u16(0);
		B flags = new B();
		// Each row string needs at least w chars, all from TILES. Any other letter gives index -1,
		// and FLAGS[-1] throws.
		for (String r : rows) for (int k = 0; k < w; k++) { int t = TILES.indexOf(r.charAt(k)); b.u8(t); flags.u8(FLAGS[t]); }
		for (int k = 0; k < w * h; k++) b.u8(0xFF);
		// Half a byte per cell, rounded up: 24x20 gives 240 bytes and 16x14 gives 112.
		for (int k = 0; k < (w * h + 1) / 2; k++) b.u8(0);
		// The set name must match a PNG written by tilesPng, here "tiles1" or "tiles2".
		return b.u8(0).b(flags).u8(0).u8(0).utf(set).utf(set);
	}

	static void tilesPng(String name, int floor) throws IOException {
		BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
		int[] cols = {floor, 0x404850, 0x8B5A2B, 0x7B6B4B};
		// Tile t occupies x 16t..16t+15, in TILES order: floor, wall, crate, door floor.
		for (int t = 0; t < 4; t++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
			int c = cols[t];
			// Subtracting 0x101010 darkens each channel by 16 without borrowing only while every
			// floor channel is at least 0x10, as in both floor colours used.
			if (t == 0 && (x * 7 + y * 3) % 11 == 0) c = floor - 0x101010;
			// Mortar lines run every 8 rows, and vertical joints shift by 8 pixels on alternate
			// courses.
			if (t == 1 && (y % 8 == 0 || (x + (y / 8) * 8) % 16 == 0)) c = 0x2C3038;
			if (t == 2 && (x == y || x == 15 - y || x == 0 || y == 0 || x == 15 || y == 15)) c = 0x5A3A1B;
			img.setRGB(16 * t + x, y, c);
		}
		ImageIO.write(img, "png", new File(dir + "/" + name + ".png"));
	}

	static B cell(int cap, int x1, int y1, int x2, int y2) { return new B().u8(cap).u16(x1).u16(y1).u16(x2).u16(y2); }
	static B edge(int x, int y, int a, int b) { return new B().u8(0).u16(x).u16(y).u8(a).u8(b); }

	/** Patrol script of a unit (unitScripts): records {x, y, opcode, 0, entity, wait}. */
	static B patrol(int laps, int wait, int... pts) {
		B b = new B();
		// The whole point list repeats once per lap. With 3 laps and 4 points that is 12 records
		// of 8 bytes.
		for (int l = 0; l < laps; l++) for (int k = 0; k < pts.length; k += 2) b.u16(pts[k]).u16(pts[k + 1]).u8(0).u8(0).u8(0).u8(wait);
		return b;
	}

	/** Level scripts (levelScripts): lines {op, args}. */
	static B scripts(int[][]... s) {
		B b = new B().u8(s.length);
		for (int[][] lines : s) {
			b.u8(lines.length);
			// The line length is in bytes, 2 per u16 value including the op; {17, 304, 240} writes
			// 6.
			for (int[] l : lines) { b.u8(2 * l.length); for (int v : l) b.u16(v); }
		}
		return b;
	}

	static B stage(int id, B[] ents, B[] cells, B[] edges, B[] patrols, B scripts, int table) {
		B b = new B().u16(ents.length);
		for (B e : ents) b.b(e);
		b.u16(cells.length);
		for (B c : cells) b.b(c);
		b.u16(edges.length);
		for (B e : edges) b.b(e);
		b.u16(0).u16(patrols.length);
		for (B p : patrols) b.blk(p);
		b.u16(0).b(scripts).u8(table);
		return new B().u8(id).blk(b);
	}

	static void levelsFile() throws IOException {
		String[] l1 = {
			"########################",
			"#......................#",
			"#......................#",
			"#......cc......cc......#",
			"#......................#",
			"#......................#",
			"#......................#",
			"#......................#",
			"#......................#",
			"####dd############dd####",
			"#..........#...........#",
			"#..........#...........#",
			"#..........#...........#",
			"#..........d...c.......#",
			"#..........d...c.......#",
			"#..c.......#...........#",
			"#..........#...........#",
			"#..........#...........#",
			"#..........#...........#",
			"########################"};
		String[] l2 = {
			"################",
			"#.......#......#",
			"#.......#......#",
			"#.......#......#",
			"#...c...#......#",
			"#.......#......#",
			"#.......d......#",
			"#.......d......#",
			"#.......#......#",
			"#.......#..cc..#",
			"#.......#......#",
			"#.......#......#",
			"#.......#......#",
			"################"};
		// Each map size must match its row array: l1 is 24x20 and l2 is 16x14.
		B m = new B().u8(0).blk(map(24, 20, l1, "tiles1")).u8(1).blk(map(16, 14, l2, "tiles2"));
		res("m", m);
		tilesPng("tiles1", 0x6B7B5B);
		tilesPng("tiles2", 0x7B7360);

		// level 1: 0,1 objective nodes; 2-4 squad; 5 patrol (script 0 of unitScripts, then patrols); 6 guard;
		// 7 grenade crate (trigger), 8 its box
		B[] e1 = {
			entity(NODE, 0, 0, 4, 2, 6, 5, 7, A, 8, 1, 10, A | 5, 11, 67, 12, 68),
			entity(NODE, 184, 224, 6, 6, 7, A | 1, 9, 0),
			entity(SOLDIER, 120, 240), entity(SOLDIER, 96, 256), entity(SOLDIER, 144, 256),
			entity(ENEMY, 96, 96, 7, 2 | 1 << 4, 10, 0, 12, 64),
			entity(ENEMY, 304, 240),
			entity(CRATE, 136, 192, 9, 1), entity(BOX, 136, 192)};
		// Coordinates are pixels on 16-pixel tiles; 16..191 spans tile columns 1 to 11.
		B[] c1 = {cell(2, 16, 144, 191, 303), cell(2, 176, 144, 367, 303), cell(2, 16, 16, 367, 159)};
		B[] g1 = {edge(80, 152, 0, 2), edge(304, 152, 1, 2), edge(184, 224, 0, 1)};
		// script 0: node 1 becomes current: title, camera to the guard, wait, then re-check the objectives
		// script 1: the crate: its title, three grenades, the box gone, a short wait
		B s1 = scripts(new int[][]{{21, A | 1}, {15, 10}, {17, 304, 240}, {15, 30}, {19, 0}}, new int[][]{{21, 65}, {22, 3}, {23, 8}, {15, 20}});
		B a = stage(0, e1, c1, g1, new B[]{patrol(3, 20, 96, 96, 320, 96, 320, 128, 96, 128)}, s1, 2);
		// level 2: 0 node (objective: the target); 1-3 squad; 4 target (move type 3: killing it wins); 5 bodyguard
		B[] e2 = {
			entity(NODE, 0, 0, 2, 2, 4, 1, 6, 4, 7, A, 10, A | 5, 11, 69, 12, 70),
			entity(SOLDIER, 104, 144), entity(SOLDIER, 80, 160), entity(SOLDIER, 120, 160),
			entity(ENEMY, 200, 48, 7, 3), entity(ENEMY, 176, 128)};
		B[] c2 = {cell(1, 16, 16, 143, 207), cell(1, 128, 16, 239, 207)};
		// Stage 1 is appended to stage 0's buffer, so "a" holds both stages.
		a.b(stage(1, e2, c2, new B[]{edge(136, 112, 0, 1)}, new B[0], scripts(), 3));
		res("a", a);
	}

	// ---------------------------------------------------------------- music (/s)
	static byte[] midi(int program, int tick, int... notes) throws Exception {
		Sequence s = new Sequence(Sequence.PPQ, 8);
		Track t = s.createTrack();
		t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
		long at = 0;
		for (int k = 0; k < notes.length; k += 2) {
			// A note number of 0 is a rest: no events are written, but time still advances by its
			// length.
			if (notes[k] > 0) {
				t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[k], 96), at));
				// NOTE_OFF lands one tick before the next onset. With tick 2, "76, 2, 76, 2" plays
				// on at 0, off at 3, on at 4, so a repeated pitch is released before it sounds
				// again.
				t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[k], 0), at + notes[k + 1] * tick - 1));
			}
			at += notes[k + 1] * tick;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Type 0 (single-track) is required because the sequence holds exactly one track.
		MidiSystem.write(s, 0, o);
		return o.toByteArray();
	}

	static void musicFile() throws Exception {
		byte[][] t = {
			midi(80, 2, 72, 1, 76, 1, 79, 2),                                  // 0 more games
			midi(117, 2, 40, 2, 36, 3),                                        // 1 enemy down
			midi(11, 2, 72, 1, 76, 1, 79, 1, 84, 2),                           // 2 pick-up
			midi(11, 2, 76, 2), midi(11, 2, 76, 2),                            // 3, 4 unused blips
			midi(11, 2, 79, 1, 72, 2),                                         // 5 message
			midi(56, 4, 60, 2, 64, 2, 67, 2, 72, 4, 67, 2, 64, 2, 65, 2, 69, 2, 72, 4, 0, 2, 71, 2, 67, 2, 62, 2, 67, 4, 60, 6), // 6 menu
			midi(56, 4, 67, 2, 63, 2, 60, 2, 55, 6),                           // 7 mission failed
			midi(56, 3, 60, 1, 64, 1, 67, 1, 72, 3, 67, 1, 72, 4),             // 8 mission complete
			midi(11, 2, 76, 2),                                                // 9 unused
			midi(11, 2, 72, 1, 79, 2),                                         // 10 message
			midi(30, 2, 64, 2, 0, 1, 64, 2),                                   // 11 alert
			midi(30, 2, 76, 2, 71, 2, 76, 2, 71, 2)};                          // 12 alarm
		B b = new B().u8(t.length);
		// Each MIDI file is prefixed by a u16 length, so it must stay under 65536 bytes.
		for (byte[] m : t) b.u16(m.length).b(m);
		res("s", b);
	}

	// ---------------------------------------------------------------- "more games" pictures
	static void png(String name, Fr f, int[] rgb) throws IOException {
		BufferedImage img = new BufferedImage(f.w, f.h, BufferedImage.TYPE_INT_ARGB);
		// Pixel bytes index rgb directly and must stay in 0..6. Entry 0 is ARGB 0, fully
		// transparent.
		for (int y = 0; y < f.h; y++) for (int x = 0; x < f.w; x++) img.setRGB(x, y, rgb[f.p[y * f.w + x]]);
		ImageIO.write(img, "png", new File(dir + "/" + name + ".png"));
	}

	static void adsFiles() throws IOException {
		int[] rgb = {0, 0xFF000000, 0xFFFFFFFF, 0xFF284878, 0xFF601818, 0xFF184818, 0xFFFFE040};
		String[] names = {"SQUAD II", "PUZZLE", "RACER"};
		for (int k = 0; k < 3; k++)
			png("gameadd" + k, new Fr(140, 80).fill(0, 0, 140, 80, 3 + k).box(0, 0, 140, 80, 2).text(names[k], 70 - names[k].length() * 6, 32, 2, 2), rgb);
		png("gl", new Fr(120, 60).fill(0, 0, 120, 60, 3).box(0, 0, 120, 60, 2).text("GAMES", 30, 23, 6, 2), rgb);
		Fr a = new Fr(53, 66);
		for (int k = 0; k < 2; k++) for (int j = 0; j < 12; j++) {
			int c = k == 0 ? 2 : 6, h = 11 - j;
			a.fill(2 + j, 28 * k + 14 - h, 1, 2 * h + 1, c); // right arrows at x 1..16
			a.fill(31 - j, 28 * k + 14 - h, 1, 2 * h + 1, c); // left arrows at x 18..33
		}
		png("arrows", a.fill(0, 57, 35, 9, 4).text("NEW", 1, 58, 2, 1), rgb);
	}

	public static void main(String[] args) throws Exception {
		dir = args.length > 0 ? args[0] : "src/main/resources";
		// mkdirs ensures the output directory exists before the first FileOutputStream opens in
		// it.
		new File(dir).mkdirs();
		// The plain font comes first, then bold, in the one resource.
		res("f", new B().b(font(false)).b(font(true)));
		textsFile();
		pagesFile();
		templatesFile();
		spritesFile();
		levelsFile();
		musicFile();
		adsFiles();
	}
}
