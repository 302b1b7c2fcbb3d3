/*
 * Turns the vanilla tooltip of a plain Minecraft item into a FancyTooltipModel. The first tooltip
 * line becomes the header. Each later line becomes one of: a spacer, an enchant row (rainbow when
 * maxed), a slot heading, a group of stat rows, or plain text. A durability bar is then spliced in
 * before the result goes through FancyTooltipParser.tidy. Enchant text comes from enchantLines,
 * and attribute lines are found by translation key through translatable and attribute. The config
 * flags decide the rarity chip, the stat grouping, the durability bar and the header options.
 */
package dev.altevo.skyme.features.items.fancytooltips;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.features.items.enchants.Chroma;
import dev.altevo.skyme.util.item.ItemUtils;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jspecify.annotations.Nullable;

final class VanillaTooltipParser {
    // Translation key prefixes of the vanilla tooltip lines this parser recognises.
    private static final String MODIFIER_KEY = "attribute.modifier.";
    private static final String SLOT_KEY = "item.modifiers.";
    private static final String DURABILITY_KEY = "item.durability";

    private VanillaTooltipParser() {
    }

    // Only plain vanilla items are handled here; anything with a SkyBlock id returns null.
    static @Nullable FancyTooltipModel parse(ItemStack stack, List<Component> lines, ItemsConfig.FancyTooltips config) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The null result also covers an empty tooltip and any item whose registry namespace is
        // not minecraft.
        if (lines.isEmpty() || !"minecraft".equals(id.getNamespace()) || !ItemUtils.getItemId(stack).isEmpty()) {
            return null;
        }

        Rarity rarity = stack.getRarity();
        boolean skyblockLore = !ItemUtils.getLore(stack).isEmpty();
        // With SkyBlock lore present, the header accent is -1 and no rarity chip is added;
        // otherwise the accent is the rarity colour converted by StyledLine.rgb.
        int headerAccent = skyblockLore ? -1 : StyledLine.rgb(Style.EMPTY.withColor(rarity.color()));
        List<FancyTooltipModel.Chip> chips = new ArrayList<>();
        if (!skyblockLore && config.rarityTag) {
            chips.add(new FancyTooltipModel.Chip(Component.literal(rarity.name()), headerAccent, false));
        }

        Map<String, Boolean> enchants = enchantLines(stack);
        // The bar is shown only when progress bars are enabled, the item can take damage, and the
        // item's TooltipDisplay does not hide the DAMAGE component.
        boolean durability = config.progressBars && stack.isDamageableItem()
                && stack.getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT)
                .shows(DataComponents.DAMAGE);
        // The full id, such as minecraft:diamond_sword, matches the id line of an advanced
        // tooltip, which serves as a fallback anchor so the bar lands above it.
        String itemKey = id.toString();
        List<FancyRow> rows = new ArrayList<>();
        int durabilityAnchor = -1;
        // Index 0 is the item name, already used as the header, so the body starts at 1.
        for (int i = 1; i < lines.size(); i++) {
            Component line = lines.get(i);
            String plain = line.getString();
            if (plain.isBlank()) {
                rows.add(new FancyRow.Spacer(6));
                continue;
            }
            Boolean maxed = enchants.get(plain);
            if (maxed != null) {
                // Enchant lines are matched by their plain text; maxed enchants get the rainbow.
                rows.add(maxed ? new FancyRow.Rainbow(Chroma.apply(plain, Style.EMPTY, 0))
                        : new FancyRow.Text(line));
                continue;
            }
            if (config.statLines) {
                if (isKey(line, SLOT_KEY)) {
                    // The slot heading sits directly under the previous block, without a gap.
                    if (!rows.isEmpty() && rows.getLast() instanceof FancyRow.Spacer) {
                        rows.removeLast();
                    }
                    rows.add(new FancyRow.Titled(line, 11184810));
                    continue;
                }
                int grouped = attributes(lines, i, rows);
                if (grouped > 0) {
                    i += grouped - 1;
                    continue;
                }
            }
            // The durability text line is replaced by the bar inserted after the loop.
            boolean hideDurability = durability && isKey(line, DURABILITY_KEY);
            // The anchor is the row index at the first durability line or id line, whichever comes
            // first; later matches do not move it.
            if (durability && durabilityAnchor == -1 && (hideDurability || plain.equals(itemKey))) {
                durabilityAnchor = rows.size();
            }
            if (!hideDurability) {
                rows.add(new FancyRow.Text(line));
            }
        }

        if (durability) {
            // Without an anchor the bar goes at the end; the anchor indexes rows before tidy runs.
            rows.addAll(durabilityAnchor == -1 ? rows.size() : durabilityAnchor, durabilityRows(stack));
        }
        return new FancyTooltipModel(
                new FancyTooltipModel.Header(lines.getFirst(), chips, List.of(), false, headerAccent),
                FancyTooltipParser.tidy(rows), config.headerIcon, config.spinningItem, config.rarityFrame);
    }

    // Maps each enchant line's text to whether the enchant is at max level and not a curse.
    // Both regular and stored (enchanted book) enchants are read.
    private static Map<String, Boolean> enchantLines(ItemStack stack) {
        // Enchantment.getFullname builds the same text the tooltip shows, which is why a
        // plain-text lookup in parse finds the line; regular and stored enchants with the same
        // text share one key, and the stored entry, written second, wins.
        Map<String, Boolean> out = new HashMap<>();
        for (DataComponentType<ItemEnchantments> type : List.of(
                DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
            for (Object2IntMap.Entry<Holder<Enchantment>> entry
                    : stack.getOrDefault(type, ItemEnchantments.EMPTY).entrySet()) {
                int level = entry.getIntValue();
                // For example, a level 5 Sharpness entry maps to true when 5 is the enchant's max
                // level; a curse always maps to false.
                out.put(Enchantment.getFullname(entry.getKey(), level).getString(),
                        level >= entry.getKey().value().getMaxLevel()
                                && !entry.getKey().is(EnchantmentTags.CURSE));
            }
        }
        return out;
    }

    // Groups the run of consecutive attribute lines starting at start into stat rows and
    // returns how many lines were consumed.
    private static int attributes(List<Component> lines, int start, List<FancyRow> rows) {
        List<Attribute> found = new ArrayList<>();
        // The run stops at the first line that is not an attribute, so a start line that is not an
        // attribute adds no rows and returns 0.
        for (int i = start; i < lines.size(); i++) {
            Attribute parsed = attribute(lines.get(i));
            if (parsed == null) {
                break;
            }
            found.add(parsed);
        }
        // Every row of the group gets the glyphs of the whole group.
        List<StatGlyphs.Glyph> glyphs = new ArrayList<>(found.size());
        for (Attribute attribute : found) {
            glyphs.add(attribute.glyph());
        }
        // All rows of one group hold this same read-only list.
        List<StatGlyphs.Glyph> shared = Collections.unmodifiableList(glyphs);
        for (Attribute attribute : found) {
            rows.add(new FancyRow.Stat(attribute.glyph(), attribute.name(), attribute.value(), shared));
        }
        return found.size();
    }

    private record Attribute(Component name, Component value, StatGlyphs.Glyph glyph) {
    }

    private static @Nullable Attribute attribute(Component line) {
        TranslatableContents modifier = translatable(line, MODIFIER_KEY);
        // Only modifier lines with exactly two arguments, the second a Component naming the
        // attribute, are treated as stats.
        if (modifier == null || modifier.getArgs().length != 2
                || !(modifier.getArgs()[1] instanceof Component name)) {
            return null;
        }
        // Keys look like attribute.modifier.<plus|take|equals>.<operation>; operation 0 is a flat value.
        String[] parts = modifier.getKey().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        String sign = switch (parts[2]) {
            case "plus" -> "+";
            case "take" -> "-";
            default -> "";
        };
        boolean percent = !"0".equals(parts[3]);
        // The first argument is joined in through string concatenation, so any value type turns
        // into its string form.
        String value = sign + modifier.getArgs()[0] + (percent ? "%" : "");

        // The glyph is picked from the attribute's translation key; the value keeps the line's colour.
        String attribute = name.getContents() instanceof TranslatableContents passthrough
                ? passthrough.getKey() : "";
        // The value is rebuilt as a literal and loses the line's other styling except the first
        // colour StyledLine finds.
        return new Attribute(name, Component.literal(value).withColor(StyledLine.of(line).firstColor()),
                StatGlyphs.forAttribute(attribute));
    }

    // Finds a translatable whose key starts with prefix, looking through single-child wrappers.
    private static @Nullable TranslatableContents translatable(Component line, String prefix) {
        // A top-level translatable with a different prefix returns null at once; its siblings are
        // not searched.
        if (line.getContents() instanceof TranslatableContents contents) {
            return contents.getKey().startsWith(prefix) ? contents : null;
        }
        // Only wrappers with exactly one sibling are unwrapped, recursively; two or more siblings
        // give null.
        return line.getSiblings().size() == 1 ? translatable(line.getSiblings().getFirst(), prefix) : null;
    }

    private static boolean isKey(Component line, String prefix) {
        return translatable(line, prefix) != null;
    }

    // A durability bar framed by separators.
    private static List<FancyRow> durabilityRows(ItemStack stack) {
        // The fraction is remaining over max; for example, max 250 with 50 damage gives 200/250 =
        // 0.8, and a max of zero or less gives 0 instead of dividing by zero.
        int max = stack.getMaxDamage();
        int remaining = max - stack.getDamageValue();
        MutableComponent label = Component
                .translatable("skyme.items.config.fancyTooltips.label.durability");
        return List.of(
                new FancyRow.Separator(),
                new FancyRow.Bar(label, 11053240, max <= 0 ? 0 : (double) remaining / max,
                        stack.getBarColor(), Component.literal(String.format(Locale.ROOT, "%,d/%,d",
                        remaining, max))),
                new FancyRow.Separator());
    }
}
