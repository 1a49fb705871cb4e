/*
 * Runs the game as a loop on its own thread: run calls frame about every 70 ms, and frame drains
 * the key codes that keyPressed and keyReleased queue in a ring buffer. Each key goes to the title
 * menu, to the states the canvas handles itself, or to GameScreen, and then the game advances one
 * frame. pendingMode carries a stage change: when it reads 3 during play, the game is cleared and
 * loadStage rebuilds everything in a fixed order. Settings and save summaries are read once in the
 * constructor and written back only when the settings screen closes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/*
 * The canvas that runs the game on its own thread: the title menu, loading the stages, turning the keys
 * into the game's codes, a frame of GameScreen at a time, and the screens GameScreen leaves to it (help,
 * settings, the paid shop, the fallen hero, game over). Record 1 of the record store "am" keeps the
 * settings and the purchase flags; the save slots follow it, four records each.
 */
public final class Clock extends Canvas implements Runnable {
	/**
	 * The default font's height; it spaces the lines of every panel and menu.
	 */
	public static int lineHeight;
	/**
	 * The width of a full-width CJK glyph; the title arrow is placed three of these left of
	 * center.
	 */
	public static int charWidth;
	/**
	 * Incremented once per frame; also used as the animation time for title frames and for
	 * blinking.
	 */
	public static int tickCount;
	/**
	 * What GameScreen.handleKey returned for the last key it was given; -1 before any.
	 */
	public static int pendingAction = -1;
	/**
	 * A value of 3 asks changeStage for a reload; loadStage sets it to 2 afterwards so the reload
	 * runs once.
	 */
	public static int pendingMode;
	/**
	 * The number of filled save slots, capped at 2; it also sets the wrap of the slot chooser.
	 */
	public static int savedSlots;
	public static String musicName;
	public static Image hudImage;
	public static int focusTile = -1;
	// auto-use: HP on, below this many tenths of the cap, up to this many; then the same for MP
	public static int[] rates = { 1, 3, 7, 1, 3, 7 };
	private static boolean musicOn = true;
	private static boolean running;
	private static Player music;
	/**
	 * The first record of each slot: byte 0 is the level less one, and bytes 1 to 8 are the play
	 * time in milliseconds.
	 */
	private static byte[][] summaries = new byte[2][];

	public byte[] flags = new byte[16];
	private final GameScreen game = new GameScreen();
	/**
	 * A ring buffer with one slot always left empty, so head equal to tail means empty and at most
	 * 31 keys wait.
	 */
	private final int[] keys = new int[32];
	private int keyHead, keyTail;
	private boolean playing;
	private int menuIndex;
	private boolean choosingSlot;
	private boolean showingHelp;
	private int settingRow;
	private String[] titleItems;

	public Clock() {
		setFullScreenMode(true);
		Font font = Font.getDefaultFont();
		lineHeight = font.getHeight();
		charWidth = font.charWidth('\u56fd');
		hudImage = TileLoader.loadImage(2, 0);
		try {
			RecordStore rs = RecordStore.openRecordStore("am", true);
			// On first launch the defaults become record 1, so saveSettings always finds a record
			// to replace.
			if (rs.getNumRecords() == 0) {
				byte[] record = settingsRecord();
				rs.addRecord(record, 0, record.length);
			} else {
				byte[] record = rs.getRecord(1);
				for (int i = 0; i < 6; i++)
					rates[i] = record[i];
				musicOn = record[6] != 0;
				System.arraycopy(record, 7, flags, 0, flags.length);
				// Records after the first come four per slot: 9 records give (9 - 1) / 4 = 2
				// slots, and 5 records give 1.
				savedSlots = Math.min(2, (rs.getNumRecords() - 1) / 4);
				for (int slot = 0; slot < savedSlots; slot++)
					summaries[slot] = rs.getRecord(2 + slot * 4);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		openTitle();
	}

	private byte[] settingsRecord() {
		// The layout is six rates, the music byte, then the flags at offset 7, which is 23 bytes
		// for 16 flags.
		byte[] record = new byte[7 + flags.length];
		for (int i = 0; i < 6; i++)
			record[i] = (byte) rates[i];
		record[6] = (byte) (musicOn ? 1 : 0);
		System.arraycopy(flags, 0, record, 7, flags.length);
		return record;
	}

	private void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("am", true);
			byte[] record = settingsRecord();
			rs.setRecord(1, record, 0, record.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void shutdown() {
		// Clearing running ends the loop after the current frame finishes.
		running = false;
		stopMusic();
	}

	public static void setMode(int mode) {
		pendingMode = mode;
	}

	public static void saveSummary(byte[] summary, int slot) {
		summaries[slot] = summary;
		savedSlots = Math.max(savedSlots, slot + 1);
	}

	public static boolean isHealthAutoUse() {
		return rates[0] != 0;
	}

	public static boolean isManaAutoUse() {
		return rates[3] != 0;
	}

	public static boolean isSelect(int key) {
		// 4 is fire or the 5 key, and 9 is the left soft key.
		return key == 4 || key == 9;
	}

	public static boolean isCancel(int key) {
		return key == 10;
	}

	public void run() {
		running = true;
		while (running) {
			long start = System.currentTimeMillis();
			try {
				// An exception in one frame is printed and the loop goes on with the next frame.
				frame();
			} catch (Exception e) {
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			// Sleeps out the rest of a 70 ms budget: a 50 ms frame sleeps 20 ms, and a 90 ms frame
			// still sleeps 5 ms.
			long rest = 70 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(5, rest));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Key events arrive on another thread than run, so keyPressed, keyReleased and takeKey
	 * synchronize on the canvas around the shared head and tail.
	 */
	protected synchronized void keyPressed(int keyCode) {
		int key = gameKey(keyCode);
		if (key >= 0)
			queueKey(key);
	}

	protected synchronized void keyReleased(int keyCode) {
		// A release is queued as -1; titleKey ignores it, clockKey consumes it, and otherwise it
		// reaches GameScreen.handleKey.
		if (gameKey(keyCode) >= 0)
			queueKey(-1);
	}

	private void queueKey(int key) {
		// When the buffer is full the new key is dropped.
		if ((keyTail + 1) % keys.length != keyHead) {
			keys[keyTail] = key;
			keyTail = (keyTail + 1) % keys.length;
		}
	}

	private synchronized int takeKey() {
		if (keyHead == keyTail)
			return -2;
		int key = keys[keyHead];
		keyHead = (keyHead + 1) % keys.length;
		return key;
	}

	// 1..9 are 0..8, soft keys 9 and 10, 0 is 11, * 12, # 13; arrows and fire as 2, 8, 4, 6 and 5
	private int gameKey(int keyCode) {
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
			return keyCode - KEY_NUM1;
		switch (keyCode) {
		case KEY_NUM0:
			return 11;
		case KEY_STAR:
			return 12;
		case KEY_POUND:
			return 13;
		case -6:
			return 9;
		case -7:
			return 10;
		}
		int action;
		try {
			// getGameAction throws IllegalArgumentException for a code it does not know; such a
			// key is ignored.
			action = getGameAction(keyCode);
		} catch (Exception e) {
			return -2;
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 7;
		case LEFT:
			return 3;
		case RIGHT:
			return 5;
		case FIRE:
			return 4;
		}
		return -2;
	}

	private void frame() {
		int key;
		// Every queued key is handled before the frame update, and changeStage runs after each
		// one, so a reload a key asks for happens before the next key is read.
		while ((key = takeKey()) != -2) {
			if (!playing)
				titleKey(key);
			else if (!clockKey(key))
				pendingAction = game.handleKey(key);
			changeStage();
		}
		if (playing) {
			// State 36 sends play back to the title; state 70 forces a stage reload.
			if (GameScreen.uiState == 36) {
				closeGame();
			} else if (GameScreen.uiState == 70) {
				pendingMode = 3;
				changeStage();
			} else {
				game.updateFrame();
				changeStage();
			}
		}
		tickCount++;
	}

	private void changeStage() {
		// Only while playing; the title menu starts a new game by calling loadStage directly.
		if (pendingMode == 3 && playing) {
			game.clearGame();
			loadStage(-1);
		}
	}

	// A stage's data, its sprites and map, then its script, or what the save slot holds
	private boolean loadStage(int slot) {
		// A slot that fails to load returns false, and titleKey then reopens the title.
		if (slot >= 0 && !game.loadSlot(slot))
			return false;
		// The argument is true only for a new game started from the title, not for a stage change
		// during play or a loaded slot.
		game.reset(slot < 0 && !playing);
		GameScreen.messageQueue = new String[7];
		game.loadStage();
		game.loadTiles();
		game.loadItemNames();
		GameScreen.applyItemFlags();
		game.initRenderer();
		// This step reads Camera.tileSet and Camera.imageIds as they stand after the stage steps
		// above.
		TileLoader.loadTiles(Camera.tileSet, Camera.imageIds, GameScreen.pendingLoads);
		game.startGame();
		game.updateHudBuffer();
		if (slot >= 0) {
			GameScreen.loadEntities(slot);
			GameScreen.restoreEntities(slot);
			game.centerView();
			GameScreen.uiState = 1;
			// The start time is set back by the saved play time, so a slot holding 90000 ms
			// resumes counting at 1:30.
			game.startTime = System.currentTimeMillis() - playTime(slot);
		} else {
			game.resetState();
			// During a stage change startTime is kept, so play time keeps counting across stages.
			if (!playing)
				game.startTime = System.currentTimeMillis();
		}
		playing = true;
		pendingMode = 2;
		playMusic();
		return true;
	}

	private static long playTime(int slot) {
		long time = 0;
		for (int i = 1; i < 9; i++)
			time = time << 8 | summaries[slot][i] & 0xFF;
		return time;
	}

	private void closeGame() {
		stopMusic();
		game.resetAll();
		playing = false;
		openTitle();
	}

	private void openTitle() {
		// The continue item shows only when a slot exists; titleKey matches the item's text, so
		// the labels also serve as identifiers.
		titleItems = savedSlots > 0 ? new String[] { "新游戏", "继续游戏", "游戏帮助", "退出游戏" }
				: new String[] { "新游戏", "游戏帮助", "退出游戏" };
		menuIndex = 0;
		choosingSlot = false;
		showingHelp = false;
		TileLoader.loadAround(89);
	}

	private void leaveTitle() {
		if (focusTile >= 0) {
			TileLoader.unload(88);
			TileLoader.unload(focusTile);
		}
	}

	private void titleKey(int key) {
		if (key == -1)
			return;
		if (showingHelp) {
			showingHelp = false;
		} else if (choosingSlot) {
			if (key == 1 || key == 7)
				menuIndex = (menuIndex + 1) % savedSlots;
			else if (isCancel(key))
				openTitle();
			else if (isSelect(key)) {
				leaveTitle();
				if (!loadStage(menuIndex))
					openTitle();
			}
		} else if (key == 1) {
			// Adding the length before subtracting keeps the index non-negative: 0 with four items
			// becomes 3.
			menuIndex = (menuIndex + titleItems.length - 1) % titleItems.length;
		} else if (key == 7) {
			menuIndex = (menuIndex + 1) % titleItems.length;
		} else if (isSelect(key)) {
			String item = titleItems[menuIndex];
			if (item.equals("新游戏")) {
				leaveTitle();
				loadStage(-1);
			} else if (item.equals("继续游戏")) {
				choosingSlot = true;
				menuIndex = 0;
			} else if (item.equals("游戏帮助")) {
				showingHelp = true;
			} else {
				// The last item, exit, is the one left to this branch.
				XConnection.instance.destroyApp(true);
			}
		}
	}

	// The states GameScreen leaves to the canvas; false for the others
	private boolean clockKey(int key) {
		int state = GameScreen.uiState;
		if (state == 63)
			return settingsKey(key);
		if (state != 34 && state != 37 && state != 56 && state != 58 && state != 71)
			return false;
		// The release is consumed here, so it is not passed on to the game.
		if (key == -1)
			return true;
		// Help and the billing notice return to state 33, the second billing notice to 44, and the
		// fallen screen to 1; game over goes to 36, which frame turns into closeGame.
		if (state == 34 || state == 56)
			GameScreen.uiState = 33;
		else if (state == 71)
			GameScreen.uiState = 44;
		else if (state == 58)
			GameScreen.uiState = 1;
		else
			GameScreen.uiState = 36;
		return true;
	}

	private boolean settingsKey(int key) {
		if (key == 1) {
			// Adding 6 modulo 7 steps up with wrap, so row 0 goes to row 6.
			settingRow = (settingRow + 6) % 7;
		} else if (key == 7) {
			settingRow = (settingRow + 1) % 7;
		} else if (key == 3 || key == 5) {
			int step = key == 3 ? -1 : 1;
			if (settingRow == 6) {
				musicOn = !musicOn;
				if (musicOn)
					playMusic();
				else
					stopMusic();
			} else if (settingRow % 3 == 0) {
				// Rows 0 and 3 flip between 0 and 1; rows 1, 2, 4 and 5 count tenths from 1 to 10.
				rates[settingRow] ^= 1;
			} else {
				rates[settingRow] = BinaryUtil.clamp(rates[settingRow] + step, 1, 10);
			}
		} else if (isSelect(key) || isCancel(key)) {
			// Select and cancel both save and close the screen.
			saveSettings();
			GameScreen.uiState = 33;
		}
		return true;
	}

	private static void playMusic() {
		stopMusic();
		if (!musicOn || musicName == null)
			return;
		try {
			// The stream is looked up through String's class, so a name without a leading slash
			// would be searched under java/lang.
			music = Manager.createPlayer(musicName.getClass().getResourceAsStream(musicName), "audio/midi");
			// A loop count of -1 repeats the music without end.
			music.setLoopCount(-1);
			music.start();
		} catch (Throwable e) {
			music = null;
		}
	}

	private static void stopMusic() {
		if (music != null) {
			try {
				music.close();
			} catch (Throwable e) {
			}
			music = null;
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setFont(Font.getDefaultFont());
		if (!playing) {
			paintTitle(g);
			return;
		}
		switch (GameScreen.uiState) {
		case 34:
			paintHelp(g);
			break;
		case 37:
			paintNotice(g, "游戏结束", "按任意键返回主菜单");
			break;
		case 56:
		case 71:
			paintNotice(g, "无法连接计费服务", "本次未购买任何物品");
			break;
		case 58:
			paintNotice(g, "你倒下了", "按任意键继续");
			break;
		case 63:
			paintSettings(g);
			break;
		default:
			game.paint(g);
		}
	}

	private void paintTitle(Graphics g) {
		g.setColor(0x1A2A40);
		g.fillRect(0, 0, 240, 320);
		if (showingHelp) {
			paintHelp(g);
			return;
		}
		if (focusTile >= 0) {
			TileLoader.drawFrame(g, 88, 9, tickCount, 90, 110, 0);
			TileLoader.drawFrame(g, focusTile, 5, tickCount, 150, 110, 0);
		}
		g.setClip(0, 0, 240, 320);
		drawOutlined(g, "主菜单", 120, 40, 0xFFFF00, 0, Graphics.TOP | Graphics.HCENTER);
		if (choosingSlot) {
			drawSaveSlots(g, menuIndex);
			drawSoftKeys(g, true, true);
			return;
		}
		for (int i = 0; i < titleItems.length; i++)
			drawOutlined(g, titleItems[i], 120, 150 + i * (lineHeight + 10), i == menuIndex ? 0xFFFF00 : 0xFFFFFF, 0,
					Graphics.TOP | Graphics.HCENTER);
		// A negative size draws the triangle pointing down, centered on the selected line.
		drawArrow(g, 120 - charWidth * 3, 150 + menuIndex * (lineHeight + 10) + lineHeight / 2 + 4, -4);
	}

	private static void paintHelp(Graphics g) {
		String[] lines = wrapText("$游戏帮助$2、4、6、8或方向键：移动$1、3、7、9：斜向移动$5键：攻击，对话，调查"
				+ "$*键、#键：使用快捷栏$0键：使用法宝$左软键：游戏菜单$右软键：人物状态$按任意键返回", 200);
		// The panel is one line taller than the text, which leaves a margin.
		drawCenteredPanel(g, 220, (lines.length + 1) * (lineHeight + 4));
		g.setColor(0x685D0B);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 20, (320 - (lines.length + 1) * (lineHeight + 4)) / 2 + 8 + i * (lineHeight + 4),
					Graphics.TOP | Graphics.LEFT);
	}

	private static void paintNotice(Graphics g, String title, String text) {
		drawCenteredPanel(g, 200, lineHeight * 2 + 30);
		g.setColor(0xFF0000);
		g.drawString(title, 120, 160 - lineHeight - 5, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0x685D0B);
		g.drawString(text, 120, 165, Graphics.TOP | Graphics.HCENTER);
	}

	private void paintSettings(Graphics g) {
		String[] names = { "自动补血", "生命低于", "补充到", "自动补法", "法力低于", "补充到", "背景音乐" };
		int height = 7 * (lineHeight + 6) + 20;
		drawCenteredPanel(g, 200, height);
		int top = (320 - height) / 2 + 10;
		for (int i = 0; i < 7; i++) {
			// Rows 0 and 3 and the music row show on or off; the other rows show a count of
			// tenths.
			String value = i == 6 ? (musicOn ? "开" : "关")
					: i % 3 == 0 ? (rates[i] != 0 ? "开" : "关") : rates[i] + "成";
			g.setColor(i == settingRow ? 0x0000FF : 0x685D0B);
			g.drawString(names[i], 30, top + i * (lineHeight + 6), Graphics.TOP | Graphics.LEFT);
			g.drawString("< " + value + " >", 210, top + i * (lineHeight + 6), Graphics.TOP | Graphics.RIGHT);
		}
		drawSoftKeys(g, true, true);
	}

	// '$' starts a new line; a line is broken where it would grow wider than width
	public static String[] wrapText(String text, int width) {
		Font font = Font.getDefaultFont();
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '$' || font.stringWidth(line.toString()) + font.charWidth(c) > width) {
				// When the first character is '$', as in the help text, no empty first line is
				// added; a width break starts the new line with the character that did not fit.
				if (i > 0)
					lines.addElement(line.toString());
				line.setLength(0);
				if (c == '$')
					continue;
			}
			line.append(c);
		}
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static void drawText(String text, int x, int y, int vAnchor, Graphics g) {
		g.drawString(text, x, y, vAnchor | Graphics.LEFT);
	}

	public static void fillPanel(Graphics g, int x, int y, int width, int height) {
		// The clip is reset because earlier drawing may have narrowed it.
		g.setClip(0, 0, 240, 320);
		g.setColor(0xDCDAB0);
		g.fillRect(x, y, width, height);
		g.setColor(0x685D0B);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public static void drawCenteredPanel(Graphics g, int width, int height) {
		fillPanel(g, (240 - width) / 2, (320 - height) / 2, width, height);
	}

	public static void drawOutlined(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
		// The text is drawn four times, offset one pixel each way in the outline color, then once
		// in the fill color on top.
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	// Points up for a positive size, down for a negative one
	public static void drawArrow(Graphics g, int x, int y, int size) {
		g.fillTriangle(x, y, x - size, y + size, x + size, y + size);
	}

	public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
		g.setClip(0, 0, 240, 320);
		if (left)
			drawOutlined(g, "确定", 2, 318, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.LEFT);
		if (right)
			drawOutlined(g, "返回", 238, 318, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// The two save slots with the level and the play time each holds
	public static void drawSaveSlots(Graphics g, int selected) {
		int height = lineHeight * 2 + 16;
		for (int i = 0; i < 2; i++) {
			int top = 100 + i * (height + 12);
			fillPanel(g, 30, top, 180, height);
			g.setColor(i == selected ? 0x0000FF : 0x685D0B);
			if (i == selected)
				g.drawRect(32, top + 2, 175, height - 5);
			g.drawString("进度" + (i + 1), 40, top + 6, Graphics.TOP | Graphics.LEFT);
			if (summaries[i] == null) {
				g.drawString("空", 200, top + 6, Graphics.TOP | Graphics.RIGHT);
				continue;
			}
			// The time shows as h:mm:ss, so 3725 seconds reads 1:02:05; the level shown is byte 0
			// plus 1.
			long seconds = playTime(i) / 1000;
			g.drawString("等级 " + (summaries[i][0] + 1), 200, top + 6, Graphics.TOP | Graphics.RIGHT);
			g.drawString("时间 " + seconds / 3600 + ":" + two(seconds / 60 % 60) + ":" + two(seconds % 60), 40,
					top + 10 + lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static String two(long value) {
		return (value < 10 ? "0" : "") + value;
	}
}
