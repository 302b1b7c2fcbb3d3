/*
 * Builds the items category of a YACL config screen, and first repairs a partly missing items
 * config. fillNulls copies any null section, and a few null fields, of config.items from a default
 * config. create then reads those sections and adds groups in order: protection, slot locking,
 * tooltips, tooltip lines, stacking enchants, dungeon profit, enchants, cooldowns, QoL, tooltip
 * scroll and fancy tooltips. Most options come from the helpers bool, color and fancy, which
 * derive translation keys from a dotted key. Each binding built here takes its first value from
 * config, while its getter and setter act on the matching object in defaultConfig.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.DoubleFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.altevo.skyme.features.fishing.Rarity;
import dev.altevo.skyme.features.items.dungeonprofit.DungeonProfitOptions;
import dev.altevo.skyme.features.items.enchants.ItemsEnchantOptions;
import dev.altevo.skyme.features.items.protection.ProtectionData;
import dev.altevo.skyme.features.items.tooltip.PriceTooltips;
import dev.altevo.skyme.features.items.tooltipscroll.TooltipScroll;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Holds only static methods: fillNulls and create are the entry points, and the private methods
 * below are the group and option builders that create calls.
 */
public final class ItemsCategory {
	/**
	 * Private so the class is never instantiated.
	 */
	private ItemsCategory() {
	}

	/**
	 * Replaces null sections of the items config, and some null fields inside them, with the value
	 * from defaultConfig. The assignment shares that object rather than copying it, so later edits
	 * through one config show in the other. A needed section that is also null in defaultConfig
	 * leads to a NullPointerException on the next field check.
	 */
	static void fillNulls(SkyMeConfig config, SkyMeConfig defaultConfig) {
		// A missing items section is replaced whole. After that, items and defaultItems below are
		// the same object, and every later check compares a field with itself.
		if (config.items == null) config.items = defaultConfig.items;

		// Aliases are taken after the repair above, so items is not null from here on.
		ItemsConfig items = config.items;
		ItemsConfig defaultItems = defaultConfig.items;

		// Each section is checked before its own fields, because the field lines that follow
		// dereference the section.
		if (items.protection == null) items.protection = defaultItems.protection;
		// A protection section can exist while this field is null, so the field is repaired on its
		// own; the rarity enum option in create binds this value directly.
		if (items.protection.dropConfirmationMinimumRarity == null) items.protection.dropConfirmationMinimumRarity = defaultItems.protection.dropConfirmationMinimumRarity;
		// The tooltips section is checked before avg and stackingEnchants, since both are reached
		// through it.
		if (items.tooltips == null) items.tooltips = defaultItems.tooltips;
		if (items.tooltips.avg == null) items.tooltips.avg = defaultItems.tooltips.avg;
		// stackingEnchants nests inside tooltips, so it must be repaired after tooltips and before
		// its own style and position fields.
		if (items.tooltips.stackingEnchants == null) items.tooltips.stackingEnchants = defaultItems.tooltips.stackingEnchants;
		if (items.tooltips.stackingEnchants.style == null) items.tooltips.stackingEnchants.style = defaultItems.tooltips.stackingEnchants.style;
		if (items.tooltips.stackingEnchants.position == null) items.tooltips.stackingEnchants.position = defaultItems.tooltips.stackingEnchants.position;
		// The four dungeon-profit colours are checked one by one, so a section with some colours
		// set keeps them and only the null ones come from the default.
		if (items.dungeonProfit == null) items.dungeonProfit = defaultItems.dungeonProfit;
		if (items.dungeonProfit.neutralColor == null) items.dungeonProfit.neutralColor = defaultItems.dungeonProfit.neutralColor;
		if (items.dungeonProfit.profitColor == null) items.dungeonProfit.profitColor = defaultItems.dungeonProfit.profitColor;
		if (items.dungeonProfit.lossColor == null) items.dungeonProfit.lossColor = defaultItems.dungeonProfit.lossColor;
		if (items.dungeonProfit.incompleteColor == null) items.dungeonProfit.incompleteColor = defaultItems.dungeonProfit.incompleteColor;
		// Within enchants, only layout gets a field-level repair here.
		if (items.enchants == null) items.enchants = defaultItems.enchants;
		if (items.enchants.layout == null) items.enchants.layout = defaultItems.enchants.layout;
		// cooldowns, qol, tooltipScroll and fancyTooltips get only a whole-section check; any null
		// field inside them stays as loaded.
		if (items.cooldowns == null) items.cooldowns = defaultItems.cooldowns;
		if (items.qol == null) items.qol = defaultItems.qol;
		if (items.tooltipScroll == null) items.tooltipScroll = defaultItems.tooltipScroll;
		if (items.fancyTooltips == null) items.fancyTooltips = defaultItems.fancyTooltips;
	}

	/**
	 * Builds the whole category. Every section it reads is dereferenced without a check, so config
	 * and defaultConfig must both have non-null items sections, which fillNulls secures for
	 * config. The config side supplies each binding's first argument, and defaultConfig supplies
	 * the objects the getter and setter lambdas use.
	 */
	public static ConfigCategory create(SkyMeConfig config, SkyMeConfig defaultConfig) {
		// The config side is read eagerly as each option is built. The default side below is only
		// touched when a getter or setter lambda runs.
		var items = config.items;
		// Bindings in this method read and write through the nested objects of defaultItems, not
		// through items.
		var defaultItems = defaultConfig.items;

		// protection and its default feed two groups: protection and lock slots.
		var protection = items.protection;
		var defaultProtection = defaultItems.protection;

		// tooltips feeds three groups: tooltips, tooltip lines and stacking enchants.
		var tooltips = items.tooltips;
		var defaultTooltips = defaultItems.tooltips;

		// qol is used only for the two options appended after addQolOptions; that method receives
		// the whole items pair instead.
		var qol = items.qol;
		var defaultQol = defaultItems.qol;
		// Groups appear in the order they are added. The reimport button ignores the screen it is
		// given and just calls ProtectionData.reimport(). Enum options list the constants of
		// Rarity, ItemsConfig.Average and so on. The McGrubber stacks field is limited to 0
		// through 5. The accessories-helper description interleaves six translated segments with
		// five coloured literal labels. The QoL builder goes through
		// ItemsEnchantOptions.addQolOptions first, and the salvage and donated-item options are
		// appended to the builder it returns, so they come after whatever that method adds.
		return ConfigCategory.createBuilder()
				.name(Component.translatable("skyme.items.config"))
				.group(OptionGroup.createBuilder()
						.name(Component.translatable("skyme.items.protection"))
						.description(OptionDescription.of(Component.translatable("skyme.items.protection.@Tooltip")))
						.option(bool("protection.enabled", protection.enabled, () -> defaultProtection.enabled, v -> defaultProtection.enabled = v))
						.option(bool("protection.notifyOnToggle", protection.notifyOnToggle, () -> defaultProtection.notifyOnToggle, v -> defaultProtection.notifyOnToggle = v))
						.option(bool("protection.notifyOnBlocked", protection.notifyOnBlocked, () -> defaultProtection.notifyOnBlocked, v -> defaultProtection.notifyOnBlocked = v))
						.option(bool("protection.protectSkyblockId", protection.protectSkyblockId, () -> defaultProtection.protectSkyblockId, v -> defaultProtection.protectSkyblockId = v))
						.option(bool("protection.protectStarred", protection.protectStarred, () -> defaultProtection.protectStarred, v -> defaultProtection.protectStarred = v))
						.option(bool("protection.protectRecombobulated", protection.protectRecombobulated, () -> defaultProtection.protectRecombobulated, v -> defaultProtection.protectRecombobulated = v))
						.option(bool("protection.showProtectedIcon", protection.showProtectedIcon, () -> defaultProtection.showProtectedIcon, v -> defaultProtection.showProtectedIcon = v))
						.option(bool("protection.showOtherProtected", protection.showOtherProtected, () -> defaultProtection.showOtherProtected, v -> defaultProtection.showOtherProtected = v))
						.option(bool("protection.allowDroppingInDungeons", protection.allowDroppingInDungeons, () -> defaultProtection.allowDroppingInDungeons, v -> defaultProtection.allowDroppingInDungeons = v))
						.option(bool("protection.protectValuableConsumables", protection.protectValuableConsumables, () -> defaultProtection.protectValuableConsumables, v -> defaultProtection.protectValuableConsumables = v))
						.option(bool("protection.preventWeaponPlacement", protection.preventWeaponPlacement, () -> defaultProtection.preventWeaponPlacement, v -> defaultProtection.preventWeaponPlacement = v))
						.option(ButtonOption.createBuilder()
								.name(Component.translatable("skyme.items.protection.reimport"))
								.description(OptionDescription.of(Component.translatable("skyme.items.protection.reimport.@Tooltip")))
								.text(Component.translatable("skyme.items.protection.reimport.button"))
								.action(screen -> ProtectionData.reimport())
								.build())
						.build())
				.group(OptionGroup.createBuilder()
						.name(Component.translatable("skyme.items.lockSlots"))
						.option(bool("protection.lockSlots", protection.lockSlots, () -> defaultProtection.lockSlots, v -> defaultProtection.lockSlots = v))
						.option(bool("protection.unlockInSafari", protection.unlockInSafari, () -> defaultProtection.unlockInSafari, v -> defaultProtection.unlockInSafari = v))
						.option(SkyMeSoundOptions.volume(SkyMeSound.LOCK_SLOTS))
						.option(bool("protection.drawLockOnlyWhenHovered", protection.drawLockOnlyWhenHovered, () -> defaultProtection.drawLockOnlyWhenHovered, v -> defaultProtection.drawLockOnlyWhenHovered = v))
						.option(bool("protection.dropConfirmation", protection.dropConfirmation, () -> defaultProtection.dropConfirmation, v -> defaultProtection.dropConfirmation = v))
						.option(Option.<Rarity>createBuilder()
								.name(Component.translatable("skyme.items.protection.dropConfirmationMinimumRarity"))
								.description(OptionDescription.of(Component.translatable("skyme.items.protection.dropConfirmationMinimumRarity.@Tooltip")))
								.binding(protection.dropConfirmationMinimumRarity, () -> defaultProtection.dropConfirmationMinimumRarity, v -> defaultProtection.dropConfirmationMinimumRarity = v)
								.controller(option -> EnumControllerBuilder.create(option).enumClass(Rarity.class))
								.build())
						.option(bool("protection.whitelistCompactorItems", protection.whitelistCompactorItems, () -> defaultProtection.whitelistCompactorItems, v -> defaultProtection.whitelistCompactorItems = v))
						.option(bool("protection.dropConfirmationInOtherGames", protection.dropConfirmationInOtherGames, () -> defaultProtection.dropConfirmationInOtherGames, v -> defaultProtection.dropConfirmationInOtherGames = v))
						.option(SkyMeSoundOptions.volume(SkyMeSound.DROP_CONFIRMATION))
						.build())
				.group(OptionGroup.createBuilder()
						.name(Component.translatable("skyme.items.tooltips"))

						.option(bool("tooltips.npcPrice", tooltips.npcPrice, () -> defaultTooltips.npcPrice, v -> defaultTooltips.npcPrice = v))
						.option(bool("tooltips.georgePrice", tooltips.georgePrice, () -> defaultTooltips.georgePrice, v -> defaultTooltips.georgePrice = v))
						.option(bool("tooltips.bazaarPrice", tooltips.bazaarPrice, () -> defaultTooltips.bazaarPrice, v -> defaultTooltips.bazaarPrice = v))
						.option(bool("tooltips.lowestBin", tooltips.lowestBin, () -> defaultTooltips.lowestBin, v -> defaultTooltips.lowestBin = v))
						.option(bool("tooltips.avgBin", tooltips.avgBin, () -> defaultTooltips.avgBin, v -> defaultTooltips.avgBin = v))
						.option(Option.<ItemsConfig.Average>createBuilder()
								.name(Component.translatable("skyme.items.tooltips.avg"))
								.description(OptionDescription.of(Component.translatable("skyme.items.tooltips.avg.@Tooltip")))
								.binding(tooltips.avg, () -> defaultTooltips.avg, v -> defaultTooltips.avg = v)
								.controller(option -> EnumControllerBuilder.create(option).enumClass(ItemsConfig.Average.class))
								.build())
						.option(bool("tooltips.essenceCost", tooltips.essenceCost, () -> defaultTooltips.essenceCost, v -> defaultTooltips.essenceCost = v))
						.option(bool("tooltips.estimatedValue", tooltips.estimatedValue, () -> defaultTooltips.estimatedValue, v -> defaultTooltips.estimatedValue = v))
						.option(bool("tooltips.motesPrice", tooltips.motesPrice, () -> defaultTooltips.motesPrice, v -> defaultTooltips.motesPrice = v))

						.option(bool("tooltips.autoDetectMcGrubber", tooltips.autoDetectMcGrubber, () -> defaultTooltips.autoDetectMcGrubber, v -> defaultTooltips.autoDetectMcGrubber = v))
						.option(Option.<Integer>createBuilder()
								.name(Component.translatable("skyme.items.tooltips.mcGrubberStacks"))
								.description(OptionDescription.of(Component.translatable("skyme.items.tooltips.mcGrubberStacks.@Tooltip")))
								.binding(tooltips.mcGrubberStacks, () -> defaultTooltips.mcGrubberStacks, v -> defaultTooltips.mcGrubberStacks = v)
								.controller(option -> IntegerFieldControllerBuilder.create(option).range(0, 5))
								.build())

						.option(bool("tooltips.museumInfo", tooltips.museumInfo, () -> defaultTooltips.museumInfo, v -> defaultTooltips.museumInfo = v))

						.option(Option.<Boolean>createBuilder()
								.name(Component.translatable("skyme.items.tooltips.accessoriesHelper"))
								.description(OptionDescription.of(
										Component.translatable("skyme.items.tooltips.accessoriesHelper.@Tooltip[0]"),
										Component.literal("\n\n✔ Collected").withColor(PriceTooltips.COLLECTED_COLOUR),
										Component.translatable("skyme.items.tooltips.accessoriesHelper.@Tooltip[1]"),
										Component.literal("\n✦ Upgrade").withColor(0x218BFF),
										Component.translatable("skyme.items.tooltips.accessoriesHelper.@Tooltip[2]"),
										Component.literal("\n↑ Upgradable").withColor(0xF8D048),
										Component.translatable("skyme.items.tooltips.accessoriesHelper.@Tooltip[3]"),
										Component.literal("\n↓ Downgrade").withColor(PriceTooltips.DOWNGRADE_COLOUR),
										Component.translatable("skyme.items.tooltips.accessoriesHelper.@Tooltip[4]"),
										Component.literal("\n✖ Missing").withColor(PriceTooltips.MISSING_COLOUR),
										Component.translatable("skyme.items.tooltips.accessoriesHelper.@Tooltip[5]")
								))
								.binding(tooltips.accessoriesHelper, () -> defaultTooltips.accessoriesHelper, v -> defaultTooltips.accessoriesHelper = v)
								.controller(iBooleanOption -> BooleanControllerBuilder.create(iBooleanOption).coloured(true))
								.build())
						.build())
				.group(OptionGroup.createBuilder()
						.name(Component.translatable("skyme.items.tooltipLines"))
						.description(OptionDescription.of(Component.translatable("skyme.items.tooltipLines.@Tooltip")))
						.option(bool("tooltips.evolvingItemProgress", tooltips.evolvingItemProgress, () -> defaultTooltips.evolvingItemProgress, v -> defaultTooltips.evolvingItemProgress = v))
						.option(bool("tooltips.dungeonQuality", tooltips.dungeonQuality, () -> defaultTooltips.dungeonQuality, v -> defaultTooltips.dungeonQuality = v))
						.option(bool("tooltips.obtainedDate", tooltips.obtainedDate, () -> defaultTooltips.obtainedDate, v -> defaultTooltips.obtainedDate = v))
						.option(bool("tooltips.exoticTooltip", tooltips.exoticTooltip, () -> defaultTooltips.exoticTooltip, v -> defaultTooltips.exoticTooltip = v))
						.option(bool("tooltips.sbaBaseStatBoost", tooltips.sbaBaseStatBoost, () -> defaultTooltips.sbaBaseStatBoost, v -> defaultTooltips.sbaBaseStatBoost = v))
						.option(bool("tooltips.sbaBaseStatColorByRarity", tooltips.sbaBaseStatColorByRarity, () -> defaultTooltips.sbaBaseStatColorByRarity, v -> defaultTooltips.sbaBaseStatColorByRarity = v))
						.option(color("tooltips.sbaBaseStatBoostColor", tooltips.sbaBaseStatBoostColor, () -> defaultTooltips.sbaBaseStatBoostColor, v -> defaultTooltips.sbaBaseStatBoostColor = v))
						.option(bool("tooltips.sbaSwordKills", tooltips.sbaSwordKills, () -> defaultTooltips.sbaSwordKills, v -> defaultTooltips.sbaSwordKills = v))
						.option(color("tooltips.sbaSwordKillsColor", tooltips.sbaSwordKillsColor, () -> defaultTooltips.sbaSwordKillsColor, v -> defaultTooltips.sbaSwordKillsColor = v))
						.option(bool("tooltips.sbaItemDungeonFloor", tooltips.sbaItemDungeonFloor, () -> defaultTooltips.sbaItemDungeonFloor, v -> defaultTooltips.sbaItemDungeonFloor = v))
						.option(color("tooltips.sbaItemDungeonFloorColor", tooltips.sbaItemDungeonFloorColor, () -> defaultTooltips.sbaItemDungeonFloorColor, v -> defaultTooltips.sbaItemDungeonFloorColor = v))
						.build())
				.group(stackingEnchants(tooltips.stackingEnchants, defaultTooltips.stackingEnchants))
				.group(DungeonProfitOptions.create(items.dungeonProfit, defaultItems.dungeonProfit))
				.group(ItemsEnchantOptions.enchants(items, defaultItems))
				.group(ItemsEnchantOptions.cooldowns(items, defaultItems))
				.group(ItemsEnchantOptions.addQolOptions(
						OptionGroup.createBuilder()
								.name(Component.translatable("skyme.items.qol")),
						items,
						defaultItems)
						.option(bool("qol.salvageHelper", qol.salvageHelper, () -> defaultQol.salvageHelper, v -> defaultQol.salvageHelper = v))
						.option(bool("qol.onlyHighlightDonatedItems", qol.onlyHighlightDonatedItems, () -> defaultQol.onlyHighlightDonatedItems, v -> defaultQol.onlyHighlightDonatedItems = v))
						.build())
				.group(tooltipScroll(items.tooltipScroll, defaultItems.tooltipScroll))
				.group(fancyTooltips(items.fancyTooltips, defaultItems.fancyTooltips))
				.build();
	}

	/**
	 * Builds the tooltip-scroll group. The enabled option needs its own builder, because bool
	 * always derives its description from the key while this one is computed. Both speed fields
	 * accept integers of at least 1, and smoothness is a double limited to 0.05 through 1 by its
	 * field controller.
	 */
	private static OptionGroup tooltipScroll(ItemsConfig.TooltipScroll scroll, ItemsConfig.TooltipScroll defaultScroll) {
		// Checked once, when the group is built. If TooltipScroll.originalLoaded() is true, a
		// translated note is appended to the enabled tooltip; otherwise the plain tooltip is used.
		MutableComponent enabledTooltip = TooltipScroll.originalLoaded()
				? Component.translatable("skyme.items.tooltipScroll.enabled.@Tooltip").append(Component.translatable("skyme.items.tooltipScroll.originalLoaded"))
				: Component.translatable("skyme.items.tooltipScroll.enabled.@Tooltip");
		// The scroll keys start with tooltipScroll., so bool resolves them under skyme.items. For
		// example, useWasd gets the name key skyme.items.tooltipScroll.useWasd and the description
		// key skyme.items.tooltipScroll.useWasd.@Tooltip.
		return OptionGroup.createBuilder()
				.name(Component.translatable("skyme.items.tooltipScroll"))
				.description(OptionDescription.of(Component.translatable("skyme.items.tooltipScroll.@Tooltip")))
				.option(Option.<Boolean>createBuilder()
						.name(Component.translatable("skyme.items.tooltipScroll.enabled"))
						.description(OptionDescription.of(enabledTooltip))
						.binding(scroll.enabled, () -> defaultScroll.enabled, v -> defaultScroll.enabled = v)
						.controller(iBooleanOption -> BooleanControllerBuilder.create(iBooleanOption).coloured(true))
						.build())
				.option(bool("tooltipScroll.scrollWheel", scroll.scrollWheel, () -> defaultScroll.scrollWheel, v -> defaultScroll.scrollWheel = v))
				.option(bool("tooltipScroll.useWasd", scroll.useWasd, () -> defaultScroll.useWasd, v -> defaultScroll.useWasd = v))
				.option(bool("tooltipScroll.startOnTop", scroll.startOnTop, () -> defaultScroll.startOnTop, v -> defaultScroll.startOnTop = v))
				.option(bool("tooltipScroll.resetWhenHidden", scroll.resetWhenHidden, () -> defaultScroll.resetWhenHidden, v -> defaultScroll.resetWhenHidden = v))
				.option(bool("tooltipScroll.useLeftShift", scroll.useLeftShift, () -> defaultScroll.useLeftShift, v -> defaultScroll.useLeftShift = v))
				.option(bool("tooltipScroll.invertHorizontal", scroll.invertHorizontal, () -> defaultScroll.invertHorizontal, v -> defaultScroll.invertHorizontal = v))
				.option(bool("tooltipScroll.invertVertical", scroll.invertVertical, () -> defaultScroll.invertVertical, v -> defaultScroll.invertVertical = v))
				.option(Option.<Integer>createBuilder()
						.name(Component.translatable("skyme.items.tooltipScroll.scrollSpeed"))
						.description(OptionDescription.of(Component.translatable("skyme.items.tooltipScroll.scrollSpeed.@Tooltip")))
						.binding(scroll.scrollSpeed, () -> defaultScroll.scrollSpeed, v -> defaultScroll.scrollSpeed = v)
						.controller(option -> IntegerFieldControllerBuilder.create(option).min(1))
						.build())
				.option(Option.<Integer>createBuilder()
						.name(Component.translatable("skyme.items.tooltipScroll.keyboardScrollSpeed"))
						.description(OptionDescription.of(Component.translatable("skyme.items.tooltipScroll.keyboardScrollSpeed.@Tooltip")))
						.binding(scroll.keyboardScrollSpeed, () -> defaultScroll.keyboardScrollSpeed, v -> defaultScroll.keyboardScrollSpeed = v)
						.controller(option -> IntegerFieldControllerBuilder.create(option).min(1))
						.build())
				.option(Option.<Double>createBuilder()
						.name(Component.translatable("skyme.items.tooltipScroll.smoothness"))
						.description(OptionDescription.of(Component.translatable("skyme.items.tooltipScroll.smoothness.@Tooltip")))
						.binding(scroll.smoothness, () -> defaultScroll.smoothness, v -> defaultScroll.smoothness = v)
						.controller(option -> DoubleFieldControllerBuilder.create(option).range(0.05, 1d))
						.build())
				.option(bool("tooltipScroll.matrixMode", scroll.matrixMode, () -> defaultScroll.matrixMode, v -> defaultScroll.matrixMode = v))
				.build();
	}

	/**
	 * Builds the fancy-tooltips group with one fancy call per toggle, so every option here is a
	 * coloured boolean whose keys sit under skyme.items.config.fancyTooltips rather than directly
	 * under skyme.items.
	 */
	private static OptionGroup fancyTooltips(ItemsConfig.FancyTooltips tips, ItemsConfig.FancyTooltips def) {
		// The group keys carry the extra config segment that bool does not add, which is why these
		// options go through fancy instead.
		return OptionGroup.createBuilder()
				.name(Component.translatable("skyme.items.config.fancyTooltips"))
				.description(OptionDescription.of(Component.translatable("skyme.items.config.fancyTooltips.@Tooltip")))
				.option(fancy("enabled", tips.enabled, () -> def.enabled, v -> def.enabled = v))
				.option(fancy("outsideSkyblock", tips.outsideSkyblock, () -> def.outsideSkyblock, v -> def.outsideSkyblock = v))
				.option(fancy("headerIcon", tips.headerIcon, () -> def.headerIcon, v -> def.headerIcon = v))
				.option(fancy("spinningItem", tips.spinningItem, () -> def.spinningItem, v -> def.spinningItem = v))
				.option(fancy("rarityFrame", tips.rarityFrame, () -> def.rarityFrame, v -> def.rarityFrame = v))
				.option(fancy("statLines", tips.statLines, () -> def.statLines, v -> def.statLines = v))
				.option(fancy("pixelStatIcons", tips.pixelStatIcons, () -> def.pixelStatIcons, v -> def.pixelStatIcons = v))
				.option(fancy("statBonuses", tips.statBonuses, () -> def.statBonuses, v -> def.statBonuses = v))
				.option(fancy("rarityTag", tips.rarityTag, () -> def.rarityTag, v -> def.rarityTag = v))
				.option(fancy("categoryTag", tips.categoryTag, () -> def.categoryTag, v -> def.categoryTag = v))
				.option(fancy("recombTag", tips.recombTag, () -> def.recombTag, v -> def.recombTag = v))
				.option(fancy("enrichmentTag", tips.enrichmentTag, () -> def.enrichmentTag, v -> def.enrichmentTag = v))
				.option(fancy("starsTag", tips.starsTag, () -> def.starsTag, v -> def.starsTag = v))
				.option(fancy("breakingPowerTag", tips.breakingPowerTag, () -> def.breakingPowerTag, v -> def.breakingPowerTag = v))
				.option(fancy("petCandyTag", tips.petCandyTag, () -> def.petCandyTag, v -> def.petCandyTag = v))
				.option(fancy("furnitureTag", tips.furnitureTag, () -> def.furnitureTag, v -> def.furnitureTag = v))
				.option(fancy("gemstones", tips.gemstones, () -> def.gemstones, v -> def.gemstones = v))
				.option(fancy("drillParts", tips.drillParts, () -> def.drillParts, v -> def.drillParts = v))
				.option(fancy("drillFuel", tips.drillFuel, () -> def.drillFuel, v -> def.drillFuel = v))
				.option(fancy("progressBars", tips.progressBars, () -> def.progressBars, v -> def.progressBars = v))
				.option(fancy("petAbilities", tips.petAbilities, () -> def.petAbilities, v -> def.petAbilities = v))
				.option(fancy("heldItem", tips.heldItem, () -> def.heldItem, v -> def.heldItem = v))
				.option(fancy("favouriteStar", tips.favouriteStar, () -> def.favouriteStar, v -> def.favouriteStar = v))
				.option(fancy("rodParts", tips.rodParts, () -> def.rodParts, v -> def.rodParts = v))
				.option(fancy("boosters", tips.boosters, () -> def.boosters, v -> def.boosters = v))
				.option(fancy("enchantedBooks", tips.enchantedBooks, () -> def.enchantedBooks, v -> def.enchantedBooks = v))
				.option(fancy("itemAbilities", tips.itemAbilities, () -> def.itemAbilities, v -> def.itemAbilities = v))
				.build();
	}

	/**
	 * Same shape as bool but with the prefix skyme.items.config.fancyTooltips. For key
	 * rarityFrame, the name key is skyme.items.config.fancyTooltips.rarityFrame and the
	 * description key adds .@Tooltip. defaultVal becomes the binding's first value, while get and
	 * set are the lambdas that reach the defaultConfig object.
	 */
	private static Option<Boolean> fancy(String key, boolean defaultVal, Supplier<Boolean> get, Consumer<Boolean> set) {
		// coloured(true) makes the boolean controller show its on and off state in colour,
		// matching the options built by bool.
		return Option.<Boolean>createBuilder()
				.name(Component.translatable("skyme.items.config.fancyTooltips." + key))
				.description(OptionDescription.of(Component.translatable("skyme.items.config.fancyTooltips." + key + ".@Tooltip")))
				.binding(defaultVal, get, set)
				.controller(iBooleanOption -> BooleanControllerBuilder.create(iBooleanOption).coloured(true))
				.build();
    }

    /**
     * Builds the stacking-enchants group. style and position are enum options over
     * ItemsConfig.StackingStyle and ItemsConfig.StackingPosition, both repaired by fillNulls when
     * null. The colour option goes through color, so its key resolves to
     * skyme.items.tooltips.stackingEnchants.color.
     */
    private static OptionGroup stackingEnchants(ItemsConfig.StackingEnchants enchants, ItemsConfig.StackingEnchants defaultEnchants) {
        // The keys passed to bool start with tooltips.stackingEnchants., so the options resolve
        // under skyme.items.tooltips.stackingEnchants rather than as a separate top-level section.
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.items.tooltips.stackingEnchants"))
                .description(OptionDescription.of(Component.translatable("skyme.items.tooltips.stackingEnchants.@Tooltip")))
                .option(bool("tooltips.stackingEnchants.enabled", enchants.enabled, () -> defaultEnchants.enabled, v -> defaultEnchants.enabled = v))
                .option(Option.<ItemsConfig.StackingStyle>createBuilder()
						.name(Component.translatable("skyme.items.tooltips.stackingEnchants.style"))
						.description(OptionDescription.of(Component.translatable("skyme.items.tooltips.stackingEnchants.style.@Tooltip")))
						.binding(enchants.style, () -> defaultEnchants.style, v -> defaultEnchants.style = v)
						.controller(option -> EnumControllerBuilder.create(option).enumClass(ItemsConfig.StackingStyle.class))
						.build())
				.option(Option.<ItemsConfig.StackingPosition>createBuilder()
						.name(Component.translatable("skyme.items.tooltips.stackingEnchants.position"))
						.description(OptionDescription.of(Component.translatable("skyme.items.tooltips.stackingEnchants.position.@Tooltip")))
						.binding(enchants.position, () -> defaultEnchants.position, v -> defaultEnchants.position = v)
						.controller(option -> EnumControllerBuilder.create(option).enumClass(ItemsConfig.StackingPosition.class))
						.build())
				.option(bool("tooltips.stackingEnchants.showMaxed", enchants.showMaxed, () -> defaultEnchants.showMaxed, v -> defaultEnchants.showMaxed = v))
				.option(color("tooltips.stackingEnchants.color", enchants.color, () -> defaultEnchants.color, v -> defaultEnchants.color = v))
				.build();
    }

	/**
	 * Wraps a packed int colour in a java.awt.Color option. The int is read with alpha (new
	 * Color(v, true)), so its top byte is the alpha channel, and every write forces that byte to
	 * 0xFF. Example: a picked colour whose getRGB() is 0x4033AA55 is stored as 0x4033AA55 |
	 * 0xFF000000 = 0xFF33AA55. The getter builds a new Color from get on each call.
	 */
	private static Option<Color> color(String key, int value, IntSupplier get, IntConsumer set) {
        // Keys resolve as skyme.items.<key> and skyme.items.<key>.@Tooltip.
        // ColorControllerBuilder::create is passed with no further settings, so the picker keeps
        // the library defaults.
        return Option.<Color>createBuilder()
                .name(Component.translatable("skyme.items." + key))
                .description(OptionDescription.of(Component.translatable("skyme.items." + key + ".@Tooltip")))
                .binding(new Color(value, true), () -> new Color(get.getAsInt(), true), c -> set.accept(c.getRGB() | 0xFF000000))
                .controller(ColorControllerBuilder::create)
                .build();
    }

    /**
     * Public shared helper for a coloured boolean option keyed under skyme.items. Example: key
     * protection.enabled gives the name key skyme.items.protection.enabled and the description key
     * skyme.items.protection.enabled.@Tooltip. defaultVal is the binding's first value; get
     * supplies the current value and set receives changes, both as boxed Booleans.
     */
    public static Option<Boolean> bool(String key, boolean defaultVal, Supplier<Boolean> get, Consumer<Boolean> set) {
		return Option.<Boolean>createBuilder()
				.name(Component.translatable("skyme.items." + key))
				.description(OptionDescription.of(Component.translatable("skyme.items." + key + ".@Tooltip")))
				.binding(defaultVal, get, set)
				.controller(iBooleanOption -> BooleanControllerBuilder.create(iBooleanOption).coloured(true))
				.build();
	}
}
