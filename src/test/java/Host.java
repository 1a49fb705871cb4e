import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts XConnection once in MicroEmulator's headless host, stops the canvas's own frame thread, and then
 * drives the game a frame and a key at a time. The game's classes live in the host's MIDlet class loader,
 * so they are reached by name through reflection.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int NUM0 = 48, NUM1 = 49, NUM2 = 50, NUM3 = 51, NUM4 = 52, NUM5 = 53, NUM6 = 54, NUM7 = 55,
			NUM8 = 56, NUM9 = 57, STAR = 42, POUND = 35;
	private static ClassLoader loader;
	static Object canvas;
	private static Image screen;

	static synchronized void start() throws Exception {
		if (loader != null)
			return;
		Thread host = new Thread(() -> Headless.main(new String[] { "XConnection" }));
		host.setDaemon(true);
		host.start();
		for (int i = 0; i < 400 && (MIDletBridge.getCurrentMIDlet() == null || canvas == null); i++) {
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() != null)
				canvas = field(MIDletBridge.getCurrentMIDlet().getClass(), "canvas").get(null);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// the frame thread must have started before it is told to stop
		while (getInt("Clock", "tickCount") == 0)
			Thread.sleep(10);
		call("Clock", "shutdown");
		Thread.sleep(300);
		screen = Image.createImage(240, 320);
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	// A static field of a class named by a String, or a field of an object
	static Object get(Object owner, String name) throws Exception {
		return owner instanceof String ? field(type((String) owner), name).get(null)
				: field(owner.getClass(), name).get(owner);
	}

	static int getInt(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) throws Exception {
		if (owner instanceof String)
			field(type((String) owner), name).set(null, value);
		else
			field(owner.getClass(), name).set(owner, value);
	}

	static Object call(Object owner, String name, Object... args) throws Exception {
		Class<?> start = owner instanceof String ? type((String) owner) : owner.getClass();
		for (Class<?> c = start; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(owner instanceof String ? null : owner, args);
				}
		throw new NoSuchMethodException(name);
	}

	static Object player() throws Exception {
		return get("GameScreen", "player");
	}

	static int uiState() throws Exception {
		return getInt("GameScreen", "uiState");
	}

	// One frame of the canvas's loop: keys, the game's update, then its paint
	static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			call(canvas, "frame");
			call(canvas, "paint", screen.getGraphics());
		}
	}

	static void press(int keyCode) throws Exception {
		call(canvas, "keyPressed", keyCode);
		frames(1);
		call(canvas, "keyReleased", keyCode);
		frames(1);
	}

	static void hold(int keyCode, int count) throws Exception {
		call(canvas, "keyPressed", keyCode);
		frames(count);
		call(canvas, "keyReleased", keyCode);
		frames(1);
	}

	// From wherever the game is: back to the title, a new game, through the intro into play
	static void newGame() throws Exception {
		if ((Boolean) get(canvas, "playing")) {
			set("GameScreen", "uiState", 36);
			frames(1);
		}
		press(NUM5);
		pageToPlay();
	}

	// Pages the dialogs with 5 until the hero is in play again
	static void pageToPlay() throws Exception {
		for (int i = 0; i < 200 && uiState() != 1; i++) {
			frames(25);
			if (uiState() != 1)
				press(NUM5);
		}
	}

	static int stat(Object mover, int index) throws Exception {
		return ((Number) call(mover, "queryValue", index)).intValue();
	}

	static int count(int itemId) throws Exception {
		return ((Number) call(player(), "countItem", itemId)).intValue();
	}

	static boolean said(String start) throws Exception {
		for (Object message : (Object[]) get("GameScreen", "messageQueue"))
			if (message != null && ((String) message).startsWith(start))
				return true;
		return false;
	}

	// From the town's exit into the fighting field, through its arrival text
	static void enterField() throws Exception {
		call(player(), "setPosition", 446, 256);
		for (int i = 0; i < 20 && getInt("GameScreen", "stageId") != 11; i++)
			frames(1);
		pageToPlay();
	}

	// Frames until a monster has come on the map with its group's stats, which it returns
	static Object spawnedMonster() throws Exception {
		for (int i = 0; i < 400; i++) {
			Object[] entities = (Object[]) get("GameScreen", "entities");
			for (int j = 0; j < getInt("GameScreen", "entityCount"); j++)
				if (entities[j] != null && entities[j].getClass().getName().equals("Monster")
						&& entities[j] != get("GameScreen", "duelTarget") && stat(entities[j], 9) > 0
						&& stat(entities[j], 1) > 0)
					return entities[j];
			frames(1);
		}
		throw new AssertionError("no monster came");
	}

	// Sets a monster down in front of the hero, who faces left
	static void besideHero(Object monster) throws Exception {
		Object hero = player();
		call(monster, "setPosition", getInt(hero, "posX") - 24, getInt(hero, "posY"));
		set(monster, "state", 0);
	}

	static int slotOf(int itemId) throws Exception {
		byte[] types = (byte[]) get(player(), "slotItems");
		for (int i = 0; i < getInt(player(), "usedSlots"); i++)
			if (types[i * 2] == itemId)
				return i;
		throw new AssertionError("no item " + itemId);
	}

	// Right soft key, the items tab, and the cursor on the item
	static void openItem(int itemId) throws Exception {
		press(SOFT_RIGHT);
		press(RIGHT);
		press(FIRE);
		for (int i = slotOf(itemId); i > 0; i--)
			press(DOWN);
	}

	// The item's "set as shortcut" entry, then * (slot 0) or # (slot 1), and back to play
	static void shortcut(int itemId, int slot) throws Exception {
		openItem(itemId);
		press(FIRE);
		if (((String[]) get(get(canvas, "game"), "subMenu"))[0].equals("使用"))
			press(DOWN);
		press(FIRE);
		if (slot == 1)
			press(RIGHT);
		press(FIRE);
		for (int i = 0; i < 4 && uiState() != 1; i++)
			press(SOFT_RIGHT);
	}

	// Stands below a character, turns up to it and presses 5
	static void talkTo(int x, int y) throws Exception {
		call(player(), "setPosition", x, y + 30);
		hold(UP, 6);
		press(NUM5);
	}

	// Left soft key, then the game menu's entry
	static void gameMenu(int entry) throws Exception {
		press(SOFT_LEFT);
		for (int i = 0; i < entry; i++)
			press(DOWN);
		press(FIRE);
	}
}
