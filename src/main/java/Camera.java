import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/*
 * The map of a stage: cells of 16 by 16 pixels drawn with tiles from the res.dat entries below 40, some of
 * them walls, the view that follows the hero, and the reduced map of the map screen, where one cell is 8
 * pixels and the landscape picture is turned a quarter to fill the 240 x 320 screen.
 */
public final class Camera {
	public static int viewX, viewY;
	public static int shakeOffset;
	public static int scrollLimit;
	public static int viewMode;
	public static IndexSet tileSet;
	public static byte[] imageIds;
	private static int rows;
	private static byte[] cells;

	public int mapWidth, mapHeight;
	public int offsetX, offsetY;
	public int targetX, targetY;

	// File: width and height in cells, the last global frame id of each res.dat entry below 40, the extra
	// frames the stage's dialogs show, then a byte a cell: its tile frame, bit 7 set for a wall
	public void loadMap(int id) {
		tileSet = new IndexSet(128);
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + id + ".dat"));
			scrollLimit = in.readUnsignedByte();
			rows = in.readUnsignedByte();
			imageIds = new byte[40];
			in.readFully(imageIds);
			for (int k = in.readUnsignedByte(); k > 0; k--)
				tileSet.add(in.readUnsignedByte());
			cells = new byte[scrollLimit * rows];
			in.readFully(cells);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			cells = new byte[0];
		}
		for (int i = 0; i < cells.length; i++)
			tileSet.add(cells[i] & 0x7F);
		mapWidth = scrollLimit * 8;
		mapHeight = rows * 8;
	}

	public void follow(int x, int y) {
		centerOn(x, y);
	}

	public void focus() {
		viewX = 0;
		viewY = 0;
		shakeOffset = 0;
		viewMode = 0;
	}

	public void release() {
		cells = null;
		tileSet = null;
		imageIds = null;
	}

	// A view mode other than 0 holds the view where it is while the hero moves
	public static void scrollTo(int x, int y) {
		if (viewMode == 0)
			centerOn(x, y);
	}

	public static void centerOn(int x, int y) {
		viewX = BinaryUtil.clamp(x - 120, 0, scrollLimit * 16 - 240);
		viewY = BinaryUtil.clamp(y - 160, 0, rows * 16 - 320);
	}

	public static boolean isVisible(int x, int y) {
		return BinaryUtil.pointInRect(x, y, viewX, viewY, 240, 320);
	}

	// True when any cell under the rectangle (map pixels, edges included) is a wall or off the map
	public static boolean isBlocked(int left, int top, int right, int bottom) {
		if (cells == null)
			return false;
		if (left < 0 || top < 0 || right >= scrollLimit * 16 || bottom >= rows * 16)
			return true;
		for (int row = top / 16; row <= bottom / 16; row++)
			for (int col = left / 16; col <= right / 16; col++)
				if (cells[row * scrollLimit + col] < 0)
					return true;
		return false;
	}

	public void draw(Graphics g) {
		int shake = shakeOffset;
		shakeOffset = -shakeOffset / 2;
		int x0 = viewX;
		int y0 = viewY + shake;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		for (int row = Math.max(0, y0 / 16); row <= (y0 + 319) / 16 && row < rows; row++)
			for (int col = x0 / 16; col <= (x0 + 239) / 16 && col < scrollLimit; col++) {
				int id = cells[row * scrollLimit + col] & 0x7F;
				int entry = 0;
				while (imageIds[entry] < id)
					entry++;
				TileLoader.drawFrame(g, entry, entry == 0 ? id : id - imageIds[entry - 1] - 1, 0, col * 16 - x0,
						row * 16 - y0, 0);
			}
		Mover[] entities = GameScreen.entities;
		Skill[] skills = Skill.skills;
		int next = 0;
		// ground entities and skill effects by y, then the flying entities
		for (int layer = 0; layer < 2; layer++) {
			for (int i = 0; entities != null && i < GameScreen.entityCount; i++) {
				Mover mover = entities[i];
				if (mover == null || (mover.getLayer() == 3) != (layer == 1))
					continue;
				while (layer == 0 && skills != null && next < skills.length
						&& skills[next].getSortKey() <= mover.posY)
					skills[next++].render(g, x0, y0);
				mover.paint(g, x0, y0);
			}
			while (skills != null && next < skills.length)
				skills[next++].render(g, x0, y0);
		}
	}

	public void beginPan(int target) {
		Hero hero = GameScreen.player;
		Mover marked = target >= 0 && target < GameScreen.entities.length && GameScreen.entities[target] != null
				? GameScreen.entities[target] : hero;
		targetX = marked.posX / 2;
		targetY = marked.posY / 2;
		offsetX = mapWidth + 50 > 320 ? BinaryUtil.clamp(hero.posX / 2 - 160, -25, mapWidth - 295) : (mapWidth - 320) / 2;
		offsetY = mapHeight + 50 > 240 ? BinaryUtil.clamp(hero.posY / 2 - 120, -25, mapHeight - 215) : (mapHeight - 240) / 2;
	}

	public void resetView() {
		offsetX = 0;
		offsetY = 0;
	}

	// The landscape point (x, y) of the reduced map shows at (239 - y, x) on the screen
	public void drawOverlay(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < scrollLimit; col++) {
				g.setColor(cells[row * scrollLimit + col] < 0 ? 0x5A4A32 : 0x8FBC6A);
				g.fillRect(232 - (row * 8 - offsetY), col * 8 - offsetX, 8, 8);
			}
		Hero hero = GameScreen.player;
		g.setColor(0xFFFF00);
		g.fillRect(237 - (hero.posY / 2 - offsetY), hero.posX / 2 - offsetX - 2, 5, 5);
		if (Clock.tickCount % 8 > 3) {
			g.setColor(0xFF0000);
			g.drawRect(236 - (targetY - offsetY), targetX - offsetX - 3, 7, 7);
		}
	}
}
