package dev.altevo.skyme.features.islandhud;

import com.mojang.authlib.GameProfile;

import dev.altevo.skyme.config.IslandHudConfig;
import dev.altevo.skyme.config.IslandHudConfig.Rule;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

/**
 * Registry and entry point for the island HUD widgets.
 *
 * <p>Each widget is a {@code HudElement} registered with {@link HudManager}, so each one is toggled
 * and positioned in the HUD editor like any other HUD element.
 */
public final class IslandHuds {
	/** id → widget, in registration order. */
	private static final Map<String, IslandWidget> WIDGETS = new LinkedHashMap<>();

	private static final String GEMSTONE_TEXTURE = "ewogICJ0aW1lc3RhbXAiIDogMTYxODA4Mzg4ODc3MSwKICAicHJvZmlsZUlkIiA6ICJjNTBhZmE4YWJlYjk0ZTQ1OTRiZjFiNDI1YTk4MGYwMiIsCiAgInByb2ZpbGVOYW1lIiA6ICJUd29FQmFlIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2FhYzE1ZjZmY2YyY2U5NjNlZjRjYTcxZjFhODY4NWFkYjk3ZWI3NjllMWQxMTE5NGNiYmQyZTk2NGE4ODk3OGMiCiAgICB9CiAgfQp9";

	@Nullable private static ItemStack gemstoneSkull;

	/** Registered instances that other classes in this package reach directly; set by {@link #init()}. */
	@Nullable static PowderMiningWidget POWDER_MINING;
	@Nullable static SweepDetailsWidget SWEEP_DETAILS;

	private IslandHuds() {}

	/**
	 * Run the config imports and migrations, then build and register every widget and start the
	 * listeners they rely on.
	 */
	public static void init() {
		IslandHudImport.importFromSkyblocker();
		IslandHudImport.importEndHudOnce();
		// Runs after both imports, so the migration acts on whatever commissions config they
		// brought in.
		placeCommissionsInMineshaftsOnce();
		register(new CommissionsWidget());
		register(new PowdersWidget());
		// Assigned inside the call so the package-level field holds the very instance that was
		// registered.
		register(POWDER_MINING = new PowderMiningWidget());
		register(new FarmingHudWidget());
		register(new LassoHud());
		register(new TreeBreakProgressHud());
		register(SWEEP_DETAILS = new SweepDetailsWidget());
		register(new EndHudWidget());
		register(new PickobulusHudWidget());
		TabWidgets.init();
		// Listeners that run from startup, independent of whether their widget is shown.
		TreeBreakProgressHud.init();
		FarmingHudWidget.FarmingHud.init();
		PowderMiningTracker.init();
		// Non-null here because the field was assigned during registration above.
		SWEEP_DETAILS.initListener();
		// Keep bazaar, lowest-BIN and NPC prices in demand while the farming HUD is active here.
		IslandWidget farming = WIDGETS.get("hud_farming");
		PriceService.addDemand(PriceService.Source.BAZAAR, farming::isActiveHere);
		PriceService.addDemand(PriceService.Source.LOWEST_BINS, farming::isActiveHere);
		PriceService.addDemand(PriceService.Source.NPC, farming::isActiveHere);
	}

	/**
	 * One-time, persisted migration: when commissions are limited to some islands, add the Glacite
	 * Mineshafts and copy the existing Dwarven Mines anchor rule and HUD position there. Edits after
	 * the first run stay user-owned.
	 */
	static void placeCommissionsInMineshaftsOnce() {
		IslandHudConfig config = config();
		// The flag is set and saved even when nothing is changed, so the migration runs at most
		// once per config.
		if (config.commissionsInMineshafts) return;
		config.commissionsInMineshafts = true;
		IslandHudConfig.Widget widget = config.commissions;
		// An empty island list is left alone: the widget shows nowhere then, and adding one island
		// would enable it there.
		if (!widget.islands.isEmpty() && !widget.islands.contains(FishingHudLocation.GLACITE_MINESHAFTS)) {
			widget.islands.add(FishingHudLocation.GLACITE_MINESHAFTS);
			Rule dwarven = widget.rules.get(FishingHudLocation.DWARVEN_MINES.id);
			// A Mineshafts rule the user already has takes precedence over the copy.
			if (dwarven != null && !widget.rules.containsKey(FishingHudLocation.GLACITE_MINESHAFTS.id)) {
				// Copied field by field into a new Rule so the two islands never share one
				// instance, and editing one does not move the other.
				Rule mine = new Rule();
				mine.parent = dwarven.parent;
				mine.parentV = dwarven.parentV;
				mine.parentH = dwarven.parentH;
				mine.thisV = dwarven.thisV;
				mine.thisH = dwarven.thisH;
				mine.relativeX = dwarven.relativeX;
				mine.relativeY = dwarven.relativeY;
				widget.rules.put(FishingHudLocation.GLACITE_MINESHAFTS.id, mine);
			}
			var hud = SkyMeConfigManager.get().hud;
			// Keys use the positionKey format, widget id plus "@" plus island id.
			var dwarvenPosition = hud.get("commissions@" + FishingHudLocation.DWARVEN_MINES.id);
			String mineshaftKey = "commissions@" + FishingHudLocation.GLACITE_MINESHAFTS.id;
			if (dwarvenPosition != null && !hud.containsKey(mineshaftKey))
				hud.put(mineshaftKey, new SkyMeConfig.HudPosition(dwarvenPosition.x, dwarvenPosition.y, dwarvenPosition.scale));
		}
		// Also persists the flag when no island was added.
		SkyMeConfigManager.save();
	}

	/** Test hook: runs the one-time migration. */
	public static void placeCommissionsInMineshaftsForTesting() { placeCommissionsInMineshaftsOnce(); }

	private static void register(IslandWidget widget) {
		// Ids must be unique: a second widget with the same id replaces the first in the map.
		WIDGETS.put(widget.id, widget);
		HudManager.register(widget);
	}

	/** The widget system's persisted config node, {@code SkyMeConfig#islandHud}. */
	public static IslandHudConfig config() {
		return SkyMeConfigManager.get().islandHud;
	}

	@Nullable public static IslandWidget widget(String id) {
		return WIDGETS.get(id);
	}

	/** Every registered widget, in registration order. Unmodifiable. */
	public static List<IslandWidget> widgets() {
		// A snapshot, so later registrations do not appear in a list already returned.
		return List.copyOf(WIDGETS.values());
	}

	/**
	 * A tab-list update: route it to powder tracking and refresh the tab-backed widgets that are
	 * active here.
	 */
	static void onTabListUpdated() {
		PowderMiningTracker.onTabListUpdated();
		for (IslandWidget widget : WIDGETS.values()) {
			// Inactive tab widgets keep their last content until an update reaches them while
			// active.
			if (widget instanceof TabIslandWidget && widget.isActiveHere()) {
				widget.update();
			}
		}
	}

	/** Test hook: refresh every tab-backed widget, active or not. */
	public static void updateTabWidgetsForTesting() {
		for (IslandWidget widget : WIDGETS.values()) {
			if (widget instanceof TabIslandWidget) {
				widget.update();
			}
		}
	}

	/**
	 * An item-repo id's display item when the local item index knows it, else the caller's
	 * {@code fallback}.
	 */
	static ItemStack repoIcon(String repoId, java.util.function.Supplier<ItemStack> fallback) {
		ItemStack item = SkyblockItemIndex.icon(repoId);
		return item != null ? item : fallback.get();
	}

	/** A repo-backed icon, or {@code null} when the id is empty or unknown. */
	@Nullable static ItemStack repoIconOrNull(String repoId) {
		// An empty id returns null without consulting the index.
		return repoId.isEmpty() ? null : SkyblockItemIndex.icon(repoId);
	}

	/** Player-head icon for gemstone rows, built once and shared. */
	static ItemStack gemstoneSkull() {
		// Built lazily on first use. nameUUIDFromBytes is deterministic, so the profile UUID is
		// the same for this texture on every run.
		if (gemstoneSkull == null) {
			ItemStack skull = new ItemStack(Items.PLAYER_HEAD);
			skull.set(DataComponents.PROFILE, ResolvableProfile.createResolved(new GameProfile(
					UUID.nameUUIDFromBytes(GEMSTONE_TEXTURE.getBytes(StandardCharsets.UTF_8)), "a",
					ItemUtils.propertyMapWithTexture(GEMSTONE_TEXTURE))));
			gemstoneSkull = skull;
		}
		return gemstoneSkull;
	}
}
