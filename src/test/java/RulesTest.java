/*
 * Checks game rules away from the screens, all reached by reflection through Host. It covers hero
 * levelling and the auto-use of restoratives on a detached Hero, Camera collision on the loaded
 * map, Clock text wrapping, IndexSet iteration, and the BinaryUtil number, rectangle and random
 * helpers. Each test starts from a fresh new game, so the map that Camera.isBlocked consults is
 * the town's.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
	@Before
	public void newGame() throws Exception {
		Host.start();
		Host.newGame();
	}

	/**
	 * A Hero built directly with true for its boolean argument, apart from the player in play.
	 */
	private Object newHero() throws Exception {
		return Host.type("Hero").getConstructor(boolean.class).newInstance(true);
	}

	@Test
	public void experiencePaysEachLevelsCostAndKeepsTheRest() throws Exception {
		Object hero = newHero();
		// With stat 7 at 0, 100 experience ends at level 2 (stat 0), with 10 in stat 7 and 30 in
		// stat 10.
		Host.call(hero, "setStat", 7, 0);
		Host.call(hero, "gainExperience", 100);
		assertEquals(2, Host.stat(hero, 0));
		assertEquals(10, Host.stat(hero, 7));
		assertEquals(30, Host.stat(hero, 10));
	}

	@Test
	public void autoUseSpendsTheLargeRestoreAndGivesBackWhatTheOvershootCovers() throws Exception {
		Object hero = newHero();
		// Uses stat 9 at 455 and stat 1 at 30, two of item 0 (50 each), one of item 1 (100) and
		// one of item 2 (250). The queued restore ends at 2 × 50 + 250 = 350, and the single item
		// 1 is still held.
		Host.call(hero, "setStat", 9, 455);
		Host.call(hero, "setStat", 1, 30);
		Host.call(hero, "addItem", 0, 2);
		Host.call(hero, "addItem", 1, 1);
		Host.call(hero, "addItem", 2, 1);
		Host.call(hero, "autoSpend");
		assertEquals(0, ((Number) Host.call(hero, "countItem", 0)).intValue());
		assertEquals(1, ((Number) Host.call(hero, "countItem", 1)).intValue());
		assertEquals(0, ((Number) Host.call(hero, "countItem", 2)).intValue());
		assertEquals(350, Host.getInt(hero, "healthToRestore"));
		// dirty is set before the second call. With stat 1 now at 200, item 1 is still there
		// afterwards.
		Host.set(hero, "dirty", true);
		Host.call(hero, "setStat", 1, 200);
		Host.call(hero, "autoSpend");
		assertEquals(1, ((Number) Host.call(hero, "countItem", 1)).intValue());
	}

	@Test
	public void theMapBlocksWallsAndEverythingOffIt() throws Exception {
		// Boxes are left, top, right, bottom in pixels. A left edge below 0, or a bottom at 30 ×
		// 16 = 480 on the 30-row town map, lies off the map. Left 15 touches column 0, the border
		// wall that map() builds, while left 16 starts in column 1.
		assertFalse((Boolean) Host.call("Camera", "isBlocked", 102, 166, 122, 186));
		assertTrue((Boolean) Host.call("Camera", "isBlocked", -1, 166, 10, 186));
		assertTrue((Boolean) Host.call("Camera", "isBlocked", 102, 166, 122, 30 * 16));
		assertTrue((Boolean) Host.call("Camera", "isBlocked", 15, 166, 30, 186));
		assertFalse((Boolean) Host.call("Camera", "isBlocked", 16, 166, 30, 186));
	}

	@Test
	public void textBreaksAtDollarsAndAtTheWidth() throws Exception {
		// A $ forces a break, and a leading $ gives no empty line. Twenty characters at width 60
		// must wrap into several lines, each within 60 px in the default font.
		assertArrayEquals(new String[] { "甲乙", "丙" }, (String[]) Host.call("Clock", "wrapText", "$甲乙$丙", 200));
		String[] lines = (String[]) Host.call("Clock", "wrapText", "一二三四五六七八九十一二三四五六七八九十", 60);
		assertTrue(lines.length > 1);
		for (String line : lines)
			assertTrue(javax.microedition.lcdui.Font.getDefaultFont().stringWidth(line) <= 60);
	}

	@Test
	public void indexSetsWalkTheirMembersInRisingOrder() throws Exception {
		// Members 40, 3, 33 and 5 are added and 33 is removed. next then returns 3, 5, 40 in
		// rising order and -1 once they run out. A set built from the words array keeps the same
		// membership.
		Object set = Host.type("IndexSet").getConstructor(int.class).newInstance(64);
		for (int i : new int[] { 40, 3, 33, 5 })
			Host.call(set, "add", i);
		Host.call(set, "remove", 33);
		Host.call(set, "rewind");
		for (int i : new int[] { 3, 5, 40, -1 })
			assertEquals(i, ((Number) Host.call(set, "next")).intValue());
		Object copy = Host.type("IndexSet").getConstructor(int[].class).newInstance(Host.get(set, "words"));
		assertTrue((Boolean) Host.call(copy, "contains", 40));
		assertFalse((Boolean) Host.call(copy, "contains", 33));
	}

	@Test
	public void numbersAreSignedBigEndianAndRectanglesIncludeTheirEdges() throws Exception {
		// The bytes {-1,-2} read as 0xFFFE, signed -2, so the high byte comes first. Rectangles
		// meeting at (10,10) intersect, while ones whose x values are 10 and 11 do not. A point at
		// x 10 on a rect from 0 to 10 is outside.
		assertEquals(-2, ((Number) Host.call("BinaryUtil", "getShort", new byte[] { -1, -2 }, 0)).intValue());
		assertEquals(0x01020304, Host.call("BinaryUtil", "getInt", new byte[] { 1, 2, 3, 4 }, 0));
		assertTrue((Boolean) Host.call("BinaryUtil", "rectsIntersect", 0, 0, 10, 10, 10, 10, 20, 20));
		assertFalse((Boolean) Host.call("BinaryUtil", "rectsIntersect", 0, 0, 10, 10, 11, 0, 20, 10));
		assertFalse((Boolean) Host.call("BinaryUtil", "pointInRect", 10, 5, 0, 0, 10, 10));
		// 500 draws from randomRange(-1, 1) must stay within range and land on both ends, so both
		// bounds can come out.
		boolean low = false, high = false;
		for (int i = 0; i < 500; i++) {
			int value = ((Number) Host.call("BinaryUtil", "randomRange", -1, 1)).intValue();
			assertTrue(value >= -1 && value <= 1);
			low |= value == -1;
			high |= value == 1;
		}
		assertTrue(low && high);
	}
}
