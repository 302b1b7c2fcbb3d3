/*
 * Builds a profile viewer page of armour or equipment sets from a profile JSON payload and draws
 * them as a grid of nine columns, one set per column with one row per piece, split into pages. The
 * `armor` and `equipment` factories read the numbered sets under "loadout". Armour falls back to
 * the older flat "wardrobe_contents" list. Both fill gaps in the equipped set from the items
 * actually worn. `extractRenderState` draws the current page through `renderSets`, which passes
 * each slot to `PvHighlight` and then finishes its dimming; it then draws the arrows with their
 * search glow, and finally the tooltip and hover handover. `nextPage`, `previousPage` and
 * `showPage` change the page and keep it within `totalPages`.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.ItemBackgroundManager;
import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;
import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerPage;
import dev.altevo.skyme.features.misc.profileviewer.PvStyle;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class Wardrobe implements ProfileViewerPage {

    /** Sets shown per page, one per column of the grid. */
    public static final int SETS_PER_PAGE = 9;

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Font textRenderer = CLIENT.font;

    /** Inner fill of the equipped set's frame. */
    private static final int WORN_FILL = 0x7040D040;

    /** Border color of the equipped set's frame. */
    private static final int WORN_OUTLINE = 0xFF2E9E2E;

    /** Translation key of the page title, rendered through {@link I18n} at draw time. */
    private final String nameKey;

    /**
     * Each inner list is one set in piece order; `List.copyOf` copies only the outer list, so the
     * inner rows stay the lists built by `readSets` or `legacy`.
     */
    private final List<List<ItemStack>> sets;

    /**
     * Zero-based set the profile has equipped, or {@code -1} when unknown.
     */
    private final int equipped;

    private final int totalPages;
    private int activePage = 0;

    // Placeholder off-screen; renderArrows() positions them while the page shows.
    private final PaginationButton previousPage = new PaginationButton(this, -1000, 0, false);
    private final PaginationButton nextPage = new PaginationButton(this, -1000, 0, true);

    public Wardrobe(String nameKey, List<List<ItemStack>> sets, int equipped) {
        this.nameKey = nameKey;
        this.sets = List.copyOf(sets);
        this.equipped = equipped;
        // Ceiling division that never falls below one page: 10 sets give (10 + 8) / 9 = 2 pages,
        // and 0 sets still give 1.
        this.totalPages = Math.max(1, (sets.size() + SETS_PER_PAGE - 1) / SETS_PER_PAGE);
        // Open on the page holding the equipped set.
        if (equipped >= 0) {
            // Set 12 opens page 1; the `min` covers an equipped index past the last set, so
            // equipped 20 with only 10 sets still opens page 1.
            this.activePage = Math.min(equipped / SETS_PER_PAGE, totalPages - 1);
        }
    }

    /** Armour wardrobe page -- null when the payload has no wardrobe data at all. */
    public static @Nullable Wardrobe armor(JsonObject gameCounts) {
        JsonObject inventory = object(gameCounts, "inventory");
        // Worn armor, reversed so its order lines up with ARMOR_PIECES.
        List<ItemStack> wornArmor = inventory != null ? new ItemLoader().loadItems(object(inventory, "inv_armor")).reversed() : List.of();
        // `object` accepts a null parent, so a missing "loadout" falls through to null without
        // extra checks.
        JsonObject armorSets = object(object(gameCounts, "loadout"), "armor");
        // A loadout with only non-numeric keys, such as "equipped_set", counts as having no sets.
        if (armorSets != null && hasSets(armorSets)) {
            return new Wardrobe("skyme.profileViewer.inventory.wardrobe", readSets(armorSets, ARMOR_PIECES, wornArmor), equippedSet(armorSets));
        }
        // Older profiles: one flat wardrobe_contents list, regrouped into sets.
        if (inventory != null && inventory.has("wardrobe_contents")) {
            return legacy(inventory, wornArmor);
        }
        return null;
    }

    /** Equipment page -- null when the payload has no equipment loadout. */
    public static @Nullable Wardrobe equipment(JsonObject gameCounts) {
        JsonObject inventory = object(gameCounts, "inventory");
        // The equipment items are used in stored order, unlike the worn armour, which is reversed.
        List<ItemStack> worn = inventory != null ? new ItemLoader().loadItems(object(inventory, "equipment_contents")) : List.of();
        JsonObject equipmentSets = object(object(gameCounts, "loadout"), "equipment");
        if (equipmentSets == null || !hasSets(equipmentSets)) {
            return null;
        }
        return new Wardrobe("skyme.profileViewer.inventory.equipmentSets", readSets(equipmentSets, EQUIPMENT_PIECES, worn), equippedSet(equipmentSets));
    }

    private static boolean hasSets(JsonObject loadout) {
        return loadout.keySet().stream().anyMatch(Wardrobe::isNumber);
    }

    private static boolean isNumber(String key) {
        // Accepts only non-empty all-digit keys, so "-1" or "equipped_set" are not treated as set
        // numbers.
        return !key.isEmpty() && key.chars().allMatch(Character::isDigit);
    }

    /** The "equipped_set" key is one-based; anything unparseable reads as "unknown". */
    private static int equippedSet(JsonObject loadout) {
        JsonElement id = loadout.get("equipped_set");
        if (id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isNumber()) {
            // For example, 3 becomes index 2, and 0 becomes -1, the same "unknown" value as a
            // missing key.
            return id.getAsInt() - 1;
        }
        return -1;
    }

    /** Piece keys of each set, in row order. */
    private static final String[] ARMOR_PIECES = {"HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS"};
    private static final String[] EQUIPMENT_PIECES = {"EQUIPMENT_SLOT_1", "EQUIPMENT_SLOT_2", "EQUIPMENT_SLOT_3", "EQUIPMENT_SLOT_4"};

    /**
     * Builds one row per set number from 1 up to the highest key, with one entry per piece name,
     * padding anything absent with empty stacks.
     */
    private static List<List<ItemStack>> readSets(JsonObject loadout, String[] pieces, List<ItemStack> worn) {
        int setCount = 0;
        for (String key : loadout.keySet()) {
            if (isNumber(key)) {
                // Uses the highest number rather than the key count: keys "1" and "4" give four
                // sets, and sets 2 and 3 come out as rows of empty stacks.
                setCount = Math.max(setCount, Integer.parseInt(key));
            }
        }
        int equipped = equippedSet(loadout);
        // Make room for an equipped set beyond the highest numbered one.
        setCount = Math.max(setCount, equipped + 1);
        ItemLoader loader = new ItemLoader();
        List<List<ItemStack>> sets = new ArrayList<>();
        for (int number = 1; number <= setCount; number++) {
            JsonObject set = object(loadout, String.valueOf(number));
            List<ItemStack> pieceItems = new ArrayList<>();
            for (String piece : pieces) {
                // Only the first stack of each piece is kept.
                List<ItemStack> loaded = set != null ? loader.loadItems(object(set, piece)) : List.of();
                // Missing pieces become empty stacks so rows stay aligned.
                pieceItems.add(loaded.isEmpty() ? ItemStack.EMPTY : loaded.getFirst());
            }
            sets.add(pieceItems);
        }
        // The worn items belong to the equipped set only.
        if (equipped >= 0 && equipped < sets.size()) {
            // `adoptWorn` changes the equipped row in place.
            adoptWorn(sets.get(equipped), worn);
        }
        return sets;
    }

    private static Wardrobe legacy(JsonObject inventory, List<ItemStack> worn) {
        List<ItemStack> contents = new ItemLoader().loadItems(object(inventory, "wardrobe_contents"));
        // Each legacy page holds 36 slots, 4 rows of 9 columns, stored row by row; each column
        // becomes one set, so slot index = page * 36 + row * 9 + column, for example page 1, row
        // 2, column 3 is 36 + 18 + 3 = 57.
        int legacyPages = Math.max(1, (contents.size() + 36 - 1) / 36);
        List<List<ItemStack>> sets = new ArrayList<>();
        for (int page = 0; page < legacyPages; page++) {
            for (int column = 0; column < 9; column++) {
                List<ItemStack> set = new ArrayList<>();
                for (int row = 0; row < 4; row++) {
                    int index = page * 36 + row * 9 + column;
                    // Padding with empty stacks means the set count is always a multiple of nine.
                    set.add(index < contents.size() ? contents.get(index) : ItemStack.EMPTY);
                }
                sets.add(set);
            }
        }
        JsonElement slot = inventory.get("wardrobe_equipped_slot");
        // This value is one-based too, so 1 means the first set.
        int equippedSlot = slot != null && slot.isJsonPrimitive() && slot.getAsJsonPrimitive().isNumber()
                ? slot.getAsInt() - 1 : -1;
        if (equippedSlot >= 0 && equippedSlot < sets.size()) {
            adoptWorn(sets.get(equippedSlot), worn);
        }
        // An index past the last set is passed on as -1.
        return new Wardrobe("skyme.profileViewer.inventory.wardrobe", sets, equippedSlot < sets.size() ? equippedSlot : -1);
    }

    /** Fills empty equipped-row slots with worn pieces the baked set missed. */
    private static void adoptWorn(List<ItemStack> setRow, List<ItemStack> wornPieces) {
        // Walks both lists by position up to the shorter one, and only fills empty slots, so a
        // piece already stored in the set wins over the worn one.
        for (int i = 0; i < setRow.size() && i < wornPieces.size(); i++) {
            if (setRow.get(i).isEmpty()) {
                setRow.set(i, wornPieces.get(i));
            }
        }
    }

    private static @Nullable JsonObject object(@Nullable JsonObject parent, String key) {
        if (parent == null) {
            return null;
        }
        JsonElement element = parent.get(key);
        // Arrays, primitives and JSON null under the key all read as missing.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float tickDelta,
            int guiX,
            int guiY
    ) {
        // Sets are drawn first so the tooltip, drawn last, lands on top of them.
        ItemStack tooltipItem = renderSets(graphics, activePage, mouseX, mouseY, guiX, guiY);
        if (totalPages > 1) {
            renderArrows(graphics, mouseX, mouseY, tickDelta, guiX, guiY, activePage, totalPages);
            if (PvHighlight.active()) {
                PvHighlight.arrows(
                        graphics,
                        guiX,
                        guiY,
                        matchBetween(0, activePage),
                        matchBetween(activePage + 1, totalPages)
                );
            }
        }
        if (tooltipItem != null) {
            FancyTooltips.drawItem(graphics, textRenderer, tooltipItem, mouseX, mouseY);
            // The tooltip is drawn here, and the same stack is also recorded for the screen to
            // collect through `PvHighlight.takeHovered`.
            PvHighlight.hovered(tooltipItem);
        }
    }

    /**
     * Renders the set columns for one page and returns the hovered item. {@code guiX}/{@code guiY}
     * are the layout origin.
     */
    @Nullable ItemStack renderSets(GuiGraphicsExtractor graphics, int page, int mouseX, int mouseY, int guiX, int guiY) {
        int top = guiY + 14;
        PvStyle.container(graphics, guiX, top, SETS_PER_PAGE, 4);
        graphics.text(textRenderer, I18n.get(nameKey), guiX + 7, top + 7, PvStyle.labelColor(), false);
        ItemStack hovered = null;
        int firstSet = page * SETS_PER_PAGE;
        // An unknown set (-1) is never framed, since `firstSet` is at least zero.
        if (equipped >= firstSet && equipped < firstSet + SETS_PER_PAGE) {
            // Frame the equipped set's column and name which set is worn.
            int column = equipped - firstSet;
            int left = guiX + 7 + column * 18;
            int boxTop = top + 17;
            // An outline-coloured column, then a fill inset by one pixel, leaves a one-pixel
            // border; the height of 72 covers four rows of 18 pixels.
            graphics.fill(left, boxTop, left + 18, boxTop + 72, WORN_OUTLINE);
            graphics.fill(left + 1, boxTop + 1, left + 17, boxTop + 72 - 1, WORN_FILL);
            // The label shows the one-based set number.
            graphics.text(textRenderer, I18n.get("skyme.profileViewer.inventory.worn", equipped + 1), guiX + 7, top + 72 + 26, PvStyle.labelColor(), false);
        }
        for (int column = 0; column < SETS_PER_PAGE; column++) {
            int setIndex = firstSet + column;
            if (setIndex >= sets.size()) {
                // Later columns lie past the end of the list as well, so the last page may show
                // fewer than nine sets.
                break;
            }
            List<ItemStack> set = sets.get(setIndex);
            for (int row = 0; row < set.size(); row++) {
                ItemStack item = set.get(row);
                // Empty slots are neither highlighted nor dimmed.
                if (item.isEmpty()) {
                    continue;
                }
                int itemX = guiX + 8 + column * 18;
                int itemY = top + 18 + row * 18;
                ItemBackgroundManager.drawBackgrounds(item, graphics, itemX, itemY);
                // The highlight is drawn before the item, so the item sits on top of the tint;
                // dimming comes later, on a higher stratum in `finishSlots`.
                PvHighlight.slot(graphics, item, itemX, itemY);
                ItemProtection.drawSlotIcon(graphics, item, itemX, itemY);
                graphics.item(item, itemX, itemY);
                graphics.itemDecorations(textRenderer, item, itemX, itemY);
                // The slot index counts along a nine-wide grid row by row, using the column within
                // the page.
                SlotTextManager.extractSlotText(graphics, textRenderer, null, item, row * SETS_PER_PAGE + column, itemX, itemY);
                // The hover box runs from 2 pixels before the item to 1 pixel past it on each
                // axis; if more than one item matches, the last one checked wins.
                if (mouseX > itemX - 2 && mouseX < itemX + 16 + 1 && mouseY > itemY - 2 && mouseY < itemY + 16 + 1) {
                    hovered = item;
                }
            }
        }
        // Runs after every slot on the page, so all non-matching cells are dimmed together above
        // the drawn items.
        PvHighlight.finishSlots(graphics);
        return hovered;
    }

    /** Page arrows plus the "Page: x/total" label. */
    void renderArrows(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float tickDelta,
            int guiX,
            int guiY,
            int page,
            int pages
    ) {
        // Positions are set again on every frame, so the buttons follow the GUI origin.
        previousPage.setX(guiX + 44);
        previousPage.setY(guiY + 136);
        previousPage.extractRenderState(graphics, mouseX, mouseY, tickDelta);
        graphics.centeredText(
                textRenderer,
                "Page: " + (page + 1) + "/" + pages,
                guiX + 88,
                guiY + 140,
                Color.WHITE.getRGB()
        );
        nextPage.setX(guiX + 121);
        nextPage.setY(guiY + 136);
        nextPage.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    int pageCount() {
        return totalPages;
    }

    public void showPage(int page) {
        // Out-of-range requests stick to the nearest end: page 5 with 2 pages opens page 1.
        activePage = Math.clamp(page, 0, totalPages - 1);
    }

    /**
     * Whether any item in the given page range holds the active query - the arrows
     * light green when their side has something to find.
     */
    boolean matchBetween(int fromPage, int toPageExclusive) {
        if (!PvHighlight.active()) {
            return false;
        }
        // For example, with the current page at 2, checking pages before it covers sets 0 to 17;
        // the upper bound is capped at the number of sets.
        int lower = Math.max(0, fromPage * SETS_PER_PAGE);
        int upper = Math.min(sets.size(), toPageExclusive * SETS_PER_PAGE);
        for (int setIndex = lower; setIndex < upper; setIndex++) {
            if (PvHighlight.anyMatch(this.sets.get(setIndex))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void nextPage() {
        if (activePage < totalPages - 1) {
            activePage++;
        }
    }

    @Override
    public void previousPage() {
        if (activePage > 0) {
            activePage--;
        }
    }

    @Override
    public void markWidgetsAsVisible() {
        // Both flags are set together, so hidden buttons also stop taking clicks.
        nextPage.visible = true;
        previousPage.visible = true;
        nextPage.active = true;
        previousPage.active = true;
    }

    @Override
    public void markWidgetsAsInvisible() {
        nextPage.visible = false;
        previousPage.visible = false;
        nextPage.active = false;
        previousPage.active = false;
    }

    @Override
    public List<AbstractWidget> getButtons() {
        // A new list on each call, so changing it does not affect the stored buttons.
        List<AbstractWidget> buttons = new ArrayList<>();
        buttons.add(nextPage);
        buttons.add(previousPage);
        return buttons;
    }

    public List<List<ItemStack>> sets() {
        // Returns the stored outer list, which `List.copyOf` made unmodifiable; the rows inside it
        // can still be changed.
        return sets;
    }

    public int equipped() {
        return equipped;
    }

    public List<List<ItemStack>> setsForTesting() {
        return sets;
    }

    public int equippedForTesting() {
        return equipped;
    }

    public int activePageForTesting() {
        return activePage;
    }

    public int totalPagesForTesting() {
        return totalPages;
    }
}
