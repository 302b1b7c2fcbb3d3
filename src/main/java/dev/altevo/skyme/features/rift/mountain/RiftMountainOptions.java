/*
 * Builds the Rift Mountain section of a YACL config screen as a list of collapsed option groups,
 * one per feature, plus a tracker group for Timite. Each boolean or color option is bound two
 * ways: the snapshot c supplies the default value, while the getter and setter lambdas call
 * config.get() on every read and write, so they reach whichever config instance the supplier
 * returns at that moment. Translation keys are all built from PREFIX, with a matching .@Tooltip
 * key per option for its description.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.altevo.skyme.config.CombatCategory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * The Rift Mountain config screen: every toggle, color and tracker sub-screen in one collapsed group per feature.
 */
public final class RiftMountainOptions {

    /**
     * Shared root of every translation key; the defense block color option, for example, uses
     * skyme.rift.mountain.defenseBlock.color as its name and the same key plus .@Tooltip as its
     * description.
     */
    private static final String PREFIX = "skyme.rift.mountain.";

    /**
     * Private constructor: the class only offers static builders.
     */
    private RiftMountainOptions() {
    }

    /**
     * Groups appear on screen in the order they are added here. The c argument is read once, while
     * each option is built, to fix its default; live values go through config, so config must
     * return a non-null config whenever an option is read or saved.
     */
    public static List<OptionGroup> groups(RiftMountainConfig c, Supplier<RiftMountainConfig> config) {
        List<OptionGroup> groups = new ArrayList<>();
        // Both metal suit options, like the next three groups, read the livingCave section.
        groups.add(group("livingMetalSuitProgress",
                bool("livingMetalSuitProgress.enabled", c.livingCave.livingMetalSuitProgress.enabled, () -> config.get().livingCave.livingMetalSuitProgress.enabled, v -> config.get().livingCave.livingMetalSuitProgress.enabled = v),
                bool("livingMetalSuitProgress.compactWhenMaxed", c.livingCave.livingMetalSuitProgress.compactWhenMaxed, () -> config.get().livingCave.livingMetalSuitProgress.compactWhenMaxed, v -> config.get().livingCave.livingMetalSuitProgress.compactWhenMaxed = v)));
        // Groups mix controller types: toggles from bool and ARGB colors from color, shown in the
        // order listed.
        groups.add(group("defenseBlock",
                bool("defenseBlock.enabled", c.livingCave.defenseBlock.enabled, () -> config.get().livingCave.defenseBlock.enabled, v -> config.get().livingCave.defenseBlock.enabled = v),
                bool("defenseBlock.hideParticles", c.livingCave.defenseBlock.hideParticles, () -> config.get().livingCave.defenseBlock.hideParticles, v -> config.get().livingCave.defenseBlock.hideParticles = v),
                color("defenseBlock.color", c.livingCave.defenseBlock.color, () -> config.get().livingCave.defenseBlock.color, v -> config.get().livingCave.defenseBlock.color = v)));
        groups.add(group("livingMetal",
                bool("livingMetal.enabled", c.livingCave.livingMetal.enabled, () -> config.get().livingCave.livingMetal.enabled, v -> config.get().livingCave.livingMetal.enabled = v),
                bool("livingMetal.hideParticles", c.livingCave.livingMetal.hideParticles, () -> config.get().livingCave.livingMetal.hideParticles, v -> config.get().livingCave.livingMetal.hideParticles = v),
                color("livingMetal.color", c.livingCave.livingMetal.color, () -> config.get().livingCave.livingMetal.color, v -> config.get().livingCave.livingMetal.color = v)));
        // This group has no enabled option; its two toggles are bound separately.
        groups.add(group("snakeHelper",
                bool("snakeHelper.highlight", c.livingCave.snakeHelper.highlight, () -> config.get().livingCave.snakeHelper.highlight, v -> config.get().livingCave.snakeHelper.highlight = v),
                bool("snakeHelper.solo", c.livingCave.snakeHelper.solo, () -> config.get().livingCave.snakeHelper.solo, v -> config.get().livingCave.snakeHelper.solo = v)));
        // From here on the options read the mountaintop section instead of livingCave.
        groups.add(group("sunGecko",
                bool("sunGecko.enabled", c.mountaintop.sunGecko.enabled, () -> config.get().mountaintop.sunGecko.enabled, v -> config.get().mountaintop.sunGecko.enabled = v),
                bool("sunGecko.showModifiers", c.mountaintop.sunGecko.showModifiers, () -> config.get().mountaintop.sunGecko.showModifiers, v -> config.get().mountaintop.sunGecko.showModifiers = v),
                bool("sunGecko.highlightRealBoss", c.mountaintop.sunGecko.highlightRealBoss, () -> config.get().mountaintop.sunGecko.highlightRealBoss, v -> config.get().mountaintop.sunGecko.highlightRealBoss = v),
                bool("sunGecko.highlightFakeBoss", c.mountaintop.sunGecko.highlightFakeBoss, () -> config.get().mountaintop.sunGecko.highlightFakeBoss, v -> config.get().mountaintop.sunGecko.highlightFakeBoss = v)));
        groups.add(group("timite",
                bool("timite.enabled", c.mountaintop.timite.enabled, () -> config.get().mountaintop.timite.enabled, v -> config.get().mountaintop.timite.enabled = v),
                bool("timite.evolutionTimer", c.mountaintop.timite.evolutionTimer, () -> config.get().mountaintop.timite.evolutionTimer, v -> config.get().mountaintop.timite.evolutionTimer = v),
                bool("timite.expiryTimer", c.mountaintop.timite.expiryTimer, () -> config.get().mountaintop.timite.expiryTimer, v -> config.get().mountaintop.timite.expiryTimer = v),
                bool("timite.tracker", c.mountaintop.timite.tracker, () -> config.get().mountaintop.timite.tracker, v -> config.get().mountaintop.timite.tracker = v),
                bool("timite.onlyShowWhileHolding", c.mountaintop.timite.onlyShowWhileHolding, () -> config.get().mountaintop.timite.onlyShowWhileHolding, v -> config.get().mountaintop.timite.onlyShowWhileHolding = v)));
        // Placed right after the Timite group so its per-tracker settings sit next to the Timite
        // toggles; CombatCategory.trackerGroup is given the same snapshot-plus-supplier pair as
        // the other options.
        groups.add(CombatCategory.trackerGroup(Component.translatable(PREFIX + "timite.perTrackerConfig"),
                c.mountaintop.timite.perTrackerConfig, () -> config.get().mountaintop.timite.perTrackerConfig));
        // These keys start with mountaintop. although the fields sit directly on the mountaintop
        // section rather than in a nested object.
        groups.add(group("mountaintop",
                bool("mountaintop.enigmaRoseFlowerpot", c.mountaintop.enigmaRoseFlowerpot, () -> config.get().mountaintop.enigmaRoseFlowerpot, v -> config.get().mountaintop.enigmaRoseFlowerpot = v),
                bool("mountaintop.ubikReminder", c.mountaintop.ubikReminder, () -> config.get().mountaintop.ubikReminder, v -> config.get().mountaintop.ubikReminder = v),
                bool("mountaintop.ubikGui", c.mountaintop.ubikGui, () -> config.get().mountaintop.ubikGui, v -> config.get().mountaintop.ubikGui = v),
                bool("mountaintop.ubikHelper", c.mountaintop.ubikHelper, () -> config.get().mountaintop.ubikHelper, v -> config.get().mountaintop.ubikHelper = v),
                bool("mountaintop.ubikOnlyWhenReady", c.mountaintop.ubikOnlyWhenReady, () -> config.get().mountaintop.ubikOnlyWhenReady, v -> config.get().mountaintop.ubikOnlyWhenReady = v)));
        // Nested larvas and odonata keys keep their dots, giving keys such as
        // skyme.rift.mountain.wyldWoods.larvas.highlightColor.
        groups.add(group("wyldWoods",
                bool("wyldWoods.shyWarning", c.wyldWoods.shyWarning, () -> config.get().wyldWoods.shyWarning, v -> config.get().wyldWoods.shyWarning = v),
                bool("wyldWoods.larvas.highlight", c.wyldWoods.larvas.highlight, () -> config.get().wyldWoods.larvas.highlight, v -> config.get().wyldWoods.larvas.highlight = v),
                color("wyldWoods.larvas.highlightColor", c.wyldWoods.larvas.highlightColor, () -> config.get().wyldWoods.larvas.highlightColor, v -> config.get().wyldWoods.larvas.highlightColor = v),
                bool("wyldWoods.odonata.highlight", c.wyldWoods.odonata.highlight, () -> config.get().wyldWoods.odonata.highlight, v -> config.get().wyldWoods.odonata.highlight = v),
                color("wyldWoods.odonata.highlightColor", c.wyldWoods.odonata.highlightColor, () -> config.get().wyldWoods.odonata.highlightColor, v -> config.get().wyldWoods.odonata.highlightColor = v)));
        return groups;
    }

    /**
     * Every group starts collapsed. List.of throws on a null element, so each option passed here
     * must be a built, non-null option.
     */
    private static OptionGroup group(String name, Option<?>... options) {
        return OptionGroup.createBuilder()
                .name(Component.translatable(PREFIX + name))
                .collapsed(true)
                .options(List.of(options))
                .build();
    }

    /**
     * The initial value becomes the option's default, and values are autoboxed through the Boolean
     * getter and setter; the controller shows its on/off state coloured.
     */
    private static Option<Boolean> bool(String key, boolean initial, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(initial, getter, setter)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    /**
     * Colors are stored as packed ARGB ints: new Color(int, true) keeps the alpha byte and getRGB
     * packs it back, so 0x80FF0000 round-trips as red with alpha 128. allowAlpha lets the picker
     * edit that byte too.
     */
    private static Option<Color> color(String key, int initial, IntSupplier getter, IntConsumer setter) {
        return Option.createBuilder()
                .name(Component.translatable(PREFIX + key))
                .description(OptionDescription.of(Component.translatable(PREFIX + key + ".@Tooltip")))
                .binding(new Color(initial, true), () -> new Color(getter.getAsInt(), true), c -> setter.accept(c.getRGB()))
                .controller(opt -> ColorControllerBuilder.create(opt).allowAlpha(true))
                .build();
    }
}
