/*
 * Saves through the game menu into one of two slots and continues from the title screen. It checks
 * that position, gold, items, flags and quest state come back, and that one slot's save leaves the
 * other alone. Both helpers end in play, so they can be chained.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
	@Before
	public void newGame() throws Exception {
		Host.start();
		Host.newGame();
	}

	// Game menu, save, the slot, and yes when it asks to overwrite
	private void save(int slot) throws Exception {
		Host.gameMenu(0);
		if (slot == 1)
			Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		// The overwrite question shows up as state 40. UP then FIRE answers it.
		if (Host.uiState() == 40) {
			Host.press(Host.UP);
			Host.press(Host.FIRE);
		}
		assertEquals(38, Host.uiState());
		assertEquals("保存成功", Host.get(Host.get(Host.canvas, "game"), "statusText"));
		// FIRE dismisses the success text, and SOFT_RIGHT leaves the menu.
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_RIGHT);
	}

	// Back to the title, continue, the slot
	private Object resume(int slot) throws Exception {
		// Setting state 36 and running one frame returns to the title without going through the
		// game menu.
		Host.set("GameScreen", "uiState", 36);
		Host.frames(1);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		if (slot == 1)
			Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(1, Host.uiState());
		return Host.player();
	}

	@Test
	public void aContinueGivesBackThePlaceGoldItemsAndFlags() throws Exception {
		// Talking to the quest giver sets flag 0 and quest 0 to 1 and gives item 16. Position and
		// 321 gold are then saved, spoiled, and must come back after the continue.
		Host.talkTo(200, 216);
		Host.pageToPlay();
		Object hero = Host.player();
		Host.set(hero, "gold", 321);
		int x = Host.getInt(hero, "posX");
		int y = Host.getInt(hero, "posY");
		save(0);
		Host.set(hero, "gold", 0);
		Host.call(hero, "setPosition", 112, 176);
		hero = resume(0);
		assertEquals(24, Host.getInt("GameScreen", "stageId"));
		assertEquals(x, Host.getInt(hero, "posX"));
		assertEquals(y, Host.getInt(hero, "posY"));
		assertEquals(321, Host.getInt(hero, "gold"));
		assertEquals(1, Host.count(16));
		assertEquals(1, ((Number) Host.call("GameScreen", "getFlag", 0)).intValue());
		assertEquals(1, ((Number) Host.call("GameScreen", "getQuestState", 0)).intValue());
	}

	@Test
	public void overwritingASlotReplacesItAndLeavesTheOther() throws Exception {
		Object hero = Host.player();
		Host.set(hero, "gold", 111);
		save(0);
		Host.set(hero, "gold", 222);
		save(1);
		Host.set(hero, "gold", 333);
		save(0);
		assertEquals(222, Host.getInt(resume(1), "gold"));
		assertEquals(333, Host.getInt(resume(0), "gold"));
	}
}
