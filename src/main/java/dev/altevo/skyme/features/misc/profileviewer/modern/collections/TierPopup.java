/*
 * Draws a popup for one collection entry: a header with its icon, a close button, tier text and
 * totals, a scrollable tier list on the left, and the selected tier's rewards on the right, with
 * an optional crafting grid below them. render passes work to tiers, rewards and recipe, and each
 * of these writes the layout it used (close button, row origins, widths) into fields that
 * mouseClicked reads later. Hit testing therefore matches whatever the last frame drew. Tooltips
 * are returned, not drawn. The close button wins over the tier list, and the tier list wins over
 * the rewards. Every tier change goes through selectTier.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.collections;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Tier selector: a tier list on the left and the selected tier's rewards on the
 * right. Every reward carries a small icon, and the recipe of items that can be
 * crafted is shown in a 3x3 grid below the list (mirroring the vanilla
 * crafting-table layout).
 */
final class TierPopup {

    /**
     * Layout constants in pixels. ROW is the row pitch of both lists and is also given to both
     * scrollers. Grid cells are CELL apart but filled CELL - 1 wide, which leaves a 1px gap.
     */
    private static final int HEADER = 26;
    private static final int ROW = 12;
    private static final int CELL = 18;
    private static final int WELL = 0xFF181C23;
    private static final int XP = 0xFF55FFFF;
    private static final int STAT = 0xFF55FF55;
    private static final int MINION = 0xFF5599FF;

    final CollectionsData.Entry entry;
    private final ItemStack icon;

    /**
     * 1-based tier number, kept within 1..max(1, maxTier) by the constructor and by selectTier.
     */
    private int selectedTier;
    /**
     * Index into shown, or -1 for none. It is only set to a reward that has a recipe, either by
     * the auto-pick in rewards or by a click.
     */
    private int selectedReward = -1;

    private final CollScroll tierScroll = new CollScroll(ROW);
    private final CollScroll rewardScroll = new CollScroll(ROW);

    /**
     * Geometry written during render and read by mouseClicked. It stays zero until the first
     * frame.
     */
    private int closeX;
    private int closeY;
    private int tiersX;
    private int tiersY;
    private int tiersWidth;
    private int tiersTop;
    private int rewardsX;
    private int rewardsWidth;
    private int rewardsTop;

    /**
     * The reward list of the last rendered frame, kept so that clicks can map a row index back to
     * a reward.
     */
    private List<CollectionRewards.Reward> shown = List.of();

    TierPopup(CollectionsData.Entry entry, ItemStack icon) {
        this.entry = entry;
        this.icon = icon;
        // Open on the next tier to chase.
        selectedTier = Math.clamp(entry.tier + 1, 1, Math.max(1, entry.maxTier()));
    }

    int selectedTier() {
        return selectedTier;
    }

    /* --------------------------------------------------------------- render */

    /**
     * Renders the popup and returns the tooltip of whatever is hovered, so the
     * caller can draw it last.
     */
    @Nullable List<Component> render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // Runs every frame, before any reward or recipe lookup below.
        CollectionRewards.prepare();
        Font f = PvKit.font();
        @Nullable List<Component> tip = null;

        PvKit.card(g, x, y, w, h);
        g.outline(x, y, w, h, SkyMeUi.ACCENT);

        // Header.
        PvKit.iconWell(g, icon, x + 4, y + 4, 16);
        // An 11x11 button with a 4px inset from the top-right corner. It is stored so that
        // mouseClicked can test the same box.
        closeX = x + w - 15;
        closeY = y + 4;
        boolean closeHover = PvKit.hovered(mx, my, closeX, closeY, 11, 11);
        SkyMeUi.roundedFill(g, closeX, closeY, 11, 11, closeHover ? 0xFF3A2228 : WELL);
        g.text(f, "\u2715", closeX + 3, closeY + 2, closeHover ? SkyMeUi.BAD : 0xFFA3ACB9, false);
        if (closeHover) {
            tip = List.of(Component.literal("Close").withStyle(ChatFormatting.WHITE),
                    Component.literal("Esc").withStyle(ChatFormatting.DARK_GRAY));
        }

        // For example, tier 5 of 9 reads "Tier V / IX". roman gives "0" for tier 0.
        String tierText = entry.maxTier() == 0 ? "No tiers" : "Tier " + roman(entry.tier) + " / " + roman(entry.maxTier());
        // The name gets the room left between x + 28 and the right-aligned tier text, minus a
        // small gap.
        PvKit.text(g, PvKit.fit(entry.name, closeX - x - 34 - f.width(tierText) - 6), x + 28, y + 4, 0xFFE6EAF0);
        PvKit.textRight(g, tierText, closeX - 4, y + 4, entry.maxed() ? PvKit.maxedColor() : 0xFFFFC857);

        String sub = entry.boss ? "Completions " + PvKit.full(entry.total)
                : "Collected " + PvKit.full(entry.total);
        // The personal amount is added only for non-boss entries that have more than one share.
        if (!entry.boss && entry.shares.size() > 1) {
            sub += " \u00b7 You " + PvKit.full(entry.personal);
        }
        g.text(f, PvKit.fit(sub, w - 34), x + 28, y + 15, 0xFFA3ACB9, false);

        // Body: tiers on the left, rewards on the right.
        int top = y + HEADER + 2;
        // The body starts 2px below the header and stops 4px above the bottom edge.
        int bodyH = h - HEADER - 6;
        // The tier column is 34% of the width, kept between 84 and 120. w = 300 gives 102, and w =
        // 200 gives 68, raised to 84. The reward column subtracts three 4px gaps.
        int tiersW = Math.clamp(w * 34 / 100, 84, 120);
        @Nullable List<Component> tTip = tiers(g, mx, my, x + 4, top, tiersW, bodyH);
        @Nullable List<Component> rTip = rewards(g, mx, my, x + 4 + tiersW + 4, top, w - tiersW - 12, bodyH);
        // Tooltip precedence: close button, then tier list, then rewards.
        if (tip == null) tip = tTip;
        if (tip == null) tip = rTip;
        return tip;
    }

    private @Nullable List<Component> tiers(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        Font f = PvKit.font();
        @Nullable List<Component> tip = null;
        SkyMeUi.roundedFill(g, x, y, w, h, WELL);
        PvKit.label(g, "Tiers", x + 4, y + 3, true);

        // Rows start below the 13px "Tiers" label and stop 2px above the bottom of the well.
        int rowsY = y + 13;
        int rowsH = h - 15;
        tiersX = x + 2;
        tiersY = rowsY;
        // The content height is one ROW per tier. The returned scroll offset shifts every row up
        // by that amount.
        int scrollH = tierScroll.update(tiersX, rowsY, w - 4, rowsH, entry.maxTier() * ROW);
        tiersTop = rowsY - scrollH;
        // 5px is taken away for the scrollbar only when the list can scroll. The same width limits
        // hover and clicks.
        tiersWidth = w - 4 - (tierScroll.scrollable() ? 5 : 0);

        g.enableScissor(x + 1, rowsY, x + w - 1, rowsY + rowsH);
        for (int t = 1; t <= entry.maxTier(); t++) {
            int ry = tiersTop + (t - 1) * ROW;
            // Rows entirely outside the viewport are skipped. The scissor clips rows that are only
            // partly visible.
            if (ry + ROW < rowsY || ry > rowsY + rowsH) continue;
            boolean selected = t == selectedTier;
            // Hover is also gated by the viewport, so rows scrolled under the clip don't react.
            boolean hovered = tierScroll.inView(mx, my) && PvKit.hovered(mx, my, tiersX, ry, tiersWidth, ROW);
            if (selected || hovered) {
                SkyMeUi.roundedFill(g, tiersX, ry, tiersWidth, ROW - 1, selected ? 0xFF2C3440 : 0xFF232A33);
            }
            if (selected) g.fill(tiersX, ry + 2, tiersX + 1, ry + ROW - 3, SkyMeUi.ACCENT);

            long req = entry.tiers[t - 1];
            boolean reached = t <= entry.tier;
            boolean chasing = t == entry.tier + 1;
            // Reached tiers are green with a check. The next tier to chase is gold with an arrow.
            // Later tiers are grey with a dot.
            int mark = reached ? SkyMeUi.GOOD : chasing ? 0xFFFFC857 : 0xFFA3ACB9;
            g.text(f, reached ? "\u2714" : chasing ? "\u25B8" : "\u00B7", tiersX + 3, ry + 2, mark, false);
            g.text(f, roman(t), tiersX + 12, ry + 2, reached || selected ? 0xFFE6EAF0 : 0xFFA3ACB9, true);
            String cost = PvKit.compact(req);
            g.text(f, cost, tiersX + tiersWidth - 3 - f.width(cost), ry + 2, mark, false);
            // In-row progress bar for the next tier to chase.
            if (chasing && !entry.maxed()) {
                int bx = tiersX + 12;
                int bw = tiersWidth - 15;
                g.fill(bx, ry + ROW - 2, bx + bw, ry + ROW - 1, 0xFF2A303A);
                int fill = (int) Math.round(bw * entry.nextFill());
                if (fill > 0) g.fill(bx, ry + ROW - 2, bx + fill, ry + ROW - 1, PvKit.progressColor());
            }

            // Only one row can be under the pointer, so at most one tooltip is produced.
            if (hovered) tip = tierTooltip(t);
        }
        g.disableScissor();
        tierScroll.drawBar(g);
        return tip;
    }

    private List<Component> tierTooltip(int tier) {
        List<Component> lines = new ArrayList<>();
        long req = entry.tiers[tier - 1];
        lines.add(Component.literal(entry.name + " " + roman(tier)).withStyle(ChatFormatting.YELLOW));
        lines.add(pair("Needs ", PvKit.full(req)));
        if (tier <= entry.tier) {
            lines.add(Component.literal("Unlocked").withStyle(ChatFormatting.GREEN));
            // A tier counted as reached although the total is below its requirement and above
            // amountTier gets an extra note.
            if (tier > entry.amountTier && entry.total < req) {
                lines.add(Component.literal("Unlocked earlier (Hypixel lists it as reached)")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        } else {
            // The ratio is capped at 1, and the divisor is at least 1, so a requirement of 0 can't
            // divide by zero. A total of 2500 against 10000 shows 25% and leaves 7500.
            lines.add(pair("Progress ", PvKit.percent(Math.min(1, (double) entry.total / Math.max(1, req)))));
            lines.add(pair("Left ", PvKit.full(Math.max(0, req - entry.total))));
            lines.add(Component.literal(tier == entry.tier + 1 ? "In progress" : "Locked")
                    .withStyle(tier == entry.tier + 1 ? ChatFormatting.GOLD : ChatFormatting.RED));
        }
        lines.add(Component.literal("Click to see its rewards").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private @Nullable List<Component> rewards(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        Font f = PvKit.font();
        @Nullable List<Component> tip = null;
        SkyMeUi.roundedFill(g, x, y, w, h, WELL);
        // With no tiers, this returns before shown or the reward geometry is updated.
        if (entry.maxTier() == 0) {
            g.text(f, "No tiers", x + 5, y + 4, 0xFFA3ACB9, false);
            return null;
        }
        boolean reached = selectedTier <= entry.tier;
        String title = "Tier " + roman(selectedTier) + " rewards";
        // Status is "Unlocked" for reached tiers, the fill percentage for the next tier, and
        // "Locked" otherwise.
        String status = reached ? "Unlocked" : selectedTier == entry.tier + 1 ? PvKit.percent(entry.nextFill()) : "Locked";
        g.text(f, PvKit.fit(title, w - 10 - f.width(status)), x + 5, y + 3, 0xFFE6EAF0, true);
        g.text(f, status, x + w - 5 - f.width(status), y + 3,
                reached ? SkyMeUi.GOOD : selectedTier == entry.tier + 1 ? 0xFFFFC857 : SkyMeUi.BAD, false);

        // Fetched again every frame. If the list shrank, a stale selection is dropped.
        shown = CollectionRewards.rewards(entry, selectedTier);
        if (selectedReward >= shown.size()) selectedReward = -1;
        // Default to the first reward that has a recipe, so the crafting grid is
        // visible without a click.
        if (selectedReward < 0) {
            // The first reward with a recipe is picked. If none has one, the selection stays at
            // -1.
            for (int i = 0; i < shown.size(); i++) {
                if (CollectionRewards.recipe(shown.get(i).itemId()) != null) {
                    selectedReward = i;
                    break;
                }
            }
        }
        CollectionRewards.Recipe recipe = selectedReward >= 0
                ? CollectionRewards.recipe(shown.get(selectedReward).itemId()) : null;
        // The recipe grid takes the bottom strip; the list scrolls above it.
        int recipeH = recipe != null && h >= 104 ? CELL * 3 + 14 : 0;

        int listY = y + 14;
        int listH = h - 16 - recipeH;
        rewardsX = x + 2;
        // The content height is at least one row, so the empty-list message still has a row.
        int scrollH = rewardScroll.update(rewardsX, listY, w - 4, listH, Math.max(1, shown.size()) * ROW);
        rewardsTop = listY - scrollH;
        rewardsWidth = w - 4 - (rewardScroll.scrollable() ? 5 : 0);

        if (shown.isEmpty()) {
            g.text(f, PvKit.fit(CollectionRewards.ready() ? "Rewards not in the API" : "Loading the item list\u2026", w - 10),
                    x + 5, listY + 2, 0xFFA3ACB9, false);
        }

        g.enableScissor(x + 1, listY, x + w - 1, listY + listH);
        for (int i = 0; i < shown.size(); i++) {
            int ry = rewardsTop + i * ROW;
            if (ry + ROW < listY || ry > listY + listH) continue;
            CollectionRewards.Reward reward = shown.get(i);
            boolean hovered = rewardScroll.inView(mx, my) && PvKit.hovered(mx, my, rewardsX, ry, rewardsWidth, ROW);
            // The selection highlight needs an actual recipe. A selected row is plain if its
            // recipe lookup fails.
            boolean selected = i == selectedReward && recipe != null;
            if (selected || hovered) {
                SkyMeUi.roundedFill(g, rewardsX, ry, rewardsWidth, ROW - 1, selected ? 0xFF2C3440 : 0xFF232A33);
            }
            // Every reward shows an icon: a real item when known, otherwise a symbol.
            PvKit.icon(g, rewardIcon(reward), rewardsX + 2, ry, 10);
            // A non-empty note is appended after a middle dot.
            String text = reward.text() + (reward.note().isEmpty() ? "" : " \u00b7 " + reward.note());
            g.text(f, PvKit.fit(text, rewardsWidth - 16), rewardsX + 14, ry + 2, color(reward), true);
            if (hovered) tip = rewardTooltip(reward);
        }
        g.disableScissor();
        rewardScroll.drawBar(g);

        if (recipeH > 0) {
            // Drawn at the bottom strip. A hovered list row keeps priority over a hovered grid
            // cell.
            @Nullable List<Component> rTip = recipe(g, mx, my, recipe, x + 5, y + h - recipeH, w - 10);
            if (tip == null) tip = rTip;
        }
        return tip;
    }

    private List<Component> rewardTooltip(CollectionRewards.Reward reward) {
        List<Component> lines = new ArrayList<>();
        // When the item is known, its name is the heading and the reward text goes below it.
        // Otherwise the reward text itself is the heading.
        @Nullable ItemStack stack = CollIcons.find(reward.itemId());
        if (stack != null) {
            lines.add(stack.getHoverName());
            lines.add(Component.literal(reward.text()).withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.literal(reward.text()).withStyle(ChatFormatting.WHITE));
        }
        if (!reward.note().isEmpty()) lines.add(Component.literal(reward.note()).withStyle(ChatFormatting.GRAY));
        // The switch covers every reward kind, so each tooltip ends with a category line.
        lines.add(Component.literal(switch (reward.kind()) {
            case XP -> "SkyBlock XP";
            case STAT -> "Stat bonus";
            case MINION -> "Minion recipes (every tier)";
            case ITEM -> "Recipe";
            case OTHER -> "Unlock";
        }).withStyle(ChatFormatting.DARK_GRAY));
        if (CollectionRewards.recipe(reward.itemId()) != null) {
            lines.add(Component.literal("Click to show its recipe").withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /**
     * The 3x3 crafting grid with the result on the right.
     */
    private @Nullable List<Component> recipe(GuiGraphicsExtractor g, int mx, int my,
                                             CollectionRewards.Recipe recipe, int x, int y, int w) {
        Font f = PvKit.font();
        @Nullable List<Component> tip = null;

        // Forge recipes show their duration. For example, 5400 seconds gives "Dwarven Forge · 1h
        // 30m".
        String title = recipe.forge()
                ? "Dwarven Forge" + (recipe.forgeSeconds() > 0 ? " \u00b7 " + duration(recipe.forgeSeconds()) : "")
                : "Recipe";
        PvKit.label(g, PvKit.fit(title, w), x, y, true);
        int gridY = y + 11;
        // Grid, arrow and result span 3 * 18 + 34 = 88px and are centred. If w is narrower, they
        // are left-aligned.
        int gridX = x + Math.max(0, (w - (CELL * 3 + 34)) / 2);

        for (int i = 0; i < 9; i++) {
            // Slots are row-major. Slot 5 is column 2, row 1.
            int cx = gridX + (i % 3) * CELL;
            int cy = gridY + (i / 3) * CELL;
            SkyMeUi.roundedFill(g, cx, cy, CELL - 1, CELL - 1, 0xFF232A33);
            String id = recipe.ids()[i];
            if (id == null) continue; // empty slot - just the dark cell
            @Nullable ItemStack found = CollIcons.find(id);
            // An unknown id falls back to BARRIER. ingredientTooltip detects this and shows the
            // raw id instead.
            ItemStack item = found != null ? found : CollIcons.BARRIER;
            g.item(PvKit.renderable(item), cx, cy);
            // A count label is drawn only above 1.
            if (recipe.counts()[i] > 1) g.itemDecorations(f, item, cx, cy, String.valueOf(recipe.counts()[i]));
            if (PvKit.hovered(mx, my, cx, cy, CELL - 1, CELL - 1)) {
                tip = ingredientTooltip(item, recipe.counts()[i], id);
            }
        }

        // Result, after an arrow from the grid.
        int arrowX = gridX + CELL * 3 + 2;
        g.text(f, "\u2192", arrowX + 2, gridY + CELL + 4, 0xFFA3ACB9, false);
        int outX = arrowX + 14;
        int outY = gridY + CELL;
        SkyMeUi.roundedFill(g, outX, outY, CELL - 1, CELL - 1, 0xFF2C3440);
        @Nullable ItemStack outFound = CollIcons.find(recipe.outputId());
        ItemStack out = outFound != null ? outFound : CollIcons.BARRIER;
        g.item(PvKit.renderable(out), outX, outY);
        if (recipe.outputCount() > 1) g.itemDecorations(f, out, outX, outY, String.valueOf(recipe.outputCount()));
        if (PvKit.hovered(mx, my, outX, outY, CELL - 1, CELL - 1)) {
            // Assigned last, so hovering the result overrides any slot tooltip.
            tip = ingredientTooltip(out, recipe.outputCount(), recipe.outputId());
        }
        return tip;
    }

    private static List<Component> ingredientTooltip(ItemStack stack, int count, String id) {
        List<Component> lines = new ArrayList<>();
        // An identity comparison against BARRIER tells a fallback apart from a found item.
        lines.add(stack == CollIcons.BARRIER ? Component.literal(id).withStyle(ChatFormatting.WHITE)
                : stack.getHoverName());
        lines.add(pair("Amount ", PvKit.full(count)));
        // The unit price is multiplied by the amount and listed only when positive. For example, 3
        // units at 200 show 600 coins.
        OptionalDouble price = MinionData.price(id);
        if (price.isPresent() && price.getAsDouble() > 0) {
            lines.add(pair("Price ", PvKit.compact(price.getAsDouble() * count) + " coins"));
        }
        return lines;
    }

    private static String duration(int seconds) {
        // 3720 gives "1h 2m". 3659 gives "1h", because the leftover 59s is under a minute. 125
        // gives "2m". 45 gives "45s".
        if (seconds >= 3600) return seconds / 3600 + "h" + ((seconds % 3600) >= 60 ? " " + (seconds % 3600) / 60 + "m" : "");
        if (seconds >= 60) return seconds / 60 + "m";
        return seconds + "s";
    }

    /** The icon for a reward row: its item when known, otherwise a symbol. */
    private static ItemStack rewardIcon(CollectionRewards.Reward reward) {
        // Only MINION and ITEM pass the reward's item id. The other kinds pass null with a fixed
        // vanilla item.
        return switch (reward.kind()) {
            case XP -> CollIcons.item(null, Items.EXPERIENCE_BOTTLE);
            case STAT -> CollIcons.item(null, Items.NETHER_STAR);
            case MINION -> CollIcons.item(reward.itemId(), Items.SKELETON_SKULL);
            case ITEM -> CollIcons.item(reward.itemId(), Items.BOOK);
            case OTHER -> CollIcons.item(null, Items.PAPER);
        };
    }

    /**
     * Row text colour by kind. Stat, XP and minion rows use the colour constants of the same name.
     */
    private static int color(CollectionRewards.Reward reward) {
        return switch (reward.kind()) {
            case XP -> XP;
            case STAT -> STAT;
            case MINION -> MINION;
            case ITEM -> 0xFFE6EAF0;
            case OTHER -> 0xFFA3ACB9;
        };
    }

    /* ---------------------------------------------------------------- input */

    boolean mouseClicked(double mx, double my, boolean[] consumed) {
        // A close click is flagged through consumed[0]. The popup itself does nothing else.
        if (PvKit.hovered((int) mx, (int) my, closeX, closeY, 11, 11)) { consumed[0] = true; return true; }

        // The x limit excludes the scrollbar strip. For example, tiersTop = 100 and my = 125 give
        // floor(2.08) + 1, which is tier 3.
        if (tierScroll.inView(mx, my) && mx < tiersX + tiersWidth) {
            int row = (int) Math.floor((my - tiersTop) / (double) ROW) + 1;
            if (row >= 1 && row <= entry.maxTier()) selectTier(row);
            return true;
        }
        if (rewardScroll.inView(mx, my) && mx < rewardsX + rewardsWidth) {
            // Reward rows are 0-based. Rows without a recipe swallow the click without changing
            // the selection.
            int row = (int) Math.floor((my - rewardsTop) / (double) ROW);
            if (row >= 0 && row < shown.size()
                    && CollectionRewards.recipe(shown.get(row).itemId()) != null) {
                selectedReward = row;
            }
            return true;
        }
        // Clicks anywhere else are still reported as handled.
        return true;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        // Short-circuits, so the reward list only sees the wheel when the tier list declines it.
        return tierScroll.wheel(mx, my, delta) || rewardScroll.wheel(mx, my, delta);
    }

    boolean keyPressed(int key) {
        switch (key) {
            // Because selectTier clamps, up at tier 1 and down at the last tier leave the
            // selection unchanged.
            case 264 -> selectTier(selectedTier + 1); // down arrow
            case 265 -> selectTier(selectedTier - 1); // up arrow
            case 268 -> selectTier(1); // home
            case 269 -> selectTier(entry.maxTier()); // end
            // Page keys scroll the rewards, and their result is returned as is.
            case 266, 267 -> { return rewardScroll.key(key); } // page up / page down
            default -> { return false; }
        }
        return true;
    }

    private void selectTier(int tier) {
        // The same clamp as the constructor, which also makes End safe when maxTier is 0.
        int next = Math.clamp(tier, 1, Math.max(1, entry.maxTier()));
        if (next != selectedTier) {
            // A real tier change clears the reward choice and scroll, so the next frame auto-picks
            // again from the top.
            selectedReward = -1;
            rewardScroll.reset();
        }
        selectedTier = next;
        // Scrolls the tier list so the chosen row's pixel span is visible.
        tierScroll.reveal((next - 1) * ROW, next * ROW);
    }

    /* ---------------------------------------------------------------- text */

    List<String> texts() {
        // Plain-text lines for the entry and the selected tier's rewards. They are fetched fresh
        // rather than taken from shown.
        List<String> lines = new ArrayList<>();
        lines.add(entry.name + " tier " + entry.tier + "/" + entry.maxTier());
        lines.add("Tier " + roman(selectedTier) + " rewards");
        for (CollectionRewards.Reward reward : CollectionRewards.rewards(entry, selectedTier)) {
            lines.add(reward.text());
        }
        return lines;
    }

    static String roman(int n) {
        // Zero and negative numbers give "0" instead of being passed to the converter.
        return n <= 0 ? "0" : ProfileViewerUtils.decimalToRoman(n);
    }

    /**
     * A grey label followed by a white value.
     */
    private static MutableComponent pair(String label, String value) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }
}
