/*
 * Builds the YetAnotherConfigLib pages for the HUD Kit by walking the config classes with
 * reflection. create assembles the main category, elementGroup and styleGroup walk the non-static
 * fields of an element and of a style, and option turns each field into a typed control based on
 * its type and name. Every option reads and writes the live config through a Supplier at the
 * moment of use, while its default value comes from the config passed in or from a freshly
 * constructed HudKitConfig. The inline Edit Style button opens elementScreen, whose Copy from
 * Global button rewrites the element's style and rebuilds that same screen.
 */
package dev.altevo.skyme.features.hudkit;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.ColorControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.RiskMarker;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fonts.FontsOptions;
import dev.altevo.skyme.hud.HudDefaults;
import dev.altevo.skyme.hud.HudEditorScreen;
import dev.altevo.skyme.hud.HudManager;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * The HUD Kit config category: a General group (the SkyBlock gate and the editor button), the global style
 * group, then one collapsed group per element. Each element group holds its own settings, a size slider and,
 * inline, the Global Style toggle and a button to the element's style page.
 */
public final class HudKitOptions {

    /**
     * Keeps its trailing dot so keys can be appended directly; create drops that dot to get the
     * category's own key.
     */
    private static final String KEY = "skyme.config.hudKit.";

    private HudKitOptions() {
    }

    public static ConfigCategory create(SkyMeConfig global, SkyMeConfig profile) {
        // Only supplies default values for the bindings below; current values are read and written
        // through live, which calls HudKit.config() on every access.
        HudKitConfig config = global.hudKit;
        Supplier<HudKitConfig> live = HudKit::config;
        ConfigCategory.Builder category = ConfigCategory.createBuilder()
                .name(Component.translatable(KEY.substring(0, KEY.length() - 1)))
                .tooltip(Component.translatable(KEY + "@Tooltip"));

        // The editor button passes the current config screen as the editor's parent.
        category.group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "general"))
                .description(OptionDescription.of(Component.translatable(KEY + "general.@Tooltip")))
                .option(Option.<Boolean>createBuilder()
                        .name(Component.translatable(KEY + "onlyOnSkyblock"))
                        .description(OptionDescription.of(Component.translatable(KEY + "onlyOnSkyblock.@Tooltip")))
                        .binding(config.onlyOnSkyblock,
                                () -> live.get().onlyOnSkyblock,
                                value -> live.get().onlyOnSkyblock = value)
                        .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                        .build())
                .option(ButtonOption.createBuilder()
                        .name(Component.translatable(KEY + "openEditor"))
                        .description(OptionDescription.of(Component.translatable(KEY + "openEditor.@Tooltip")))
                        .text(Component.translatable("skyme.config.open"))
                        .action(screen -> Minecraft.getInstance().gui.setScreen(new HudEditorScreen(screen)))
                        .build())
                .build());

        // Passing false drops the useGlobal field, so the global style group shows every other
        // non-static style field.
        category.group(styleGroup(Component.translatable(KEY + "globalStyle"),
                Component.translatable(KEY + "globalStyle.@Tooltip"), config.globalStyle,
                () -> live.get().globalStyle, false));

        // Each element gets an inline group, collapsed, with its Global Style toggle and Edit
        // Style button appended.
        for (HudKitElement element : HudKit.elements()) {
            category.group(elementGroup(element, true));
        }
        return category.build();
    }

    /**
     * A module's settings page: its settings (when {@code global} is set), a Copy from Global button and its
     * style options.
     */
    public static Screen elementScreen(HudKitElement element, @Nullable Screen parent, boolean global) {
        // Taken from a fresh HudKitConfig, so these are the element's construction-time values,
        // not the saved ones.
        HudKitConfig.Element defaults = defaults(element);
        ConfigCategory.Builder page = ConfigCategory.createBuilder().name(element.name);
        // With global false, as when opened from an inline Edit Style button, the page holds only
        // the copy button and the style group, because the element's settings already sit in its
        // inline group.
        if (global) {
            page.group(elementGroup(element, false));
        }
        page.group(OptionGroup.createBuilder()
                .name(Component.translatable(KEY + "copyGlobal.group"))
                .option(ButtonOption.createBuilder()
                        .name(Component.translatable(KEY + "copyGlobal"))
                        .description(OptionDescription.of(Component.translatable(KEY + "copyGlobal.@Tooltip")))
                        .text(Component.translatable(KEY + "copyGlobal.button"))
                        .action(button -> {
                            copyGlobal(element);
                            SkyMeConfigManager.save();
                            // Saving and then rebuilding with the same element, parent and flag
                            // creates new options, which read the freshly copied style.
                            Minecraft.getInstance().gui.setScreen(elementScreen(element, parent, global));
                        })
                        .build())
                .build());
        // The useGlobal toggle appears here only when global is true; the element name is the
        // label's translation argument.
        page.group(styleGroup(Component.translatable(KEY + "elementStyle", element.name),
                Component.translatable(KEY + "elementStyle.@Tooltip"), defaults.style,
                () -> element.config().style, global));
        return YetAnotherConfigLib.createBuilder()
                .title(Component.translatable(KEY + "screenTitle", element.name))
                .category(page.build())
                .save(SkyMeConfigManager::save)
                .build()
                .generateScreen(parent);
    }

    /**
     * Copies the current global style into one element's style, field for field, and turns the element's
     * Global Style off.
     */
    static void copyGlobal(HudKitElement element) {
        HudKitStyle from = HudKit.config().globalStyle;
        HudKitStyle into = element.config().style;
        try {
            // Every non-static field is copied, useGlobal included, which is why useGlobal is
            // cleared after the loop rather than skipped inside it.
            for (Field field : HudKitStyle.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(into, field.get(from));
                }
            }
        } catch (ReflectiveOperationException error) {
            SkyMe.LOGGER.warn("[SkyMe] Could not copy the HUD Kit style", error);
        }
        into.useGlobal = false;
    }

    /**
     * The element's own defaults, for building its saved-config option bindings.
     */
    private static HudKitConfig.Element defaults(HudKitElement element) {
        try {
            // getField finds only public fields, so element.key must name a public HudKitConfig
            // field; a missing one throws IllegalStateException when the group or page is built.
            return (HudKitConfig.Element) HudKitConfig.class.getField(element.key).get(new HudKitConfig());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("No HUD Kit setting for " + element.key, error);
        }
    }

    /**
     * Inline (true) is the collapsed group in the main category with the Global Style toggle and
     * Edit Style button; false is the expanded group on the element's own page. Option keys are
     * KEY, the element key and the field name joined by dots.
     */
    private static OptionGroup elementGroup(HudKitElement element, boolean inline) {
        HudKitConfig.Element defaults = defaults(element);
        String base = KEY + element.key;
        Supplier<HudKitConfig.Element> live = element::config;

        OptionGroup.Builder group = OptionGroup.createBuilder()
                .name(element.name)
                .description(RiskMarker.description(base))
                .collapsed(inline);

        // Added by hand ahead of the reflected fields, so enabled always comes first in the group.
        group.option(Option.<Boolean>createBuilder()
                .name(RiskMarker.decorate(base, Component.translatable(KEY + "enabled")))
                .description(RiskMarker.description(base))
                .binding(defaults.enabled,
                        () -> live.get().enabled,
                        value -> live.get().enabled = value)
                .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                .build());

        // getDeclaredFields on the runtime class lists only fields declared on that subclass
        // itself, not inherited ones; fields that option cannot map give null and are left out.
        for (Field field : defaults.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Option<?> option = option(base + "." + field.getName(), field, defaults, live::get);
            if (option != null) {
                group.option(option);
            }
        }

        group.option(Option.<Float>createBuilder()
                .name(Component.translatable(KEY + "size"))
                .description(OptionDescription.of(Component.translatable(KEY + "size.@Tooltip")))
                .binding(HudDefaults.scale(element), () -> {
                    // The getter only reads the position map and falls back to the default scale
                    // when the key is absent; the setter writes through HudManager.mainPosition
                    // instead.
                    SkyMeConfig.HudPosition position = SkyMeConfigManager.get().hud.get(element.positionKey());
                    return position == null ? HudDefaults.scale(element) : position.scale;
                }, value -> HudManager.mainPosition(element).scale = value)
                .controller(option -> FloatSliderControllerBuilder.create(option)
                        .range(0.3F, 4.0F)
                        .step(0.05F)
                        .formatValue(value -> Component.literal(Math.round(value * 100.0F) + "%")))
                .build());

        if (inline) {
            group.option(Option.<Boolean>createBuilder()
                    .name(Component.translatable(KEY + "style.useGlobal"))
                    .description(OptionDescription.of(Component.translatable(KEY + "style.useGlobal.@Tooltip")))
                    .binding(defaults.style.useGlobal,
                            () -> live.get().style.useGlobal,
                            value -> live.get().style.useGlobal = value)
                    .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                    .build());
            // Opens the style page with global false, so that page lacks the useGlobal toggle,
            // which sits in this group instead.
            group.option(ButtonOption.createBuilder()
                    .name(Component.translatable(KEY + "editStyle"))
                    .description(OptionDescription.of(Component.translatable(KEY + "editStyle.@Tooltip")))
                    .text(Component.translatable("skyme.config.open"))
                    .action(screen -> Minecraft.getInstance().gui.setScreen(elementScreen(element, screen, false)))
                    .build());
        }
        return group.build();
    }

    /**
     * A group with one option per style field; the useGlobal toggle is only included when {@code in} is set.
     */
    private static OptionGroup styleGroup(Component name, Component tooltip, HudKitStyle defaults,
                                          Supplier<HudKitStyle> live, boolean in) {
        OptionGroup.Builder group = OptionGroup.createBuilder()
                .name(name)
                .description(OptionDescription.of(tooltip));
        for (Field field : HudKitStyle.class.getDeclaredFields()) {
            // Reads as static || (useGlobal && !in) because && binds tighter than ||: static
            // fields are always skipped, and useGlobal only when in is false.
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("useGlobal") && !in) {
                continue;
            }
            // Both the global and the per-element style pages use the same style. prefix, so one
            // translation serves both.
            Option<?> option = option(KEY + "style." + field.getName(), field, defaults, live);
            if (option != null) {
                group.option(option);
            }
        }
        return group.build();
    }

    /**
     * Slider bounds per int field name as {min, max, step}, matched by name alone, so any config
     * class with a field of one of these names gets that range; fadeMs, for example, runs 0 to 500
     * in steps of 10.
     */
    private static final Map<String, int[]> RANGES = Map.ofEntries(
            Map.entry("padding", new int[]{0, 12, 1}),
            Map.entry("chromaWidth", new int[]{20, 400, 10}),
            Map.entry("minWidth", new int[]{0, 200, 2}),
            Map.entry("keySize", new int[]{10, 40, 1}),
            Map.entry("gap", new int[]{0, 6, 1}),
            Map.entry("fadeMs", new int[]{0, 500, 10}),
            Map.entry("decimals", new int[]{0, 3, 1}),
            Map.entry("barWidth", new int[]{40, 400, 2}),
            Map.entry("timeoutSeconds", new int[]{1, 30, 1}),
            Map.entry("width", new int[]{40, 300, 2}),
            Map.entry("height", new int[]{10, 120, 1}));

    /**
     * An option for one config field, chosen by its type: a toggle for a boolean, a colour picker with alpha
     * for an int named like a colour, a ranged slider for other ints, a slider for a float, the font picker
     * for a String named customFont, a text field for other strings and a cycler for an enum, whose choices
     * are translated under its class name. Other types get no option, and an unreadable field is skipped
     * with a warning.
     */
    private static @Nullable Option<?> option(String key, Field field, Object defaults, Supplier<?> live) {
        Class<?> type = field.getType();
        MutableComponent name = RiskMarker.name(key);
        OptionDescription description = RiskMarker.description(key);
        try {
            // The default is read first; if that read is refused, the catch below skips the whole
            // field.
            Object value = field.get(defaults);

            if (type == boolean.class) {
                return Option.<Boolean>createBuilder()
                        .name(name)
                        .description(description)
                        .binding((Boolean) value,
                                () -> (Boolean) get(field, live.get()),
                                set -> set(field, live.get(), set))
                        .controller(option -> BooleanControllerBuilder.create(option).coloured(true))
                        .build();
            }

            // Tested before the plain int case, so an int whose lowercased name contains color,
            // such as labelColor, gets a colour picker instead of a slider; new Color(value, true)
            // keeps the alpha byte and getRGB writes it back.
            if (type == int.class && field.getName().toLowerCase(Locale.ROOT).contains("color")) {
                return Option.<Color>createBuilder()
                        .name(name)
                        .description(description)
                        .binding(new Color((Integer) value, true),
                                () -> new Color((Integer) get(field, live.get()), true),
                                color -> set(field, live.get(), color.getRGB()))
                        .controller(option -> ColorControllerBuilder.create(option).allowAlpha(true))
                        .build();
            }

            if (type == int.class) {
                // An int name not in RANGES falls back to 0 to 100 in steps of 1.
                int[] range = RANGES.getOrDefault(field.getName(), new int[]{0, 100, 1});
                return Option.<Integer>createBuilder()
                        .name(name)
                        .description(description)
                        .binding((Integer) value,
                                () -> (Integer) get(field, live.get()),
                                set -> set(field, live.get(), set))
                        .controller(option -> IntegerSliderControllerBuilder.create(option)
                                .range(range[0], range[1])
                                .step(range[2]))
                        .build();
            }

            if (type == float.class) {
                return Option.<Float>createBuilder()
                        .name(name)
                        .description(description)
                        .binding((Float) value,
                                () -> (Float) get(field, live.get()),
                                set -> set(field, live.get(), set))
                        .controller(option -> FloatSliderControllerBuilder.create(option)
                                .range(0.0F, 5.0F)
                                .step(0.1F))
                        .build();
            }

            if (type == String.class && field.getName().equals("customFont")) {
                // A null choice from the font picker is stored as an empty string.
                return FontsOptions.hudKitOption(key, (String) value,
                        () -> (String) get(field, live.get()),
                        set -> set(field, live.get(), set == null ? "" : set));
            }

            if (type == String.class) {
                return Option.<String>createBuilder()
                        .name(name)
                        .description(description)
                        .binding((String) value,
                                () -> {
                                    // A stored null shows as an empty string, and writing null
                                    // stores an empty string.
                                    Object current = get(field, live.get());
                                    return current == null ? "" : (String) current;
                                },
                                set -> set(field, live.get(), set == null ? "" : set))
                        .controller(StringControllerBuilder::create)
                        .build();
            }

            if (type.isEnum()) {
                // Labels are keyed by the enum's simple name, so RIGHT of the nested
                // HudKitStyle.Align becomes skyme.config.hudKit.enum.Align.RIGHT.
                String choices = KEY + "enum." + type.getSimpleName() + ".";
                // The raw Class and Enum casts let the wildcard field type meet the E extends
                // Enum<E> bound of enumOption.
                return enumOption(name, description, (Class) type, (Enum) value,
                        () -> get(field, live.get()), set -> set(field, live.get(), set), choices);
            }
        } catch (IllegalAccessException error) {
            SkyMe.LOGGER.warn("[SkyMe] HUD Kit option {} is not readable", key, error);
            return null;
        }
        // Any other field type gets no option.
        return null;
    }

    // Each choice is shown as the translation of the prefix followed by the constant's name.
    private static <E extends Enum<E>> Option<E> enumOption(
            Component name,
            OptionDescription description,
            Class<E> type,
            E defaultValue,
            Supplier<@Nullable Object> value,
            Consumer<E> set,
            String choicesPrefix
    ) {
        return Option.<E>createBuilder()
                .name(name)
                .description(description)
                .binding(defaultValue,
                        () -> {
                            Object current = value.get();
                            // A stored value that is not of the enum type, such as null, shows as
                            // the default instead of failing the cast.
                            return type.isInstance(current) ? type.cast(current) : defaultValue;
                        },
                        set)
                .controller(option -> EnumControllerBuilder.create(option)
                        .enumClass(type)
                        .formatValue(constant -> Component.translatable(choicesPrefix + constant.name())))
                .build();
    }

    /**
     * Runs inside bindings, so an access failure is rethrown unchecked rather than logged as in
     * option.
     */
    private static @Nullable Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Writing to a primitive field unboxes the value, so the binding's boxed type must match the
     * field's type.
     */
    private static void set(Field field, Object owner, Object value) {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
