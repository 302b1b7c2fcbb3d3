/*
 * Adds SkyBlock price and info lines to item tooltips through Fabric's tooltip callback. init
 * registers the handler, and addLines reads the tooltip config, builds every new line into its own
 * list and appends that list at the end. price and essenceCosts turn optional prices into labelled
 * lines. Both go through getCoinsMessage, which formats coins with at most one decimal and adds a
 * per-item price when more than one item is priced.
 */
package dev.altevo.skyme.features.items.tooltip;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.enchants.ItemValue;
import dev.altevo.skyme.features.items.enchants.StackingEnchantProgress;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The price and info lines under SkyBlock item tooltips: NPC, bazaar, lowest BIN and average BIN
 * prices, essence costs, estimated value, motes, museum and accessory state, then the info lines
 * (evolving items, George, dungeon quality, obtained date, exotic colour, stacking enchants).
 * Holding shift prices the whole stack.
 */
public final class PriceTooltips {
	public static final int COLLECTED_COLOUR = 0x55FF55;
	public static final int DOWNGRADE_COLOUR = 0xFF8855;
	public static final int MISSING_COLOUR = 0xFF5555;
	private static final int UPGRADE_COLOUR = 0x218BFF;
	private static final int UPGRADABLE_COLOUR = 0xF8D048;
	/** "Wither Essence x500" as shown on upgrade costs. */
	private static final Pattern ESSENCE_COST = Pattern.compile("^(?<type>[A-Za-z]+) Essence x(?<amount>[\\d,]+)$");
	/**
	 * A shared US-format number formatter that the static block caps at one decimal, so 1234.56 is
	 * shown as "1,234.6".
	 */
	private static final NumberFormat COINS = NumberFormat.getNumberInstance(Locale.US);

	static {
		COINS.setMaximumFractionDigits(1);
	}

	private PriceTooltips() {
	}

	public static void init() {
		ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
			// Tooltips built off the client thread, outside SkyBlock or with no lines at all are
			// left untouched.
			if (!Minecraft.getInstance().isSameThread() || !SkyblockState.skyblockFeaturesActive() || lines.isEmpty()) return;
			try {
				addLines(stack, lines);
			} catch (Exception e) {
				dev.altevo.skyme.SkyMe.LOGGER.error("[SkyMe] Price tooltips failed", e);
			}
		});
	}

	static void addLines(ItemStack stack, List<Component> lines) {
		ItemsConfig.Tooltips config = SkyMeConfigManager.get().items.tooltips;
		String id = ItemsItemUtils.getSkyblockApiId(stack);
		// With shift held, every price is for the whole stack: 64 items at 10 coins each show "640
		// Coins (10 each)". Without shift, count is 1 and only the single price shows.
		int count = Minecraft.getInstance().hasShiftDown() ? stack.getCount() : 1;
		// New lines are gathered here and appended only at the end. This way essenceCosts scans
		// just the original tooltip lines, and the added lines keep their fixed order after them.
		List<Component> added = new ArrayList<>();
		// An item without an API id skips every price line, but the essence, info and stacking
		// lines below still run.
		if (!id.isEmpty()) {
			if (config.npcPrice) price(added, "NPC Sell Price:", PriceService.npcPrice(id), count);
			if (config.bazaarPrice && PriceService.bazaar(id) instanceof PriceService.BazaarProduct product) {
				price(added, "Bazaar Buy Price:", product.buyPrice(), count);
				price(added, "Bazaar Sell Price:", product.sellPrice(), count);
			}
			// BIN prices are shown only for items the bazaar does not list.
			if (config.lowestBin && PriceService.bazaar(id) == null) price(added, "Lowest BIN Price:", PriceService.lowestBin(id), count);
			if (config.avgBin && PriceService.bazaar(id) == null) {
				// THREE_DAY hides the one-day line and ONE_DAY hides the three-day line; any other
				// setting shows both.
				if (config.avg != ItemsConfig.Average.THREE_DAY) price(added, "1 Day Avg. Price:", PriceService.oneDayAverage(id), count);
				if (config.avg != ItemsConfig.Average.ONE_DAY) price(added, "3 Day Avg. Price:", PriceService.threeDayAverage(id), count);
			}
			if (config.estimatedValue) {
				double value = ItemValue.estimate(stack);
				// Count is 1 here, so the value is shown alone without a per-item part, and only
				// when it is above zero.
				if (value > 0) added.add(InfoTooltips.line(Component.literal("Estimated Value:").withStyle(ChatFormatting.GOLD), getCoinsMessage(value, 1)));
			}
			if (config.motesPrice && SkyblockState.mode().equals("rift")) {
				OptionalInt motes = PriceService.motesPrice(id);
				if (motes.isPresent()) {
					// Each McGrubber stack adds 5 percent: 1,000 motes with 5 stacks gives 1,250
					// each, which is then multiplied by count.
					double each = motes.getAsInt() * (1 + 0.05 * config.mcGrubberStacks);
					added.add(InfoTooltips.line(Component.literal("Motes Price:").withStyle(ChatFormatting.LIGHT_PURPLE),
							Component.literal(COINS.format(each * count) + " Motes").withStyle(ChatFormatting.DARK_AQUA)));
				}
			}
			// Only items with a museum category get a line. Without museum data for the current
			// profile, the line asks to open the museum instead of giving a donated state.
			if (config.museumInfo) {
				PriceService.museumCategory(id).ifPresent(category -> added.add(InfoTooltips.line(
						Component.literal("Museum: (" + category + ")").withStyle(ChatFormatting.GOLD),
						MuseumDonations.hasCurrentProfile() ? (MuseumDonations.hasItemInMuseum(id)
								? Component.literal("✔ Donated").withColor(COLLECTED_COLOUR)
								: Component.literal("✖ Not donated").withColor(MISSING_COLOUR))
								: Component.literal("Open your museum to sync").withStyle(ChatFormatting.GRAY))));
			}
			if (config.accessoriesHelper && AccessoriesHelper.ACCESSORY_DATA.containsKey(id)) {
				added.add(InfoTooltips.line(Component.literal("Accessory:").withStyle(ChatFormatting.GOLD), accessoryStatus(id)));
			}
		}
		if (config.essenceCost) essenceCosts(lines, added);
		if (config.evolvingItemProgress) InfoTooltips.addEvolvingItemProgress(stack, added);
		if (config.georgePrice) InfoTooltips.addGeorgePrice(stack, added);
		if (config.dungeonQuality) InfoTooltips.addDungeonQuality(stack, added);
		if (config.obtainedDate) InfoTooltips.addObtainedDate(stack, added);
		if (config.exoticTooltip && !id.isEmpty() && PriceService.color(id) instanceof String color) {
			added.add(InfoTooltips.line(Component.literal("Color:").withStyle(ChatFormatting.GOLD), Component.literal(color).withStyle(ChatFormatting.DARK_PURPLE)));
		}
		if (config.stackingEnchants.enabled) {
			StackingEnchantProgress.addLines(ItemsItemUtils.getCustomData(stack), ItemsConfig.StackingPosition.INFO_LINES, added);
		}
		lines.addAll(added);
	}

	/**
	 * Maps the AccessoriesHelper status to a symbol and colour. The switch expression must cover
	 * every status, so a new status has to be added here before this compiles.
	 */
	private static Component accessoryStatus(String id) {
		return switch (AccessoriesHelper.status(id)) {
			case COLLECTED -> Component.literal("✔ Collected").withColor(COLLECTED_COLOUR);
			case UPGRADE -> Component.literal("✦ Upgrade").withColor(UPGRADE_COLOUR);
			case UPGRADABLE -> Component.literal("↑ Upgradable").withColor(UPGRADABLE_COLOUR);
			case DOWNGRADE -> Component.literal("↓ Downgrade").withColor(DOWNGRADE_COLOUR);
			case MISSING -> Component.literal("✖ Missing").withColor(MISSING_COLOUR);
		};
	}

	/** The coin value of each essence cost line, from the bazaar price of that essence. */
	private static void essenceCosts(List<Component> lines, List<Component> added) {
		for (Component line : lines) {
			// Lines are stripped before matching, so an indented "  Wither Essence x1,500" still
			// matches, giving ESSENCE_WITHER and 1500.
			Matcher matcher = ESSENCE_COST.matcher(line.getString().strip());
			if (!matcher.matches()) continue;
			String essenceId = "ESSENCE_" + matcher.group("type").toUpperCase(Locale.ROOT);
			int amount = Integer.parseInt(matcher.group("amount").replace(",", ""));
			PriceService.BazaarProduct product = PriceService.bazaar(essenceId);
			// An essence with no bazaar product or no buy price gets no line.
			if (product == null || product.buyPrice().isEmpty()) continue;
			added.add(InfoTooltips.line(Component.literal(matcher.group("type") + " Essence Cost:").withStyle(ChatFormatting.AQUA),
					getCoinsMessage(product.buyPrice().getAsDouble(), amount)));
		}
	}

	private static void price(List<Component> lines, String label, OptionalDouble price, int count) {
		// An empty price adds nothing, so missing market data never shows as zero.
		if (price.isEmpty()) return;
		lines.add(InfoTooltips.line(Component.literal(label).withStyle(ChatFormatting.GOLD), getCoinsMessage(price.getAsDouble(), count)));
	}

	/** The price of {@code count} items at {@code price} each, with the price each when more than one. */
	public static MutableComponent getCoinsMessage(double price, int count) {
		// price is per item here and is multiplied out into a total: 2.5 and 4 give "10 Coins (2.5
		// each)".
		return getCoinsMessage(price * count, count, true);
	}

	/**
	 * The coins text for a price: with {@code total} the price is for all {@code count} items,
	 * otherwise for one.
	 */
	public static MutableComponent getCoinsMessage(double price, int count, boolean total) {
		// The per-item part is divided back from the total. With 100 and count 4, total=true gives
		// "100 Coins (25 each)" and total=false gives "400 Coins (100 each)".
		double all = total ? price : price * count;
		MutableComponent message = Component.literal(COINS.format(all) + " Coins").withStyle(ChatFormatting.DARK_AQUA);
		if (count > 1) {
			message.append(Component.literal(" (" + COINS.format(all / count) + " each)").withStyle(ChatFormatting.GRAY));
		}
		return message;
	}
}
