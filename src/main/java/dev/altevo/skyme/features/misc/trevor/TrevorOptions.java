/*
 * Builds the Trevor settings for a YACL config screen: one group of coloured on/off switches plus
 * the Trevor sound volume option, and a collapsed list of tracker entries where each newly added
 * entry starts as TITLE. Every option reads and writes through the config returned by the supplier
 * at that moment, while the config passed in only fixes the reset defaults.
 */
package dev.altevo.skyme.features.misc.trevor;

import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class TrevorOptions {
    private TrevorOptions() {
    }

    /**
     * Defaults are read from c once at build time, and the list default is an immutable copy, so
     * later edits to c.textFormat do not change it; s is called again on every get and set.
     */
    public static List<OptionGroup> groups(final TrevorConfig c, Supplier<TrevorConfig> s) {
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.trevor"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.trevor.@Tooltip")))

                        .option(bool("dataTracker", c.dataTracker, () -> s.get().dataTracker, v -> s.get().dataTracker = v))
                        .option(bool("displayType", c.displayType, () -> s.get().displayType, v -> s.get().displayType = v))
                        .option(bool("solver", c.solver, () -> s.get().solver, v -> s.get().solver = v))
                        .option(bool("talbotCircles", c.talbotCircles, () -> s.get().talbotCircles, v -> s.get().talbotCircles = v))
                        .option(bool("mobDiedMessage", c.mobDiedMessage, () -> s.get().mobDiedMessage, v -> s.get().mobDiedMessage = v))
                        .option(bool("cooldown", c.cooldown, () -> s.get().cooldown, v -> s.get().cooldown = v))
                        .option(bool("readyTitle", c.readyTitle, () -> s.get().readyTitle, v -> s.get().readyTitle = v))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.TREVOR))
                        .option(bool("cooldownGui", c.cooldownGui, () -> s.get().cooldownGui, v -> s.get().cooldownGui = v))

                        .build(),

            ListOption.<TrevorConfig.TrackerEntry>createBuilder()
                .name(Component.translatable("skyme.misc.trevor.textFormat"))
                .description(OptionDescription.of(Component.translatable("skyme.misc.trevor.textFormat.@Tooltip")))
                .binding(List.copyOf(c.textFormat), () -> s.get().textFormat,
                    v -> {
                        // Stores a mutable copy of the edited list before calling the tracker
                        // update, so the update runs only after the config already holds the new
                        // entries.
                        s.get().textFormat = new ArrayList<>(v);
                        TrevorTracker.update();
                    })
                .controller(o -> EnumControllerBuilder.create(o).enumClass(TrevorConfig.TrackerEntry.class))
                .initial(TrevorConfig.TrackerEntry.TITLE)
                .collapsed(true)
                .build()
        );
    }

    /**
     * Keys follow the pattern skyme.misc.trevor.k for the name and the same key plus .@Tooltip for
     * the description; for example, k "solver" gives skyme.misc.trevor.solver and
     * skyme.misc.trevor.solver.@Tooltip, while dflt is the reset value and g and s the live getter
     * and setter.
     */
    private static Option<Boolean> bool(String k, boolean dflt, java.util.function.Supplier<Boolean> g, java.util.function.Consumer<Boolean> s) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable("skyme.misc.trevor." + k))
                .description(OptionDescription.of(Component.translatable("skyme.misc.trevor." + k + ".@Tooltip")))
                .binding(dflt, g, s)
                .controller(o -> BooleanControllerBuilder.create(o).coloured(true))
                .build();
    }
}
