/*
 * Builds the Waypoints category of the config screen: one toggle bound to o.waypoints.enabled plus
 * three buttons that open Waypointer's GUI, its settings screen and its route catalog. Each button
 * goes through a shared wrapper that checks SkyMeWaypoints.running() at click time. If Waypointer
 * is not running, the button posts a gray chat message instead of running its action.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.waypointer.SkyMeWaypoints;
import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.screen.RouteCatalogScreen;
import dev.altevo.skyme.features.waypointer.screen.SettingsScreen;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The "Waypoints" tab — a single master toggle plus buttons into Waypointer's
 * own screens (GUI, settings, route catalog).
 *
 * <p>When Waypointer isn't running the buttons show a gray notice in chat
 * instead of opening anything.
 */
public final class WaypointsCategory {

	/**
	 * Key prefix that already includes the "waypoints." segment. The category name, the button
	 * label and the not-running message use full keys outside this prefix.
	 */
	private static final String KEY = "skyme.config.waypoints.";

	/**
	 * Static factory holder; never instantiated.
	 */
	private WaypointsCategory() {}

	/**
	 * defaults supplies the reset value for the toggle and o is the config being edited. The
	 * buttons do not touch either config.
	 */
	public static ConfigCategory create(SkyMeConfig defaults, SkyMeConfig o) {
		return ConfigCategory.createBuilder()
				.name(Component.translatable("skyme.config.waypoints"))
				.tooltip(Component.translatable(KEY + "@Tooltip"))
				.option(Option.<Boolean>createBuilder()
						.name(Component.translatable(KEY + "enabled"))
						.description(OptionDescription.of(Component.translatable(KEY + "enabled.@Tooltip")))
						.binding(defaults.waypoints.enabled,
								() -> o.waypoints.enabled,
								v -> o.waypoints.enabled = v)
						.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
						.build())
				.option(button("open", screen -> {
					// Close the config screen before opening Waypointer's GUI.
					Minecraft.getInstance().gui.setScreen(null);
					WaypointerClient.openGui();
				}))
				.option(button("settings", screen -> Minecraft.getInstance().gui.setScreen(
						new SettingsScreen(screen, WaypointerClient.config(), WaypointerClient.dungeonConfig()))))
				.option(button("routes", RouteCatalogScreen::open))
				.build();
	}

	/**
	 * Wraps action in a click handler that receives the current screen s, which the settings
	 * button uses as the parent of the screen it opens. Every button gets the same "open" label
	 * and a tooltip at KEY plus key plus ".@Tooltip".
	 */
	private static ButtonOption button(String key, Consumer<Screen> action) {
		return ButtonOption.createBuilder()
				.name(Component.translatable(KEY + key))
				.description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
				.text(Component.translatable("skyme.config.open"))
				.action(s -> {
					// Checked on each click rather than when the screen is built, so a button
					// starts working once Waypointer is running, without rebuilding the config
					// screen.
					if (SkyMeWaypoints.running()) {
						action.accept(s);
					} else {
						// The gray notice is sent in place of the action, so nothing opens and the
						// config screen stays where it is.
						SkyMe.message(Component.translatable("skyme.config.waypoints.notRunning")
								.withStyle(ChatFormatting.GRAY));
					}
				})
				.build();
	}
}
