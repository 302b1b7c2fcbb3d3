/*
 * Builds the YACL settings page for the HUD quality-of-life features as five option groups: custom
 * scoreboard, performance HUD, previous server, annoyances and backups. Each option takes its
 * default from the `config` snapshot passed in. Its getter and setter lambdas call
 * `configSupplier.get()` on every access, so reads and writes reach whichever config object is
 * current at that moment rather than the snapshot. Three private helpers turn a key suffix into a
 * boolean toggle, an integer slider or an opaque colour picker. The two buttons open editor
 * screens, passing the calling screen along as the parent.
 */
package dev.altevo.skyme.features.misc.hudqol;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.config.RiskMarker;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/** YACL option groups for {@link HudQolConfig}. */
public final class HudQolOptions {

    /**
     * Translation-key prefix shared by every option; the helpers append the caller's suffix, so
     * `"previousServer.seconds"` resolves to `"skyme.misc.hudQol.previousServer.seconds"`, and
     * sliders and colours add `".@Tooltip"` to that for their description key.
     */
    private static final String KEY = "skyme.misc.hudQol.";

    /**
     * Holds only static builders and is never instantiated.
     */
    private HudQolOptions() {
    }

    /** Option groups, in display order. {@code config} supplies the defaults, {@code configSupplier} the live values. */
    public static List<OptionGroup> groups(HudQolConfig config, Supplier<HudQolConfig> configSupplier) {
        // Returns an immutable list whose order is the on-screen group order. The slider bounds
        // are fixed here: the previous-server time runs 30 to 3600 in steps of 30, unfocused
        // volume 0 to 100 in steps of 5, and max backups 5 to 100 in steps of 1. The default shown
        // for each option comes from `config`, while the lambdas go through `configSupplier`, so a
        // config instance replaced after this call is still the one edited. Capturing `config` in
        // the lambdas instead would keep writing to the stale object.
        return List.of(
            OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "customScoreboard"))
                .description(OptionDescription.of(Component.translatable(KEY + "customScoreboard.@Tooltip")))
                .option(bool("customScoreboard.enabled", config.customScoreboard.enabled,
                    () -> configSupplier.get().customScoreboard.enabled,
                    value -> configSupplier.get().customScoreboard.enabled = value))
                .option(bool("customScoreboard.bankLine", config.customScoreboard.bankLine,
                    () -> configSupplier.get().customScoreboard.bankLine,
                    value -> configSupplier.get().customScoreboard.bankLine = value))
                .option(ButtonOption.createBuilder()
                    .name(Component.translatable(KEY + "customScoreboard.editor"))
                    .description(OptionDescription.of(Component.translatable(KEY + "customScoreboard.editor.@Tooltip")))
                    .text(Component.translatable("skyme.config.open"))
                    .action(screen -> Minecraft.getInstance().gui.setScreen(new ScoreboardEditorScreen(screen)))
                    .build())
                .build(),

            OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "performanceHud"))
                .description(OptionDescription.of(Component.translatable(KEY + "performanceHud.@Tooltip")))
                .option(bool("performanceHud.enabled", config.performanceHud.enabled,
                    () -> configSupplier.get().performanceHud.enabled,
                    value -> configSupplier.get().performanceHud.enabled = value))
                .option(bool("performanceHud.lagMeter", config.performanceHud.lagMeter,
                    () -> configSupplier.get().performanceHud.lagMeter,
                    value -> configSupplier.get().performanceHud.lagMeter = value))
                .option(bool("performanceHud.lagFlash", config.performanceHud.lagFlash,
                    () -> configSupplier.get().performanceHud.lagFlash,
                    value -> configSupplier.get().performanceHud.lagFlash = value))
                .option(bool("performanceHud.showTps", config.performanceHud.showTps,
                    () -> configSupplier.get().performanceHud.showTps,
                    value -> configSupplier.get().performanceHud.showTps = value))
                .option(bool("performanceHud.showFps", config.performanceHud.showFps,
                    () -> configSupplier.get().performanceHud.showFps,
                    value -> configSupplier.get().performanceHud.showFps = value))
                .option(bool("performanceHud.showPing", config.performanceHud.showPing,
                    () -> configSupplier.get().performanceHud.showPing,
                    value -> configSupplier.get().performanceHud.showPing = value))
                .option(bool("performanceHud.vertical", config.performanceHud.vertical,
                    () -> configSupplier.get().performanceHud.vertical,
                    value -> configSupplier.get().performanceHud.vertical = value))
                .option(color("performanceHud.nameColor", config.performanceHud.nameColor,
                    () -> configSupplier.get().performanceHud.nameColor,
                    value -> configSupplier.get().performanceHud.nameColor = value))
                .option(color("performanceHud.valueColor", config.performanceHud.valueColor,
                    () -> configSupplier.get().performanceHud.valueColor,
                    value -> configSupplier.get().performanceHud.valueColor = value))
                .build(),

            OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "previousServer"))
                .description(OptionDescription.of(Component.translatable(KEY + "previousServer.@Tooltip")))
                .option(bool("previousServer.enabled", config.previousServer.enabled,
                    () -> configSupplier.get().previousServer.enabled,
                    value -> configSupplier.get().previousServer.enabled = value))
                .option(slider("previousServer.seconds", config.previousServer.seconds,
                    () -> configSupplier.get().previousServer.seconds,
                    value -> configSupplier.get().previousServer.seconds = value, 30, 3600, 30))
                .build(),

            OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "annoyances"))
                .description(OptionDescription.of(Component.translatable(KEY + "annoyances.@Tooltip")))
                .option(bool("annoyances.unfocusedVolumeReducer", config.annoyances.unfocusedVolumeReducer,
                    () -> configSupplier.get().annoyances.unfocusedVolumeReducer,
                    value -> {
                        // The flag is stored before the refresh call below, so anything that reads
                        // this config while the master volume is being recomputed already sees the
                        // new value. The other options only store their value and rely on later
                        // reads.
                        configSupplier.get().annoyances.unfocusedVolumeReducer = value;
                        // Push the change to the sound engine now.
                        Minecraft.getInstance().getSoundManager().refreshCategoryVolume(SoundSource.MASTER);
                    }))
                .option(slider("annoyances.unfocusedVolume", config.annoyances.unfocusedVolume,
                    () -> configSupplier.get().annoyances.unfocusedVolume,
                    value -> configSupplier.get().annoyances.unfocusedVolume = value, 0, 100, 5))
                .option(bool("annoyances.skipReconfigScreen", config.annoyances.skipReconfigScreen,
                    () -> configSupplier.get().annoyances.skipReconfigScreen,
                    value -> configSupplier.get().annoyances.skipReconfigScreen = value))
                .option(bool("annoyances.disableReloadFade", config.annoyances.disableReloadFade,
                    () -> configSupplier.get().annoyances.disableReloadFade,
                    value -> configSupplier.get().annoyances.disableReloadFade = value))
                .option(bool("annoyances.disableReloadScreen", config.annoyances.disableReloadScreen,
                    () -> configSupplier.get().annoyances.disableReloadScreen,
                    value -> configSupplier.get().annoyances.disableReloadScreen = value))
                .option(bool("annoyances.hideAdvancementToasts", config.annoyances.hideAdvancementToasts,
                    () -> configSupplier.get().annoyances.hideAdvancementToasts,
                    value -> configSupplier.get().annoyances.hideAdvancementToasts = value))
                .option(bool("annoyances.hideRecipeToasts", config.annoyances.hideRecipeToasts,
                    () -> configSupplier.get().annoyances.hideRecipeToasts,
                    value -> configSupplier.get().annoyances.hideRecipeToasts = value))
                .option(bool("annoyances.hideChatWarningToast", config.annoyances.hideChatWarningToast,
                    () -> configSupplier.get().annoyances.hideChatWarningToast,
                    value -> configSupplier.get().annoyances.hideChatWarningToast = value))
                .build(),

            OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "backups"))
                .description(OptionDescription.of(Component.translatable(KEY + "backups.@Tooltip")))
                .option(ButtonOption.createBuilder()
                    .name(Component.translatable(KEY + "backups.manage"))
                    .description(OptionDescription.of(Component.translatable(KEY + "backups.manage.@Tooltip")))
                    .text(Component.translatable("skyme.config.open"))
                    .action(screen -> Minecraft.getInstance().gui.setScreen(new SettingsBackupScreen(screen)))
                    .build())
                .option(bool("backups.autoBackups", config.backups.autoBackups,
                    () -> configSupplier.get().backups.autoBackups,
                    value -> configSupplier.get().backups.autoBackups = value))
                .option(slider("backups.maxBackups", config.backups.maxBackups,
                    () -> configSupplier.get().backups.maxBackups,
                    value -> configSupplier.get().backups.maxBackups = value, 5, 100, 1))
                .build()
        );
    }

    /**
     * Builds an on/off toggle whose name and description come from `RiskMarker` given the full
     * key, unlike the other helpers, which build plain translatable components. `coloured(true)`
     * makes the controller show its true and false labels in colour.
     */
    private static Option<Boolean> bool(String key, boolean defaultValue,
                                        Supplier<Boolean> getter, Consumer<Boolean> setter) {
        // The binding pairs the snapshot default with the live getter and setter, so YACL's reset
        // restores `defaultValue` while saves go through `setter`.
        return Option.<Boolean>createBuilder()
            .name(RiskMarker.name(KEY + key))
            .description(RiskMarker.description(KEY + key))
            .binding(defaultValue, getter, setter)
            .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
            .build();
    }

    /**
     * Builds an integer slider limited to `min`..`max` and moving by `step`; each call site
     * supplies all three bounds, so a new slider must choose its own range and step.
     */
    private static Option<Integer> slider(String key, int defaultValue,
                                          Supplier<Integer> getter, Consumer<Integer> setter,
                                          int min, int max, int step) {
        // The label uses the bare key and the tooltip uses the key plus `".@Tooltip"`, both as
        // translatable components.
        return Option.<Integer>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(defaultValue, getter, setter)
            .controller(option -> IntegerSliderControllerBuilder.create(option)
                .range(min, max)
                .step(step))
            .build();
    }

    /**
     * Adapts a colour stored as a packed int to YACL's `java.awt.Color` in both directions.
     * Reading uses `new Color(value, true)`, which takes the top byte as alpha, so a stored
     * `0x00FFFFFF` converts to a fully transparent white. Writing ORs in `0xFF000000` so the
     * stored value is always opaque; for example, picking pure red stores `0xFFFF0000`.
     */
    private static Option<Color> color(String key, int defaultValue,
                                       Supplier<Integer> getter, Consumer<Integer> setter) {
        // Alpha editing is switched off in the controller, which matches the setter forcing full
        // alpha on every save.
        return Option.<Color>createBuilder()
            .name(Component.translatable(KEY + key))
            .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
            .binding(
                new Color(defaultValue, true),
                () -> new Color(getter.get(), true),
                color -> setter.accept(color.getRGB() | 0xFF000000))
            .controller(option -> ColorControllerBuilder.create(option).allowAlpha(false))
            .build();
    }
}
