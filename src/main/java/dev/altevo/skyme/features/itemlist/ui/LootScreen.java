/*
 * Builds one LootCard per loot table of the given mob from the current repo data, with no cards
 * while that data is absent. The paging base class takes the column width, reserved height and top
 * offset from the overrides here. The background draws a frame around only the cards on the
 * current page, with the mob's name as a centered title.
 */
package dev.altevo.skyme.features.itemlist.ui;

import dev.altevo.skyme.features.itemlist.data.ItemListRepo;
import dev.altevo.skyme.features.itemlist.data.RepoData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A mob's drops, one card per loot table. */
public class LootScreen extends PagedCardScreen {
    /**
     * Extra space below the last card, inside the frame.
     */
    private static final int FRAME_PADDING = 6;

    private final RepoData.Mob mob;

    public LootScreen(@Nullable Screen parent, RepoData.Mob mob) {
        super(Component.literal(mob.name()), parent);
        this.mob = mob;
    }

    @Override
    protected List<CardWidget> cards() {
        // Read again on every call, so cards reflect whatever repo data is loaded at that moment.
        RepoData data = ItemListRepo.data();
        List<CardWidget> cards = new ArrayList<>();
        if (data == null) {
            return cards;
        }
        for (RepoData.LootTable table : this.mob.lootTables()) {
            cards.add(LootCard.table(data, table));
        }
        return cards;
    }

    @Override
    protected int reservedHeight() {
        return 30;
    }

    @Override
    protected int columnWidth() {
        return 188;
    }

    @Override
    protected int cardsTopOffset() {
        // Leaves room above the cards for the title line.
        return 10 + this.font.lineHeight + 2;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Example: with a line height of 9, the offset is 21, and two 50 px cards bring the frame
        // to 21 + 55 + 55 + 6 = 137.
        int contentHeight = cardsTopOffset();
        for (CardWidget card : pageCards()) {
            contentHeight += card.getHeight() + 5;
        }
        contentHeight += FRAME_PADDING;
        CardStyle.frame(graphics, columnLeft(), columnTop(), columnWidth(), contentHeight);
        // The title is drawn 10 px below the frame top, inside the space that cardsTopOffset
        // reserves.
        CardStyle.centeredText(graphics, this.font, this.title, this.width / 2, columnTop() + 2 + 8, 0xFF404040);
    }
}
