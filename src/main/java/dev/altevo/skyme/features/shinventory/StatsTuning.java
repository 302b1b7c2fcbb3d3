/*
 * Reads the player's stat tunings from three places and stores them on the current profile: the
 * Thaumaturgy GUI's slot 51 lore, the item lore in the Stats Tuning GUI, and the loadout tooltip
 * in slot 36. Shared regexes turn each matching lore line into a Tuning, and every write goes
 * through setTunings, which marks storage dirty. onFullyOpened and onLoadoutUpdated are the
 * writers. onRenderItemTip and onBackgroundDrawn only read stored tunings or item lore to draw
 * tips and highlights. With no profile loaded, nothing is stored and no tuning tip is drawn.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Tracks the player's Thaumaturgy and Stats Tuning data. The tunings are read from the
 * Thaumaturgy and Stats Tuning GUIs and from the loadout tooltip, stored in
 * {@link ShInvStorage.ProfileData#tunings}, and drawn as item tips in those GUIs.
 */
public final class StatsTuning {
    /**
     * The optional prefix takes single digits only, so "(1/2) Accessory Bag Thaumaturgy" matches
     * but a two-digit page count would not.
     */
    private static final Pattern THAUMATURGY_GUI = Pattern.compile("(?:\\(\\d/\\d\\) )?Accessory Bag Thaumaturgy");
    private static final Pattern THAUMATURGY_START = Pattern.compile("§7Your tuning:");
    /**
     * Example: "§c+12X Strength" gives color "c", amount "12" and icon "X". The greedy amount
     * group backtracks one character so that the character before the space becomes the icon.
     */
    private static final Pattern THAUMATURGY_DATA = Pattern.compile("§(?<color>.)\\+(?<amount>[^ ]+)(?<icon>.) (?<name>.+)");
    private static final Pattern STATS_TUNING_GUI = Pattern.compile("Stats Tuning");
    /**
     * This format has no name group, so readTuning fills in "<missing>"; loadTuningsFromTuning
     * then replaces it with the item's name.
     */
    private static final Pattern STATS_TUNING_DATA = Pattern.compile("§7You have: .+ §7\\+ §(?<color>.)(?<amount>[^ ]+) (?<icon>.)");
    /**
     * Drops the leading glyph and space from a cleaned item name, so "X Strength" yields
     * "Strength".
     */
    private static final Pattern TUNING_NAME = Pattern.compile(". (?<name>.+)");
    private static final Pattern TUNING_HEADER = Pattern.compile("Your tuning:");
    private static final int LOADOUT_TUNINGS_SLOT = 36;

    private static ShInvConfig.StatsTuning config() {
        return ShInventory.config().statsTuning;
    }

    /**
     * Null both when no profile is loaded and when the profile has never stored a list.
     */
    private static @Nullable List<ShInvStorage.Tuning> tunings() {
        ShInvStorage.ProfileData profile = ShInvStorage.profile();
        return profile == null ? null : profile.tunings;
    }

    private static void setTunings(List<ShInvStorage.Tuning> tunings) {
        ShInvStorage.ProfileData profile = ShInvStorage.profile();
        if (profile == null) {
            return;
        }
        profile.tunings = tunings;
        ShInvStorage.markDirty();
    }

    static void onFullyOpened(MiscInventory.Inventory inventory) {
        if (THAUMATURGY_GUI.matcher(inventory.title).matches()) {
            loadThaumaturgyTunings(inventory.items());
        }
        if (STATS_TUNING_GUI.matcher(inventory.title).matches()) {
            loadTuningsFromTuning(inventory.items());
        }
    }

    /**
     * Each matching lore line of each item becomes one tuning. The stored list is replaced even
     * when nothing matched, leaving an empty list.
     */
    private static void loadTuningsFromTuning(Map<Integer, ItemStack> slots) {
        List<ShInvStorage.Tuning> loaded = new ArrayList<>();
        for (ItemStack item : slots.values()) {
            if (item.isEmpty()) {
                continue;
            }
            String name = MiscItems.cleanName(item);
            for (String line : MiscItems.lore(item)) {
                ShInvStorage.Tuning tuning = readTuning(STATS_TUNING_DATA, line);
                if (tuning == null) {
                    continue;
                }
                // A matching line on an item whose name lacks the "<glyph> <name>" shape aborts
                // the whole load, so the previously stored tunings stay untouched.
                Matcher nameMatcher = TUNING_NAME.matcher(name);
                if (!nameMatcher.matches()) {
                    return;
                }
                tuning.name = nameMatcher.group("name");
                loaded.add(tuning);
            }
        }
        setTunings(loaded);
    }

    // Only fills in the tunings when none are stored yet.
    private static void loadThaumaturgyTunings(Map<Integer, ItemStack> slots) {
        ShInvStorage.ProfileData profile = ShInvStorage.profile();
        if (profile == null) {
            return;
        }
        // Because of this guard, the Thaumaturgy GUI never overwrites tunings that the Stats
        // Tuning GUI or a loadout has already saved.
        if (profile.tunings != null && !profile.tunings.isEmpty()) return;

        ItemStack thaumaturgy = slots.get(51);
        if (thaumaturgy == null) {
            return;
        }
        // Collects only the lines between the "Your tuning:" header and the first empty line after
        // it; lines that fail to parse inside that block are skipped.
        boolean inTuning = false;
        List<ShInvStorage.Tuning> loaded = new ArrayList<>();
        for (String line : MiscItems.lore(thaumaturgy)) {
            if (THAUMATURGY_START.matcher(line).matches()) {
                inTuning = true;
            } else if (inTuning) {
                if (line.isEmpty()) {
                    break;
                }
                ShInvStorage.Tuning tuning = readTuning(THAUMATURGY_DATA, line);
                if (tuning != null) {
                    loaded.add(tuning);
                }
            }
        }
        setTunings(loaded);
    }

    /** Captures the tuning set from the equipped loadout tooltip. */
    static void onLoadoutUpdated(Map<Integer, ItemStack> slots) {
        ItemStack loadout = slots.get(LOADOUT_TUNINGS_SLOT);
        if (loadout == null) {
            return;
        }
        List<Component> tip = MiscItems.loreComponents(loadout);
        int headerIndex = -1;
        for (int i = 0; i < tip.size(); i++) {
            // Uses find on the plain string, so the header is recognised whatever formatting codes
            // surround it.
            if (TUNING_HEADER.matcher(tip.get(i).getString()).find()) {
                headerIndex = i;
                break;
            }
        }
        if (headerIndex == -1) {
            return; // Not a tuning loadout
        }
        List<ShInvStorage.Tuning> loaded = new ArrayList<>();
        boolean found = false;
        // found becomes true for any non-empty line after the header, even one that fails both
        // patterns, so a block of unparseable lines still overwrites the stored tunings with an
        // empty list.
        for (int i = headerIndex + 1; i < tip.size(); i++) {
            if (tip.get(i).getString().isEmpty()) {
                break;
            }
            found = true;
            // The lines are re-rendered with their formatting codes because both data patterns
            // require the "§" color prefix.
            String line = MiscText.formatted(tip.get(i), true, false);
            ShInvStorage.Tuning tuning = readTuning(THAUMATURGY_DATA, line);
            if (tuning == null) {
                tuning = readTuning(STATS_TUNING_DATA, line);
            }
            if (tuning != null) {
                loaded.add(tuning);
            }
        }
        if (found) {
            setTunings(loaded); // Rewrite tunings only if something was found
        }
    }

    private static ShInvStorage.@Nullable Tuning readTuning(Pattern pattern, String line) {
        Matcher m = pattern.matcher(line);
        if (!m.matches()) {
            return null;
        }
        // The pattern source is checked because Matcher.group throws IllegalArgumentException for
        // a group name the pattern lacks, which is the case for STATS_TUNING_DATA.
        String name = m.pattern().pattern().contains("(?<name>") ? m.group("name") : "<missing>";
        return new ShInvStorage.Tuning(m.group("amount"), "§" + m.group("color"),
            name == null ? "<missing>" : name, m.group("icon"));
    }

    static void onRenderItemTip(GuiGraphicsExtractor ctx, Slot slot, ItemStack stack) {
        String name = ShInvUtil.openInventoryName();
        // templateStats returns true only when it actually drew a tip; otherwise control falls
        // through to the Thaumaturgy check.
        if (config().templateStats && name.equals("Stats Tuning")
            && templateStats(ctx, slot, stack)) {
            return;
        }
        if (config().selectedStats && THAUMATURGY_GUI.matcher(name).matches()) {
            renderTunings(ctx, slot, stack);
        }
    }

    private static boolean templateStats(GuiGraphicsExtractor ctx, Slot slot, ItemStack stack) {
        if (!stack.getHoverName().getString().equals("Load")) {
            return false;
        }
        // Gathers the lines between "§7You are loading:" and the next empty line, for example
        // "§cStrength: 10" becomes "§cStrength", and joins them with " + ".
        boolean in = false;
        List<String> stats = new ArrayList<>();
        for (String line : MiscItems.lore(stack)) {
            if (line.equals("§7You are loading:")) {
                in = true;
            } else if (in) {
                if (line.isEmpty()) {
                    in = false;
                } else {
                    // A line without a colon is kept whole, because split then returns the entire
                    // string as its first element.
                    stats.add(line.split(":")[0]);
                }
            }
        }
        if (stats.isEmpty()) {
            return false;
        }
        ShInventory.drawItemTip(ctx, slot, String.join(" + ", stats), 20, -5, false);
        return true;
    }

    private static boolean renderTunings(GuiGraphicsExtractor ctx, Slot slot, ItemStack stack) {
        if (!stack.getHoverName().getString().equals("Stats Tuning")) {
            return false;
        }
        List<ShInvStorage.Tuning> tunings = tunings();
        if (tunings == null) {
            return false;
        }
        List<String> rendered = new ArrayList<>();
        for (ShInvStorage.Tuning tuning : tunings) {
            // Each entry is color, value and icon run together, for example "§c" + "12" + "X"
            // gives "§c12X".
            rendered.add(tuning.color + tuning.value + tuning.icon);
        }
        ShInventory.drawItemTip(ctx, slot, commaSeparatedList(rendered, "§7"), 3, -5, false);
        return true;
    }

    /**
     * Joins values into a readable list, putting {@code separator} before each joining word: a single
     * value is returned as-is, two are joined with {@code " and "} and no comma, and three or more
     * get an Oxford comma.
     */
    static String commaSeparatedList(List<String> values, String separator) {
        // Example with separator "§7": ["a","b"] gives "a§7 and b", and ["a","b","c"] gives "a§7,
        // b§7, and c". An empty list gives an empty string.
        if (values.isEmpty()) {
            return "";
        }
        if (values.size() == 1) {
            return values.getFirst();
        }
        if (values.size() == 2) {
            return values.get(0) + separator + " and " + values.get(1);
        }
        int last = values.size() - 1;
        return String.join(separator + ", ", values.subList(0, last))
            + separator + ", and " + values.get(last);
    }

    static void onBackgroundDrawn(GuiGraphicsExtractor ctx, AbstractContainerScreen<?> screen) {
        if (!config().selectedTemplate || !ShInvUtil.openInventoryName().equals("Stats Tuning")) {
            return;
        }

        if (!(screen.getMenu() instanceof ChestMenu chest)) {
            return;
        }

        // Only the chest's own slots, not the player inventory below it.
        int limit = chest.getRowCount() * 9;
        // The loop relies on the chest's own slots coming first in the slot list, so for 6 rows it
        // stops at the first slot whose index is 54 or higher.
        for (Slot slot : chest.slots) {
            if (slot.index >= limit) {
                break;
            }
            // Every chest slot whose lore contains this exact line is highlighted in opaque green
            // (ARGB 0xFF55FF55).
            if (MiscItems.lore(slot.getItem()).contains("§aCurrently selected!")) {
                ShInvUtil.highlight(ctx, slot, 0xFF55FF55);
            }
        }
    }

    private StatsTuning() {
    }
}
