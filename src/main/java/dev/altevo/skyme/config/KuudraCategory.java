/*
 * Builds the Kuudra page of the mod's YACL settings screen from a pair of SkyMeConfig objects.
 * create reads the kuudra section and its nested chestProfit block, and lays out sections for
 * waypoints, supply helper, build helper, Kuudra info, splits, warnings and chest profit. Into the
 * warnings section it inserts volume options from SkyMeSoundOptions, and it ends with the group
 * returned by SuperAnimationsOptions.chestsGroup(true). Most toggles go through bool and the four
 * chest-profit colours through color, so their labels come from one translation-key prefix; the
 * integer, float and enum options are built inline.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.CyclingListControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;
import dev.altevo.skyme.features.superanimations.SuperAnimationsOptions;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class KuudraCategory {
    /**
     * Prefix for option translation keys: bool and color append the option name, so
     * "chestProfit.lossColor" becomes skyme.kuudra.config.chestProfit.lossColor, and bool also
     * looks up that key plus ".@Tooltip". The category title uses the prefix without its trailing
     * dot.
     */
    private static final String KEY = "skyme.kuudra.config.";
    /**
     * The first sixteen ChatFormatting constants are the colour codes, BLACK through WHITE.
     * Cutting at 16 drops the style codes such as BOLD and the RESET entry, so the colour pickers
     * cycle only through colours. The result is a fixed-size view over the values array.
     */
    private static final List<ChatFormatting> COLORS = Arrays.asList(ChatFormatting.values()).subList(0, 16);

    /**
     * Holds only static helpers and is never instantiated.
     */
    private KuudraCategory() {
    }

    /**
     * Dereferences config.kuudra, defaults.kuudra and config.kuudra.chestProfit right away, so all
     * three must be non-null or this throws; KuudraConfig.fillNulls returns instances that meet
     * this.
     */
    public static ConfigCategory create(SkyMeConfig config, SkyMeConfig defaults) {
        KuudraConfig k = config.kuudra;
        KuudraConfig kDef = defaults.kuudra;
        // Shortcuts to the nested chest-profit blocks, so their options are wired the same way as
        // the top-level ones.
        KuudraConfig.ChestProfit cp = k.chestProfit;
        KuudraConfig.ChestProfit cpDef = kDef.chestProfit;

        // Options appear in the order written, grouped by screen section rather than by field
        // order in KuudraConfig; supplyPileWaypoints, for one, sits with the waypoint toggles. The
        // stun slider runs 0 to 100 in steps of 1 and prints 0 as "Off" and 93 as "93%". The HP
        // size slider runs 3 to 8 in steps of 0.1. The arrow-poison and neutral-threshold fields
        // accept any integer with no range. The waypoint type cycles through every
        // DungeonsExtraConfig.WaypointType constant.
        return ConfigCategory.createBuilder()
            .name(Component.translatable("skyme.kuudra.config"))
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "waypoints"))
                .option(bool("supplyWaypoints", k.supplyWaypoints, () -> kDef.supplyWaypoints, b -> kDef.supplyWaypoints = b))
                .option(bool("fuelWaypoints", k.fuelWaypoints, () -> kDef.fuelWaypoints, b -> kDef.fuelWaypoints = b))
                .option(Option.<DungeonsExtraConfig.WaypointType>createBuilder()
                    .name(Component.translatable(KEY + "suppliesAndFuelWaypointType"))
                    .description(OptionDescription.of(Component.translatable(KEY + "suppliesAndFuelWaypointType.@Tooltip")))
                    .binding(k.suppliesAndFuelWaypointType, () -> kDef.suppliesAndFuelWaypointType, v -> kDef.suppliesAndFuelWaypointType = v)
                    .controller(o -> EnumControllerBuilder.create(o).enumClass(DungeonsExtraConfig.WaypointType.class))
                    .build())
                .option(bool("ballistaBuildWaypoints", k.ballistaBuildWaypoints, () -> kDef.ballistaBuildWaypoints, b -> kDef.ballistaBuildWaypoints = b))
                .option(bool("safeSpotWaypoints", k.safeSpotWaypoints, () -> kDef.safeSpotWaypoints, b -> kDef.safeSpotWaypoints = b))
                .option(bool("pearlWaypoints", k.pearlWaypoints, () -> kDef.pearlWaypoints, b -> kDef.pearlWaypoints = b))
                .option(bool("supplyPileWaypoints", k.supplyPileWaypoints, () -> kDef.supplyPileWaypoints, b -> kDef.supplyPileWaypoints = b))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "supplyHelper"))
                .option(bool("supplyHelperHud", k.supplyHelperHud, () -> kDef.supplyHelperHud, b -> kDef.supplyHelperHud = b))
                .option(bool("supplyTimeMessages", k.supplyTimeMessages, () -> kDef.supplyTimeMessages, b -> kDef.supplyTimeMessages = b))
                .option(bool("supplyPickupLabels", k.supplyPickupLabels, () -> kDef.supplyPickupLabels, b -> kDef.supplyPickupLabels = b))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "buildHelper"))
                .option(bool("buildHelperHud", k.buildHelperHud, () -> kDef.buildHelperHud, b -> kDef.buildHelperHud = b))
                .option(bool("buildHelperOnBallista", k.buildHelperOnBallista, () -> kDef.buildHelperOnBallista, b -> kDef.buildHelperOnBallista = b))
                .option(bool("unfinishedPileWaypoints", k.unfinishedPileWaypoints, () -> kDef.unfinishedPileWaypoints, b -> kDef.unfinishedPileWaypoints = b))
                .option(bool("hideDefaultPileTag", k.hideDefaultPileTag, () -> kDef.hideDefaultPileTag, b -> kDef.hideDefaultPileTag = b))
                .option(Option.<Integer>createBuilder()
                    .name(Component.translatable(KEY + "stunNotificationPercent"))
                    .description(OptionDescription.of(Component.translatable(KEY + "stunNotificationPercent.@Tooltip")))
                    .binding(k.stunNotificationPercent, () -> kDef.stunNotificationPercent, v -> kDef.stunNotificationPercent = v)
                    .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(0, 100)
                        .step(1)
                        .formatValue(v -> Component.literal(v == 0 ? "Off" : v + "%")))
                    .build())
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "kuudraInfo"))
                .option(bool("kuudraHpHud", k.kuudraHpHud, () -> kDef.kuudraHpHud, b -> kDef.kuudraHpHud = b))
                .option(bool("kuudraHpInWorld", k.kuudraHpInWorld, () -> kDef.kuudraHpInWorld, b -> kDef.kuudraHpInWorld = b))
                .option(Option.<Float>createBuilder()
                    .name(Component.translatable(KEY + "kuudraHpSize"))
                    .description(OptionDescription.of(Component.translatable(KEY + "kuudraHpSize.@Tooltip")))
                    .binding(k.kuudraHpSize, () -> kDef.kuudraHpSize, v -> kDef.kuudraHpSize = v)
                    .controller(o -> FloatSliderControllerBuilder.create(o).range(3f, 8f).step(0.1f))
                    .build())
                .option(bool("kuudraHpScaled", k.kuudraHpScaled, () -> kDef.kuudraHpScaled, b -> kDef.kuudraHpScaled = b))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "splits"))
                .option(bool("splitsHud", k.splitsHud, () -> kDef.splitsHud, b -> kDef.splitsHud = b))
                .option(bool("splitsChat", k.splitsChat, () -> kDef.splitsChat, b -> kDef.splitsChat = b))
                .option(bool("splitsTickTime", k.splitsTickTime, () -> kDef.splitsTickTime, b -> kDef.splitsTickTime = b))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "warnings"))
                .option(bool("noArrowPoisonWarning", k.noArrowPoisonWarning, () -> kDef.noArrowPoisonWarning, b -> kDef.noArrowPoisonWarning = b))
                .option(SkyMeSoundOptions.volume(SkyMeSound.KUUDRA_ARROW_POISON))
                .option(Option.<Integer>createBuilder()
                    .name(Component.translatable(KEY + "arrowPoisonThreshold"))
                    .description(OptionDescription.of(Component.translatable(KEY + "arrowPoisonThreshold.@Tooltip")))
                    .binding(k.arrowPoisonThreshold, () -> kDef.arrowPoisonThreshold, v -> kDef.arrowPoisonThreshold = v)
                    .controller(IntegerFieldControllerBuilder::create)
                    .build())
                .option(bool("dangerWarning", k.dangerWarning, () -> kDef.dangerWarning, b -> kDef.dangerWarning = b))
                .option(SkyMeSoundOptions.volume(SkyMeSound.KUUDRA_DANGER))
                .option(bool("kuudraGlow", k.kuudraGlow, () -> kDef.kuudraGlow, b -> kDef.kuudraGlow = b))
                .build())
            .group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "chestProfit"))
                .option(bool("chestProfit.enableProfitCalculator", cp.enableProfitCalculator, () -> cpDef.enableProfitCalculator, b -> cpDef.enableProfitCalculator = b))
                .option(bool("chestProfit.includeKismet", cp.includeKismet, () -> cpDef.includeKismet, b -> cpDef.includeKismet = b))
                .option(bool("chestProfit.includeEssence", cp.includeEssence, () -> cpDef.includeEssence, b -> cpDef.includeEssence = b))
                .option(Option.<Integer>createBuilder()
                    .name(Component.translatable(KEY + "chestProfit.neutralThreshold"))
                    .description(OptionDescription.of(Component.translatable(KEY + "chestProfit.neutralThreshold.@Tooltip")))
                    .binding(cp.neutralThreshold, () -> cpDef.neutralThreshold, v -> cpDef.neutralThreshold = v)
                    .controller(IntegerFieldControllerBuilder::create)
                    .build())
                .option(color("chestProfit.neutralColor", cp.neutralColor, () -> cpDef.neutralColor, v -> cpDef.neutralColor = v))
                .option(color("chestProfit.profitColor", cp.profitColor, () -> cpDef.profitColor, v -> cpDef.profitColor = v))
                .option(color("chestProfit.lossColor", cp.lossColor, () -> cpDef.lossColor, v -> cpDef.lossColor = v))
                .option(color("chestProfit.incompleteColor", cp.incompleteColor, () -> cpDef.incompleteColor, v -> cpDef.incompleteColor = v))
                .build())
            .group(SuperAnimationsOptions.chestsGroup(true))
            .build();
    }

    /**
     * Builds a boolean option keyed by KEY plus name, with a tooltip key that adds ".@Tooltip";
     * the coloured controller shows the on or off state in colour. The last three arguments go to
     * binding unchanged, so the caller decides which fields they read and write.
     */
    private static Option<Boolean> bool(String name, boolean def, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
            .name(Component.translatable(KEY + name))
            .description(OptionDescription.of(Component.translatable(KEY + name + ".@Tooltip")))
            .binding(def, get, set)
            .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
            .build();
    }

    /**
     * Same shape as bool, but for a ChatFormatting value and without a tooltip. The control cycles
     * through COLORS and draws each entry's constant name in its own colour, so RED reads as "RED"
     * in red.
     */
    private static Option<ChatFormatting> color(String key, ChatFormatting def, Supplier<ChatFormatting> get, Consumer<ChatFormatting> set) {
        return Option.<ChatFormatting>createBuilder()
            .name(Component.translatable(KEY + key))
            .binding(def, get, set)
            .controller(o -> CyclingListControllerBuilder.create(o)
                .values(COLORS)
                .formatValue(v -> Component.literal(v.name()).withStyle(v)))
            .build();
    }
}
