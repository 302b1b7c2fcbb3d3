/*
 * Builds the YACL option groups for the rift settings screen and binds each option to a field of
 * the live config. Every getter and setter lambda calls config.get() when it runs, so reads and
 * saves act on whatever instance the supplier returns at that moment, while defaults only supplies
 * the reset values. The helpers group, bool and color build display names and tooltips from
 * translation keys under one shared prefix. Colours are stored as packed ARGB ints and shown as
 * java.awt.Color with alpha. Seven groups are returned in a fixed order, and only the general
 * group starts expanded.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class RiftEverywhereOptions {
	/**
	 * Shared translation prefix: a key such as "timer.enabled" becomes
	 * "skyme.rift.everywhere.timer.enabled", and its tooltip key adds ".@Tooltip" to that.
	 */
	private static final String KEY = "skyme.rift.everywhere.";

	private RiftEverywhereOptions() {
	}

	/**
	 * The defaults object is read only once, while the groups are built, for the reset value of
	 * each option; the live values always go through the supplier, so the supplier must return a
	 * non-null config whenever the screen reads or saves an option.
	 */
	public static List<OptionGroup> groups(RiftEverywhereConfig defaults, Supplier<RiftEverywhereConfig> config) {
		// The general group is the one group created with collapsed set to false, so it starts
		// expanded while the others start folded.
		OptionGroup.Builder general = group("general", false).option(bool("highlightGuide", defaults.highlightGuide, () -> config.get().highlightGuide, value -> config.get().highlightGuide = value))
				.option(bool("horsezookaHider", defaults.horsezookaHider, () -> config.get().horsezookaHider, value -> config.get().horsezookaHider = value))
				.option(bool("temporalPillarDodge", defaults.temporalPillarDodge, () -> config.get().temporalPillarDodge, value -> config.get().temporalPillarDodge = value))
				.option(bool("quadLinkSolver", defaults.quadLinkSolver, () -> config.get().quadLinkSolver, value -> config.get().quadLinkSolver = value));
		RiftEverywhereConfig.Timer timerDefaults = defaults.timer;
		OptionGroup.Builder timer = group("timer", true)
				.option(bool("timer.enabled", timerDefaults.enabled, () -> config.get().timer.enabled, value -> config.get().timer.enabled = value))
				.option(bool("timer.maxTime", timerDefaults.maxTime, () -> config.get().timer.maxTime, value -> config.get().timer.maxTime = value))
				.option(bool("timer.percentage", timerDefaults.percentage, () -> config.get().timer.percentage, value -> config.get().timer.percentage = value))
				.option(bool("timer.nametag", timerDefaults.nametag, () -> config.get().timer.nametag, value -> config.get().timer.nametag = value));
		RiftEverywhereConfig.CruxTalisman cruxDefaults = defaults.cruxTalisman;
		OptionGroup.Builder cruxTalisman = group("cruxTalisman", true)
				.option(bool("cruxTalisman.enabled", cruxDefaults.enabled, () -> config.get().cruxTalisman.enabled, value -> config.get().cruxTalisman.enabled = value))
				.option(bool("cruxTalisman.compactWhenMaxed", cruxDefaults.compactWhenMaxed, () -> config.get().cruxTalisman.compactWhenMaxed, value -> config.get().cruxTalisman.compactWhenMaxed = value))
				.option(bool("cruxTalisman.showBonuses", cruxDefaults.showBonuses, () -> config.get().cruxTalisman.showBonuses, value -> config.get().cruxTalisman.showBonuses = value));
		RiftEverywhereConfig.EnigmaSoulWaypoints soulDefaults = defaults.enigmaSoulWaypoints;
		OptionGroup.Builder enigmaSoulWaypoints = group("enigmaSoulWaypoints", true)
				.option(bool("enigmaSoulWaypoints.enabled", soulDefaults.enabled, () -> config.get().enigmaSoulWaypoints.enabled, value -> config.get().enigmaSoulWaypoints.enabled = value))
				.option(bool("enigmaSoulWaypoints.showPathFinder", soulDefaults.showPathFinder, () -> config.get().enigmaSoulWaypoints.showPathFinder, value -> config.get().enigmaSoulWaypoints.showPathFinder = value))
				.option(color("enigmaSoulWaypoints.color", soulDefaults.color, () -> config.get().enigmaSoulWaypoints.color, value -> config.get().enigmaSoulWaypoints.color = value));
		RiftEverywhereConfig.Motes motesDefaults = defaults.motes;
		OptionGroup.Builder motes = group("motes", true).option(bool("motes.motesPerSession", motesDefaults.motesPerSession, () -> config.get().motes.motesPerSession, value -> config.get().motes.motesPerSession = value))
				.option(bool("motes.inventoryValue.enabled", motesDefaults.inventoryValue.enabled, () -> config.get().motes.inventoryValue.enabled, value -> config.get().motes.inventoryValue.enabled = value))
				.option(Option.<RiftEverywhereConfig.NumberFormat>createBuilder().name(Component.translatable(KEY + "motes.inventoryValue.formatType")).description(OptionDescription.of(Component.translatable(KEY + "motes.inventoryValue.formatType.@Tooltip")))
						.binding(motesDefaults.inventoryValue.formatType, () -> config.get().motes.inventoryValue.formatType, value -> config.get().motes.inventoryValue.formatType = value)
						.controller(option -> EnumControllerBuilder.create(option).enumClass(RiftEverywhereConfig.NumberFormat.class).formatValue(value -> Component.literal(value.toString()))).build());
		RiftEverywhereConfig.MotesOrbs motesOrbsDefaults = defaults.motesOrbs;
		OptionGroup.Builder motesOrbs = group("motesOrbs", true).option(bool("motesOrbs.enabled", motesOrbsDefaults.enabled, () -> config.get().motesOrbs.enabled, value -> config.get().motesOrbs.enabled = value))
				.option(Option.<Integer>createBuilder().name(Component.translatable(KEY + "motesOrbs.size")).description(OptionDescription.of(Component.translatable(KEY + "motesOrbs.size.@Tooltip")))
						.binding(motesOrbsDefaults.size, () -> config.get().motesOrbs.size, value -> config.get().motesOrbs.size = value)
						.controller(option -> IntegerSliderControllerBuilder.create(option).range(1, 5).step(1)).build())
				.option(bool("motesOrbs.hideParticles", motesOrbsDefaults.hideParticles, () -> config.get().motesOrbs.hideParticles, value -> config.get().motesOrbs.hideParticles = value));
		RiftEverywhereConfig.Punchcard punchcard = defaults.punchcard;
		OptionGroup.Builder punchcardGroup = group("punchcard", true).option(bool("punchcard.highlight", punchcard.highlight, () -> config.get().punchcard.highlight, value -> config.get().punchcard.highlight = value))
				.option(color("punchcard.color", punchcard.color, () -> config.get().punchcard.color, value -> config.get().punchcard.color = value))
				.option(bool("punchcard.gui", punchcard.gui, () -> config.get().punchcard.gui, value -> config.get().punchcard.gui = value))
				.option(bool("punchcard.compact", punchcard.compact, () -> config.get().punchcard.compact, value -> config.get().punchcard.compact = value))
				.option(bool("punchcard.reverseGUI", punchcard.reverseGUI, () -> config.get().punchcard.reverseGUI, value -> config.get().punchcard.reverseGUI = value))
				.option(bool("punchcard.reverse", punchcard.reverse, () -> config.get().punchcard.reverse, value -> config.get().punchcard.reverse = value));
		// Each builder is built here, and the list order sets the order of the groups on the
		// screen.
		return List.of(general.build(), timer.build(), cruxTalisman.build(), enigmaSoulWaypoints.build(), motes.build(), motesOrbs.build(), punchcardGroup.build());
	}

	/**
	 * Creates a group whose name and tooltip both come from the shared prefix plus key; collapsed
	 * picks whether it starts folded.
	 */
	private static OptionGroup.Builder group(String key, boolean collapsed) {
		return OptionGroup.createBuilder().name(Component.translatable(KEY + key)).description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).collapsed(collapsed);
	}

	/**
	 * Creates a boolean option with a coloured on/off controller; initial is the reset value, and
	 * binding and setter read and write the live field.
	 */
	private static Option<Boolean> bool(String key, boolean initial, Supplier<Boolean> binding, Consumer<Boolean> setter) {
		return Option.<Boolean>createBuilder().name(Component.translatable(KEY + key)).description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(initial, binding, setter).controller(option -> BooleanControllerBuilder.create(option).coloured(true)).build();
	}

	/**
	 * Converts between the stored ARGB int and Color: new Color(int, true) keeps the alpha byte,
	 * and getRGB() packs it back, so for example 0x80FF0000 becomes alpha 128, red 255 and returns
	 * as the same int. The picker allows alpha, so the alpha byte survives editing.
	 */
	private static Option<Color> color(String key, int initial, Supplier<Integer> binding, Consumer<Integer> setter) {
		return Option.<Color>createBuilder().name(Component.translatable(KEY + key)).description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip"))).binding(new Color(initial, true), () -> new Color(binding.get(), true),
				value -> setter.accept(value.getRGB())).controller(option -> ColorControllerBuilder.create(option).allowAlpha(true)).build();
	}
}
