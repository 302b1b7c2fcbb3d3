/*
 * Builds the config-screen widgets for the extra visuals, camera and fishing settings, returning
 * groups, a list option or a plain list for a caller to place. Every widget binds a default taken
 * from one config instance to a getter and setter on another, so edits land directly on the edited
 * object. Three private helpers (bool, slider, percent) give the repeated toggles and sliders the
 * same name and tooltip keys and the same controller and formatting. Nested viewmodel and hotspot
 * settings are reached through suppliers that re-read the parent field on every access.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.DoubleSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.features.visuals.GyroOverlay;
import dev.altevo.skyme.features.visuals.Viewmodel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Extra visuals, camera and fishing option groups: the minor cleanups, the
 * cloud island hide list, the gyro overlay, the viewmodel tuning sliders and
 * the hotspot circle toggles. Pure UI wiring: every option binds straight to
 * the edited {@link SkyMeConfig}.
 */
public final class VisualsExtraOptions {

	/**
	 * Prefix shared by every translation key here, so a helper key such as "visuals.hideLightning"
	 * becomes "skyme.config.visuals.hideLightning", with its tooltip at the same key plus
	 * ".@Tooltip".
	 */
	private static final String KEY = "skyme.config.";

	/**
	 * Holds static builders only, so it is never instantiated.
	 */
	private VisualsExtraOptions() {}

	/**
	 * Two on/off toggles plus two 0–100 percent sliders for armor transparency on the player and
	 * on others, all read from and written to o.visuals.
	 */
	public static OptionGroup cleanupsGroup(SkyMeConfig defaults, SkyMeConfig o) {
		return OptionGroup.createBuilder()
				.name(Component.translatable(KEY + "visuals.cleanups"))
				.option(bool("visuals.hideEntityFire", defaults.visuals.hideEntityFire,
						() -> o.visuals.hideEntityFire, v -> o.visuals.hideEntityFire = v))
				.option(bool("visuals.hideLightning", defaults.visuals.hideLightning,
						() -> o.visuals.hideLightning, v -> o.visuals.hideLightning = v))
				.option(percent("visuals.transparentArmorSelf", defaults.visuals.transparentArmorSelf,
						() -> o.visuals.transparentArmorSelf, v -> o.visuals.transparentArmorSelf = v))
				.option(percent("visuals.transparentArmorOthers", defaults.visuals.transparentArmorOthers,
						() -> o.visuals.transparentArmorOthers, v -> o.visuals.transparentArmorOthers = v))
				.build();
	}

	/**
	 * Unlike the other builders this returns a ListOption, which YACL shows as its own collapsible
	 * list of enum entries rather than as an option inside a group. A newly added entry starts as
	 * DWARVEN_MINES. The setter stores a new ArrayList copied from the list it is handed, so the
	 * config keeps its own list instance.
	 */
	public static ListOption<FishingHudLocation> cloudIslandsGroup(SkyMeConfig defaults, SkyMeConfig o) {
		return ListOption.<FishingHudLocation>createBuilder()
				.name(Component.translatable(KEY + "visuals.hideCloudsIslands"))
				.description(OptionDescription.of(Component.translatable(KEY + "visuals.hideCloudsIslands.@Tooltip")))
				.binding(defaults.visuals.hideCloudsIslands,
						() -> o.visuals.hideCloudsIslands,
						v -> o.visuals.hideCloudsIslands = new ArrayList<>(v))
				.controller(opt -> EnumControllerBuilder.create(opt).enumClass(FishingHudLocation.class))
				.initial(FishingHudLocation.DWARVEN_MINES)
				.collapsed(true)
				.build();
	}

	/**
	 * Combines an enum mode picker with a colour picker for the gyro overlay. The colour is stored
	 * as a packed ARGB int; new Color(int, true) keeps the alpha byte and getRGB packs it back, so
	 * 0x80FF0000 round-trips as half-transparent red instead of losing its alpha.
	 */
	public static OptionGroup gyroGroup(SkyMeConfig defaults, SkyMeConfig o) {
		return OptionGroup.createBuilder()
				.name(Component.translatable(KEY + "visuals.gyroOverlay"))
				.option(Option.<GyroOverlay.Mode>createBuilder()
						.name(Component.translatable(KEY + "visuals.gyroOverlay.mode"))
						.description(OptionDescription.of(Component.translatable(KEY + "visuals.gyroOverlay.mode.@Tooltip")))
						.binding(defaults.visuals.gyroOverlay.mode,
								() -> o.visuals.gyroOverlay.mode,
								v -> o.visuals.gyroOverlay.mode = v)
						.controller(opt -> EnumControllerBuilder.create(opt).enumClass(GyroOverlay.Mode.class))
						.build())
				.option(Option.<Color>createBuilder()
						.name(Component.translatable(KEY + "visuals.gyroOverlay.color"))
						.description(OptionDescription.of(Component.translatable(KEY + "visuals.gyroOverlay.color.@Tooltip")))
						.binding(new Color(defaults.visuals.gyroOverlay.color, true),
								() -> new Color(o.visuals.gyroOverlay.color, true),
								v -> o.visuals.gyroOverlay.color = v.getRGB())
						.controller(opt -> ColorControllerBuilder.create(opt).allowAlpha(true))
						.build())
				.build();
	}

	/**
	 * Builds the collapsed viewmodel group: six toggles, a speed slider where 0 means off, and
	 * nine double sliders for offset, scale, rotation and swing on each axis.
	 */
	public static OptionGroup viewmodelGroup(SkyMeConfig defaults, SkyMeConfig o) {
		// Defaults are read once from this snapshot when the widgets are built.
		SkyMeConfig.Viewmodel d = defaults.visuals.viewmodel;
		// Re-reads o.visuals.viewmodel on every call, so each getter and setter follows whatever
		// object that field holds at the time rather than one captured at build time.
		Supplier<SkyMeConfig.Viewmodel> vm = () -> o.visuals.viewmodel;
		return OptionGroup.createBuilder()
				.name(Component.translatable(KEY + "visuals.viewmodel"))
				// starts collapsed; the group holds a long list of sliders.
				.description(OptionDescription.of(Component.translatable(KEY + "visuals.viewmodel.@Tooltip")))
				.collapsed(true)
				.option(bool("visuals.viewmodel.enabled", d.enabled,
						() -> vm.get().enabled, v -> vm.get().enabled = v))
				.option(bool("visuals.viewmodel.noHaste", d.noHaste,
						() -> vm.get().noHaste, v -> vm.get().noHaste = v))
				.option(bool("visuals.viewmodel.noEquipAnim", d.noEquipAnim,
						() -> vm.get().noEquipAnim, v -> vm.get().noEquipAnim = v))
				.option(bool("visuals.viewmodel.noBowSwing", d.noBowSwing,
						() -> vm.get().noBowSwing, v -> vm.get().noBowSwing = v))
				.option(bool("visuals.viewmodel.noSwingReset", d.noSwingReset,
						() -> vm.get().noSwingReset, v -> vm.get().noSwingReset = v))
				.option(bool("visuals.viewmodel.applyToHand", d.applyToHand,
						() -> vm.get().applyToHand, v -> vm.get().applyToHand = v))
				.option(Option.<Integer>createBuilder()
						.name(Component.translatable(KEY + "visuals.viewmodel.speed"))
						.description(OptionDescription.of(Component.translatable(KEY + "visuals.viewmodel.speed.@Tooltip")))
						.binding(d.speed, () -> vm.get().speed, v -> vm.get().speed = v)
						.controller(opt -> IntegerSliderControllerBuilder.create(opt).range(0, Viewmodel.SPEED_MAX).step(1)
								.formatValue(v -> v.intValue() == 0
										? Component.translatable(KEY + "visuals.viewmodel.speed.off")
										: Component.translatable(KEY + "visuals.viewmodel.speed.ticks", v)))
						.build())
				.option(slider("visuals.viewmodel.offsetX", d.offsetX, () -> vm.get().offsetX,
						v -> vm.get().offsetX = v, Viewmodel.OFFSET_MIN, Viewmodel.OFFSET_MAX, 0.01))
				.option(slider("visuals.viewmodel.offsetY", d.offsetY, () -> vm.get().offsetY,
						v -> vm.get().offsetY = v, Viewmodel.OFFSET_MIN, Viewmodel.OFFSET_MAX, 0.01))
				.option(slider("visuals.viewmodel.offsetZ", d.offsetZ, () -> vm.get().offsetZ,
						v -> vm.get().offsetZ = v, Viewmodel.OFFSET_MIN, Viewmodel.OFFSET_MAX, 0.01))
				.option(slider("visuals.viewmodel.scaleX", d.scaleX, () -> vm.get().scaleX,
						v -> vm.get().scaleX = v, 0.0, Viewmodel.SCALE_MAX, 0.01))
				.option(slider("visuals.viewmodel.scaleY", d.scaleY, () -> vm.get().scaleY,
						v -> vm.get().scaleY = v, 0.0, Viewmodel.SCALE_MAX, 0.01))
				.option(slider("visuals.viewmodel.scaleZ", d.scaleZ, () -> vm.get().scaleZ,
						v -> vm.get().scaleZ = v, 0.0, Viewmodel.SCALE_MAX, 0.01))
				.option(slider("visuals.viewmodel.rotX", d.rotX, () -> vm.get().rotX,
						v -> vm.get().rotX = v, -Viewmodel.ROTATION_MAX, Viewmodel.ROTATION_MAX, 0.5))
				.option(slider("visuals.viewmodel.rotY", d.rotY, () -> vm.get().rotY,
						v -> vm.get().rotY = v, -Viewmodel.ROTATION_MAX, Viewmodel.ROTATION_MAX, 0.5))
				.option(slider("visuals.viewmodel.rotZ", d.rotZ, () -> vm.get().rotZ,
						v -> vm.get().rotZ = v, -Viewmodel.ROTATION_MAX, Viewmodel.ROTATION_MAX, 0.5))
				.option(slider("visuals.viewmodel.swingX", d.swingX, () -> vm.get().swingX,
						v -> vm.get().swingX = v, 0.0, Viewmodel.SWING_MAX, 0.01))
				.option(slider("visuals.viewmodel.swingY", d.swingY, () -> vm.get().swingY,
						v -> vm.get().swingY = v, 0.0, Viewmodel.SWING_MAX, 0.01))
				.option(slider("visuals.viewmodel.swingZ", d.swingZ, () -> vm.get().swingZ,
						v -> vm.get().swingZ = v, 0.0, Viewmodel.SWING_MAX, 0.01))
				.build();
	}

	/**
	 * Returns loose options rather than a group, in an immutable List.of, so callers can place
	 * them but not add to or remove from the list. The distance slider runs from 3 to 12 in 0.1
	 * steps and is shown to one decimal with Locale.ROOT, so 4.5 always reads "4.5" with a dot
	 * whatever the game language.
	 */
	public static List<Option<?>> cameraOptions(SkyMeConfig defaults, SkyMeConfig o) {
		return List.of(
				bool("camera.noFrontCamera", defaults.camera.noFrontCamera,
						() -> o.camera.noFrontCamera, v -> o.camera.noFrontCamera = v),
				Option.<Float>createBuilder()
						.name(Component.translatable(KEY + "camera.cameraDistance"))
						.description(OptionDescription.of(Component.translatable(KEY + "camera.cameraDistance.@Tooltip")))
						.binding(defaults.camera.cameraDistance,
								() -> o.camera.cameraDistance,
								v -> o.camera.cameraDistance = v)
						.controller(opt -> FloatSliderControllerBuilder.create(opt)
								.range(3f, 12f)
								.step(0.1f)
								.formatValue(v -> Component.literal(String.format(Locale.ROOT, "%.1f", v))))
						.build(),
				bool("camera.cameraClip", defaults.camera.cameraClip,
						() -> o.camera.cameraClip, v -> o.camera.cameraClip = v)
		);
	}

	// Fishing extras: trophy fish numbers, lava replacement, and the hotspot
	// circle parts, each with its own toggle and transparency.
	public static OptionGroup fishingGroup(SkyMeConfig defaults, SkyMeConfig o) {
		// Default snapshot for the hotspot circle options, read once when the group is built.
		SkyMeConfig.HotspotCircles d = defaults.fishing.hotspotCircles;
		// Like vm in viewmodelGroup, fetches o.fishing.hotspotCircles fresh on every access
		// instead of holding one instance.
		Supplier<SkyMeConfig.HotspotCircles> hs = () -> o.fishing.hotspotCircles;
		// The group name key is written out in full but resolves to the same prefix as KEY. Each
		// circle part (surface, outline, column) is a toggle followed by its own 0–100
		// transparency slider.
		return OptionGroup.createBuilder()
				.name(Component.translatable("skyme.config.fishing.skyocean"))
				.option(bool("fishing.trophyFishNumbers", defaults.fishing.trophyFishNumbers,
						() -> o.fishing.trophyFishNumbers, v -> o.fishing.trophyFishNumbers = v))
				.option(bool("fishing.lavaReplacement", defaults.fishing.lavaReplacement,
						() -> o.fishing.lavaReplacement, v -> o.fishing.lavaReplacement = v))
				.option(bool("fishing.hotspotCircles.surface", d.surface,
						() -> hs.get().surface, v -> hs.get().surface = v))
				.option(percent("fishing.hotspotCircles.surfaceTransparency", d.surfaceTransparency,
						() -> hs.get().surfaceTransparency, v -> hs.get().surfaceTransparency = v))
				.option(bool("fishing.hotspotCircles.outline", d.outline,
						() -> hs.get().outline, v -> hs.get().outline = v))
				.option(percent("fishing.hotspotCircles.outlineTransparency", d.outlineTransparency,
						() -> hs.get().outlineTransparency, v -> hs.get().outlineTransparency = v))
				.option(bool("fishing.hotspotCircles.column", d.column,
						() -> hs.get().column, v -> hs.get().column = v))
				.option(percent("fishing.hotspotCircles.columnTransparency", d.columnTransparency,
						() -> hs.get().columnTransparency, v -> hs.get().columnTransparency = v))
				.option(bool("fishing.hotspotCircles.matchPlayerY", d.matchPlayerY,
						() -> hs.get().matchPlayerY, v -> hs.get().matchPlayerY = v))
				.option(bool("fishing.hotspotCircles.hideParticles", d.hideParticles,
						() -> hs.get().hideParticles, v -> hs.get().hideParticles = v))
				.build();
	}

	/**
	 * Builds a coloured on/off toggle whose name and tooltip come from KEY plus key, with the
	 * tooltip key ending in ".@Tooltip". def is what reset restores; get and set read and write
	 * the live config.
	 */
	private static Option<Boolean> bool(
			String key, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
		return Option.<Boolean>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
				.binding(def, get, set)
				.controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
				.build();
	}

	/**
	 * Builds a double slider over [min, max] with the given step, labelled to two decimals under
	 * Locale.ROOT. For example, a rotation of 0.5 shows as "0.50" and an offset of -0.1 as
	 * "-0.10", whatever the step.
	 */
	private static Option<Double> slider(
			String key, double def, Supplier<Double> get, Consumer<Double> set,
			double min, double max, double step) {
		return Option.<Double>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
				.binding(def, get, set)
				.controller(opt -> DoubleSliderControllerBuilder.create(opt)
						.range(min, max)
						.step(step)
						.formatValue(v -> Component.literal(String.format(Locale.ROOT, "%.2f", v))))
				.build();
	}

	/**
	 * Builds a whole-number slider from 0 to 100 in steps of 1, labelled with a percent sign, so
	 * 40 shows as "40%". The stored value is the raw int, not a fraction.
	 */
	private static Option<Integer> percent(
			String key, int def, Supplier<Integer> get, Consumer<Integer> set) {
		return Option.<Integer>createBuilder()
				.name(Component.translatable(KEY + key))
				.description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
				.binding(def, get, set)
				.controller(opt -> IntegerSliderControllerBuilder.create(opt)
						.range(0, 100)
						.step(1)
						.formatValue(v -> Component.literal(v + "%")))
				.build();
	}
}
