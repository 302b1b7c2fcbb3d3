package dev.altevo.skyme.features.items.fancytooltips;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Entry point of the fancy tooltips: whether they apply, the item pending for a
 * passage that does not carry its stack, and the parse cache.
 */
public final class FancyTooltips {
	private static final int CACHE_SIZE = 48;
	/**
	 * An access-ordered map, so each get refreshes an entry and the least recently used entry goes
	 * once there are more than 48.
	 */
	private static final Map<Key, Optional<FancyTooltipModel>> CACHE = new LinkedHashMap<>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, Optional<FancyTooltipModel>> eldest) {
			return size() > CACHE_SIZE;
		}
	};
	// Models that threw while drawing. The cache keeps handing them out, so they
	// are skipped here and those items keep the normal tooltip.
	private static final Set<FancyTooltipModel> BROKEN =
		Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Each kind of error is logged only once per run.
	 */
	private static boolean parseErrorLogged;
	private static boolean drawErrorLogged;
	private static @Nullable ItemStack pending;
	private static boolean ownScreen;

	/**
	 * Cache key. The texts are stored as an immutable copy and compared by
	 * content, so the parse only reruns when a line actually changes.
	 */
	private record Key(Item item, List<Component> texts, int settings, String variant) {}

	private FancyTooltips() {
	}

	static ItemsConfig.FancyTooltips config() {
		return SkyMeConfigManager.get().items.fancyTooltips;
	}

	static boolean pixelStatIcons() {
		return config().pixelStatIcons;
	}

	/** The catalogue against the bundled textures, for the icon style test. */
	public static List<String> statIconProblemsForTesting() {
		List<String> problems = new ArrayList<>();
		for (String stat : StatGlyphs.knownStatsForTesting()) {
			// The id "fallback" means the stat has no icon of its own.
			if ("fallback".equals(StatGlyphs.iconId(stat))) {
				problems.add("no icon for " + stat);
			}
		}
		ResourceManager resources = Minecraft.getInstance().getResourceManager();
		for (String id : StatGlyphs.ICON_IDS) {
			Identifier file = Identifier.fromNamespaceAndPath("skyme",
				"textures/gui/stat_icons/" + id + ".png");
			if (resources.getResource(file).isEmpty()) {
				problems.add("missing texture " + id);
			}
		}
		if (!"wisdom".equals(StatGlyphs.iconId("Combat Wisdom"))) problems.add("Combat Wisdom");
		if (!"fortune".equals(StatGlyphs.iconId("Mining Fortune"))) problems.add("Mining Fortune");
		if (!"hunter_fortune".equals(StatGlyphs.iconId("Hunter Fortune"))) problems.add("Hunter Fortune");
		if (!"crit_damage".equals(StatGlyphs.iconId("Critical Damage"))) problems.add("Critical Damage");
		if (StatGlyphs.forAttribute("attribute.name.max_health").icon() == null) {
			problems.add("attribute icon");
		}
		return problems;
	}

	/** True on SkyBlock when the fancy tooltips are switched on. */
	public static boolean isActive() {
		return config().enabled && SkyblockState.skyblockFeaturesActive();
	}

	/**
	 * True off SkyBlock when the fancy tooltips and the restyling of vanilla
	 * tooltips outside SkyBlock are both switched on.
	 */
	private static boolean isActiveOutside() {
		return config().enabled && config().outsideSkyblock && !SkyblockState.isOnSkyblock();
	}

	/**
	 * Remembers the item stack for a tooltip passage that does not carry it.
	 * Cleared again once that passage has run.
	 */
	public static void setPendingStack(@Nullable ItemStack stack) {
		pending = stack;
	}

	public static @Nullable ItemStack pendingStack() {
		return pending;
	}

	/**
	 * Draws an item tooltip from one of SkyMe's own screens. The call is flagged
	 * as own screen, so the fancy tooltip applies there as well.
	 */
	public static void drawItem(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int mouseX, int mouseY) {
		// The flag is reset in finally, so a throwing tooltip call does not leave it set.
		ownScreen = true;
		try {
			graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
		} finally {
			ownScreen = false;
		}
	}

	/**
	 * Draws one of our own screens' tooltip: same flag as {@link #drawItem}, but
	 * with lines the screen already built. The stack is set as pending while the
	 * tooltip is handed over, and the item's tooltip style still applies.
	 */
	public static void drawItem(GuiGraphicsExtractor graphics, Font font, ItemStack stack,
			List<Component> lines, int mouseX, int mouseY) {
		ownScreen = true;
		setPendingStack(stack);
		try {
			graphics.setTooltipForNextFrame(font, lines, stack.getTooltipImage(), mouseX, mouseY,
				stack.get(DataComponents.TOOLTIP_STYLE));
		} finally {
			// Both the stack and the flag are cleared even when the hand-over throws.
			setPendingStack(null);
			ownScreen = false;
		}
	}

	public static @Nullable ClientTooltipComponent create(@Nullable ItemStack stack, List<Component> texts,
			Optional<TooltipComponent> image) {
		// Tooltips that bring their own image keep the normal look.
		if (stack == null || stack.isEmpty() || texts.isEmpty() || image.isPresent()) {
			return null;
		}
		// On SkyMe's own screens the fancy tooltip needs only the main toggle. The
		// outside-SkyBlock styling never applies there.
		boolean onSkyblock = isActive() || ownScreen && config().enabled;
		boolean everywhere = isActiveOutside() && !ownScreen;
		if (!onSkyblock && !everywhere) {
			return null;
		}
		FancyTooltipModel model = model(stack, texts, onSkyblock, everywhere);
		// BROKEN compares by identity, which works because the cache hands out the same model
		// instance for the same key.
		if (model == null || BROKEN.contains(model)) {
			return null;
		}
		// Test bookkeeping only. The texts are kept as passed, not copied.
		fancyCountForTesting++;
		lastFancyStack = stack;
		lastFancyTexts = texts;
		List<FormattedCharSequence> sequences = new ArrayList<>(texts.size());
		for (Component text : texts) {
			sequences.add(text.getVisualOrderText());
		}
		return new FancyTooltipComponent(FormattedCharSequence.composite(sequences), model, stack);
	}

	private static @Nullable FancyTooltipModel model(ItemStack stack, List<Component> texts,
			boolean onSkyblock, boolean everywhere) {
		ItemsConfig.FancyTooltips config = config();
		// The skin and, off SkyBlock, the durability are not part of the texts, so
		// they go into the key as well.
		String variant = (onSkyblock ? FancyTooltipParser.skinKey(stack) : "")
			+ (everywhere ? "|" + stack.getDamageValue() + "/" + stack.getMaxDamage() : "");
		// The lookup uses the caller's list directly, since record equality compares lists by
		// content. The variant holds the skin key on SkyBlock and, off it, the damage. For
		// example, 3 damage out of 250 adds "|3/250".
		Key key = new Key(stack.getItem(), texts, settings(config), variant);
		Optional<FancyTooltipModel> cached = CACHE.get(key);
		// A null here means the key was never seen. An empty Optional means a cached failed parse.
		if (cached != null) {
			return cached.orElse(null);
		}
		FancyTooltipModel parsed;
		try {
			parsed = parse(stack, texts, config, onSkyblock, everywhere);
		} catch (RuntimeException error) {
			// The parser reads foreign text, so it must never take the tooltip down
			// with it: a tooltip that fails to parse keeps the normal vanilla look.
			// Logged only once.
			if (!parseErrorLogged) {
				parseErrorLogged = true;
				SkyMe.LOGGER.error("[SkyMe Fancy Tooltips] Couldn't read the tooltip of {}, it keeps the normal look",
					stack.getHoverName().getString(), error);
			}
			parsed = null;
		}
		// Failed parses are cached too, so they are not retried on every frame.
		CACHE.put(new Key(stack.getItem(), List.copyOf(texts), key.settings(), variant), Optional.ofNullable(parsed));
		return parsed;
	}

	private static @Nullable FancyTooltipModel parse(ItemStack stack, List<Component> texts,
			ItemsConfig.FancyTooltips config, boolean onSkyblock, boolean everywhere) {
		FancyTooltipModel sbm = onSkyblock ? FancyTooltipParser.parse(stack, texts, config) : null;
		// The vanilla parser runs only when the outside styling applies and the SkyBlock parser
		// gave nothing or was skipped.
		return sbm != null || !everywhere ? sbm : VanillaTooltipParser.parse(stack, texts, config);
	}

	static void drawFailed(FancyTooltipModel model, RuntimeException error) {
		BROKEN.add(model);
		if (!drawErrorLogged) {
			drawErrorLogged = true;
			SkyMe.LOGGER.error("[SkyMe Fancy Tooltips] Couldn't draw a tooltip, it keeps the normal look", error);
		}
	}

	/**
	 * Each flag's position in the array is its bit. With only headerIcon and rarityFrame on, bits
	 * 0 and 2 give 5. Int shifts use the low five bits, so past 32 flags the bits would repeat.
	 */
	private static int settings(ItemsConfig.FancyTooltips config) {
		// Every toggle that changes what gets parsed belongs in this key, so a
		// changed setting also applies to tooltips that are already cached.
		boolean[] flags = {
			config.headerIcon, config.spinningItem, config.rarityFrame, config.statLines,
			config.statBonuses, config.rarityTag, config.categoryTag, config.recombTag, config.enrichmentTag,
			config.starsTag, config.breakingPowerTag, config.petCandyTag, config.furnitureTag,
			config.gemstones, config.drillParts, config.drillFuel, config.progressBars,
			config.petAbilities, config.heldItem, config.favouriteStar,
			config.rodParts, config.boosters, config.enchantedBooks, config.itemAbilities,
			config.outsideSkyblock, config.pixelStatIcons
		};
		int bits = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				bits |= 1 << i;
			}
		}
		return bits;
	}

	// Bookkeeping for the tests: how many fancy tooltips were built and the
	// inputs of the last one.
	private static int fancyCountForTesting;
	private static @Nullable ItemStack lastFancyStack;
	private static List<Component> lastFancyTexts = List.of();

	/** Fancy tooltips built since the last call, to reset in each test. */
	public static int takeFancyCountForTesting() {
		// Reads the count and resets it in one call.
		int count = fancyCountForTesting;
		fancyCountForTesting = 0;
		return count;
	}

	/** The item whose fancy tooltip was built last. */
	public static @Nullable String lastFancyForTesting() {
		return lastFancyStack == null ? null : lastFancyStack.getHoverName().getString();
	}

	/**
	 * The last fancy tooltip built, lined out like drawing would show it.
	 *
	 * <p>Built again from the recorded inputs with the same parser, only as
	 * lines instead of the box.
	 */
	public static List<String> describeLastFancyForTesting() {
		// Flagged as own screen so the outside styling is off and the SkyBlock parser runs, as it
		// does on SkyMe's screens.
		ownScreen = true;
		try {
			return describeForTesting(lastFancyStack, lastFancyTexts);
		} finally {
			ownScreen = false;
		}
	}

	/** Drops the parse cache, to be able to check any item right after. */
	public static void clearCacheForTesting() {
		CACHE.clear();
		BROKEN.clear();
	}

	/**
	 * Builds the full model for one tooltip and reports it back as lines: the
	 * header, then all parsed rows in order. Sizes and positions are left out,
	 * only the structure and the string contents are reported.
	 */
	public static List<String> describeForTesting(ItemStack stack, List<Component> texts) {
		boolean everywhere = isActiveOutside() && !ownScreen;
		// This parses directly, so the cache and the set of broken models are both left out.
		FancyTooltipModel model = parse(stack, texts, config(), !everywhere || isActive(), everywhere);
		List<String> lines = new ArrayList<>();
		if (model == null) {
			return lines;
		}
		FancyTooltipModel.Header header = model.header();
		StringBuilder head = new StringBuilder("header: ").append(header.name().getString());
		for (FancyTooltipModel.Chip chip : header.left()) {
			head.append(" [").append(chip.text().getString()).append(']');
		}
		head.append(" |");
		for (FancyTooltipModel.Chip chip : header.right()) {
			head.append(" [").append(chip.text().getString()).append(']');
		}
		if (header.favourite()) {
			head.append(" fav");
		}
		lines.add(head.toString());
		for (FancyRow row : model.rows()) {
			lines.add(switch (row) {
				case FancyRow.Text text -> "text: " + text.text().getString();
				case FancyRow.Rainbow rainbow -> "rainbow: " + rainbow.text().getString();
				case FancyRow.Centered centered -> "centered: " + centered.text().getString();
				case FancyRow.Spacer spacer -> "spacer";
				case FancyRow.Stat stat ->
					"stat: " + (stat.glyph() == null ? "" : stat.glyph().symbol() + " ") + stat.name().getString()
						+ " = " + stat.value().getString();
				case FancyRow.Separator separator -> "separator";
				case FancyRow.Titled titled -> "titled: " + titled.title().getString();
				case FancyRow.Gems gems -> "gems: " + gems.gems().size() + " ("
					+ gems.gems().stream().filter(FancyRow.Gem::filled).count() + " filled, "
					+ gems.gems().stream().filter(FancyRow.Gem::locked).count() + " locked) "
					+ gems.gems().stream().map(gem -> gem.state() + (gem.quality() > 0 ? " " + gem.quality() : "")).toList();
				case FancyRow.Part part ->
					"part: " + part.title().getString() + (part.icon() == null ? "" : " (icon)") + " +" + part.lines().size();
				case FancyRow.Bar bar ->
					"bar: " + bar.label().getString() + " " + bar.text().getString() + " "
						+ Math.round(bar.fraction() * 100.0) + "%";
				case FancyRow.Ability ability ->
					"ability: " + ability.name().getString()
						+ (ability.key() == null ? "" : " [" + ability.key().getString() + "]");
				case FancyRow.Chips chips -> "chips: " + chips.chips().size();
			});
		}
		return lines;
	}
}
