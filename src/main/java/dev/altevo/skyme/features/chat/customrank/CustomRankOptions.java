/*
 * Builds the collapsed YACL option group for custom rank settings. Every option takes its binding
 * default from current, and reads and writes only edited. So edits land in edited, and a reset
 * restores the values current held when the group was built. Two helpers build the repeated
 * boolean and colour options, and option order in the builder is the order shown in the menu.
 */
package dev.altevo.skyme.features.chat.customrank;

import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.controller.BooleanControllerBuilder;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class CustomRankOptions {
    /**
     * Prefix for every option name and tooltip key; e.g. "tagColor" becomes
     * "skyme.config.chat.customRank.tagColor" with tooltip
     * "skyme.config.chat.customRank.tagColor.@Tooltip".
     */
    private static final String KEY = "skyme.config.chat.customRank.";

    private CustomRankOptions() {}

    /**
     * The tag setter strips '[', ']' and the section sign, then surrounding whitespace, so " [MVP]
     * " is saved as "MVP". The plus setter keeps only '+' characters: "+a+" becomes "++" and "abc"
     * becomes an empty string.
     */
    public static OptionGroup group(CustomRankConfig current, CustomRankConfig edited) {
        return OptionGroup.createBuilder()
                .name(Component.translatable("skyme.config.chat.customRank"))
                .description(OptionDescription.of(Component.translatable(KEY + "@Tooltip")))
                .collapsed(true)
                .option(bool("enabled", current.enabled, () -> edited.enabled, value -> edited.enabled = value))
                .option(Option.<String>createBuilder()
                        .name(Component.translatable(KEY + "tag"))
                        .description(OptionDescription.of(Component.translatable(KEY + "tag.@Tooltip")))
                        .binding(current.tag, () -> edited.tag, value -> edited.tag = value.replace("[", "").replace("]", "").replace("\u00A7", "").strip())
                        .controller(StringControllerBuilder::create)
                        .build())
                .option(Option.<String>createBuilder()
                        .name(Component.translatable(KEY + "plus"))
                        .description(OptionDescription.of(Component.translatable(KEY + "plus.@Tooltip")))
                        .binding(current.plus, () -> edited.plus, value -> edited.plus = value.replaceAll("[^+]", ""))
                        .controller(StringControllerBuilder::create)
                        .build())
                .option(color("color", current.color, () -> edited.color, value -> edited.color = value))
                .option(color("tagColor", current.tagColor, () -> edited.tagColor, value -> edited.tagColor = value))
                .option(color("plusColor", current.plusColor, () -> edited.plusColor, value -> edited.plusColor = value))
                .option(color("nameColor", current.nameColor, () -> edited.nameColor, value -> edited.nameColor = value))
                .option(bool("showOwnNameTag", current.showOwnNameTag, () -> edited.showOwnNameTag, value -> edited.showOwnNameTag = value))
                .option(bool("copyRealRank", current.copyRealRank, () -> edited.copyRealRank, value -> edited.copyRealRank = value))
                .build();
    }

    /**
     * Boolean option whose name and tooltip come from KEY plus name; the controller shows the on
     * and off states coloured.
     */
    private static Option<Boolean> bool(String name, boolean current, Supplier<Boolean> pending, Consumer<Boolean> commit) {
        return Option.<Boolean>createBuilder()
                .name(Component.translatable(KEY + name))
                .description(OptionDescription.of(Component.translatable(KEY + name + ".@Tooltip")))
                .binding(current, pending, commit)
                .controller(opt -> BooleanControllerBuilder.create(opt).coloured(true))
                .build();
    }

    /**
     * Enum option that cycles through every RankColor constant and shows each as its label painted
     * in its own chat colour, so the menu previews the colour.
     */
    private static Option<CustomRankConfig.RankColor> color(String name,
                                                            CustomRankConfig.RankColor current,
                                                            Supplier<CustomRankConfig.RankColor> pending,
                                                            Consumer<CustomRankConfig.RankColor> commit) {
        return Option.<CustomRankConfig.RankColor>createBuilder()
                .name(Component.translatable(KEY + name))
                .description(OptionDescription.of(Component.translatable(KEY + name + ".@Tooltip")))
                .binding(current, pending, commit)
                .controller(opt -> EnumControllerBuilder.create(opt)
                        .enumClass(CustomRankConfig.RankColor.class)
                        .formatValue(value -> Component.literal(value.label).withStyle(value.formatting)))
                .build();
    }
}
