package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.features.combat.mobs.SkyblockMobs;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.dungeons.glow.MobGlow;
import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.islandhud.CommissionsWidget;
import dev.altevo.skyme.util.TabListText;

import it.unimi.dsi.fastutil.ints.Int2BooleanMap;
import it.unimi.dsi.fastutil.ints.Int2BooleanOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/// Glows mobs that the active commissions need killed, driven by the commissions section of the
/// tab-list. Each commission name maps to a kill-target keyword; any matching mob gets the glow
/// for as long as the commission is live.
///
/// An unrecognised commission simply contributes no glow rather than guessing. The matching caches
/// per entity (cleared every 20 ticks) so the glow is cheap with many mobs on screen.
public final class CommissionKillGlow extends MobGlowAdder {
	/// Dark orange glow colour.
	public static final int COLOUR = 0xFF8C00;

	/// Target keyword matching every mob.
	public static final String ANY_MOB = "";

	/// The current kill-target keywords, recomputed from the tab-list by {@link #refresh()}.
	private static List<String> targets = List.of();

	/// Per-entity "is a commission target" cache keyed by entity id; cleared whenever `targets`
	/// changes so a target's glow flips on the very next colour query.
	private static final Int2BooleanMap CACHE = new Int2BooleanOpenHashMap();
	/**
	 * Client-tick counter shared by both cadences: refresh runs every 10 ticks, and the cache is
	 * also wiped on every second refresh (ticks a multiple of 20).
	 */
	private static int ticks = 0;

	/// The live instance, published so tests can drive a refresh and read back the computed colour.
	private static @Nullable CommissionKillGlow instance;

	private CommissionKillGlow() {}

	public static void init() {
		instance = new CommissionKillGlow();
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Refreshing every 10 ticks keeps tab-list parsing off the per-tick path. Targets can
			// therefore lag the tab-list by up to half a second.
			if (++ticks % 10 == 0) {
				refresh();
			}
		});
	}

	private static boolean inMiningIsland() {
		return MiningUtil.isInDwarvenMines() || MiningUtil.isInCrystalHollows();
	}

	/// Parses the commissions tab-list (shared with the Island HUD) and recomputes the kill-target
	/// set. Clears the colour cache on any change so highlights update promptly.
	static void refresh() {
		List<String> next = config() && inMiningIsland() ? targetsOf(tabCommissions()) : List.of();
		// The periodic clear matters because misses are cached too. A mob whose label was not yet
		// readable is cached as false and is only re-checked once the cache is wiped.
		if (!next.equals(targets) || ticks % 20 == 0) {
			CACHE.clear();
		}
		targets = next;
	}

	private static boolean config() {
		return MiningUtil.config().commissions.glowKillTargets;
	}

	/// Reads the "Commissions" tab-list section into {name, progress} pairs, reusing the Island HUD's
	/// line pattern. Returns an empty list when the section is absent.
	public static List<String[]> tabCommissions() {
		List<String[]> result = new ArrayList<>();
		int state = 0;
		for (PlayerInfo entry : DungeonsTabList.getPlayerList()) {
			String text = TabListText.text(entry);
			if (text == null) {
				continue;
			}
			if (state == 0) {
				if (text.startsWith("Commissions")) {
					state = 1;
				}
				continue;
			}
			if (!text.startsWith(" ")) {
				break;
			}
			String content = text.substring(1);
			Matcher m = CommissionsWidget.COMM_PATTERN.matcher(content);
			if (m.matches()) {
				result.add(new String[] {m.group("name"), m.group("progress")});
			}
		}
		return result;
	}

	/// Maps the commission list to deduplicated, lowercased kill-target keywords, skipping completed
	/// commissions and ones with no known mob mapping. Pure for testing.
	static List<String> targetsOf(List<String[]> commissions) {
		List<String> result = new ArrayList<>();
		for (String[] commission : commissions) {
			// Completed commissions show "DONE" as their progress and need no more kills.
			if ("DONE".equals(commission[1])) {
				continue;
			}
			String target = killTarget(commission[0]);
			if (target != null && !result.contains(target)) {
				result.add(target);
			}
		}
		return result;
	}

	/// Maps one commission name ({@code * Slayer} or {@code * Puncher}) to a lowercased kill-target
	/// keyword, or {@code null} when the name has no such suffix or an empty mob part. {@code ""}
	/// means "any mob". Pure for testing.
	public static @Nullable String killTarget(String commissionName) {
		String raw = ChatFormatting.stripFormatting(commissionName).strip();
		// These two commissions count kills from any mob, so they map to the wildcard.
		if (raw.equals("Maniac Slayer") || raw.equals("Mines Slayer")) {
			return ANY_MOB;
		}
		String base;
		if (raw.endsWith(" Slayer")) {
			base = raw.substring(0, raw.length() - " Slayer".length());
		} else if (raw.endsWith(" Puncher")) {
			base = raw.substring(0, raw.length() - " Puncher".length());
		} else {
			return null;
		}
		// Labels and commission names differ for these, e.g. "Goblin Raid Slayer" → "goblin",
		// "Team Treasurite Member Slayer" → "team treasurite".
		String target = switch (base) {
			case "Team Treasurite Member" -> "Team Treasurite";
			case "Goblin Raid" -> "Goblin";
			default -> base;
		};
		// A blank mob part must not fall through as "", which would act as the any-mob wildcard.
		return target.isBlank() ? null : target.toLowerCase(Locale.ROOT);
	}

	/// The hovering name label's text in the mob's armour stand, or {@code null} when the mob has
	/// no label.
	static @Nullable String mobName(Entity mob) {
		String label = ChatFormatting.stripFormatting(MobGlow.getArmorStandName(mob));
		if (label == null || label.isBlank()) {
			return null;
		}
		// find rather than matches, so the name can sit inside a longer label.
		Matcher m = SkyblockMobs.MOB_NAME_FILTER.matcher(label.strip());
		if (!m.find()) {
			return null;
		}
		String name = m.group("name").strip();
		return name.isEmpty() ? null : name;
	}

	/// Whether {@code mobName} (e.g. {@code Treasure Hoarder}) gains kills toward a commission whose
	/// target keyword is {@code target} (e.g. {@code Treasure Hoarder Puncher} → {@code treasure
	/// hoarder}): case-insensitive contains, or any mob for the {@link #ANY_MOB} wildcard.
	static boolean matches(List<String> targets, String mobName) {
		// Only the mob name is lowercased; targets are already lowercase from killTarget.
		String lower = mobName.toLowerCase(Locale.ROOT);
		for (String target : targets) {
			if (target.equals(ANY_MOB) || lower.contains(target)) {
				return true;
			}
		}
		return false;
	}

	/// SkyBlock mobs are living entities: non-player living entities plus player-model NPCs
	/// (non-version-4 UUIDs). Excludes armour stands, the local player, and version-4 (real)
	/// player UUIDs.
	private static boolean isMob(Entity entity) {
		if (!(entity instanceof LivingEntity) || entity instanceof ArmorStand || entity instanceof LocalPlayer) {
			return false;
		}
		// Real players carry version-4 UUIDs. Player-model NPCs use other versions and still count
		// as mobs.
		if (entity instanceof Player && entity.getUUID().version() == 4) {
			return false;
		}
		return true;
	}

	@Override
	public int computeColour(Entity entity) {
		// Non-mobs return before the cache, so they never take up cache entries.
		if (targets.isEmpty() || !isMob(entity)) {
			return 0;
		}
		int id = entity.getId();
		// containsKey is needed because get returns the map's default (false) for absent ids,
		// which would hide the need to compute.
		if (CACHE.containsKey(id)) {
			return CACHE.get(id) ? COLOUR : 0;
		}
		String name = mobName(entity);
		boolean isTarget = name != null && matches(targets, name);
		CACHE.put(id, isTarget);
		return isTarget ? COLOUR : 0;
	}

	@Override
	public boolean isEnabled() {
		// Config and island are re-checked here because targets can be up to 10 ticks stale.
		return !targets.isEmpty() && config() && inMiningIsland();
	}

	/// Test hook: drives a full refresh, then returns the kill-glow colour for an entity, with the
	/// cache cleared before and after the refresh so no state leaks across tests.
	public static int colourForTesting(Entity entity) {
		CACHE.clear();
		refresh();
		CACHE.clear();
		if (instance == null || !instance.isEnabled()) {
			return 0;
		}
		return instance.computeColour(entity);
	}

	/// Test hook: exposes the kill-target keywords the last refresh computed.
	public static List<String> targetsForTesting() {
		return targets;
	}
}
