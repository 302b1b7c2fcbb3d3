/*
 * Sorts quads back to front by squared distance from an origin, each quad's point stored as an x,
 * y, z triple in points. Distances and 64-bit keys go into caller-supplied scratch arrays, sorted
 * indices land in order, and the result says whether order was rewritten.
 */
package dev.altevo.skyme.features.waypointer.render.gpu;

import java.util.Arrays;

final class QuadSorter {
	private static final int INSERTION_MOVES_PER_QUAD = 8;

	private QuadSorter() { }

	static boolean sortBackToFront(float[] points, int[] order, float[] distances, long[] keys, int count, boolean indexed,
			double originX, double originY, double originZ) {
		for (int index = 0; index < count; index++) {
			distances[index] = (float) squaredDistance(points, index * 3, originX, originY, originZ);
		}

		if (indexed) {
			// Leave the existing order untouched when it is already back to front.
			if (isOrdered(order, distances, count)) return false;
			for (int index = 0; index < count; index++) keys[index] = sortKey(distances[order[index]], order[index]);
			// Here order already holds a permutation, so nearly sorted input lets insertion sort
			// finish within count × 8 shifts, such as 800 for 100 quads; past that, Arrays.sort
			// completes the partly sorted keys.
			if (!insertionSort(keys, count, (long) count * INSERTION_MOVES_PER_QUAD)) Arrays.sort(keys, 0, count);
		} else {
			for (int index = 0; index < count; index++) keys[index] = sortKey(distances[index], index);
			Arrays.sort(keys, 0, count);
		}

		// The int cast keeps only the low word, which is the quad index.
		for (int index = 0; index < count; index++) order[index] = (int) keys[index];
		return true;
	}

	/** Returns false once the move budget is exhausted, leaving the keys partly sorted. */
	private static boolean insertionSort(long[] keys, int count, long budget) {
		for (int index = 1; index < count; index++) {
			long key = keys[index];
			int j = index - 1;
			while (j >= 0 && keys[j] > key) {
				keys[j + 1] = keys[j];
				j--;
				budget--;
			}
			keys[j + 1] = key;
			// The budget is checked only after a key is placed, so one insertion's shifts can
			// overrun it.
			if (budget < 0) return false;
		}
		return true;
	}

	// Inverted distance bits in the high word put farther quads first; the index fills the low word.
	private static long sortKey(float distance, int index) {
		// Non-negative floats have raw bits that grow with value, so inverting them makes farther
		// quads sort lower; equal distances fall back to ascending index.
		return ((long) ~Float.floatToRawIntBits(distance) << 32) | index;
	}

	private static boolean isOrdered(int[] order, float[] distances, int count) {
		for (int index = 1; index < count; index++) {
			if (sortKey(distances[order[index - 1]], order[index - 1]) > sortKey(distances[order[index]], order[index])) return false;
		}
		return true;
	}

	private static double squaredDistance(float[] points, int offset, double originX, double originY, double originZ) {
		double dx = points[offset] - originX;
		double dy = points[offset + 1] - originY;
		double dz = points[offset + 2] - originZ;
		return dx * dx + dy * dy + dz * dz;
	}
}
