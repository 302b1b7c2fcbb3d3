/*
 * Draws a player's fishing gear as a scrollable panel: one card listing the best rods, then two
 * side-by-side cards for fishing armor with equipment and for Trophy Hunter armor. The render
 * method lays everything out from the FishingGear snapshot, records a clickable hit box for each
 * item it shows, and picks at most one tooltip to draw last. The mouseClicked method tests the hit
 * boxes from the latest frame and passes the clicked item's name to the host as a search. The
 * attach method must be called before clicks do anything.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.fishing;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvHost;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Fishing tab body. Renders the {@link FishingGear} snapshot as cards
 * of hoverable item slots with the shared item tooltip; clicking an item
 * searches for it.
 */
final class GearView {

    /**
     * Indexed 0 to 3 in the same slot order as gear.armor, gear.trophyArmor and armorFallback.
     */
    private static final String[] ARMOR_NAMES = {"Helmet", "Chestplate", "Leggings", "Boots"};
    private static final String[] EQUIPMENT_NAMES = {"Necklace", "Cloak", "Belt", "Gloves / Bracelet"};
    /**
     * Indexed by a trophy tier value; only textsForTesting reads it.
     */
    private static final String[] TIER_NAMES = {"Bronze", "Silver", "Gold", "Diamond"};

    /**
     * Pixel height of one rod row; it is also handed to FishingScroll.
     */
    private static final int ROD_ROW = 20;
    private static final int SLOT = 20;
    private static final int GAP = 3;
    /**
     * Opaque ARGB colour of the dark well behind each item icon.
     */
    private static final int WELL = 0xFF181C23;

    private final FishingGear gear;
    private final FishingScroll scroll = new FishingScroll(ROD_ROW);
    private @Nullable PvHost host;
    /**
     * Rebuilt on every render, so a click is matched against the layout of the most recently drawn
     * frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    private record Hit(int x, int y, int width, int height, ItemStack stack) {
    }

    GearView(FishingGear gear) {
        this.gear = gear;
    }

    void attach(PvHost host) {
        this.host = host;
    }

    boolean hasInventory() {
        return gear.hasInventory;
    }

    void render(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int x, int y, int width, int height) {
        // Cleared before the early returns, so items from an earlier frame stop being clickable
        // while a notice is shown.
        hits.clear();
        if (!gear.hasInventory) {
            FishingTab.notice(extractor, "No inventory data \u2013 the player's Inventory API is off",
                    x, y, width, height);
            return;
        }
        if (gear.empty()) {
            FishingTab.notice(extractor,
                    "No fishing gear found in " + PvKit.full(gear.itemsRead) + " stored items",
                    x, y, width, height);
            return;
        }

        // A 14 px header, two slot rows with a gap between them, and 4 px padding: 14 + 20 + 3 +
        // 20 + 4 = 61.
        int equipmentHeight = 14 + SLOT + GAP + SLOT + 4;
        // Keeps at least one row so the "No fishing rod found" line fits; for three rods this is
        // 14 + 60 + 4 = 78.
        int rodHeight = 14 + Math.max(1, gear.rods.size()) * ROD_ROW + 4;
        int total = rodHeight + GAP + equipmentHeight;
        // The scroll offset returned by update shifts all content upward inside the fixed view.
        int top = y - scroll.update(x, y, width, height, total);
        // Leaves 5 px for the scrollbar, but only when the content is taller than the view.
        int cardWidth = width - (scroll.scrollable() ? 5 : 0);
        // Hover checks are gated on this, so content clipped outside the view cannot highlight or
        // show a tooltip.
        boolean over = scroll.inView(mouseX, mouseY);
        // The last hovered element drawn wins, and the tooltip is drawn only after scissoring
        // ends.
        List<Component> tooltip = null;

        extractor.enableScissor(x, y, x + width, y + height);

        // Best fishing rods.
        PvKit.card(extractor, x, top, cardWidth, rodHeight);
        PvKit.label(extractor, "Best fishing rods", x + 5, top + 4, true);
        if (gear.rods.isEmpty()) {
            extractor.text(PvKit.font(), "No fishing rod found",
                    x + 5, top + 16, 0xFFA3ACB9, false);
        }
        for (int i = 0; i < gear.rods.size(); i++) {
            FishingGear.Gear rod = gear.rods.get(i);
            int rowY = top + 14 + i * ROD_ROW;
            boolean hover = over && PvKit.hovered(mouseX, mouseY, x + 2, rowY, cardWidth - 4, ROD_ROW);
            if (hover) {
                extractor.fill(x + 2, rowY, x + cardWidth - 2, rowY + ROD_ROW, 0x22FFFFFF);
            }
            SkyMeUi.roundedFill(extractor, x + 4, rowY + 1, 18, 18, WELL);
            PvKit.icon(extractor, rod.stack(), x + 5, rowY + 2, 16);
            String right = "Score " + rod.score() + " \u00b7 " + rod.source();
            Font font = PvKit.font();
            // The score and source text gets half the width to the right of the icon, but never
            // less than 40 px; with cardWidth 230 that is (230 - 30) / 2 = 100.
            int rightWidth = Math.max(40, (cardWidth - 30) / 2);
            String rightText = PvKit.fit(right, rightWidth);
            extractor.text(font, rightText,
                    x + cardWidth - 5 - font.width(rightText), rowY + 6, 0xFFA3ACB9, false);
            // The name gets what is left after the icon column, the fitted right text and an 8 px
            // spacer.
            int nameWidth = cardWidth - 30 - font.width(rightText) - 8;
            PvKit.text(extractor, fitName(rod.stack(), nameWidth), x + 26, rowY + 6, 0xFFE6EAF0);
            hits.add(new Hit(x + 2, rowY, cardWidth - 4, ROD_ROW, rod.stack()));
            if (hover) {
                tooltip = tooltip(rod, "Rod #" + (i + 1));
            }
        }

        // Equipment card: armor slots on top, equipment slots below.
        int equipmentTop = top + rodHeight + GAP;
        // With cardWidth 230 the equipment card is 113 wide, and the trophy card gets 230 - 113 -
        // 3 = 114.
        int equipmentWidth = (cardWidth - GAP) / 2;
        PvKit.card(extractor, x, equipmentTop, equipmentWidth, equipmentHeight);
        PvKit.label(extractor, PvKit.fit("Fishing armor & equipment", equipmentWidth - 10),
                x + 5, equipmentTop + 4, true);
        // The same index drives the armor slot on the upper row and the equipment slot below it.
        for (int i = 0; i < 4; i++) {
            // Slots sit 22 px apart, so four of them span from x + 5 to x + 91.
            int slotX = x + 5 + i * (SLOT + 2);
            List<Component> armorTip = slot(extractor, gear.armor[i], ARMOR_NAMES[i],
                    new ItemStack(armorFallback(i)), slotX, equipmentTop + 14, mouseX, mouseY, over);
            List<Component> equipmentTip = slot(extractor, gear.equipment[i], EQUIPMENT_NAMES[i],
                    new ItemStack(Items.STAINED_GLASS_PANE.lightGray()), slotX, equipmentTop + 14 + SLOT + GAP,
                    mouseX, mouseY, over);
            if (armorTip != null) {
                tooltip = armorTip;
            }
            if (equipmentTip != null) {
                tooltip = equipmentTip;
            }
        }

        // Trophy Hunter armor, with a tier bar under each owned piece.
        int trophyX = x + equipmentWidth + GAP;
        int trophyWidth = cardWidth - equipmentWidth - GAP;
        PvKit.card(extractor, trophyX, equipmentTop, trophyWidth, equipmentHeight);
        PvKit.label(extractor, PvKit.fit("Trophy Hunter armor", trophyWidth - 10),
                trophyX + 5, equipmentTop + 4, true);
        for (int i = 0; i < 4; i++) {
            int slotX = trophyX + 5 + i * (SLOT + 2);
            List<Component> trophyTip = slot(extractor, gear.trophyArmor[i], ARMOR_NAMES[i],
                    new ItemStack(armorFallback(i)), slotX, equipmentTop + 14, mouseX, mouseY, over);
            if (trophyTip != null) {
                tooltip = trophyTip;
            }
            // A negative tier means no piece; otherwise a strip coloured by tier fills the gap
            // below the slot.
            if (gear.trophyTier[i] >= 0) {
                extractor.fill(slotX + 2, equipmentTop + 14 + SLOT + 1, slotX + SLOT - 2,
                        equipmentTop + 14 + SLOT + GAP, TrophyCatalog.TIER_COLORS[gear.trophyTier[i]]);
            }
        }
        // Counts the owned pieces by their tier values, not by trophyArmor entries.
        int pieces = 0;
        for (int tier : gear.trophyTier) {
            pieces += tier >= 0 ? 1 : 0;
        }
        extractor.text(PvKit.font(), pieces + "/4 pieces",
                trophyX + 5, equipmentTop + 14 + SLOT + GAP + 5, 0xFFA3ACB9, false);

        // Scissoring ends before the scrollbar and tooltip, so the tooltip may extend past the
        // view.
        extractor.disableScissor();
        scroll.drawBar(extractor);
        if (tooltip != null) {
            PvKit.tooltip(extractor, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Draws one slot and returns its tooltip lines only when it is hovered; only a present piece
     * gets a click hit box.
     */
    private @Nullable List<Component> slot(GuiGraphicsExtractor extractor, FishingGear.@Nullable Gear piece,
                                            String name, ItemStack empty, int x, int y,
                                            int mouseX, int mouseY, boolean over) {
        boolean hover = over && PvKit.hovered(mouseX, mouseY, x, y, SLOT, SLOT);
        SkyMeUi.roundedFill(extractor, x, y, SLOT, SLOT, WELL);
        if (hover) {
            extractor.outline(x, y, SLOT, SLOT, SkyMeUi.ACCENT);
        }
        if (piece != null) {
            PvKit.icon(extractor, piece.stack(), x + 2, y + 2, 16);
            hits.add(new Hit(x, y, SLOT, SLOT, piece.stack()));
        } else {
            // A missing piece shows a smaller fallback icon dimmed by a translucent overlay of the
            // well colour.
            PvKit.icon(extractor, empty, x + 4, y + 4, 12);
            extractor.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 0x88181C23);
        }
        if (!hover) {
            return null;
        }
        if (piece == null) {
            return List.of(
                    Component.literal(name).withStyle(ChatFormatting.WHITE),
                    Component.literal("None found").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tooltip(piece, name);
    }

    /**
     * Builds the item's name and lore, then the slot and source, the score and a click hint.
     */
    private List<Component> tooltip(FishingGear.Gear piece, String slot) {
        List<Component> lines = new ArrayList<>();
        lines.add(piece.stack().getHoverName());
        lines.addAll(ItemUtils.getLore(piece.stack()));
        lines.add(Component.empty());
        lines.add(Component.literal(slot + " \u00b7 found in " + piece.source())
                .withStyle(ChatFormatting.AQUA));
        // The score breakdown is appended only when scoreParts is non-empty.
        lines.add(Component.literal("Score " + piece.score()
                        + (piece.scoreParts().isEmpty() ? "" : ": " + String.join(", ", piece.scoreParts())))
                .withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Click to search for it").withStyle(ChatFormatting.YELLOW));
        // The lines are returned wrapped together with the stack in PvKit.ItemLines.
        return new PvKit.ItemLines(piece.stack(), lines);
    }

    private static String fitName(ItemStack stack, int width) {
        return PvKit.fit(stack.getHoverName().getString(), width);
    }

    /**
     * Any index other than 0, 1 or 2 falls through to boots.
     */
    private static Item armorFallback(int slot) {
        return switch (slot) {
            case 0 -> Items.LEATHER_HELMET;
            case 1 -> Items.LEATHER_CHESTPLATE;
            case 2 -> Items.LEATHER_LEGGINGS;
            default -> Items.LEATHER_BOOTS;
        };
    }

    /**
     * Clicks do nothing until attach has been called, or when the point lies outside the scroll
     * view.
     */
    boolean mouseClicked(double mouseX, double mouseY) {
        if (host == null || !scroll.inView((int) mouseX, (int) mouseY)) {
            return false;
        }
        for (Hit hit : hits) {
            // Bounds are half-open, and the first matching hit wins.
            if (mouseX >= hit.x() && mouseX < hit.x() + hit.width()
                    && mouseY >= hit.y() && mouseY < hit.y() + hit.height()) {
                // Searches by the item's display name, not by its internal id.
                host.search(hit.stack().getHoverName().getString());
                return true;
            }
        }
        return false;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // Wheel and key handling are left entirely to FishingScroll.
        return scroll.wheel(mouseX, mouseY, amount);
    }

    boolean keyPressed(int keyCode) {
        return scroll.key(keyCode);
    }

    /** Summary strings of the shown rods and armor, for tests. */
    List<String> textsForTesting() {
        // A trophy line reads TIER_NAMES at gear.trophyTier[i], so it relies on that tier being 0
        // to 3 whenever trophyArmor[i] is set.
        List<String> texts = new ArrayList<>();
        for (FishingGear.Gear rod : gear.rods) {
            texts.add("Rod " + rod.stack().getHoverName().getString()
                    + " (score " + rod.score() + ", " + rod.source() + ")");
        }
        for (int i = 0; i < 4; i++) {
            if (gear.armor[i] != null) {
                texts.add(ARMOR_NAMES[i] + " " + gear.armor[i].stack().getHoverName().getString());
            }
            if (gear.trophyArmor[i] != null) {
                texts.add("Trophy " + ARMOR_NAMES[i] + " " + TIER_NAMES[gear.trophyTier[i]]);
            }
        }
        return texts;
    }
}
