/*
 * Checks the title menu cursor: DOWN moves menuIndex from 0 to 1, and the 2 key moves it back.
 * First it goes to the title if an earlier test left the game in play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void titleMenuAnswersKeys() throws Exception {
		Host.start();
		if ((Boolean) Host.get(Host.canvas, "playing")) {
			Host.set("GameScreen", "uiState", 36);
			Host.frames(1);
		}
		assertEquals(0, Host.getInt(Host.canvas, "menuIndex"));
		Host.press(Host.DOWN);
		assertEquals(1, Host.getInt(Host.canvas, "menuIndex"));
		Host.press(Host.NUM2);
		assertEquals(0, Host.getInt(Host.canvas, "menuIndex"));
	}
}
