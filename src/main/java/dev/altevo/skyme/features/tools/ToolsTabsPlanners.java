/*
 * Builds the planner tabs of the tools screen. Each Tab entry pairs a market endpoint, a parameter
 * builder, a number (300 or 120) and a parser that turns that endpoint's JSON into ToolsRow lists.
 * The parameter builders stack: flipperParams adds the configured bazaarFlipper value to
 * ToolsApi.params(), and minionParams and skillParams put their own keys on top of that map. Each
 * parser reads fields through the ToolsTabs helpers and makes gray tooltip lines with the shared
 * line helper. Rows can carry a chat command, "bz " or "ahs " plus an item name, or null for no
 * command.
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

final class ToolsTabsPlanners {
    private ToolsTabsPlanners() {}

    /**
     * The alchemy and carpentry tabs share the market/skillcosts endpoint and the skillCosts
     * parser. Only the skill parameter sent by their lambdas differs, and skillCosts picks its
     * styling from the response's own skill field. Each tab's list of column keys lines up, in
     * order, with the cells its parser puts in every row.
     */
    static final List<ToolsTabs.Tab> TABS = List.of(
        new ToolsTabs.Tab("minions", ToolsTabs.Group.PLANNERS, "skyme.tools.tab.pl.minions",
            List.of("pl.setup", "pl.payback", "perDay"), "market/minions", ToolsTabsPlanners::minionParams, 300, ToolsTabsPlanners::minions),
        new ToolsTabs.Tab("collections", ToolsTabs.Group.PLANNERS, "skyme.tools.tab.pl.collections",
            List.of("pl.needs", "pl.perCraft"), "market/collections", ToolsTabsPlanners::flipperParams, 300, ToolsTabsPlanners::collections),
        new ToolsTabs.Tab("alchemy", ToolsTabs.Group.PLANNERS, "skyme.tools.tab.pl.alchemy",
            List.of("pl.xp", "cost", "pl.perMillion"), "market/skillcosts", () -> skillParams("alchemy"), 300, ToolsTabsPlanners::skillCosts),
        new ToolsTabs.Tab("carpentry", ToolsTabs.Group.PLANNERS, "skyme.tools.tab.pl.carpentry",
            List.of("pl.xp", "cost", "pl.perMillion"), "market/skillcosts", () -> skillParams("carpentry"), 300, ToolsTabsPlanners::skillCosts),
        new ToolsTabs.Tab("slayermoney", ToolsTabs.Group.PLANNERS, "skyme.tools.tab.pl.slayers",
            List.of("pl.quest", "pl.drops", "pl.perBoss"), "market/methods", ToolsTabsPlanners::flipperParams, 300, ToolsTabsPlanners::slayers),
        new ToolsTabs.Tab("hunting", ToolsTabs.Group.PLANNERS, "skyme.tools.tab.pl.shards",
            List.of("price", "pl.soldPerHour"), "market/hunting", ToolsTabsPlanners::flipperParams, 120, ToolsTabsPlanners::shards),
        new ToolsTabs.Tab("copper", ToolsTabs.Group.PLANNERS, "skyme.tools.tab.pl.copper",
            List.of("pl.perCopper", "sellsFor", "pl.copper"), "market/copper", ToolsTabsPlanners::flipperParams, 300, ToolsTabsPlanners::copper));

    /**
     * Starts from ToolsApi.params() and adds the flipper setting as a decimal string. minionParams
     * and skillParams then add more entries to the returned map, so the map must accept puts.
     */
    private static Map<String, String> flipperParams() {
        Map<String, String> params = ToolsApi.params();
        params.put("flipper", Integer.toString(SkyMeConfigManager.get().auctionBazaar.tools.bazaarFlipper));
        return params;
    }

    private static Map<String, String> minionParams() {
        AuctionBazaarConfig.Tools tools = SkyMeConfigManager.get().auctionBazaar.tools;
        Map<String, String> params = flipperParams();
        // A negative configured budget is sent as zero, so -5000 goes out as "0".
        params.put("budget", Long.toString(Math.max(0L, tools.minionBudget)));
        // Slots are held to the range 1 to 32: a setting of 0 is sent as "1" and 40 is sent as
        // "32".
        params.put("slots", Integer.toString(Math.clamp(tools.minionSlots, 1, 32)));
        return params;
    }

    private static Map<String, String> skillParams(String skill) {
        Map<String, String> params = flipperParams();
        params.put("skill", skill);
        return params;
    }

    static List<ToolsRow> minions(JsonElement json) {
        List<ToolsRow> rows = new ArrayList<>();
        // Minion data sits under a "minions" key of an object root, so any other shape gives an
        // empty table instead of an error.
        if (!(json instanceof JsonObject root)) return rows;
        for (JsonObject minion : ToolsTabs.objects(root.get("minions"))) {
            String name = ToolsTabs.text(minion, "name") + " " + ToolsTabs.text(minion, "tierLabel");
            List<Component> tips = new ArrayList<>();
            // A missing or non-object product is replaced by an empty object, so the name lookup
            // still has an object to read.
            JsonObject product = minion.get("product") instanceof JsonObject po ? po : new JsonObject();
            tips.add(line("skyme.tools.tip.pl.sells", ToolsTabs.text(product, "name")));
            List<String> setupParts = new ArrayList<>();
            // The setup text starts with the fuel name, or the translated no-fuel text when fuel
            // is not an object. Upgrade names follow, and all of them are joined with " · ".
            setupParts.add(minion.get("fuel") instanceof JsonObject fuel ? ToolsTabs.text(fuel, "name")
                : Component.translatable("skyme.tools.tip.pl.noFuel").getString());
            for (JsonObject upgrade : ToolsTabs.objects(minion.get("upgrades"))) setupParts.add(ToolsTabs.text(upgrade, "name"));
            tips.add(line("skyme.tools.tip.pl.setup", String.join(" · ", setupParts)));
            tips.add(line("skyme.tools.tip.pl.speed", ToolsTabs.pct(ToolsTabs.num(minion, "speed")),
                ToolsTabs.plain(ToolsTabs.num(minion, "harvestsPerDay"))));
            // The second value is the profit field times 7, the same profit shown in the last
            // column. For example, 1200 is shown as 8400.
            tips.add(line("skyme.tools.tip.pl.perMinion",
                ToolsTabs.coins(ToolsTabs.num(minion, "perMinion")), ToolsTabs.coins(ToolsTabs.num(minion, "profit") * 7)));
            for (String unpriced : ToolsTabs.strings(minion, "unpriced")) tips.add(line("skyme.tools.tip.pl.alsoNeeds", unpriced));
            // storageCapped is read twice: here for a yellow warning tip, and again below to color
            // the row name yellow.
            if (ToolsTabs.bool(minion, "storageCapped")) tips.add(Component.translatable("skyme.tools.tip.pl.full").withStyle(ChatFormatting.YELLOW));
            // The deviation comes from the nested volatility object. The week tip is added only
            // when num gives a real number rather than NaN. Values are shown as signed whole
            // percents, so 0.123 becomes "+12%" and -0.05 becomes "-5%".
            double deviation = ToolsTabs.num(minion.get("volatility") instanceof JsonObject vol ? vol : new JsonObject(), "deviation");
            if (!Double.isNaN(deviation)) tips.add(line("skyme.tools.tip.pl.week", String.format(Locale.ENGLISH, "%+.0f%%", deviation * 100)));
            for (String flag : ToolsTabs.strings(minion, "flags")) tips.add(Component.literal("⚠ " + flag).withStyle(ChatFormatting.YELLOW));
            tips.add(Component.translatable("skyme.tools.tip.pl.minionSite").withStyle(ChatFormatting.DARK_GRAY));
            // The cells are setup cost, payback days through the days helper, and profit, in the
            // order of the tab's column keys. The row has no command.
            rows.add(new ToolsRow(ToolsTabs.text(minion, "icon"),
                Component.literal(name).withStyle(ToolsTabs.bool(minion, "storageCapped") ? ChatFormatting.YELLOW : ChatFormatting.WHITE),
                List.of(ToolsTabs.coinsC(ToolsTabs.num(minion, "setupCost")),
                    Component.literal(days(ToolsTabs.num(minion, "paybackDays"))).withStyle(ChatFormatting.AQUA),
                    ToolsTabs.profit(ToolsTabs.num(minion, "profit"))), tips, null));
        }
        return rows;
    }

    static List<ToolsRow> collections(JsonElement json) {
        List<ToolsRow> rows = new ArrayList<>();
        // The collections response is read as a list of objects at the root, not under a key.
        for (JsonObject collection : ToolsTabs.objects(json)) {
            JsonObject best = collection.get("best") instanceof JsonObject bo ? bo : new JsonObject();
            String bestName = ToolsTabs.text(best, "name");
            List<Component> tips = new ArrayList<>();
            tips.add(line("skyme.tools.tip.pl.bestUnlock", bestName, ToolsTabs.text(best, "kind")));
            double recipes = ToolsTabs.num(collection, "recipes");
            // The recipe count tip appears only when there is more than one recipe.
            if (recipes > 1) tips.add(line("skyme.tools.tip.pl.recipes", ToolsTabs.plain(recipes)));
            List<String> unlocks = ToolsTabs.strings(collection, "unlocks");
            // At most the first six unlocks are listed. With nine unlocks, only entries 0 to 5 are
            // joined.
            if (!unlocks.isEmpty()) tips.add(line("skyme.tools.tip.pl.unlocks",
                String.join(", ", unlocks.subList(0, Math.min(6, unlocks.size())))));
            tips.add(Component.translatable("skyme.tools.tip.pl.collectionSite").withStyle(ChatFormatting.DARK_GRAY));
            // A best venue of exactly "bazaar" gives a "bz " command. Any other venue, including a
            // missing one, gives "ahs ". No command is attached when the best name is empty.
            String command = ("bazaar".equals(ToolsTabs.text(best, "venue")) ? "bz " : "ahs ") + bestName;
            rows.add(new ToolsRow(ToolsTabs.text(collection, "id"),
                Component.literal(ToolsTabs.text(collection, "collection") + " "
                    + ToolsTabs.text(collection, "roman") + " → " + bestName),
                List.of(Component.literal(ToolsTabs.plain(ToolsTabs.num(collection, "amount"))).withStyle(ChatFormatting.AQUA),
                    ToolsTabs.profit(ToolsTabs.num(collection, "value"))), tips, bestName.isEmpty() ? null : command));
        }
        return rows;
    }

    static List<ToolsRow> skillCosts(JsonElement json) {
        List<ToolsRow> rows = new ArrayList<>();
        if (!(json instanceof JsonObject root)) return rows;
        // The style is chosen from the response's skill field. Any value other than "alchemy",
        // including a missing one, gets the carpentry name styling and note.
        boolean alchemy = "alchemy".equals(ToolsTabs.text(root, "skill"));
        for (JsonObject recipe : ToolsTabs.objects(root.get("rows"))) {
            List<Component> tips = new ArrayList<>();
            List<String> inputs = new ArrayList<>();
            // This holds the first non-empty input name, since a blank first name leaves it empty
            // for the next input to fill. It becomes the "bz " command, and the row has no command
            // when every input name is blank.
            String firstInput = "";
            for (JsonObject input : ToolsTabs.objects(recipe.get("inputs"))) {
                inputs.add(ToolsTabs.plain(ToolsTabs.num(input, "amount")) + "× " + ToolsTabs.text(input, "name"));
                if (firstInput.isEmpty()) firstInput = ToolsTabs.text(input, "name");
            }
            tips.add(line("skyme.tools.tip.pl.uses", String.join(" + ", inputs)));
            // Only "npc" and "auction" are mapped. Any other value, including an empty one, is
            // labeled Bazaar.
            String resaleLabel = switch (ToolsTabs.text(recipe, "resaleWhere")) {
                case "npc" -> "NPC";
                case "auction" -> "AH";
                default -> "Bazaar";
            };
            tips.add(line("skyme.tools.tip.pl.resale", ToolsTabs.coins(ToolsTabs.num(recipe, "resale")), resaleLabel));
            // The net value is negated before it is formatted, so a net of -250 is shown as 250
            // coins.
            tips.add(line("skyme.tools.tip.pl.net", ToolsTabs.coins(-ToolsTabs.num(recipe, "net"))));
            String requires = ToolsTabs.text(recipe, "requires");
            if (!requires.isEmpty()) tips.add(line("skyme.tools.tip.requires", requires));
            tips.add(Component.translatable(alchemy ? "skyme.tools.tip.pl.alchemyNote" : "skyme.tools.tip.pl.carpentryNote")
                .withStyle(ChatFormatting.DARK_GRAY));
            // perMillion is also negated, in the profit cell below, so 3000 is passed to profit as
            // -3000.
            double perMillion = ToolsTabs.num(recipe, "perMillion");
            Component name = alchemy
                ? Component.literal(ToolsTabs.text(recipe, "name")).withStyle(ChatFormatting.LIGHT_PURPLE)
                : ToolsTabs.named(ToolsTabs.text(recipe, "name"), ToolsTabs.text(recipe, "tier"));
            rows.add(new ToolsRow(ToolsTabs.text(recipe, "id"), name,
                List.of(Component.literal(ToolsTabs.plain(ToolsTabs.num(recipe, "xp"))).withStyle(ChatFormatting.AQUA),
                    ToolsTabs.coinsC(ToolsTabs.num(recipe, "cost")),
                    ToolsTabs.profit(-perMillion)), tips, firstInput.isEmpty() ? null : "bz " + firstInput));
        }
        return rows;
    }

    static List<ToolsRow> slayers(JsonElement json) {
        List<ToolsRow> rows = new ArrayList<>();
        if (!(json instanceof JsonObject root)) return rows;
        for (JsonObject slayer : ToolsTabs.objects(root.get("rows"))) {
            List<Component> tips = new ArrayList<>();
            tips.add(line("skyme.tools.tip.pl.boss", ToolsTabs.text(slayer, "boss"),
                ToolsTabs.plain(ToolsTabs.num(slayer, "xp"))));
            // Post-increment checks the count before raising it, so drops 0 to 4 are shown and the
            // loop stops at the sixth.
            int shown = 0;
            for (JsonObject drop : ToolsTabs.objects(slayer.get("drops"))) {
                if (shown++ >= 5) break;
                // A drop with no value shows "?" instead of a formatted NaN.
                double value = ToolsTabs.num(drop, "value");
                tips.add(Component.literal(" " + ToolsTabs.text(drop, "name") + ": "
                    + (Double.isNaN(value) ? "?" : ToolsTabs.coins(value))).withStyle(ChatFormatting.WHITE));
            }
            tips.add(Component.translatable("skyme.tools.tip.pl.slayerNote").withStyle(ChatFormatting.DARK_GRAY));
            // Slayer rows have no icon id and no chat command.
            rows.add(new ToolsRow(null, Component.literal(ToolsTabs.text(slayer, "name")),
                List.of(ToolsTabs.coinsC(ToolsTabs.num(slayer, "cost")),
                    ToolsTabs.coinsC(ToolsTabs.num(slayer, "ev")),
                    ToolsTabs.profit(ToolsTabs.num(slayer, "net"))), tips, null));
        }
        return rows;
    }

    static List<ToolsRow> shards(JsonElement json) {
        List<ToolsRow> rows = new ArrayList<>();
        for (JsonObject shard : ToolsTabs.objects(json)) {
            String name = ToolsTabs.text(shard, "name");
            List<Component> tips = new ArrayList<>();
            String attribute = ToolsTabs.text(shard, "attribute");
            if (!attribute.isEmpty()) tips.add(line("skyme.tools.tip.pl.attribute", attribute));
            List<String> families = new ArrayList<>();
            // The alignment, when present, is listed before the family names.
            if (!ToolsTabs.text(shard, "alignment").isEmpty()) families.add(ToolsTabs.text(shard, "alignment"));
            families.addAll(ToolsTabs.strings(shard, "family"));
            if (!families.isEmpty()) tips.add(line("skyme.tools.tip.pl.family", String.join(", ", families)));
            tips.add(line("skyme.tools.tip.pl.buySell",
                ToolsTabs.coins(ToolsTabs.num(shard, "ask")), ToolsTabs.coins(ToolsTabs.num(shard, "bid"))));
            tips.add(Component.translatable("skyme.tools.tip.pl.shardNote").withStyle(ChatFormatting.DARK_GRAY));
            // The command is always "bz " plus the name, even when the name is empty.
            rows.add(new ToolsRow(ToolsTabs.text(shard, "id"),
                ToolsTabs.named(name, ToolsTabs.text(shard, "rarity")),
                List.of(ToolsTabs.coinsC(ToolsTabs.num(shard, "each")),
                    Component.literal(ToolsTabs.plain(ToolsTabs.num(shard, "perHour"))).withStyle(ChatFormatting.GRAY)),
                tips, "bz " + name));
        }
        return rows;
    }

    static List<ToolsRow> copper(JsonElement json) {
        List<ToolsRow> rows = new ArrayList<>();
        for (JsonObject egg : ToolsTabs.objects(json)) {
            String name = ToolsTabs.text(egg, "name");
            // Only a where value of "auction" switches the command to "ahs " and adds the auction
            // tip. Everything else uses "bz ".
            boolean auction = "auction".equals(ToolsTabs.text(egg, "where"));
            List<Component> tips = new ArrayList<>();
            tips.add(line("skyme.tools.tip.salesPerHour", ToolsTabs.plain(ToolsTabs.num(egg, "soldPerHour"))));
            if (auction) tips.add(Component.translatable("skyme.tools.tip.pl.onAuction").withStyle(ChatFormatting.GRAY));
            if (ToolsTabs.bool(egg, "used")) tips.add(Component.translatable("skyme.tools.tip.pl.bestCopper").withStyle(ChatFormatting.GREEN));
            rows.add(new ToolsRow(ToolsTabs.text(egg, "id"),
                ToolsTabs.named(name, ToolsTabs.text(egg, "tier")),
                List.of(ToolsTabs.coinsC(ToolsTabs.num(egg, "perCopper")),
                    ToolsTabs.coinsC(ToolsTabs.num(egg, "value")),
                    Component.literal(ToolsTabs.plain(ToolsTabs.num(egg, "copper"))).withStyle(ChatFormatting.RED)),
                tips, (auction ? "ahs " : "bz ") + name));
        }
        return rows;
    }

    /**
     * NaN gives "–", and anything below 1, including negatives, gives "<1d". Values under 10 keep
     * one decimal, so 3.46 gives "3.5d". Larger values are rounded to whole days, so 12.6 gives
     * "13d".
     */
    static String days(double value) {
        if (Double.isNaN(value)) return "–";
        if (value < 1) return "<1d";
        return value < 10 ? String.format(Locale.ENGLISH, "%.1fd", value) : Math.round(value) + "d";
    }

    /**
     * The arguments fill the translation's placeholders, and the whole line is gray.
     */
    private static Component line(String key, Object... args) {
        return Component.translatable(key, args).withStyle(ChatFormatting.GRAY);
    }
}
