/*
 * Draws one Heart of the Mountain preset as a clickable perk grid and answers input and search for
 * it. `render` needs both the viewed preset and `HotmLayout.get()`; without them it shows a notice
 * instead. It records where the preset squares were drawn, so `mouseClicked` can only hit-test
 * after one full render. `mouseClicked` and `keyPressed` change `viewed`, and the next `render`
 * and `texts` call then read that slot of `data.presets`. Side-card contents are built once per
 * slot and kept until the layout object changes, while hover tooltips are rebuilt each frame.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvLevels;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The HOTM perk tree of one preset: a row of preset selectors on top, the tier column on the
 * left, the perks at their {@link HotmLayout} positions, and a side card with the preset's
 * totals when there is room for it.
 */
final class HotmTreeView {

    /** Fill behind every tree cell. */
    private static final int WELL = 0xFF181C23;
    /** One square control edge for the preset row and everything in it. */
    private static final int PILL = 13;

    /**
     * Cache of display stacks keyed by item code, shared by every instance and guarded by
     * synchronizing on the map itself, so each code gets one `ItemStack`.
     */
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();

    private final MiningData data;
    /**
     * Slot number (1 to 5) of the preset on screen, starting at the one in use; `data.presets` and
     * `pillX` are indexed by it directly, so index 0 is unused.
     */
    private int viewed;
    /**
     * Left edge of each preset square from the last full render, indexed by slot 1 to 5.
     */
    private final int[] pillX = new int[6];
    /**
     * Top of the preset row from the last full render; the sentinel means no row has been drawn
     * yet, so clicks are ignored.
     */
    private int pillY = Integer.MIN_VALUE;

    /**
     * Side cards keyed by slot number; a card is built the first time its slot is shown with this
     * layout and is then reused.
     */
    private final Map<Integer, MiningCards.Card> sideCards = new HashMap<>();
    /**
     * Layout the cached side cards were built against, compared by reference to detect a new
     * layout.
     */
    private @Nullable HotmLayout sideLayout;
    private final MiningScroll sideScroll = new MiningScroll();

    HotmTreeView(MiningData data) {
        this.data = data;
        this.viewed = data.selectedSlot;
    }

    void render(GuiGraphicsExtractor g, int mouseX, int mouseY,
                int x, int y, int w, int h) {
        Font font = PvKit.font();
        // Assumes `viewed` is always a valid slot; the constructor and the input handlers only
        // ever set it to a slot number from 1 to 5.
        MiningData.Preset preset = data.presets[viewed];
        HotmLayout layout = HotmLayout.get();
        if (preset == null) {
            MiningTab.notice(g,
                    data.source == MiningData.Source.NONE ? "This player hasn't unlocked the Heart of the Mountain yet"
                    : "No data for this preset", x, y, w, h);
            return;
        }
        if (layout == null) {
            MiningTab.notice(g,
                    NeuRepoManager.isLoaded()
                    ? "The NEU item repository has no Heart of the Mountain layout, so the perk tree can't be drawn"
                    : "The perk tree needs the NEU item repository, which is still loading", x, y, w, h);
            return;
        }
        // Recorded only once both checks have passed, so the notice screens never make the preset
        // row clickable.
        this.pillY = y;

        // Preset selector row: one square per preset slot.
        PvKit.label(g, "Preset", x, y + 3, false);
        // Squares start after the label's width plus a 5 pixel gap.
        int sx = x + font.width("PRESET") + 5;
        // Only one tooltip is shown per frame; later hover checks overwrite it, so perks beat tier
        // cells and tier cells beat the preset row.
        List<Component> tip = null;
        for (int s = 1; s <= 5; s++) {
            boolean viewable = viewable(s);
            MiningData.Preset p = viewable ? data.presets[s] : null;
            pillX[s] = sx;
            // Hover highlight only appears on viewable squares, but the tooltip check further down
            // also runs for empty ones, so they still explain themselves.
            boolean hovered = viewable && PvKit.hovered(mouseX, mouseY, sx, y, PILL, PILL);
            SkyMeUi.control(g, sx, y, PILL, PILL, hovered || s == viewed, viewable);
            // A short accent bar along the bottom edge marks the slot being viewed, apart from the
            // green number that marks the slot in use.
            if (s == viewed) g.fill(sx + 2, y + PILL - 3, sx + PILL - 2, y + PILL - 2, SkyMeUi.ACCENT);
            String num = String.valueOf(s);
            int numColor = !viewable ? SkyMeUi.TEXT_MUTED
                    : s == data.selectedSlot ? SkyMeUi.GOOD : SkyMeUi.TEXT;
            // The extra pixel nudges the digit right so it sits centred in the 13 pixel square.
            g.text(font, num, sx + (PILL - font.width(num)) / 2 + 1, y + 3, numColor, false);
            if (PvKit.hovered(mouseX, mouseY, sx, y, PILL, PILL)) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal("Preset " + s + (p == null || p.name().isBlank() ? "" : " \u2013 "))
                        .withStyle(ChatFormatting.WHITE)
                        .append(p == null || p.name().isBlank() ? Component.empty() : MiningCards.legacy(p.name())));
                lines.add(!viewable ? MiningCards.gray("Empty")
                        : s == data.selectedSlot ? Component.literal("In use").withStyle(ChatFormatting.GREEN)
                        : MiningCards.gray("Saved, not in use"));
                if (viewable) lines.add(MiningCards.dark("Click or Up / Down to view"));
                tip = lines;
            }
            sx += PILL + 2;
        }
        {
            String name = preset.name().isBlank() ? (viewed == data.selectedSlot ? "In use" : "Not in use") : preset.name();
            int nameW = x + w - sx - 4;
            // Skipped when fewer than 21 pixels remain, where fitting would leave only an
            // ellipsis.
            if (nameW > 20) {
                g.text(font, PvKit.fit(MiningCards.legacy(name).getString(), nameW),
                        sx + 4, y + 3, viewed == data.selectedSlot ? SkyMeUi.GOOD : SkyMeUi.TEXT_MUTED, false);
            }
        }

        // The grid: ten tier rows, so the cell size is whatever the panel gives it.
        int gridTop = y + PILL + 4;
        int gridH = h - PILL - 4;
        // The cell must fit ten rows vertically and eight columns in three fifths of the width,
        // then is clamped to 10..19. For example w=300, h=200 gives gridH 183, so 18 from height
        // and (180-2)/8=22 from width; the smaller, 18, is used.
        int cell = Math.min(gridH / 10, (w * 3 / 5 - 2) / 8);
        cell = Math.max(10, Math.min(cell, 19));
        int treeX = x;
        int nameX = treeX + cell + 2;

        int core = preset.core();
        for (int tier = 1; tier <= 10; tier++) {
            // Tier 10 is drawn in the top row and tier 1 in the bottom row.
            int cy = gridTop + (10 - tier) * cell;
            // Reached tiers are lime, the next tier yellow, and every tier above that red.
            String code = tier <= data.tier ? "LIME_STAINED_GLASS_PANE"
                    : tier == data.tier + 1 ? "YELLOW_STAINED_GLASS_PANE" : "RED_STAINED_GLASS_PANE";
            drawCell(g, item(code), treeX, cy, cell, null, 0x00000000);
            if (PvKit.hovered(mouseX, mouseY, treeX, cy, cell, cell)) tip = tierTooltip(tier);
        }

        // Perks at their layout positions.
        for (HotmLayout.Perk perk : layout.perks()) {
            int cx = nameX + perk.x() * cell;
            int cy = gridTop + perk.y() * cell;
            // Clamped so a stored level above the layout's maximum still picks a valid icon and
            // label.
            int level = Math.min(preset.level(perk.id()), perk.maxLevel());
            boolean disabled = preset.disabled().contains(perk.id());
            boolean selectedAbility = perk.ability() && perk.id().equals(preset.ability()) && level > 0;
            // The Core always uses its own block. A perk that is toggled off but has levels shows
            // redstone, and every other perk uses the layout's icon for its level.
            String code = perk.core() ? "REDSTONE_BLOCK"
                    : disabled && level > 0 ? "REDSTONE" : layout.item(perk, level);
            // Multi-level perks show their level, the Core shows its level once unlocked,
            // single-level perks show nothing.
            String label = level > 1 || (perk.core() && level > 0) ? String.valueOf(level) : null;
            // A transparent outline colour means no outline; only the chosen pickaxe ability gets
            // the accent border.
            drawCell(g, item(code), cx, cy, cell, label, selectedAbility ? SkyMeUi.ACCENT : 0x00000000);
            if (PvKit.hovered(mouseX, mouseY, cx, cy, cell, cell)) {
                g.outline(cx, cy, cell - 1, cell - 1, SkyMeUi.ACCENT_WARM);
                tip = perkTooltip(layout, perk, preset, level, disabled, selectedAbility, core);
            }
        }

        // Side card with this preset's totals, when there is room for it.
        int rightX = nameX + 7 * cell + 6;
        int rightW = x + w - rightX;
        // Below 90 pixels the side card is left out entirely, and its cached card stays in the
        // map.
        if (rightW >= 90) {
            if (sideLayout != layout) {
                sideCards.clear();
                sideLayout = layout;
            }
            // Keyed by slot, so a card already built reflects the preset as it was at that time,
            // not any later change.
            MiningCards.Card card = sideCards.computeIfAbsent(viewed, s -> sideCard(layout, preset));
            MiningCards.render(g, List.of(card), List.of(), sideScroll,
                    rightX, gridTop, rightW, (y + h) - gridTop, mouseX, mouseY);
        }

        if (tip != null) PvKit.tooltip(g, tip, mouseX, mouseY);
    }

    /** A rounded cell holding an item, with an optional outline and corner label. */
    private static void drawCell(GuiGraphicsExtractor g, ItemStack stack,
                                 int x, int y, int cell, @Nullable String label, int outline) {
        SkyMeUi.roundedFill(g, x, y, cell - 1, cell - 1, WELL);
        if (outline != 0) g.outline(x, y, cell - 1, cell - 1, outline);
        int icon = Math.min(16, cell - 3);
        int ioff = (cell - 1 - icon) / 2;
        PvKit.icon(g, stack, x + ioff, y + ioff, icon);
        if (label != null && cell >= 16) {
            Font f = PvKit.font();
            g.text(f, label, x + cell - f.width(label), y + cell - 8, 0xFFFFFFFF, true);
        }
    }

    // ------------------------------------------------------------------
    // Tooltips
    // ------------------------------------------------------------------

    private List<Component> tierTooltip(int tierNo) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Tier " + tierNo)
                .withStyle(tierNo <= data.tier ? ChatFormatting.GREEN
                        : tierNo == data.tier + 1 ? ChatFormatting.YELLOW : ChatFormatting.RED));
        // Sums the XP of tiers 1 through `tierNo`, giving the total needed to reach that tier,
        // which is what the progress and remainder lines compare `hotmXp` against.
        long cumulative = 0;
        for (int i = 0; i < tierNo; i++) cumulative += PvLevels.HOTM[i];
        if (tierNo <= data.tier) {
            lines.add(MiningCards.gray("Reached"));
        } else {
            lines.add(MiningCards.pair("HOTM XP ", PvKit.full(data.hotmXp) + " / " + PvKit.full(cumulative)));
            lines.add(MiningCards.pair("Still needed ", PvKit.full(cumulative - data.hotmXp)));
        }
        // `TIER_TOKENS` is zero-based, so tier 1 reads entry 0.
        lines.add(MiningCards.pair("Tokens ", "+" + MiningData.TIER_TOKENS[tierNo - 1]));
        return lines;
    }

    /**
     * The name turns red at level 0, yellow while in progress and green when maxed. The body is
     * the layout's lore, then one status block: locked (naming a tier requirement if the tier
     * isn't reached, else a token cost), maxed or unlocked, or in progress (next-level cost and
     * remaining powder per type). Ability and toggled-off flags follow the status.
     */
    private List<Component> perkTooltip(HotmLayout layout, HotmLayout.Perk perk, MiningData.Preset preset,
                                        int level, boolean disabled, boolean selectedAbility, int core) {
        List<Component> lines = new ArrayList<>();
        boolean maxed = level >= perk.maxLevel();
        ChatFormatting nameColor = level == 0 ? ChatFormatting.RED
                : maxed ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
        lines.add(Component.literal(perk.name()).withStyle(nameColor));
        // Single-level perks get no level line, because their state is shown by the status block.
        if (perk.maxLevel() > 1) {
            lines.add(MiningCards.legacy("\u00a77Level " + Math.max(level, 0) + "\u00a78/" + perk.maxLevel()));
        }

        // The perk's description lines from the layout.
        List<Component> lore = layout.lore(perk, level, core, data.tier);
        if (!lore.isEmpty()) {
            lines.add(Component.empty());
            lines.addAll(lore);
        }
        lines.add(Component.empty());

        // A locked perk whose tier is already reached only needs a token, so the tier requirement
        // is named only when the player's tier is below the perk's.
        if (level == 0) {
            lines.add(Component.literal("Locked").withStyle(ChatFormatting.RED));
            lines.add(perk.tier() > data.tier
                    ? MiningCards.gray("Needs HOTM Tier " + perk.tier())
                    : MiningCards.gray("Costs 1 Token of the Mountain"));
        } else if (maxed) {
            lines.add(Component.literal(perk.maxLevel() > 1 ? "MAXED" : "UNLOCKED")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        } else {
            // Non-positive costs are left out, so a perk with no next-level cost gets no cost
            // line.
            long next = layout.costToNext(perk, level);
            String pow = layout.powder(perk, level);
            if (next > 0) lines.add(layout.costLine(pow, next));
            long[] toMax = layout.toMax(perk, level);
            // Index 0 to 2 walks the three powder types in the order of `POWDER_CODES` and
            // `POWDER_NAMES`; only types still needed get a line.
            for (int p = 0; p < 3; p++) {
                if (toMax[p] > 0) {
                    lines.add(MiningCards.legacy("\u00a77To max: " + MiningData.POWDER_CODES[p]
                            + PvKit.compact(toMax[p]) + " " + MiningData.POWDER_NAMES[p] + " Powder"));
                }
            }
        }

        if (perk.ability() && level > 0) {
            lines.add(selectedAbility
                    ? Component.literal("SELECTED").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                    : MiningCards.gray("Not the selected ability"));
        }
        if (disabled && level > 0) {
            lines.add(Component.literal("Disabled (toggled off)").withStyle(ChatFormatting.RED));
        }
        return lines;
    }

    // ------------------------------------------------------------------
    // The side panel: what this preset has invested, and what maxing it takes
    // ------------------------------------------------------------------

    private MiningCards.Card sideCard(HotmLayout layout, MiningData.Preset preset) {
        String title = "Preset " + preset.slot();
        MiningCards.Card card = new MiningCards.Card(title, MiningIcons.vanilla(Items.REDSTONE_BLOCK))
                .right(preset.slot() == data.selectedSlot ? "in use" : "", 0xFF5BE38A);

        // Tokens come from the player's tier and this preset's Core level.
        int tokens = MiningData.tokens(data.tier, preset.core());
        int unlocked = 0;
        int maxed = 0;
        long[] toMax = new long[3];
        for (HotmLayout.Perk perk : layout.perks()) {
            // Unlike the grid, this level is not clamped to the perk's maximum.
            int level = preset.level(perk.id());
            if (level > 0) unlocked++;
            if (level >= perk.maxLevel()) maxed++;
            long[] costs = layout.toMax(perk, level);
            for (int p = 0; p < 3; p++) toMax[p] += costs[p];
        }

        int core = preset.core();
        card.add(MiningCards.stat(MiningIcons.vanilla(Items.REDSTONE_BLOCK), "Core", core + "/10",
                core >= 10 ? 0xFFFFC857 : 0xFFE6EAF0, List.of(
                        MiningCards.title("Core of the Mountain"),
                        MiningCards.pair("Level ", core + "/10"),
                        MiningCards.dark("Shared by every preset"))));
        // A negative `tokensSpent` marks the spent count as unknown, so the card shows only the
        // tokens earned and the tooltip says why.
        String spent = preset.tokensSpent() < 0 ? tokens + " earned" : preset.tokensSpent() + "/" + tokens;
        List<Component> tokenLore = new ArrayList<>(List.of(
                MiningCards.title("Tokens of the Mountain"),
                MiningCards.pair("Spent ", preset.tokensSpent() < 0 ? "unknown"
                        : String.valueOf(preset.tokensSpent())),
                MiningCards.pair("From tier and Core ", String.valueOf(tokens)),
                MiningCards.pair("Free ", preset.tokensSpent() < 0 ? "unknown"
                        : String.valueOf(Math.max(0, tokens - preset.tokensSpent())))));
        if (preset.tokensSpent() < 0) {
            tokenLore.add(MiningCards.gray("Hypixel didn't send how many of them this preset spent"));
        }
        card.add(MiningCards.stat(MiningIcons.vanilla(Items.EMERALD), "Tokens", spent, 0xFFE6EAF0, tokenLore));
        card.add(MiningCards.stat(MiningIcons.vanilla(Items.DIAMOND), "Perks",
                unlocked + " \u00b7 " + maxed + " max", 0xFFE6EAF0, List.of(
                        MiningCards.title("Perks"),
                        MiningCards.pair("Unlocked ", unlocked + "/" + layout.perks().size()),
                        MiningCards.pair("Maxed ", String.valueOf(maxed)),
                        MiningCards.pair("Toggled off ", String.valueOf(preset.disabled().size())))));
        // An ability id missing from the layout falls back to the capitalised raw id, and its
        // tooltip then has no lore.
        HotmLayout.Perk ability = preset.ability().isEmpty() ? null : layout.perk(preset.ability());
        String abilityName = preset.ability().isEmpty() ? "None"
                : ability != null ? ability.name()
                : MiningData.capitalise(preset.ability());
        card.add(MiningCards.stat(MiningIcons.vanilla(Items.EMERALD_BLOCK), "Ability", abilityName, 0xFFFFC857,
                ability == null ? List.of(MiningCards.title("Pickaxe Ability"), MiningCards.gray(abilityName))
                        : withTitle(abilityName, layout.lore(ability, 1, core, data.tier))));
        for (int p = 0; p < 3; p++) {
            MiningData.Powder powder = data.powder(preset, p);
            long core2max = 0;
            // Adds Core levels above the current one whose cost is paid in powder type `p`. For
            // example Core 8 checks levels 9 and 10, and entry 1 is never read.
            for (int t = core + 1; t <= 10; t++) {
                if (t >= 2 && MiningData.CORE_POWDER[t] == p) core2max += MiningData.CORE_COSTS[t];
            }
            long needed = toMax[p] + core2max;
            card.add(MiningCards.stat(MiningIcons.powder(p), MiningData.POWDER_NAMES[p],
                    PvKit.compact(powder.available()) + " left", MiningData.POWDER_COLORS[p], List.of(
                            Component.literal(MiningData.POWDER_NAMES[p] + " Powder")
                                    .withStyle(ChatFormatting.getByCode(MiningData.POWDER_CODES[p].charAt(1))),
                            MiningCards.pair("Available in this preset ", PvKit.full(powder.available())),
                            MiningCards.pair("Spent on its perks ", PvKit.full(powder.spent())),
                            MiningCards.pair("To max every perk ", PvKit.full(needed)))));
        }
        return card;
    }

    /**
     * Puts a heading above existing lore lines without changing the list passed in.
     */
    private static List<Component> withTitle(String title, List<Component> lines) {
        List<Component> out = new ArrayList<>();
        out.add(MiningCards.title(title));
        out.addAll(lines);
        return out;
    }

    private static ItemStack item(String code) {
        synchronized (ITEMS) {
            // Unknown codes fall back to coal, so a layout code outside this list still draws an
            // item.
            return ITEMS.computeIfAbsent(code, c -> new ItemStack(switch (c) {
                case "COAL_BLOCK" -> Items.COAL_BLOCK;
                case "EMERALD" -> Items.EMERALD;
                case "EMERALD_BLOCK" -> Items.EMERALD_BLOCK;
                case "DIAMOND" -> Items.DIAMOND;
                case "REDSTONE" -> Items.REDSTONE;
                case "REDSTONE_BLOCK" -> Items.REDSTONE_BLOCK;
                case "LIME_STAINED_GLASS_PANE" -> (Item) Items.STAINED_GLASS_PANE.lime();
                case "RED_STAINED_GLASS_PANE" -> (Item) Items.STAINED_GLASS_PANE.red();
                case "YELLOW_STAINED_GLASS_PANE" -> (Item) Items.STAINED_GLASS_PANE.yellow();
                default -> Items.COAL;
            }));
        }
    }

    // ------------------------------------------------------------------
    // Interaction
    // ------------------------------------------------------------------

    /** Clicking a viewable preset square views that preset. */
    boolean mouseClicked(double mouseX, double mouseY) {
        // Nothing is clickable until a render has placed the preset row.
        if (pillY == Integer.MIN_VALUE) return false;
        if (mouseY < pillY || mouseY >= pillY + PILL) return false;
        for (int s = 1; s <= 5; s++) {
            // Squares are tested against the positions from the last render, so a click matches
            // what was last drawn. Slots that can't be viewed ignore the click.
            if (mouseX >= pillX[s] && mouseX < pillX[s] + PILL && viewable(s)) {
                viewed = s;
                return true;
            }
        }
        return false;
    }

    /** Scrolling goes to the side panel. */
    boolean mouseScrolled(double mouseX, double mouseY, double deltaY) {
        // All wheel input goes to the side card's scroller, which decides whether it applies.
        return sideScroll.wheel(mouseX, mouseY, deltaY);
    }

    /**
     * Up moves to a lower slot and down to a higher one, wrapping around and skipping slots that
     * can't be viewed.
     */
    boolean keyPressed(int keyCode) {
        // 265 and 264 are the GLFW codes for the up and down arrow keys; any other key is not
        // consumed.
        if (keyCode != 265 && keyCode != 264) return false; // up / down
        int dir = keyCode == 265 ? -1 : 1;
        for (int step = 1; step <= 5; step++) {
            // Wraps slot numbers 1 to 5 through zero-based arithmetic with a non-negative modulo.
            // Going up from 1: ((0-1)%5+5)%5+1 gives 5. Step 5 lands back on `viewed`, so the key
            // is consumed if the current slot is still viewable.
            int s = ((viewed - 1 + dir * step) % 5 + 5) % 5 + 1;
            if (viewable(s)) {
                viewed = s;
                return true;
            }
        }
        return false;
    }

    /** Without skill tree data only preset 1 is viewable; otherwise empty slots and slots that are
     *  just preset 1 again (unless in use) are hidden. */
    private boolean viewable(int slot) {
        if (data.source != MiningData.Source.SKILL_TREE) return slot == 1;
        MiningData.Preset p = data.presets[slot];
        // Compares by reference, so a slot holding the same object as preset 1 counts as a
        // duplicate and is hidden unless it is the slot in use.
        return p != null && (slot == 1 || p != data.presets[1] || slot == data.selectedSlot);
    }

    // ------------------------------------------------------------------
    // Search haystack
    // ------------------------------------------------------------------

    List<String> texts() {
        List<String> out = new ArrayList<>();
        MiningData.Preset preset = data.presets[viewed];
        // An empty preset returns no text, so searching matches nothing here.
        if (preset == null) return out;
        out.add("Preset " + viewed + (viewed == data.selectedSlot ? " in use" : ""));
        HotmLayout layout = HotmLayout.get();
        for (Map.Entry<String, Integer> e : preset.levels().entrySet()) {
            HotmLayout.Perk perk = layout == null ? null : layout.perk(e.getKey());
            out.add(perk != null ? perk.name() + " " + e.getValue() + "/" + perk.maxLevel()
                    : e.getKey() + " " + e.getValue());
        }
        return out;
    }
}
