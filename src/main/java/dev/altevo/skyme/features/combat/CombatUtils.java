/*
 * Static helpers for the combat features: area checks that pair Combat.active() with the SkyBlock
 * mode id, duration formatting, distance-scaled world text, line-of-sight tests, and item names
 * and prices. Every price or name lookup first runs its id through priceId, so repoItemName, icon,
 * price and npcPrice all use the same normalised key. internalNameFromItemName works the other
 * way, turning a display name back into such an id. The class holds no mutable state, only
 * compiled patterns and constants.
 */
package dev.altevo.skyme.features.combat;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.Locale;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class CombatUtils {
	/**
	 * Matches ids like "NAME;3"; the name group takes everything before a semicolon that is
	 * followed only by digits to the end.
	 */
	private static final Pattern NEU_LEVELLED = Pattern.compile("(?<name>.+);(?<level>\\d+)");
	/**
	 * Indexed by a single-digit level in priceId, so level 0 is COMMON and 5 is MYTHIC; levels 6
	 * to 9 get no pet lookup.
	 */
	private static final String[] PET_TIERS = {"COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC"};

	/**
	 * The name group may contain spaces, so the roman numeral is the last word after the final
	 * space.
	 */
	private static final Pattern BOOK_NAME = Pattern.compile("(?<name>[A-Za-z' -]+) (?<level>[IVXLC]+)");
	public static final String SKYBLOCK_COIN = "SKYBLOCK_COIN";
	/**
	 * A sentinel time that lies before any real timestamp; a quarter of Long.MIN_VALUE leaves room
	 * to add or subtract millisecond offsets without overflow.
	 */
	public static final long FAR_PAST = Long.MIN_VALUE / 4;


	private CombatUtils() {
	}

	// ------------------------------------------------------------ location
	public static boolean inSpidersDen() {
		// Each area check needs Combat.active() first, then an exact match of the mode id.
		return Combat.active() && SkyblockState.mode().equals("combat_1");
	}

	public static boolean inTheEnd() {
		return Combat.active() && SkyblockState.mode().equals("combat_3");
	}

	public static boolean inDwarvenMines() {
		return Combat.active() && SkyblockState.mode().equals("mining_3");
	}

	public static boolean inMineshaft() {
		return Combat.active() && SkyblockState.mode().equals("mineshaft");
	}

	public static boolean inRift() {
		return Combat.active() && SkyblockState.mode().equals("rift");
	}

	public static boolean inWinter() {
		return Combat.active() && SkyblockState.mode().equals("winter");
	}

	// ------------------------------------------------------------ formatting
	/**
	 * Millis -> "4m 27s", listing every non-zero unit; with remainder the last unit
	 * (seconds) also gets a tenths digit.
	 */
	public static String formatDuration(long millis, boolean remainder) {
		// Any negative duration prints "Soon" rather than a signed value.
		if (millis < 0) {
			return "Soon";
		}
		long e = millis;
		// Unit sizes run from 365-day years down to seconds. Each pass keeps the remainder, so
		// after the loop e holds the leftover milliseconds below one second.
		long[] units = {31_536_000_000L, 86_400_000L, 3_600_000L, 60_000L, 1000L};
		String[] names = {"y", "d", "h", "m", "s"};
		int[] value = new int[units.length];
		for (int i = 0; i < units.length; i++) {
			value[i] = (int) (e / units[i]);
			e = e % units[i];
		}
		// Under one second every unit is zero, so only tenths are shown: 730 ms gives "0.7s".
		if (millis < 1000L) {
			return "0." + e / 100 + "s";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < value.length; i++) {
			// Zero units are skipped, so 3,601,000 ms gives "1h 1s".
			if (value[i] == 0) {
				continue;
			}
			String s = MiscText.addSeparators(value[i]);
			// Tenths attach only to a non-zero seconds entry: 267,400 ms with remainder gives "4m
			// 27.4s", while 60,500 ms gives just "1m".
			if (i == value.length - 1 && remainder) {
				s = s + "." + (e / 100);
			}
			builder.append(s).append(names[i]).append(' ');
		}
		return builder.toString().trim();
	}

	public static String formatDuration(long millis) {
		// Remainder is true only below one second, where the early return already adds tenths.
		// Durations of a second or more therefore print whole seconds.
		return formatDuration(millis, millis < 1000L);
	}

	/**
	 * In-world text scaled with distance. The distance is raised to at least scaleNumber
	 * (nothing is drawn closer than 4.5 blocks) and capped at 50 blocks for scaling; the
	 * text position is pulled towards the camera by the same factor.
	 */
	public static void drawDynamicText(WorldRender render, Vec3 position, String text, double scaleMultiplier, float r, boolean shouldEndBatch) {
		drawDynamicText(render, position, Component.literal(text), scaleMultiplier, r, shouldEndBatch);
	}

	public static void drawDynamicText(WorldRender render, Vec3 position, Component text, double scaleMultiplier, float r, boolean shouldEndBatch) {
		// A scaleNumber of 5 makes 5 blocks the minimum distance used for scaling.
		drawDynamicText(render, position, text, scaleMultiplier, r, shouldEndBatch, 5);
	}

	public static void drawDynamicText(WorldRender render, Vec3 position, Component text, double scaleMultiplier, float r, boolean shouldEndBatch, double scaleNumber) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null) {
			return;
		}
		Vec3 camera = WorldRender.camera().position();
		final double height = camera.y + client.player.getEyeHeight(client.player.getPose());
		// Flooring the distance at scaleNumber means that, with the default 5, the 4.5-block check
		// below never fires. It matters only for smaller scaleNumber values.
		double distance = Math.max(Math.sqrt(
				(position.x - camera.x) * (position.x - camera.x)
						+ (position.y - height) * (position.y - height)
						+ (position.z - camera.z) * (position.z - camera.z)), scaleNumber);
		if (distance < 4.5) {
			return;
		}
		// scale = distance/k where k is a constant
		double clamped = Math.min(distance, 50d);
		// At 24 blocks the size factor is 2 × scaleMultiplier. Beyond 50 blocks it stays at 50/12
		// × scaleMultiplier.
		double sizeFactor = clamped / 12 * scaleMultiplier;

		// The pull factor is 1 within 50 blocks. At 100 blocks it is 2, so the text is drawn
		// halfway to the camera at the 50-block size, keeping its on-screen size as at 50 blocks.
		double pullFactor = distance / clamped;
		// The 0.5 offsets centre the text on the block in x and z. The y position is raised by
		// distance/15 blocks (20·d/300), so farther text sits higher.
		double x = camera.x + (position.x + 0.5f - camera.x) / pullFactor;
		double y = height + (position.y + 20f * distance / 300d - height) / pullFactor;
		double z = camera.z + (position.z + 0.5f - camera.z) / pullFactor;
		render.submitText(text, new Vec3(x, y, z), (float) (sizeFactor * 2f), r, shouldEndBatch);
	}

	public static void drawDynamicText(WorldRender render, Vec3 position, String text, double scaleFactor) {
		drawDynamicText(render, position, text, scaleFactor, 0, true);
	}

	/**
	 * Raycast from the eyes to a point on the entity; true when nothing solid is in
	 * between and the entity is closer than the given distance.
	 */
	public static boolean canBeSeen(Entity entity, double distance) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.level == null || !entity.isAlive()) {
			return false;
		}
		Vec3 eyes = client.player.getEyePosition();
		// Aims half a block above the entity's feet.
		Vec3 target = entity.position().add(0, 0.5, 0);
		if (eyes.distanceTo(target) >= distance) {
			return false;
		}
		BlockHitResult hit = client.level.clip(
				new ClipContext(eyes, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
		return hit.getType() == HitResult.Type.MISS;
	}

	public static String cleanName(Entity entity) {
		return MiscText.removeColor(entity.getName().getString());
	}

	// ------------------------------------------------------------ repo-backed prices
	/**
	 * Normalises an "X;n" id to the price-table form: attribute shards map to their
	 * bazaar product, runes to X_n, everything else to ENCHANTMENT_X_n (or to the
	 * LVL_1_<TIER>_X pet when only that pet has a lowest-BIN price).
	 */
	public static String priceId(String id) {
		// Ids that are not of the form "NAME;n" are returned unchanged.
		Matcher m = NEU_LEVELLED.matcher(id);
		if (!m.matches()) {
			return id;
		}
		if (id.startsWith("ATTRIBUTE_SHARD_")) {
			// A shard keeps its raw id when the repo has no bazaar product for it.
			String product = MiscRepo.shardBazaarProductId(id);
			return product != null ? product : id;
		}
		String name = m.group("name");
		String level = m.group("level");
		if (name.endsWith("_RUNE")) {
			return name + "_" + level;
		}
		String enchant = "ENCHANTMENT_" + name + "_" + level;
		// Only a one-digit level can name a pet tier: "BAT;3" gives tier 3, EPIC, and the
		// candidate LVL_1_EPIC_BAT, while "X;10" gives -1 and skips the pet check.
		int tier = level.length() == 1 ? level.charAt(0) - '0' : -1;
		if (tier >= 0 && tier < PET_TIERS.length) {
			String pet = "LVL_1_" + PET_TIERS[tier] + "_" + name;
			// The pet is chosen only if it has a lowest-BIN price and the enchantment id has
			// neither a bazaar nor a BIN price. This way a real enchantment keeps its enchantment
			// form.
			if (PriceService.lowestBin(pet).isPresent()
					&& PriceService.bazaar(enchant) == null
					&& PriceService.lowestBin(enchant).isEmpty()) {
				return pet;
			}
		}
		return enchant;
	}

	public static String repoItemName(String id) {
		if (id.equals(SKYBLOCK_COIN)) {
			return "§6Coins";
		}
		String priceId = priceId(id);
		if (priceId.startsWith("ENCHANTMENT_")) {
			return "§9" + SkyblockItemIndex.fallbackName(priceId);
		}
		if (priceId.startsWith("LVL_1_")) {
			// A limit of 4 keeps underscores in the pet name: LVL_1_EPIC_BAT gives parts[2] =
			// "EPIC" for the rarity colour.
			String[] parts = priceId.split("_", 4);
			return MiscItems.rarityColor(parts[2]) + SkyblockItemIndex.fallbackName(priceId);
		}
		ItemStack icon = SkyblockItemIndex.icon(priceId);
		if (icon != null && !icon.isEmpty()) {
			return MiscText.formatted(icon.getHoverName(), true, false);
		}
		String name = SkyblockItemIndex.nameOf(priceId);
		// Falls back to the index's generated name, in white, when no display name is known.
		return "§f" + (name != null ? name : SkyblockItemIndex.fallbackName(priceId));
	}

	public static ItemStack icon(String id) {
		ItemStack icon = SkyblockItemIndex.icon(priceId(id));
		return icon != null ? icon : ItemStack.EMPTY;
	}

	public static double price(String id, CombatConfig.PriceSource source) {
		String priceId = priceId(id);
		// With NPC_SELL the market is skipped. Otherwise the order is the bazaar price for the
		// chosen side, then lowest BIN, then the NPC price, and finally 0 when nothing is known.
		if (source != CombatConfig.PriceSource.NPC_SELL) {
			PriceService.BazaarProduct bazaar = PriceService.bazaar(priceId);
			if (bazaar != null) {
				OptionalDouble value = source == CombatConfig.PriceSource.BAZAAR_INSTANT_BUY
						? bazaar.buyPrice() : bazaar.sellPrice();
				if (value.isPresent()) {
					return value.getAsDouble();
				}
			}
			OptionalDouble bin = PriceService.lowestBin(priceId);
			if (bin.isPresent()) {
				return bin.getAsDouble();
			}
		}
		OptionalDouble npc = PriceService.npcPrice(priceId);
		return npc.isPresent() ? npc.getAsDouble() : 0d;
	}

	public static double npcPrice(String id) {
		OptionalDouble npc = PriceService.npcPrice(priceId(id));
		return npc.isPresent() ? npc.getAsDouble() : 0d;
	}

	public static String formatCoin(double value, boolean grey) {
		// Grey overrides the sign colour. Otherwise negative values are red and all others gold.
		return (grey ? "§7" : value < 0 ? "§c" : "§6") + MiscText.shortFormat(value);
	}

	public static String priceName(String id, long amount, double unitPrice) {
		// The total is unit price × amount. For 3 items at 100 this gives a grey "3x " prefix, the
		// item name, then the short form of 300 in brackets; an amount of 1 omits the prefix.
		double price = unitPrice * amount;
		if (id.equals(SKYBLOCK_COIN)) {
			return formatCoin(price, false) + " coins";
		}
		return (amount == 1 ? "" : "§8" + MiscText.addSeparators(amount) + "x ")
				+ "§r" + repoItemName(id) + " §7(" + formatCoin(price, false) + "§7)";
	}

	/**
	 * Resolves a (possibly coloured) item name to an internal id: a direct item-name
	 * lookup first, then an enchanted-book style name ("Perfect VI" becomes PERFECT;6).
	 * Returns null for names that match neither.
	 */
	public static @Nullable String internalNameFromItemName(String displayName) {
		String plain = MiscText.removeColor(displayName).trim();
		// A name that is blank once colour codes are removed resolves to null.
		if (plain.isEmpty()) {
			return null;
		}
		String id = SkyblockItemIndex.idOf(plain);
		if (id != null) {
			return id;
		}
		Matcher book = BOOK_NAME.matcher(plain);
		if (book.matches()) {
			int level = MiscText.romanToDecimal(book.group("level"));
			// A numeral that romanToDecimal does not turn into a positive number yields null.
			if (level > 0) {
				// For example, "Ultimate Wise V" becomes ULTIMATE_WISE;5, and hyphens also become
				// underscores.
				return book.group("name").toUpperCase(Locale.ROOT).replace(' ', '_')
						.replace("'", "").replace('-', '_') + ";" + level;
			}
		}
		return null;
	}
}
