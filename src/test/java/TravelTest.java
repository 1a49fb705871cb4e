/*
 * Covers trade with the shopkeeper and travel between stages: the world map, the town exit into
 * the field, and a stage reload. Each test starts from a new game and keeps that game's hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Before;
import org.junit.Test;

public class TravelTest {
	private Object hero;

	@Before
	public void newGame() throws Exception {
		Host.start();
		Host.newGame();
		hero = Host.player();
	}

	// The shopkeeper's buy list: the first ware, two of them, confirm
	private void buyTwoPotions(int gold) throws Exception {
		// The shopkeeper stands at (88,128), TOWN_NPC[3], and state 42 is his first menu. Item 0
		// costs 20, so two cost 40.
		Host.set(hero, "gold", gold);
		Host.talkTo(88, 128);
		assertEquals(42, Host.uiState());
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
	}

	@Test
	public void buyingTakesTheGoldAndGivesTheItems() throws Exception {
		// 100 − 40 leaves 60 gold and two of item 0 in the bag.
		buyTwoPotions(100);
		assertEquals(43, Host.uiState());
		assertEquals(60, Host.getInt(hero, "gold"));
		assertEquals(2, Host.count(0));
	}

	@Test
	public void tooLittleGoldIsRefused() throws Exception {
		// 30 gold is short of 40: state 46 refuses the sale, and gold and bag stay as they were.
		buyTwoPotions(30);
		assertEquals(46, Host.uiState());
		Host.press(Host.SOFT_LEFT);
		assertEquals(71, Host.uiState());
		Host.press(Host.FIRE);
		assertEquals(44, Host.uiState());
		assertEquals(30, Host.getInt(hero, "gold"));
		assertEquals(0, Host.count(0));
	}

	@Test
	public void sellingPaysAQuarterAndQuestItemsStay() throws Exception {
		// Item 16 has price 0 in MakeData, and selling it leaves the screen at 47 with the item
		// kept. Item 49 costs 100 and sells for 25.
		Host.call(hero, "addItem", 16, 1);
		Host.call(hero, "addItem", 49, 1);
		Host.talkTo(88, 128);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(47, Host.uiState());
		Host.press(Host.FIRE);
		assertEquals(47, Host.uiState());
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals(25, Host.getInt(hero, "gold"));
		assertEquals(0, Host.count(49));
		assertEquals(1, Host.count(16));
	}

	@Test
	public void theWorldMapLoadsAnOpenAreaAndRefusesAClosedOne() throws Exception {
		// Talking to TOWN_NPC[4] pages text while the state is 41, until the world map shows as
		// state 74.
		Host.talkTo(312, 144);
		for (int i = 0; i < 20 && Host.uiState() == 41; i++)
			Host.press(Host.NUM5);
		assertEquals(74, Host.uiState());
		// Three steps RIGHT and FIRE land on a refused area (state 75). Two steps back LEFT then
		// load stage 11 with the hero at FIELD_IN, (240,240).
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		assertEquals(75, Host.uiState());
		Host.press(Host.FIRE);
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		Host.press(Host.FIRE);
		Host.pageToPlay();
		assertEquals(11, Host.getInt("GameScreen", "stageId"));
		assertEquals(240, Host.getInt(Host.player(), "posX"));
		assertEquals(240, Host.getInt(Host.player(), "posY"));
	}

	@Test
	public void aStageChangeKeepsTheHerosItemsAndAReloadRestartsTheStage() throws Exception {
		// Three of item 0 and 77 gold must survive entering stage 11. The stage is then switched
		// to 17 by hand. The second character there, at (376,336), reloads it, and the reload
		// brings a new entities array.
		Host.call(hero, "addItem", 0, 3);
		Host.set(hero, "gold", 77);
		Host.enterField();
		assertEquals(11, Host.getInt("GameScreen", "stageId"));
		assertEquals(3, Host.count(0));
		assertEquals(77, Host.getInt(Host.player(), "gold"));
		Host.set("GameScreen", "stageId", 17);
		Host.set("Clock", "pendingMode", 3);
		Host.pageToPlay();
		Object entities = Host.get("GameScreen", "entities");
		Host.talkTo(376, 336);
		Host.pageToPlay();
		assertEquals(17, Host.getInt("GameScreen", "stageId"));
		assertNotSame(entities, Host.get("GameScreen", "entities"));
	}
}
