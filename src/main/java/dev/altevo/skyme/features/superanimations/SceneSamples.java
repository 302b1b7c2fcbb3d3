package dev.altevo.skyme.features.superanimations;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class SceneSamples {

	private SceneSamples() {}

	/** Fixed example prices, used when neither the caller nor the API supplies one. */
	private static double examplePrice(String id) {
		// Zero means no example price. Ids are matched exactly, including the ";" suffixes.
		return switch (id) {
			case "MINOS_RELIC" -> 4_200_000;
			case "DYE_MYTHOLOGICAL" -> 120_000_000;
			case "SHIMMERING_WOOL" -> 18_900_000;
			case "TIKI_MASK" -> 41_000_000;
			case "TITANOBOA_SHED" -> 9_500_000;
			case "MEGALODON;4" -> 23_000_000;
			case "GREAT_WHITE_SHARK_TOOTH" -> 1_400_000;
			case "GRIFFIN_FEATHER" -> 9_000;
			case "DYE_AQUAMARINE" -> 140_000_000;
			case "ULTIMATE_CHIMERA;1", "ENCHANTMENT_ULTIMATE_CHIMERA_1" -> 17_700_000;
			default -> 0;
		};
	}

	// Shared value tiers reuse the constants owned by SceneArt.
	static final int LEGENDARY = SceneArt.LEGENDARY;
	static final int EPIC = SceneArt.EPIC;
	static final int RARE = SceneArt.RARE;
	static final int MYTHIC = SceneArt.MYTHIC;

	// ---- item builders: the tooltip colour is applied when present, otherwise the example colour ----

	/** The tooltip's own colour wins; a missing or plain white one falls back. */
	static int nameColor(ItemStack stack, int fallback) {
		// colorOf's -1 and plain white are both treated as "no colour", so the example colour is
		// used.
		int colour = Drops.colorOf(stack.getHoverName(), -1);
		return colour == -1 || colour == 0xFFFFFF ? fallback : colour;
	}

	static DropItem drop(String id, String name, int color, double fallbackCoins, @Nullable String bannerText, int bannerColor, @Nullable String odds, @Nullable String outline) {
		// Price order is the caller's value, then Drops.price, then the example table. This is the
		// reverse of SceneArt.drop, where the live price wins.
		double coins = fallbackCoins;
		if (coins <= 0) coins = Drops.price(id);
		if (coins <= 0) coins = examplePrice(id);
		var stack = Drops.stack(id, name);
		if (outline != null) stack = Props.orIcon(stack, outline);
		return new DropItem(name, nameColor(stack, color), stack, coins, bannerText, bannerColor, odds, null);
	}

	/** A consolation prize: the item, counted and valued per unit. */
	static DropItem consolation(String id, String name, int color, int count, double fallbackCoins) {
		// Here the live price wins and is passed on as drop's fallback. The total is per unit
		// times count, e.g. 3 at 9,000 gives 27,000.
		double coins = Drops.price(id);
		if (coins <= 0) coins = fallbackCoins;
		DropItem base = drop(id, name, color, coins, null, 0, null, null);
		return new DropItem(name + " x" + count, base.rarityColor(), base.stack(), coins * count);
	}

	/** Banner colours per tier: Legendary / Epic / Mythic / Special. */
	private static final int[] TIER_COLOURS = {0xFFAA00, 0xAA00AA, 0xFF55FF, 0xFF5555};

	static String tierText(int tier) {
		return RareDropFinale.bannerText(tier);
	}

	static int tierColor(int tier) {
		// Out-of-range tiers clamp to the ends, e.g. -1 gives Legendary and 7 gives Special.
		return TIER_COLOURS[Math.clamp(tier, 0, 3)];
	}

	// ---- Diana ----

	/** A Diana sample scene by kind: wool, dye, bust, or otherwise the Chimera book. */
	public static ChoppingBlock diana(String kind) {
		// Any unrecognised kind falls through to the Chimera book.
		return switch (kind) {
			case "bust" -> dianaBust();
			case "wool" -> new ChoppingBlock(
					DianaTrigger.dianaDrop("SHIMMERING_WOOL", "Shimmering Wool", 0, 0),
					ChoppingBlock.Effect.STARS, ChoppingBlock.Head.MINOS, Cutscene.Outcome.WIN);
			case "dye" -> new ChoppingBlock(DianaTrigger.dyeDrop(0),
					ChoppingBlock.Effect.STORM, ChoppingBlock.Head.INQUISITOR, Cutscene.Outcome.WIN);
			default -> new ChoppingBlock(
					DianaTrigger.dianaDrop("ENCHANTMENT_ULTIMATE_CHIMERA_1", "Enchanted Book (Chimera I)", 0, 0),
					ChoppingBlock.Effect.GLYPHS, ChoppingBlock.Head.INQUISITOR, Cutscene.Outcome.WIN);
		};
	}

	public static ChoppingBlock dianaBust() {
		return new ChoppingBlock(DianaTrigger.featherDrop(), ChoppingBlock.Effect.STARS,
				ChoppingBlock.Head.CHAMPION, Cutscene.Outcome.BUST);
	}

	// ---- Fishing ----

	public static SharkFin fishfest(boolean megalodon, boolean caught) {
		// When nothing is caught, the megalodon flag is ignored.
		if (!caught) return new SharkFin(FishingTrigger.sharkFins(), Cutscene.Outcome.BUST);
		return new SharkFin(megalodon
				? FishingTrigger.megalodon(0)
				: FishingTrigger.sharkTooth(0, 1), Cutscene.Outcome.WIN);
	}

	public static Sharpshooter titanoboa(boolean gemstone, boolean caught) {
		if (!caught) return new Sharpshooter(FishingTrigger.lilyPads(), Cutscene.Outcome.BUST);
		return new Sharpshooter(gemstone
				? FishingTrigger.aquamarine(0)
				: FishingTrigger.titanoboaShed(0, 0), Cutscene.Outcome.WIN);
	}

	public static TikiTotem tiki(boolean caught) {
		return new TikiTotem(caught ? FishingTrigger.tikiMask(0, 0) : FishingTrigger.jungleWood(),
				caught ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST);
	}
}
