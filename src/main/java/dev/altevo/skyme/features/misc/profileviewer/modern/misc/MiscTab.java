/*
 * Builds the profile viewer's Misc page from four views (stats, essence shops, auctions, records)
 * and sends drawing, clicks, scrolls and keys to whichever one the sub-tab rail has selected. The
 * constructor builds each view from the context's profiles. It gives each rail entry an empty hint
 * when its view has data, and otherwise a reason the view is empty. attach passes the host to the
 * essence and records views. The records view also needs the player JSON, which is requested the
 * first time the Records sub-tab is drawn and handed over once that future completes.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.misc;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvHost;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.EssenceShops;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeRecords;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public class MiscTab implements PvModernPage {
    /**
     * These indexes follow the order of the entries given to PvSubTabs, so reordering that list
     * means renumbering them; any other index falls to the stats default.
     */
    private static final int STATS = 0;
    private static final int ESSENCE = 1;
    private static final int AUCTIONS = 2;
    private static final int RECORDS = 3;

    private final PvContext context;
    private final MiscStatsData data;
    private final MiscStatsView stats;
    private final EssenceShops essence;
    private final AuctionsView auctions;
    private final HomeRecords records;
    private final PvSubTabs subTabs;

    /**
     * Requested from context.player() on the first Records frame and kept, so every later frame
     * polls the same future.
     */
    private @Nullable CompletableFuture<JsonObject> player;
    /**
     * Set once the result or error has been passed to records, so the player is delivered only
     * once.
     */
    private boolean playerFed;

    public MiscTab(final PvContext context) {
        this.context = context;
        data = new MiscStatsData(context.hypixelProfile(), context.playerProfile());
        stats = new MiscStatsView(data);
        essence = new EssenceShops(context.playerProfile());
        auctions = new AuctionsView(context);
        records = new HomeRecords(context.hypixelProfile(), context.playerProfile());
        subTabs = new PvSubTabs("misc", List.of(
                new PvSubTabs.Entry("Stats", new ItemStack(Items.BOOK),
                        data.hasAnything ? "" : "No stats \u2013 the player's API settings may be off"),
                new PvSubTabs.Entry("Essence Shops", MiscIcons.essence("WITHER"),
                        essence.hasData() ? "" : "No essence or perks on this profile"),
                new PvSubTabs.Entry("Auctions", new ItemStack(Items.GOLDEN_HORSE_ARMOR),
                        auctions.hasStats() ? "" : "No lifetime auction stats; live auctions load when shown"),
                new PvSubTabs.Entry("Records", new ItemStack(Items.GOLDEN_CARROT),
                        records.hasData() ? "" : "No records on this profile")));
    }

    @Override
    public void attach(final PvHost host) {
        essence.attach(host);
        records.attach(host);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, int x, int y, int w, int h) {
        subTabs.render(graphics, x, y, h, mouseX, mouseY);
        // Body sits to the right of the sub-tab rail
        int bodyX = x + 22 + 4;
        // The rail is 22 px wide plus a 4 px gap; for example x=10, w=300 puts the body at x 36
        // with width 274.
        int bodyW = w - 22 - 4;
        // An exception from any sub-view is logged with the sub-tab name and replaced by a notice
        // card, so the rest of the screen still draws.
        try {
            switch (subTabs.selected()) {
                case ESSENCE -> essence.render(graphics, mouseX, mouseY, a, bodyX, y, bodyW, h);
                case AUCTIONS -> auctions.render(graphics, mouseX, mouseY, bodyX, y, bodyW, h);
                case RECORDS -> {
                    // Runs on each frame only while Records is shown, so the player request starts
                    // only when that sub-tab is first opened.
                    feedPlayer();
                    records.render(graphics, mouseX, mouseY, a, bodyX, y, bodyW, h);
                }
                default -> {
                    if (data.hasAnything) {
                        stats.render(graphics, mouseX, mouseY, bodyX, y, bodyW, h);
                    } else {
                        notice(graphics, "No stats \u2013 the player's API settings may be off",
                                bodyX, y, bodyW, h);
                    }
                }
            }
        } catch (final Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't draw the Misc tab's {} sub-tab",
                    subTabs.selectedName(), e);
            notice(graphics, "Couldn't show this part of the profile", bodyX, y, bodyW, h);
        }
    }

    private void feedPlayer() {
        // Called on every frame, before the delivered check, so it still runs after the player has
        // been handed over.
        records.requestSynced(context);
        if (playerFed) return;
        if (player == null) player = context.player();
        // Non-blocking: while the future is pending this returns and tries again next frame, so
        // the join below never waits.
        if (!player.isDone()) return;
        playerFed = true;
        try {
            // A future that completed with an error makes join throw, and records is given the
            // error text instead of the player.
            records.setPlayer(player.join());
        } catch (final Exception e) {
            records.setPlayerError(ProfileViewer.errorMessage(e));
        }
    }

    private static void notice(GuiGraphicsExtractor graphics, String text, int x, int y, int w, int h) {
        PvKit.card(graphics, x, y, w, h);
        Font font = PvKit.font();
        // Trims the text to the card width minus 10 px of padding.
        text = PvKit.fit(text, w - 10);
        // Centres the line both ways using 8 px as the text height; for h=100 the text sits at
        // y+46.
        graphics.text(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2, -6050631, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The rail takes clicks first, so a click that switches tabs never reaches a view; stats
        // and auctions receive no clicks at all.
        if (subTabs.mouseClicked(mouseX, mouseY)) return true;
        return switch (subTabs.selected()) {
            case ESSENCE -> essence.mouseClicked(mouseX, mouseY, button);
            case RECORDS -> records.mouseClicked(mouseX, mouseY, button);
            default -> false;
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Scrolls go straight to the selected view; the rail gets none.
        return switch (subTabs.selected()) {
            case ESSENCE -> essence.mouseScrolled(mouseX, mouseY, delta);
            case AUCTIONS -> auctions.mouseScrolled(mouseX, mouseY, delta);
            case RECORDS -> records.mouseScrolled(mouseX, mouseY, delta);
            default -> stats.mouseScrolled(mouseX, mouseY, delta);
        };
    }

    @Override
    public boolean keyPressed(int keyCode, boolean shift, boolean control) {
        if (subTabs.keyPressed(keyCode, shift)) return true;
        // The rail still sees keys held with control, but such keys are never passed on to a view.
        if (control) return false;
        return switch (subTabs.selected()) {
            case ESSENCE -> essence.keyPressed(keyCode, shift, control);
            case AUCTIONS -> auctions.keyPressed(keyCode);
            case RECORDS -> records.keyPressed(keyCode, shift, control);
            default -> stats.keyPressed(keyCode);
        };
    }

    @Override
    public @Nullable String summary() {
        // Records never contributes. Stats and auctions opt out by returning null, essence by
        // hasData. With no parts the result is null; otherwise the parts are joined with a middle
        // dot.
        List<String> parts = new ArrayList<>();
        String statsSummary = stats.summary();
        if (statsSummary != null) parts.add(statsSummary);
        if (essence.hasData()) parts.add(essence.summary());
        String auctionsSummary = auctions.summary();
        if (auctionsSummary != null) parts.add(auctionsSummary);
        return parts.isEmpty() ? null : String.join(" \u00b7 ", parts);
    }

    @Override
    public @Nullable String missingData() {
        // Reports only for the selected sub-tab; Auctions never reports missing data.
        return switch (subTabs.selected()) {
            case ESSENCE -> essence.missingData();
            case AUCTIONS -> null;
            case RECORDS -> records.missingData();
            default -> data.hasAnything ? null : "No stats \u2013 the player's API settings may be off";
        };
    }

    /**
     * Joins the test texts in rail order: stats, essence, auctions, records.
     */
    public List<String> textsForTesting() {
        List<String> out = new ArrayList<>(stats.textsForTesting());
        out.addAll(essence.textsForTesting());
        out.addAll(auctions.textsForTesting());
        out.addAll(records.textsForTesting());
        return out;
    }
}
