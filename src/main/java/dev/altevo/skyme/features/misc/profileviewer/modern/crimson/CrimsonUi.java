/*
 * Helpers shared by the Crimson pages. The JSON readers return null, 0.0, "", false or an empty
 * list instead of throwing when the root, key or value type does not fit. Icon lookups cache repo
 * stacks under a stamp that packs the repo and item-stack generations into one long, and the first
 * icon call after the stamp moves clears the cache. The remaining methods format names, roman
 * numerals, relative times and durations, build styled components, and draw clipped lines, centred
 * notices and card titles using PvKit's font.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Shared toolkit for the Crimson Isle pages: null-safe raw-JSON readers, the repo icon resolver,
 *  text builders and small drawing helpers. */
final class CrimsonUi {

    static final int CRIMSON = 0xFFFF7744;
    static final int MAGE = 0xFFC77DFF;
    static final int BARBARIAN = 0xFFFF6B5B;
    static final int GOOD = 0xFF5BE38A;
    static final int BAD = 0xFFFF5C6C;
    static final int WARN = 0xFFFFC857;
    static final int TILE = 0xFF181C23;
    static final int TILE_HOVER = 0xFF262C37;

    private static final Map<String, ItemStack> ICONS = new ConcurrentHashMap<>();
    /**
     * The stamp that the current ICONS entries were filled under, compared with repoStamp on every
     * icon call.
     */
    private static volatile long iconsStamp = -1L;

    private CrimsonUi() {
    }

    // ---- null-safe JSON readers ----

    static @Nullable JsonObject obj(@Nullable JsonObject root, String key) {
        return root != null && root.get(key) instanceof JsonObject o ? o : null;
    }

    /**
     * Objects, arrays and JSON null give 0.0; a string primitive is parsed by Gson, so "12" gives
     * 12.0, while "abc" throws and is caught as 0.0.
     */
    static double num(@Nullable JsonObject root, String key) {
        try {
            return root != null && root.get(key) instanceof JsonElement e && e.isJsonPrimitive()
                ? e.getAsDouble() : 0.0;
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Numbers and booleans come back as their text form, e.g. 5 gives "5"; non-primitives give "".
     */
    static String str(@Nullable JsonObject root, String key) {
        try {
            return root != null && root.get(key) instanceof JsonElement e && e.isJsonPrimitive()
                ? e.getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A boolean is read as is, a number is true when non-zero (1 true, 0 false), and a string is
     * true only for "true" in any case; everything else is false.
     */
    static boolean bool(@Nullable JsonObject root, String key) {
        try {
            if (root == null || !(root.get(key) instanceof JsonElement e) || !e.isJsonPrimitive()) {
                return false;
            }
            if (e.getAsJsonPrimitive().isBoolean()) {
                return e.getAsBoolean();
            }
            if (e.getAsJsonPrimitive().isNumber()) {
                return e.getAsDouble() != 0.0;
            }
            return "true".equalsIgnoreCase(e.getAsString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keeps array order but skips non-primitive and blank elements; a missing key or a non-array
     * value gives an empty list.
     */
    static List<String> strings(@Nullable JsonObject root, String key) {
        List<String> out = new ArrayList<>();
        if (root != null && root.get(key) instanceof JsonArray a) {
            for (JsonElement e : a) {
                if (e != null && e.isJsonPrimitive() && !e.getAsString().isBlank()) {
                    out.add(e.getAsString());
                }
            }
        }
        return out;
    }

    // ---- item icons ----

    /** Repo stack for a NEU id, with a vanilla fallback. Cached per repo generation. */
    static ItemStack icon(String neuId, Item fallback) {
        // The cache is checked against the stamp before the lookup, so an entry from an older repo
        // generation is never returned.
        long stamp = repoStamp();
        if (stamp != iconsStamp) {
            // A repo update can change the stacks behind the neu ids — drop the cache.
            ICONS.clear();
            iconsStamp = stamp;
        }
        ItemStack hit = ICONS.get(neuId);
        if (hit != null) {
            return hit;
        }
        // Only non-empty repo stacks are cached. The fallback is built fresh on each call, so an
        // id that appears in a later repo load is picked up without waiting for a stamp change.
        ItemStack stack = NeuItemStacks.getItemStack(neuId);
        if (stack != null && !stack.isEmpty()) {
            ICONS.put(neuId, stack);
            return stack;
        }
        return new ItemStack(fallback);
    }

    /** Changes whenever the repo or its item stacks regenerate. */
    static long repoStamp() {
        // The repo generation fills the high 32 bits; the item-stack generation is masked to the
        // low 32, so a negative int cannot sign-extend over the high half.
        return ((long) NeuRepoManager.generation() << 32) | (NeuItemStacks.generation() & 0xFFFFFFFFL);
    }

    /** Formatting-stripped item name from the repo, prettified when absent. */
    static String itemName(String neuId) {
        // Each "§" and the character after it are removed. A missing item, null or blank name, or
        // any exception falls back to pretty(neuId).
        try {
            NEUItem item = NeuRepoManager.getItemByNeuId(neuId);
            if (item != null && item.getDisplayName() != null) {
                String clean = item.getDisplayName().replaceAll("§.", "").trim();
                if (!clean.isEmpty()) {
                    return clean;
                }
            }
        } catch (Exception ignored) {
        }
        return pretty(neuId);
    }

    /**
     * Example: "MAGE_EMISSARY_NPC" gives "Mage Emissary Npc". Hyphens count as underscores, empty
     * parts from doubled separators are skipped, and null or blank input gives "".
     */
    static String pretty(String id) {
        if (id == null || id.isBlank()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : id.replace('-', '_').toLowerCase(java.util.Locale.ROOT).split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * 0 gives "", 1 to 10 give numerals, and anything outside that range is printed as a decimal,
     * e.g. 11 gives "11".
     */
    static String roman(int tier) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        return tier >= 0 && tier < r.length ? r[tier] : String.valueOf(tier);
    }

    /**
     * Future times clamp to 0 and read "just now". Each unit is floored, e.g. 5400s gives "1h
     * ago". Years use 365 days with one decimal, so 400 days gives 34,560,000 / 31,536,000 ≈
     * 1.096, printed as "1.1y ago".
     */
    static String ago(long epochMs) {
        long s = Math.max(0L, (System.currentTimeMillis() - epochMs) / 1000L);
        if (s < 60L) {
            return "just now";
        }
        if (s < 3600L) {
            return (s / 60L) + "m ago";
        }
        if (s < 86400L) {
            return (s / 3600L) + "h ago";
        }
        if (s < 86400L * 365L) {
            return (s / 86400L) + "d ago";
        }
        return String.format(java.util.Locale.US, "%.1fy ago", s / (86400.0 * 365.0));
    }

    /**
     * Under a minute gives one decimal, e.g. 42,300 ms gives "42.3s". Otherwise the seconds are
     * zero-padded to four characters, so 125,400 ms gives 2 minutes and 5.4 s, printed as
     * "2:05.4".
     */
    static String seconds(long ms) {
        if (ms < 60_000L) {
            return String.format(java.util.Locale.US, "%.1fs", ms / 1000.0);
        }
        return String.format(java.util.Locale.US, "%d:%04.1f", ms / 60_000L, (ms % 60_000L) / 1000.0);
    }

    // ---- component builders ----

    static MutableComponent title(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color);
    }

    static MutableComponent pair(String label, String value) {
        return pair(label, value, ChatFormatting.WHITE);
    }

    /**
     * The label is gray with a trailing space, and the value follows in the given colour; the
     * two-argument form uses white.
     */
    static MutableComponent pair(String label, String value, ChatFormatting valueColor) {
        return Component.literal(label + " ").withStyle(ChatFormatting.GRAY)
            .append(Component.literal(value).withStyle(valueColor));
    }

    static MutableComponent note(String text) {
        return Component.literal(text).withStyle(ChatFormatting.DARK_GRAY);
    }

    /** A line clipped to the width with an ellipsis in the line's style — for tiles and cells. */
    static FormattedCharSequence fit(Component line, int width) {
        // The ellipsis width is reserved before cutting. If the width is smaller than the
        // ellipsis, the cut is 0 and only the ellipsis remains. The ellipsis takes only the line's
        // top-level style.
        Font font = PvKit.font();
        if (font.width(line) <= width) {
            return line.getVisualOrderText();
        }
        FormattedText chopped = font.substrByWidth(line, Math.max(0, width - font.width("…")));
        return Language.getInstance().getVisualOrder(FormattedText.composite(
            chopped, Component.literal("…").withStyle(line.getStyle())));
    }

    /** A centred, wrapped message on a card. */
    static void notice(GuiGraphicsExtractor gui, String text, int x, int y, int w, int h) {
        // Text wraps at w - 16 but never narrower than 20. Lines are spaced 10px apart, the block
        // is centred vertically, and each line is centred horizontally in a fixed gray with the
        // shadow flag set.
        Font font = PvKit.font();
        PvKit.card(gui, x, y, w, h);
        List<FormattedCharSequence> lines = font.split(
            Component.literal(text), Math.max(20, w - 16));
        int ty = y + (h - lines.size() * 10) / 2;
        for (FormattedCharSequence line : lines) {
            gui.text(font, line, x + (w - font.width(line)) / 2, ty, 0xFFA3ACB9, true);
            ty += 10;
        }
    }

    static void cardTitle(GuiGraphicsExtractor gui, String text, int x, int y, int color) {
        // A 3x3 colour square sits 2px below y, and the label starts 6px to the right of it.
        gui.fill(x, y + 2, x + 3, y + 5, color);
        PvKit.label(gui, text, x + 6, y, true);
    }

}
