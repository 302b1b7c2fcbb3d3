/*
 * Builds the YACL option groups for the Rift mirrorverse features, binding each on-screen control
 * to a field of RiftMirrorverseConfig. groups() is the single entry point; it lays out nine groups
 * in display order using small factory helpers that share one translation-key prefix and one
 * name/tooltip pattern. Every getter and setter goes back through the config supplier on each
 * call, while default values are read once from the defaults object when the groups are built.
 * Options that affect parkour rendering wrap their setters so that
 * MirrorverseParkours.updateConfig() runs right after the new value is written.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Holds static factory code only and keeps no state between calls, so each groups() call returns
 * fresh option objects.
 */
public final class RiftMirrorverseOptions {
    /**
     * Shared root for every translation key; for example group("lavaMaze") yields
     * "skyme.rift.mirrorverse.lavaMaze" and bool("lavaMaze.enabled", …) yields that key plus
     * ".@Tooltip" for its description.
     */
    private static final String PREFIX = "skyme.rift.mirrorverse.";

    /**
     * Private so the class is never instantiated.
     */
    private RiftMirrorverseOptions() {
    }

    /**
     * Returns the groups in the order they are added, which is the order they appear on screen.
     * defaults supplies the reset value of each option and is read only here, during building.
     * config is called anew inside every getter and setter lambda, so the options act on whatever
     * instance the supplier returns at that moment, not on an instance captured at build time.
     */
    public static List<OptionGroup> groups(RiftMirrorverseConfig defaults, Supplier<RiftMirrorverseConfig> config) {
        List<OptionGroup> groups = new ArrayList<>();
        // In the three parkour groups (lavaMaze, upsideDownParkour, tubulator), lookAhead, outline
        // and the two colour options use the parkour* helpers, so changing them refreshes
        // MirrorverseParkours. enabled and hidePlayers use plain bool and do not trigger that
        // refresh.
        groups.add(group("lavaMaze")
                .option(bool("lavaMaze.enabled", defaults.lavaMaze.enabled, () -> config.get().lavaMaze.enabled, value -> config.get().lavaMaze.enabled = value))
                .option(parkourSlider("lavaMaze.lookAhead", defaults.lavaMaze.lookAhead, () -> config.get().lavaMaze.lookAhead, value -> config.get().lavaMaze.lookAhead = value, 30))
                .option(parkourBool("lavaMaze.rainbowColor", defaults.lavaMaze.rainbowColor, () -> config.get().lavaMaze.rainbowColor, value -> config.get().lavaMaze.rainbowColor = value))
                .option(parkourColor("lavaMaze.monochromeColor", defaults.lavaMaze.monochromeColor, () -> config.get().lavaMaze.monochromeColor, value -> config.get().lavaMaze.monochromeColor = value))
                .option(bool("lavaMaze.hidePlayers", defaults.lavaMaze.hidePlayers, () -> config.get().lavaMaze.hidePlayers, value -> config.get().lavaMaze.hidePlayers = value))
                .build());

        // Every option in this group is a plain boolean with no follow-up call.
        groups.add(group("craftingRoom")
                .option(bool("craftingRoom.enabled", defaults.craftingRoom.enabled, () -> config.get().craftingRoom.enabled, value -> config.get().craftingRoom.enabled = value))
                .option(bool("craftingRoom.showName", defaults.craftingRoom.showName, () -> config.get().craftingRoom.showName, value -> config.get().craftingRoom.showName = value))
                .option(bool("craftingRoom.showHealth", defaults.craftingRoom.showHealth, () -> config.get().craftingRoom.showHealth, value -> config.get().craftingRoom.showHealth = value))
                .option(bool("craftingRoom.hidePlayers", defaults.craftingRoom.hidePlayers, () -> config.get().craftingRoom.hidePlayers, value -> config.get().craftingRoom.hidePlayers = value))
                .build());

        // The lookAhead slider here ranges from 1 to 9, while lavaMaze and tubulator allow 1 to
        // 30; parkourSlider always fixes the lower bound at 1.
        groups.add(group("upsideDownParkour")
                .option(bool("upsideDownParkour.enabled", defaults.upsideDownParkour.enabled, () -> config.get().upsideDownParkour.enabled, value -> config.get().upsideDownParkour.enabled = value))
                .option(parkourSlider("upsideDownParkour.lookAhead", defaults.upsideDownParkour.lookAhead, () -> config.get().upsideDownParkour.lookAhead, value -> config.get().upsideDownParkour.lookAhead = value, 9))
                .option(parkourBool("upsideDownParkour.outline", defaults.upsideDownParkour.outline, () -> config.get().upsideDownParkour.outline, value -> config.get().upsideDownParkour.outline = value))
                .option(parkourBool("upsideDownParkour.rainbowColor", defaults.upsideDownParkour.rainbowColor, () -> config.get().upsideDownParkour.rainbowColor, value -> config.get().upsideDownParkour.rainbowColor = value))
                .option(parkourColor("upsideDownParkour.monochromeColor", defaults.upsideDownParkour.monochromeColor, () -> config.get().upsideDownParkour.monochromeColor, value -> config.get().upsideDownParkour.monochromeColor = value))
                .option(bool("upsideDownParkour.hidePlayers", defaults.upsideDownParkour.hidePlayers, () -> config.get().upsideDownParkour.hidePlayers, value -> config.get().upsideDownParkour.hidePlayers = value))
                .build());

        // Default values for the formatting strings are read once here. The matching getters and
        // setters go through formatting(config) on each call instead.
        RiftMirrorverseConfig.DanceRoomFormatting formattingDefaults = defaults.danceRoomHelper.danceRoomFormatting;
        // lineToShow is limited to 1–49, and extraSpace is the only slider whose range includes
        // negative values (−5 to 10).
        groups.add(group("danceRoomHelper")
                .option(bool("danceRoomHelper.enabled", defaults.danceRoomHelper.enabled, () -> config.get().danceRoomHelper.enabled, value -> config.get().danceRoomHelper.enabled = value))
                .option(slider("danceRoomHelper.lineToShow", defaults.danceRoomHelper.lineToShow, () -> config.get().danceRoomHelper.lineToShow, value -> config.get().danceRoomHelper.lineToShow = value, 1, 49))
                .option(slider("danceRoomHelper.extraSpace", defaults.danceRoomHelper.extraSpace, () -> config.get().danceRoomHelper.extraSpace, value -> config.get().danceRoomHelper.extraSpace = value, -5, 10))
                .option(bool("danceRoomHelper.hidePlayers", defaults.danceRoomHelper.hidePlayers, () -> config.get().danceRoomHelper.hidePlayers, value -> config.get().danceRoomHelper.hidePlayers = value))
                .option(bool("danceRoomHelper.hideOriginalTitle", defaults.danceRoomHelper.hideOriginalTitle, () -> config.get().danceRoomHelper.hideOriginalTitle, value -> config.get().danceRoomHelper.hideOriginalTitle = value))
                .build());
        // This sibling group holds the dance-room text formats and starts collapsed on the screen.
        // Its keys begin with "danceRoomFormatting." rather than "danceRoomHelper.", even though
        // the config fields sit under danceRoomHelper.
        groups.add(group("danceRoomFormatting").collapsed(true)
                .option(text("danceRoomFormatting.now", formattingDefaults.now, () -> formatting(config).now, value -> formatting(config).now = value))
                .option(text("danceRoomFormatting.next", formattingDefaults.next, () -> formatting(config).next, value -> formatting(config).next = value))
                .option(text("danceRoomFormatting.later", formattingDefaults.later, () -> formatting(config).later, value -> formatting(config).later = value))
                .option(text("danceRoomFormatting.color.move", formattingDefaults.color.move, () -> formatting(config).color.move, value -> formatting(config).color.move = value))
                .option(text("danceRoomFormatting.color.stand", formattingDefaults.color.stand, () -> formatting(config).color.stand, value -> formatting(config).color.stand = value))
                .option(text("danceRoomFormatting.color.sneak", formattingDefaults.color.sneak, () -> formatting(config).color.sneak, value -> formatting(config).color.sneak = value))
                .option(text("danceRoomFormatting.color.jump", formattingDefaults.color.jump, () -> formatting(config).color.jump, value -> formatting(config).color.jump = value))
                .option(text("danceRoomFormatting.color.punch", formattingDefaults.color.punch, () -> formatting(config).color.punch, value -> formatting(config).color.punch = value))
                .option(text("danceRoomFormatting.color.countdown", formattingDefaults.color.countdown, () -> formatting(config).color.countdown, value -> formatting(config).color.countdown = value))
                .option(text("danceRoomFormatting.color.fallback", formattingDefaults.color.fallback, () -> formatting(config).color.fallback, value -> formatting(config).color.fallback = value))
                .build());

        // This group has the same layout as upsideDownParkour, with a lookAhead maximum of 30.
        groups.add(group("tubulator")
                .option(bool("tubulator.enabled", defaults.tubulator.enabled, () -> config.get().tubulator.enabled, value -> config.get().tubulator.enabled = value))
                .option(parkourSlider("tubulator.lookAhead", defaults.tubulator.lookAhead, () -> config.get().tubulator.lookAhead, value -> config.get().tubulator.lookAhead = value, 30))
                .option(parkourBool("tubulator.outline", defaults.tubulator.outline, () -> config.get().tubulator.outline, value -> config.get().tubulator.outline = value))
                .option(parkourBool("tubulator.rainbowColor", defaults.tubulator.rainbowColor, () -> config.get().tubulator.rainbowColor, value -> config.get().tubulator.rainbowColor = value))
                .option(parkourColor("tubulator.monochromeColor", defaults.tubulator.monochromeColor, () -> config.get().tubulator.monochromeColor, value -> config.get().tubulator.monochromeColor = value))
                .option(bool("tubulator.hidePlayers", defaults.tubulator.hidePlayers, () -> config.get().tubulator.hidePlayers, value -> config.get().tubulator.hidePlayers = value))
                .build());

        // The volume option is built entirely by SkyMeSoundOptions for the RIFT_KILL_ZONE sound,
        // so its binding does not come from the lambdas in this method.
        groups.add(group("colosseum")
                .option(bool("colosseum.killZoneWarning", defaults.colosseum.killZoneWarning, () -> config.get().colosseum.killZoneWarning, value -> config.get().colosseum.killZoneWarning = value))
                .option(SkyMeSoundOptions.volume(SkyMeSound.RIFT_KILL_ZONE))
                .option(bool("colosseum.tentacleWaypoints", defaults.colosseum.tentacleWaypoints, () -> config.get().colosseum.tentacleWaypoints, value -> config.get().colosseum.tentacleWaypoints = value))
                .option(bool("colosseum.bactePhaseDisplay", defaults.colosseum.bactePhaseDisplay, () -> config.get().colosseum.bactePhaseDisplay, value -> config.get().colosseum.bactePhaseDisplay = value))
                .build());

        // The effigy defaults are read once here, and the effigy getters and setters reach the
        // live object through effigies(config).
        RiftMirrorverseConfig.BloodEffigies effigyDefaults = defaults.stillgoreChateau.bloodEffigies;
        // The effigy translation keys start with "bloodEffigies." and are not nested under
        // "stillgoreChateau.". Only highlightSplatterHearts uses the "stillgoreChateau." key
        // prefix. respawningSoonTime is limited to 1–15.
        groups.add(group("stillgoreChateau")
                .option(bool("bloodEffigies.enabled", effigyDefaults.enabled, () -> effigies(config).enabled, value -> effigies(config).enabled = value))
                .option(bool("bloodEffigies.respawningSoon", effigyDefaults.respawningSoon, () -> effigies(config).respawningSoon, value -> effigies(config).respawningSoon = value))
                .option(slider("bloodEffigies.respawningSoonTime", effigyDefaults.respawningSoonTime, () -> effigies(config).respawningSoonTime, value -> effigies(config).respawningSoonTime = value, 1, 15))
                .option(bool("bloodEffigies.unknownTime", effigyDefaults.unknownTime, () -> effigies(config).unknownTime, value -> effigies(config).unknownTime = value))
                .option(bool("stillgoreChateau.highlightSplatterHearts", defaults.stillgoreChateau.highlightSplatterHearts, () -> config.get().stillgoreChateau.highlightSplatterHearts, value -> config.get().stillgoreChateau.highlightSplatterHearts = value))
                .build());

        // Default values for the vampire options, read once while this group is built.
        RiftMirrorverseConfig.Vampire vampireDefaults = defaults.vampire;
        // No option in this group uses a parkour* helper, so none of them calls
        // MirrorverseParkours.updateConfig(). withAlpha is limited to 1–250 and lineWidth to 1–10.
        groups.add(group("vampire")
                .option(slider("vampire.withAlpha", vampireDefaults.withAlpha, () -> config.get().vampire.withAlpha, value -> config.get().vampire.withAlpha = value, 1, 250))
                .option(bool("vampire.drawLine", vampireDefaults.drawLine, () -> config.get().vampire.drawLine, value -> config.get().vampire.drawLine = value))
                .option(color("vampire.lineColor", vampireDefaults.lineColor, () -> config.get().vampire.lineColor, value -> config.get().vampire.lineColor = value))
                .option(slider("vampire.lineWidth", vampireDefaults.lineWidth, () -> config.get().vampire.lineWidth, value -> config.get().vampire.lineWidth = value, 1, 10))
                .option(bool("vampire.bloodIchor.highlight", vampireDefaults.bloodIchor.highlight, () -> config.get().vampire.bloodIchor.highlight, value -> config.get().vampire.bloodIchor.highlight = value))
                .option(bool("vampire.bloodIchor.renderBeam", vampireDefaults.bloodIchor.renderBeam, () -> config.get().vampire.bloodIchor.renderBeam, value -> config.get().vampire.bloodIchor.renderBeam = value))
                .option(color("vampire.bloodIchor.color", vampireDefaults.bloodIchor.color, () -> config.get().vampire.bloodIchor.color, value -> config.get().vampire.bloodIchor.color = value))
                .option(bool("vampire.bloodIchor.showLines", vampireDefaults.bloodIchor.showLines, () -> config.get().vampire.bloodIchor.showLines, value -> config.get().vampire.bloodIchor.showLines = value))
                .option(color("vampire.bloodIchor.linesColor", vampireDefaults.bloodIchor.linesColor, () -> config.get().vampire.bloodIchor.linesColor, value -> config.get().vampire.bloodIchor.linesColor = value))
                .option(bool("vampire.killerSpring.highlight", vampireDefaults.killerSpring.highlight, () -> config.get().vampire.killerSpring.highlight, value -> config.get().vampire.killerSpring.highlight = value))
                .option(color("vampire.killerSpring.color", vampireDefaults.killerSpring.color, () -> config.get().vampire.killerSpring.color, value -> config.get().vampire.killerSpring.color = value))
                .option(bool("vampire.killerSpring.showLines", vampireDefaults.killerSpring.showLines, () -> config.get().vampire.killerSpring.showLines, value -> config.get().vampire.killerSpring.showLines = value))
                .option(color("vampire.killerSpring.linesColor", vampireDefaults.killerSpring.linesColor, () -> config.get().vampire.killerSpring.linesColor, value -> config.get().vampire.killerSpring.linesColor = value))
                .build());
        // The caller receives a mutable ArrayList and may add or reorder groups before handing
        // them to YACL.
        return groups;
    }

    /**
     * Resolves the live formatting object through the supplier, so each getter and setter in the
     * formatting group sees the current config instance.
     */
    private static RiftMirrorverseConfig.DanceRoomFormatting formatting(Supplier<RiftMirrorverseConfig> config) {
        return config.get().danceRoomHelper.danceRoomFormatting;
    }

    /**
     * Resolves the live effigy settings the same way formatting() does, through stillgoreChateau.
     */
    private static RiftMirrorverseConfig.BloodEffigies effigies(Supplier<RiftMirrorverseConfig> config) {
        return config.get().stillgoreChateau.bloodEffigies;
    }

    /**
     * Returns a builder that has only a name set. The caller adds options and calls build().
     */
    private static OptionGroup.Builder group(String name) {
        return OptionGroup.createBuilder().name(Component.translatable(PREFIX + name));
    }

    /**
     * Boolean toggle with a coloured on/off controller. The name key is PREFIX + key, and the
     * description key adds ".@Tooltip". YACL uses defaultValue when the option is reset, reads the
     * current value through getter, and passes a changed value to setter.
     */
    private static Option<Boolean> bool(String key, boolean defaultValue, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(defaultValue, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Same toggle as bool(), but the setter is wrapped to refresh parkour state after each write.
     */
    private static Option<Boolean> parkourBool(String key, boolean defaultValue, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        // The config field is written first so that updateConfig() reads the new value. Reversing
        // the two calls would make the refresh use the old value.
        return bool(key, defaultValue, getter, value -> {
            setter.accept(value);
            MirrorverseParkours.updateConfig();
        });
    }

    /**
     * Integer slider stepping by 1 over the inclusive range min..max. The primitive IntSupplier
     * and IntConsumer are turned into boxed Supplier<Integer> and Consumer<Integer> through method
     * references, because the binding works with Integer.
     */
    private static Option<Integer> slider(String key, int defaultValue, IntSupplier getter, IntConsumer setter, int min, int max) {
        return Option.<Integer>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(defaultValue, getter::getAsInt, setter::accept)
                .controller(option -> IntegerSliderControllerBuilder.create(option).range(min, max).step(1))
                .build();
    }

    /**
     * Slider fixed at a minimum of 1 whose setter also refreshes parkour state. For example, max
     * 30 gives the range 1–30.
     */
    private static Option<Integer> parkourSlider(String key, int defaultValue, IntSupplier getter, IntConsumer setter, int max) {
        // The wrapped setter stores the value and then calls updateConfig(), in the same order as
        // parkourBool().
        return slider(key, defaultValue, getter, value -> {
            setter.accept(value);
            MirrorverseParkours.updateConfig();
        }, 1, max);
    }

    /**
     * Config colours are stored as packed ARGB ints. new Color(int, true) keeps bits 24–31 as
     * alpha, and getRGB() packs them back the same way. For example, 0x80FF0000 becomes alpha 128
     * and red 255, and an edited colour is written back as one int. The controller lets the user
     * edit alpha.
     */
    private static Option<Color> color(String key, int defaultValue, IntSupplier getter, IntConsumer setter) {
        return Option.<Color>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(new Color(defaultValue, true), () -> new Color(getter.getAsInt(), true), value -> setter.accept(value.getRGB()))
                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                .build();
    }

    /**
     * Colour option whose setter also refreshes parkour state. The wrapped IntConsumer receives
     * the int already converted by color(), so updateConfig() sees the packed ARGB value.
     */
    private static Option<Color> parkourColor(String key, int defaultValue, IntSupplier getter, IntConsumer setter) {
        return color(key, defaultValue, getter, value -> {
            setter.accept(value);
            MirrorverseParkours.updateConfig();
        });
    }

    /**
     * Free-text option with no length or format check, so any string, including an empty one, is
     * passed unchanged to the setter.
     */
    private static Option<String> text(String key, String defaultValue, Supplier<String> getter, Consumer<String> setter) {
        return Option.<String>createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(defaultValue, getter, setter)
                .controller(StringControllerBuilder::create)
                .build();
    }
}
