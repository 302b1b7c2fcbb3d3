package dev.altevo.skyme.features.waypointer.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Selection rules for the slot grid. A plain click selects one id; [toggle] flips the clicked id within the
 *  current selection; [range] selects the contiguous run between the anchor and the clicked id. */
final class RouteSelectionPolicy {
	private RouteSelectionPolicy() { }

	/** The selection after a click. [range] wins over [toggle]; ranges follow [ids] order. */
	static LinkedHashSet<String> afterClick(List<String> ids, Set<String> visible, String anchor,
			String clicked, boolean toggle, boolean range) {
		// Null ids are dropped, and duplicates collapse to their first position, which is the
		// position ranges use.
		var all = normalizedIds(ids);
		var result = new LinkedHashSet<String>();
		if (clicked == null || clicked.isBlank()) return result;
		if (!all.contains(clicked)) {
			// An id missing from the list is still delivered as the sole selection.
			result.add(clicked);
			return result;
		}
		if (range) {
			var ordered = new ArrayList<>(all);
			// Without a listed anchor, the range starts at the clicked id and selects only that
			// id.
			int start = ordered.indexOf(all.contains(anchor) ? anchor : clicked);
			int end = ordered.indexOf(clicked);
			// The order is normalized so clicking above the anchor also works. For example, anchor
			// 5 and clicked 2 select 2 through 5.
			int from = Math.min(start, end);
			int to = Math.max(start, end);
			for (int i = from; i <= to; i++) result.add(ordered.get(i));
		}
		else if (toggle) {
			// Keep the currently selected ids in list order, then flip the clicked one.
			if (visible != null) for (String id : all) if (visible.contains(id)) result.add(id);
			// remove returns false when the id was absent, so that branch adds it instead.
			if (!result.remove(clicked)) result.add(clicked);
		}
		else result.add(clicked);
		return result;
	}

	/** The first id of [ids], in order, contained in [visible]; null when there is none or either is null. */
	static String firstVisibleSelection(List<String> ids, Set<String> visible) {
		if (ids == null || visible == null) return null;
		for (String id : ids) if (visible.contains(id)) return id;
		return null;
	}

	private static LinkedHashSet<String> normalizedIds(List<String> ids) {
		var result = new LinkedHashSet<String>();
		if (ids == null) return result;
		for (String id : ids) if (id != null) result.add(id);
		return result;
	}
}
