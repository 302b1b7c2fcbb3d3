/*
 * Builds the config screen groups for the SkyblockAddons chat toggles plus the effects HUD toggle,
 * each shown as a coloured boolean switch. Default values come from the passed config snapshot.
 * Reads and writes go through the supplier, so they reach whichever MiscConfig it returns at that
 * moment.
 */
package dev.altevo.skyme.features.misc.sbachat;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.altevo.skyme.config.MiscConfig;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Config screen groups of the SkyblockAddons chat toggles */
public final class SbaChatOptions {

	private SbaChatOptions() {}

	public static List<OptionGroup> groups(MiscConfig misc, Supplier<MiscConfig> current) {
		SbaChatConfig chat = misc.sbaChat;
		// Evaluated again on every get and set rather than reusing chat, so the bindings never
		// write into the object that supplies the defaults.
		Supplier<SbaChatConfig> sba = () -> current.get().sbaChat;
		// The first group holds the chat line toggles and the second the HUD ones. hideEffectsHud
		// sits on MiscConfig itself, so its getter and setter use current directly instead of sba.
		return List.of(
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.misc.sbaChat.group.chat"))
						.option(bool("disableTeleportPadMessages", chat.disableTeleportPadMessages,
								() -> sba.get().disableTeleportPadMessages, value -> sba.get().disableTeleportPadMessages = value))
						.option(bool("disableMortMessages", chat.disableMortMessages,
								() -> sba.get().disableMortMessages, value -> sba.get().disableMortMessages = value))
						.option(bool("disableBossMessages", chat.disableBossMessages,
								() -> sba.get().disableBossMessages, value -> sba.get().disableBossMessages = value))
						.option(bool("playerSymbolsInChat", chat.playerSymbolsInChat,
								() -> sba.get().playerSymbolsInChat, value -> sba.get().playerSymbolsInChat = value))
						.option(bool("showProfileType", chat.showProfileType,
								() -> sba.get().showProfileType, value -> sba.get().showProfileType = value))
						.option(bool("showNetherFaction", chat.showNetherFaction,
								() -> sba.get().showNetherFaction, value -> sba.get().showNetherFaction = value))
						.build(),
				OptionGroup.createBuilder()
						.name(Component.translatable("skyme.misc.sbaChat.group.hud"))
						.option(bool("hideTrueDefense", chat.hideTrueDefense,
								() -> sba.get().hideTrueDefense, value -> sba.get().hideTrueDefense = value))
						.option(bool("hideEffectsHud", misc.hideEffectsHud.enabled,
								() -> current.get().hideEffectsHud.enabled, value -> current.get().hideEffectsHud.enabled = value))
						.build());
	}

	/**
	 * The key forms both translation keys, for example "hideTrueDefense" gives
	 * skyme.misc.sbaChat.hideTrueDefense and skyme.misc.sbaChat.hideTrueDefense.@Tooltip. The
	 * defaultValue is what the binding restores on reset.
	 */
	private static Option<Boolean> bool(String key, boolean defaultValue, Supplier<Boolean> get, Consumer<Boolean> set) {
		return Option.<Boolean>createBuilder()
				.name(Component.translatable("skyme.misc.sbaChat." + key))
				.description(OptionDescription.of(Component.translatable("skyme.misc.sbaChat." + key + ".@Tooltip")))
				.binding(defaultValue, get, set)
				.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
				.build();
	}
}
