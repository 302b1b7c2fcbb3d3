/*
 * Turns the server's JSON replies for three Bazaar flip tabs (mayor, fusion and shard salvage)
 * into table rows, and defines the tabs that tie each endpoint path to its parameter builder and
 * parser. Every parameter builder starts from the shared flipper context read fresh from config,
 * then adds its own keys. Each parser returns an empty list for a non-object body, walks the
 * "rows" array, and builds a ToolsRow from an id, a name cell, one cell per column, tooltip lines
 * and a chat command. The code holds no state of its own; only the config is read.
 */
package dev.altevo.skyme.features.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Server-computed Flips tabs: Mayor flip, Fusion flip, Shard salvage ("is it worth tossing shards"). */
final class ToolsTabsBazaarFlips {

    /**
     * Static holder only; the tabs reference these methods, so no instance is ever made.
     */
    private ToolsTabsBazaarFlips() {}

    /** The shared Bazaar-flipper context every tab here sends; callers append their own params to it. */
    private static Map<String, String> withFlipper() {
        // The map returned here must accept put, because this method and every caller add keys to
        // it.
        var params = ToolsApi.params();
        // The flipper setting is read from config on every call, so a changed setting applies to
        // the next request.
        params.put("flipper", Integer.toString(SkyMeConfigManager.get().auctionBazaar.tools.bazaarFlipper));
        return params;
    }

    /**
     * Mayor flips add mayor=all on top of the flipper level.
     */
    private static Map<String, String> mayorParams() {
        var params = withFlipper();
        params.put("mayor", "all");
        return params;
    }

    /**
     * Fusion flips add sell=instant and protect=1 on top of the flipper level.
     */
    private static Map<String, String> fusionParams() {
        var params = withFlipper();
        params.put("sell", "instant");
        params.put("protect", "1");
        return params;
    }

    private static Map<String, String> salvageParams() {
        // Salvage adds nothing beyond the shared flipper context.
        return withFlipper();
    }

    // --- Mayor flips -------
    /** columns buy · sell · move · profit · tip; `phase`/`when` drive the tip, and "current" shows a live
     *  countdown to the term end while "next" counts down to its start. */
    static List<ToolsRow> mayorFlips(JsonElement body) {
        // Rows keep the order of the response's "rows" array, and each becomes one table row.
        var rows = new ArrayList<ToolsRow>();
        // A body that is not an object yields an empty table instead of an error.
        if (!body.isJsonObject()) return rows;
        var root = body.getAsJsonObject();
        for (var row : ToolsTabs.objects(root.get("rows"))) {
            var name = ToolsTabs.text(row, "name");
            var mayor = ToolsTabs.text(row, "mayorName");
            var phase = ToolsTabs.text(row, "phase");
            // The raw effect is kept as a double because it feeds both the move column and the
            // move tooltip line through move().
            double move = ToolsTabs.num(row, "effect");
            // Tooltip order is the headline, move, pre-term price (current only), margin, weekly
            // sells, countdown, then the history note.
            var tips = new ArrayList<Component>();
            // Headline: what happens and when.
            String headlineKey = "after".equals(ToolsTabs.text(row, "when")) ? "skyme.tools.tip.mayorDip"
                : switch (phase) {
                    case "current" -> "skyme.tools.tip.mayorRiseNow";
                    case "next" -> "skyme.tools.tip.mayorRiseNext";
                    default -> "skyme.tools.tip.mayorRiseLater";
                };
            // A "when" of "after" picks the dip headline whatever the phase. Otherwise the phase
            // picks the rise headline, and any phase other than "current" or "next" falls to
            // "later".
            tips.add(Component.translatable(headlineKey, mayor).withStyle(ChatFormatting.AQUA));
            // The move line combines the formatted effect with the "moved" and "terms" counts.
            tips.add(line("skyme.tools.tip.mayorMove", move(move),
                ToolsTabs.plain(ToolsTabs.num(row, "moved")), ToolsTabs.plain(ToolsTabs.num(row, "terms"))));
            // The pre-term price is shown only while the mayor is in office.
            if (phase.equals("current")) {
                tips.add(line("skyme.tools.tip.mayorBefore", ToolsTabs.coins(ToolsTabs.num(row, "from"))));
            }
            tips.add(line("skyme.tools.tip.marginPct", ToolsTabs.pct(ToolsTabs.num(row, "margin"))));
            tips.add(line("skyme.tools.tip.weeklySells", ToolsTabs.plain(ToolsTabs.num(row, "weekly"))));
            // One timestamp serves the whole row; because the phase checks below exclude each
            // other, a row gets at most one countdown line.
            long now = System.currentTimeMillis();
            if (phase.equals("current")) {
                // The end is a millisecond timestamp, divided into hours. Example: an end
                // 5,400,000 ms after now gives 1.5. A term end already past gives a negative
                // value.
                tips.add(line("skyme.tools.tip.mayorEnds", ToolsTabs.duration((ToolsTabs.num(row, "end") - now) / 3_600_000.0)));
            }
            if (phase.equals("next")) {
                // Only "next" rows count down to a start; "current" counts to its end and other
                // phases get no countdown.
                tips.add(line("skyme.tools.tip.mayorStarts", ToolsTabs.duration((ToolsTabs.num(row, "start") - now) / 3_600_000.0)));
            }
            // The history note is always the last tooltip line.
            tips.add(Component.translatable("skyme.tools.tip.mayorHistory").withStyle(ChatFormatting.DARK_GRAY));
            // copy() makes the append change a new component instead of the one named returned.
            var nameCell = ToolsTabs.named(name, ToolsTabs.text(row, "tier")).copy()
                .append(Component.literal(" · " + mayor).withStyle(ChatFormatting.GRAY));
            // The four cells match the four column keys of the mayor tab (buy, sellAt, mayorMove,
            // profit), and the command searches the Bazaar by display name, not by id.
            rows.add(new ToolsRow(ToolsTabs.text(row, "id"), nameCell,
                List.of(ToolsTabs.coinsC(ToolsTabs.num(row, "buy")), ToolsTabs.coinsC(ToolsTabs.num(row, "sell")),
                    move(move), ToolsTabs.profit(ToolsTabs.num(row, "profit"))), tips, "bz " + name));
        }
        return rows;
    }

    // --- Fusion flips ----
    /** columns cost · revenue · profit · margin; the tooltip shows the input bill so you can see WHY. */
    static List<ToolsRow> fusionFlips(JsonElement body) {
        var rows = new ArrayList<ToolsRow>();
        if (!body.isJsonObject()) return rows;
        for (var row : ToolsTabs.objects(body.getAsJsonObject().get("rows"))) {
            var name = ToolsTabs.text(row, "name");
            var tips = new ArrayList<Component>();
            // The inputs header comes first so that the per-input lines below read as its list.
            tips.add(Component.translatable("skyme.tools.tip.inputs").withStyle(ChatFormatting.GRAY));
            // The most expensive input becomes the row's Bazaar search target.
            String biggest = name;
            // Starting below zero lets even a zero-cost first input replace the product name. With
            // no inputs at all, the search target stays the fused item's own name.
            double biggestCost = -1;
            for (var in : ToolsTabs.objects(row.get("inputs"))) {
                // Each input contributes a tooltip line and a candidate cost of amount times unit
                // price.
                double amount = ToolsTabs.num(in, "amount"), each = ToolsTabs.num(in, "each");
                tips.add(Component.literal(" " + ToolsTabs.plain(amount) + "× " + ToolsTabs.text(in, "name")
                    + " (" + ToolsTabs.coins(each) + ")").withStyle(ChatFormatting.WHITE));
                // Strict greater-than keeps the earlier input on a tie. A NaN product never
                // compares greater, so such an input never becomes the target. Example: 4× at 100
                // (400) beats 1× at 300.
                if (amount * each > biggestCost) {
                    biggestCost = amount * each;
                    biggest = ToolsTabs.text(in, "name");
                }
            }
            // The sell line follows the input bill and shows the output quantity and the per-unit
            // sale price.
            tips.add(line("skyme.tools.tip.fusionSells", ToolsTabs.plain(ToolsTabs.num(row, "qty")),
                ToolsTabs.coins(ToolsTabs.num(row, "sellEach"))));
            tips.add(line("skyme.tools.tip.weeklySells", ToolsTabs.plain(ToolsTabs.num(row, "weekly"))));
            // The reptile flag adds one green line only when it is set.
            if (ToolsTabs.bool(row, "reptile")) {
                tips.add(Component.translatable("skyme.tools.tip.fusionReptile").withStyle(ChatFormatting.GREEN));
            }
            tips.add(Component.translatable("skyme.tools.tip.fusionAll").withStyle(ChatFormatting.DARK_GRAY));
            // The quantity prefix, such as "4× ", is gray and sits before the styled item name.
            var nameCell = Component.literal(ToolsTabs.plain(ToolsTabs.num(row, "qty")) + "× ")
                .withStyle(ChatFormatting.GRAY).append(ToolsTabs.named(name, ToolsTabs.text(row, "tier")));
            // The Bazaar search goes to the costliest input, not the fused product, and the row
            // also carries a fusion plan.
            rows.add(new ToolsRow(ToolsTabs.text(row, "id"), nameCell,
                List.of(ToolsTabs.coinsC(ToolsTabs.num(row, "cost")), ToolsTabs.coinsC(ToolsTabs.num(row, "revenue")),
                    ToolsTabs.profit(ToolsTabs.num(row, "profit")),
                    Component.literal(ToolsTabs.pct(ToolsTabs.num(row, "margin"))).withStyle(ChatFormatting.AQUA)),
                tips, "bz " + biggest, ToolsPlans.fusion(row)));
        }
        return rows;
    }

    // --- Shard salvage: "is it worth tossing shards?" vs the essence economy ----
    /** columns buy · essence · per essence · profit; the essence ask/bid come from the shared `essence` object. */
    static List<ToolsRow> shardSalvage(JsonElement body) {
        // Same empty-on-non-object rule as the other parsers.
        var rows = new ArrayList<ToolsRow>();
        if (!body.isJsonObject()) return rows;
        var root = body.getAsJsonObject();
        // A missing or non-object essence entry becomes an empty object, so the ask/bid lookups
        // below still read from an object on every row.
        JsonObject essence = root.get("essence") instanceof JsonObject e ? e : new JsonObject();
        for (var row : ToolsTabs.objects(root.get("rows"))) {
            var name = ToolsTabs.text(row, "name");
            var tips = new ArrayList<Component>();
            // Shows how much essence a shard yields and the coin value per essence.
            tips.add(line("skyme.tools.tip.salvageGives", ToolsTabs.plain(ToolsTabs.num(row, "essence")),
                ToolsTabs.coins(ToolsTabs.num(row, "perEssence"))));
            // The saving goes through profit(), so it gets the same profit styling as the profit
            // column.
            tips.add(Component.translatable("skyme.tools.tip.salvageVs",
                ToolsTabs.profit(ToolsTabs.num(row, "saving"))).withStyle(ChatFormatting.GRAY));
            // Ask and bid come from the shared essence object, so every row shows the same two
            // prices.
            tips.add(line("skyme.tools.tip.salvageEssence", ToolsTabs.coins(ToolsTabs.num(essence, "ask")),
                ToolsTabs.coins(ToolsTabs.num(essence, "bid"))));
            tips.add(line("skyme.tools.tip.tradedWeek", ToolsTabs.plain(ToolsTabs.num(row, "weekly"))));
            tips.add(Component.translatable("skyme.tools.tip.salvageWhere").withStyle(ChatFormatting.DARK_GRAY));
            // The essence column is a plain light-purple count between the coin columns, matching
            // the salvage tab's column keys.
            rows.add(new ToolsRow(ToolsTabs.text(row, "id"), ToolsTabs.named(name, ToolsTabs.text(row, "tier")),
                List.of(ToolsTabs.coinsC(ToolsTabs.num(row, "buy")),
                    Component.literal(ToolsTabs.plain(ToolsTabs.num(row, "essence"))).withStyle(ChatFormatting.LIGHT_PURPLE),
                    ToolsTabs.coinsC(ToolsTabs.num(row, "perEssence")), ToolsTabs.profit(ToolsTabs.num(row, "profit"))),
                tips, "bz " + name));
        }
        return rows;
    }

    // --- small render/format helpers ------------------------------------------

    /** Signed percentage arrow used by Mayor Flips and its tooltip lines. */
    private static Component move(double pct) {
        // NaN gets its own "?" so it never reaches the sign test, where it would fall into the red
        // branch.
        if (Double.isNaN(pct)) return Component.literal("?").withStyle(ChatFormatting.GRAY);
        // The percentage is a fraction, so 0.25 renders "▲ +25%". Zero and negatives take the red
        // "▼ " branch, with the minus coming from the format: -0.1 gives "▼ -10%". Locale.ENGLISH
        // keeps the digits the same under any client locale.
        return Component.literal((pct > 0 ? "▲ +" : "▼ ") + String.format(Locale.ENGLISH, "%.0f%%", pct * 100))
            .withStyle(pct > 0 ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    /** A translated tooltip line in the shared gray tip style. */
    private static Component line(String key, Object... arguments) {
        // Same gray style as every other detail line in these tooltips.
        return Component.translatable(key, arguments).withStyle(ChatFormatting.GRAY);
    }

    // --- tab definitions --------------------------------------------------------------------

    static final List<ToolsTabs.Tab> TABS = List.of(
        new ToolsTabs.Tab("mayorflips", ToolsTabs.Group.FLIPS, "skyme.tools.tab.mayorFlips",
            List.of("buy", "sellAt", "mayorMove", "profit"),
            "market/mayorflips", ToolsTabsBazaarFlips::mayorParams,
            300, ToolsTabsBazaarFlips::mayorFlips),
        new ToolsTabs.Tab("fusionflips", ToolsTabs.Group.FLIPS, "skyme.tools.tab.fusionFlips",
            List.of("cost", "sellsFor", "profit", "margin"),
            "market/fusionflips", ToolsTabsBazaarFlips::fusionParams,
            60, ToolsTabsBazaarFlips::fusionFlips),
        new ToolsTabs.Tab("shardsalvage", ToolsTabs.Group.FLIPS, "skyme.tools.tab.shardSalvage",
            List.of("buy", "essence", "perEssence", "profit"),
            "market/shardsalvage", ToolsTabsBazaarFlips::salvageParams,
            120, ToolsTabsBazaarFlips::shardSalvage));
}
