/*
 * Plays in the starting town: where a new game puts the hero, walking into the border wall,
 * talking to characters, and running a script written by hand. Each test starts from a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TownTest {
	@Before
	public void newGame() throws Exception {
		Host.start();
		Host.newGame();
	}

	@Test
	public void newGameReachesPlayOnTheStartMap() throws Exception {
		assertEquals(1, Host.uiState());
		assertEquals(24, Host.getInt("GameScreen", "stageId"));
		// (112,176) is HERO_START in MakeData.
		assertEquals(112, Host.getInt(Host.player(), "posX"));
		assertEquals(176, Host.getInt(Host.player(), "posY"));
		assertTrue((Boolean) Host.call("Camera", "isVisible", 112, 176));
	}

	@Test
	public void walkingLeftStopsAtTheWall() throws Exception {
		// 60 frames of LEFT reach the wall. The hero's box spans x−10 to x+10, so widening it by
		// one pixel to the left hits the wall while the present box does not. Five more frames
		// leave x unchanged.
		Host.hold(Host.LEFT, 60);
		int x = Host.getInt(Host.player(), "posX");
		assertEquals(176, Host.getInt(Host.player(), "posY"));
		assertTrue((Boolean) Host.call("Camera", "isBlocked", x - 11, 166, x + 10, 186));
		assertTrue(!(Boolean) Host.call("Camera", "isBlocked", x - 10, 166, x + 10, 186));
		Host.hold(Host.LEFT, 5);
		assertEquals(x, Host.getInt(Host.player(), "posX"));
	}

	@Test
	public void theQuestGiverTalksAndHandsOverHisLetter() throws Exception {
		Object hero = Host.player();
		Host.call(hero, "setPosition", 200, 170);
		Host.hold(Host.DOWN, 20);
		Host.press(Host.NUM5);
		assertEquals(41, Host.uiState());
		Host.pageToPlay();
		assertTrue((Boolean) Host.call(hero, "hasItem", 16, 1));
		assertEquals(1, ((Number) Host.call("GameScreen", "getQuestState", 0)).intValue());
	}

	@Test
	public void aScriptMessageOfAStringPast127IsShown() throws Exception {
		Object game = Host.get(Host.canvas, "game");
		String[] strings = new String[200];
		strings[199] = "得到书信";
		Host.set(game, "scriptStrings", strings);
		// The script is op 25 with string 199, then 8, 1. (byte) 199 is negative as a Java byte,
		// so the message shows only if the reader takes the index as 199.
		Host.set(game, "script", new byte[] { 25, (byte) 199, 8, 1 });
		Host.set("GameScreen", "scriptPos", 0);
		Host.set("GameScreen", "uiState", 0);
		Host.frames(1);
		assertTrue(Host.said("得到书信"));
		assertEquals(1, Host.uiState());
	}

	@Test
	public void theTalkerSpeaksUntilPlayGoesOn() throws Exception {
		// TOWN_NPC[1] runs piece "1", which stops at state 7 until two presses of 5 return to
		// play.
		Host.talkTo(176, 120);
		assertEquals(7, Host.uiState());
		Host.press(Host.NUM5);
		Host.press(Host.NUM5);
		assertEquals(1, Host.uiState());
	}
}
