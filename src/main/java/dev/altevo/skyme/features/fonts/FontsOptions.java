package dev.altevo.skyme.features.fonts;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.CyclingListControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.altevo.skyme.config.SkyMeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Builds the Fonts config category: a <em>Places</em> group (one font cycler per font place plus
 * "Everything") and a <em>Look</em> group (real styles + the size slider). Choices apply live via
 * {@link SkyMeFonts#settingsChanged()}.
 */
public final class FontsOptions {

    /**
     * This is the prefix for per-place keys, so MENUS becomes "skyme.config.fonts.menus".
     */
    private static final String KEY = "skyme.config.fonts.";

    private FontsOptions() {}

    public static ConfigCategory create(SkyMeConfig defaults, SkyMeConfig config) {
        // These values become each option's default, the first binding argument. The live value is
        // read from and written to config.fonts.
        FontsConfig fonts = defaults.fonts;
        // Read through a supplier so the getters and setters always use the current fonts object.
        Supplier<FontsConfig> live = () -> config.fonts;

        OptionGroup.Builder places = OptionGroup.createBuilder()
                .name(Component.translatable("skyme.config.fonts.places"))
                .description(OptionDescription.of(Component.translatable("skyme.config.fonts.places.@Tooltip")));

        // "Everything" is the fallback for every place left blank.
        places.option(faceOption("skyme.config.fonts.everything", fonts.everything,
                () -> live.get().everything, v -> live.get().everything = v, false));

        for (FontPlace place : FontPlace.values()) {
            places.option(faceOption(KEY + place.name().toLowerCase(Locale.ROOT),
                    fonts.get(place), () -> live.get().get(place), v -> live.get().set(place, v), true));
        }

        // The realStyles and size setters store the value first and then call
        // SkyMeFonts.settingsChanged() so it applies live. The slider allows 70 to 130 percent in
        // steps of 5.
        return ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.config.fonts.category"))
                .tooltip(Component.translatable("skyme.config.fonts.category.@Tooltip"))
                // The detailed editor opens on its own screen.
                .option(ButtonOption.createBuilder()
                        .name(net.minecraft.network.chat.Component.translatable("skyme.config.fonts.manage"))
                        .description(dev.isxander.yacl3.api.OptionDescription.of(
                                Component.translatable("skyme.config.fonts.manage.@Tooltip")))
                        .text(net.minecraft.network.chat.Component.translatable("skyme.config.open"))
                        .action(s -> net.minecraft.client.Minecraft.getInstance()
                                .gui.setScreen(new FontsScreen(s)))
                        .build())
                .group(places.build())
                .group(OptionGroup.createBuilder().name(Component.translatable("skyme.config.fonts.look"))
                        .description(OptionDescription.of(Component.translatable("skyme.config.fonts.look.@Tooltip")))
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("skyme.config.fonts.realStyles"))
                                .description(OptionDescription.of(Component.translatable("skyme.config.fonts.realStyles.@Tooltip")))
                                .binding(fonts.realStyles, () -> live.get().realStyles,
                                        v -> { live.get().realStyles = v; SkyMeFonts.settingsChanged(); })
                                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("skyme.config.fonts.size"))
                                .description(OptionDescription.of(Component.translatable("skyme.config.fonts.size.@Tooltip")))
                                .binding(fonts.size, () -> live.get().size,
                                        v -> { live.get().size = v; SkyMeFonts.settingsChanged(); })
                                .controller(opt -> IntegerSliderControllerBuilder.create(opt)
                                        .range(70, 130).step(5).formatValue(v -> Component.literal(v + "%")))
                                .build())
                        .build())
                .build();
    }

    /**
     * A cycling option for one font piece over {@code [optional "" entry, MINECRAFT, every
     * available face…]}. {@code withFallback} adds the leading {@code ""} entry so a piece can
     * select "same as Everything".
     */
    public static Option<String> faceOption(String key, String current, Supplier<String> defaultSupplier,
                                             Consumer<String> binding, boolean withFallback) {
        // The choices are collected once, when the option is built, so faces added to the library
        // later do not appear in this option. The order is "" (only withFallback), then MINECRAFT,
        // then library faces.
        java.util.List<String> choices = new java.util.ArrayList<>();
        if (withFallback) choices.add(FontsConfig.SAME);
        choices.add(FontsConfig.MINECRAFT);
        for (FontLibrary.Face f : FontLibrary.faces()) choices.add(f.id());

        // The getter maps a stored id that is not among the choices, such as a face no longer in
        // the library, to the first entry. That is "" for a place and MINECRAFT for Everything.
        // Every write calls settingsChanged.
        return Option.<String>createBuilder()
                .name(Component.translatable(key))
                .description(OptionDescription.of(Component.translatable(key + ".@Tooltip")))
                .binding(current, () -> { String d = defaultSupplier.get(); return choices.contains(d) ? d : choices.getFirst(); },
                        v -> { binding.accept(v); SkyMeFonts.settingsChanged(); })
                .controller(opt -> CyclingListControllerBuilder.create(opt)
                        .values(choices)
                        .formatValue(v -> faceName(v)))
                .build();
    }

    /** Display name for a choice id: "Same as Everything" for blank, a styled name otherwise. */
    public static Component faceName(String id) {
        // Null and blank both show as "same".
        if (id == null || id.isEmpty()) return Component.translatable("skyme.config.fonts.same");
        if (id.equals(FontsConfig.MINECRAFT)) // vanilla face, shown in its own font
            return Component.translatable("skyme.config.fonts.minecraft").withStyle(net.minecraft.network.chat.Style.EMPTY.withFont(SkyMeFonts.MINECRAFT));
        // A library face: show its display name, rendered in the face itself.
        FontLibrary.Face face = FontLibrary.face(id);
        // An id with no library face is shown as the raw id, with no font style.
        return face == null ? Component.literal(id)
                : Component.literal(face.displayName()).withStyle(SkyMeFonts.style(face.id()));
    }

    /**
     * A HUD-kit cycler: {@code ""} + every face id. A {@code null} current value is treated as
     * {@code ""}, as is a stored value that isn't among the choices.
     */
    public static Option<String> hudKitOption(String key, String current, Supplier<String> defaultSupplier,
                                               Consumer<String> binding) {
        // There is no MINECRAFT entry here, and "" is always the first choice.
        java.util.List<String> choices = new java.util.ArrayList<>();
        choices.add(FontsConfig.SAME);
        for (FontLibrary.Face f : FontLibrary.faces()) choices.add(f.id());
        // A null current value becomes "", and the getter turns a null or unlisted stored value
        // into "". Unlike faceOption, writes go straight to binding without calling
        // settingsChanged.
        return Option.<String>createBuilder()
                .name(Component.translatable(key))
                .description(OptionDescription.of(Component.translatable(key + ".@Tooltip")))
                .binding(current == null ? FontsConfig.SAME : current,
                        () -> { String d = defaultSupplier.get(); return (d == null || !choices.contains(d)) ? FontsConfig.SAME : d; },
                        binding)
                .controller(opt -> CyclingListControllerBuilder.create(opt)
                        .values(choices)
                        // "" reads as "none" out of context, so say what it means on that screen.
                        .formatValue(v -> v.isEmpty() ? Component.translatable("skyme.config.fonts.hudFont") : faceName(v)))
                .build();
    }
}
