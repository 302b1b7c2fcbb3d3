/*
 * Shows a player's pets in three sub-tabs: the collection grid, Pet Score and autopet. The
 * constructor loads pet data from the profile, builds the three views over that shared data, and
 * fixes each sub-tab's label text from the data at that moment. Render, scroll and key events go
 * to whichever view the sub-tab rail has selected, with index 0 or any other unmatched index
 * falling to the grid. The rail itself handles clicks and keys first.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.pets;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** The pets tab: data sub-tabs for the pet collection, Pet Score, and autopet. */
public class PetsTab implements PvModernPage {
    private final PetsData data;
    private final PetsGrid grid;
    private final PetScoreView score;
    private final AutopetView autopet;
    private final PvSubTabs subTabs;

    public PetsTab(PvContext ctx) {
        this.data = new PetsData(ctx.playerProfile());
        this.grid = new PetsGrid(this.data);
        this.score = new PetScoreView(this.data);
        this.autopet = new AutopetView(this.data);
        // Entry order sets the indices the switches below rely on: 0 is the grid, 1 Pet Score, 2
        // Autopet.
        this.subTabs = new PvSubTabs("pets", List.of(
            new PvSubTabs.Entry("Pets", new ItemStack(Items.BONE),
                PetsData.count(this.data.owned.size(), "pet")),
            new PvSubTabs.Entry("Pet Score", new ItemStack(Items.EXPERIENCE_BOTTLE),
                "Score " + this.data.score() + " \u00b7 +" + this.data.magicFind() + " Magic Find"),
            new PvSubTabs.Entry("Autopet", new ItemStack(Items.REPEATER),
                this.data.hasAutopet ? this.autopet.usage() + " rules" : "No autopet data")));
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, int x, int y, int w, int h) {
        // Data is refreshed before anything is drawn, so the rail and the chosen view read the
        // same state this frame.
        this.data.refreshIfNeeded();
        this.subTabs.render(g, x, y, h, mouseX, mouseY);
        // Content sits to the right of the sub-tab rail.
        int cx = x + 22 + 4;
        int cw = w - 22 - 4;
        switch (this.subTabs.selected()) {
            case 1 -> this.score.render(g, mouseX, mouseY, cx, y, cw, h);
            case 2 -> this.autopet.render(g, mouseX, mouseY, cx, y, cw, h);
            default -> this.grid.render(g, mouseX, mouseY, cx, y, cw, h);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.subTabs.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        // Only the grid takes clicks, and only with button 0; the Pet Score and Autopet views
        // receive none.
        return this.subTabs.selected() == 0 && button == 0 && this.grid.mouseClicked(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        return switch (this.subTabs.selected()) {
            case 1 -> this.score.mouseScrolled(mouseX, mouseY, scrollY);
            case 2 -> this.autopet.mouseScrolled(mouseX, mouseY, scrollY);
            default -> this.grid.mouseScrolled(mouseX, mouseY, scrollY);
        };
    }

    @Override
    public boolean keyPressed(int keyCode, boolean menuKeyHeld, boolean clickModifierHeld) {
        // The rail sees each key first, and a key it consumes never reaches a view.
        if (this.subTabs.keyPressed(keyCode, menuKeyHeld)) {
            return true;
        }
        return switch (this.subTabs.selected()) {
            case 1 -> this.score.keyPressed(keyCode);
            case 2 -> this.autopet.keyPressed(keyCode);
            default -> this.grid.keyPressed(keyCode);
        };
    }

    @Override
    public String summary() {
        // Picks the first owned pet flagged active; when none is flagged, the summary omits the
        // active part.
        String active = this.data.owned.stream().filter(p -> p.active)
            .map(p -> p.name).findFirst().orElse(null);
        return "Pets " + this.data.owned.size()
            + " \u00b7 Pet score " + this.data.score() + " (+" + this.data.magicFind() + " MF)"
            + (active == null ? "" : " \u00b7 Active " + active);
    }

    @Override
    @Nullable
    public String missingData() {
        return this.data.hasPetsData ? null : "No pet data on this profile";
    }

    public List<String> textsForTesting() {
        // Refreshes as render does, so the test texts match what would be drawn: the summary
        // followed by the selected view's texts.
        this.data.refreshIfNeeded();
        List<String> texts = new ArrayList<>();
        texts.add(summary());
        texts.addAll(switch (this.subTabs.selected()) {
            case 1 -> this.score.textsForTesting();
            case 2 -> this.autopet.textsForTesting();
            default -> this.grid.textsForTesting();
        });
        return texts;
    }

    public void selectForTesting(int index) {
        // Changes the index the switches read, so later render and textsForTesting calls use that
        // view.
        this.subTabs.select(index);
    }
}
