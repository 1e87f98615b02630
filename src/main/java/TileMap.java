import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The level map: a width x height grid of isometric cells (a floor tile and a wall, some walls
 * destructible), the chain of objects linked in each cell, the view between the two 33 px HUD
 * bars, and the values a level record sets. Level records come from resource r1/9.
 */
public final class TileMap {
	public static int width;

	public static int height;

	public static int musicId;

	public static int startDialog;

	public static int endDialog;

	public static int maxObjectWidth;

	public static Graphics graphics;

	public static boolean useAltTiles;

	public static int difficulty;

	public static byte[][] spawnQueue;

	public static boolean[] floorNeeded;

	public static boolean[] wallNeeded;

	private static final Random random = new Random();

	// Per cell: floor tile; wall (bits 0-4 kind, 5-6 height 1 low or 2 full, 7 destructible);
	// number of solid object footprints on it; first object of its chain (-1 none).
	private static byte[] floors;

	private static byte[] walls;

	private static byte[] solids;

	private static short[] heads;

	// Per object slot: the cell it is linked into, -1 none.
	private static int[] linkedAt;

	private static GameObject[] objects;

	private static short[][] types;

	private static Image[] floorImages;

	private static Image[] leftImages;

	private static Image[] rightImages;

	private static short[] visible;

	private static int visibleCount;

	private static int viewX;

	private static int viewY;

	private static int viewW;

	private static int viewH;

	public static int nextRandom() {
		return random.nextInt() >>> 1;
	}

	public static boolean isInside(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	// Walls and solid object footprints stop movement, shots and sight; so does the outside.
	public static boolean isSolidTile(int cell) {
		return cell < 0 || cell >= heads.length || (walls[cell] & 0x60) != 0 || solids[cell] != 0;
	}

	public static boolean isFullWall(int cell) {
		return (walls[cell] & 0x60) == 0x40;
	}

	public static boolean hasWall(int cell, int minHeight) {
		return cell < 0 || cell >= heads.length || (walls[cell] >> 5 & 3) > minHeight;
	}

	public static int firstObjectAt(int cell) {
		return cell < 0 || cell >= heads.length ? -1 : heads[cell];
	}

	public static void placeObject(int slot) {
		GameObject o = objects[slot];
		int cell = (o.posY >> 16) * width + (o.posX >> 16);
		if (linkedAt[slot] != cell) {
			removeObject(slot);
			o.nextInCell = heads[cell];
			heads[cell] = (short) slot;
			linkedAt[slot] = cell;
			addFootprint(slot, 1);
		}
		o.cell = cell;
	}

	// Unlinks the object if it is linked; its nextInCell stays as it was.
	public static void removeObject(int slot) {
		GameObject o = objects[slot];
		int cell = linkedAt[slot];
		o.cell = -1;
		if (cell >= 0) {
			addFootprint(slot, -1);
			linkedAt[slot] = -1;
			int i = heads[cell];
			if (i == slot) {
				heads[cell] = (short) o.nextInCell;
			} else {
				while (objects[i].nextInCell != slot) {
					i = objects[i].nextInCell;
				}
				objects[i].nextInCell = o.nextInCell;
			}
		}
	}

	// A shootable non-unit covers type[2] x type[3] cells ending at its own cell.
	private static void addFootprint(int slot, int d) {
		short[] t = types[objects[slot].type];
		if (t[8] != 1 && t[6] == 1) {
			int x = linkedAt[slot] % width;
			int y = linkedAt[slot] / width;
			for (int j = Math.max(0, y + 1 - Math.max(1, t[3])); j <= y; j++) {
				for (int i = Math.max(0, x + 1 - Math.max(1, t[2])); i <= x; i++) {
					solids[j * width + i] += d;
				}
			}
		}
	}

	public static short[] getVisibleObjects() {
		return visible;
	}

	public static int getVisibleCount() {
		return visibleCount;
	}

	// A cell is a 52 x 26 diamond; cell (x, y) has its top corner at ((x - y) * 26, (x + y) * 13).
	public static int toScreenX(int posX, int posY) {
		return (posX - posY) * 26 >> 16;
	}

	public static int toScreenY(int posX, int posY) {
		return (posX + posY) * 13 >> 16;
	}

	// (x, y) is the projected point shown at the centre of the map area.
	public static void setViewPosition(int x, int y) {
		viewW = GameCanvas.getScreenWidth();
		viewH = GameCanvas.getScreenHeight() - 66;
		viewX = x - (viewW >> 1);
		viewY = y - (viewH >> 1);
	}

	public static int getViewX() {
		return viewX;
	}

	public static int getViewY() {
		return viewY;
	}

	public static int getViewWidth() {
		return viewW;
	}

	public static int getViewHeight() {
		return viewH;
	}

	// Floors first, then walls and objects diagonal by diagonal (x + y), objects of a diagonal in
	// ascending posX + posY. The objects drawn form the visible list.
	public static void drawMap(Graphics g) {
		int cell, x, y, h, i, k;
		g.setClip(0, 33, viewW, viewH);
		// While the player is in state 5 the caller has painted stripes behind the map.
		if (objects[0].state != 5) {
			g.setColor(0);
			g.fillRect(0, 33, viewW, viewH);
		}
		for (cell = heads.length; --cell >= 0;) {
			x = (cell % width - cell / width) * 26 - viewX;
			y = (cell % width + cell / width) * 13 - viewY + 33;
			if (x > -26 && x < viewW + 26 && y > 7 && y < viewH + 33) {
				g.drawImage(floorImages[floors[cell]], x - 26, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		visibleCount = 0;
		for (int d = 0; d < width + height - 1; d++) {
			int first = visibleCount;
			for (int cx = Math.max(0, d + 1 - height); cx <= d && cx < width; cx++) {
				cell = (d - cx) * width + cx;
				x = (cx + cx - d) * 26 - viewX;
				y = d * 13 - viewY + 33;
				if (x < -90 || x > viewW + 90 || y < 7 || y > viewH + 123) {
					continue;
				}
				if ((h = walls[cell] >> 5 & 3) != 0) {
					h *= 13;
					g.drawImage(floorImages[floors[cell]], x - 26, y - h, Graphics.TOP | Graphics.LEFT);
					g.drawRegion(leftImages[walls[cell] & 31], 0, 0, 26, 13 + h, Sprite.TRANS_NONE, x - 26, y + 13 - h,
							Graphics.TOP | Graphics.LEFT);
					g.drawRegion(rightImages[walls[cell] & 31], 0, 0, 26, 13 + h, Sprite.TRANS_NONE, x, y + 13 - h,
							Graphics.TOP | Graphics.LEFT);
				}
				for (int slot = heads[cell]; slot != -1; slot = objects[slot].nextInCell) {
					k = depth(slot);
					for (i = visibleCount++; i > first && depth(visible[i - 1]) > k; i--) {
						visible[i] = visible[i - 1];
					}
					visible[i] = (short) slot;
				}
			}
			for (i = first; i < visibleCount; i++) {
				GameObject o = objects[visible[i]];
				o.draw(g, toScreenX(o.posX, o.posY) - viewX, toScreenY(o.posX, o.posY) - viewY + 33);
			}
		}
	}

	private static int depth(int slot) {
		return (objects[slot].posX & 0xffff) + (objects[slot].posY & 0xffff);
	}

	// The callers treat the map as a buffer to keep up; drawMap draws the whole view each frame,
	// so these have nothing to do.
	public static void update() {
	}

	public static void restore() {
	}

	public static void resetLevelCache() {
	}

	public static void redrawTiles(int x, int y, int w, int h, int a, int b) {
	}

	public static void spawnDebris(int x, int y) {
	}

	public static void setScroll(int x, int y, boolean on) {
	}

	public static void setLayer(Graphics g, int n) {
	}

	public static void refresh() {
	}

	public static void finishLoad() {
	}

	public static void initEffects() {
	}

	public static void initCamera() {
	}

	public static void release() {
		floors = walls = solids = null;
		heads = visible = null;
		linkedAt = null;
		objects = null;
		types = null;
		floorImages = leftImages = rightImages = null;
		spawnQueue = null;
	}

	// A destructible wall loses n of its height (full, low, none).
	public static void damageCell(int cell, int n) {
		int w = walls[cell];
		if (w < 0) {
			w = (w >> 5 & 3) - n;
			walls[cell] = (byte) (w > 0 ? walls[cell] & 0x9f | w << 5 : 0);
		}
	}

	public static void prepareLoad() {
		spawnQueue = new byte[256][];
		floorNeeded = new boolean[39];
		wallNeeded = new boolean[32];
	}

	/**
	 * Reads record level of the stream: u8 record count, then per record u16 length and body.
	 * Body: u8 width, height, musicId, startDialog, endDialog (255 none), next level, difficulty,
	 * flags (bit 0 useAltTiles); floors and walls, each w*h cells run-length coded as (u8 run,
	 * u8 value) pairs; u8 n, n spawns (sid, x, y, id 255 none); u8 n, n zones of 7 bytes; u8 n,
	 * n actions and u8 n, n cinematics, each u8 length then bytes.
	 */
	public static void load(DataInputStream is, int level, GameObject[] objs, short[][] typeTable,
			Image[] floorImgs, Image[] leftImgs, Image[] rightImgs) throws IOException {
		objects = objs;
		types = typeTable;
		floorImages = floorImgs;
		leftImages = leftImgs;
		rightImages = rightImgs;
		is.readUnsignedByte();
		while (--level >= 0) {
			is.skipBytes(is.readUnsignedShort());
		}
		is.readUnsignedShort();
		width = is.readUnsignedByte();
		height = is.readUnsignedByte();
		musicId = is.readUnsignedByte();
		startDialog = is.readByte();
		endDialog = is.readByte();
		DCWasabi.smNextLevel = is.readUnsignedByte();
		difficulty = is.readUnsignedByte();
		useAltTiles = (is.readUnsignedByte() & 1) != 0;
		int n = width * height;
		floors = readCells(is, n);
		walls = readCells(is, n);
		solids = new byte[n];
		heads = new short[n];
		while (--n >= 0) {
			heads[n] = -1;
			floorNeeded[floors[n]] = true;
			if ((walls[n] & 0x60) != 0) {
				wallNeeded[walls[n] & 31] = true;
			}
		}
		linkedAt = new int[objs.length];
		for (n = objs.length; --n >= 0;) {
			linkedAt[n] = -1;
		}
		visible = new short[objs.length];
		maxObjectWidth = 1;
		n = is.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			byte[] e = read(is, 4);
			if (e[3] == -1) {
				e = new byte[] {e[0], e[1], e[2]};
			}
			spawnQueue[i] = e;
			maxObjectWidth = Math.max(maxObjectWidth, types[e[0] & 0xff][2]);
		}
		for (n = is.readUnsignedByte(); --n >= 0;) {
			DCWasabi.addTrigger(read(is, 7));
		}
		for (n = is.readUnsignedByte(); --n >= 0;) {
			DCWasabi.addAction(read(is, is.readUnsignedByte()));
		}
		for (n = is.readUnsignedByte(); --n >= 0;) {
			DCWasabi.addCinematic(read(is, is.readUnsignedByte()));
		}
	}

	private static byte[] readCells(DataInputStream is, int n) throws IOException {
		byte[] cells = new byte[n];
		for (int i = 0; i < n;) {
			int run = is.readUnsignedByte();
			byte v = is.readByte();
			while (--run >= 0) {
				cells[i++] = v;
			}
		}
		return cells;
	}

	private static byte[] read(DataInputStream is, int length) throws IOException {
		byte[] b = new byte[length];
		is.readFully(b);
		return b;
	}

	public static void start() {
		visibleCount = 0;
	}
}
