/*
 * Builds the YACL option groups for the warning settings: full inventory, minions, mob alerts, and
 * a general group holding the warning time. Each option takes its default from the cfg passed in,
 * while its getter and setter lambdas go through the supplier c, so reads and writes reach
 * whatever WarningsConfig the supplier returns at that moment. bool and color hold the shared
 * builder code and derive the translation keys from the field name. The volume options come from
 * SkyMeSoundOptions for the matching SkyMeSound, and color options convert between the config's
 * packed ints and java.awt.Color.
 */
package dev.altevo.skyme.features.misc.warnings;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class WarningsOptions {
    private WarningsOptions() {
    }

    // Every toggle uses the coloured boolean controller.
    public static List<OptionGroup> groups(WarningsConfig cfg, Supplier<WarningsConfig> c) {
        // Four groups, in a fixed order, are built at once into an immutable list. cfg is read
        // only here, for defaults, so a later change to it does not move the defaults. The
        // warningTime slider allows 1 to 99 in steps of 1, the same range the SBA import clamps
        // to. Slot.show also raises any value below 1 to 1 second, so titles never get a zero
        // lifetime.
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.warnings.group.fullInventory"))
                        .option(bool("fullInventoryWarning",
                                cfg.fullInventoryWarning, () -> c.get().fullInventoryWarning,
                                v -> c.get().fullInventoryWarning = v))
                        .option(bool("repeatingFullInventoryWarning",
                                cfg.repeatingFullInventoryWarning, () -> c.get().repeatingFullInventoryWarning,
                                v -> c.get().repeatingFullInventoryWarning = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.FULL_INVENTORY))
                        .option(color("fullInventoryWarningColor",
                                cfg.fullInventoryWarningColor, () -> c.get().fullInventoryWarningColor,
                                v -> c.get().fullInventoryWarningColor = v))
                        .build(),

                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.warnings.group.minions"))
                        .option(bool("minionFullWarning",
                                cfg.minionFullWarning, () -> c.get().minionFullWarning,
                                v -> c.get().minionFullWarning = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.MINION_FULL))
                        .option(color("minionFullWarningColor",
                                cfg.minionFullWarningColor, () -> c.get().minionFullWarningColor,
                                v -> c.get().minionFullWarningColor = v))
                        .option(bool("minionStopWarning",
                                cfg.minionStopWarning, () -> c.get().minionStopWarning,
                                v -> c.get().minionStopWarning = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.MINION_STOPPED))
                        .option(color("minionStopWarningColor",
                                cfg.minionStopWarningColor, () -> c.get().minionStopWarningColor,
                                v -> c.get().minionStopWarningColor = v))
                        .option(bool("disableMinionLocationWarning",
                                cfg.disableMinionLocationWarning, () -> c.get().disableMinionLocationWarning,
                                v -> c.get().disableMinionLocationWarning = v))
                        .build(),

                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.warnings.group.alerts"))
                        .option(bool("summoningEyeAlert",
                                cfg.summoningEyeAlert, () -> c.get().summoningEyeAlert,
                                v -> c.get().summoningEyeAlert = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.SUMMONING_EYE))
                        .option(color("summoningEyeAlertColor",
                                cfg.summoningEyeAlertColor, () -> c.get().summoningEyeAlertColor,
                                v -> c.get().summoningEyeAlertColor = v))
                        .option(bool("specialZealotAlert",
                                cfg.specialZealotAlert, () -> c.get().specialZealotAlert,
                                v -> c.get().specialZealotAlert = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.SPECIAL_ZEALOT))
                        .option(color("specialZealotAlertColor",
                                cfg.specialZealotAlertColor, () -> c.get().specialZealotAlertColor,
                                v -> c.get().specialZealotAlertColor = v))
                        .option(bool("legendarySeaCreatureWarning",
                                cfg.legendarySeaCreatureWarning, () -> c.get().legendarySeaCreatureWarning,
                                v -> c.get().legendarySeaCreatureWarning = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.LEGENDARY_SEA_CREATURE))
                        .option(color("legendarySeaCreatureWarningColor",
                                cfg.legendarySeaCreatureWarningColor, () -> c.get().legendarySeaCreatureWarningColor,
                                v -> c.get().legendarySeaCreatureWarningColor = v))
                        .option(bool("bossApproachAlert",
                                cfg.bossApproachAlert, () -> c.get().bossApproachAlert,
                                v -> c.get().bossApproachAlert = v))
                        .option(bool("repeatingBossApproachAlert",
                                cfg.repeatingBossApproachAlert, () -> c.get().repeatingBossApproachAlert,
                                v -> c.get().repeatingBossApproachAlert = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.BOSS_APPROACH))
                        .option(bool("broodMotherAlert",
                                cfg.broodMotherAlert, () -> c.get().broodMotherAlert,
                                v -> c.get().broodMotherAlert = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.BROOD_MOTHER))
                        .option(bool("balBossAlert",
                                cfg.balBossAlert, () -> c.get().balBossAlert,
                                v -> c.get().balBossAlert = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.BAL_BOSS))
                        .build(),

                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.warnings.group.general"))
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("skyme.misc.warnings.warningTime"))
                                .description(OptionDescription.of(
                                        Component.translatable("skyme.misc.warnings.warningTime.@Tooltip")))
                                .binding(cfg.warningTime, () -> c.get().warningTime,
                                        v -> c.get().warningTime = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o)
                                        .range(1, 99).step(1))
                                .build())
                        .build()
        );
    }

    /**
     * The name key is skyme.misc.warnings. followed by the key, and the tooltip key is the same
     * with .@Tooltip added. For example, "balBossAlert" gives skyme.misc.warnings.balBossAlert and
     * skyme.misc.warnings.balBossAlert.@Tooltip, so every key string must exactly match a config
     * field name and a translation entry. def is the binding's default value, and get and set form
     * the live binding to the field.
     */
    private static Option<Boolean> bool(String key, boolean def,
                                        Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable("skyme.misc.warnings." + key))
                .description(OptionDescription.of(
                        Component.translatable("skyme.misc.warnings." + key + ".@Tooltip")))
                .binding(def, get, set)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }

    /**
     * Unlike bool, color options have no description. The default and every read build the Color
     * with hasalpha false, so the stored alpha byte is ignored and the picker always shows an
     * opaque color. On write, & binds tighter than |, so only the picked RGB bits are kept and the
     * alpha is forced to FF. For example, a stored 0x80FF5555 shows as opaque FF5555 and is saved
     * back as 0xFFFF5555.
     */
    private static Option<Color> color(String key, int def,
                                       IntSupplier get, IntConsumer set) {
        // The default and the getter both create new Color objects, while the setter turns the
        // picked Color back into the packed int that the config field holds.
        return Option.<Color>createBuilder()
                .name(Component.translatable("skyme.misc.warnings." + key))
                .binding(new Color(def, false),
                        () -> new Color(get.getAsInt(), false),
                        v -> set.accept(0xFF000000 | v.getRGB() & 0x00FFFFFF))
                .controller(ColorControllerBuilder::create)
                .build();
    }
}
