package dev.altevo.skyme.features.combat;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jspecify.annotations.Nullable;

/**
 * HUD of active deployables: flux power orbs (radiant, mana flux, overflux,
 * plasmaflux), mining lanterns, black hole and umberella. Entities are matched by their
 * armor-stand custom name, which carries the remaining time.
 */
public final class DeployableDisplay {
	public static final String HUD_ID = "combat_deployable";

	/**
	 * Holds enum constants, so at most one entity per deployable kind is tracked. A constant
	 * already listed always matches its own position in the duplicate check below, so it is never
	 * added twice.
	 */
	private static final List<Deployable> KNOWN_DEPLOYABLES = new ArrayList<>();
	private static List<CombatHud.Line> display = List.of();
	private static @Nullable ClientLevel lastLevel;
	/**
	 * Counts only ticks where the feature is active; the display is rebuilt every 10 of them.
	 */
	private static int ticks = 0;
	static CombatHud hud;

	// ------------------------------------------------------------ removed-deployable alert
	// Repeated alerts for the same name are suppressed within this window.
	private static final long ALERT_DEBOUNCE_MILLIS = 3000;
	private static List<Deployable> listed = List.of();
	private static String lastAlertName = "";
	private static long lastAlertAt = 0;
	// Item name and time of the most recent item use, for ownership attribution.
	private static String lastUseName = "";
	private static long lastUseAt = 0;
	// A placement counts as own when the matching item was used at most this long
	// before the custom name update, within this distance of the player.
	static final long OWN_PLACE_MILLIS = 3000;
	static final double OWN_PLACE_DISTANCE = 8.0;

	private DeployableDisplay() {
	}

	public static void init() {
		hud = new CombatHud(HUD_ID, "skyme.combat.hud.deployable",
				() -> display,
				() -> List.of(CombatHud.Line.of(Deployable.PLASMAFLUX + " §e2m 41s"), CombatHud.Line.of(Deployable.UMBERELLA + " §e4m 58s")),
				() -> config().enabled, () -> Combat.active() && config().enabled,
				false, false, 1.0f, 10, 130);

		ClientTickEvents.END_CLIENT_TICK.register(client -> Combat.safe("deployable display", () -> onTick(client)));
		ClientReceiveMessageEvents.GAME.register((text, overlay) -> {
			if (!overlay) {
				Combat.safe("deployable removed alert", () -> onChat(text.getString()));
			}
		});
		// Both item use and block use record the held item for ownership attribution.
		UseItemCallback.EVENT.register((player, level, hand) -> {
			if (level.isClientSide()) {
				rememberUse(player.getItemInHand(hand).getHoverName().getString());
			}
			// PASS leaves the use to proceed normally; the callbacks only record.
			return InteractionResult.PASS;
		});
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (level.isClientSide()) {
				rememberUse(player.getItemInHand(hand).getHoverName().getString());
			}
			return InteractionResult.PASS;
		});
	}

	private static void rememberUse(String itemName) {
		// stripFormatting may return null, which is stored as an empty name.
		String clean = net.minecraft.ChatFormatting.stripFormatting(itemName);
		lastUseName = clean == null ? "" : clean;
		lastUseAt = System.currentTimeMillis();
	}

	/**
	 * True when the named item was used within the attribution window before the
	 * placement and the deployable is close enough to the player.
	 */
	static boolean ownPlacement(String lastUseName, long lastUseAt, long now,
								String itemName, double playerDistance) {
		long sinceUse = now - lastUseAt;
		// A use timestamp later than now is rejected. contains lets extra text around the item
		// name still match. Example: used at 1000, named at 3500 gives 2500 ms, which counts as
		// own when within 8 blocks.
		return sinceUse >= 0 && sinceUse <= OWN_PLACE_MILLIS
				&& lastUseName.contains(itemName) && playerDistance <= OWN_PLACE_DISTANCE;
	}

	/**
	 * Unit-test hook for the ownership rule.
	 */
	public static boolean ownPlacementForTesting(String lastUseName, long lastUseAt,
												 long now, String itemName, double playerDistance) {
		return ownPlacement(lastUseName, lastUseAt, now, itemName, playerDistance);
	}

	/**
	 * Shows a title when the chat reports that a previous deployable was removed.
	 */
	static void onChat(String message) {
		if (!Combat.active() || !config().removedAlert) {
			return;
		}
		String clean = ChatFormatting.stripFormatting(message);
		Matcher match = PREVIOUS_REMOVED.matcher(clean == null ? "" : clean.strip());
		if (match.matches()) {
			alertRemoved(match.group("name"), ChatFormatting.LIGHT_PURPLE);
		}
	}

	static void alertRemoved(String orbName, ChatFormatting color) {
		long now = System.currentTimeMillis();
		// A different name, or the same name after 3 s, resets the window and alerts.
		if (orbName.equals(lastAlertName) && now - lastAlertAt < ALERT_DEBOUNCE_MILLIS) {
			return;
		}
		lastAlertName = orbName;
		lastAlertAt = now;
		SkyMeSounds.play(SkyMeSound.DEPLOYABLE_REMOVED, () ->
				TitleContainer.addTitleAndPlaySound(
					new Title(Component.translatable("skyme.combat.deployable.removed", Component.literal(orbName).withStyle(color))
							.withStyle(ChatFormatting.YELLOW)), 40));
	}

	/**
	 * Shows a title when an own deployable is gone.
	 */
	static void alertDespawned(String orbName, ChatFormatting color) {
		long now = System.currentTimeMillis();
		if (orbName.equals(lastAlertName) && now - lastAlertAt < ALERT_DEBOUNCE_MILLIS) {
			return;
		}
		lastAlertName = orbName;
		lastAlertAt = now;
		SkyMeSounds.play(SkyMeSound.DEPLOYABLE_REMOVED, () ->
				TitleContainer.addTitleAndPlaySound(
					new Title(Component.translatable("skyme.combat.deployable.despawned", Component.literal(orbName).withStyle(color))
							.withStyle(ChatFormatting.YELLOW)), 40));
	}

	/**
	 * Chat line naming a previous deployable that was removed.
	 */
	static final Pattern PREVIOUS_REMOVED = Pattern.compile("^Your previous (?<name>.+) was removed!$");

	public static @Nullable String alertNameForTesting(String message) {
		Matcher match = PREVIOUS_REMOVED.matcher(message);
		return match.matches() ? match.group("name") : null;
	}

	private static CombatConfig.Deployable config() {
		return Combat.config().deployable;
	}

	/**
	 * Matches an armor stand's custom name against every deployable and tracks the ones
	 * in range, updating their expiry time from the remaining seconds in the name.
	 */
	public static void onCustomNameUpdate(ArmorStand entity) {
		if (!Combat.active() || !config().enabled) {
			return;
		}
		String entityName = CombatUtils.cleanName(entity);
		for (Deployable deployable : Deployable.values()) {
			Matcher match = deployable.pattern.matcher(entityName);
			if (!match.matches() || !deployable.isInRange(entity)) {
				continue;
			}
			// This is the expiry time, not the placement time, e.g. "Overflux 58s" gives now + 58
			// 000 ms.
			long placed = System.currentTimeMillis() + MiscText.formatInt(match.group("time")) * 1000L;
			// An active deployable with a later expiry is kept; a stand of the same kind with less
			// time left does not replace it. Equal expiry times do replace it.
			if (deployable.expiryTime > placed && deployable.isActive()) {
				continue;
			}
			// Ownership is decided only when the tracked entity changes, so later name updates of
			// the same stand keep the flag. Without a player the distance is maximal, so it never
			// counts as own.
			if (deployable.entity != entity) {
				Minecraft client = Minecraft.getInstance();
				double distance = client.player == null
						? Double.MAX_VALUE : entity.position().distanceTo(client.player.position());
				deployable.own = ownPlacement(lastUseName, lastUseAt, System.currentTimeMillis(),
						deployable.itemName(), distance);
			}
			deployable.entity = entity;
			deployable.expiryTime = placed;
			// Deployables carry no id, so one whose entity stands at the same x/z as a
			// known one is not added again.
			boolean duplicate = false;
			for (DeployableDisplay.Deployable known : KNOWN_DEPLOYABLES) {
				LivingEntity armorStand = known.entity;
				if (armorStand == null) {
					continue;
				}
				if (armorStand.getX() == entity.getX()
						&& armorStand.getZ() == entity.getZ()
				) {
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				KNOWN_DEPLOYABLES.add(deployable);
			}
		}
	}

	private static void onTick(Minecraft client) {
		// A world change clears all tracking even while the feature is inactive, so no entity from
		// the old world survives.
		if (client.level != lastLevel) {
			lastLevel = client.level;
			KNOWN_DEPLOYABLES.clear();
			for (Deployable deployable : Deployable.values()) {
				deployable.reset();
			}
			display = List.of();
		}
		if (!Combat.active() || !config().enabled) {
			return;
		}
		if (++ticks % 10 != 0) {
			return;
		}
		buildDisplay();
	}

	private static void buildDisplay() {
		// Before the known-deployables prune below drops them: an own deployable listed
		// last time that is no longer active and whose time is (about) up triggers the
		// despawn alert.
		if (config().removedAlert) {
			long now = System.currentTimeMillis();
			for (Deployable d : listed) {
				if (d.own && !d.isActive()
						&& d.expiryTime != CombatUtils.FAR_PAST && d.expiryTime <= now + 1000) {
					alertDespawned(d.itemName(), d.color());
				}
			}
		}

		// Pruning runs before the reset so the list never keeps a constant whose state has just
		// been cleared.
		KNOWN_DEPLOYABLES.removeIf(deployable -> !deployable.isActive());
		for (Deployable deployable : Deployable.values()) {
			if (!deployable.isActive()) {
				deployable.reset();
			}
		}
		List<CombatHud.Line> lines = new ArrayList<>();
		List<Deployable> shown = new ArrayList<>();
		for (Deployable deployable : KNOWN_DEPLOYABLES) {
			if (!config().displayTypes.contains(deployable.type)) {
				continue;
			}
			if (config().highestTierOnly
					&& KNOWN_DEPLOYABLES.stream().anyMatch(deployable2 -> deployable2.type == deployable.type && deployable2.tier > deployable.tier)) {
				continue;
			}
			long remaining = deployable.expiryTime - System.currentTimeMillis();
			lines.add(CombatHud.Line.of(deployable + " §e" + CombatUtils.formatDuration(remaining)));
			shown.add(deployable);
		}
		display = lines;
		listed = shown;
	}

	public enum Deployable {
		RADIANT("Radiant", "§aRadiant", 18, CombatConfig.DeployableType.FLUX, 1, false),
		MANA_FLUX("Mana Flux", "§9Mana Flux", 18, CombatConfig.DeployableType.FLUX, 2, false),
		OVERFLUX("Overflux", "§5Overflux", 18, CombatConfig.DeployableType.FLUX, 3, false),
		PLASMAFLUX("Plasmaflux", "§d§lPlasmaflux", 20, CombatConfig.DeployableType.FLUX, 4, false),
		DWARVEN_LANTERN("Dwarven Lantern", "§fDwarven Lantern", 30, CombatConfig.DeployableType.LANTERN, 1, false),
		MITHRIL_LANTERN("Mithril Lantern", "§aMithril Lantern", 30, CombatConfig.DeployableType.LANTERN, 2, false),
		TITANIUM_LANTERN("Titanium Lantern", "§9Titanium Lantern", 30, CombatConfig.DeployableType.LANTERN, 3, false),
		GLACITE_LANTERN("Glacite Lantern", "§5Glacite Lantern", 30, CombatConfig.DeployableType.LANTERN, 4, true),
		WILL_O_WISP("Will-o'-wisp", "§6§lWill-o'-wisp", 30, CombatConfig.DeployableType.LANTERN, 5, true),
		BLACK_HOLE("Black Hole", "§5Black Hole", 20, CombatConfig.DeployableType.BLACK_HOLE, 0, false),
		UMBERELLA("Umberella", "§9Umberella", 30, CombatConfig.DeployableType.UMBERELLA, 0, false),
		;
		final Pattern pattern;
		final String deployableName;
		final String displayName;
		final int range;
		final CombatConfig.DeployableType type;
		final int tier;
		final boolean fullShaft;
		@Nullable
		LivingEntity entity = null;
		long expiryTime = CombatUtils.FAR_PAST;
		boolean own = false;

		Deployable(String deployableName, String displayName, int range, CombatConfig.DeployableType type, int tier, boolean fullShaft) {
			// The whole custom name must match, e.g. "Plasmaflux 120s".
			this.pattern = Pattern.compile(Pattern.quote(deployableName) + " (?<time>\\d+)s");
			this.deployableName = deployableName;
			this.displayName = displayName;
			this.range = range;
			this.type = type;
			this.tier = tier;
			this.fullShaft = fullShaft;
		}

		boolean isInRange(LivingEntity entity) {
			Minecraft client = Minecraft.getInstance();
			// The distance must be strictly below range. The full-shaft buff in a mineshaft skips
			// the distance check and the player check.
			return hasShaftBuff() || (client.player != null && this.range > entity.position().distanceTo(client.player.position()));
		}

		boolean isInRange() {
			if (hasShaftBuff()) {
				return true;
			}
			LivingEntity current = entity;
			return current != null && isInRange(current);
		}

		boolean hasShaftBuff() {
			return this.fullShaft && CombatUtils.inMineshaft();
		}

		boolean isActive() {
			LivingEntity current = entity;
			// Active means the expiry time has not passed, the deployable is in range, and its
			// entity is alive; the shaft buff replaces the entity requirement.
			return expiryTime >= System.currentTimeMillis() && isInRange()
					&& ((current != null && current.isAlive()) || hasShaftBuff());
		}

		void reset() {
			entity = null;
			expiryTime = CombatUtils.FAR_PAST;
			own = false;
		}

		@Override
		public String toString() {
			return displayName;
		}

		/**
		 * Item name used for ownership attribution: flux orbs are named
		 * "<name> Power Orb", all others exactly as the deployable name.
		 */
		String itemName() {
			return this.type == CombatConfig.DeployableType.FLUX ? deployableName + " Power Orb" : deployableName;
		}

		/**
		 * Color for the alerts, taken from the legacy § code that opens displayName;
		 * white when that code is not a colour.
		 */
		ChatFormatting color() {
			// charAt(1) is the code after the leading '§', e.g. 'd' for "§d§lPlasmaflux". Format
			// codes like bold have no TextColor and fall back to white.
			ChatFormatting legacyColor = displayName.length() >= 2 ? ChatFormatting.getByCode(displayName.charAt(1)) : null;
			return (legacyColor != null && TextColor.fromLegacyFormat(legacyColor) != null) ? legacyColor : ChatFormatting.WHITE;
		}
	}
}
