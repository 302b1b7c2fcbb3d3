package dev.altevo.skyme.hud;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingApi;
import dev.altevo.skyme.util.SkyblockState;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Per-activity HUD layouts: each activity can hold its own positions and
 * visibility overrides on top of the global HUD placement.
 * <p>
 * Activity context comes from {@link SkyblockState} plus the SkyHanni fishing
 * api for the fishing split. {@linkplain #hidden} and
 * {@link HudManager#position} read either the active activity's layer or the
 * global hidden/position maps, so the single render loop in
 * {@link HudManager} serves both.
 */
public final class HudLayouts {

	/** Activities with their own layer. Everything else uses the global
	 * layout (represented by null). */
	public enum Activity {
		/**
		 * Declaration order is the editor cycle order (cycleEditing walks ordinals), and key()
		 * derives each stored layer's config key from the constant name, so renaming a constant
		 * leaves its saved layer unreachable.
		 */
		DUNGEON, KUUDRA, MINING, FISHING, GARDEN;

		/** Lowercase config key. */
		public String key() {
			// Locale.ROOT keeps keys identical under every default locale; a Turkish locale would
			// otherwise lowercase "I" to a dotless i.
			return name().toLowerCase(Locale.ROOT);
		}

		public Component label() {
			return Component.translatable("skyme.hudLayouts.activity." + this.key());
		}

		/** Parses a config key, null if unknown. */
		public static @Nullable Activity byKey(@Nullable String key) {
			if (key == null) {
				return null;
			}
			for (Activity activity : values()) {
				if (activity.key().equals(key)) {
					return activity;
				}
			}
			return null;
		}
	}

	private HudLayouts() {
	}

	/** The activity whose layer the editor is currently editing. */
	private static @Nullable Activity editing = null;
	private static boolean editorOpen = false;
	private static @Nullable Activity activityForTesting = null;
	private static boolean useTestActivity = false;

	static SkyMeConfig.HudLayouts config() {
		return SkyMeConfigManager.get().hudLayouts;
	}

	public static boolean enabled() {
		return config().enabled;
	}

	/** The activity a SkyblockState mode belongs to; null for unmapped modes. */
	public static @Nullable Activity activityOf(String mode) {
		return switch (mode) {
			case "dungeon" -> Activity.DUNGEON;
			case "kuudra" -> Activity.KUUDRA;
			// These modes all share one MINING layer, so a layout set in one of them applies to
			// all of them.
			case "mining_1", "mining_2", "mining_3", "crystal_hollows", "mineshaft" -> Activity.MINING;
			case "garden" -> Activity.GARDEN;
			case "fishing_1" -> Activity.FISHING;
			default -> null;
		};
	}

	/** The activity the player is currently in, or null when none applies. */
	public static @Nullable Activity currentActivity() {
		if (useTestActivity) {
			return activityForTesting;
		}
		if (SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock()) {
			Activity byMode = activityOf(SkyblockState.mode());
			if (byMode != null) {
				return byMode;
			}
			// Fall back to the SkyHanni fishing detection; any failure there
			// means no activity
			try {
				// Fishing detection is only consulted when the mode maps to nothing, so a mapped
				// mode such as garden wins even while fishing.
				return ShFishingApi.isFishing() ? Activity.FISHING : null;
			} catch (Exception problem) {
				return null;
			}
		}
		return null;
	}

	/** The activity whose layer is active, or null when layouts are disabled
	 * or no activity applies. */
	public static @Nullable Activity active() {
		if (!enabled()) {
			return null;
		}
		// While the editor is open the layer being edited stays active
		return editorOpen ? editing : currentActivity();
	}

	static SkyMeConfig.@Nullable HudLayout activeLayout() {
		Activity activity = active();
		// Reading with create=false never adds an empty layer to the config.
		return activity == null ? null : layout(activity, false);
	}

	/** The layer for an activity, lazily created with {@code create}. */
	static SkyMeConfig.@Nullable HudLayout layout(Activity activity, boolean create) {
		Map<String, SkyMeConfig.HudLayout> layouts = config().layouts;
		return create
			? layouts.computeIfAbsent(activity.key(), key -> new SkyMeConfig.HudLayout())
			: layouts.get(activity.key());
	}

	// --- per-element visibility routing (used by HudManager) ---

	/** Hidden for the current activity. Without an active layer this is the
	 * global hidden flag. */
	public static boolean hidden(HudElement element) {
		String key = element.positionKey();
		boolean globallyHidden = SkyMeConfigManager.get().hudHidden.contains(key);
		SkyMeConfig.HudLayout activeLayout = activeLayout();
		if (activeLayout == null) {
			return globallyHidden;
		}
		// A layer hide always wins. A layer "shown" entry only lifts a global hide: for example,
		// globally hidden plus layer shown gives visible, and globally visible plus layer hidden
		// gives hidden.
		return activeLayout.hidden.contains(key)
			|| (globallyHidden && !activeLayout.shown.contains(key));
	}

	/** Whether the element is hidden in the global layout. */
	static boolean hiddenInMain(HudElement element) {
		return SkyMeConfigManager.get().hudHidden.contains(element.positionKey());
	}

	/** Flip of {@link #hidden}, returns the new hidden state. */
	static boolean toggleHidden(HudElement element) {
		setHidden(element, !hidden(element));
		return hidden(element);
	}

	/** Sets visibility on the active layer: hiding drops a "shown" override and
	 * records "hidden" unless the global setting already hides it - and vice
	 * versa. */
	static void setHidden(HudElement element, boolean hide) {
		String key = element.positionKey();
		Activity activity = active();
		// No layer: change the global hidden set directly
		if (activity == null) {
			if (hide) {
				SkyMeConfigManager.get().hudHidden.add(key);
			} else {
				SkyMeConfigManager.get().hudHidden.remove(key);
			}
			return;
		}
		// The first visibility change inside an activity creates its layer.
		SkyMeConfig.HudLayout activeLayout = layout(activity, true);
		// Only record an override where the layer differs from the global setting
		boolean globallyHidden = SkyMeConfigManager.get().hudHidden.contains(key);
		if (hide) {
			// Hidden and shown stay disjoint, and no entry repeats the global value, so hasChanges
			// reports only real differences.
			activeLayout.shown.remove(key);
			if (!globallyHidden) {
				activeLayout.hidden.add(key);
			}
		} else {
			activeLayout.hidden.remove(key);
			if (globallyHidden) {
				activeLayout.shown.add(key);
			}
		}
	}

	/** Drops a layer entirely. */
	static void clear(Activity activity) {
		config().layouts.remove(activity.key());
	}

	/** True when the layer holds any override. */
	static boolean hasChanges(Activity activity) {
		SkyMeConfig.HudLayout layout = layout(activity, false);
		return layout != null
			&& (!layout.positions.isEmpty() || !layout.hidden.isEmpty() || !layout.shown.isEmpty());
	}

	// --- editor wiring ---

	/** Opens the editor: pins the layer being edited to the activity the
	 * player is in. */
	static void editorOpened() {
		// This is null when the player is in no activity, so the editor then starts on the global
		// layout.
		editing = currentActivity();
		editorOpen = true;
	}

	static void editorClosed() {
		editorOpen = false;
		editing = null;
	}

	/** The layer the editor is showing; null = global layout. */
	static @Nullable Activity editing() {
		return editing;
	}

	/** Cycles the edited layer: global -> DUNGEON -> KUUDRA -> MINING ->
	 * FISHING -> GARDEN -> global. */
	static void cycleEditing() {
		Activity[] all = Activity.values();
		// Stepping past the last constant wraps to null, the global layout.
		editing = editing == null
			? all[0]
			: (editing.ordinal() + 1 < all.length ? all[editing.ordinal() + 1] : null);
	}

	// --- copying and config filling ---

	/** A detached copy of a position with the same relative coordinates. */
	static SkyMeConfig.HudPosition copy(SkyMeConfig.HudPosition source) {
		// A separate object is needed, so dragging the layer's position never moves the global
		// one.
		return new SkyMeConfig.HudPosition(source.x, source.y, source.scale);
	}

	/** Replaces null collections in loaded layout config with empty ones. */
	public static void fillNulls(SkyMeConfig.HudLayouts layouts) {
		// Loaded config may lack these collections; everything else reads them without null
		// checks.
		if (layouts.layouts == null) {
			layouts.layouts = new LinkedHashMap<>();
		}
		for (SkyMeConfig.HudLayout layout : layouts.layouts.values()) {
			if (layout.positions == null) {
				layout.positions = new LinkedHashMap<>();
			}
			if (layout.hidden == null) {
				layout.hidden = new LinkedHashSet<>();
			}
			if (layout.shown == null) {
				layout.shown = new LinkedHashSet<>();
			}
		}
	}

	/** Test hook: forces the resolved activity regardless of live Skyblock
	 * state. {@code null} forces the global layout. */
	public static void setActivityForTesting(@Nullable Activity activity) {
		// A separate flag lets a forced null mean "force global" rather than "not forced".
		useTestActivity = true;
		activityForTesting = activity;
	}

	/** Test hook: removes the forced activity and restores live Skyblock
	 * detection. */
	public static void stopTestActivity() {
		useTestActivity = false;
		activityForTesting = null;
	}

	/** Test hook: currently edited HUD activity, or {@code null} for the global layout. */
	public static @Nullable Activity editingForTesting() {
		return editing;
	}

	/** Test hook: hidden element keys for an activity layout. */
	public static Set<String> hiddenForTesting(Activity activity) {
		SkyMeConfig.HudLayout layout = layout(activity, false);
		return layout == null ? Set.of() : Set.copyOf(layout.hidden);
	}
}
