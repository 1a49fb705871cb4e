/*
 * Decodes big-endian shorts and ints from byte arrays by hand and reads the same widths from a
 * DataInputStream, and adds integer helpers for distance, rectangle tests, clamping and random
 * picks that share one Random.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

// Big-endian reading, the readers of res.dat, and the integer geometry the game uses.
public final class BinaryUtil {
	private static final Random random = new Random();

	public static short getShort(byte[] data, int offset) {
		// The high byte is left signed and the low byte masked, so bytes 0xFF, 0x10 give -240.
		return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
	}

	public static int getInt(byte[] data, int offset) {
		// The three lower bytes are masked so their sign bits cannot spill into the bytes above
		// them; the top byte's sign bits shift out past bit 31.
		return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
				| (data[offset + 3] & 0xFF);
	}

	public static short readShort(DataInputStream in) throws IOException {
		return in.readShort();
	}

	public static int readInt(DataInputStream in) throws IOException {
		return in.readInt();
	}

	public static byte readByte(DataInputStream in) throws IOException {
		return in.readByte();
	}

	public static int readUnsigned(DataInputStream in) throws IOException {
		return in.readUnsignedByte();
	}

	public static short readCoordinate(DataInputStream in) throws IOException {
		return in.readShort();
	}

	public static int readOffset(DataInputStream in) throws IOException {
		return in.readInt();
	}

	public static int distanceSq(int x1, int y1, int x2, int y2) {
		// Plain int arithmetic, so the result overflows once a delta reaches 46341.
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		// The root is truncated toward zero: (0, 0) to (3, 4) gives 5, and (0, 0) to (1, 1) gives
		// 1.
		return (int) Math.sqrt(distanceSq(x1, y1, x2, y2));
	}

	public static boolean pointInRect(int px, int py, int x, int y, int width, int height) {
		// The right and bottom edges are excluded, unlike in rectsIntersect.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	// Both rectangles are given by inclusive left, top, right and bottom edges
	public static boolean rectsIntersect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
		return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
	}

	public static int clamp(int value, int low, int high) {
		return value < low ? low : value > high ? high : value;
	}

	// Both ends included
	public static int randomRange(int low, int high) {
		// Masking the sign bit keeps the remainder non-negative, so (3, 5) yields 3, 4 or 5.
		return low + (random.nextInt() & 0x7FFFFFFF) % (high - low + 1);
	}
}
