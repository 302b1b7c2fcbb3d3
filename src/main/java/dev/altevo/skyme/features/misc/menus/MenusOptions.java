/*
 * Builds the config-screen option groups for the menu features with the YACL API. groups()
 * assembles two groups, general menus and reforging, and every boolean entry in them comes from
 * bool(), which derives its name and tooltip keys from one id. The reforging group also carries a
 * sound-volume option for the reforge filter sound. Defaults come from the config passed in, while
 * reads and writes go through the live supplier.
 */
package dev.altevo.skyme.features.misc.menus;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class MenusOptions {
    private MenusOptions() {
    }

    /**
     * The config argument only supplies default values, read once while building. Each getter and
     * setter calls live.get() on every use, so edits land on whichever config object live returns
     * at that moment, not on this snapshot.
     */
    public static List<OptionGroup> groups(MenusConfig config, Supplier<MenusConfig> live) {
        return List.of(
                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.menus"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.menus.@Tooltip")))
                        .option(bool("skymeWarpMap", config.skymeWarpMap,
                                () -> live.get().skymeWarpMap, value -> live.get().skymeWarpMap = value))
                        .option(bool("travelScrollHelper", config.travelScrollHelper,
                                () -> live.get().travelScrollHelper, value -> live.get().travelScrollHelper = value))
                        .option(bool("compactTabList", config.compactTabList,
                                () -> live.get().compactTabList, value -> live.get().compactTabList = value))
                        .option(bool("dontResetCursor", config.dontResetCursor,
                                () -> live.get().dontResetCursor, value -> live.get().dontResetCursor = value))
                        .option(bool("hideMenuGlassPanes", config.hideMenuGlassPanes,
                                () -> live.get().hideMenuGlassPanes, value -> live.get().hideMenuGlassPanes = value))
                        .build(),
                OptionGroup.createBuilder()
                        .name(Component.translatable("skyme.misc.menus.reforging"))
                        .description(OptionDescription.of(Component.translatable("skyme.misc.menus.reforging.@Tooltip")))
                        .option(bool("showReforgeOverlay", config.showReforgeOverlay,
                                () -> live.get().showReforgeOverlay, value -> live.get().showReforgeOverlay = value))
                        .option(bool("reforgeFilter", config.reforgeFilter,
                                () -> live.get().reforgeFilter, value -> live.get().reforgeFilter = value))
                        .option(SkyMeSoundOptions.volume(SkyMeSound.REFORGE_FILTER))
                        .build());
    }

    /**
     * The id must match the translation keys. For example, id "reforgeFilter" gives the name key
     * skyme.misc.menus.reforgeFilter and the tooltip key skyme.misc.menus.reforgeFilter.@Tooltip.
     */
    private static Option<Boolean> bool(String id, boolean defaultValue, Supplier<Boolean> getter,
                                        Consumer<Boolean> setter) {
        // The binding pairs defaultValue with the live accessors, so resetting the option restores
        // defaultValue. The controller shows the boolean with coloured text.
        return Option.<Boolean>createBuilder()
                .name(Component.translatable("skyme.misc.menus." + id))
                .description(OptionDescription.of(Component.translatable(
                        "skyme.misc.menus." + id + ".@Tooltip")))
                .binding(defaultValue, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }
}
