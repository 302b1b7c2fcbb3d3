/*
 * Builds the Crimson Isle profile page from the player profile. The constructor reads a
 * CrimsonData once, and when it has data, it creates the overview, Kuudra and Abiphone views over
 * it; otherwise it stores a missing-data message and every handler exits early. Render, click,
 * scroll and key events go first to the sub-tab strip, then to whichever view the strip's selected
 * index picks. The strip is rebuilt during render whenever the repo stamp has moved, so its item
 * icons follow repo reloads.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Crimson Isle page: Overview, Kuudra and Abiphone sub-tabs, each handling its own
 * scrolling and clicks.
 */
public class CrimsonTab implements PvModernPage {

    /**
     * These indices must match the order of the entries passed to PvSubTabs in subTabs(); any
     * other selected value falls to the default branches, which use the overview.
     */
    private static final int OVERVIEW = 0;
    private static final int KUUDRA = 1;
    private static final int ABIPHONE = 2;

    private final CrimsonData data;
    private final @Nullable CrimsonOverview overview;
    private final @Nullable KuudraView kuudra;
    private final @Nullable AbiphoneView abiphone;
    private final @Nullable String missing;
    private PvSubTabs subTabs;
    // Rebuild the tab list when the repo regenerates.
    private long repoIcons;

    public CrimsonTab(PvContext context) {
        this.data = new CrimsonData(context.playerProfile());
        // The message and all three views hang off the same hasData flag, so either missing is set
        // or all views exist; the later null checks repeat this for the nullness annotations.
        this.missing = this.data.hasData ? null
            : "No Crimson Isle data on this profile (the player hasn't been to the Crimson Isle yet)";
        this.overview = this.data.hasData ? new CrimsonOverview(this.data) : null;
        this.kuudra = this.data.hasData ? new KuudraView(this.data,
            context.hypixelProfile(), context.playerProfile(), context.stats()) : null;
        this.abiphone = this.data.hasData ? new AbiphoneView(this.data) : null;
        this.subTabs = subTabs();
    }

    private PvSubTabs subTabs() {
        // The stamp is recorded before the entries resolve their icons, so render rebuilds only
        // after a later repo change.
        this.repoIcons = CrimsonUi.repoStamp();
        // The Kuudra entry shows the run total, e.g. "12 runs", and the Abiphone entry shows a
        // note only when the profile has no Abiphone data.
        String runs = this.data.hasData ? this.data.kuudraTotal() + " runs" : "";
        return new PvSubTabs("crimson", List.of(
            new PvSubTabs.Entry("Overview", CrimsonUi.icon("MAGE_EMISSARY_NPC", Items.MAGMA_CREAM)),
            new PvSubTabs.Entry("Kuudra", PvSkulls.KUUDRA, runs),
            new PvSubTabs.Entry("Abiphone",
                CrimsonUi.icon("ABIPHONE_XIV_ENORMOUS", Items.SKELETON_SKULL),
                this.data.hasAbiphone ? "" : "No Abiphone data")));
    }

    @Override
    public void render(GuiGraphicsExtractor gui, int mouseX, int mouseY, float a, int x, int y, int w, int h) {
        if (this.missing != null || this.overview == null || this.kuudra == null || this.abiphone == null) {
            CrimsonUi.notice(gui, this.missing != null ? this.missing : "No Crimson Isle data", x, y, w, h);
            return;
        }
        if (this.repoIcons != CrimsonUi.repoStamp()) {
            this.subTabs = subTabs();
        }
        this.subTabs.render(gui, x, y, h, mouseX, mouseY);
        // Content is shifted 26px (22 + 4) right of x and narrowed by the same amount, leaving
        // that strip for the sub-tabs drawn at x.
        int contentX = x + 22 + 4;
        int contentWidth = w - 22 - 4;
        switch (this.subTabs.selected()) {
            case ABIPHONE -> this.abiphone.render(gui, mouseX, mouseY, contentX, y, contentWidth, h);
            case KUUDRA -> this.kuudra.render(gui, mouseX, mouseY, contentX, y, contentWidth, h);
            default -> this.overview.render(gui, mouseX, mouseY, contentX, y, contentWidth, h);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The overview is not checked here because it never receives clicks: its tab falls to the
        // default branch and returns false.
        if (this.missing != null || this.kuudra == null || this.abiphone == null) {
            return false;
        }
        if (this.subTabs.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        // Sub-tab clicks are accepted for any button, but content clicks only for button 0; other
        // buttons over content return false.
        return button == 0 && switch (this.subTabs.selected()) {
            case ABIPHONE -> this.abiphone.mouseClicked(mouseX, mouseY);
            case KUUDRA -> this.kuudra.mouseClicked(mouseX, mouseY);
            default -> false;
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scalePer) {
        if (this.missing != null || this.overview == null || this.kuudra == null || this.abiphone == null) {
            return false;
        }
        return switch (this.subTabs.selected()) {
            case ABIPHONE -> this.abiphone.mouseScrolled(mouseX, mouseY, scalePer);
            case KUUDRA -> this.kuudra.mouseScrolled(mouseX, mouseY, scalePer);
            default -> this.overview.mouseScrolled(mouseX, mouseY, scalePer);
        };
    }

    @Override
    public boolean keyPressed(int key, boolean initialisePressed, boolean sectionChanged) {
        // When sectionChanged is true, the key is consumed by neither the sub-tabs nor the views.
        if (this.missing != null || this.overview == null || this.kuudra == null || this.abiphone == null || sectionChanged) {
            return false;
        }
        if (this.subTabs.keyPressed(key, initialisePressed)) {
            return true;
        }
        return switch (this.subTabs.selected()) {
            case ABIPHONE -> this.abiphone.keyPressed(key);
            case KUUDRA -> this.kuudra.keyPressed(key);
            default -> this.overview.keyPressed(key);
        };
    }

    @Override
    public @Nullable String summary() {
        // Only the Kuudra view and the data are used, so the other views are not checked.
        if (this.missing != null || this.kuudra == null) {
            return null;
        }
        // A blank faction gives "no faction". Otherwise the prettified faction name is followed by
        // the mage reputation if the name starts with "mage" in any case, and by the barbarian
        // reputation if not.
        String faction = this.data.faction.isBlank()
            ? "no faction"
            : CrimsonUi.pretty(this.data.faction) + " " + PvKit.full(
            this.data.faction.toLowerCase(java.util.Locale.ROOT).startsWith("mage")
                ? (double) this.data.mageRep : this.data.barbarianRep);
        // The parts are joined with " · ": the Kuudra summary, the dojo total with the belt name
        // indexed from BELTS by belt(), then the faction.
        return this.kuudra.summary()
            + " · Dojo " + PvKit.full(this.data.dojoTotal())
            + " (" + CrimsonData.BELTS[this.data.belt()] + ")"
            + " · " + faction;
    }

    @Override
    public @Nullable String missingData() {
        return this.missing;
    }

    /**
     * Collects the text of all three views whatever tab is selected; without data, it returns a
     * one-element list holding the message that render would show.
     */
    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        if (this.missing != null || this.overview == null || this.kuudra == null || this.abiphone == null) {
            texts.add(this.missing != null ? this.missing : "No Crimson Isle data");
            return texts;
        }
        texts.addAll(this.overview.textsForTesting());
        texts.addAll(this.kuudra.textsForTesting());
        texts.addAll(this.abiphone.textsForTesting());
        return texts;
    }
}
