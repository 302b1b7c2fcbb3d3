/*
 * Orders catalog route summaries for display. Routes are grouped first by install tier, with
 * recommended updates or repairs first and installed or locally newer routes last. When not
 * searching, ties are then broken by how close the route's zone is to the current zone, then by
 * descending popularity, then by lowercase title. here builds the ordered zone list that place
 * compares against.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.catalog.CatalogInstallState;
import dev.altevo.skyme.features.waypointer.catalog.CatalogRouteSummary;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsStructureZones;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

final class CatalogRecommendation {
	/**
	 * Lower values sort earlier, since the comparators use these ranks directly as ints.
	 */
	private static final int UPDATE_FIRST = 0, NOT_INSTALLED = 1, INSTALLED_LAST = 2;
	private static final int HERE = 0, AROUND = 1, NEARBY = 2, ELSEWHERE = 3;
	private CatalogRecommendation() {}
	/**
	 * Order matters: focus first, then the canonical zone, then its parent, because place treats
	 * only the first entry as HERE.
	 */
	static List<String> here(Zone zone, String focus) {
		List<String> ids = new ArrayList<>();
		if (focus != null) ids.add(focus);
		if (zone == null || zone == Zone.UNKNOWN) return List.copyOf(ids);
		String id = Zone.canonicalId(zone.id());
		if (!ids.contains(id)) ids.add(id);
		String parent = parent(id);
		if (parent != null && !ids.contains(parent)) ids.add(parent);
		return List.copyOf(ids);
	}
	static String parent(String id) {
		if (id == null) return null;
		if (CrystalHollowsStructureZones.isStructureZone(id)) return "crystal_hollows";
		if (id.startsWith("mineshaft_")) return "dwarven_mines";
		return null;
	}
	static int place(String routeZone, List<String> here) {
		// An empty list, such as an unknown zone with no focus, puts every route in ELSEWHERE.
		if (here.isEmpty() || routeZone == null) return ELSEWHERE;
		String id = Zone.canonicalId(routeZone);
		if (id.equals(here.getFirst())) return HERE;
		if (here.contains(id)) return AROUND;
		String parent = parent(id);
		// A route whose zone's parent is listed counts as nearby, e.g. a structure zone route
		// while crystal_hollows is in the list.
		if (parent != null && here.contains(parent)) return NEARBY;
		return ELSEWHERE;
	}
	static int installTier(CatalogInstallState.Action action, boolean recommended) {
		if (action == CatalogInstallState.Action.INSTALLED || action == CatalogInstallState.Action.LOCAL_NEWER) return INSTALLED_LAST;
		// Updates and repairs move to the front only when recommended is true; installedLast
		// passes false, so they rank with uninstalled routes.
		if (recommended && (action == CatalogInstallState.Action.UPDATE || action == CatalogInstallState.Action.REPAIR)) return UPDATE_FIRST;
		return NOT_INSTALLED;
	}
	static double popularity(CatalogRouteSummary route, Instant now) {
		// The base score is log2(downloads + 1): 0 downloads gives 0, 7 gives 3.
		double score = Math.log1p(Math.max(0L, route.downloads())) / Math.log(2.0);
		if (route.publisherVerified()) score += 0.75;
		if (route.hasTag("mining-cult")) score += 0.75;
		Instant parsed = parse(route.updatedAt());
		if (parsed != null && now != null) {
			// Freshness bonus: full within a week, fading out linearly until 30 days.
			double age = Math.max(0.0, Duration.between(parsed, now).toHours() / 24.0);
			// Example: an age of 18.5 days gives (30 - 18.5) / 23 = 0.5. Future timestamps clamp
			// to age 0 and get the full bonus.
			if (age < 30.0) score += age <= 7.0 ? 1.0 : 1.0 * (30.0 - age) / 23.0;
		}
		return score;
	}
	static List<CatalogRouteSummary> recommended(List<CatalogRouteSummary> source, Function<CatalogRouteSummary, CatalogInstallState.Action> install, List<String> here, boolean searching, Instant now) {
		Comparator<CatalogRouteSummary> order = Comparator
			.comparingInt((CatalogRouteSummary route) -> installTier(install.apply(route), true));
		// While searching, only the install tier orders results; the stream sort is stable, so
		// other ties keep source order.
		if (!searching) {
			order = order
				.thenComparingInt(route -> place(route.zoneId(), here))
				.thenComparing(Comparator.comparingDouble((CatalogRouteSummary route) -> popularity(route, now)).reversed())
				.thenComparing(route -> route.title().toLowerCase(Locale.ROOT));
		}
		return source.stream().sorted(order).toList();
	}
	static List<CatalogRouteSummary> installedLast(List<CatalogRouteSummary> source, Function<CatalogRouteSummary, CatalogInstallState.Action> install) {
		return source.stream().sorted(Comparator.comparingInt(route -> installTier(install.apply(route), false))).toList();
	}
	private static Instant parse(String value) {
		if (value == null || value.isBlank()) return null;
		// A malformed timestamp yields null, which only skips the freshness bonus.
		try { return Instant.parse(value); } catch (RuntimeException e) { return null; }
	}
}
