/*
 * Builds the foraging and hunting pages of the mod's YACL settings screen from two config
 * instances. Each option takes its reset default from a field of `config`, read once while the
 * page is built. It reads and writes the matching field of `liveConfig` through lambdas whenever
 * the screen asks. Most toggles and colour pickers go through the shared helpers `bool` and
 * `color`, which turn a short key into a full translation key by prefixing one of the two
 * constants. Options that need a callback, a slider, an enum or a button are built inline and
 * spell out their full keys.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.foraging.SeaLumiesHighlighter;
import dev.altevo.skyme.features.hunting.safari.SafariAnnouncer;
import dev.altevo.skyme.features.mining.skyhanni.CurrencyPerHotxPerk;

import java.awt.Color;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Has only static factory methods and a private constructor, so it is used without an instance.
 */
public final class ForagingHuntingCategory {
    /**
     * Joined in front of every foraging short key. For example, "moongladeMarsh.enableTunerSolver"
     * becomes "skyme.foraging.config.moongladeMarsh.enableTunerSolver". The category title key is
     * the same text without the trailing dot, written out in full.
     */
    private static final String FORAGING = "skyme.foraging.config.";
    /**
     * Same role for hunting keys. For example, "huntingBox.enabled" becomes
     * "skyme.hunting.config.huntingBox.enabled".
     */
    private static final String HUNTING = "skyme.hunting.config.";

    /**
     * Private, so no instance can be created.
     */
    private ForagingHuntingCategory() {
    }

    /**
     * Builds four groups: moongladeMarsh, torrhusCanyon, sweepOverlay and hotf. Both Sea Lumies
     * options assign the field first and then call SeaLumiesHighlighter.INSTANCE.configCallback(),
     * so the new value is already stored when the callback runs. The minimum-count slider allows
     * only whole numbers from 1 to 4. The sweep overlay colour is the only colour on this page
     * with alpha enabled. whispersSpentDesign offers the constants of
     * CurrencyPerHotxPerk.CurrencySpentDesign with the enum controller's default labels. The
     * inline keys equal FORAGING plus the short key, so they match the helper-built ones.
     */
    public static ConfigCategory createForaging(SkyMeConfig config, SkyMeConfig liveConfig) {
        // Source of reset defaults. Each field is read once during building, so later changes to
        // `config` do not move the defaults.
        ForagingConfig f = config.foraging;
        // The setter and getter lambdas capture this nested object rather than re-reading
        // liveConfig.foraging. If that field is later replaced by a new object, these options keep
        // reading and writing the old one.
        ForagingConfig lf = liveConfig.foraging;
        // Groups, and the options inside each group, appear on the page in the order they are
        // added.
        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.foraging.config"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(FORAGING + "moongladeMarsh"))
                        .option(bool(FORAGING, "moongladeMarsh.solveForestTemplePuzzle", f.moongladeMarsh.solveForestTemplePuzzle, () -> lf.moongladeMarsh.solveForestTemplePuzzle, v -> lf.moongladeMarsh.solveForestTemplePuzzle = v))
                        .option(bool(FORAGING, "moongladeMarsh.enableTunerSolver", f.moongladeMarsh.enableTunerSolver, () -> lf.moongladeMarsh.enableTunerSolver, v -> lf.moongladeMarsh.enableTunerSolver = v))
                        .option(bool(FORAGING, "moongladeMarsh.enableLushlilacHighlighter", f.moongladeMarsh.enableLushlilacHighlighter, () -> lf.moongladeMarsh.enableLushlilacHighlighter, v -> lf.moongladeMarsh.enableLushlilacHighlighter = v))
                        .option(Option.<Boolean>createBuilder().name(Component.translatable("skyme.foraging.config.moongladeMarsh.enableSeaLumiesHighlighter"))
                                .description(OptionDescription.of(Component.translatable("skyme.foraging.config.moongladeMarsh.enableSeaLumiesHighlighter.@Tooltip")))
                                .binding(f.moongladeMarsh.enableSeaLumiesHighlighter, () -> lf.moongladeMarsh.enableSeaLumiesHighlighter, v -> { lf.moongladeMarsh.enableSeaLumiesHighlighter = v; SeaLumiesHighlighter.INSTANCE.configCallback(); })
                                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                                .build())
                        .option(Option.<Integer>createBuilder().name(Component.translatable("skyme.foraging.config.moongladeMarsh.seaLumiesMinimumCount"))
                                .description(OptionDescription.of(Component.translatable("skyme.foraging.config.moongladeMarsh.seaLumiesMinimumCount.@Tooltip")))
                                .binding(f.moongladeMarsh.seaLumiesMinimumCount, () -> lf.moongladeMarsh.seaLumiesMinimumCount, v -> { lf.moongladeMarsh.seaLumiesMinimumCount = v; SeaLumiesHighlighter.INSTANCE.configCallback(); })
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt).range(1, 4).step(1))
                                .build())
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.foraging.config.torrhusCanyon"))
                        .option(bool(FORAGING, "torrhusCanyon.solveDesertTemplePuzzles", f.torrhusCanyon.solveDesertTemplePuzzles, () -> lf.torrhusCanyon.solveDesertTemplePuzzles, v -> lf.torrhusCanyon.solveDesertTemplePuzzles = v))
                        .option(bool(FORAGING, "torrhusCanyon.enableRubyVeilshroomHighlighter", f.torrhusCanyon.enableRubyVeilshroomHighlighter, () -> lf.torrhusCanyon.enableRubyVeilshroomHighlighter, v -> lf.torrhusCanyon.enableRubyVeilshroomHighlighter = v))
                        .option(bool(FORAGING, "torrhusCanyon.enableHoneyhiveHighlighter", f.torrhusCanyon.enableHoneyhiveHighlighter, () -> lf.torrhusCanyon.enableHoneyhiveHighlighter, v -> lf.torrhusCanyon.enableHoneyhiveHighlighter = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.foraging.config.sweepOverlay"))
                        .option(bool(FORAGING, "sweepOverlay.enableSweepOverlay", f.sweepOverlay.enableSweepOverlay, () -> lf.sweepOverlay.enableSweepOverlay, v -> lf.sweepOverlay.enableSweepOverlay = v))
                        .option(bool(FORAGING, "sweepOverlay.enableThrownAbilityOverlay", f.sweepOverlay.enableThrownAbilityOverlay, () -> lf.sweepOverlay.enableThrownAbilityOverlay, v -> lf.sweepOverlay.enableThrownAbilityOverlay = v))
                        .option(color(FORAGING, "sweepOverlay.sweepOverlayColor", true, f.sweepOverlay.sweepOverlayColor,
                                () -> lf.sweepOverlay.sweepOverlayColor, v -> lf.sweepOverlay.sweepOverlayColor = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.foraging.config.hotf"))
                        .option(bool(FORAGING, "hotf.whispersSpent", f.hotf.whispersSpent, () -> lf.hotf.whispersSpent, v -> lf.hotf.whispersSpent = v))
                        .option(Option.<CurrencyPerHotxPerk.CurrencySpentDesign>createBuilder().name(Component.translatable("skyme.foraging.config.hotf.whispersSpentDesign"))
                                .description(OptionDescription.of(Component.translatable("skyme.foraging.config.hotf.whispersSpentDesign.@Tooltip")))
                                .binding(f.hotf.whispersSpentDesign, () -> lf.hotf.whispersSpentDesign, v -> lf.hotf.whispersSpentDesign = v)
                                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(CurrencyPerHotxPerk.CurrencySpentDesign.class))
                                .build())
                        .option(bool(FORAGING, "hotf.whispersToMax", f.hotf.whispersToMax, () -> lf.hotf.whispersToMax, v -> lf.hotf.whispersToMax = v))
                        .option(bool(FORAGING, "hotf.whispersFor10Levels", f.hotf.whispersFor10Levels, () -> lf.hotf.whispersFor10Levels, v -> lf.hotf.whispersFor10Levels = v))
                        .option(bool(FORAGING, "hotf.currentWhispers", f.hotf.currentWhispers, () -> lf.hotf.currentWhispers, v -> lf.hotf.currentWhispers = v))
                        .build())
                .build();
    }

    /**
     * Builds five groups. Every hunting colour is passed with alpha off, so its picker has no
     * transparency and the stored int keeps only RGB. The safari group also holds options from the
     * safariChecklist, cavernBiome, forestBiome and hauntedBiome sections. The run display enum
     * labels each constant through its own key, so a constant named X shows
     * "skyme.hunting.config.safariChecklist.runDisplay.X". The preview button is bound to no
     * config field. Clicking it only calls SafariAnnouncer.preview(), and the screen argument is
     * ignored.
     */
    public static ConfigCategory createHunting(SkyMeConfig config, SkyMeConfig liveConfig) {
        // Default snapshot, read once per option as in createForaging.
        HuntingConfig h = config.hunting;
        // Captured once like `lf` in createForaging, so every binding below keeps pointing at this
        // object.
        HuntingConfig lh = liveConfig.hunting;
        // The category title key has no trailing dot, unlike the HUNTING prefix used for group and
        // option keys.
        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.hunting.config"))
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(HUNTING + "huntingBox"))
                        .option(bool(HUNTING, "huntingBox.enabled", h.huntingBox.enabled, () -> lh.huntingBox.enabled, v -> lh.huntingBox.enabled = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(HUNTING + "moongladeMobs"))
                        .option(bool(HUNTING, "moongladeMobs.silencePhantoms", h.moongladeMobs.silencePhantoms, () -> lh.moongladeMobs.silencePhantoms, v -> lh.moongladeMobs.silencePhantoms = v))
                        .option(bool(HUNTING, "moongladeMobs.highlightHideonleaf", h.moongladeMobs.highlightHideonleaf, () -> lh.moongladeMobs.highlightHideonleaf, v -> lh.moongladeMobs.highlightHideonleaf = v))
                        .option(color(HUNTING, "moongladeMobs.hideonleafGlowColor", false, h.moongladeMobs.hideonleafGlowColor, () -> lh.moongladeMobs.hideonleafGlowColor, v -> lh.moongladeMobs.hideonleafGlowColor = v))
                        .option(bool(HUNTING, "moongladeMobs.highlightShellwise", h.moongladeMobs.highlightShellwise, () -> lh.moongladeMobs.highlightShellwise, v -> lh.moongladeMobs.highlightShellwise = v))
                        .option(color(HUNTING, "moongladeMobs.shellwiseGlowColor", false, h.moongladeMobs.shellwiseGlowColor, () -> lh.moongladeMobs.shellwiseGlowColor, v -> lh.moongladeMobs.shellwiseGlowColor = v))
                        .option(bool(HUNTING, "moongladeMobs.highlightCoralot", h.moongladeMobs.highlightCoralot, () -> lh.moongladeMobs.highlightCoralot, v -> lh.moongladeMobs.highlightCoralot = v))
                        .option(color(HUNTING, "moongladeMobs.coralotGlowColor", false, h.moongladeMobs.coralotGlowColor, () -> lh.moongladeMobs.coralotGlowColor, v -> lh.moongladeMobs.coralotGlowColor = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(HUNTING + "torrhusMobs"))
                        .option(bool(HUNTING, "torrhusMobs.highlightHideonsun", h.torrhusMobs.highlightHideonsun, () -> lh.torrhusMobs.highlightHideonsun, v -> lh.torrhusMobs.highlightHideonsun = v))
                        .option(color(HUNTING, "torrhusMobs.hideonsunHighlightColor", false, h.torrhusMobs.hideonsunHighlightColor, () -> lh.torrhusMobs.hideonsunHighlightColor, v -> lh.torrhusMobs.hideonsunHighlightColor = v))
                        .option(bool(HUNTING, "torrhusMobs.highlightBlueJay", h.torrhusMobs.highlightBlueJay, () -> lh.torrhusMobs.highlightBlueJay, v -> lh.torrhusMobs.highlightBlueJay = v))
                        .option(color(HUNTING, "torrhusMobs.blueJayHighlightColor", false, h.torrhusMobs.blueJayHighlightColor, () -> lh.torrhusMobs.blueJayHighlightColor, v -> lh.torrhusMobs.blueJayHighlightColor = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(HUNTING + "safari"))
                        .option(bool(HUNTING, "safari.silencePhantoms", h.safari.silencePhantoms, () -> lh.safari.silencePhantoms, v -> lh.safari.silencePhantoms = v))
                        .option(bool(HUNTING, "safari.hideyhoFinder", h.safari.hideyhoFinder, () -> lh.safari.hideyhoFinder, v -> lh.safari.hideyhoFinder = v))
                        .option(bool(HUNTING, "safariChecklist.enabled", h.safariChecklist.enabled, () -> lh.safariChecklist.enabled, v -> lh.safariChecklist.enabled = v))
                        .option(Option.<HuntingConfig.ChecklistDisplay>createBuilder().name(Component.translatable("skyme.hunting.config.safariChecklist.runDisplay"))
                                .description(OptionDescription.of(Component.translatable("skyme.hunting.config.safariChecklist.runDisplay.@Tooltip")))
                                .binding(h.safariChecklist.runDisplay, () -> lh.safariChecklist.runDisplay, v -> lh.safariChecklist.runDisplay = v)
                                .controller(opt -> EnumControllerBuilder.create(opt).enumClass(HuntingConfig.ChecklistDisplay.class)
                                        .formatValue(value -> Component.translatable("skyme.hunting.config.safariChecklist.runDisplay." + value.name())))
                                .build())
                        .option(bool(HUNTING, "safariChecklist.hideCaught", h.safariChecklist.hideCaught, () -> lh.safariChecklist.hideCaught, v -> lh.safariChecklist.hideCaught = v))
                        .option(bool(HUNTING, "safariChecklist.showIcons", h.safariChecklist.showIcons, () -> lh.safariChecklist.showIcons, v -> lh.safariChecklist.showIcons = v))
                        .option(bool(HUNTING, "safari.announceBosses", h.safari.announceBosses, () -> lh.safari.announceBosses, v -> lh.safari.announceBosses = v))
                        .option(bool(HUNTING, "safari.announceBiomes", h.safari.announceBiomes, () -> lh.safari.announceBiomes, v -> lh.safari.announceBiomes = v))
                        .option(bool(HUNTING, "safari.announceBalls", h.safari.announceBalls, () -> lh.safari.announceBalls, v -> lh.safari.announceBalls = v))
                        .option(ButtonOption.createBuilder().name(Component.translatable("skyme.hunting.config.safari.announcePreview"))
                                .description(OptionDescription.of(Component.translatable("skyme.hunting.config.safari.announcePreview.@Tooltip")))
                                .text(Component.translatable("skyme.hunting.config.safari.announcePreview.button"))
                                .action(screen -> SafariAnnouncer.preview())
                                .build())
                        .option(bool(HUNTING, "cavernBiome.highlightRockmiteMounds", h.cavernBiome.highlightRockmiteMounds, () -> lh.cavernBiome.highlightRockmiteMounds, v -> lh.cavernBiome.highlightRockmiteMounds = v))
                        .option(color(HUNTING, "cavernBiome.rockmiteMoundHighlightColor", false, h.cavernBiome.rockmiteMoundHighlightColor, () -> lh.cavernBiome.rockmiteMoundHighlightColor, v -> lh.cavernBiome.rockmiteMoundHighlightColor = v))
                        .option(bool(HUNTING, "forestBiome.highlightHideonfloor", h.forestBiome.highlightHideonfloor, () -> lh.forestBiome.highlightHideonfloor, v -> lh.forestBiome.highlightHideonfloor = v))
                        .option(color(HUNTING, "forestBiome.hideonfloorHighlightColor", false, h.forestBiome.hideonfloorHighlightColor, () -> lh.forestBiome.hideonfloorHighlightColor, v -> lh.forestBiome.hideonfloorHighlightColor = v))
                        .option(bool(HUNTING, "hauntedBiome.highlightDuplico", h.hauntedBiome.highlightDuplico, () -> lh.hauntedBiome.highlightDuplico, v -> lh.hauntedBiome.highlightDuplico = v))
                        .option(color(HUNTING, "hauntedBiome.duplicoHighlightColor", false, h.hauntedBiome.duplicoHighlightColor, () -> lh.hauntedBiome.duplicoHighlightColor, v -> lh.hauntedBiome.duplicoHighlightColor = v))
                        .option(bool(HUNTING, "hauntedBiome.highlightBloodbat", h.hauntedBiome.highlightBloodbat, () -> lh.hauntedBiome.highlightBloodbat, v -> lh.hauntedBiome.highlightBloodbat = v))
                        .option(color(HUNTING, "hauntedBiome.bloodbatHighlightColor", false, h.hauntedBiome.bloodbatHighlightColor, () -> lh.hauntedBiome.bloodbatHighlightColor, v -> lh.hauntedBiome.bloodbatHighlightColor = v))
                        .build())
                .group(OptionGroup.createBuilder()
                        .name(Component.translatable(HUNTING + "floorDrops"))
                        .option(bool(HUNTING, "floorDrops.highlightFloorDrops", h.floorDrops.highlightFloorDrops, () -> lh.floorDrops.highlightFloorDrops, v -> lh.floorDrops.highlightFloorDrops = v))
                        .option(color(HUNTING, "floorDrops.floorDropHighlightColor", false, h.floorDrops.floorDropHighlightColor, () -> lh.floorDrops.floorDropHighlightColor, v -> lh.floorDrops.floorDropHighlightColor = v))
                        .build())
                .build();
    }

    /**
     * Builds a coloured on/off toggle for the full key prefix + key. RiskMarker produces both its
     * name and its description from that one key. `def` is the value YACL resets to. Getter and
     * setter are typed on Boolean, so callers can pass lambdas that read or assign a primitive
     * boolean field and let autoboxing convert.
     */
    private static Option<Boolean> bool(String prefix, String key, boolean def, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        // Unlike `color`, this option's name and tooltip come from RiskMarker rather than from
        // plain translatable components.
        return Option.<Boolean>createBuilder()
                .name(RiskMarker.name(prefix + key))
                .description(RiskMarker.description(prefix + key))
                .binding(def, getter, setter)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    /**
     * Bridges colours stored as ints to YACL's java.awt.Color options. With alpha on, getRGB()
     * keeps the alpha byte, so half-transparent red 0x80FF0000 is stored unchanged. With alpha
     * off, new Color(int, false) ignores the top byte and yields an opaque colour, and the setter
     * masks the alpha byte away. For example, opaque red getRGB() 0xFFFF0000 is stored as
     * 0x00FF0000, which reads back as opaque red again. The picker's alpha channel is enabled
     * exactly when `alpha` is true, matching this conversion.
     */
    private static Option<Color> color(String prefix, String key, boolean alpha, int def, IntSupplier getter, IntConsumer setter) {
        // The tooltip key is the full key plus ".@Tooltip". The same suffix appears on the inline
        // options in both builders.
        return Option.<Color>createBuilder()
                .name(Component.translatable(prefix + key))
                .description(OptionDescription.of(Component.translatable(prefix + key + ".@Tooltip")))
                .binding(new Color(def, alpha), () -> new Color(getter.getAsInt(), alpha),
                        value -> setter.accept(alpha ? value.getRGB() : value.getRGB() & 0x00FFFFFF))
                .controller(opt -> ColorControllerBuilder.create(opt).allowAlpha(alpha))
                .build();
    }
}
