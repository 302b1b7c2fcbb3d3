package dev.altevo.skyme.features.waypointer.render.gpu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Orders a frame's translucent primitives back-to-front for a painter's blend
 * without needing them sorted into one buffer. Each stream must be internally
 * farthest-first; this merges the streams rather than re-deriving that order.
 * Far primitives are drawn in distance bands, the nearest ones in exact order.
 */
final class DrawSchedule {

	/**
	 * How many of the nearest primitives, counted over all streams together,
	 * are drawn in exact back-to-front order.
	 *
	 * <p>A stream's order is decreasing distance, so its tail is its nearest;
	 * only the last this-many primitives of each stream can be among the
	 * nearest overall, and the boundary is found from those alone.
	 */
	static final int EXACT_NEAREST_PRIMITIVES = 96;

	/** Each band doubles in radius, so a handful covers any realistic draw distance. */
	private static final double BAND_RATIO = 2.0;

	/**
	 * Lowest band floor. It also keeps the band count finite for primitives
	 * very close to the eye.
	 */
	private static final double MIN_BAND_FLOOR = 0.25;

	private DrawSchedule() {
	}

	/** A back-to-front draw demand over a primitive run. */
	@FunctionalInterface
	interface BatchConsumer<S extends Stream> {

		void draw(S stream, int start, int end);
	}

	/**
	 * Farthest first: call {@code draw(stream, start, end)} once per primitive
	 * run. Beyond the exact limit, runs are grouped into bands and ordered by
	 * stream within a band; inside it, the order is exact.
	 */
	static <S extends Stream> void plan(List<S> streams, BatchConsumer<S> draw) {
		double exactLimit = exactLimit(streams, EXACT_NEAREST_PRIMITIVES);

		// The head is the farthest cursor. Equal distances fall back to ascending tieOrder,
		// because only the distance key is reversed. Capacity is at least 1 because PriorityQueue
		// rejects zero.
		PriorityQueue<Cursor<S>> outstanding = new PriorityQueue<>(
				Math.max(1, streams.size()),
				Comparator.<Cursor<S>>comparingDouble(Cursor::distance)
						.reversed()
						.thenComparingInt(cursor -> cursor.tieOrder)
		);
		for (S stream : streams) {
			if (stream.primitiveCount() > 0) {
				// Empty streams never enter the queue, so a queued cursor's index is always in
				// range. The queue size gives each cursor a unique tie order in list order.
				outstanding.add(new Cursor<>(stream, outstanding.size()));
			}
		}

		List<Cursor<S>> band = new ArrayList<>(streams.size());
		Comparator<Cursor<S>> byStream = Comparator.comparingInt((Cursor<S> cursor) -> cursor.stream.bandOrder())
				.thenComparingInt(cursor -> cursor.tieOrder);

		while (!outstanding.isEmpty()) {
			double farthest = outstanding.peek().distance();
			// The comparison is strict, so a primitive exactly at the limit is drawn in exact
			// order.
			if (farthest > exactLimit) {
				double nearest = bandFloor(farthest, exactLimit);

				// Everything this band could hold, spanned before any of it is
				// drawn, so the stream order never depends on how far into the
				// band each stream starts.
				while (!outstanding.isEmpty() && outstanding.peek().distance() >= nearest) {
					band.add(outstanding.remove());
				}
				band.sort(byStream);
				for (Cursor<S> cursor : band) {
					int start = cursor.index;
					// The cursor's current primitive is at or beyond the floor, so the run is
					// never empty and the loop always advances.
					int end = batchEnd(cursor.stream, start, nearest);
					draw.draw(cursor.stream, start, end);
					// A cursor's distance is read through its index, so the index changes only
					// while the cursor is out of the queue; changing it in place would break the
					// heap order.
					cursor.index = end;

					if (end < cursor.stream.primitiveCount()) {
						outstanding.add(cursor);
					}
				}
				band.clear();
				continue;
			}

			// Within the exact limit, ordering must be true: draw the farthest
			// stream's run down to the next stream's distance and re-decide.
			Cursor<S> cursor = outstanding.remove();
			double floor = outstanding.isEmpty() ? Double.NEGATIVE_INFINITY : outstanding.peek().distance();
			int start = cursor.index;
			// Primitives tied with the next stream's distance stay in this run, because batchEnd
			// keeps values equal to the floor.
			int end = batchEnd(cursor.stream, start, floor);
			draw.draw(cursor.stream, start, end);
			cursor.index = end;

			if (end < cursor.stream.primitiveCount()) {
				outstanding.add(cursor);
			}
		}
	}

	/** One distance covering a nearest slice of the primitives, or infinity when it covers them all. */
	static double exactLimit(List<? extends Stream> streams, int exactPrimitives) {
		int nearest = 0;
		for (Stream stream : streams) {
			nearest += Math.min(exactPrimitives, stream.primitiveCount());
		}
		if (nearest <= exactPrimitives) {
			return Double.POSITIVE_INFINITY;
		}

		double[] distances = new double[nearest];
		int filled = 0;
		for (Stream stream : streams) {
			int count = stream.primitiveCount();
			for (int i = Math.max(0, count - exactPrimitives); i < count; i++) {
				distances[filled++] = stream.primitiveDistance(i);
			}
		}
		Arrays.sort(distances);

		// Example: streams of 50, 50 and 200 primitives give 50 + 50 + 96 = 196 candidates, and
		// the limit is the 96th smallest.
		return distances[exactPrimitives - 1];
	}

	/**
	 * The floor of the band containing a primitive at {@code distance}: the
	 * starting floor doubled as long as it stays at or below that distance.
	 */
	static double bandFloor(double distance, double minimumFloor) {
		// Band edges are the starting floor times a power of two. Example: with a limit of 3 and a
		// distance of 20, the floor goes 3, 6, 12 and stops because 24 exceeds 20. Capping at the
		// distance keeps the floor at or below it.
		double nearest = Math.max(minimumFloor, MIN_BAND_FLOOR);
		nearest = Math.min(nearest, distance);
		while (nearest * BAND_RATIO <= distance) {
			nearest *= BAND_RATIO;
		}

		return nearest;
	}

	private static int batchEnd(Stream stream, int start, double nearest) {
		int count = stream.primitiveCount();
		// The exact pass uses this when no other stream remains, and it skips the scan.
		if (nearest == Double.NEGATIVE_INFINITY) {
			return count;
		}

		int end = start;
		while (end < count && stream.primitiveDistance(end) >= nearest) {
			end++;
		}

		return end;
	}

	/**
	 * What the planner needs and nothing more: how many primitives a stream
	 * has, and how near each one is.
	 */
	interface Stream {

		int primitiveCount();

		double primitiveDistance(int primitive);

		/** Draw order of this stream relative to others within a band. */
		int bandOrder();
	}

	private static final class Cursor<S extends Stream> {

		final S stream;
		final int tieOrder;
		int index;

		Cursor(S stream, int tieOrder) {
			this.stream = stream;
			this.tieOrder = tieOrder;
		}

		double distance() {
			return stream.primitiveDistance(index);
		}
	}
}
