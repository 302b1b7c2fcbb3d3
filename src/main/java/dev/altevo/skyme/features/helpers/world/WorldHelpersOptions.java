/*
 * Builds the YACL option groups for the world-helper settings, in the order the list returns them.
 * Every option's name key is KEY plus a dotted path, and its description key adds ".@Tooltip".
 * Boolean, float and colour options go through three helpers, while the two enum options are built
 * inline. Defaults are read once from config. The getters and setters call supplier each time they
 * run, so they act on whatever config instance it returns at that moment.
 */
package dev.altevo.skyme.features.helpers.world;

import dev.altevo.skyme.features.helpers.world.waypoint.Waypoint;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** The configuration-screen groups for the world helpers: waypoints, teleport overlay, mythological ritual, builder's wand. */
public final class WorldHelpersOptions {
    /**
     * Example: "waypoints.renderLine" becomes "skyme.helpers.world.waypoints.renderLine", with the
     * description key "skyme.helpers.world.waypoints.renderLine.@Tooltip".
     */
    private static final String KEY = "skyme.helpers.world.";

    private WorldHelpersOptions() {
    }

    /** Defaults come from {@code config}; getters and setters go through {@code supplier} when they run. */
    public static List<OptionGroup> groups(WorldHelpersConfig config, Supplier<WorldHelpersConfig> supplier) {
        List<OptionGroup> out = new ArrayList<>();
        // Read only for defaults; every getter and setter goes through supplier instead, so they
        // do not keep this instance.
        WorldHelpersConfig.Waypoints w = config.waypoints;
        // The waypoint-type enum is built inline, since the helpers cover only booleans, floats
        // and colours. Line width and activation radius both slide from 1 to 10 in steps of 0.1.
        // The chat-waypoint and share-position switches gate ChatPositionShare's link and command.
        out.add(group("waypoints")
                .option(bool("waypoints.enableWaypoints", w.enableWaypoints, () -> supplier.get().waypoints.enableWaypoints, v -> supplier.get().waypoints.enableWaypoints = v))
                .option(Option.<Waypoint.Type>createBuilder()
                        .name(Component.translatable(KEY + "waypoints.waypointType"))
                        .description(OptionDescription.of(Component.translatable(KEY + "waypoints.waypointType.@Tooltip")))
                        .binding(w.waypointType, () -> supplier.get().waypoints.waypointType, v -> supplier.get().waypoints.waypointType = v)
                        .controller(o -> EnumControllerBuilder.create(o).enumClass(Waypoint.Type.class))
                        .build())
                .option(bool("waypoints.renderLine", w.renderLine, () -> supplier.get().waypoints.renderLine, v -> supplier.get().waypoints.renderLine = v))
                .option(color("waypoints.lineColor", w.lineColor, () -> supplier.get().waypoints.lineColor, v -> supplier.get().waypoints.lineColor = v))
                .option(slider("waypoints.lineWidth", w.lineWidth, 1f, 10f, () -> supplier.get().waypoints.lineWidth, v -> supplier.get().waypoints.lineWidth = v))
                .option(bool("waypoints.allowSkippingWaypoints", w.allowSkippingWaypoints, () -> supplier.get().waypoints.allowSkippingWaypoints, v -> supplier.get().waypoints.allowSkippingWaypoints = v))
                .option(bool("waypoints.allowGoingBackwards", w.allowGoingBackwards, () -> supplier.get().waypoints.allowGoingBackwards, v -> supplier.get().waypoints.allowGoingBackwards = v))
                .option(slider("waypoints.waypointActivationRadius", w.waypointActivationRadius, 1f, 10f, () -> supplier.get().waypoints.waypointActivationRadius, v -> supplier.get().waypoints.waypointActivationRadius = v))
                .option(bool("waypoints.enableChatWaypoints", w.enableChatWaypoints, () -> supplier.get().waypoints.enableChatWaypoints, v -> supplier.get().waypoints.enableChatWaypoints = v))
                .option(bool("waypoints.sharePositionCommand", w.sharePositionCommand, () -> supplier.get().waypoints.sharePositionCommand, v -> supplier.get().waypoints.sharePositionCommand = v))
                .build());
        // The highlight-type enum is built the same way as the waypoint type; the remaining
        // switches are plain booleans through bool.
        WorldHelpersConfig.TeleportOverlay t = config.teleportOverlay;
        out.add(group("teleportOverlay")
                .option(bool("teleportOverlay.enableTeleportOverlays", t.enableTeleportOverlays, () -> supplier.get().teleportOverlay.enableTeleportOverlays, v -> supplier.get().teleportOverlay.enableTeleportOverlays = v))
                .option(bool("teleportOverlay.showWhenInAir", t.showWhenInAir, () -> supplier.get().teleportOverlay.showWhenInAir, v -> supplier.get().teleportOverlay.showWhenInAir = v))
                .option(color("teleportOverlay.teleportOverlayColor", t.teleportOverlayColor, () -> supplier.get().teleportOverlay.teleportOverlayColor, v -> supplier.get().teleportOverlay.teleportOverlayColor = v))
                .option(Option.<WorldHelpersConfig.TeleportOverlay.HighlightType>createBuilder()
                        .name(Component.translatable(KEY + "teleportOverlay.highlightType"))
                        .description(OptionDescription.of(Component.translatable(KEY + "teleportOverlay.highlightType.@Tooltip")))
                        .binding(t.highlightType, () -> supplier.get().teleportOverlay.highlightType, v -> supplier.get().teleportOverlay.highlightType = v)
                        .controller(o -> EnumControllerBuilder.create(o).enumClass(WorldHelpersConfig.TeleportOverlay.HighlightType.class))
                        .build())
                .option(bool("teleportOverlay.enableWeirdTransmission", t.enableWeirdTransmission, () -> supplier.get().teleportOverlay.enableWeirdTransmission, v -> supplier.get().teleportOverlay.enableWeirdTransmission = v))
                .option(bool("teleportOverlay.enableInstantTransmission", t.enableInstantTransmission, () -> supplier.get().teleportOverlay.enableInstantTransmission, v -> supplier.get().teleportOverlay.enableInstantTransmission = v))
                .option(bool("teleportOverlay.enableEtherTransmission", t.enableEtherTransmission, () -> supplier.get().teleportOverlay.enableEtherTransmission, v -> supplier.get().teleportOverlay.enableEtherTransmission = v))
                .option(bool("teleportOverlay.enableSinrecallTransmission", t.enableSinrecallTransmission, () -> supplier.get().teleportOverlay.enableSinrecallTransmission, v -> supplier.get().teleportOverlay.enableSinrecallTransmission = v))
                .option(bool("teleportOverlay.enableWitherImpact", t.enableWitherImpact, () -> supplier.get().teleportOverlay.enableWitherImpact, v -> supplier.get().teleportOverlay.enableWitherImpact = v))
                .build());
        // A single switch, checked by MythologicalRitual.enabled before any hook or render does
        // work.
        out.add(group("mythologicalRitual")
                .option(bool("mythologicalRitual.enableMythologicalRitualHelper", config.mythologicalRitual.enableMythologicalRitualHelper,
                        () -> supplier.get().mythologicalRitual.enableMythologicalRitualHelper, v -> supplier.get().mythologicalRitual.enableMythologicalRitualHelper = v))
                .build());
        // The opacity slides from 0 to 1 in steps of 0.1, eleven stops, and is passed straight to
        // the preview's filled boxes.
        out.add(group("buildersWand")
                .option(bool("buildersWand.enableBuildersWandPreview", config.buildersWand.enableBuildersWandPreview,
                        () -> supplier.get().buildersWand.enableBuildersWandPreview, v -> supplier.get().buildersWand.enableBuildersWandPreview = v))
                .option(slider("buildersWand.previewOpacity", config.buildersWand.previewOpacity, 0f, 1f,
                        () -> supplier.get().buildersWand.previewOpacity, v -> supplier.get().buildersWand.previewOpacity = v))
                .build());
        return out;
    }

    /**
     * Every group starts collapsed, and its name and description come from the same key pair as
     * the options.
     */
    private static OptionGroup.Builder group(String key) {
        return OptionGroup.createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .collapsed(true);
    }

    /**
     * The value is shown with a coloured boolean controller; def is the value a reset returns to.
     */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(def, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Every float option shares the fixed 0.1 step; only the range varies between callers.
     */
    private static Option<Float> slider(String key, float def, float min, float max, Supplier<Float> getter, Consumer<Float> setter) {
        return Option.<Float>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(def, getter, setter)
                .controller(option -> FloatSliderControllerBuilder.create(option).range(min, max).step(0.1f))
                .build();
    }

    /** An ARGB colour with its alpha editable. */
    private static Option<Color> color(String key, int def, Supplier<Integer> getter, Consumer<Integer> setter) {
        // new Color(int, true) keeps the int's alpha bits, and getRGB returns the same ARGB int.
        // Example: 0x80FF0000 is alpha 128, red 255, and it is stored back as 0x80FF0000.
        return Option.<Color>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(new Color(def, true), () -> new Color(getter.get(), true), v -> setter.accept(v.getRGB()))
                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                .build();
    }
}
