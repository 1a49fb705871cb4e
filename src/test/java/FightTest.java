/*
 * Runs the game through Host, using key presses and single-frame steps, to check fighting, skills,
 * auto-use of restores, a boss fight and the hero's fall. Before each test a new game is started,
 * the field is entered, and the hero's cooldown is set to 30000; tests that need the hero to take
 * damage first set it back to 0. Fields and methods are reached by name through Host, so renaming
 * them in the game breaks these tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FightTest {
	private Object hero;

	@Before
	public void intoTheField() throws Exception {
		Host.start();
		Host.newGame();
		Host.enterField();
		hero = Host.player();
		Host.set(hero, "cooldown", (short) 30000);
	}

	@Test
	public void monstersComeWithTheirGroupsStatsAndStrike() throws Exception {
		Object monster = Host.spawnedMonster();
		Host.set(hero, "cooldown", (short) 0);
		int health = Host.stat(hero, 1);
		// The loop runs for up to 600 frames, putting the monster back beside the hero every 50
		// frames, and stops at the first drop in stat 1.
		for (int i = 0; i < 600 && Host.stat(hero, 1) >= health; i++) {
			if (i % 50 == 0)
				Host.besideHero(monster);
			Host.frames(1);
		}
		assertTrue(Host.stat(hero, 1) < health);
	}

	@Test
	public void aComboKillsAMonsterAndItsGiftIsPickedUp() throws Exception {
		Host.call(hero, "setStat", 7, 25);
		Object monster = Host.spawnedMonster();
		Host.call(monster, "setStat", 1, 3);
		for (int i = 0; i < 30 && Host.stat(monster, 1) > 0; i++) {
			Host.besideHero(monster);
			Host.press(Host.NUM5);
			Host.frames(4);
		}
		assertTrue(Host.stat(monster, 1) <= 0);
		// Stat 0 counts from 0, so one kill raising it to 1 matches the message for level 2.
		assertEquals(1, Host.stat(hero, 0));
		assertTrue(Host.said("升至2级"));
		// The loop waits up to 100 frames for state 15; once the hero stands on the monster's
		// spot, the next frame moves it to state 5 and reports the gain.
		for (int i = 0; i < 100 && Host.getInt(monster, "state") != 15; i++)
			Host.frames(1);
		assertEquals(15, Host.getInt(monster, "state"));
		Host.call(hero, "setPosition", Host.getInt(monster, "posX"), Host.getInt(monster, "posY"));
		Host.frames(1);
		assertEquals(5, Host.getInt(monster, "state"));
		assertTrue(Host.said("得到"));
	}

	// The status screen's treasure slot, the last entry of its list, and back to play
	private void wear(int itemId) throws Exception {
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		// Pressing down selCount - 1 times reaches the last entry.
		for (int i = 1; i < Host.getInt(Host.get(Host.canvas, "game"), "selCount"); i++)
			Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_RIGHT);
	}

	@Test
	public void everySkillSpendsItsManaAndDoesItsKindsWork() throws Exception {
		// Each item is paired by index with its mana cost: items below 26 go on a shortcut and
		// fire with the star key, the others are worn and fire with 0, so item 26 must leave 40
		// mana.
		int[] items = { 11, 12, 13, 14, 15, 26, 27, 28 }, mana = { 5, 20, 20, 20, 10, 60, 10, 50 };
		Object monster = Host.spawnedMonster();
		Host.call(monster, "loadStats", 0, 1);
		// a level of 3 that a kill or two cannot lift, so no level's refill mixes with the mana spent
		Host.call(hero, "levelUp", 2);
		int[] effect = (int[]) Host.get(Host.get("Skill", "current"), "state");
		for (int k = 0; k < items.length; k++) {
			Host.call(hero, "addItem", items[k], 1);
			if (items[k] < 26)
				Host.shortcut(items[k], 0);
			else
				wear(items[k]);
			// the skill's charge fills while the monster is kept near, where the field does not take it back
			Host.set(hero, "cooldown", (short) 30000);
			for (int i = 0; i < 250; i++) {
				if (i % 25 == 0)
					Host.besideHero(monster);
				Host.frames(1);
			}
			Host.call(hero, "setStat", 7, 0);
			Host.call(hero, "setStat", 6, 100);
			// With the monster at 500 health, any hit shows up as a drop below 500.
			Host.call(monster, "setStat", 1, 500);
			Host.besideHero(monster);
			Host.press(items[k] < 26 ? Host.STAR : Host.NUM0);
			assertEquals("mana of " + items[k], 100 - mana[k], Host.stat(hero, 6));
			if (items[k] < 26)
				assertEquals(0, Host.count(items[k]));
			// Item 15 must block a 10-point hit even with the cooldown cleared; 26, 27 and 28 are
			// checked by the monster state they leave.
			if (items[k] == 15) {
				int health = Host.stat(hero, 1);
				Host.set(hero, "cooldown", (short) 0);
				Host.call(hero, "adjustHealth", -10);
				assertEquals(health, Host.stat(hero, 1));
				Host.set(hero, "cooldown", (short) 30000);
			} else if (items[k] == 26) {
				assertEquals(24, Host.getInt(monster, "state"));
			} else if (items[k] == 27) {
				Host.frames(8);
				Host.besideHero(monster);
				Host.press(Host.NUM5);
				Host.frames(2);
				assertEquals(22, Host.getInt(monster, "state"));
			} else if (items[k] == 28) {
				for (int i = 0; i < 600 && Host.getInt(monster, "state") != 28; i++) {
					if (i % 50 == 0)
						Host.besideHero(monster);
					Host.frames(1);
				}
				assertEquals(28, Host.getInt(monster, "state"));
			}
			// Shortcut skills get up to 60 frames to do damage; 26 and 28 are excused from the
			// damage check.
			for (int i = 0; i < 60 && items[k] < 26 && Host.stat(monster, 1) == 500; i++) {
				if (i % 10 == 9)
					Host.besideHero(monster);
				Host.frames(1);
			}
			assertTrue("hurt by " + items[k], items[k] == 26 || items[k] == 28 || Host.stat(monster, 1) < 500);
			// The loop waits up to 320 frames for the skill's effect slot to return to -1, so the
			// effects of two items do not overlap.
			for (int i = 0; i < 320 && effect[0] != -1; i++)
				Host.frames(1);
			assertEquals(-1, effect[0]);
		}
	}

	@Test
	public void aBehaviourFourMonsterTurnsFastBelowHalfHealth() throws Exception {
		Object monster = Host.spawnedMonster();
		Host.call(monster, "loadStats", 8, 1);
		assertEquals(2, Host.getInt(monster, "speed"));
		Host.call(monster, "adjustHealth", -100);
		// Losing 100 health takes this monster below half, and its speed goes from 2 to 6.
		assertEquals(6, Host.getInt(monster, "speed"));
	}

	@Test
	public void withoutManaTheSkillIsRefused() throws Exception {
		Host.call(hero, "addItem", 11, 1);
		Host.shortcut(11, 1);
		Host.frames(20);
		Host.call(hero, "setStat", 6, 0);
		Host.press(Host.POUND);
		assertTrue(Host.said("法力不足"));
		// The refused skill leaves the item uncounted as used.
		assertEquals(1, Host.count(11));
	}

	@Test
	public void autoUseDrinksARestoreBelowTheSetShare() throws Exception {
		Host.call(hero, "addItem", 0, 5);
		Host.call(hero, "setStat", 1, 5);
		Host.set(hero, "dirty", true);
		Host.frames(1);
		assertTrue(Host.count(0) < 5);
		// The frame must drink at least one of the five restores and queue health to restore.
		assertTrue(Host.getInt(hero, "healthToRestore") > 0);
	}

	@Test
	public void theBossComesAndTheScriptGoesOnWhenItFalls() throws Exception {
		Host.call(hero, "setPosition", 536, 536);
		Host.frames(3);
		Host.pageToPlay();
		Object boss = Host.get("GameScreen", "duelTarget");
		assertNotNull(boss);
		Host.frames(2);
		assertTrue(Host.stat(boss, 1) > 0);
		int gold = Host.getInt(hero, "gold");
		int level = Host.stat(hero, 0);
		Host.call(boss, "setStat", 1, 1);
		Host.call(boss, "adjustHealth", -50);
		Host.frames(3);
		Host.pageToPlay();
		// The fall of the boss pays 200 gold and raises the level, after the script pages are
		// cleared.
		assertEquals(gold + 200, Host.getInt(hero, "gold"));
		assertTrue(Host.stat(hero, 0) > level);
	}

	private void fall() throws Exception {
		Host.set(hero, "state", 0);
		Host.set(hero, "cooldown", (short) 0);
		Host.call(hero, "setStat", 1, 1);
		Host.call(hero, "adjustHealth", -20);
		// The loop waits up to 40 frames while the hero stays in state 4.
		for (int i = 0; i < 40 && Host.getInt(hero, "state") == 4; i++)
			Host.frames(1);
	}

	@Test
	public void aRevivePillRevivesTheHeroInPlace() throws Exception {
		Host.call(hero, "addItem", 19, 1);
		fall();
		assertTrue(Host.said("复活"));
		assertEquals(0, Host.count(19));
		assertEquals(1, Host.uiState());
	}

	@Test
	public void withARespawnPointTheStageReloadsThere() throws Exception {
		Host.call(hero, "setPosition", 552, 104);
		Host.frames(3);
		Host.pageToPlay();
		// Reaching 552, 104 sets stage 11 as the respawn point, and after the fall the 5 key
		// reloads that stage at the same position.
		assertEquals(11, Host.getInt(hero, "respawnStage"));
		fall();
		assertEquals(58, Host.uiState());
		Host.press(Host.NUM5);
		Host.pageToPlay();
		assertEquals(11, Host.getInt("GameScreen", "stageId"));
		assertEquals(552, Host.getInt(Host.player(), "posX"));
		assertEquals(104, Host.getInt(Host.player(), "posY"));
	}

	@Test
	public void withoutOneTheGameIsOver() throws Exception {
		fall();
		assertEquals(58, Host.uiState());
		Host.press(Host.NUM5);
		// The first key takes the fallen screen (58) to game over (37); the second sets 36, which
		// frame turns into closing the game.
		assertEquals(37, Host.uiState());
		Host.press(Host.NUM5);
		assertFalse((Boolean) Host.get(Host.canvas, "playing"));
	}
}
