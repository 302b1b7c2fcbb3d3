/*
 * Builds the navigation settings as config-library option groups: shortcut toggles, speed-preset
 * toggles, quick-nav toggles with the chime volume, then one collapsed group per quick-nav button.
 * Each option takes its default from the config snapshot passed in. Its getter and setter call the
 * supplier on every use, so reads and writes reach whichever config the supplier returns at that
 * moment. Small helpers build boolean, string and item options under one translation-key prefix.
 * Two buttons open separate editor screens, passing the current screen along.
 */
package dev.altevo.skyme.features.helpers.navigation;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerFieldControllerBuilder;
import dev.isxander.yacl3.api.controller.ItemControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSoundOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class NavigationOptions {
    /**
     * Prefix for every translation key here; bool("shortcuts.enableShortcuts", ...) is named
     * skyme.helpers.navigation.shortcuts.enableShortcuts, and its tooltip key is the same with
     * .@Tooltip appended.
     */
    private static final String KEY = "skyme.helpers.navigation.";

    private NavigationOptions() {
    }

    /**
     * Precondition: config.quickNav.buttons holds at least 14 entries, because the loop below
     * reads indices 0 to 13 with no size check and List.get throws past the end.
     */
    public static List<OptionGroup> groups(NavigationConfig config, Supplier<NavigationConfig> supplier) {
        List<OptionGroup> out = new ArrayList<>();
        // The button action replaces the config screen with ShortcutsConfigScreen, handing it the
        // screen the click came from.
        out.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "shortcuts"))
                .description(OptionDescription.of(Component.translatable(KEY + "shortcuts" + ".@Tooltip")))
                .collapsed(true)
                .option(bool("shortcuts.enableShortcuts", config.shortcuts.enableShortcuts, () -> supplier.get().shortcuts.enableShortcuts, v -> supplier.get().shortcuts.enableShortcuts = v))
                .option(bool("shortcuts.enableCommandShortcuts", config.shortcuts.enableCommandShortcuts, () -> supplier.get().shortcuts.enableCommandShortcuts, v -> supplier.get().shortcuts.enableCommandShortcuts = v))
                .option(bool("shortcuts.enableCommandArgShortcuts", config.shortcuts.enableCommandArgShortcuts, () -> supplier.get().shortcuts.enableCommandArgShortcuts, v -> supplier.get().shortcuts.enableCommandArgShortcuts = v))
                .option(bool("shortcuts.enableKeyBindingShortcuts", config.shortcuts.enableKeyBindingShortcuts, () -> supplier.get().shortcuts.enableKeyBindingShortcuts, v -> supplier.get().shortcuts.enableKeyBindingShortcuts = v))
                .option(ButtonOption.createBuilder()
                        .name(Component.translatable(KEY + "shortcuts.config"))
                        .description(OptionDescription.of(Component.translatable(KEY + "shortcuts.config" + ".@Tooltip")))
                        .text(Component.translatable(KEY + "open"))
                        .action(screen -> Minecraft.getInstance().gui.setScreen(new ShortcutsConfigScreen(screen)))
                        .build())
                .build());
        out.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "speedPresets"))
                .description(OptionDescription.of(Component.translatable(KEY + "speedPresets" + ".@Tooltip")))
                .collapsed(true)
                .option(bool("speedPresets.enableSpeedPresets", config.speedPresets.enableSpeedPresets, () -> supplier.get().speedPresets.enableSpeedPresets, v -> supplier.get().speedPresets.enableSpeedPresets = v))
                .option(ButtonOption.createBuilder()
                        .name(Component.translatable(KEY + "speedPresets.config"))
                        .description(OptionDescription.of(Component.translatable(KEY + "speedPresets.config" + ".@Tooltip")))
                        .text(Component.translatable(KEY + "open"))
                        .action(screen -> Minecraft.getInstance().gui.setScreen(new SpeedPresetsScreen(screen)))
                        .build())
                .build());
        // Unlike the two groups above, this one sets no collapsed flag, and after its three
        // toggles it appends the chime volume option from the sound settings.
        out.add(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "quickNav"))
                .description(OptionDescription.of(Component.translatable(KEY + "quickNav" + ".@Tooltip")))
                .option(bool("quickNav.enableQuickNav", config.quickNav.enableQuickNav, () -> supplier.get().quickNav.enableQuickNav, v -> supplier.get().quickNav.enableQuickNav = v))
                .option(bool("quickNav.alwaysDoubleClick", config.quickNav.alwaysDoubleClick, () -> supplier.get().quickNav.alwaysDoubleClick, v -> supplier.get().quickNav.alwaysDoubleClick = v))
                .option(bool("quickNav.attributeHuntingBoxButtons", config.quickNav.attributeHuntingBoxButtons, () -> supplier.get().quickNav.attributeHuntingBoxButtons, v -> supplier.get().quickNav.attributeHuntingBoxButtons = v))
                .option(SkyMeSoundOptions.volume(SkyMeSound.QUICK_NAV_CHIME))
                .build());
        // Fourteen matches the cap QuickNav.init applies when turning entries into buttons.
        for (int i = 0; i < 14; i++) {
            out.add(quickNavButton(config.quickNav.buttons.get(i), i, supplier));
        }
        return out;
    }

    /**
     * item supplies defaults only; the label uses index + 1, so index 0 is shown as button 1.
     */
    private static OptionGroup quickNavButton(NavigationConfig.QuickNavItem item, int index, Supplier<NavigationConfig> supplier) {
        // Re-reads the entry from the supplier's config on each get and set, so edits land on the
        // live list element rather than on the snapshot item.
        Supplier<NavigationConfig.QuickNavItem> current = () -> supplier.get().quickNav.buttons.get(index);
        // The item is stored as a registry id string: picking a diamond writes minecraft:diamond,
        // and reading it back goes through item(), so a bad stored id shows as a barrier. The
        // count field is limited to 1 to 99.
        return OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "quickNav.button", index + 1))
                .collapsed(true)
                .option(bool("quickNav.button.render", item.render, () -> current.get().render, v -> current.get().render = v))
                .option(bool("quickNav.button.doubleClick", item.doubleClick, () -> current.get().doubleClick, v -> current.get().doubleClick = v))
                .option(Option.<Item>createBuilder()
                        .name(Component.translatable(KEY + "quickNav.button.item"))
                        .description(OptionDescription.of(Component.translatable(KEY + "quickNav.button.item" + ".@Tooltip")))
                        .binding(item(item.item), () -> item(current.get().item), value -> current.get().item = BuiltInRegistries.ITEM.getKey(value).toString())
                        .controller(ItemControllerBuilder::create)
                        .build())
                .option(Option.<Integer>createBuilder()
                        .name(Component.translatable(KEY + "quickNav.button.count"))
                        .description(OptionDescription.of(Component.translatable(KEY + "quickNav.button.count" + ".@Tooltip")))
                        .binding(item.count, () -> current.get().count, v -> current.get().count = v)
                        .controller(option -> IntegerFieldControllerBuilder.create(option).range(1, 99))
                        .build())
                .option(string("quickNav.button.components", item.components, () -> current.get().components, v -> current.get().components = v))
                .option(string("quickNav.button.uiTitle", item.uiTitle, () -> current.get().uiTitle, v -> current.get().uiTitle = v))
                .option(string("quickNav.button.tooltip", item.tooltip, () -> current.get().tooltip, v -> current.get().tooltip = v))
                .option(string("quickNav.button.clickEvent", item.clickEvent, () -> current.get().clickEvent, v -> current.get().clickEvent = v))
                .build();
    }

    /**
     * Falls back to a barrier in two cases: tryParse returns null for text that is not a valid
     * identifier (e.g. "Not Valid", which has uppercase and a space), and getOptional is empty for
     * a well-formed but unregistered id (e.g. minecraft:no_such_item).
     */
    private static Item item(String id) {
        Identifier res = Identifier.tryParse(id);
        return res == null ? Items.BARRIER : BuiltInRegistries.ITEM.getOptional(res).orElse(Items.BARRIER);
    }

    /**
     * Boolean option with the prefixed name and .@Tooltip description; the coloured controller
     * shows its on/off state in colour.
     */
    private static Option<Boolean> bool(String key, boolean def, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(def, getter, setter)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build();
    }

    /**
     * Built like bool but edited as free text. Nothing is validated here, so regexes and component
     * strings are checked only when QuickNav uses them.
     */
    private static Option<String> string(String key, String def, Supplier<String> getter, Consumer<String> setter) {
        return Option.<String>createBuilder()
                .name(Component.translatable(KEY + key))
                .description(OptionDescription.of(Component.translatable(KEY + key + ".@Tooltip")))
                .binding(def, getter, setter)
                .controller(StringControllerBuilder::create)
                .build();
    }
}
