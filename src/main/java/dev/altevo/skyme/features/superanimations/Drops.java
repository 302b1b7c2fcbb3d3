package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.helpers.effects.SpecialEffectItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.Locale;
import java.util.OptionalDouble;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Drop lookups shared by the cutscenes: turning a loot line into an item id, attaching a stack
 * and a value, and reading an item's colour.
 */
public final class Drops {

    private Drops() {}

    /** The item id for a display name: item index first, then CombatUtils, then derived from the name. */
    public static String idOf(String name) {
        // Colour codes are removed before leading symbols are stripped, so a coded prefix can't
        // stop the strip early.
        String plain = stripSymbols(MiscText.removeColor(name).trim());
        String indexed = SkyblockItemIndex.idOf(plain);
        if (indexed != null) {
            return indexed;
        }
        String synth = CombatUtils.internalNameFromItemName(plain);
        if (synth != null) {
            return synth;
        }
        // Derived last resort. For example, "Tarantula's Web-Sack" becomes "TARANTULAS_WEB_SACK".
        return plain.toUpperCase(Locale.ENGLISH).replace("'", "").replace("-", "_").replace(' ', '_');
    }

    /** Drops leading non-alphanumeric glyphs that would otherwise leak into the id. */
    public static String stripSymbols(String s) {
        int i = 0;
        // A name made only of symbols leaves an empty string. For example, "✪ Hyperion" gives
        // "Hyperion".
        while (i < s.length() && !Character.isLetterOrDigit(s.charAt(i))) {
            i++;
        }
        return s.substring(i).trim();
    }

    /** Item price or NPC value for an id, zero when it has neither. */
    public static double price(@Nullable String id) {
        if (id == null || id.isEmpty()) {
            return 0;
        }
        OptionalDouble bazaar = PriceService.getItemPrice(id);
        // A zero or negative item price counts as missing, so the NPC value is used instead.
        if (bazaar.isPresent() && bazaar.getAsDouble() > 0) {
            return bazaar.getAsDouble();
        }
        OptionalDouble npc = PriceService.npcPrice(id);
        return npc.isPresent() ? npc.getAsDouble() : 0;
    }

    /** NEU render item, falling back to the item index icon, special effect items and then a labelled paper. */
    public static ItemStack stack(String itemId, String name) {
        ItemStack stack = NeuItemStacks.getItemStack(itemId);
        if (stack == null || stack.isEmpty()) {
            stack = SkyblockItemIndex.icon(itemId);
        }
        if (stack == null || stack.isEmpty()) {
            stack = SpecialEffectItems.getItemStack(itemId);
        }
        if (stack == null || stack.isEmpty()) {
            // The last fallback, so a non-null stack is always returned, labelled with the shown
            // name.
            stack = new ItemStack(Items.PAPER);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }
        return stack;
    }

    /** The first colour found on the component or, depth first, on its siblings. */
    public static int colorOf(Component comp, int fallback) {
        TextColor own = comp.getStyle().getColor();
        if (own != null) {
            return own.getValue();
        }
        for (Component sib : comp.getSiblings()) {
            // -1 means no colour here. TextColor values are non-negative RGB, so a real colour
            // can't clash with it.
            int c = colorOf(sib, -1);
            if (c != -1) {
                return c;
            }
        }
        return fallback;
    }

    /** Last colour code in a legacy-coded string such as a tier sign. */
    public static int legacyColor(String s, int fallback) {
        int color = fallback;
        // Stops one short of the end, so a trailing '§' is ignored. Later codes win, and format
        // codes with no colour (bold etc.) are skipped.
        for (int i = 0; i + 1 < s.length(); i++) {
            if (s.charAt(i) == '§') {
                var fmt = ChatFormatting.getByCode(s.charAt(i + 1));
                TextColor c = fmt == null ? null : TextColor.fromLegacyFormat(fmt);
                if (c != null) {
                    color = c.getValue();
                }
            }
        }
        return color;
    }
}
