// MakeData: writes the game's data files (res.dat, maps, stages, items, texts, images, music).
// Run from the project root: java tools/MakeData.java src/main/resources
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Builds every resource file in memory with Out buffers and writes each one into dir. res() must
 * run before pictures(), because pictures() draws one image for each sprite size that res() puts
 * in sheets.
 */
public class MakeData {
	/**
	 * Output folder, taken from the first argument or else src/main/resources.
	 */
	static File dir;

	/**
	 * ByteArrayOutputStream with chainable big-endian writers, plus named marks and forward
	 * references for stage scripts.
	 */
	static class Out extends ByteArrayOutputStream {
		/**
		 * The stage whose at map and fix list r and m write into; null for buffers that never call
		 * them.
		 */
		Stage st;

		Out(Stage st) {
			this.st = st;
		}

		/**
		 * Writes the low byte of each value, so b(300) writes 44 and b(-1) writes 255.
		 */
		Out b(int... v) {
			for (int x : v)
				write(x);
			return this;
		}

		/**
		 * Two bytes per value, high byte first: h(446) writes 1, 190.
		 */
		Out h(int... v) {
			for (int x : v)
				b(x >> 8, x);
			return this;
		}

		/**
		 * Four bytes, high byte first.
		 */
		Out i(int v) {
			return b(v >> 24, v >> 16, v >> 8, v);
		}

		Out u(String s) {
			try {
				// writeUTF writes a two-byte length followed by the modified UTF-8 bytes. It fails
				// for text over 65535 encoded bytes.
				new DataOutputStream(this).writeUTF(s);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return this;
		}

		Out r(String name) {
			// Reserves two zero bytes and records buffer, offset and name, so a reference can come
			// before its mark. bytes() fills it in later.
			st.fix.add(new Object[] { this, count, name });
			return h(0);
		}

		Out m(String name) {
			// Both buffers of a stage share one at map, so a name must be unique across script and
			// labels; a repeated name keeps its last position.
			st.at.put(name, count);
			return this;
		}

		void patch(int pos, int v) {
			// Writes straight into buf, which is valid only for a position already written, as
			// those recorded by r are.
			buf[pos] = (byte) (v >> 8);
			buf[pos + 1] = (byte) v;
		}

		Out put(byte[] a) {
			write(a, 0, a.length);
			return this;
		}
	}

	// A stage record: script (s) and labels (l) with named positions patched at the end
	static class Stage {
		int id, map, music;
		boolean peaceful;
		/**
		 * points and rewards are flat triples, and scripts refer to items by their place in items.
		 */
		int[] sprites, points = {}, items = {}, rewards = {};
		Out s = new Out(this), l = new Out(this);
		Map<String, Integer> at = new TreeMap<>();
		List<Object[]> fix = new ArrayList<>();
		/**
		 * The stage's string table, in order of first use.
		 */
		List<String> strs = new ArrayList<>();

		Stage(int id, int map, int music, boolean peaceful, int... sprites) {
			this.id = id;
			this.map = map;
			this.music = music;
			this.peaceful = peaceful;
			this.sprites = sprites;
			l.b(99); // label 0 ends at once: monsters of behaviour 4..6 jump there
		}

		int t(String x) {
			// The same text twice shares one index.
			if (!strs.contains(x))
				strs.add(x);
			return strs.indexOf(x);
		}

		int item(int id) {
			// Place of an item id in items; in stage 11, item(6) is 1. An unlisted id throws, so
			// items must be set before any script uses item().
			for (int i = 0; i < items.length; i++)
				if (items[i] == id)
					return i;
			throw new IllegalArgumentException("item " + id);
		}

		Stage npc(int idx, int x, int y) {
			// Op 20, index, then x and y as shorts, then a 0 byte.
			s.b(20, idx).h(x, y).b(0);
			return this;
		}

		// mode: the portrait in the low byte (255 none), 256 to show it on the right
		Stage say(String text, int mode) {
			// A mode of 8 + 256 = 264 writes 8 and then 1.
			s.b(30, t(text), mode & 255, mode >> 8);
			return this;
		}

		Stage piece(String p) {
			s.m(p);
			return this;
		}

		// a label running script piece p when its prefix ops let it through
		void label(String p, int... pre) {
			// The label is marked Lp in l, followed by the prefix bytes, 10, a reference to piece
			// p, and 9, 0, 99, the same layout as the hand-written L2 and L6.
			l.m("L" + p).b(pre).b(10).r(p).b(9, 0, 99);
		}

		byte[] bytes() {
			// Every reference is filled first, and a name without a mark stops the build, naming
			// the stage.
			for (Object[] f : fix) {
				Integer v = at.get(f[2]);
				if (v == null)
					throw new IllegalStateException("stage " + id + ": no " + f[2]);
				((Out) f[0]).patch((Integer) f[1], v);
			}
			Out r = new Out(this);
			// List counts are single bytes, so each list must stay under 256 entries. Points and
			// rewards are counted in triples.
			r.b(sprites.length).b(sprites).b(points.length / 3).b(points).b(items.length).b(items);
			r.b(rewards.length / 3).b(rewards).b(map, music, peaceful ? 1 : 0);
			// The script and label blocks are each led by a 4-byte length, and the string table by
			// a 2-byte count.
			r.i(s.size()).put(s.toByteArray()).i(l.size()).put(l.toByteArray()).h(strs.size());
			for (String x : strs)
				r.u(x);
			// Prints each stage's named positions, which helps in checking label offsets.
			System.out.println("stage " + id + ": " + at);
			return r.toByteArray();
		}
	}

	public static void main(String[] args) throws Exception {
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		res();
		maps();
		stages();
		items();
		texts();
		groups();
		pictures();
		mid("1.mid", 60, 64, 67, 72);
		mid("2.mid", 57, 60, 64, 57);
	}

	static void save(String name, byte[] data) throws IOException {
		// Each file is replaced whole.
		try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
			f.write(data);
		}
	}

	// ---------- res.dat ----------
	static byte[][] entries = new byte[110][];

	static int color(int id) {
		// The hue steps by 0.618 per id, so neighbouring ids get distinct colours; the alpha byte
		// is forced opaque.
		return 0xFF000000 | java.awt.Color.HSBtoRGB(id * 0.618f % 1, 0.6f, 0.9f);
	}

	// frames: {duration, shape}; shapes: {x, y, w, h, rect, [attack l,t,r,b, body l,t,r,b]}; rects: {x, y, w, h}
	static void entry(int id, int[][] frames, int[][] shapes, int[][] rects) {
		// Header: the id (0 for an entry with no frames), 0x0F, and the frame count. Each frame is
		// 1, duration, shape. Each shape is 1, x, y, w, h, rect, 0, x, y again, then any box
		// shorts. Each rect is x and y as shorts with w and h as bytes, so w and h must stay under
		// 256.
		Out e = new Out(null).b(frames.length > 0 ? id : 0, 0x0F, frames.length);
		for (int[] f : frames)
			e.b(1, f[0], f[1]);
		e.b(shapes.length);
		for (int[] s : shapes) {
			e.b(1).h(s[0], s[1], s[2], s[3]).b(s[4], 0).h(s[0], s[1]);
			for (int k = 5; k < s.length; k++)
				e.h(s[k]);
		}
		e.b(rects.length);
		for (int[] r : rects)
			e.h(r[0], r[1]).b(r[2], r[3]);
		entries[id] = e.toByteArray();
	}

	// n frames of one shape; boxes given for entries above 87
	static void sprite(int id, int n, int dur, int x, int y, int w, int h, int... boxes) {
		int[][] frames = new int[n][];
		// All frames share one {dur, 0} array, which entry only reads.
		Arrays.fill(frames, new int[] { dur, 0 });
		int[] shape = new int[5 + boxes.length];
		System.arraycopy(new int[] { x, y, w, h, 0 }, 0, shape, 0, 5);
		System.arraycopy(boxes, 0, shape, 5, boxes.length);
		entry(id, frames, new int[][] { shape }, new int[][] { { 0, 0, w, h } });
		// Records the picture size so that pictures() writes a matching image.
		sheets.put(id, new int[] { w, h });
	}

	static Map<Integer, int[]> sheets = new TreeMap<>();

	// box of depth d in front of a 20 px body, lateral half size w: rows left, down, right, up
	static int[] front(int row, int d, int w) {
		// Row 2 with d 26 and w 14 gives {10, -14, 36, 14}, a box reaching 26 px past the body's
		// right side.
		int[][] b = { { -10 - d, -w, -10, w }, { -w, 10, w, 10 + d }, { 10, -w, 10 + d, w }, { -w, -10 - d, w, -10 } };
		return b[row];
	}

	static int[] shape(int x, int y, int w, int h, int[] attack, int[] body) {
		// Thirteen values: the five of the shape, the attack box, then the body box.
		int[] s = new int[13];
		System.arraycopy(new int[] { x, y, w, h, 0 }, 0, s, 0, 5);
		System.arraycopy(attack, 0, s, 5, 4);
		System.arraycopy(body, 0, s, 9, 4);
		return s;
	}

	static void res() throws IOException {
		int[][] tiles = new int[5][], tileShapes = new int[5][], tileRects = new int[5][];
		// Five 16 px tiles side by side: frame i uses shape i, which uses rect i at x = i × 16.
		for (int i = 0; i < 5; i++) {
			tiles[i] = new int[] { 1, i };
			tileShapes[i] = new int[] { 0, 0, 16, 16, i };
			tileRects[i] = new int[] { i * 16, 0, 16, 16 };
		}
		entry(0, tiles, tileShapes, tileRects);
		sprite(32, 1, 1, 0, -48, 48, 48);
		sprite(33, 1, 1, 0, -48, 48, 48);
		sprite(40, 2, 4, -8, -8, 16, 16);
		sprite(41, 1, 1, -6, -6, 12, 12);
		for (int id : new int[] { 43, 44, 46, 47, 50 })
			sprite(id, 1, 10, -20, -20, 40, 40);
		sprite(45, 2, 10, -20, -20, 40, 40);
		sprite(48, 2, 10, -20, -20, 40, 40);
		sprite(49, 3, 10, -20, -20, 40, 40);
		sprite(51, 1, 3, -4, -4, 8, 8);
		for (int id = 52; id <= 56; id++)
			sprite(id, 4, 1, -10, -24, 20, 28);
		sprite(63, 1, 1, -14, -4, 28, 10);
		int[] body = { -10, -10, 10, 10 };
		// 36 hero frames, 4 rows of 9. Frames 2 to 4 of a row use that row's attack shape, and the
		// other frames use shape 0.
		int[][] hero = new int[36][], heroShapes = new int[5][];
		int[] heroDur = { 1, 1, 4, 4, 4, 6, 6, 4, 8 };
		heroShapes[0] = shape(-10, -24, 20, 28, body, body);
		for (int row = 0; row < 4; row++) {
			heroShapes[1 + row] = shape(-10, -24, 20, 28, front(row, 26, 14), body);
			for (int p = 0; p < 9; p++)
				hero[row * 9 + p] = new int[] { heroDur[p], p >= 2 && p <= 4 ? 1 + row : 0 };
		}
		entry(88, hero, heroShapes, new int[][] { { 0, 0, 20, 28 } });
		sheets.put(88, new int[] { 20, 28 });
		int[] monDur = { 1, 1, 6, 1, 8 }, blast = { -12, -12, 12, 12 };
		for (int id = 89; id <= 97; id++) {
			// 21 frames per monster: 4 rows of 5, where only frame 2 attacks, plus a last frame on
			// the blast shape 5 for 4 ticks.
			int[][] mon = new int[21][], monShapes = new int[6][];
			monShapes[0] = shape(-12, -20, 24, 24, body, body);
			for (int row = 0; row < 4; row++) {
				monShapes[1 + row] = shape(-12, -20, 24, 24, front(row, 20, 12), body);
				for (int p = 0; p < 5; p++)
					mon[row * 5 + p] = new int[] { monDur[p], p == 2 ? 1 + row : 0 };
			}
			mon[20] = new int[] { 4, 5 };
			monShapes[5] = shape(-12, -12, 24, 24, blast, blast);
			entry(id, mon, monShapes, new int[][] { { 0, 0, 24, 24 } });
			sheets.put(id, new int[] { 24, 24 });
		}
		for (int id : new int[] { 98, 101, 103, 105, 107, 108 })
			sprite(id, 21, 4, -8, -8, 16, 16, -8, -8, 8, 8, -8, -8, 8, 8);
		// Header: the entry count (110) and two zero bytes. Then the running end offset of each
		// entry as 4 bytes, then the entries in id order.
		Out r = new Out(null).b(entries.length, 0, 0);
		int end = 0;
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] == null)
				entry(i, new int[0][], new int[0][], new int[0][]);
			r.i(end += entries[i].length);
		}
		for (byte[] e : entries)
			r.put(e);
		save("res.dat", r.toByteArray());
	}

	// last global frame id of each entry below 40: entry 0 has ids 0..4, 32 has 5, 33 has 6
	static int[] imageIds() {
		int[] ids = new int[40];
		for (int e = 0; e < 40; e++)
			ids[e] = e < 32 ? 4 : e == 32 ? 5 : 6;
		return ids;
	}

	// ---------- maps ----------
	static final int GRASS = 0, WALL = 1 | 128, WATER = 2 | 128, ROAD = 3, FLOOR = 4;

	/**
	 * Builds a one-cell wall border around ground. WALL and WATER carry bit 128 on top of their
	 * tile index, while GRASS, ROAD and FLOOR do not.
	 */
	static int[][] map(int w, int h, int ground) {
		int[][] m = new int[h][w];
		fill(m, 0, 0, w - 1, h - 1, WALL);
		fill(m, 1, 1, w - 2, h - 2, ground);
		return m;
	}

	static void fill(int[][] m, int x0, int y0, int x1, int y1, int tile) {
		// Both corners are inclusive, so fill(m, 1, 1, w - 2, h - 2, ...) leaves exactly the
		// one-cell border.
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				m[y][x] = tile;
	}

	static void saveMap(int id, int[][] m) throws IOException {
		// Width and height as single bytes (so at most 255), the 40 ids from imageIds, then 2, 5,
		// 6, then the rows from top to bottom.
		Out o = new Out(null).b(m[0].length, m.length).b(imageIds()).b(2, 5, 6);
		for (int[] row : m)
			o.b(row);
		save("m" + id + ".dat", o.toByteArray());
	}

	// pixel spots (x, y)
	static final int[] HERO_START = { 112, 176 }, TOWN_MAP = { 272, 176 }, TOWN_EXIT = { 446, 256 },
			TOWN_BACK = { 408, 256 }, FIELD_IN = { 240, 240 }, FIELD_EXIT = { 24, 336 }, SHRINE = { 552, 104 },
			BOSS_SPOT = { 536, 536 }, BOSS_AT = { 536, 472 };
	/**
	 * Index 0 is null so that positions 1 to 5 match the character numbers used by npc.
	 */
	static final int[][] TOWN_NPC = { null, { 176, 120 }, { 200, 216 }, { 88, 128 }, { 312, 144 }, { 424, 120 } };

	static void maps() throws IOException {
		int[][] town = map(30, 30, GRASS);
		fill(town, 1, 10, 28, 11, ROAD);
		fill(town, 14, 1, 15, 28, ROAD);
		// the ways out are corridors two cells wide, so the hero walks through the exit trigger
		fill(town, 24, 14, 28, 17, WALL);
		// Rows 15 and 16 are cut through the wall block, giving a corridor from y 240 to 271 px.
		// TOWN_EXIT (446, 256) lies inside it, in column 27.
		fill(town, 24, 15, 28, 16, ROAD);
		fill(town, 3, 3, 7, 6, WALL);
		fill(town, 19, 3, 24, 6, WALL);
		fill(town, 3, 19, 7, 23, WALL);
		fill(town, 18, 19, 23, 24, WATER);
		saveMap(0, town);
		int[][] field = map(40, 40, GRASS);
		fill(field, 8, 8, 11, 10, WALL);
		fill(field, 20, 4, 22, 11, WALL);
		fill(field, 6, 28, 12, 30, WALL);
		fill(field, 24, 20, 27, 23, WALL);
		fill(field, 29, 13, 32, 15, WALL);
		fill(field, 14, 33, 18, 35, WALL);
		fill(field, 33, 5, 35, 7, FLOOR);
		fill(field, 31, 28, 35, 34, FLOOR);
		fill(field, 1, 19, 3, 22, WALL);
		// The same kind of corridor on the field's west edge: FIELD_EXIT (24, 336) is column 1,
		// row 21.
		fill(field, 1, 20, 3, 21, ROAD);
		saveMap(1, field);
		// The plain 30 × 30 floor map used by the three plain stages.
		saveMap(2, map(30, 30, FLOOR));
	}

	// ---------- s.dat ----------
	static void stages() throws IOException {
		// Indexed by stage id; a null slot is written with length 0.
		Stage[] all = new Stage[56];
		// Stage 24 uses map 0 and music 1, is peaceful, and lists sprites 88 and 52 to 56.
		Stage t = all[24] = new Stage(24, 0, 1, true, 88, 52, 53, 54, 55, 56);
		t.items = new int[] { 0, 16, 19, 30 }; // item lists rise: loadItemNames reads them in id order
		t.s.b(16, 8, 29, 4, 1, 0);
		for (int i = 1; i <= 5; i++)
			t.npc(i, TOWN_NPC[i][0], TOWN_NPC[i][1]);
		t.npc(6, HERO_START[0], HERO_START[1]).npc(7, TOWN_EXIT[0], TOWN_EXIT[1]);
		t.s.b(22, 88, 0);
		for (int i = 52; i <= 56; i++)
			t.s.b(22, i, 0);
		t.s.b(7, 0, 35, 7);
		// Each character gets a reference to its label L1 to L7, which the label calls below mark.
		for (int i = 1; i <= 7; i++)
			t.s.b(12, i).r("L" + i);
		t.s.b(8, 1);
		t.piece("1").s.b(19, t.t("小道长，近来田野里妖物横行。$村东的小路通往田野，$去那里可要多加小心。"), 8, 0);
		// Item 16 is written as its place in t.items, 1.
		t.piece("2a").say("你来得正好！$这封书信烦你替我收好。", 8 + 256).s.b(27, 1).h(t.item(16)).b(25, t.t("得到书信"));
		t.s.b(26, 0, 1, 21, 0, 1, 36, t.t("收好村长的书信，$再去田野深处查明妖物的来历。"), 0);
		t.piece("2b").say("书信可要收好。$田野深处似有妖气。", 8 + 256).s.b(8, 1);
		t.piece("3").s.b(31, 15, 0, 6, 11, 12, 13, 14, 15, 26, 27, 28, 30, 49, 69, 89, 110, 8, 42);
		t.piece("4").say("想去别处看看吗？$我给你指指路。", 8).s.b(41, 7, 8, 74);
		t.piece("5").say("多谢道长照应。", 8).s.b(8, 1);
		t.piece("6").s.b(21, 27, 3);
		t.say("我是山中道观的小道士，$奉师父之命下山历练。$听说这村子近来不太平，$先四处问问吧。", 0).s.b(8, 1);
		t.piece("7").s.b(23).h(FIELD_IN).b(18, 11);
		t.label("1");
		// L2 is written by hand because it chooses between two pieces, 2a and 2b.
		t.l.m("L2").b(23, 0, 0, 6, 10).r("2a").b(9, 0, 99, 10).r("2b").b(9, 0, 99);
		t.label("3");
		t.label("4");
		t.label("5", 32, 1);
		t.l.m("L6").b(23, 27, 0, 6, 10).r("6").b(9, 0, 99, 99);
		t.label("7", 21);

		Stage f = all[11] = new Stage(11, 1, 2, false, 88, 98, 101, 103, 105, 107, 108);
		// Triples whose middle value is a group: 0, 7, 1, 2, 3, 4, 5, 8, 6.
		f.points = new int[] { 20, 0, 0, 32, 7, 0, 44, 1, 0, 56, 2, 0, 68, 3, 1, 80, 4, 1, 92, 5, 1, 100, 8, 1, 0, 6, 2 };
		f.items = new int[] { 0, 6, 11, 19, 30, 49, 110 };
		// Rewards refer to items by place: item(0) is 0, item(6) is 1, item(19) is 3, item(49) is
		// 5 and item(11) is 2.
		f.rewards = new int[] { 40, 0, 15, 60, 1, f.item(0), 75, 1, f.item(6), 85, 1, f.item(19), 93, 1, f.item(49),
				100, 1, f.item(11) };
		f.s.b(16, 14, 29, 8, 1, 0, 22, 88, 0, 7, 0);
		for (int i = 1; i <= 6; i++)
			f.s.b(2, i);
		f.npc(7, FIELD_EXIT[0], FIELD_EXIT[1]).npc(8, SHRINE[0], SHRINE[1]).npc(9, BOSS_SPOT[0], BOSS_SPOT[1]);
		for (int i = 7; i <= 9; i++)
			f.s.b(12, i).r("L" + i);
		f.say("田野里妖气弥漫，$小心行事。", 255).s.b(8, 1);
		f.piece("7").s.b(23).h(TOWN_BACK).b(18, 24);
		f.piece("8").s.b(39, 11).h(SHRINE).b(25, f.t("记录复活点"), 8, 1);
		f.piece("9").say("一股妖气扑面而来，$妖王现身了！", 255).s.b(33, 10, bossVariant(f.points)).h(2).h(BOSS_AT);
		f.s.b(12, 10).r("LB").b(8, 1);
		f.piece("B").say("妖王伏诛，$田野总算清静了。", 255).s.b(27, 0).h(200).b(43, 1, 8, 1);
		f.label("7", 21);
		f.label("8", 21, 12);
		f.label("9", 21, 12);
		f.label("B", 15, 12);

		// Each row is id, x, y. Character 1 stands at (x, y − 40), and stage 17 gets a second one
		// at (x + 40, y).
		int[][] plain = { { 17, 336, 336 }, { 50, 272, 272 }, { 36, 96, 400 } };
		String[] lines = { "这里是山道，$要回村子去吗？", "此处是一座古庙，$香火早已断绝。", "江边风大，$今日渡船不开。" };
		for (int k = 0; k < 3; k++) {
			int id = plain[k][0], x = plain[k][1], y = plain[k][2];
			// Stage 17 also loads sprites 53 and 63.
			Stage p = all[id] = id == 17 ? new Stage(id, 2, 2, true, 88, 52, 53, 63) : new Stage(id, 2, 2, true, 88, 52);
			p.s.b(16, 4, 29, 2, 1, 0);
			p.npc(1, x, y - 40);
			if (id == 17)
				p.npc(2, x + 40, y);
			p.s.b(22, 88, 0, 22, 52, 0);
			if (id == 17)
				p.s.b(22, 53, 0);
			p.s.b(7, 0, 12, 1).r("L1");
			if (id == 17)
				p.s.b(12, 2).r("L2");
			p.s.b(8, 1);
			p.piece("1").say(lines[k], 8).s.b(41, 7, 8, 74);
			p.label("1");
			if (id == 17) {
				p.piece("2").say("山风一起，$四周的景象又变了。", 8).s.b(8, 69, 8, 1); // 8 69 leaves uiState 0: 8 1 stops the loop
				p.label("2");
			}
		}

		// s.dat: a 2-byte stage count, each record's length as 4 bytes, then the records in id
		// order.
		Out o = new Out(null).h(all.length);
		byte[][] recs = new byte[all.length][];
		for (int i = 0; i < all.length; i++)
			o.i((recs[i] = all[i] == null ? new byte[0] : all[i].bytes()).length);
		for (byte[] r : recs)
			o.put(r);
		save("s.dat", o.toByteArray());
	}

	// the boss's variant: rank of its group among the stage's groups sorted by id
	static int bossVariant(int[] points) {
		TreeSet<Integer> groups = new TreeSet<>();
		for (int i = 1; i < points.length; i += 3)
			groups.add(points[i]);
		// For stage 11 the groups are 0 to 8, and the six below 6 (0 to 5) give variant 6.
		return groups.headSet(6).size();
	}

	// ---------- g.dat, gs.dat ----------
	static void items() throws IOException {
		// Both files start with a count byte of 111, for ids 0 to 110.
		Out g = new Out(null).b(111), gs = new Out(null).b(111);
		String[] hp = { "草药", "金创药", "回春丹", "活血丹", "九转丹", "大还丹" };
		int[] hpAmount = { 50, 100, 250, 500, 800, 1000 }, hpPrice = { 20, 40, 80, 150, 250, 400 };
		String[] mp = { "清心茶", "凝神散", "养气丹", "聚灵丹", "紫府丹" };
		int[] mpAmount = { 5, 10, 25, 50, 100 }, mpPrice = { 20, 50, 100, 200, 300 };
		String[] books = { "引火符书", "落雷符书", "寒冰符书", "御风符书", "金钟符书" };
		String[] treasures = { "八卦镜", "紫金铃", "太极图" };
		for (int id = 0; id <= 110; id++) {
			// Type by id range: 0–10 type 0, 11–15 type 1, 16–25 type 2, 26–28 type 3, 29–48 type
			// 4, 49–68 type 5, 69–88 type 6, 89–109 type 7, and 110 type 8.
			int type = id <= 10 ? 0 : id <= 15 ? 1 : id <= 25 ? 2 : id <= 28 ? 3 : id <= 48 ? 4 : id <= 68 ? 5
					: id <= 88 ? 6 : id <= 109 ? 7 : 8;
			int[] icons = { 0, 2, 3, 4, 5, 6, 7, 8, 9 };
			// Ids 6 to 10 take icon 1; the others take the icon of their type.
			int icon = id >= 6 && id <= 10 ? 1 : icons[type], price = 0, req = -1;
			int[] eff = {};
			String name = "", text = "";
			if (id <= 5) {
				eff = new int[] { 2, hpAmount[id] };
				price = hpPrice[id];
				name = hp[id];
				text = "服用后$恢复生命" + hpAmount[id] + "点";
			} else if (id <= 10) {
				eff = new int[] { 12, mpAmount[id - 6] };
				price = mpPrice[id - 6];
				name = mp[id - 6];
				text = "服用后$恢复法力" + mpAmount[id - 6] + "点";
			} else if (id <= 15) {
				eff = new int[] { 27, id - 11 };
				price = 200;
				name = books[id - 11];
				text = "记载一门法术$装备后即可施放";
			} else if (id >= 26 && id <= 28) {
				// Treasures 26 to 28 take effect 27 with values 5 to 7, continuing after books 11
				// to 15, which take 0 to 4.
				eff = new int[] { 27, id - 21 };
				price = 1000;
				name = treasures[id - 26];
				text = "道门至宝$装备后可施展秘法";
			} else if (id == 16) {
				name = "书信";
				text = "村长托付的书信$封口盖着红印";
			} else if (id == 17) {
				name = "妖丹";
				text = "妖物体内的内丹$可以拿去复命";
			} else if (id == 18) {
				name = "玉令牌";
				text = "持有者可以无视$装备的等级限制";
			} else if (id == 19) {
				price = 300;
				name = "还魂丹";
				text = "倒下时自动服用$原地复活";
			} else if (id == 29) {
				price = 50;
				name = "木剑";
				text = "师父所赠的桃木剑$寻常兵器";
			} else if (id == 30) {
				eff = new int[] { 4, 15 };
				price = 300;
				req = 1;
				name = "铁剑";
				text = "精铁打造的剑$攻击加15";
			} else if (id == 49) {
				eff = new int[] { 6, 3 };
				price = 100;
				name = "布头巾";
				text = "粗布缝的头巾$防御加3";
			} else if (id == 69) {
				eff = new int[] { 18, 20 };
				price = 200;
				name = "道袍";
				text = "青布道袍$生命上限加20";
			} else if (id == 89) {
				eff = new int[] { 20, 10 };
				price = 200;
				name = "玉佩";
				text = "温润的玉佩$法力上限加10";
			} else if (id == 110) {
				eff = new int[] { 6, 2 };
				price = 150;
				req = 3;
				name = "布鞋";
				text = "千层底布鞋$防御加2";
			}
			// A g.dat record is effect count, a requirement flag and type, then each effect as a
			// byte code and a short value, then the requirement short. Item 30 becomes 1, 1, 4, 4,
			// 0, 15, 0, 1.
			g.b(eff.length / 2, req < 0 ? 0 : 1, type);
			for (int k = 0; k < eff.length; k += 2)
				g.b(eff[k]).h(eff[k + 1]);
			if (req >= 0)
				g.h(req);
			// Ids with no case keep price 0 and empty name and text.
			gs.h(price).b(icon).u(name).u(text);
		}
		save("g.dat", g.toByteArray());
		save("gs.dat", gs.toByteArray());
	}

	// ---------- t.dat, p.dat ----------
	static void texts() throws IOException {
		// The first title and body pair is the one the quest log shows. After 26 numbered pairs,
		// an empty pair ends the file, making 28 pairs in all.
		Out o = new Out(null).u("村长的书信").u("村长托付了一封书信，$务必收好，再去田野深处看看。");
		for (int i = 1; i <= 26; i++)
			o.u("见闻" + i).u("一段尚未查明的见闻。");
		save("t.dat", o.u("").u("").toByteArray());
	}

	static void groups() throws IOException {
		// sprite, speed, behaviour, hp, hp per level, attack, attack per level, defence, range, exp
		int[][] g = { { 89, 2, 0, 8, 3, 9, 2, 6, 90, 12 }, { 90, 2, 2, 7, 3, 8, 2, 5, 120, 14 },
				{ 92, 3, 3, 9, 3, 9, 2, 7, 90, 16 }, { 93, 2, 6, 10, 3, 10, 2, 8, 90, 18 },
				{ 94, 2, 7, 11, 3, 10, 2, 9, 100, 20 }, { 95, 3, 8, 12, 3, 11, 2, 10, 100, 24 },
				{ 91, 2, 0, 40, 10, 18, 3, 12, 110, 120 }, { 96, 2, 1, 9, 3, 9, 2, 7, 90, 16 },
				{ 97, 2, 4, 14, 3, 5, 2, 10, 110, 30 } };
		// Each of the 32 groups takes 28 bytes: 6, then 20, then 2. Unused slots are 28 zero
		// bytes.
		Out o = new Out(null);
		for (int i = 0; i < 32; i++) {
			if (i >= g.length) {
				o.put(new byte[28]);
				continue;
			}
			int[] a = g[i];
			o.b(a[0], 0, a[1], 0, 10, 0);
			o.b(0, 1, a[3], a[4], a[5], a[6], a[7], 2, 100, 0, 100, 0, 12, 0, a[8], 0, a[9], 6, a[3], a[4]);
			o.b(a[2], 0);
		}
		save("p.dat", o.toByteArray());
	}

	// ---------- pictures and music ----------
	// rects: groups of x, y, w, h, argb on a transparent picture
	static void png(String name, int w, int h, int... rects) throws IOException {
		// Each rectangle is five ints: x, y, w and h, then the ARGB colour. Pixels left out stay
		// transparent.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int k = 0; k < rects.length; k += 5)
			for (int y = rects[k + 1]; y < rects[k + 1] + rects[k + 3]; y++)
				for (int x = rects[k]; x < rects[k] + rects[k + 2]; x++)
					img.setRGB(x, y, rects[k + 4]);
		ImageIO.write(img, "png", new File(dir, name));
	}

	static void plain(String name, int w, int h, int argb) throws IOException {
		png(name, w, h, 0, 0, w, h, argb);
	}

	static void pictures() throws IOException {
		int[] ground = { 0xFF3C8C3C, 0xFF787878, 0xFF3060C0, 0xFFC8B478, 0xFF9C7850 };
		int[] cells = new int[25];
		for (int i = 0; i < 5; i++)
			System.arraycopy(new int[] { i * 16, 0, 16, 16, ground[i] }, 0, cells, i * 5, 5);
		// One 80 × 16 strip, whose five colours line up with the tile rects of res entry 0.
		png("00.p", 80, 16, cells);
		for (Map.Entry<Integer, int[]> e : sheets.entrySet())
			plain("0" + e.getKey() + ".p", e.getValue()[0], e.getValue()[1], e.getKey() == 88 ? 0xFFFFFFFF : color(e.getKey()));
		int c = 0xFFD8C090;
		png("10.p", 66, 55, 0, 0, 39, 47, c, 41, 0, 25, 1, c, 41, 24, 25, 1, c, 41, 0, 1, 25, c, 65, 0, 1, 25, c,
				43, 26, 21, 21, c, 0, 47, 11, 8, c, 14, 47, 11, 8, c, 27, 47, 11, 8, c);
		plain("20.p", 28, 12, 0xFFFFFFFF);
		plain("21.p", 150, 13, 0xFFF0E0B0);
		int[] icons = new int[50];
		// Ten 21 px icons in a row, coloured by color(7) to color(16).
		for (int i = 0; i < 10; i++)
			System.arraycopy(new int[] { i * 21, 0, 21, 21, color(i + 7) }, 0, icons, i * 5, 5);
		png("22.p", 210, 21, icons);
		plain("30.p", 60, 8, 0xFFFFFFFF);
		plain("31.p", 121, 11, 0xFFFFE060);
		plain("32.p", 154, 17, 0xFFFF4040);
		plain("80.p", 176, 200, 0xFF5A8A50);
		plain("81.p", 8, 8, 0xFFFF0000);
	}

	// format 0 standard MIDI file: the notes one after another
	static void mid(String name, int... notes) throws IOException {
		// Each note takes 8 bytes: note-on at velocity 96, then after 96 ticks a note-off at
		// velocity 64.
		Out t = new Out(null);
		for (int n : notes)
			t.b(0, 0x90, n, 96, 96, 0x80, n, 64);
		t.b(0, 0xFF, 0x2F, 0);
		// Header: MThd, length 6, format 0, one track, 96 ticks per quarter note. For four notes
		// the track is 4 × 8 + 4 = 36 bytes.
		Out o = new Out(null).b('M', 'T', 'h', 'd').i(6).h(0, 1, 96).b('M', 'T', 'r', 'k').i(t.size());
		save(name, o.put(t.toByteArray()).toByteArray());
	}
}
