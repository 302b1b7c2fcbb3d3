/*
 * Draws the Misc tab's auction panel as one scrollable card. Lifetime stats are read once in the
 * constructor. The first render() starts the live-auctions future, which listings() re-reads every
 * frame and which stays empty until the future completes normally. Content height is worked out up
 * front from the same row counts the drawing then walks. MiscScroll turns that height into an
 * offset shared by wheel and key input.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.misc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Misc tab's Auctions view: lifetime auction stats from the profile, then the player's live
 * auctions, which are asked of Hypixel the first time the view is shown.
 */
final class AuctionsView {
    private static final int PAD = 5;
    private static final ItemStack GOLD = new ItemStack(Items.GOLD_INGOT);
    private static final ItemStack BID = new ItemStack(Items.GOLDEN_HORSE_ARMOR);
    private static final ItemStack SOLD = new ItemStack(Items.EMERALD);
    private static final ItemStack ENDED = new ItemStack(Items.BARRIER);

    /** Lifetime stats: label and value, from {@code player_stats.auctions}. */
    private final List<String[]> stats = new ArrayList<>();
    private final PvContext context;
    /**
     * Null until the first render() starts the request. The same future is reused after that, so
     * the view asks only once.
     */
    private @Nullable CompletableFuture<JsonObject> live;
    private final MiscScroll scroll = new MiscScroll(PvKit.ROW);

    private record Listing(String name, double price, boolean bin, boolean sold, long end) {}

    AuctionsView(PvContext context) {
        this.context = context;
        JsonObject auctions = PvJson.get(context.playerProfile(), "player_stats.auctions") instanceof JsonObject a ? a : null;
        if (auctions != null) {
            stat(auctions, "created", "Created");
            stat(auctions, "completed", "Completed");
            stat(auctions, "no_bids", "No bids");
            stat(auctions, "gold_earned", "Coins earned");
            stat(auctions, "fees", "Fees paid");
            stat(auctions, "bids", "Bids placed");
            stat(auctions, "won", "Auctions won");
            stat(auctions, "highest_bid", "Highest bid");
            stat(auctions, "gold_spent", "Coins spent");
        }
    }

    private void stat(JsonObject auctions, String key, String label) {
        // Each entry is a {label, formatted value} pair, and only keys present in the JSON get
        // one, in the constructor's call order. summary() later finds the earned coins by this
        // label text.
        if (auctions.has(key)) stats.add(new String[]{label, PvKit.full(PvJson.getDouble(auctions, key, 0))});
    }

    boolean hasStats() {
        return !stats.isEmpty();
    }

    private List<Listing> listings() {
        CompletableFuture<JsonObject> request = live;
        // A pending or failed request gives no listings, which also means getNow(null) below only
        // ever reads a completed value.
        if (request == null || !request.isDone() || request.isCompletedExceptionally()) return List.of();
        List<Listing> out = new ArrayList<>();
        for (JsonElement element : PvJson.array(request.getNow(null), "auctions")) {
            if (!(element instanceof JsonObject auction)) continue;
            String name = PvJson.getString(auction, "item_name");
            double bid = PvJson.getDouble(auction, "highest_bid_amount", 0);
            // Shows the highest bid once one exists, and otherwise the starting bid.
            double price = bid > 0 ? bid : PvJson.getDouble(auction, "starting_bid", 0);
            // An auction counts as sold when "claimed" reads as the string "true" or any bidder
            // has claimed.
            boolean sold = "true".equals(PvJson.getString(auction, "claimed")) || !PvJson.array(auction, "claimed_bidders").isEmpty();
            // A missing item name shows as "?", and formatting codes are stripped from present
            // ones.
            out.add(new Listing(name == null ? "?" : ChatFormatting.stripFormatting(name), price,
                    "true".equals(PvJson.getString(auction, "bin")), sold, PvJson.getLong(auction, "end", 0)));
        }
        return out;
    }

    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int w, int h) {
        if (live == null) live = context.auctions();
        PvKit.card(g, x, y, w, h);
        List<Listing> listings = listings();
        // This must match the rowY steps below: 14 for the Lifetime label, one row per stat, 16
        // for the 4-pixel gap plus the 12-pixel label, then one row per listing. Each list
        // reserves at least one row for its empty, loading or error line. For example, no stats
        // and three listings give 14 + 1 row + 16 + 3 rows.
        int content = 14 + Math.max(1, stats.size()) * PvKit.ROW + 16 + Math.max(1, listings.size()) * PvKit.ROW;
        int offset = scroll.update(x, y, w, h, content + PAD * 2);
        int inner = w - PAD * 2 - (scroll.scrollable() ? MiscScroll.BAR_SPACE : 0);
        List<Component> tooltip = null;
        g.enableScissor(x, y, x + w, y + h);
        // Rows are shifted up by the scroll offset and clipped by the scissor set above.
        int rowY = y + PAD - offset;
        PvKit.label(g, "Lifetime", x + PAD, rowY, true);
        rowY += 14;
        if (stats.isEmpty()) {
            PvKit.text(g, PvKit.fit("No lifetime auction stats", inner), x + PAD, rowY, PvKit.WELL_MUTED);
            rowY += PvKit.ROW;
        }
        for (String[] stat : stats) {
            PvKit.statRow(g, GOLD, stat[0], stat[1], PvKit.GOLD, x + PAD, rowY, inner, mouseX, mouseY);
            rowY += PvKit.ROW;
        }
        rowY += 4;
        PvKit.label(g, "Live auctions", x + PAD, rowY, true);
        rowY += 12;
        CompletableFuture<JsonObject> request = live;
        if (!request.isDone()) {
            PvKit.text(g, "Loading…", x + PAD, rowY, PvKit.WELL_MUTED);
        } else if (request.isCompletedExceptionally()) {
            // The future is already done here, so handle() completes at once and getNow returns
            // the error message.
            String error = request.handle((ok, e) -> e == null ? "" : ProfileViewer.errorMessage(e)).getNow("");
            PvKit.text(g, PvKit.fit(error, inner), x + PAD, rowY, PvKit.WELL_MUTED);
        } else if (listings.isEmpty()) {
            PvKit.text(g, "No live auctions", x + PAD, rowY, PvKit.WELL_MUTED);
        }
        long now = System.currentTimeMillis();
        for (Listing listing : listings) {
            // An end of 0 means the end time is unknown, and such a listing is never counted as
            // ended.
            boolean ended = listing.end() > 0 && listing.end() <= now;
            // The icon follows the listing's state: sold first, then ended, then still open. A
            // true result from statRow picks this listing's tooltip, and the last row that returns
            // true wins.
            if (PvKit.statRow(g, listing.sold() ? SOLD : ended ? ENDED : BID, listing.name(), PvKit.compact(listing.price()),
                    listing.sold() ? 0xFF55FF55 : PvKit.GOLD, x + PAD, rowY, inner, mouseX, mouseY)) {
                tooltip = List.of(Component.literal(listing.name()).withStyle(ChatFormatting.WHITE),
                        Component.literal((listing.bin() ? "BIN " : "Auction ") + PvKit.full(listing.price()) + " coins").withStyle(ChatFormatting.GOLD),
                        Component.literal(listing.sold() ? "Sold" : ended ? "Ended" : "Ends in " + PvKit.time(listing.end() - now))
                                .withStyle(ChatFormatting.GRAY));
            }
            rowY += PvKit.ROW;
        }
        g.disableScissor();
        scroll.drawBar(g);
        // The tooltip is drawn after the scissor is off so it isn't clipped, and only while the
        // pointer is inside the scrolling area.
        if (tooltip != null && scroll.inView(mouseX, mouseY)) PvKit.tooltip(g, tooltip, mouseX, mouseY);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return scroll.wheel(mouseX, mouseY, delta);
    }

    boolean keyPressed(int keyCode) {
        return scroll.key(keyCode);
    }

    @Nullable String summary() {
        for (String[] stat : stats) {
            // Depends on the exact "Coins earned" label set in the constructor.
            if (stat[0].equals("Coins earned")) return "AH earned " + stat[1];
        }
        return null;
    }

    List<String> textsForTesting() {
        List<String> out = new ArrayList<>();
        for (String[] stat : stats) out.add(stat[0] + " " + stat[1]);
        for (Listing listing : listings()) out.add("Auction " + listing.name() + " " + PvKit.compact(listing.price()));
        return out;
    }
}
