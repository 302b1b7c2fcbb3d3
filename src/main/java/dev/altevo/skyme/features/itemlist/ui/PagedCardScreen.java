package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Base screen rendering a centered column of [CardWidget]s split into pages; the wheel (or a page
/// button) turns the page.
public abstract class PagedCardScreen extends Screen {
    /**
     * GAP is added after every card, including the last one, both when paging and when sizing the
     * centered block.
     */
    protected static final int GAP = 5;

    protected final @Nullable Screen parent;

    private final List<List<CardWidget>> pages = new ArrayList<>();
    private int page;
    private int columnLeft;
    private int columnTop;
    private int headerTop;

    protected PagedCardScreen(Component title, @Nullable Screen parent) {
        super(title);
        this.parent = parent;
    }

    /// The cards to show, top to bottom.
    protected abstract List<CardWidget> cards();

    /// Height reserved besides the cards (e.g. a header drawn in [#extractRenderState]).
    protected int reservedHeight() {
        return 0;
    }

    /// Width of the column the screen centers horizontally.
    protected int columnWidth() {
        return 176;
    }

    @Override
    protected void init() {
        List<CardWidget> cards = cards();
        pages.clear();
        // A page holds cards up to four fifths of the screen height.
        int available = this.height / 5 * 4 - reservedHeight();
        List<CardWidget> current = new ArrayList<>();
        int used = 0;
        for (CardWidget card : cards) {
            // A page is only closed when it already holds a card, so a card taller than the
            // available space still gets a page of its own. No card is dropped and no page is
            // empty.
            if (!current.isEmpty() && used + card.getHeight() > available) {
                pages.add(current);
                current = new ArrayList<>();
                used = 0;
            }
            current.add(card);
            // used includes the trailing GAP of earlier cards but not of the card being tested, so
            // the last card on a page may end at exactly `available`.
            used += card.getHeight() + GAP;
        }
        if (!current.isEmpty()) {
            pages.add(current);
        }
        // The page index survives re-init on resize. It falls back to the first page only when the
        // page count shrank below it.
        if (page >= pages.size()) {
            page = 0;
        }
        layoutPage();
    }

    private void layoutPage() {
        clearWidgets();
        // With no cards at all there is no page, so nothing is laid out except the reserved
        // height.
        List<CardWidget> stack = pages.isEmpty() ? List.of() : pages.get(page);
        int contentHeight = reservedHeight();
        for (CardWidget card : stack) {
            contentHeight += card.getHeight() + GAP;
        }
        boolean paged = pages.size() > 1;
        // Arrows + page indicator sit above the cards, so include them in the centered block.
        int blockHeight = contentHeight + (paged ? 18 : 0);
        this.columnLeft = (this.width - columnWidth()) / 2;
        // Clamped to 4 so a block taller than the screen still starts on screen instead of above
        // the top edge.
        this.headerTop = Math.max(4, (this.height - blockHeight) / 2);
        this.columnTop = this.headerTop + (paged ? 18 : 0);

        if (paged) {
            int arrowX = (this.width - 176) / 2;
            // The forward arrow sits 176 - 23 to the right, at the far end of the 176-wide span
            // the cards use.
            addRenderableWidget(new PageButton(arrowX, this.headerTop, false, b -> turn(-1), true));
            addRenderableWidget(new PageButton(
                    arrowX + 176 - 23, this.headerTop, true, b -> turn(1), true));
        }
        int y = this.columnTop + cardsTopOffset();
        int widgetX = (this.width - 176) / 2;
        for (CardWidget card : stack) {
            card.setPosition(widgetX, y);
            addRenderableWidget(card);
            y += card.getHeight() + GAP;
        }
        ItemListScreens.afterLayout(this);
    }

    /// Vertical room between the column top and the first card, for subclass decorations
    /// drawn in [#extractRenderState].
    protected int cardsTopOffset() {
        return 0;
    }

    /// Y of the column's top edge, below the page buttons.
    protected int columnTop() {
        return this.columnTop;
    }

    protected int columnLeft() {
        return this.columnLeft;
    }

    protected List<CardWidget> pageCards() {
        return pages.isEmpty() ? List.of() : pages.get(page);
    }

    private void turn(int delta) {
        if (pages.size() <= 1) {
            return;
        }
        // floorMod wraps in both directions: on 3 pages, page 0 with delta -1 goes to page 2.
        page = Math.floorMod(page + delta, pages.size());
        layoutPage();
    }

    /// Left and right edges of this screen's centered column.
    public int[] bounds() {
        return new int[]{columnLeft, columnLeft + columnWidth()};
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (pages.size() > 1) {
            // The indicator is 1-based, so the first of three pages reads "1 / 3".
            graphics.centeredText(this.font, (page + 1) + " / " + pages.size(),
                    this.width / 2, this.headerTop + 3, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Widgets get the scroll first. The page only turns when none of them consumed it.
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        if (pages.size() > 1 && scrollY != 0
                && mouseX >= columnLeft && mouseX < columnLeft + columnWidth()) {
            // Scrolling up (positive scrollY) goes back a page.
            turn(scrollY > 0 ? -1 : 1);
            SkyMeSounds.play(SkyMeSound.ITEM_LIST, () ->
                    Minecraft.getInstance().getSoundManager().play(
                            SimpleSoundInstance.forUI(
                                    SoundEvents.BOOK_PAGE_TURN, 1.0F)));
            return true;
        }
        return false;
    }

    /// The hovered item stack on the visible page.
    public @Nullable ItemStack hoveredStack() {
        for (CardWidget card : pageCards()) {
            ItemStack stack = card.hoveredStack();
            if (stack != null) {
                return stack;
            }
        }
        return null;
    }

    /// The hovered [RecipeCard] on the visible page (see [CardWidget#hoveredCardOnly]).
    public @Nullable RecipeCard hoveredRecipeCard() {
        for (CardWidget card : pageCards()) {
            if (card instanceof RecipeCard recipeCard && card.hoveredCardOnly()) {
                return recipeCard;
            }
        }
        return null;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (super.keyPressed(input)) {
            return true;
        }
        // The inventory key closes the screen like Escape, but only if no widget consumed it
        // first.
        if (this.minecraft.options.keyInventory.matches(input)) {
            onClose();
            return true;
        }
        return false;
    }

    /// Returns to [#parent] directly.
    public void back() {
        // Goes back exactly one step, unlike onClose, which skips every paged screen in the chain.
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Skip past chained paged screens.
        Screen target = parent;
        // Follows parent links past every PagedCardScreen, landing on the first other screen, or
        // on null when the chain ends.
        while (target instanceof PagedCardScreen previous) {
            target = previous.parent;
        }
        this.minecraft.gui.setScreen(target);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public int pageCountForTesting() {
        return pages.size();
    }

    public List<CardWidget> pageCardsForTesting() {
        return pageCards();
    }
}
