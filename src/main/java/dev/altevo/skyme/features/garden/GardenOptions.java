/*
 * Builds the garden section of the YACL settings screen as five option groups: pest highlighter,
 * pest tracers, plots widget, visitor helper and greenhouse. Each toggle takes its default from
 * the draft config, while its getter and setter go through the live supplier on every call.
 * Translation keys are derived from one prefix, and a tooltip key is formed by appending
 * ".@Tooltip" to the option's key. The greenhouse group also has a button that opens the presets
 * screen.
 */
package dev.altevo.skyme.features.garden;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.altevo.skyme.features.garden.greenhouse.GreenhousePresetsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class GardenOptions {
    /**
     * Prefix for every translation key built here; for example, group("pestTracers") resolves to
     * "skyme.garden.pestTracers" and its tooltip to "skyme.garden.pestTracers.@Tooltip".
     */
    static final String KEY = "skyme.garden.";

    private GardenOptions() {
    }

    /**
     * The draft only supplies each option's default value. Reads and writes call live.get() at the
     * moment they run, so they land on whatever config instance the supplier returns then, not on
     * the instance that existed when the groups were built.
     */
    public static List<OptionGroup> groups(GardenConfig draft, Supplier<GardenConfig> live) {
        List<OptionGroup> groups = new ArrayList<>();
        // The stereoHarmony key is shorter than the field it binds,
        // enableStereoHarmonyHelperForContest, so a lang entry must use the key as written here.
        groups.add(group("pestHighlighter")
            .option(bool("pestHighlighter.enabled", draft.pestHighlighter.enabled, () -> live.get().pestHighlighter.enabled, value -> live.get().pestHighlighter.enabled = value))
            .option(bool("pestHighlighter.contestHighlighter", draft.pestHighlighter.contestHighlighter, () -> live.get().pestHighlighter.contestHighlighter, value -> live.get().pestHighlighter.contestHighlighter = value))
            .option(bool("pestHighlighter.vinylHighlighter", draft.pestHighlighter.vinylHighlighter, () -> live.get().pestHighlighter.vinylHighlighter, value -> live.get().pestHighlighter.vinylHighlighter = value))
            .option(bool("pestHighlighter.stereoHarmony", draft.pestHighlighter.enableStereoHarmonyHelperForContest, () -> live.get().pestHighlighter.enableStereoHarmonyHelperForContest, value -> live.get().pestHighlighter.enableStereoHarmonyHelperForContest = value))
            .build());
        groups.add(group("pestTracers")
            .option(bool("pestTracers.enabled", draft.pestTracers.enabled, () -> live.get().pestTracers.enabled, value -> live.get().pestTracers.enabled = value))
            .option(bool("pestTracers.distanceLabels", draft.pestTracers.distanceLabels, () -> live.get().pestTracers.distanceLabels, value -> live.get().pestTracers.distanceLabels = value))
            .build());
        groups.add(group("plotsWidget")
            .option(bool("plotsWidget.enabled", draft.plotsWidget.enabled, () -> live.get().plotsWidget.enabled, value -> live.get().plotsWidget.enabled = value))
            .option(bool("plotsWidget.closeScreenOnPlotClick", draft.plotsWidget.closeScreenOnPlotClick, () -> live.get().plotsWidget.closeScreenOnPlotClick, value -> live.get().plotsWidget.closeScreenOnPlotClick = value))
            .build());
        groups.add(group("visitorHelper")
            .option(bool("visitorHelper.enabled", draft.visitorHelper.enabled, () -> live.get().visitorHelper.enabled, value -> live.get().visitorHelper.enabled = value))
            .option(bool("visitorHelper.showInGardenOnly", draft.visitorHelper.showInGardenOnly, () -> live.get().visitorHelper.showInGardenOnly, value -> live.get().visitorHelper.showInGardenOnly = value))
            .option(bool("visitorHelper.showInStacks", draft.visitorHelper.showInStacks, () -> live.get().visitorHelper.showInStacks, value -> live.get().visitorHelper.showInStacks = value))
            .build());
        // Along with its eight toggles, this group ends with a button that has no binding. Its
        // action builds a GreenhousePresetsScreen from the argument it receives and shows it
        // through the Minecraft GUI, so that screen gets the caller's screen to go back to.
        groups.add(group("greenhouse")
            .option(bool("greenhouse.enabled", draft.greenhouse.enabled, () -> live.get().greenhouse.enabled, value -> live.get().greenhouse.enabled = value))
            .option(bool("greenhouse.showMutationSlot", draft.greenhouse.showMutationSlot, () -> live.get().greenhouse.showMutationSlot, value -> live.get().greenhouse.showMutationSlot = value))
            .option(bool("greenhouse.dnaSolver", draft.greenhouse.dnaSolver, () -> live.get().greenhouse.dnaSolver, value -> live.get().greenhouse.dnaSolver = value))
            .option(bool("greenhouse.dnaHideTooltips", draft.greenhouse.dnaHideTooltips, () -> live.get().greenhouse.dnaHideTooltips, value -> live.get().greenhouse.dnaHideTooltips = value))
            .option(bool("greenhouse.phantomleafSolver", draft.greenhouse.phantomleafSolver, () -> live.get().greenhouse.phantomleafSolver, value -> live.get().greenhouse.phantomleafSolver = value))
            .option(bool("greenhouse.highlightHarvestableStatus", draft.greenhouse.highlightHarvestableStatus, () -> live.get().greenhouse.highlightHarvestableStatus, value -> live.get().greenhouse.highlightHarvestableStatus = value))
            .option(bool("greenhouse.highlightWaterStatus", draft.greenhouse.highlightWaterStatus, () -> live.get().greenhouse.highlightWaterStatus, value -> live.get().greenhouse.highlightWaterStatus = value))
            .option(bool("greenhouse.mutationsWebsite", draft.greenhouse.mutationsWebsite, () -> live.get().greenhouse.mutationsWebsite, value -> live.get().greenhouse.mutationsWebsite = value))
            .option(ButtonOption.createBuilder()
                .name(Component.translatable(KEY + "greenhouse.presets"))
                .description(OptionDescription.of(Component.translatable(KEY + "greenhouse.presets.@Tooltip")))
                .text(Component.translatable(KEY + "greenhouse.presets.@Prompt"))
                .action(previous -> Minecraft.getInstance().gui.setScreen(new GreenhousePresetsScreen(previous)))
                .build())
            .build());
        // Groups are added in a fixed order and returned in that same order.
        return groups;
    }

    /**
     * The returned builder is left open so that callers can chain options onto it before calling
     * build().
     */
    static OptionGroup.Builder group(String key) {
        return OptionGroup.createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")));
    }

    /**
     * The draft argument is a plain boolean, so the default is fixed when the option is built,
     * while get and set stay live.
     */
    static Option<Boolean> bool(String key, boolean draft, Supplier<Boolean> get, Consumer<Boolean> set) {
        return Option.<Boolean>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(draft, get, set)
            .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
            .build();
    }
}
