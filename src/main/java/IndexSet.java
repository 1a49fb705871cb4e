// A set of small non-negative ints kept as bits, walked in rising order with rewind() and next().
public final class IndexSet {
	public int[] words;
	private int cursor;

	public IndexSet(int capacity) {
		words = new int[(capacity + 31) / 32];
	}

	public IndexSet(int[] words) {
		this.words = words;
	}

	public void add(int i) {
		words[i >> 5] |= 1 << (i & 31);
	}

	public void remove(int i) {
		words[i >> 5] &= ~(1 << (i & 31));
	}

	public boolean contains(int i) {
		return i >= 0 && i >> 5 < words.length && (words[i >> 5] & 1 << (i & 31)) != 0;
	}

	public void clear() {
		for (int i = 0; i < words.length; i++)
			words[i] = 0;
	}

	public void rewind() {
		cursor = 0;
	}

	// The next member at or after the cursor, or -1 when none is left
	public int next() {
		while (cursor < words.length * 32) {
			if (contains(cursor))
				return cursor++;
			cursor++;
		}
		return -1;
	}
}
