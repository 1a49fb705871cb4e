/*
 * Drives the game's menus through Host one key press at a time. It checks what the screens leave
 * behind in the hero's stats, the bag, the quick slots, the quest log, the map camera, the
 * settings and the shop. The tests share one running game, so before each test newGame brings it
 * back to play and caches the current hero and the canvas's game object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	/**
	 * Taken from Host.player() after each new game, because a new game can put a different player
	 * object in place.
	 */
	private Object hero;
	private Object game;

	@Before
	public void newGame() throws Exception {
		Host.start();
		Host.newGame();
		hero = Host.player();
		// The canvas's game object, from which the tests read statusText, dialogLines, camera and
		// subMenu.
		game = Host.get(Host.canvas, "game");
	}

	/**
	 * Returns the row of the static partySlots table itself, not a copy, so a later read sees what
	 * the game has written since.
	 */
	private byte[] quickSlot(int slot) throws Exception {
		return ((byte[][]) Host.get("GameScreen", "partySlots"))[slot];
	}

	@Test
	public void equippingAndUnequippingChangeTheStats() throws Exception {
		// By the item table MakeData writes, item 49 gives defence +3 when worn and item 30
		// carries a level requirement.
		Host.call(hero, "addItem", 49, 1);
		Host.call(hero, "addItem", 30, 1);
		// Defence (stat 3) is read first so that the checks hold whatever the starting value is.
		int defence = Host.stat(hero, 3);
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.FIRE);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		// After these five keys the headgear is worn: state 11, defence up by 3, and byte 2 of
		// hand reads 50.
		assertEquals(11, Host.uiState());
		assertEquals(defence + 3, Host.stat(hero, 3));
		assertEquals(50, ((byte[]) Host.get(hero, "hand"))[2]);
		// Two more FIREs take it off again: defence returns to its first value and the item is
		// back in the bag once.
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		assertEquals(defence, Host.stat(hero, 3));
		assertEquals(1, Host.count(49));
		// Moves to the other tab and tries the sword. The hero's level is too low for it, so state
		// 62 shows the refusal text and the sword stays in the bag.
		Host.press(Host.UP);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(62, Host.uiState());
		assertEquals("等级必须达到2", Host.get(game, "statusText"));
		assertEquals(1, Host.count(30));
	}

	@Test
	public void aTreasurePutsItsSkillOnTheZeroKey() throws Exception {
		// MakeData gives item 27 effect 27 with value 6. After the three FIREs, byte 2 of quick
		// slot 2 reads 7.
		Host.call(hero, "addItem", 27, 1);
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		assertEquals(7, quickSlot(2)[2]);
		// Two right soft presses and two frames close the menus and return to state 1, the in-play
		// state that pageToPlay waits for.
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_RIGHT);
		Host.frames(2);
		assertEquals(1, Host.uiState());
	}

	@Test
	public void itemsAreUsedSetOnAShortcutAndDropped() throws Exception {
		// Four of item 0, and hit points (stat 1) set to 10 so that using one has something to
		// restore. The count then goes 4→3 by the menu, 3→2 by the * shortcut, and 2→0 by
		// dropping.
		Host.call(hero, "addItem", 0, 4);
		Host.call(hero, "setStat", 1, 10);
		Host.openItem(0);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		assertEquals(3, Host.count(0));
		assertTrue(Host.getInt(hero, "healthToRestore") > 0);
		// Closes the item menu so that shortcut can open it again from play.
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_RIGHT);
		Host.shortcut(0, 0);
		assertEquals(0, quickSlot(0)[0]);
		// STAR fires quick slot 0, which spends one of the items bound there.
		Host.press(Host.STAR);
		assertEquals(2, Host.count(0));
		// Picks the item's third submenu entry and confirms. Both remaining items go, and byte 1
		// of quick slot 0 falls to 0 with them.
		Host.openItem(0);
		Host.press(Host.FIRE);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(0, Host.count(0));
		assertEquals(0, quickSlot(0)[1]);
	}

	@Test
	public void theQuestLogListsAQuestGivenByAScript() throws Exception {
		// The quest giver stands at (200,216) in TOWN_NPC. Holding DOWN from 46 px above brings
		// the hero to him before 5 talks.
		Host.call(hero, "setPosition", 200, 170);
		Host.hold(Host.DOWN, 20);
		Host.press(Host.NUM5);
		Host.pageToPlay();
		// Right soft menu, one tab to the left, and FIRE opens the quest list. Its first line is
		// the first title MakeData writes into t.dat.
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.LEFT);
		Host.press(Host.FIRE);
		assertEquals(9, Host.uiState());
		assertEquals("村长的书信", ((String[]) Host.get(game, "dialogLines"))[0]);
		Host.press(Host.FIRE);
		assertEquals(60, Host.uiState());
	}

	@Test
	public void theMapScreenPansAndCentresOnTheTarget() throws Exception {
		// The third game menu entry opens the map screen, state 59.
		Host.gameMenu(2);
		assertEquals(59, Host.uiState());
		Object camera = Host.get(game, "camera");
		int top = Host.getInt(camera, "offsetY");
		// One RIGHT press raises offsetY by 6. FIRE then centres it at 256 / 2 - 120 = 8.
		Host.press(Host.RIGHT);
		assertEquals(top + 6, Host.getInt(camera, "offsetY"));
		Host.press(Host.FIRE);
		assertEquals(256 / 2 - 120, Host.getInt(camera, "offsetY"));
		Host.press(Host.SOFT_RIGHT);
		assertEquals(33, Host.uiState());
	}

	@Test
	public void aSettingSurvivesARestart() throws Exception {
		// RIGHT and FIRE on the settings screen store 0 in rates[0]. The test then writes 1 into
		// the same static array and builds a new Clock. The constructor puts the stored 0 back, so
		// the setting was kept outside the array.
		Host.gameMenu(3);
		assertEquals(63, Host.uiState());
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		int[] rates = (int[]) Host.get("Clock", "rates");
		assertEquals(0, rates[0]);
		Host.press(Host.SOFT_RIGHT);
		rates[0] = 1;
		Host.type("Clock").getConstructor().newInstance();
		assertEquals(0, rates[0]);
		// LEFT and FIRE put 1 back, which shows that the screen writes the setting both ways.
		Host.gameMenu(3);
		Host.press(Host.LEFT);
		Host.press(Host.FIRE);
		assertEquals(1, rates[0]);
	}

	@Test
	public void thePaidShopBuysNothingAndTheGateStaysShut() throws Exception {
		// The second game menu entry opens state 56, and FIRE goes on to state 33 without setting
		// flag 13.
		Host.gameMenu(1);
		assertEquals(56, Host.uiState());
		Host.press(Host.FIRE);
		assertEquals(33, Host.uiState());
		byte[] flags = (byte[]) Host.get(Host.canvas, "flags");
		assertEquals(0, flags[13]);
		Host.press(Host.SOFT_RIGHT);
		// Stands 36 px below the character at TOWN_NPC[5]. With flag 13 at 0 the talk leaves play
		// at state 1. Set to 1 for one press, the same talk reaches state 41. The flag is reset at
		// once because flags is the live array shared with later tests.
		Host.call(hero, "setPosition", 424, 156);
		Host.hold(Host.UP, 10);
		Host.press(Host.NUM5);
		assertEquals(1, Host.uiState());
		flags[13] = 1;
		Host.press(Host.NUM5);
		flags[13] = 0;
		assertEquals(41, Host.uiState());
	}

	@Test
	public void backToTheTitleAndANewGameStartsClean() throws Exception {
		// Gold and an item are set first so that the reset can be seen. After leaving the game
		// (playing false) and starting a new one, the fresh player has 0 gold, none of item 0, and
		// stage 24, the town stage MakeData builds.
		Host.set(hero, "gold", 500);
		Host.call(hero, "addItem", 0, 1);
		Host.gameMenu(5);
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		assertFalse((Boolean) Host.get(Host.canvas, "playing"));
		Host.press(Host.FIRE);
		Host.pageToPlay();
		hero = Host.player();
		assertEquals(0, Host.getInt(hero, "gold"));
		assertEquals(0, Host.count(0));
		assertEquals(24, Host.getInt("GameScreen", "stageId"));
	}
}
