/*
 * Builds the dungeon and chat settings pages of a YACL config screen as lists of option groups,
 * pairing each setting with the matching field of the mod config. Callers pass two SkyMeConfig
 * instances: the first supplies each option's default value, read once while the groups are built,
 * and the second is the draft that the option getters and setters read and write whenever the
 * screen asks. Most options come from the two private factories, which derive translation keys
 * from a shared prefix. Numeric options are built inline with slider or field limits, and two
 * sound-volume options come from SkyMeSoundOptions.
 */
package dev.altevo.skyme.features.shdungeonchat;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Static-only holder for the option builders; the private constructor below stops it from being
 * created.
 */
public final class ShDungeonChatOptions {
	/**
	 * Prefix joined to every relative key given to bool and color, so "dungeon.fel.line" becomes
	 * the name key "skyme.shdc.dungeon.fel.line" and the tooltip key
	 * "skyme.shdc.dungeon.fel.line.@Tooltip". Options built inline spell out their full keys
	 * without using this constant, so renaming the prefix means changing both places.
	 */
	private static final String KEY = "skyme.shdc.";

	/**
	 * Private so the class cannot be created; every member is static.
	 */
	private ShDungeonChatOptions() {
	}

	/**
	 * Returns the dungeon option groups, with config giving the defaults and draft receiving the
	 * edits. The two arguments may be the same object, but when they differ, resetting an option
	 * restores the value config held while these groups were built, not whatever config holds
	 * later.
	 */
	public static List<OptionGroup> dungeonGroups(final SkyMeConfig config, final SkyMeConfig draft) {
		// Read a single time, here, so every default below is fixed when the groups are built,
		// even if config's dungeon section changes afterwards.
		final ShDungeonChatConfig.Dungeon dungeon = config.shDungeonChat.dungeon;
		// The supplier looks up draft.shDungeonChat.dungeon again on every get and set rather than
		// caching it. If the draft's dungeon or shDungeonChat object is replaced while the screen
		// is open, the options follow the new object instead of writing into a stale one.
		final Supplier<ShDungeonChatConfig.Dungeon> d = () -> draft.shDungeonChat.dungeon;
		// The immutable list holds six groups, shown in this order: general dungeon, object hider,
		// low health alert, chests, party finder and race guide. All but the general and chest
		// groups start collapsed, and the low health, chest and race guide groups have no group
		// description. The pitch slider runs from 0.5 to 2.0 in steps of 0.1. Repeat count runs 1
		// to 20, class level 0 to 50 and look-ahead 1 to 30. The two SkyMeSoundOptions.volume
		// entries are not bound through d, so their storage is whatever that helper binds.
		return List.of(
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.shdc.dungeon.group"))
						.description(OptionDescription.of(Component.translatable("skyme.shdc.dungeon.group.@Tooltip")))
						.option(bool("dungeon.highlightDeathmites", dungeon.highlightDeathmites, () -> d.get().highlightDeathmites, b -> d.get().highlightDeathmites = b))
						.option(bool("dungeon.architectNotifier", dungeon.architectNotifier, () -> d.get().architectNotifier, b -> d.get().architectNotifier = b))
						.option(bool("dungeon.highlightSkeletonSkull", dungeon.highlightSkeletonSkull, () -> d.get().highlightSkeletonSkull, b -> d.get().highlightSkeletonSkull = b))
						.option(bool("dungeon.hideSkeletonSkull", dungeon.hideSkeletonSkull, () -> d.get().hideSkeletonSkull, b -> d.get().hideSkeletonSkull = b))
						.option(bool("dungeon.dungeonSecretCompass", dungeon.dungeonSecretCompass, () -> d.get().dungeonSecretCompass, b -> d.get().dungeonSecretCompass = b))
						.option(bool("dungeon.fel.highlight", dungeon.fel.highlight, () -> d.get().fel.highlight, b -> d.get().fel.highlight = b))
						.option(bool("dungeon.fel.line", dungeon.fel.line, () -> d.get().fel.line, b -> d.get().fel.line = b))
						.option(color("dungeon.fel.color", dungeon.fel.color, () -> d.get().fel.color, i -> d.get().fel.color = i))
						.option(bool("dungeon.trinityHelper.enabled", dungeon.trinityHelper.enabled, () -> d.get().trinityHelper.enabled, b -> d.get().trinityHelper.enabled = b))
						.option(bool("dungeon.trinityHelper.sendPartyChat", dungeon.trinityHelper.sendPartyChat, () -> d.get().trinityHelper.sendPartyChat, b -> d.get().trinityHelper.sendPartyChat = b))
						.option(bool("dungeon.trinityHelper.foundAlert", dungeon.trinityHelper.foundAlert, () -> d.get().trinityHelper.foundAlert, b -> d.get().trinityHelper.foundAlert = b))
						.option(SkyMeSoundOptions.volume(SkyMeSound.TRINITY_FOUND))
						.build(),
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.shdc.dungeon.objectHider.group"))
						.description(OptionDescription.of(Component.translatable("skyme.shdc.dungeon.objectHider.group.@Tooltip")))
						.collapsed(true)
						.option(bool("dungeon.objectHider.hideSuperboomTNT", dungeon.objectHider.hideSuperboomTNT, () -> d.get().objectHider.hideSuperboomTNT, b -> d.get().objectHider.hideSuperboomTNT = b))
						.option(bool("dungeon.objectHider.hideBlessing", dungeon.objectHider.hideBlessing, () -> d.get().objectHider.hideBlessing, b -> d.get().objectHider.hideBlessing = b))
						.option(bool("dungeon.objectHider.hideReviveStone", dungeon.objectHider.hideReviveStone, () -> d.get().objectHider.hideReviveStone, b -> d.get().objectHider.hideReviveStone = b))
						.option(bool("dungeon.objectHider.hidePremiumFlesh", dungeon.objectHider.hidePremiumFlesh, () -> d.get().objectHider.hidePremiumFlesh, b -> d.get().objectHider.hidePremiumFlesh = b))
						.option(bool("dungeon.objectHider.hideJournalEntry", dungeon.objectHider.hideJournalEntry, () -> d.get().objectHider.hideJournalEntry, b -> d.get().objectHider.hideJournalEntry = b))
						.option(bool("dungeon.objectHider.hideHealerOrbs", dungeon.objectHider.hideHealerOrbs, () -> d.get().objectHider.hideHealerOrbs, b -> d.get().objectHider.hideHealerOrbs = b))
						.option(bool("dungeon.objectHider.hideHealerFairy", dungeon.objectHider.hideHealerFairy, () -> d.get().objectHider.hideHealerFairy, b -> d.get().objectHider.hideHealerFairy = b))
						.option(bool("dungeon.damageSplashBoss", dungeon.damageSplashBoss, () -> d.get().damageSplashBoss, b -> d.get().damageSplashBoss = b))
						.option(bool("dungeon.cleanEnd.enabled", dungeon.cleanEnd.enabled, () -> d.get().cleanEnd.enabled, b -> d.get().cleanEnd.enabled = b))
						.option(bool("dungeon.cleanEnd.f3IgnoreGuardians", dungeon.cleanEnd.f3IgnoreGuardians, () -> d.get().cleanEnd.f3IgnoreGuardians, b -> d.get().cleanEnd.f3IgnoreGuardians = b))
						.build(),
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.shdc.dungeon.lowHealthAlert.group"))
						.collapsed(true)
						.option(bool("dungeon.lowHealthAlert.enabled", dungeon.lowHealthAlert.enabled, () -> d.get().lowHealthAlert.enabled, b -> d.get().lowHealthAlert.enabled = b))
						.option(bool("dungeon.lowHealthAlert.onlyWhileHealer", dungeon.lowHealthAlert.onlyWhileHealer, () -> d.get().lowHealthAlert.onlyWhileHealer, b -> d.get().lowHealthAlert.onlyWhileHealer = b))
						.option(Option.<Float>createBuilder()
								.name(Component.translatable("skyme.shdc.dungeon.lowHealthAlert.pitch"))
								.description(OptionDescription.of(Component.translatable("skyme.shdc.dungeon.lowHealthAlert.pitch.@Tooltip")))
								.binding(dungeon.lowHealthAlert.pitch, () -> d.get().lowHealthAlert.pitch, v -> d.get().lowHealthAlert.pitch = v)
								.controller(o -> FloatSliderControllerBuilder.create(o).range(0.5F, 2.0F).step(0.1F))
								.build())
						.option(Option.<Integer>createBuilder()
								.name(Component.translatable("skyme.shdc.dungeon.lowHealthAlert.repeatSound"))
								.description(OptionDescription.of(Component.translatable("skyme.shdc.dungeon.lowHealthAlert.repeatSound.@Tooltip")))
								.binding(dungeon.lowHealthAlert.repeatSound, () -> d.get().lowHealthAlert.repeatSound, v -> d.get().lowHealthAlert.repeatSound = v)
								.controller(o -> IntegerSliderControllerBuilder.create(o).range(1, 20).step(1))
								.build())
						.option(SkyMeSoundOptions.volume(SkyMeSound.TEAMMATE_LOW_HEALTH))
						.build(),
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.shdc.dungeon.chest.group"))
						.option(bool("dungeon.croesusUnopenedChestTracker", dungeon.croesusUnopenedChestTracker, () -> d.get().croesusUnopenedChestTracker, b -> d.get().croesusUnopenedChestTracker = b))
						.option(bool("dungeon.chest.showUsedKismets", dungeon.chest.showUsedKismets, () -> d.get().chest.showUsedKismets, b -> d.get().chest.showUsedKismets = b))
						.option(bool("dungeon.chest.kismetStackSize", dungeon.chest.kismetStackSize, () -> d.get().chest.kismetStackSize, b -> d.get().chest.kismetStackSize = b))
						.option(bool("dungeon.chest.croesusLimit", dungeon.chest.croesusLimit, () -> d.get().chest.croesusLimit, b -> d.get().chest.croesusLimit = b))
						.build(),
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.shdc.dungeon.partyFinder.group"))
						.description(OptionDescription.of(Component.translatable("skyme.shdc.dungeon.partyFinder.group.@Tooltip")))
						.collapsed(true)
						.option(bool("dungeon.partyFinder.coloredClassLevel", dungeon.partyFinder.coloredClassLevel, () -> d.get().partyFinder.coloredClassLevel, b -> d.get().partyFinder.coloredClassLevel = b))
						.option(bool("dungeon.partyFinder.floorAsStackSize", dungeon.partyFinder.floorAsStackSize, () -> d.get().partyFinder.floorAsStackSize, b -> d.get().partyFinder.floorAsStackSize = b))
						.option(bool("dungeon.partyFinder.markPaidCarries", dungeon.partyFinder.markPaidCarries, () -> d.get().partyFinder.markPaidCarries, b -> d.get().partyFinder.markPaidCarries = b))
						.option(bool("dungeon.partyFinder.markNonPugs", dungeon.partyFinder.markNonPugs, () -> d.get().partyFinder.markNonPugs, b -> d.get().partyFinder.markNonPugs = b))
						.option(Option.<Integer>createBuilder()
								.name(Component.translatable("skyme.shdc.dungeon.partyFinder.markBelowClassLevel"))
								.description(OptionDescription.of(Component.translatable("skyme.shdc.dungeon.partyFinder.markBelowClassLevel.@Tooltip")))
								.binding(dungeon.partyFinder.markBelowClassLevel, () -> d.get().partyFinder.markBelowClassLevel, v -> d.get().partyFinder.markBelowClassLevel = v)
								.controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 50).step(1))
								.build())
						.option(bool("dungeon.partyFinder.markIneligibleGroups", dungeon.partyFinder.markIneligibleGroups, () -> d.get().partyFinder.markIneligibleGroups, b -> d.get().partyFinder.markIneligibleGroups = b))
						.option(bool("dungeon.partyFinder.markMissingClass", dungeon.partyFinder.markMissingClass, () -> d.get().partyFinder.markMissingClass, b -> d.get().partyFinder.markMissingClass = b))
						.option(bool("dungeon.partyFinder.showMissingClasses", dungeon.partyFinder.showMissingClasses, () -> d.get().partyFinder.showMissingClasses, b -> d.get().partyFinder.showMissingClasses = b))
						.build(),
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.shdc.dungeon.dungeonsRaceGuide.group"))
						.collapsed(true)
						.option(bool("dungeon.dungeonsRaceGuide.enabled", dungeon.dungeonsRaceGuide.enabled, () -> d.get().dungeonsRaceGuide.enabled, b -> d.get().dungeonsRaceGuide.enabled = b))
						.option(Option.<Integer>createBuilder()
								.name(Component.translatable("skyme.shdc.dungeon.dungeonsRaceGuide.lookAhead"))
								.description(OptionDescription.of(Component.translatable("skyme.shdc.dungeon.dungeonsRaceGuide.lookAhead.@Tooltip")))
								.binding(dungeon.dungeonsRaceGuide.lookAhead, () -> d.get().dungeonsRaceGuide.lookAhead, v -> d.get().dungeonsRaceGuide.lookAhead = v)
								.controller(o -> IntegerSliderControllerBuilder.create(o).range(1, 30).step(1))
								.build())
						.option(bool("dungeon.dungeonsRaceGuide.rainbowColor", dungeon.dungeonsRaceGuide.rainbowColor, () -> d.get().dungeonsRaceGuide.rainbowColor, b -> d.get().dungeonsRaceGuide.rainbowColor = b))
						.option(color("dungeon.dungeonsRaceGuide.monochromeColor", dungeon.dungeonsRaceGuide.monochromeColor, () -> d.get().dungeonsRaceGuide.monochromeColor, i -> d.get().dungeonsRaceGuide.monochromeColor = i))
						.build()
		);
	}

	/**
	 * Chat counterpart of dungeonGroups, with the same contract: config gives the defaults, read
	 * once, and draft is read and written through a supplier.
	 */
	public static List<OptionGroup> chatGroups(final SkyMeConfig config, final SkyMeConfig draft) {
		// Snapshot of config's chat section, whose field values become the reset defaults of every
		// chat option.
		final ShDungeonChatConfig.Chat chat = config.shDungeonChat.chat;
		// Re-resolves the draft chat section on each call, for the same reason as the dungeon
		// supplier.
		final Supplier<ShDungeonChatConfig.Chat> c = () -> draft.shDungeonChat.chat;
		// Two groups: the general chat group is expanded and has a description, while the stash
		// group starts collapsed and has none. The stash warning threshold uses a typed integer
		// field limited to 0 through 1,000,000 rather than a slider, since a slider over that span
		// could not pick exact values.
		return List.of(
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.shdc.chat.group"))
						.description(OptionDescription.of(Component.translatable("skyme.shdc.chat.group.@Tooltip")))
						.option(bool("chat.currentChatDisplay", chat.currentChatDisplay, () -> c.get().currentChatDisplay, b -> c.get().currentChatDisplay = b))
						.option(bool("chat.compactBestiaryMessage", chat.compactBestiaryMessage, () -> c.get().compactBestiaryMessage, b -> c.get().compactBestiaryMessage = b))
						.option(bool("chat.skyBlockXPInChat", chat.skyBlockXPInChat, () -> c.get().skyBlockXPInChat, b -> c.get().skyBlockXPInChat = b))
						.option(bool("chat.hideJacob", chat.hideJacob, () -> c.get().hideJacob, b -> c.get().hideJacob = b))
						.option(bool("chat.hideSkyMall", chat.hideSkyMall, () -> c.get().hideSkyMall, b -> c.get().hideSkyMall = b))
						.option(bool("chat.hideLottery", chat.hideLottery, () -> c.get().hideLottery, b -> c.get().hideLottery = b))
						.option(bool("chat.darkAuctionItemDisplay", chat.darkAuctionItemDisplay, () -> c.get().darkAuctionItemDisplay, b -> c.get().darkAuctionItemDisplay = b))
						.option(bool("chat.rareDropMessages.petRarity", chat.rareDropMessages.petRarity, () -> c.get().rareDropMessages.petRarity, b -> c.get().rareDropMessages.petRarity = b))
						.option(bool("chat.compactPotionMessages.enabled", chat.compactPotionMessages.enabled, () -> c.get().compactPotionMessages.enabled, b -> c.get().compactPotionMessages.enabled = b))
						.option(bool("chat.compactPotionMessages.clickableChatMessage", chat.compactPotionMessages.clickableChatMessage, () -> c.get().compactPotionMessages.clickableChatMessage, b -> c.get().compactPotionMessages.clickableChatMessage = b))
						.build(),
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.shdc.chat.stashMessages.group"))
						.collapsed(true)
						.option(bool("chat.stashMessages.enabled", chat.stashMessages.enabled, () -> c.get().stashMessages.enabled, b -> c.get().stashMessages.enabled = b))
						.option(bool("chat.stashMessages.hideDuplicateWarning", chat.stashMessages.hideDuplicateWarning, () -> c.get().stashMessages.hideDuplicateWarning, b -> c.get().stashMessages.hideDuplicateWarning = b))
						.option(bool("chat.stashMessages.worldChangeReset", chat.stashMessages.worldChangeReset, () -> c.get().stashMessages.worldChangeReset, b -> c.get().stashMessages.worldChangeReset = b))
						.option(bool("chat.stashMessages.hideAddedMessages", chat.stashMessages.hideAddedMessages, () -> c.get().stashMessages.hideAddedMessages, b -> c.get().stashMessages.hideAddedMessages = b))
						.option(Option.<Integer>createBuilder()
								.name(Component.translatable("skyme.shdc.chat.stashMessages.hideLowWarningsThreshold"))
								.description(OptionDescription.of(Component.translatable("skyme.shdc.chat.stashMessages.hideLowWarningsThreshold.@Tooltip")))
								.binding(chat.stashMessages.hideLowWarningsThreshold, () -> c.get().stashMessages.hideLowWarningsThreshold, v -> c.get().stashMessages.hideLowWarningsThreshold = v)
								.controller(o -> IntegerFieldControllerBuilder.create(o).range(0, 1_000_000))
								.build())
						.option(bool("chat.stashMessages.useViewStash", chat.stashMessages.useViewStash, () -> c.get().stashMessages.useViewStash, b -> c.get().stashMessages.useViewStash = b))
						.option(bool("chat.stashMessages.tabCompleteStashCommand", chat.stashMessages.tabCompleteStashCommand, () -> c.get().stashMessages.tabCompleteStashCommand, b -> c.get().stashMessages.tabCompleteStashCommand = b))
						.build()
		);
	}

	/**
	 * Builds a yes/no option from a key relative to KEY, the default value, and the getter and
	 * setter that reach into the draft. The setter is handed a boxed Boolean and the callers
	 * assign it to primitive fields, so a null from the controller would fail on unboxing.
	 */
	private static Option<Boolean> bool(final String key, final boolean initial, final Supplier<Boolean> getter, final Consumer<Boolean> setter) {
		// The coloured boolean controller shows the on and off states in colour; it is shared by
		// every boolean option built here.
		return Option.<Boolean>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
				.binding(initial, getter, setter)
				.controller(o -> BooleanControllerBuilder.create(o).coloured(true))
				.build();
	}

	/**
	 * Builds a colour option for a config field that stores ARGB as an int, converting between
	 * that int and the java.awt.Color that YACL's colour controller works with. Example:
	 * 0x80FF0000 becomes a Color with alpha 128 and red 255, and getRGB returns 0x80FF0000 when
	 * the value is written back.
	 */
	private static Option<Color> color(final String key, final int initial, final Supplier<Integer> getter, final Consumer<Integer> setter) {
		// Each conversion passes true as hasalpha, so the top byte is kept as alpha rather than
		// forced opaque, and allowAlpha lets the picker edit it. Without that flag, 0x80FF0000
		// would read back as 0xFFFF0000. The default is converted once at build time, while the
		// getter makes a fresh Color from the draft field on every read.
		return Option.<Color>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
				.binding(new Color(initial, true), () -> new Color(getter.get(), true), c -> setter.accept(c.getRGB()))
				.controller(o -> ColorControllerBuilder.create(o).allowAlpha(true))
				.build();
	}
}
