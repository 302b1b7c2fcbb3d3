/*
 * Builds the YACL configuration screen entries for the mining settings as a list of option groups:
 * crystal hollows, deep caverns guide, mineshaft, mineshafts to track, tunnel maps and heart of
 * the mountain, in the order they are added. Each option takes its default from the config passed
 * in when the groups are built, while its getter and setter call the supplier on every read and
 * write, so edits land on whatever config instance the supplier returns at that moment. The small
 * helpers bool, slider and color hold the builder code that most options share. A few setters also
 * notify the deep caverns guide or the tunnel maps HUD after storing a value.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.config.RiskMarker;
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

import static net.minecraft.network.chat.Component.translatable;

/**
 * Holds only static factory code and is never instantiated.
 */
public final class ShMiningOptions {
    /**
     * Private so that no instances can be created.
     */
    private ShMiningOptions() {
    }

    /**
     * Every translation key in this class starts with this text. For example, the key
     * "tunnelMaps.textSize" becomes "skyme.mining.sh.tunnelMaps.textSize", and its tooltip becomes
     * "skyme.mining.sh.tunnelMaps.textSize.@Tooltip".
     */
    private static final String PREFIX = "skyme.mining.sh.";

    /**
     * Returns a new mutable list of six groups. The config argument is read only here, to fill in
     * the defaults. The supplier is captured by the getter and setter lambdas, so it must still
     * return a usable config whenever the screen reads or saves a value.
     */
    public static List<OptionGroup> groups(final ShMiningConfig config, final Supplier<ShMiningConfig> supplier) {
        // List order decides the order of the groups on the screen.
        final List<OptionGroup> groups = new ArrayList<>();

        // Crystal hollows group. Each sound volume option is placed directly after the toggle for
        // the feature that plays that sound. The enum option below gives each box style a label by
        // adding the constant's name to the boxStyle key, so every BoxStyle constant needs a
        // matching translation.
        groups.add(OptionGroup.createBuilder()
                .name(translatable(PREFIX + "crystalHollows"))
                .option(bool(
                        "metalDetectorAllToolsAlert",
                        config.metalDetectorAllToolsAlert,
                        () -> supplier.get().metalDetectorAllToolsAlert,
                        givenState -> supplier.get().metalDetectorAllToolsAlert = givenState
                ))
                .option(SkyMeSoundOptions.volume(SkyMeSound.METAL_DETECTOR))
                .option(bool(
                        "crystalHighlighter.enabled",
                        config.crystalHighlighter.enabled,
                        () -> supplier.get().crystalHighlighter.enabled,
                        givenState -> supplier.get().crystalHighlighter.enabled = givenState
                ))
                .option(Option.<ShMiningConfig.BoxStyle>createBuilder()
                        .name(translatable(PREFIX + "crystalHighlighter.boxStyle"))
                        .description(OptionDescription.of(translatable(PREFIX + "crystalHighlighter.boxStyle.@Tooltip")))
                        .binding(
                                config.crystalHighlighter.boxStyle,
                                () -> supplier.get().crystalHighlighter.boxStyle,
                                style -> supplier.get().crystalHighlighter.boxStyle = style
                        )
                        .controller(option -> EnumControllerBuilder.create(option)
                                .enumClass(ShMiningConfig.BoxStyle.class)
                                .formatValue(value -> translatable(PREFIX + "crystalHighlighter.boxStyle." + value.name())))
                        .build())
                .option(color(
                        "crystalHighlighter.amber",
                        config.crystalHighlighter.amber,
                        () -> supplier.get().crystalHighlighter.amber,
                        value -> supplier.get().crystalHighlighter.amber = value
                ))
                .option(color(
                        "crystalHighlighter.amethyst",
                        config.crystalHighlighter.amethyst,
                        () -> supplier.get().crystalHighlighter.amethyst,
                        value -> supplier.get().crystalHighlighter.amethyst = value
                ))
                .option(color(
                        "crystalHighlighter.topaz",
                        config.crystalHighlighter.topaz,
                        () -> supplier.get().crystalHighlighter.topaz,
                        value -> supplier.get().crystalHighlighter.topaz = value
                ))
                .option(color(
                        "crystalHighlighter.jade",
                        config.crystalHighlighter.jade,
                        () -> supplier.get().crystalHighlighter.jade,
                        value -> supplier.get().crystalHighlighter.jade = value
                ))
                .option(color(
                        "crystalHighlighter.sapphire",
                        config.crystalHighlighter.sapphire,
                        () -> supplier.get().crystalHighlighter.sapphire,
                        value -> supplier.get().crystalHighlighter.sapphire = value
                ))
                .option(bool(
                        "crystalHighlighter.onlyDuringHoppity",
                        config.crystalHighlighter.onlyDuringHoppity,
                        () -> supplier.get().crystalHighlighter.onlyDuringHoppity,
                        bl -> supplier.get().crystalHighlighter.onlyDuringHoppity = bl
                ))
                .build()
        );

        // Deep caverns guide group. Three of its setters call DeepCavernsGuide.updateConfig(), so
        // the guide picks up changes to look-ahead and colour right away. The enabled toggle does
        // not make that call.
        groups.add(OptionGroup.createBuilder()
                .name(translatable(PREFIX + "deepCavernsGuide"))
                .option(bool(
                        "deepCavernsGuide.enabled",
                        config.deepCavernsGuide.enabled,
                        () -> supplier.get().deepCavernsGuide.enabled,
                        bl -> supplier.get().deepCavernsGuide.enabled = bl
                ))
                .option(Option.<Integer>createBuilder()
                        .name(translatable(PREFIX + "deepCavernsGuide.lookAhead"))
                        .description(OptionDescription.of(translatable(PREFIX + "deepCavernsGuide.lookAhead.@Tooltip")))
                        .binding(
                                config.deepCavernsGuide.lookAhead,
                                () -> supplier.get().deepCavernsGuide.lookAhead,
                                value -> {
                                    // The value must be stored before updateConfig() runs, because
                                    // the update reads the config. If the two lines were swapped,
                                    // the guide would use the previous look-ahead. The slider
                                    // limits the value to whole numbers from 1 to 30.
                                    supplier.get().deepCavernsGuide.lookAhead = value;
                                    // Runs on every save of this option, even when the value has
                                    // not changed.
                                    DeepCavernsGuide.updateConfig();
                                }
                        )
                        .controller(option -> IntegerSliderControllerBuilder.create(option)
                                .range(1, 30)
                                .step(1))
                        .build())
                .option(bool(
                        "deepCavernsGuide.rainbowColor",
                        config.deepCavernsGuide.rainbowColor,
                        () -> supplier.get().deepCavernsGuide.rainbowColor,
                        value -> {
                            // Stored first for the same reason as look-ahead: updateConfig() has
                            // to see the new rainbow setting.
                            supplier.get().deepCavernsGuide.rainbowColor = value;
                            // Refreshes the guide so the switch between rainbow and monochrome
                            // takes effect without any other trigger.
                            DeepCavernsGuide.updateConfig();
                        }
                ))
                .option(color(
                        "deepCavernsGuide.monochromeColor",
                        config.deepCavernsGuide.monochromeColor,
                        () -> supplier.get().deepCavernsGuide.monochromeColor,
                        value -> {
                            // The colour helper has already turned the Color into a packed ARGB
                            // int by this point, so the field gets an int and not a Color.
                            supplier.get().deepCavernsGuide.monochromeColor = value;
                            // Refreshes the guide after the monochrome colour is stored.
                            DeepCavernsGuide.updateConfig();
                        }
                ))
                .build()
        );

        // Kept as a builder, not built inline, because the loop below appends one option per
        // corpse type before the group is built. The party chat format uses a plain string
        // controller, so any text is accepted. The caution and warning thresholds are separate
        // sliders, each limited to 1 to 59.
        final OptionGroup.Builder mineshaftGroup = OptionGroup.createBuilder()
                .name(translatable(PREFIX + "mineshaft"))
                .option(bool(
                        "mineshaftDetection.mineshaftDetection",
                        config.mineshaftDetection.mineshaftDetection,
                        () -> supplier.get().mineshaftDetection.mineshaftDetection,
                        bl -> supplier.get().mineshaftDetection.mineshaftDetection = bl
                ))
                .option(bool(
                        "mineshaftDetection.sendTypeToPartyChat",
                        config.mineshaftDetection.sendTypeToPartyChat,
                        () -> supplier.get().mineshaftDetection.sendTypeToPartyChat,
                        bl -> supplier.get().mineshaftDetection.sendTypeToPartyChat = bl
                ))
                .option(Option.<String>createBuilder()
                        .name(translatable(PREFIX + "mineshaftDetection.partyChatFormat"))
                        .description(OptionDescription.of(translatable(PREFIX + "mineshaftDetection.partyChatFormat.@Tooltip")))
                        .binding(
                                config.mineshaftDetection.partyChatFormat,
                                () -> supplier.get().mineshaftDetection.partyChatFormat,
                                value -> supplier.get().mineshaftDetection.partyChatFormat = value
                        )
                        .controller(StringControllerBuilder::create)
                        .build())
                .option(bool(
                        "mineshaftTimer.enabled",
                        config.mineshaftTimer.enabled,
                        () -> supplier.get().mineshaftTimer.enabled,
                        bl -> supplier.get().mineshaftTimer.enabled = bl
                ))
                .option(slider(
                        "mineshaftTimer.cautionThreshold",
                        config.mineshaftTimer.cautionThreshold,
                        () -> supplier.get().mineshaftTimer.cautionThreshold,
                        value -> supplier.get().mineshaftTimer.cautionThreshold = value,
                        1,
                        59
                ))
                .option(slider(
                        "mineshaftTimer.warningThreshold",
                        config.mineshaftTimer.warningThreshold,
                        () -> supplier.get().mineshaftTimer.warningThreshold,
                        value -> supplier.get().mineshaftTimer.warningThreshold = value,
                        1,
                        59
                ))
                .option(bool(
                        "mineshaftTimer.showTimeInMineshaft",
                        config.mineshaftTimer.showTimeInMineshaft,
                        () -> supplier.get().mineshaftTimer.showTimeInMineshaft,
                        value -> supplier.get().mineshaftTimer.showTimeInMineshaft = value
                ))
                .option(bool(
                        "mineshaftTimer.showEstimatedTimeLeft",
                        config.mineshaftTimer.showEstimatedTimeLeft,
                        () -> supplier.get().mineshaftTimer.showEstimatedTimeLeft,
                        value -> supplier.get().mineshaftTimer.showEstimatedTimeLeft = value
                ))
                .option(bool(
                        "organDonorMuteWhenAllFound",
                        config.organDonorMuteWhenAllFound,
                        () -> supplier.get().organDonorMuteWhenAllFound,
                        value -> supplier.get().organDonorMuteWhenAllFound = value
                ))
                .option(bool(
                        "profitPerCorpseLoot",
                        config.profitPerCorpseLoot,
                        () -> supplier.get().profitPerCorpseLoot,
                        value -> supplier.get().profitPerCorpseLoot = value
                ))
                .option(bool(
                        "corpseTracker.enabled",
                        config.corpseTracker.enabled,
                        () -> supplier.get().corpseTracker.enabled,
                        bl -> supplier.get().corpseTracker.enabled = bl
                ))
                .option(bool(
                        "corpseTracker.onlyInMineshaft",
                        config.corpseTracker.onlyInMineshaft,
                        () -> supplier.get().corpseTracker.onlyInMineshaft,
                        bl -> supplier.get().corpseTracker.onlyInMineshaft = bl
                ))
                .option(bool(
                        "rareCorpseAlert.enabled",
                        config.rareCorpseAlert.enabled,
                        () -> supplier.get().rareCorpseAlert.enabled,
                        bl -> supplier.get().rareCorpseAlert.enabled = bl
                ))
                .option(SkyMeSoundOptions.volume(SkyMeSound.RARE_CORPSE));

        // Adds one toggle per ShCorpseType, in the order of values(), after the rare corpse volume
        // option. A new enum constant gets its own toggle automatically.
        for (final ShCorpseType type : ShCorpseType.values()) {
            // The label uses one shared translation key with type.type as its format argument, so
            // every corpse type needs only that one key. The default is whether the type was in
            // the list when the screen was built.
            mineshaftGroup.option(Option.<Boolean>createBuilder()
                    .name(translatable(PREFIX + "rareCorpseAlert.type", type.type))
                    .description(OptionDescription.of(translatable(PREFIX + "rareCorpseAlert.type.@Tooltip")))
                    .binding(
                            config.rareCorpseAlert.types.contains(type),
                            () -> supplier.get().rareCorpseAlert.types.contains(type),
                            val -> {
                                // The option's state is the membership of the type in this list.
                                // The list is taken from the supplier on each save, so a config
                                // swapped in later receives the change.
                                final List<ShCorpseType> types = supplier.get().rareCorpseAlert.types;

                                // Adds the type only when it is missing, so saving true again
                                // never creates a duplicate. For example, with the list [A],
                                // setting A to true leaves [A] unchanged.
                                if (val && !types.contains(type)) {
                                    types.add(type);
                                } else if (!val) {
                                    // List.remove(Object) removes the first matching entry, and
                                    // nothing if the type is absent. Because the add branch
                                    // prevents duplicates, one call is enough to clear the type:
                                    // with [A, B], setting A to false leaves [B].
                                    types.remove(type);
                                }
                            }
                    )
                    .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                    .build());
        }

        // Must come after the loop, or the per-type toggles would be missing from the group.
        groups.add(mineshaftGroup.build());

        // Starts collapsed. The group tooltip is the same key that each option below reuses as its
        // own tooltip.
        final OptionGroup.Builder mineshaftsToTrackGroup = OptionGroup.createBuilder()
                .name(translatable(PREFIX + "mineshaftsToTrack"))
                .description(OptionDescription.of(translatable(PREFIX + "mineshaftsToTrack.@Tooltip")))
                .collapsed(true);

        // One toggle per mineshaft type, filled in the same way as the corpse types above.
        for (final MineshaftDetection.MineshaftType mineshaftType : MineshaftDetection.MineshaftType.values()) {
            // The name is a literal built from rawName, not a translation key, so these labels
            // show the raw type name whatever language is selected.
            mineshaftsToTrackGroup.option(Option.<Boolean>createBuilder()
                    .name(Component.literal(mineshaftType.rawName))
                    .description(OptionDescription.of(translatable(PREFIX + "mineshaftsToTrack.@Tooltip")))
                    .binding(
                            config.mineshaftDetection.mineshaftsToTrack.contains(mineshaftType),
                            () -> supplier.get().mineshaftDetection.mineshaftsToTrack.contains(mineshaftType),
                            val -> {
                                // Membership in mineshaftsToTrack is the option's value, read and
                                // written through the supplier on each save.
                                final List<MineshaftDetection.MineshaftType> types = supplier.get().mineshaftDetection.mineshaftsToTrack;

                                // Skips adding a type that is already present, which keeps the
                                // list free of duplicates.
                                if (val && !types.contains(mineshaftType)) {
                                    types.add(mineshaftType);
                                } else if (!val) {
                                    // Unchecking removes the type. When the type is absent this
                                    // does nothing, so saving false twice is harmless.
                                    types.remove(mineshaftType);
                                }
                            }
                    )
                    .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                    .build());
        }

        // Added after the mineshaft group, so it appears just below it.
        groups.add(mineshaftsToTrackGroup.build());

        // Tunnel maps group. Text size is a float slider from 0.2 to 5.0 in steps of 0.1. Path
        // width goes from 1 to 15 in whole steps, although its type is float.
        groups.add(OptionGroup.createBuilder()
                .name(translatable(PREFIX + "tunnelMaps"))
                .option(bool(
                        "tunnelMaps.enable",
                        config.tunnelMaps.enable,
                        () -> supplier.get().tunnelMaps.enable,
                        bl -> supplier.get().tunnelMaps.enable = bl
                ))
                .option(bool(
                        "tunnelMaps.showLandmarks",
                        config.tunnelMaps.showLandmarks,
                        () -> supplier.get().tunnelMaps.showLandmarks,
                        bl -> supplier.get().tunnelMaps.showLandmarks = bl
                ))
                .option(bool(
                        "tunnelMaps.autoCommission",
                        config.tunnelMaps.autoCommission,
                        () -> supplier.get().tunnelMaps.autoCommission,
                        bl -> supplier.get().tunnelMaps.autoCommission = bl
                ))
                .option(bool(
                        "tunnelMaps.leftClickPigeon",
                        config.tunnelMaps.leftClickPigeon,
                        () -> supplier.get().tunnelMaps.leftClickPigeon,
                        bl -> supplier.get().tunnelMaps.leftClickPigeon = bl
                ))
                .option(bool(
                        "tunnelMaps.dynamicPathColor",
                        config.tunnelMaps.dynamicPathColor,
                        () -> supplier.get().tunnelMaps.dynamicPathColor,
                        bl -> supplier.get().tunnelMaps.dynamicPathColor = bl
                ))
                .option(color(
                        "tunnelMaps.pathColor",
                        config.tunnelMaps.pathColor,
                        () -> supplier.get().tunnelMaps.pathColor,
                        val -> supplier.get().tunnelMaps.pathColor = val
                ))
                .option(Option.<Float>createBuilder()
                        .name(translatable(PREFIX + "tunnelMaps.textSize"))
                        .description(OptionDescription.of(translatable(PREFIX + "tunnelMaps.textSize.@Tooltip")))
                        .binding(
                                config.tunnelMaps.textSize,
                                () -> supplier.get().tunnelMaps.textSize,
                                val -> supplier.get().tunnelMaps.textSize = val
                        )
                        .controller(option -> FloatSliderControllerBuilder.create(option)
                                .range(0.2f, 5.0f)
                                .step(0.1f)
                        )
                        .build())
                .option(Option.<Float>createBuilder()
                        .name(translatable(PREFIX + "tunnelMaps.pathWidth"))
                        .description(OptionDescription.of(translatable(PREFIX + "tunnelMaps.pathWidth.@Tooltip")))
                        .binding(
                                config.tunnelMaps.pathWidth,
                                () -> supplier.get().tunnelMaps.pathWidth,
                                val -> supplier.get().tunnelMaps.pathWidth = val
                        )
                        .controller(option -> FloatSliderControllerBuilder.create(option)
                                .range(1.0f, 15.0f)
                                .step(1.0f)
                        )
                        .build())
                .option(bool(
                        "tunnelMaps.distanceFirst",
                        config.tunnelMaps.distanceFirst,
                        () -> supplier.get().tunnelMaps.distanceFirst,
                        bl -> supplier.get().tunnelMaps.distanceFirst = bl
                ))
                .option(bool(
                        "tunnelMaps.compactGemstone",
                        config.tunnelMaps.compactGemstone,
                        () -> supplier.get().tunnelMaps.compactGemstone,
                        bl -> {
                            // The value is stored before the HUD is marked dirty, so whatever
                            // rebuilds the HUD content reads the new setting.
                            supplier.get().tunnelMaps.compactGemstone = bl;
                            // Only the compact gemstone and fairy exclusion toggles mark the HUD
                            // dirty. The other tunnel map options above do not.
                            TunnelsMapsHud.markDirty();
                        }
                ))
                .option(bool(
                        "tunnelMaps.excludeFairy",
                        config.tunnelMaps.excludeFairy,
                        () -> supplier.get().tunnelMaps.excludeFairy,
                        bl -> {
                            // Stored first for the same reason as compactGemstone.
                            supplier.get().tunnelMaps.excludeFairy = bl;
                            // Flags the HUD so its content is rebuilt with the new fairy filter.
                            TunnelsMapsHud.markDirty();
                        }
                ))
                .build()
        );

        // Heart of the mountain group. Its design enum has no formatValue, so the controller falls
        // back to YACL's default labels for each constant.
        groups.add(OptionGroup.createBuilder()
                .name(translatable(PREFIX + "hotm"))
                .option(bool(
                        "hotmCurrentPowder",
                        config.hotmCurrentPowder,
                        () -> supplier.get().hotmCurrentPowder,
                        value -> supplier.get().hotmCurrentPowder = value
                ))
                .option(bool(
                        "hotmPowderSpent",
                        config.hotmPowderSpent,
                        () -> supplier.get().hotmPowderSpent,
                        value -> supplier.get().hotmPowderSpent = value
                ))
                .option(Option.<CurrencyPerHotxPerk.CurrencySpentDesign>createBuilder()
                        .name(translatable(PREFIX + "hotmPowderSpentDesign"))
                        .description(OptionDescription.of(translatable(PREFIX + "hotmPowderSpentDesign.@Tooltip")))
                        .binding(
                                config.hotmPowderSpentDesign,
                                () -> supplier.get().hotmPowderSpentDesign,
                                value -> supplier.get().hotmPowderSpentDesign = value
                        )
                        .controller(option -> EnumControllerBuilder.create(option).enumClass(CurrencyPerHotxPerk.CurrencySpentDesign.class))
                        .build())
                .option(bool(
                        "hotmPowderToMax",
                        config.hotmPowderToMax,
                        () -> supplier.get().hotmPowderToMax,
                        value -> supplier.get().hotmPowderToMax = value
                ))
                .option(bool(
                        "hotmPowderFor10Levels",
                        config.hotmPowderFor10Levels,
                        () -> supplier.get().hotmPowderFor10Levels,
                        value -> supplier.get().hotmPowderFor10Levels = value
                ))
                .build()
        );

        // The caller receives the list itself, not a copy.
        return groups;
    }

    /**
     * Builds an integer slider with step 1 between min and max, inclusive. The method references
     * adapt IntSupplier and IntConsumer to YACL's boxed Integer binding. The name and tooltip keys
     * are PREFIX plus key, and PREFIX plus key plus ".@Tooltip".
     */
    static Option<Integer> slider(
            final String key,
            final int def,
            final IntSupplier getter,
            final IntConsumer setter,
            final int min,
            final int max
    ) {
        // The default is unboxed into an int parameter, so defaults are checked at compile time to
        // be int. The slider range is enforced only by the controller.
        return Option.<Integer>createBuilder()
                .name(translatable(PREFIX + key))
                .description(OptionDescription.of(translatable(PREFIX + key + ".@Tooltip")))
                .binding(
                        def,
                        getter::getAsInt,
                        setter::accept
                )
                .controller(option -> IntegerSliderControllerBuilder.create(option)
                        .range(min, max)
                        .step(1))
                .build();
    }

    /**
     * Builds a coloured on/off toggle. Unlike slider and color, it takes both its name and its
     * description from RiskMarker using the full key, so this helper adds no ".@Tooltip" suffix
     * itself.
     */
    static Option<Boolean> bool(
            final String key,
            final boolean def,
            final Supplier<Boolean> getter,
            final Consumer<Boolean> setter
    ) {
        // The getter and setter are passed straight to the binding, so any side effects in the
        // caller's setter, such as config refreshes, run on each save.
        return Option.<Boolean>createBuilder()
                .name(RiskMarker.name(PREFIX + key))
                .description(RiskMarker.description(PREFIX + key))
                .binding(
                        def,
                        getter,
                        setter
                )
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Stores colours as packed ARGB ints and shows them as java.awt.Color with the alpha channel
     * kept.
     */
    static Option<Color> color(
            final String key,
            final int def,
            final IntSupplier getter,
            final IntConsumer setter
    ) {
        // new Color(int, true) reads the top byte as alpha, and getRGB() packs it back, so values
        // round-trip. For example, 0x80FF0000 gives alpha 128 and red 255, then saves back as
        // 0x80FF0000. The controller allows alpha, so the user can edit that byte as well.
        return Option.<Color>createBuilder()
                .name(translatable(PREFIX + key))
                .description(OptionDescription.of(translatable(PREFIX + key + ".@Tooltip")))
                .binding(
                        new Color(def, true),
                        () -> new Color(getter.getAsInt(), true),
                        val -> setter.accept(val.getRGB())
                )
                .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                .build();
    }
}
