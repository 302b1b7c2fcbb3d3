/*
 * Builds the YACL settings screen for HanniMiscConfig as three option groups: general features,
 * pets and commands. Every option's default comes from the config passed in, while its getter and
 * setter call the supplier on each use, so edits land on whatever instance the supplier returns at
 * that moment. Boolean settings all go through one helper that derives the name and tooltip
 * translation keys from the field path. The pet highlight colour is the one option built inline,
 * because it needs a colour controller that keeps the alpha channel.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Static-only factory for option groups; the private constructor keeps it from being instantiated.
 */
public final class HanniMiscOptions {
	/**
	 * Prefix for every translation key; the trailing dot means "group" becomes
	 * "skyme.misc.hanniMisc.group".
	 */
	private static final String KEY = "skyme.misc.hanniMisc.";

	private HanniMiscOptions() {}

	/**
	 * Both config and the instance the supplier returns must have non-null nested holders, because
	 * paths such as config.petExpTooltip.enabled are dereferenced without checks. Running
	 * HanniMiscConfig.fillNulls on them first meets this precondition.
	 */
	public static List<OptionGroup> groups(
		HanniMiscConfig config,
		Supplier<HanniMiscConfig> supplier
	) {
		// Returns an immutable list of three groups, with options in the order they are added. In
		// the colour option, new Color(int, true) keeps the top eight bits of the stored int as
		// alpha, and getRGB writes back the full ARGB int. With hasalpha false, java.awt.Color
		// would force the colour to opaque, and saving would lose the translucency of the default.
		// The general group leaves importedFromSkyHanni and fixDoubleClicks without any option.
		return List.of(OptionGroup.createBuilder()
				.name(Component.translatable(KEY + "group"))
				.option(bool(
						"hideTemporaryArmorStands",
						config.hideTemporaryArmorStands,
						() -> supplier.get().hideTemporaryArmorStands,
						value -> supplier.get().hideTemporaryArmorStands = value))
				.option(bool(
						"brewingStandOverlay",
						config.brewingStandOverlay,
						() -> supplier.get().brewingStandOverlay,
						value -> supplier.get().brewingStandOverlay = value))
				.option(bool("xpInInventory", config.xpInInventory, () -> supplier.get().xpInInventory,
						value -> supplier.get().xpInInventory = value))
				.option(bool(
						"hidePiggyScoreboard",
						config.hidePiggyScoreboard,
						() -> supplier.get().hidePiggyScoreboard,
						value -> supplier.get().hidePiggyScoreboard = value))
				.option(bool(
						"crystalHollowsJoin",
						config.crystalHollowsJoin,
						() -> supplier.get().crystalHollowsJoin,
						value -> supplier.get().crystalHollowsJoin = value))
				.option(bool(
						"serverRestartTitle",
						config.serverRestartTitle,
						() -> supplier.get().serverRestartTitle,
						value -> supplier.get().serverRestartTitle = value))
				.option(bool(
						"restorePieceOfWizardPortalLore",
						config.restorePieceOfWizardPortalLore,
						() -> supplier.get().restorePieceOfWizardPortalLore,
						value -> supplier.get().restorePieceOfWizardPortalLore = value))
				.option(bool(
						"accountUpgradeReminder",
						config.accountUpgradeReminder,
						() -> supplier.get().accountUpgradeReminder,
						value -> supplier.get().accountUpgradeReminder = value))
				.option(bool(
						"showTimeInLimbo",
						config.showTimeInLimbo,
						() -> supplier.get().showTimeInLimbo,
						value -> supplier.get().showTimeInLimbo = value))
				.option(bool(
						"showLimboTimeInPlaytimeDetailed",
						config.showLimboTimeInPlaytimeDetailed,
						() -> supplier.get().showLimboTimeInPlaytimeDetailed,
						value -> supplier.get().showLimboTimeInPlaytimeDetailed = value))
				.option(bool(
						"chargeBottleNotification",
						config.chargeBottleNotification,
						() -> supplier.get().chargeBottleNotification,
						value -> supplier.get().chargeBottleNotification = value))
				.option(bool(
						"unknownPerkpocalypseMayorWarning",
						config.unknownPerkpocalypseMayorWarning,
						() -> supplier.get().unknownPerkpocalypseMayorWarning,
						value -> supplier.get().unknownPerkpocalypseMayorWarning = value))
				.option(bool("gfsPiggyBank", config.gfsPiggyBank, () -> supplier.get().gfsPiggyBank,
						value -> supplier.get().gfsPiggyBank = value))
				.option(bool("coralFishHelper", config.coralFishHelper, () -> supplier.get().coralFishHelper,
						value -> supplier.get().coralFishHelper = value))
				.build(),
				OptionGroup.createBuilder()
					.name(Component.translatable(KEY + "pets"))
					.option(bool(
							"petExpTooltip.enabled",
							config.petExpTooltip.enabled,
							() -> supplier.get().petExpTooltip.enabled,
							value -> supplier.get().petExpTooltip.enabled = value))
					.option(bool(
							"petExpTooltip.showAlways",
							config.petExpTooltip.showAlways,
							() -> supplier.get().petExpTooltip.showAlways,
							value -> supplier.get().petExpTooltip.showAlways = value))
					.option(bool(
							"petExpTooltip.showDragonEgg",
							config.petExpTooltip.showDragonEgg,
							() -> supplier.get().petExpTooltip.showDragonEgg,
							value -> supplier.get().petExpTooltip.showDragonEgg = value))
					.option(bool(
							"tamingSixty.enabled",
							config.tamingSixty.enabled,
							() -> supplier.get().tamingSixty.enabled,
							value -> supplier.get().tamingSixty.enabled = value))
					.option(bool(
							"tamingSixty.otherTiers",
							config.tamingSixty.otherTiers,
							() -> supplier.get().tamingSixty.otherTiers,
							value -> supplier.get().tamingSixty.otherTiers = value))
					.option(bool(
							"highlightPet.enabled",
							config.highlightPet.enabled,
							() -> supplier.get().highlightPet.enabled,
							value -> supplier.get().highlightPet.enabled = value))
					.option(Option.<Color>createBuilder()
						.name(Component.translatable(KEY + "highlightPet.color"))
						.description(OptionDescription.of(Component.translatable(
							KEY + "highlightPet.color.@Tooltip"
						)))
						.binding(
							new Color(config.highlightPet.color, true),
							() -> new Color(supplier.get().highlightPet.color, true),
							color -> supplier.get().highlightPet.color = color.getRGB()
						)
						.controller(opt -> ColorControllerBuilder.create(opt).allowAlpha(true))
						.build())
					.build(),
				OptionGroup.createBuilder()
					.name(Component.translatable(KEY + "commands"))
					.option(bool(
							"viewRecipeLowerCase",
							config.viewRecipeLowerCase,
							() -> supplier.get().viewRecipeLowerCase,
							value -> supplier.get().viewRecipeLowerCase = value))
					.option(bool(
							"tabComplete.islandPlayers",
							config.tabComplete.islandPlayers,
							() -> supplier.get().tabComplete.islandPlayers,
							value -> supplier.get().tabComplete.islandPlayers = value))
					.option(bool(
							"tabComplete.friends",
							config.tabComplete.friends,
							() -> supplier.get().tabComplete.friends,
							value -> supplier.get().tabComplete.friends = value))
					.option(bool(
							"tabComplete.onlyBestFriends",
							config.tabComplete.onlyBestFriends,
							() -> supplier.get().tabComplete.onlyBestFriends,
							value -> supplier.get().tabComplete.onlyBestFriends = value))
					.option(bool(
							"tabComplete.party",
							config.tabComplete.party,
							() -> supplier.get().tabComplete.party,
							value -> supplier.get().tabComplete.party = value))
					.option(bool(
							"tabComplete.vipVisits",
							config.tabComplete.vipVisits,
							() -> supplier.get().tabComplete.vipVisits,
							value -> supplier.get().tabComplete.vipVisits = value))
					.option(bool(
							"tabComplete.gfsSack",
							config.tabComplete.gfsSack,
							() -> supplier.get().tabComplete.gfsSack,
							value -> supplier.get().tabComplete.gfsSack = value))
					.option(bool(
							"tabComplete.viewrecipeItems",
							config.tabComplete.viewrecipeItems,
							() -> supplier.get().tabComplete.viewrecipeItems,
							value -> supplier.get().tabComplete.viewrecipeItems = value))
					.build());
	}

	/**
	 * The name serves as both the label key and the tooltip key. For example, "tabComplete.party"
	 * gives "skyme.misc.hanniMisc.tabComplete.party" and
	 * "skyme.misc.hanniMisc.tabComplete.party.@Tooltip". The value argument is only the default
	 * that YACL resets to; the supplier and consumer are the live binding to the config.
	 */
	private static Option<Boolean> bool(
		String name,
		boolean value,
		Supplier<Boolean> supplier,
		Consumer<Boolean> consumer
	) {
		// coloured(true) asks the boolean controller to draw its on and off text in colour;
		// everything else about the option comes from the arguments.
		return Option.<Boolean>createBuilder()
			.name(Component.translatable(KEY + name))
			.description(OptionDescription.of(Component.translatable(KEY + name + ".@Tooltip")))
			.binding(value, supplier, consumer)
			.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
			.build();
	}
}
