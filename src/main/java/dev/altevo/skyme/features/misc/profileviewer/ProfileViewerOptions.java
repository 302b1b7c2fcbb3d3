/*
 * Builds the YACL settings for the profile viewer as a single option group under
 * "skyme.misc.profileViewer". The group holds eight options: seven boolean toggles and one integer
 * slider for the viewer scale. Each option's name key is the group key plus a suffix that matches
 * the config field it binds, and its tooltip key adds ".@Tooltip". The bindings call the supplier
 * on every read and write, so they always act on the config instance current at that moment. The
 * defaults object supplies only the reset values.
 */
package dev.altevo.skyme.features.misc.profileviewer;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class ProfileViewerOptions {
	/**
	 * Only static use is intended, so no instances are made.
	 */
	private ProfileViewerOptions() {
	}

	/**
	 * Returns a one-element immutable list. Every boolean option uses coloured on/off text. The
	 * scale slider runs from 75 to 150 in steps of 5, which gives 16 positions, and it shows a
	 * value of 100 as "100%". The slider itself keeps the value inside that range, but the bound
	 * field is a plain int, so a value written to the config some other way is not clamped here.
	 */
	public static List<OptionGroup> groups(ProfileViewerConfig defaults, Supplier<ProfileViewerConfig> currentConfig) {
		// Options appear in the menu in the order they are added here, starting with the enabled
		// toggle and ending with the onlyOnHypixel toggle.
		return List.of(
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.misc.profileViewer"))
						.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.@Tooltip")))
						.option(Option.<Boolean>createBuilder()
								.name(Component.translatable("skyme.misc.profileViewer.enabled"))
								.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.enabled.@Tooltip")))
								.binding(defaults.enabled, () -> currentConfig.get().enabled, v -> currentConfig.get().enabled = v)
								.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
								.build())
						.option(Option.<Integer>createBuilder()
								.name(Component.translatable("skyme.misc.profileViewer.viewerScale"))
								.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.viewerScale.@Tooltip")))
								.binding(defaults.viewerScale, () -> currentConfig.get().viewerScale, v -> currentConfig.get().viewerScale = v)
								.controller(opt -> IntegerSliderControllerBuilder.create(opt)
										.range(75, 150)
										.step(5)
										.formatValue(v -> Component.literal(v + "%")))
								.build())
						.option(Option.<Boolean>createBuilder()
								.name(Component.translatable("skyme.misc.profileViewer.rememberLastTab"))
								.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.rememberLastTab.@Tooltip")))
								.binding(defaults.rememberLastTab, () -> currentConfig.get().rememberLastTab, v -> currentConfig.get().rememberLastTab = v)
								.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
								.build())
						.option(Option.<Boolean>createBuilder()
								.name(Component.translatable("skyme.misc.profileViewer.colourBlindBars"))
								.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.colourBlindBars.@Tooltip")))
								.binding(defaults.colourBlindBars, () -> currentConfig.get().colourBlindBars, v -> currentConfig.get().colourBlindBars = v)
								.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
								.build())
						.option(Option.<Boolean>createBuilder()
								.name(Component.translatable("skyme.misc.profileViewer.keyboardHints"))
								.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.keyboardHints.@Tooltip")))
								.binding(defaults.keyboardHints, () -> currentConfig.get().keyboardHints, v -> currentConfig.get().keyboardHints = v)
								.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
								.build())
						.option(Option.<Boolean>createBuilder()
								.name(Component.translatable("skyme.misc.profileViewer.partyJoinLinks"))
								.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.partyJoinLinks.@Tooltip")))
								.binding(defaults.partyJoinLinks, () -> currentConfig.get().partyJoinLinks, v -> currentConfig.get().partyJoinLinks = v)
								.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
								.build())
						.option(Option.<Boolean>createBuilder()
								.name(Component.translatable("skyme.misc.profileViewer.hypixelMenuButton"))
								.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.hypixelMenuButton.@Tooltip")))
								.binding(defaults.hypixelMenuButton, () -> currentConfig.get().hypixelMenuButton, v -> currentConfig.get().hypixelMenuButton = v)
								.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
								.build())
						.option(Option.<Boolean>createBuilder()
								.name(Component.translatable("skyme.misc.profileViewer.onlyOnHypixel"))
								.description(OptionDescription.of(Component.translatable("skyme.misc.profileViewer.onlyOnHypixel.@Tooltip")))
								.binding(defaults.onlyOnHypixel, () -> currentConfig.get().onlyOnHypixel, v -> currentConfig.get().onlyOnHypixel = v)
								.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
								.build())
						.build()
		);
	}
}
