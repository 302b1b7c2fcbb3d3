/*
 * Builds the client-visuals category of the YACL config screen, with one collapsed group per
 * visual feature and two island-list groups. create reads starting values from one SkyMeConfig and
 * passes each section builder a supplier that looks up the matching part of the live config. Every
 * get and set therefore goes to whatever object the live config holds at that moment. The section
 * builders turn each field into an option through small helpers that build the name and tooltip
 * keys from one shared prefix. Colours are kept as ARGB ints and turned into Color only at the
 * binding, and island lists are copied before they are stored.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.clientvisuals.CrosshairEditorScreen;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Holds only static builders, so it is never instantiated and create is the only entry point from
 * outside.
 */
public final class ClientVisualsCategory {
    /**
     * Every helper puts this prefix in front of its key, so "crosshair.size" becomes
     * "skyme.config.clientVisuals.crosshair.size" and its tooltip key adds ".@Tooltip"; the
     * category name in create spells out the same text without the trailing dot.
     */
    private static final String KEY = "skyme.config.clientVisuals.";
    /**
     * The private constructor stops anyone creating instances of a class that only has static
     * methods.
     */
    private ClientVisualsCategory() {
    }

    /**
     * builds the clientVisuals category of the config
     * @param config - the config the initial values are read from
     * @param live - the config the options read from and write to
     * @return the ConfigCategory to add to the builder
     */
    public static ConfigCategory create(SkyMeConfig config, SkyMeConfig live) {
        // c is read once and only supplies the default values the options reset to, so later
        // changes to config do not change those defaults.
        ClientVisualsConfig c = config.clientVisuals;
        // l is a supplier, not the object itself, so each later read or write looks up
        // live.clientVisuals again; if that field is replaced with a new object, the options use
        // the new one.
        Supplier<ClientVisualsConfig> l = () -> live.clientVisuals;
        // Groups are added in the order they are listed, and that order is the order on screen.
        // The weather and time island lists are separate groups placed right after their sections,
        // and their setters replace the whole list field on the live weather or time object.
        return ConfigCategory.createBuilder().name(Component.translatable("skyme.config.clientVisuals")).group(crosshair(c.crosshair, () -> l.get().crosshair)).group(hitboxes(c.hitboxes, () -> l.get().hitboxes)).group(blockOutline(c.blockOutline, () -> l.get().blockOutline)).group(zoom(c.zoom, () -> l.get().zoom)).group(toggleMovement(c.toggleMovement, () -> l.get().toggleMovement)).group(weather(c.weather, () -> l.get().weather)).group(islands("weather.islands", c.weather.islands, () -> l.get().weather.islands, v -> l.get().weather.islands = v)).group(time(c.time, () -> l.get().time)).group(islands("time.islands", c.time.islands, () -> l.get().time.islands, v -> l.get().time.islands = v)).group(sky(c.sky, () -> l.get().sky)).group(tnt(c.tntCountdown, () -> l.get().tntCountdown)).group(deaths(c.deathWaypoints, () -> l.get().deathWaypoints)).group(stepRings(c.stepRings, () -> l.get().stepRings)).build();
    }
    // Crosshair
    private static OptionGroup crosshair(ClientVisualsConfig.Crosshair state, Supplier<ClientVisualsConfig.Crosshair> live) {
    // The editor button is not bound to any config value; its action only opens
    // CrosshairEditorScreen and passes it the screen it was opened from. The ranges are fixed
    // here: size 1 to 40, gap 0 to 30, thickness 1 to 10, outline thickness 1 to 4, and opacity 10
    // to 100, so the slider cannot go below 10. colourSpeed runs from 0 to 5 in steps of 0.1,
    // which gives 51 positions.
    return group("crosshair").option(bool("crosshair.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(enumOption("crosshair.preset", ClientVisualsConfig.CrosshairPreset.class, state.preset, () -> live.get().preset, v -> live.get().preset = v)).option(ButtonOption.createBuilder().name(Component.translatable(KEY + "crosshair.editor")).description(OptionDescription.of(Component.translatable(KEY + "crosshair.editor.@Tooltip"))).text(Component.translatable("skyme.config.open")).action(parent -> Minecraft.getInstance().gui.setScreen(new CrosshairEditorScreen(parent))).build()).option(enumOption("crosshair.colourMode", ClientVisualsConfig.ColourMode.class, state.colourMode, () -> live.get().colourMode, v -> live.get().colourMode = v)).option(colour("crosshair.colour", state.colour, () -> live.get().colour, v -> live.get().colour = v)).option(colour("crosshair.gradientColour", state.gradientColour, () -> live.get().gradientColour, v -> live.get().gradientColour = v)).option(floatSlider("crosshair.colourSpeed", state.colourSpeed, () -> live.get().colourSpeed, v -> live.get().colourSpeed = v, 0.0F, 5.0F, 0.1F)).option(intSlider("crosshair.size", state.size, () -> live.get().size, v -> live.get().size = v, 1, 40)).option(intSlider("crosshair.gap", state.gap, () -> live.get().gap, v -> live.get().gap = v, 0, 30)).option(intSlider("crosshair.thickness", state.thickness, () -> live.get().thickness, v -> live.get().thickness = v, 1, 10)).option(bool("crosshair.centerDot", state.centerDot, () -> live.get().centerDot, v -> live.get().centerDot = v)).option(bool("crosshair.outline", state.outline, () -> live.get().outline, v -> live.get().outline = v)).option(colour("crosshair.outlineColour", state.outlineColour, () -> live.get().outlineColour, v -> live.get().outlineColour = v)).option(intSlider("crosshair.outlineThickness", state.outlineThickness, () -> live.get().outlineThickness, v -> live.get().outlineThickness = v, 1, 4)).option(intSlider("crosshair.opacity", state.opacity, () -> live.get().opacity, v -> live.get().opacity = v, 10, 100)).option(bool("crosshair.scaleWithGui", state.scaleWithGui, () -> live.get().scaleWithGui, v -> live.get().scaleWithGui = v)).option(bool("crosshair.dynamicGap", state.dynamicGap, () -> live.get().dynamicGap, v -> live.get().dynamicGap = v)).option(intSlider("crosshair.dynamicGapAmount", state.dynamicGapAmount, () -> live.get().dynamicGapAmount, v -> live.get().dynamicGapAmount = v, 1, 15)).option(bool("crosshair.dynamicGapMoving", state.dynamicGapMoving, () -> live.get().dynamicGapMoving, v -> live.get().dynamicGapMoving = v)).option(bool("crosshair.dynamicGapAttacking", state.dynamicGapAttacking, () -> live.get().dynamicGapAttacking, v -> live.get().dynamicGapAttacking = v)).option(bool("crosshair.entityColours", state.entityColours, () -> live.get().entityColours, v -> live.get().entityColours = v)).option(colour("crosshair.enemyColour", state.enemyColour, () -> live.get().enemyColour, v -> live.get().enemyColour = v)).option(colour("crosshair.playerColour", state.playerColour, () -> live.get().playerColour, v -> live.get().playerColour = v)).option(colour("crosshair.friendlyColour", state.friendlyColour, () -> live.get().friendlyColour, v -> live.get().friendlyColour = v)).option(bool("crosshair.hideInThirdPerson", state.hideInThirdPerson, () -> live.get().hideInThirdPerson, v -> live.get().hideInThirdPerson = v)).option(bool("crosshair.hideInGuis", state.hideInGuis, () -> live.get().hideInGuis, v -> live.get().hideInGuis = v)).option(bool("crosshair.keepAttackIndicator", state.keepAttackIndicator, () -> live.get().keepAttackIndicator, v -> live.get().keepAttackIndicator = v)).build();
}
    /**
     * Each entity type has its own on/off switch and colour, except armour stands, which only get
     * a switch.
     */
    private static OptionGroup hitboxes(ClientVisualsConfig.Hitboxes state, Supplier<ClientVisualsConfig.Hitboxes> live) {
    // lineWidth runs from 1 to 10 in steps of 0.5, which gives 19 positions, and maxDistance is a
    // whole-number slider from 4 to 128 that uses the same range as the TNT countdown distance.
    return group("hitboxes").option(bool("hitboxes.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(bool("hitboxes.players", state.players, () -> live.get().players, v -> live.get().players = v)).option(colour("hitboxes.playerColour", state.playerColour, () -> live.get().playerColour, v -> live.get().playerColour = v)).option(bool("hitboxes.hostile", state.hostile, () -> live.get().hostile, v -> live.get().hostile = v)).option(colour("hitboxes.hostileColour", state.hostileColour, () -> live.get().hostileColour, v -> live.get().hostileColour = v)).option(bool("hitboxes.passive", state.passive, () -> live.get().passive, v -> live.get().passive = v)).option(colour("hitboxes.passiveColour", state.passiveColour, () -> live.get().passiveColour, v -> live.get().passiveColour = v)).option(bool("hitboxes.items", state.items, () -> live.get().items, v -> live.get().items = v)).option(colour("hitboxes.itemColour", state.itemColour, () -> live.get().itemColour, v -> live.get().itemColour = v)).option(bool("hitboxes.projectiles", state.projectiles, () -> live.get().projectiles, v -> live.get().projectiles = v)).option(colour("hitboxes.projectileColour", state.projectileColour, () -> live.get().projectileColour, v -> live.get().projectileColour = v)).option(bool("hitboxes.armorStands", state.armorStands, () -> live.get().armorStands, v -> live.get().armorStands = v)).option(floatSlider("hitboxes.lineWidth", state.lineWidth, () -> live.get().lineWidth, v -> live.get().lineWidth = v, 1.0F, 10.0F, 0.5F)).option(bool("hitboxes.lookLine", state.lookLine, () -> live.get().lookLine, v -> live.get().lookLine = v)).option(colour("hitboxes.lookLineColour", state.lookLineColour, () -> live.get().lookLineColour, v -> live.get().lookLineColour = v)).option(bool("hitboxes.eyeHeight", state.eyeHeight, () -> live.get().eyeHeight, v -> live.get().eyeHeight = v)).option(colour("hitboxes.eyeHeightColour", state.eyeHeightColour, () -> live.get().eyeHeightColour, v -> live.get().eyeHeightColour = v)).option(bool("hitboxes.onlyLookedAt", state.onlyLookedAt, () -> live.get().onlyLookedAt, v -> live.get().onlyLookedAt = v)).option(intSlider("hitboxes.maxDistance", state.maxDistance, () -> live.get().maxDistance, v -> live.get().maxDistance = v, 4, 128)).option(bool("hitboxes.self", state.self, () -> live.get().self, v -> live.get().self = v)).build();
}
    /**
     * Uses the same ColourMode enum and the same colour, gradient and speed options as the
     * crosshair, but reads and writes the block outline's own fields.
     */
    private static OptionGroup blockOutline(ClientVisualsConfig.BlockOutline state, Supplier<ClientVisualsConfig.BlockOutline> live) {
    // thickness is a float slider from 1 to 10 in steps of 0.5, unlike the crosshair's integer
    // thickness. pulseSpeed starts at 0.1, while colourSpeed can go down to 0.
    return group("blockOutline").option(bool("blockOutline.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(enumOption("blockOutline.colourMode", ClientVisualsConfig.ColourMode.class, state.colourMode, () -> live.get().colourMode, v -> live.get().colourMode = v)).option(colour("blockOutline.colour", state.colour, () -> live.get().colour, v -> live.get().colour = v)).option(colour("blockOutline.gradientColour", state.gradientColour, () -> live.get().gradientColour, v -> live.get().gradientColour = v)).option(floatSlider("blockOutline.colourSpeed", state.colourSpeed, () -> live.get().colourSpeed, v -> live.get().colourSpeed = v, 0.0F, 5.0F, 0.1F)).option(floatSlider("blockOutline.thickness", state.thickness, () -> live.get().thickness, v -> live.get().thickness = v, 1.0F, 10.0F, 0.5F)).option(bool("blockOutline.fill", state.fill, () -> live.get().fill, v -> live.get().fill = v)).option(colour("blockOutline.fillColour", state.fillColour, () -> live.get().fillColour, v -> live.get().fillColour = v)).option(bool("blockOutline.pulse", state.pulse, () -> live.get().pulse, v -> live.get().pulse = v)).option(floatSlider("blockOutline.pulseSpeed", state.pulseSpeed, () -> live.get().pulseSpeed, v -> live.get().pulseSpeed = v, 0.1F, 5.0F, 0.1F)).build();
}
    /**
     * The zoom values are spread over several sliders with their own ranges, and each one is bound
     * on its own.
     */
    private static OptionGroup zoom(ClientVisualsConfig.Zoom state, Supplier<ClientVisualsConfig.Zoom> live) {
    // startZoom starts at 1.1. minZoom (1 to 10, step 0.1) and maxZoom (2 to 100, step 1) overlap
    // between 2 and 10, and each keeps whatever the user sets without checking the other.
    // transitionMs runs from 0 to 1000 and sensitivityScaling from 0 to 100.
    return group("zoom").option(bool("zoom.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(enumOption("zoom.mode", ClientVisualsConfig.ZoomMode.class, state.mode, () -> live.get().mode, v -> live.get().mode = v)).option(floatSlider("zoom.startZoom", state.startZoom, () -> live.get().startZoom, v -> live.get().startZoom = v, 1.1F, 50.0F, 0.1F)).option(bool("zoom.scroll", state.scroll, () -> live.get().scroll, v -> live.get().scroll = v)).option(intSlider("zoom.scrollStep", state.scrollStep, () -> live.get().scrollStep, v -> live.get().scrollStep = v, 5, 100)).option(floatSlider("zoom.minZoom", state.minZoom, () -> live.get().minZoom, v -> live.get().minZoom = v, 1.0F, 10.0F, 0.1F)).option(floatSlider("zoom.maxZoom", state.maxZoom, () -> live.get().maxZoom, v -> live.get().maxZoom = v, 2.0F, 100.0F, 1.0F)).option(bool("zoom.resetOnRelease", state.resetOnRelease, () -> live.get().resetOnRelease, v -> live.get().resetOnRelease = v)).option(bool("zoom.transition", state.transition, () -> live.get().transition, v -> live.get().transition = v)).option(intSlider("zoom.transitionMs", state.transitionMs, () -> live.get().transitionMs, v -> live.get().transitionMs = v, 0, 1000)).option(enumOption("zoom.easing", ClientVisualsConfig.Easing.class, state.easing, () -> live.get().easing, v -> live.get().easing = v)).option(bool("zoom.smoothCamera", state.smoothCamera, () -> live.get().smoothCamera, v -> live.get().smoothCamera = v)).option(bool("zoom.scaleSensitivity", state.scaleSensitivity, () -> live.get().scaleSensitivity, v -> live.get().scaleSensitivity = v)).option(intSlider("zoom.sensitivityScaling", state.sensitivityScaling, () -> live.get().sensitivityScaling, v -> live.get().sensitivityScaling = v, 0, 100)).option(bool("zoom.hideHand", state.hideHand, () -> live.get().hideHand, v -> live.get().hideHand = v)).option(bool("zoom.hideHud", state.hideHud, () -> live.get().hideHud, v -> live.get().hideHud = v)).option(bool("zoom.indicator", state.indicator, () -> live.get().indicator, v -> live.get().indicator = v)).build();
}
    /**
     * The island list that goes with this section is built separately in create, not inside this
     * group.
     */
    private static OptionGroup weather(ClientVisualsConfig.Weather state, Supplier<ClientVisualsConfig.Weather> live) {
    // scope uses the same Scope enum as the time group, but each group stores its own value.
    return group("weather").option(bool("weather.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(enumOption("weather.weather", ClientVisualsConfig.FixedWeather.class, state.weather, () -> live.get().weather, v -> live.get().weather = v)).option(bool("weather.hideRain", state.hideRain, () -> live.get().hideRain, v -> live.get().hideRain = v)).option(bool("weather.hideClouds", state.hideClouds, () -> live.get().hideClouds, v -> live.get().hideClouds = v)).option(bool("weather.hideLightning", state.hideLightning, () -> live.get().hideLightning, v -> live.get().hideLightning = v)).option(bool("weather.muteRain", state.muteRain, () -> live.get().muteRain, v -> live.get().muteRain = v)).option(bool("weather.muteThunder", state.muteThunder, () -> live.get().muteThunder, v -> live.get().muteThunder = v)).option(enumOption("weather.scope", ClientVisualsConfig.Scope.class, state.scope, () -> live.get().scope, v -> live.get().scope = v)).build();
}
    /**
     * As with weather, this group's island list is a separate group added in create.
     */
    private static OptionGroup time(ClientVisualsConfig.Time state, Supplier<ClientVisualsConfig.Time> live) {
    // customTime runs from 0 to 23999, which is 24000 values and matches the length of a Minecraft
    // day in ticks. speed runs from 0 to 20 in steps of 0.1.
    return group("time").option(bool("time.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(enumOption("time.preset", ClientVisualsConfig.TimePreset.class, state.preset, () -> live.get().preset, v -> live.get().preset = v)).option(intSlider("time.customTime", state.customTime, () -> live.get().customTime, v -> live.get().customTime = v, 0, 23999)).option(floatSlider("time.speed", state.speed, () -> live.get().speed, v -> live.get().speed = v, 0.0F, 20.0F, 0.1F)).option(enumOption("time.scope", ClientVisualsConfig.Scope.class, state.scope, () -> live.get().scope, v -> live.get().scope = v)).build();
}
    /**
     * Every option here reads and writes the live sky settings, apart from its default, which
     * comes from state.
     */
    private static OptionGroup sky(ClientVisualsConfig.Sky state, Supplier<ClientVisualsConfig.Sky> live) {
    // starDensity runs from 25 to 300, moonSize from 8 to 80, tintStrength from 0 to 100 and
    // brightness from 25 to 200; the tint colour keeps its alpha channel through colour().
    return group("sky").option(bool("sky.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(enumOption("sky.preset", ClientVisualsConfig.SkyPreset.class, state.preset, () -> live.get().preset, v -> live.get().preset = v)).option(bool("sky.onlyAtNight", state.onlyAtNight, () -> live.get().onlyAtNight, v -> live.get().onlyAtNight = v)).option(intSlider("sky.starDensity", state.starDensity, () -> live.get().starDensity, v -> live.get().starDensity = v, 25, 300)).option(floatSlider("sky.animationSpeed", state.animationSpeed, () -> live.get().animationSpeed, v -> live.get().animationSpeed = v, 0.0F, 5.0F, 0.1F)).option(intSlider("sky.moonSize", state.moonSize, () -> live.get().moonSize, v -> live.get().moonSize = v, 8, 80)).option(colour("sky.tint", state.tint, () -> live.get().tint, v -> live.get().tint = v)).option(intSlider("sky.tintStrength", state.tintStrength, () -> live.get().tintStrength, v -> live.get().tintStrength = v, 0, 100)).option(intSlider("sky.brightness", state.brightness, () -> live.get().brightness, v -> live.get().brightness = v, 25, 200)).build();
}
    /**
     * Only the three on/off options use state and live; the volume option is built elsewhere.
     */
    private static OptionGroup stepRings(ClientVisualsConfig.StepRings state, Supplier<ClientVisualsConfig.StepRings> live) {
    // The volume option comes from SkyMeSoundOptions for SkyMeSound.STEP_RINGS, so its binding and
    // range are set there and not by this group's state.
    return group("stepRings").option(bool("stepRings.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(bool("stepRings.showCount", state.showCount, () -> live.get().showCount, v -> live.get().showCount = v)).option(bool("stepRings.messages", state.messages, () -> live.get().messages, v -> live.get().messages = v)).option(SkyMeSoundOptions.volume(SkyMeSound.STEP_RINGS)).build();
}
    /**
     * Named tnt here, but it builds the tntCountdown group from the tntCountdown field passed in
     * by create.
     */
    private static OptionGroup tnt(ClientVisualsConfig.TntCountdown state, Supplier<ClientVisualsConfig.TntCountdown> live) {
    // decimals can only be 0, 1 or 2, scale runs from 0.5 to 5 in steps of 0.1, and maxDistance
    // runs from 4 to 128.
    return group("tntCountdown").option(bool("tntCountdown.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(intSlider("tntCountdown.decimals", state.decimals, () -> live.get().decimals, v -> live.get().decimals = v, 0, 2)).option(bool("tntCountdown.colourByTime", state.colourByTime, () -> live.get().colourByTime, v -> live.get().colourByTime = v)).option(floatSlider("tntCountdown.scale", state.scale, () -> live.get().scale, v -> live.get().scale = v, 0.5F, 5.0F, 0.1F)).option(intSlider("tntCountdown.maxDistance", state.maxDistance, () -> live.get().maxDistance, v -> live.get().maxDistance = v, 4, 128)).build();
}
    /**
     * Unlike the other groups, this one has no enabled switch; sprint, sneak and hud are three
     * separate switches.
     */
    private static OptionGroup toggleMovement(ClientVisualsConfig.ToggleMovement state, Supplier<ClientVisualsConfig.ToggleMovement> live) {
    return group("toggleMovement").option(bool("toggleMovement.toggleSprint", state.toggleSprint, () -> live.get().toggleSprint, v -> live.get().toggleSprint = v)).option(bool("toggleMovement.toggleSneak", state.toggleSneak, () -> live.get().toggleSneak, v -> live.get().toggleSneak = v)).option(bool("toggleMovement.hud", state.hud, () -> live.get().hud, v -> live.get().hud = v)).build();
}
    /**
     * Builds the deathWaypoints group from the deathWaypoints field passed in by create.
     */
    private static OptionGroup deaths(ClientVisualsConfig.DeathWaypoints state, Supplier<ClientVisualsConfig.DeathWaypoints> live) {
    // maxWaypoints runs from 1 to 20, so at least one waypoint is always allowed, and
    // expireMinutes runs from 0 to 120.
    return group("deathWaypoints").option(bool("deathWaypoints.enabled", state.enabled, () -> live.get().enabled, v -> live.get().enabled = v)).option(colour("deathWaypoints.colour", state.colour, () -> live.get().colour, v -> live.get().colour = v)).option(bool("deathWaypoints.beam", state.beam, () -> live.get().beam, v -> live.get().beam = v)).option(bool("deathWaypoints.tracer", state.tracer, () -> live.get().tracer, v -> live.get().tracer = v)).option(bool("deathWaypoints.label", state.label, () -> live.get().label, v -> live.get().label = v)).option(intSlider("deathWaypoints.maxWaypoints", state.maxWaypoints, () -> live.get().maxWaypoints, v -> live.get().maxWaypoints = v, 1, 20)).option(intSlider("deathWaypoints.expireMinutes", state.expireMinutes, () -> live.get().expireMinutes, v -> live.get().expireMinutes = v, 0, 120)).option(bool("deathWaypoints.removeWhenReached", state.removeWhenReached, () -> live.get().removeWhenReached, v -> live.get().removeWhenReached = v)).option(bool("deathWaypoints.sameServerOnly", state.sameServerOnly, () -> live.get().sameServerOnly, v -> live.get().sameServerOnly = v)).option(bool("deathWaypoints.autoNavigate", state.autoNavigate, () -> live.get().autoNavigate, v -> live.get().autoNavigate = v)).option(bool("deathWaypoints.chatMessage", state.chatMessage, () -> live.get().chatMessage, v -> live.get().chatMessage = v)).build();
}
    /**
     * Returns the builder without building it, so each section can chain its options and call
     * build itself; every group starts collapsed.
     */
    private static OptionGroup.Builder group(String id) {
        return OptionGroup.createBuilder().name(Component.translatable(KEY + id)).description(OptionDescription.of(Component.translatable(KEY + id + ".@Tooltip"))).collapsed(true);
    }

    // helpers

private static ListOption<FishingHudLocation> islands(String keyLabel, List<FishingHudLocation> initial, Supplier<List<FishingHudLocation>> get, Consumer<List<FishingHudLocation>> set) {
    // The setter copies the list into a new ArrayList before handing it on, so the config stores a
    // list of its own instead of the one the list option passes in. initial(HUB) is the value a
    // newly added entry starts with. The reset default is the list object from the starting
    // config.
    return ListOption.<FishingHudLocation>createBuilder().name(Component.translatable(KEY + keyLabel)).description(OptionDescription.of(Component.translatable(KEY + keyLabel + ".@Tooltip"))).binding(initial, get, value -> set.accept(new ArrayList<>(value))).controller(option -> EnumControllerBuilder.create(option).enumClass(FishingHudLocation.class)).initial(FishingHudLocation.HUB).collapsed(true).build();
}

    /**
     * def is the value the option resets to, and get and set work on boxed Booleans that match the
     * primitive config fields; coloured(true) turns on the controller's coloured mode.
     */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder().name(Component.translatable(KEY + key)).description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(def, get, set).controller(option -> BooleanControllerBuilder.create(option).coloured(true)).build();
    }

    /**
     * Uses a step of 1, so every whole number between min and max can be chosen.
     */
    private static Option<Integer> intSlider(String key, int def, Supplier<Integer> get, Consumer<Integer> set, int min, int max) {
        return Option.<Integer>createBuilder().name(Component.translatable(KEY + key)).description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(def, get, set).controller(option -> IntegerSliderControllerBuilder.create(option).range(min, max).step(1)).build();
    }

    /**
     * The step is passed in, so each caller sets how fine the slider is; for example, 0 to 5 with
     * a step of 0.1 gives 51 positions.
     */
    private static Option<Float> floatSlider(String key, float def, Supplier<Float> get, Consumer<Float> set, float min, float max, float step) {
        return Option.<Float>createBuilder().name(Component.translatable(KEY + key)).description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(def, get, set).controller(option -> FloatSliderControllerBuilder.create(option).range(min, max).step(step)).build();
    }

    /**
     * The enum class has to be passed in as cls because the controller needs the class to list the
     * constants, and the type parameter E alone does not provide it.
     */
    private static <E extends Enum<E>> Option<E> enumOption(String key, Class<E> cls, E def, Supplier<E> get, Consumer<E> set) {
        return Option.<E>createBuilder().name(Component.translatable(KEY + key)).description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(def, get, set).controller(option -> EnumControllerBuilder.create(option).enumClass(cls)).build();
    }

    // colours are bound as java.awt.Color, with the argb int as the backing value inside the config
    private static Option<Color> colour(String key, int def, Supplier<Integer> get, Consumer<Integer> set) {
        // new Color(value, true) reads the top byte as alpha and getRGB gives back the same ARGB
        // layout, so 0x80FF0000 becomes alpha 128 and red 255 and is stored again as 0x80FF0000. A
        // new Color is made on every read, and allowAlpha(true) lets the user edit that top byte.
        return Option.<Color>createBuilder().name(Component.translatable(KEY + key)).description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(new Color(def, true), () -> new Color(get.get(), true), c -> set.accept(c.getRGB())).controller(option -> ColorControllerBuilder.create(option).allowAlpha(true)).build();
    }
}
