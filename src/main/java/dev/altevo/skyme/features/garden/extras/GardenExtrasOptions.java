/*
 * Builds the YACL option groups for the Garden extras settings: seven collapsed groups, one per
 * config section, filled with toggles, integer sliders, enum pickers and a text field. The private
 * helpers chain together: group and option make builders whose name and tooltip come from
 * translation keys, and bool, slider, choice and text add a binding and a controller before
 * building. Each binding takes its default from the draft config at the moment groups runs. Its
 * getter and setter call live.get() on every use, so edits land on whatever config object the
 * supplier returns at that time.
 */
package dev.altevo.skyme.features.garden.extras;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** The configuration-screen groups for the Garden extras, one collapsed group per section. */
public final class GardenExtrasOptions {
    /**
     * Prefix of every translation key. For example, the option key "pestTimer.enabled" becomes
     * "skyme.garden.extras.pestTimer.enabled" for the name and
     * "skyme.garden.extras.pestTimer.enabled.@Tooltip" for the description.
     */
    private static final String KEY = "skyme.garden.extras.";

    private GardenExtrasOptions() {
    }

    /** Defaults come from {@code draft}; getters and setters go through {@code live} when they run. */
    public static List<OptionGroup> groups(GardenExtrasConfig draft, Supplier<GardenExtrasConfig> live) {
        // Groups are added in the order they appear on screen, and each group's options follow the
        // order of its option calls.
        List<OptionGroup> out = new ArrayList<>();
        // Jacob contest section: three toggles and a warning-time slider limited to whole numbers
        // from 10 to 600.
        out.add(group("jacobContest")
                .option(bool("jacobContest.display", draft.jacobContest.display, () -> live.get().jacobContest.display, v -> live.get().jacobContest.display = v))
                .option(bool("jacobContest.showOutsideGarden", draft.jacobContest.showOutsideGarden, () -> live.get().jacobContest.showOutsideGarden, v -> live.get().jacobContest.showOutsideGarden = v))
                .option(bool("jacobContest.warn", draft.jacobContest.warn, () -> live.get().jacobContest.warn, v -> live.get().jacobContest.warn = v))
                .option(slider("jacobContest.warnTime", draft.jacobContest.warnTime, 10, 600, () -> live.get().jacobContest.warnTime, v -> live.get().jacobContest.warnTime = v))
                .build());
        // Crop milestone section: highestTimeFormat is a TimeFormat enum picker, the blocks-broken
        // precision slider runs from 0 to 6, and the reset-time slider runs from 1 to 60.
        out.add(group("cropMilestones")
                .option(bool("cropMilestones.progress", draft.cropMilestones.progress, () -> live.get().cropMilestones.progress, v -> live.get().cropMilestones.progress = v))
                .option(bool("cropMilestones.showWithoutTool", draft.cropMilestones.showWithoutTool, () -> live.get().cropMilestones.showWithoutTool, v -> live.get().cropMilestones.showWithoutTool = v))
                .option(bool("cropMilestones.warnClose", draft.cropMilestones.warnClose, () -> live.get().cropMilestones.warnClose, v -> live.get().cropMilestones.warnClose = v))
                .option(bool("cropMilestones.showMaxTier", draft.cropMilestones.showMaxTier, () -> live.get().cropMilestones.showMaxTier, v -> live.get().cropMilestones.showMaxTier = v))
                .option(choice("cropMilestones.highestTimeFormat", GardenExtrasConfig.TimeFormat.class, draft.cropMilestones.highestTimeFormat, () -> live.get().cropMilestones.highestTimeFormat, v -> live.get().cropMilestones.highestTimeFormat = v))
                .option(slider("cropMilestones.blocksBrokenPrecision", draft.cropMilestones.blocksBrokenPrecision, 0, 6, () -> live.get().cropMilestones.blocksBrokenPrecision, v -> live.get().cropMilestones.blocksBrokenPrecision = v))
                .option(slider("cropMilestones.blocksBrokenResetTime", draft.cropMilestones.blocksBrokenResetTime, 1, 60, () -> live.get().cropMilestones.blocksBrokenResetTime, v -> live.get().cropMilestones.blocksBrokenResetTime = v))
                .build());
        // Pest finder section, read by PestFinder. visibilityType decides whether borders, names
        // or both are drawn, and whenToShow decides which held item makes the display appear.
        // showBorderForSeconds (1 to 10) is multiplied by 1000 there to keep borders for that many
        // seconds after the item leaves the hand.
        out.add(group("pestFinder")
                .option(bool("pestFinder.showDisplay", draft.pestFinder.showDisplay, () -> live.get().pestFinder.showDisplay, v -> live.get().pestFinder.showDisplay = v))
                .option(bool("pestFinder.showPlotInWorld", draft.pestFinder.showPlotInWorld, () -> live.get().pestFinder.showPlotInWorld, v -> live.get().pestFinder.showPlotInWorld = v))
                .option(choice("pestFinder.visibilityType", GardenExtrasConfig.VisibilityType.class, draft.pestFinder.visibilityType, () -> live.get().pestFinder.visibilityType, v -> live.get().pestFinder.visibilityType = v))
                .option(choice("pestFinder.whenToShow", GardenExtrasConfig.PestWhenToShow.class, draft.pestFinder.whenToShow, () -> live.get().pestFinder.whenToShow, v -> live.get().pestFinder.whenToShow = v))
                .option(slider("pestFinder.showBorderForSeconds", draft.pestFinder.showBorderForSeconds, 1, 10, () -> live.get().pestFinder.showBorderForSeconds, v -> live.get().pestFinder.showBorderForSeconds = v))
                .option(bool("pestFinder.noPestTitle", draft.pestFinder.noPestTitle, () -> live.get().pestFinder.noPestTitle, v -> live.get().pestFinder.noPestTitle = v))
                .option(bool("pestFinder.alwaysTp", draft.pestFinder.alwaysTp, () -> live.get().pestFinder.alwaysTp, v -> live.get().pestFinder.alwaysTp = v))
                .option(bool("pestFinder.backToGarden", draft.pestFinder.backToGarden, () -> live.get().pestFinder.backToGarden, v -> live.get().pestFinder.backToGarden = v))
                .build());
        // Pest timer section: six toggles, a cooldown-warning slider from 1 to 60 and an
        // average-spawn-timeout slider from 5 to 120.
        out.add(group("pestTimer")
                .option(bool("pestTimer.enabled", draft.pestTimer.enabled, () -> live.get().pestTimer.enabled, v -> live.get().pestTimer.enabled = v))
                .option(bool("pestTimer.onlyWithFarmingTool", draft.pestTimer.onlyWithFarmingTool, () -> live.get().pestTimer.onlyWithFarmingTool, v -> live.get().pestTimer.onlyWithFarmingTool = v))
                .option(bool("pestTimer.onlyWithVacuum", draft.pestTimer.onlyWithVacuum, () -> live.get().pestTimer.onlyWithVacuum, v -> live.get().pestTimer.onlyWithVacuum = v))
                .option(bool("pestTimer.onlyWithLasso", draft.pestTimer.onlyWithLasso, () -> live.get().pestTimer.onlyWithLasso, v -> live.get().pestTimer.onlyWithLasso = v))
                .option(bool("pestTimer.showAverage", draft.pestTimer.showAverage, () -> live.get().pestTimer.showAverage, v -> live.get().pestTimer.showAverage = v))
                .option(bool("pestTimer.cooldownOverWarning", draft.pestTimer.cooldownOverWarning, () -> live.get().pestTimer.cooldownOverWarning, v -> live.get().pestTimer.cooldownOverWarning = v))
                .option(slider("pestTimer.cooldownWarningTime", draft.pestTimer.cooldownWarningTime, 1, 60, () -> live.get().pestTimer.cooldownWarningTime, v -> live.get().pestTimer.cooldownWarningTime = v))
                .option(slider("pestTimer.averagePestSpawnTimeout", draft.pestTimer.averagePestSpawnTimeout, 5, 120, () -> live.get().pestTimer.averagePestSpawnTimeout, v -> live.get().pestTimer.averagePestSpawnTimeout = v))
                .option(bool("pestTimer.pestSpawnChatMessage", draft.pestTimer.pestSpawnChatMessage, () -> live.get().pestTimer.pestSpawnChatMessage, v -> live.get().pestTimer.pestSpawnChatMessage = v))
                .build());
        // Dashboard section: six toggles, each with its own binding; nothing here disables the
        // sub-toggles when enabled is off.
        out.add(group("dashboard")
                .option(bool("dashboard.enabled", draft.dashboard.enabled, () -> live.get().dashboard.enabled, v -> live.get().dashboard.enabled = v))
                .option(bool("dashboard.visitors", draft.dashboard.visitors, () -> live.get().dashboard.visitors, v -> live.get().dashboard.visitors = v))
                .option(bool("dashboard.pests", draft.dashboard.pests, () -> live.get().dashboard.pests, v -> live.get().dashboard.pests = v))
                .option(bool("dashboard.jacobContest", draft.dashboard.jacobContest, () -> live.get().dashboard.jacobContest, v -> live.get().dashboard.jacobContest = v))
                .option(bool("dashboard.greenhouse", draft.dashboard.greenhouse, () -> live.get().dashboard.greenhouse, v -> live.get().dashboard.greenhouse = v))
                .option(bool("dashboard.greenhouseReadyAlert", draft.dashboard.greenhouseReadyAlert, () -> live.get().dashboard.greenhouseReadyAlert, v -> live.get().dashboard.greenhouseReadyAlert = v))
                .build());
        // Mouse lock section, read by GardenMouseLock on every tick. lockMouseTool releases the
        // lock once no farming tool is held, and lockMouseGroundOnly stops holding the view while
        // the player is off the ground.
        out.add(group("mouseLock")
                .option(bool("mouseLock.lockMouseTool", draft.mouseLock.lockMouseTool, () -> live.get().mouseLock.lockMouseTool, v -> live.get().mouseLock.lockMouseTool = v))
                .option(bool("mouseLock.lockMouseGroundOnly", draft.mouseLock.lockMouseGroundOnly, () -> live.get().mouseLock.lockMouseGroundOnly, v -> live.get().mouseLock.lockMouseGroundOnly = v))
                .build());
        // Crop fever section: the volume and coin opacity sliders run from 0 to 100 and the dance
        // radius from 1 to 32. songFile is free text with no check here.
        out.add(group("cropFever")
                .option(bool("cropFever.enabled", draft.cropFever.enabled, () -> live.get().cropFever.enabled, v -> live.get().cropFever.enabled = v))
                .option(bool("cropFever.song", draft.cropFever.song, () -> live.get().cropFever.song, v -> live.get().cropFever.song = v))
                .option(slider("cropFever.songVolume", draft.cropFever.songVolume, 0, 100, () -> live.get().cropFever.songVolume, v -> live.get().cropFever.songVolume = v))
                .option(text("cropFever.songFile", draft.cropFever.songFile, () -> live.get().cropFever.songFile, v -> live.get().cropFever.songFile = v))
                .option(bool("cropFever.coinRain", draft.cropFever.coinRain, () -> live.get().cropFever.coinRain, v -> live.get().cropFever.coinRain = v))
                .option(slider("cropFever.coinOpacity", draft.cropFever.coinOpacity, 0, 100, () -> live.get().cropFever.coinOpacity, v -> live.get().cropFever.coinOpacity = v))
                .option(bool("cropFever.dancingCrops", draft.cropFever.dancingCrops, () -> live.get().cropFever.dancingCrops, v -> live.get().cropFever.dancingCrops = v))
                .option(slider("cropFever.danceRadius", draft.cropFever.danceRadius, 1, 32, () -> live.get().cropFever.danceRadius, v -> live.get().cropFever.danceRadius = v))
                .build());
        return out;
    }

    /**
     * Groups start collapsed, so the screen shows only section headers until one is opened.
     */
    private static OptionGroup.Builder group(String key) {
        return OptionGroup.createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .collapsed(true);
    }

    /**
     * Generic over the option's value type. Callers supply T with an explicit type witness because
     * the key alone gives the compiler nothing to infer it from.
     */
    private static <T> Option.Builder<T> option(String key) {
        return Option.<T>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")));
    }

    /**
     * The four builders below share one shape: option() sets name and tooltip, binding() ties
     * default, getter and setter, controller() picks the widget, and build() finishes the option.
     * Here the widget is a coloured on/off toggle.
     */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return GardenExtrasOptions.<Boolean>option(key).binding(def, getter, setter)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true)).build();
    }

    /**
     * min and max are captured by the controller lambda, and step 1 makes every integer between
     * them selectable; for example, range(0, 6) offers seven positions for the precision slider.
     */
    private static Option<Integer> slider(String key, int def, int min, int max, Supplier<Integer> getter, Consumer<Integer> setter) {
        return GardenExtrasOptions.<Integer>option(key).binding(def, getter, setter)
                .controller(o -> IntegerSliderControllerBuilder.create(o).range(min, max).step(1)).build();
    }

    /**
     * The enum class is passed separately because the controller needs it to list the constants to
     * cycle through. E is bound to that enum so the default, getter and setter share one type.
     */
    private static <E extends Enum<E>> Option<E> choice(String key, Class<E> type, E def, Supplier<E> getter, Consumer<E> setter) {
        return GardenExtrasOptions.<E>option(key).binding(def, getter, setter)
                .controller(o -> EnumControllerBuilder.create(o).enumClass(type)).build();
    }

    /**
     * No length or format rule is set on this controller, so the setter receives whatever string
     * the user enters.
     */
    private static Option<String> text(String key, String def, Supplier<String> getter, Consumer<String> setter) {
        return GardenExtrasOptions.<String>option(key).binding(def, getter, setter)
                .controller(StringControllerBuilder::create).build();
    }
}
