/*
 * Builds three tabs, an item lookup, strip flips and upgrade flips, each pairing an endpoint and a
 * parameter builder with a parser that turns the JSON reply into ToolsRows. The one piece of state
 * is a static item query: setItem cleans and stores it, and itemParams sends it, so the query must
 * be set before the item tab's request to be used. itemWays emits a price row and then one row per
 * known way; wayTitle acts as a filter for unknown kinds, while wayTip and wayCommand add details
 * and at most one command. Commands ("bz", "ahs", "viewauction", "viewrecipe") are attached only
 * after checks on the id or name, and ToolsPlans adds plans to way and upgrade rows.
 */
package dev.altevo.skyme.features.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The item lookup, strip flip and upgrade flip sections.
 */
final class ToolsTabsItemFlips {
    /** The section list for this half, in its chosen order. */
    static final List<ToolsTabs.Tab> TABS = List.of(
            // Prices and ways to get or sell one item.
            new ToolsTabs.Tab("item", ToolsTabs.Group.FLIPS, "skyme.tools.tab.item",
                    List.of("cost", "sellsFor", "profit"), "market/itemflips",
                    ToolsTabsItemFlips::itemParams, 60, ToolsTabsItemFlips::itemWays),
            // An auctioned item bought for its parts, with the base resold.
            new ToolsTabs.Tab("strip", ToolsTabs.Group.AUCTIONS, "skyme.tools.tab.strip",
                    List.of("price", "stripParts", "stripBase", "profit"), "market/stripflips",
                    ToolsTabsItemFlips::flipperParams, 60, ToolsTabsItemFlips::strip),
            // Buy an item, upgrade it (stars or recomb), resell the upgrade.
            new ToolsTabs.Tab("upgrades", ToolsTabs.Group.AUCTIONS, "skyme.tools.tab.upgrades",
                    List.of("buy", "upgradeCost", "sellsFor", "profit"), "market/upgradeflips",
                    ToolsApi::params, 120, ToolsTabsItemFlips::upgrades));

    /**
     * Static holder only; nothing creates an instance.
     */
    private ToolsTabsItemFlips() {
    }

    /** The item view's query, carried in memory beside the tab reads. */
    private static String item = "";

    /**
     * The order matters: color codes go first so no stray code letter survives, then control
     * characters become spaces so the next step folds them in. For example "§aEnchanted\tBook "
     * becomes "Enchanted Book".
     */
    static void setItem(String value) {
        // Drop color codes, control characters, and runs of whitespace; cap it.
        String clean = value.replaceAll("\u00a7.", "").replaceAll("\\p{Cntrl}", " ")
                .replaceAll("\\s+", " ").trim();
        // Cap at 64 characters after cleaning, so a 70-character query keeps only its first 64;
        // the length is counted in Java chars, not visible glyphs.
        item = clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    /**
     * Returns the last cleaned query, or an empty string until setItem runs.
     */
    static String item() {
        return item;
    }

    /** Flip rows assume the configured bazaar flipper level. */
    private static Map<String, String> flipperParams() {
        // Used only by the strip tab; the upgrades tab is built with ToolsApi::params directly, so
        // it sends no flipper level.
        Map<String, String> params = ToolsApi.params();
        params.put("flipper", Integer.toString(SkyMeConfigManager.get().auctionBazaar.tools.bazaarFlipper));
        return params;
    }

    private static Map<String, String> itemParams() {
        // Config is read on every call, so changes to the flipper or quick forge level apply to
        // the next item request.
        AuctionBazaarConfig.Tools tools = SkyMeConfigManager.get().auctionBazaar.tools;
        Map<String, String> params = ToolsApi.params();
        // The current cleaned query is sent as is, even when empty.
        params.put("item", item);
        // The flipper level is always sent, even at zero, unlike quick forge below.
        params.put("flipper", Integer.toString(tools.bazaarFlipper));
        // Quick forge is sent only when positive, so a zero level leaves the parameter out
        // entirely.
        if (tools.quickForge > 0) {
            params.put("quickForge", Integer.toString(tools.quickForge));
        }
        return params;
    }

    // ---- strip rows -------------------------------------------------

    static List<ToolsRow> strip(JsonElement root) {
        // A non-object reply yields an empty table, not an error.
        List<ToolsRow> rows = new ArrayList<>();
        if (!(root instanceof JsonObject object)) {
            return rows;
        }
        for (JsonObject row : ToolsTabs.objects(object.get("rows"))) {
            String uuid = text(row, "uuid");
            // Dropping invalid ids here means the "viewauction" command built below always carries
            // a checked id.
            if (!isAuctionId(uuid)) {
                continue; // a row without a valid auction id can't be opened
            }
            // Tooltip order is the part lines, the base resale line, margin, the keep note, then
            // the check-first warning.
            List<Component> tip = new ArrayList<>();
            // One line per part shows its count "n", name, net value and fee.
            for (JsonObject part : ToolsTabs.objects(row.get("parts"))) {
                tip.add(tip("skyme.tools.strip.part",
                        ToolsTabs.plain(ToolsTabs.num(part, "n")), text(part, "name"),
                        ToolsTabs.coins(ToolsTabs.num(part, "net")), ToolsTabs.coins(ToolsTabs.num(part, "fee"))));
            }
            // A missing or non-object base falls back to an empty object, so the lookups below
            // still run against an object.
            JsonObject base = row.get("base") instanceof JsonObject b ? b : new JsonObject();
            // The base line shows its resale price and how many listings it has.
            tip.add(tip("skyme.tools.strip.base",
                    ToolsTabs.coins(ToolsTabs.num(base, "resale")), ToolsTabs.plain(ToolsTabs.num(base, "listings"))));
            tip.add(tip("skyme.tools.tip.marginPct", ToolsTabs.pct(ToolsTabs.num(row, "margin"))));
            tip.add(Component.translatable("skyme.tools.strip.keep").withStyle(ChatFormatting.DARK_GRAY));
            tip.add(Component.translatable("skyme.tools.tip.checkFirst").withStyle(ChatFormatting.YELLOW));
            // The third cell reads "net" from the base object, not from the row; the command
            // always uses the uuid checked above.
            rows.add(new ToolsRow(icon(text(row, "id")),
                    ToolsTabs.named(text(row, "name"), text(row, "tier")),
                    List.of(ToolsTabs.coinsC(ToolsTabs.num(row, "price")),
                            ToolsTabs.coinsC(ToolsTabs.num(row, "partsNet")),
                            ToolsTabs.coinsC(ToolsTabs.num(base, "net")),
                            ToolsTabs.profit(ToolsTabs.num(row, "profit"))),
                    tip, "viewauction " + uuid));
        }
        return rows;
    }

    // ---- upgrades rows ----------------------------------------------

    static List<ToolsRow> upgrades(JsonElement root) {
        // Same empty-on-non-object rule as strip.
        List<ToolsRow> rows = new ArrayList<>();
        if (!(root instanceof JsonObject object)) {
            return rows;
        }
        for (JsonObject row : ToolsTabs.objects(object.get("rows"))) {
            // Unlike strip, a bad buyId does not drop the row; it only leaves the row without a
            // command.
            String buy = text(row, "buyId");
            // Any kind other than "stars", including a missing one, gets the recomb title below.
            boolean stars = "stars".equals(text(row, "kind"));
            // This local shadows the static query field, which this method never reads.
            Component item = ToolsTabs.named(text(row, "name"), text(row, "tier"));
            // A stars title carries the from and to star counts, for example from 3 to 5; the
            // recomb title carries only the item.
            Component title = stars
                    ? Component.translatable("skyme.tools.upgrade.stars", item,
                            ToolsTabs.plain(ToolsTabs.num(row, "from")), ToolsTabs.plain(ToolsTabs.num(row, "to")))
                    : Component.translatable("skyme.tools.upgrade.recomb", item);
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("skyme.tools.tip.inputs").withStyle(ChatFormatting.GRAY));
            // Upgrade materials come from "parts" and use the same line format as way materials.
            tip.addAll(materials(row.get("parts")));
            tip.add(tip("skyme.tools.upgrade.target",
                    ToolsTabs.plain(ToolsTabs.num(row, "listings")),
                    ToolsTabs.plain(ToolsTabs.num(row, "sales"))));
            tip.add(tip("skyme.tools.tip.marginPct", ToolsTabs.pct(ToolsTabs.num(row, "margin"))));
            tip.add(Component.translatable("skyme.tools.upgrade.compare").withStyle(ChatFormatting.YELLOW));
            // Columns are the buy price, upgrade cost, resale and profit; the last argument
            // attaches the upgrade plan.
            rows.add(new ToolsRow(icon(text(row, "id")), title,
                    List.of(ToolsTabs.coinsC(ToolsTabs.num(row, "buy")),
                            ToolsTabs.coinsC(ToolsTabs.num(row, "cost")),
                            ToolsTabs.coinsC(ToolsTabs.num(row, "resale")),
                            ToolsTabs.profit(ToolsTabs.num(row, "profit"))),
                    tip,
                    isAuctionId(buy) ? "viewauction " + buy : null,
                    ToolsPlans.upgradeRow(row)));
        }
        return rows;
    }


    // ---- item prices and ways ----------------------------------------

    static List<ToolsRow> itemWays(JsonElement root) {
        // The first row is always the price row or the not-found row, followed by one row per way.
        List<ToolsRow> rows = new ArrayList<>();
        // The pattern variable shadows the static query field; every read below is of the response
        // object.
        if (!(root instanceof JsonObject item)) {
            return rows;
        }
        // The resolved item id also drives the icon and the recipe command for every way row.
        String id = text(item, "id");
        // An empty id means the query matched nothing. The view shows one yellow row with no cells
        // and no command, and the title echoes the query only when one came back.
        if (id.isEmpty()) {
            // "query" is read from the reply, not from the static field.
            String query = text(item, "query");
            Component title = query.isEmpty()
                    ? Component.translatable("skyme.tools.item.type")
                    : Component.translatable("skyme.tools.item.unknown", query);
            // title is typed Component, so copy() gives a mutable copy that withStyle can color
            // yellow.
            rows.add(new ToolsRow(null, title.copy().withStyle(ChatFormatting.YELLOW),
                    List.of(), List.of(Component.translatable("skyme.tools.item.type")
                            .withStyle(ChatFormatting.GRAY)), null));
            return rows;
        }

        String name = text(item, "name");
        String tier = text(item, "tier");
        // Any venue other than "bazaar" is treated as an auction item for the price cells and the
        // command.
        boolean bazaar = "bazaar".equals(text(item, "venue"));
        // A missing prices object becomes empty, so every lookup below reads from an object.
        JsonObject prices = item.get("prices") instanceof JsonObject p ? p : new JsonObject();
        List<Component> priceTip = new ArrayList<>();
        // Bazaar items get ask/bid and weekly insta-buy/insta-sell lines.
        if (bazaar) {
            priceTip.add(tip("skyme.tools.item.bazaar",
                    ToolsTabs.coins(ToolsTabs.num(prices, "ask")),
                    ToolsTabs.coins(ToolsTabs.num(prices, "bid"))));
            priceTip.add(tip("skyme.tools.item.weekly",
                    ToolsTabs.plain(ToolsTabs.num(prices, "weeklyInstaBuys")),
                    ToolsTabs.plain(ToolsTabs.num(prices, "weeklyInstaSells"))));
        }
        // The auction lines appear only when a lowest BIN is present, and the list-at line further
        // needs "listAt".
        if (!Double.isNaN(ToolsTabs.num(prices, "lbin"))) {
            priceTip.add(tip("skyme.tools.item.lbin",
                    ToolsTabs.coins(ToolsTabs.num(prices, "lbin")),
                    ToolsTabs.plain(ToolsTabs.num(prices, "listings"))));
            priceTip.add(tip("skyme.tools.item.sold",
                    ToolsTabs.plain(ToolsTabs.num(prices, "sales24h")),
                    ToolsTabs.coins(ToolsTabs.num(prices, "median"))));
            if (!Double.isNaN(ToolsTabs.num(prices, "listAt"))) {
                priceTip.add(tip("skyme.tools.item.sellNow",
                        ToolsTabs.coins(ToolsTabs.num(prices, "listAt")),
                        ToolsTabs.coins(ToolsTabs.num(prices, "afterFees"))));
            }
        }
        // The NPC price line is independent of the venue and is shown whenever "npc" is a number.
        if (!Double.isNaN(ToolsTabs.num(prices, "npc"))) {
            priceTip.add(tip("skyme.tools.item.npc", ToolsTabs.coins(ToolsTabs.num(prices, "npc"))));
        }
        // Names of the other matched items are listed on one line, separated by commas.
        List<String> others = new ArrayList<>();
        for (JsonObject other : ToolsTabs.objects(item.get("others"))) {
            others.add(text(other, "name"));
        }
        if (!others.isEmpty()) {
            priceTip.add(tip("skyme.tools.item.others", String.join(", ", others)));
        }

        // Bazaar items show ask and bid. Others show the lowest BIN and the after-fees sale price.
        // The third cell is empty so this price row lines up with the way rows' cost, revenue and
        // profit columns.
        double ask = bazaar ? ToolsTabs.num(prices, "ask") : ToolsTabs.num(prices, "lbin");
        // On the auction side, the second cell is the after-fees sale value rather than the raw
        // list price.
        double bid = bazaar ? ToolsTabs.num(prices, "bid") : ToolsTabs.num(prices, "afterFees");
        // The command is "bz " plus the name for bazaar items and "ahs " plus the name otherwise,
        // so an auction item named Hyperion gets "ahs Hyperion".
        rows.add(new ToolsRow(icon(id),
                Component.translatable("skyme.tools.item.prices", ToolsTabs.named(name, tier)),
                List.of(ToolsTabs.coinsC(ask), ToolsTabs.coinsC(bid), Component.empty()),
                priceTip, (bazaar ? "bz " : "ahs ") + name));

        // Every way row reuses the item's icon and passes the item id and name to the command and
        // plan helpers.
        for (JsonObject way : ToolsTabs.objects(item.get("ways"))) {
            String kind = text(way, "kind");
            Component title = wayTitle(kind, way);
            // A null title is the filter for unknown kinds. A new kind needs a case in wayTitle
            // before wayTip and wayCommand ever see it.
            if (title == null) {
                continue; // unknown way kind
            }
            rows.add(new ToolsRow(icon(id), title,
                    List.of(ToolsTabs.coinsC(ToolsTabs.num(way, "cost")),
                            ToolsTabs.coinsC(ToolsTabs.num(way, "revenue")),
                            ToolsTabs.profit(ToolsTabs.num(way, "profit"))),
                    wayTip(kind, way),
                    wayCommand(kind, way, id, name),
                    ToolsPlans.way(kind, way, id, name)));
        }
        return rows;
    }

    /**
     * Kinds get their arguments from different keys: craft and forge use "count", npcBuy "npc",
     * books "fromName", and stars "from"/"to".
     */
    private static @Nullable Component wayTitle(String kind, JsonObject way) {
        return switch (kind) {
            case "bazaar", "npcSell", "relist", "recomb", "strip" ->
                    Component.translatable("skyme.tools.way." + kind);
            case "craft", "forge" -> Component.translatable("skyme.tools.way." + kind,
                    ToolsTabs.plain(ToolsTabs.num(way, "count")));
            case "npcBuy" -> Component.translatable("skyme.tools.way.npcBuy", text(way, "npc"));
            case "books" -> Component.translatable("skyme.tools.way.books", text(way, "fromName"));
            case "stars" -> Component.translatable("skyme.tools.way.stars",
                    ToolsTabs.plain(ToolsTabs.num(way, "from")), ToolsTabs.plain(ToolsTabs.num(way, "to")));
            default -> null;
        };
    }

    /**
     * The tooltip is the optional materials block followed by lines specific to the kind.
     */
    private static List<Component> wayTip(String kind, JsonObject way) {
        List<Component> tip = new ArrayList<>();
        // The null check and the emptiness check keep the "inputs" header off ways with no
        // materials.
        if (way.get("materials") != null && !ToolsTabs.objects(way.get("materials")).isEmpty()) {
            tip.add(Component.translatable("skyme.tools.tip.inputs").withStyle(ChatFormatting.GRAY));
            tip.addAll(materials(way.get("materials")));
        }
        // Each case reads only keys that its kind's way carries; the numeric lines go through
        // plain or coins.
        switch (kind) {
            case "npcBuy" -> tip.add(tip("skyme.tools.tip.unitsPerDay",
                    ToolsTabs.plain(ToolsTabs.num(way, "unitsPerDay"))));
            case "npcSell" -> tip.add(tip("skyme.tools.tip.units",
                    ToolsTabs.plain(ToolsTabs.num(way, "units"))));
            case "bazaar" -> {
                tip.add(tip("skyme.tools.tip.unitsPerHour",
                        ToolsTabs.plain(ToolsTabs.num(way, "unitsPerHour"))));
                tip.add(tip("skyme.tools.item.perHour", ToolsTabs.coins(ToolsTabs.num(way, "perHour"))));
                // Every string in "flags" becomes its own warning line.
                for (String flag : ToolsTabs.strings(way, "flags")) {
                    // Flags are shown verbatim with a warning sign and are not translated.
                    tip.add(Component.literal("\u26a0 " + flag).withStyle(ChatFormatting.YELLOW));
                }
            }
            case "craft", "forge" -> {
                // The safe line appears only when "safe" is a number, and it shows the way's
                // profit next to it.
                if (!Double.isNaN(ToolsTabs.num(way, "safe"))) {
                    tip.add(tip("skyme.tools.tip.safeSlow",
                            ToolsTabs.coins(ToolsTabs.num(way, "safe")),
                            ToolsTabs.coins(ToolsTabs.num(way, "profit"))));
                }
                // Craft and forge share this case, but the time line is only for forge.
                if (kind.equals("forge") && !Double.isNaN(ToolsTabs.num(way, "hours"))) {
                    tip.add(tip("skyme.tools.tip.time", ToolsTabs.duration(ToolsTabs.num(way, "hours"))));
                }
                if (!text(way, "requires").isEmpty()) {
                    tip.add(tip("skyme.tools.tip.requires", text(way, "requires")));
                }
                if (ToolsTabs.bool(way, "missing")) {
                    tip.add(Component.translatable("skyme.tools.item.missing")
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
            // Relist always ends with the check-first warning, whether or not a reason is shown.
            case "relist" -> {
                if (!text(way, "why").isEmpty()) {
                    // The reason line is green when the relist is marked as a snipe and gray
                    // otherwise.
                    tip.add(Component.literal(text(way, "why"))
                            .withStyle(ToolsTabs.bool(way, "snipe") ? ChatFormatting.GREEN : ChatFormatting.GRAY));
                }
                tip.add(Component.translatable("skyme.tools.tip.checkFirst")
                        .withStyle(ChatFormatting.YELLOW));
            }
            // Shows the book count, the source book's name and the price of each book.
            case "books" -> tip.add(tip("skyme.tools.tip.books",
                    ToolsTabs.plain(ToolsTabs.num(way, "books")),
                    text(way, "fromName"),
                    ToolsTabs.coins(ToolsTabs.num(way, "each"))));
            // Recomb and stars show the price of buying a copy plus the upgrade cost, then the
            // compare warning.
            case "recomb", "stars" -> {
                tip.add(tip("skyme.tools.item.buyCopy",
                        ToolsTabs.coins(ToolsTabs.num(way, "buy")),
                        ToolsTabs.coins(ToolsTabs.num(way, "upgradeCost"))));
                tip.add(Component.translatable("skyme.tools.upgrade.compare")
                        .withStyle(ChatFormatting.YELLOW));
            }
            case "strip" -> tip.add(Component.translatable("skyme.tools.strip.keep")
                    .withStyle(ChatFormatting.DARK_GRAY));
            // Other kinds keep just the materials block.
            default -> {
            }
        }
        return tip;
    }

    /** Each way gets at most one follow-up command; none when its id is missing or invalid. */
    private static @Nullable String wayCommand(String kind, JsonObject way, String id, String name) {
        // Auction ids pass through isAuctionId, and the recipe command checks its own id pattern,
        // so each command carries a checked value or is null.
        return switch (kind) {
            // Relist and upgrade ways open the auction named by "buyId", while strip ways use
            // "uuid". Each is dropped when it isn't a valid id.
            case "relist", "recomb", "stars" -> isAuctionId(text(way, "buyId")) ? "viewauction " + text(way, "buyId") : null;
            case "strip" -> isAuctionId(text(way, "uuid")) ? "viewauction " + text(way, "uuid") : null;
            // These kinds open the bazaar page by display name, not by id.
            case "bazaar", "npcBuy", "npcSell" -> "bz " + name;
            // Books open the bazaar page of the source book and get no command when that name is
            // empty.
            case "books" -> text(way, "fromName").isEmpty() ? null : "bz " + text(way, "fromName");
            // The recipe command is offered only for ids of 1 to 80 characters from A-Z, 0-9, "_",
            // ":", ";" and "-". "ENCHANTED_BOOK" passes, while a lowercase or empty id yields no
            // command.
            case "craft", "forge" -> id.matches("[A-Z0-9_:;-]{1,80}") ? "viewrecipe " + id : null;
            // Any kind without a case here gets no command.
            default -> null;
        };
    }

    /** One tooltip line per material: coins, an unpriced item, or a priced item. */
    private static List<Component> materials(@Nullable JsonElement array) {
        // Input order is kept, giving one white line per material.
        List<Component> lines = new ArrayList<>();
        for (JsonObject material : ToolsTabs.objects(array)) {
            // Prefer "amount" and fall back to "n" only when "amount" is NaN.
            double units = Double.isNaN(ToolsTabs.num(material, "amount"))
                    ? ToolsTabs.num(material, "n") : ToolsTabs.num(material, "amount");
            // A NaN "each" marks the material as unpriced in the choice below.
            double each = ToolsTabs.num(material, "each");
            // The COINS check comes first, so a coin input is always shown as a plain amount, even
            // when it has no "each" price.
            Component line = "COINS".equals(text(material, "id"))
                    ? Component.translatable("skyme.tools.item.coins", ToolsTabs.coins(units))
                    : Double.isNaN(each)
                        ? Component.translatable("skyme.tools.item.noPrice",
                                ToolsTabs.plain(units), text(material, "name"))
                        : Component.translatable("skyme.tools.item.material",
                                ToolsTabs.plain(units), text(material, "name"), ToolsTabs.coins(each));
            // copy() gives a mutable component so every line can be styled white.
            lines.add(line.copy().withStyle(ChatFormatting.WHITE));
        }
        return lines;
    }

    /**
     * A short local alias so the row-building code reads compactly.
     */
    private static String text(JsonObject object, String key) {
        return ToolsTabs.text(object, key);
    }

    /**
     * Only exactly 32 lowercase hex digits pass, so a dashed UUID or an uppercase one is rejected
     * and its row gets no auction command.
     */
    static boolean isAuctionId(String candidate) {
        // A 32-character lowercase hex string passes; a 36-character dashed form fails the length
        // alone.
        return candidate.matches("[0-9a-f]{32}");
    }

    /**
     * Other ids are upper-cased, so "enchanted_book" becomes "ENCHANTED_BOOK".
     */
    private static @Nullable String icon(String itemId) {
        // PET ids and empty ids get no icon. Locale.ROOT keeps the upper-casing independent of the
        // user's locale.
        return itemId.isEmpty() || itemId.equals("PET") ? null : itemId.toUpperCase(Locale.ROOT);
    }

    /**
     * All tooltip detail lines share the gray style.
     */
    private static Component tip(String key, Object... args) {
        // Same gray style as line() in the Bazaar flips tabs.
        return Component.translatable(key, args).withStyle(ChatFormatting.GRAY);
    }
}
