/*
 * Gathers every item view a member has data for into one page, switching between them with a row
 * of square buttons under the active view. Each view is built once in the constructor through a
 * supplier, so a view whose data fails to read is logged and left out while the rest still work.
 * The select method keeps the selected index, the buttons' selected flags and each view's widget
 * visibility in step, and every way of switching goes through it. The page-wide visible flag
 * decides whether a newly selected view shows its widgets. Container draws chest-style grids split
 * into pages, with arrows and search-highlight hints.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.ItemBackgroundManager;
import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;
import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerPage;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.PvStyle;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.BackpackItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.PagedItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.PetsInventoryItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Inventories page: one view per place items are kept (inventory, ender chest, backpacks,
 * wardrobe, equipment, accessory bag, pets), picked with the buttons along its bottom.
 */
public class InventoryPage implements ProfileViewerPage {
    /**
     * Font shared by the page, its buttons and every Container render.
     */
    private static final Font FONT = Minecraft.getInstance().font;

    /** One selectable view; {@code key} is the name the search opens it by. */
    private record View(String key, String name, ItemStack icon, ProfileViewerPage page, ViewButton button) {}

    /**
     * Position in this list is also each ViewButton's index, so entries are only ever appended.
     */
    private final List<View> views = new ArrayList<>();
    private final boolean hasInventory;
    /**
     * Index into views of the shown view; starts at the first.
     */
    private int active = 0;
    /**
     * Whether the whole page is showing, so a view chosen while hidden keeps its widgets hidden.
     */
    private boolean visible = true;

    public InventoryPage(JsonObject member) {
        JsonObject inventory = member.get("inventory") instanceof JsonObject i ? i : null;
        this.hasInventory = inventory != null;
        JsonObject bags = inventory != null && inventory.get("bag_contents") instanceof JsonObject b ? b : null;
        // Inventory, wardrobe and equipment are always attempted; an absent inventory object gives
        // the inventory view an empty one instead of null.
        add("inventory", "Inventory", PvIcons.CHEST, () -> new PlayerInventory(inventory != null ? inventory : new JsonObject()));
        // The remaining views are added only when their data object exists.
        if (inventory != null && inventory.get("ender_chest_contents") instanceof JsonObject ender) {
            add("enderchest", "Ender Chest", PvIcons.E_CHEST, () -> new Container("Ender Chest", new ItemLoader(), ender, 45));
        }
        if (inventory != null && inventory.get("backpack_contents") instanceof JsonObject backpacks) {
            JsonObject icons = inventory.get("backpack_icons") instanceof JsonObject o ? o : null;
            add("backpack", "Backpacks", PvSkulls.BACKPACK, () -> new Container("Backpack", new BackpackItemLoader(icons), backpacks, 54));
        }
        add("wardrobe", "Wardrobe", PvIcons.L_CHESTPLATE, () -> Wardrobe.armor(member));
        add("equipment", "Equipment", PvIcons.BROWN_HARNESS, () -> new EquipmentPage(member));
        if (bags != null && bags.get("talisman_bag") instanceof JsonObject accessories) {
            add("accessoryBag", "Accessory Bag", PvSkulls.ACCESSORY_BAG, () -> new Container("Accessory Bag", new ItemLoader(), accessories, 45));
        }
        if (member.get("pets_data") instanceof JsonObject) {
            add("pets", "Pets", PvIcons.BONE, () -> new Container("Pets", new PetsInventoryItemLoader(), member, 36));
        }
        // Marks the first view's button to match active starting at 0.
        if (!views.isEmpty()) views.getFirst().button().selected = true;
    }

    /** A view that can't be read is left out, so the others still show. */
    private void add(String key, String name, ItemStack icon, Supplier<@Nullable ProfileViewerPage> page) {
        try {
            ProfileViewerPage built = page.get();
            if (built == null) return;
            // The index is taken before appending, so it equals the view's position; a view that
            // throws or yields null is never appended and leaves no gap.
            int index = views.size();
            views.add(new View(key, name, icon, built, new ViewButton(this, index, name, icon)));
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the {} view", name, e);
        }
    }

    /** Opens the view called {@code key} on {@code page} (the search's way in). */
    public void show(String key, int page) {
        for (int i = 0; i < views.size(); i++) {
            // A key with no matching view changes nothing.
            if (!views.get(i).key().equals(key)) continue;
            select(i);
            // After switching, the page number goes to the view's own paging; page types not
            // listed ignore it.
            switch (views.get(i).page()) {
                case Container container -> container.showPage(page);
                case Wardrobe wardrobe -> wardrobe.showPage(page);
                case EquipmentPage equipment -> equipment.showPage(page);
                default -> { }
            }
        }
    }

    /** The next view, or the one before with {@code backwards}, wrapping round. */
    public void cycle(boolean backwards) {
        if (views.isEmpty()) return;
        // floorMod makes stepping back from the first view land on the last: with 7 views, active
        // 0 goes to 6.
        select(Math.floorMod(active + (backwards ? -1 : 1), views.size()));
    }

    private void select(int index) {
        // Reselecting the current view, or an out-of-range index, does nothing.
        if (index == active || index < 0 || index >= views.size()) return;
        // The old view's widgets are hidden first so its arrows can't be clicked while another
        // view is shown.
        views.get(active).page().markWidgetsAsInvisible();
        views.get(active).button().selected = false;
        active = index;
        views.get(active).button().selected = true;
        if (visible) views.get(active).page().markWidgetsAsVisible();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta, int x, int y) {
        if (views.isEmpty()) return;
        views.get(active).page().extractRenderState(g, mouseX, mouseY, delta, x, y);
        // Buttons are 20 px wide at a 22 px pitch, centred in 223 px: seven views start at x +
        // (223 - 154) / 2 = x + 34.
        int left = x + (223 - views.size() * 22) / 2;
        for (int i = 0; i < views.size(); i++) {
            ViewButton button = views.get(i).button();
            button.setX(left + i * 22);
            // Buttons are placed every frame, which moves them from their off-screen starting spot
            // at -1000, -1000.
            button.setY(y + 156);
            button.extractRenderState(g, mouseX, mouseY, delta);
        }
    }

    @Override
    public List<AbstractWidget> getButtons() {
        // Every view's widgets are returned, not just the active one's, so the screen holds them
        // all and visibility decides which respond.
        List<AbstractWidget> buttons = new ArrayList<>();
        for (View view : views) {
            buttons.add(view.button());
            List<AbstractWidget> own = view.page().getButtons();
            if (own != null) buttons.addAll(own);
        }
        return buttons;
    }

    @Override
    public void markWidgetsAsVisible() {
        visible = true;
        for (View view : views) view.button().visible = view.button().active = true;
        // Only the active view shows its widgets, while hiding below clears every view.
        if (!views.isEmpty()) views.get(active).page().markWidgetsAsVisible();
    }

    @Override
    public void markWidgetsAsInvisible() {
        visible = false;
        for (View view : views) {
            view.button().visible = view.button().active = false;
            view.page().markWidgetsAsInvisible();
        }
    }

    @Override
    public @Nullable String missingData() {
        // Only an absent "inventory" object counts as missing; views built from other member data
        // may still show.
        return hasInventory ? null : "No inventory data – the player's Inventory API is off";
    }

    /** The square button that picks one view. */
    private static final class ViewButton extends AbstractButton {
        private final InventoryPage owner;
        private final int index;
        private final ItemStack icon;
        /**
         * Drives the selected look in extractContents; set by the page's constructor and by
         * select.
         */
        private boolean selected;

        ViewButton(InventoryPage owner, int index, String name, ItemStack icon) {
            // Starts off-screen until the page positions it while rendering.
            super(-1000, -1000, 20, 20, Component.literal(name));
            this.owner = owner;
            this.index = index;
            this.icon = icon;
            setTooltip(Tooltip.create(Component.literal(name)));
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // Goes through select so the old view's widgets and button state are cleared too.
            owner.select(index);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            PvStyle.subPageButton(graphics, getX(), getY(), selected, isHoveredOrFocused());
            graphics.item(icon, getX() + 2, getY() + 2);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }

    /** A chest-like view of one loaded container, split into pages. */
    private static final class Container implements ProfileViewerPage {
        private final String title;
        private final ReloadingItems items;
        private final int perPage;
        /**
         * Both arrows start off-screen and are positioned each frame, only when there is more than
         * one page.
         */
        private final PaginationButton previousPage = new PaginationButton(this, -1000, 0, false);
        private final PaginationButton nextPage = new PaginationButton(this, -1000, 0, true);
        /**
         * Zero-based current page; kept in range by showPage and re-clamped on every render.
         */
        private int page = 0;

        Container(String title, ItemLoader loader, JsonObject data, int perPage) {
            this.title = title;
            this.items = new ReloadingItems(loader, data);
            this.perPage = perPage;
        }

        /** Start, size, rows and title of each page. */
        private List<PagedItemLoader.PageInfo> pages() {
            List<ItemStack> stacks = items.get();
            // A paged loader supplies its own page layout; otherwise the stacks are cut into
            // perPage chunks.
            if (items.loader() instanceof PagedItemLoader paged) return paged.pages();
            List<PagedItemLoader.PageInfo> out = new ArrayList<>();
            // The loop runs at least once, so an empty container still gets one empty page with
            // one row. 100 stacks at 45 per page give pages at 0, 45 and 90 holding 45, 45 and 10
            // items, drawn as 5, 5 and 2 rows, since rows are (size + 8) / 9.
            for (int start = 0; start < Math.max(1, stacks.size()); start += perPage) {
                int size = Math.min(perPage, Math.max(0, stacks.size() - start));
                out.add(new PagedItemLoader.PageInfo(start, size, Math.max(1, (size + 8) / 9), null));
            }
            return out;
        }

        void showPage(int index) {
            // An out-of-range page from the search is clamped to the first or last page.
            page = Math.clamp(index, 0, Math.max(0, pages().size() - 1));
        }

        @Override
        public void nextPage() {
            if (page < pages().size() - 1) page++;
        }

        @Override
        public void previousPage() {
            if (page > 0) page--;
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta, int x, int y) {
            List<ItemStack> stacks = items.get();
            List<PagedItemLoader.PageInfo> pages = pages();
            // Re-clamped every frame so a shrunken page list can't make pages.get fail; the empty
            // fallback covers a paged loader that reports no pages.
            page = Math.clamp(page, 0, Math.max(0, pages.size() - 1));
            PagedItemLoader.PageInfo info = pages.isEmpty() ? new PagedItemLoader.PageInfo(0, 0, 1, null) : pages.get(page);
            int top = y + 2;
            PvStyle.container(g, x, top, 9, info.rows());
            // A page's own title, which only a paged loader sets, wins over the container's.
            g.text(FONT, info.title() != null ? info.title().getString() : title, x + 7, top + 7, PvStyle.labelColor(), false);
            ItemStack hovered = null;
            // Stops at the page's size or the end of the loaded stacks, whichever comes first.
            for (int i = 0; i < info.size() && info.start() + i < stacks.size(); i++) {
                ItemStack stack = stacks.get(info.start() + i);
                if (stack.isEmpty()) continue;
                // Nine slots per row, 18 px apart.
                int slotX = x + 8 + (i % 9) * 18;
                int slotY = top + 18 + (i / 9) * 18;
                // Layers go in order: background, search highlight, protection icon, item,
                // decorations, then slot text, each drawn over the last.
                ItemBackgroundManager.drawBackgrounds(stack, g, slotX, slotY);
                PvHighlight.slot(g, stack, slotX, slotY);
                ItemProtection.drawSlotIcon(g, stack, slotX, slotY);
                g.item(stack, slotX, slotY);
                g.itemDecorations(FONT, stack, slotX, slotY);
                SlotTextManager.extractSlotText(g, FONT, null, stack, i, slotX, slotY);
                // The hit area reaches one pixel past the 16 px item on each side, 18 px in all,
                // matching the slot pitch.
                if (mouseX > slotX - 2 && mouseX < slotX + 17 && mouseY > slotY - 2 && mouseY < slotY + 17) hovered = stack;
            }
            PvHighlight.finishSlots(g);
            if (pages.size() > 1) {
                previousPage.setX(x + 44);
                previousPage.setY(y + 136);
                previousPage.extractRenderState(g, mouseX, mouseY, delta);
                g.centeredText(FONT, "Page: " + (page + 1) + "/" + pages.size(), x + 88, y + 140, Color.WHITE.getRGB());
                nextPage.setX(x + 121);
                nextPage.setY(y + 136);
                nextPage.extractRenderState(g, mouseX, mouseY, delta);
                if (PvHighlight.active()) {
                    // The arrows report whether any earlier page (0 up to this one) or any later
                    // page holds a stack matching the highlight.
                    PvHighlight.arrows(g, x, y, matches(stacks, pages, 0, page), matches(stacks, pages, page + 1, pages.size()));
                }
            }
            if (hovered != null) {
                // The tooltip is drawn last so it sits above the grid and arrows.
                FancyTooltips.drawItem(g, FONT, hovered, mouseX, mouseY);
                PvHighlight.hovered(hovered);
            }
        }

        private static boolean matches(List<ItemStack> stacks, List<PagedItemLoader.PageInfo> pages, int from, int to) {
            for (int p = from; p < to; p++) {
                PagedItemLoader.PageInfo info = pages.get(p);
                // Both bounds are clamped to the loaded stacks so subList can't throw when a
                // page's declared range runs past them: a page starting at 90 of size 45 over 100
                // stacks checks 90 to 100.
                int end = Math.min(stacks.size(), info.start() + info.size());
                if (PvHighlight.anyMatch(stacks.subList(Math.min(info.start(), end), end))) return true;
            }
            return false;
        }

        @Override
        public List<AbstractWidget> getButtons() {
            // Both arrows are handed out together and are always shown or hidden as a pair.
            return List.of(nextPage, previousPage);
        }

        @Override
        public void markWidgetsAsVisible() {
            nextPage.visible = previousPage.visible = nextPage.active = previousPage.active = true;
        }

        @Override
        public void markWidgetsAsInvisible() {
            nextPage.visible = previousPage.visible = nextPage.active = previousPage.active = false;
        }
    }
}
