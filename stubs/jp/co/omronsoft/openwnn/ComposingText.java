/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn;

import java.util.ArrayList;
import java.util.List;

/**
 * The text being composed, in three layers: LAYER0 the keys typed, LAYER1 the letters they
 * became (kana), LAYER2 the conversion's clauses. A segment's from..to is the inclusive range
 * of the segments of the layer below; each layer has its own cursor, a segment index.
 */
public class ComposingText {
	public static final int LAYER0 = 0;
	public static final int LAYER1 = 1;
	public static final int LAYER2 = 2;

	@SuppressWarnings("unchecked")
	private final List<StrSegment>[] mLayers = new List[] { new ArrayList<StrSegment>(), new ArrayList<StrSegment>(),
			new ArrayList<StrSegment>() };
	private final int[] mCursor = new int[3];

	public int size(int layer) {
		return mLayers[layer].size();
	}

	public int getCursor(int layer) {
		return mCursor[layer];
	}

	/** Moves one layer's cursor and the others' to the same place; returns the cursor set. */
	public int setCursor(int layer, int pos) {
		pos = Math.max(0, Math.min(pos, size(layer)));
		mCursor[layer] = pos;
		if (layer == LAYER0) {
			mCursor[LAYER1] = countBefore(LAYER1, pos);
			mCursor[LAYER2] = countBefore(LAYER2, mCursor[LAYER1]);
		} else if (layer == LAYER1) {
			mCursor[LAYER0] = pos > 0 ? mLayers[LAYER1].get(pos - 1).to + 1 : 0;
			mCursor[LAYER2] = countBefore(LAYER2, pos);
		} else {
			mCursor[LAYER1] = pos > 0 ? mLayers[LAYER2].get(pos - 1).to + 1 : 0;
			mCursor[LAYER0] = mCursor[LAYER1] > 0 ? mLayers[LAYER1].get(mCursor[LAYER1] - 1).to + 1 : 0;
		}
		return pos;
	}

	/** The number of segments of a layer that end before position pos of the layer below. */
	private int countBefore(int layer, int pos) {
		int n = 0;
		for (StrSegment s : mLayers[layer])
			if (s.to < pos)
				n++;
		return n;
	}

	public int moveCursor(int layer, int diff) {
		return setCursor(layer, mCursor[layer] + diff);
	}

	public String toString(int layer) {
		return toString(layer, 0, size(layer) - 1);
	}

	/** The segments from..to, both included. */
	public String toString(int layer, int from, int to) {
		StringBuilder text = new StringBuilder();
		for (int i = Math.max(0, from); i <= to && i < size(layer); i++)
			text.append(mLayers[layer].get(i).string);
		return text.toString();
	}

	/** The segment at pos; a negative pos gives the last one. */
	public StrSegment getStrSegment(int layer, int pos) {
		if (pos < 0)
			pos = size(layer) - 1;
		return pos >= 0 && pos < size(layer) ? mLayers[layer].get(pos) : null;
	}

	/** Inserts a key at the cursor of layer1, each layer up to layer2 getting a segment of it. */
	public void insertStrSegment(int layer1, int layer2, StrSegment str) {
		int below = mCursor[layer1];
		mLayers[layer1].add(below, new StrSegment(str.string, below, below));
		shiftAbove(layer1, below, 1);
		mCursor[layer1]++;
		for (int layer = layer1 + 1; layer <= layer2; layer++) {
			int at = mCursor[layer];
			mLayers[layer].add(at, new StrSegment(str.string, below, below));
			shiftAbove(layer, at, 1);
			mCursor[layer]++;
			below = at;
		}
		if (layer2 < LAYER2)
			clearFrom(layer2 + 1);
	}

	/** Replaces the num segments before the cursor of a layer with str. */
	public void replaceStrSegment(int layer, StrSegment[] str, int num) {
		int end = mCursor[layer];
		int start = Math.max(0, end - num);
		for (int i = end - 1; i >= start; i--)
			mLayers[layer].remove(i);
		for (int i = 0; i < str.length; i++)
			mLayers[layer].add(start + i, str[i]);
		mCursor[layer] = start + str.length;
		if (layer < LAYER2)
			clearFrom(layer + 1);
	}

	/** Removes segments from..to of a layer with the ones below that they cover. */
	public void deleteStrSegment(int layer, int from, int to) {
		from = Math.max(0, from);
		to = Math.min(to, size(layer) - 1);
		if (from > to)
			return;
		int lowFrom = mLayers[layer].get(from).from, lowTo = mLayers[layer].get(to).to;
		for (int i = to; i >= from; i--)
			mLayers[layer].remove(i);
		int n = to - from + 1;
		if (mCursor[layer] > to)
			mCursor[layer] -= n;
		else if (mCursor[layer] > from)
			mCursor[layer] = from;
		if (layer < LAYER2) {
			List<StrSegment> above = mLayers[layer + 1];
			for (int i = above.size() - 1; i >= 0; i--)
				if (above.get(i).to >= from && above.get(i).from <= to) {
					above.remove(i);
					if (mCursor[layer + 1] > i)
						mCursor[layer + 1]--;
				}
			shiftAbove(layer, from, -n);
		}
		if (layer > LAYER0 && lowFrom >= 0)
			deleteStrSegment(layer - 1, lowFrom, lowTo);
	}

	/** Deletes the segment left (or right) of the cursor; returns the layer's size. */
	public int delete(int layer, boolean rightside) {
		int pos = mCursor[layer];
		if (rightside)
			deleteStrSegment(layer, pos, pos);
		else if (pos > 0)
			deleteStrSegment(layer, pos - 1, pos - 1);
		return size(layer);
	}

	public void clear() {
		clearFrom(LAYER0);
	}

	public boolean isEmpty() {
		return size(LAYER0) == 0 && size(LAYER1) == 0;
	}

	private void clearFrom(int layer) {
		for (int i = layer; i <= LAYER2; i++) {
			mLayers[i].clear();
			mCursor[i] = 0;
		}
	}

	/** Shifts the ranges of the layer above a change at position pos of this layer. */
	private void shiftAbove(int layer, int pos, int diff) {
		if (layer == LAYER2)
			return;
		for (StrSegment s : mLayers[layer + 1]) {
			if (s.from >= pos && s.from >= 0)
				s.from += diff;
			if (s.to >= pos && s.to >= 0)
				s.to += diff;
		}
	}
}
