/*
 * Converts JSON rows from the tools server into MaterialsPlan objects for fusion, Kat, NPC,
 * recipe, way and upgrade rows. Each builder reads fields through ToolsTabs helpers and returns
 * null when a required field is empty or the row has nothing usable. The shared helpers made and
 * upgrade walk an input array, fold every entry whose id is COINS into the plan's coin total and
 * turn the rest into items. Prices at or below zero are stored as -1. Notes and titles are
 * resolved to plain translated strings when the plan is built.
 */
package dev.altevo.skyme.features.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.materials.MaterialsPlan;
import dev.altevo.skyme.features.materials.RepoRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Turns the server's tool rows into MaterialsPlans.
 */
final class ToolsPlans {

    private ToolsPlans() {}

    /** Fusion row → a plan for N fusions with bazaar inputs. */
    static @Nullable MaterialsPlan fusion(JsonObject r) {
        String name = ToolsTabs.text(r, "name");
        double qty = ToolsTabs.num(r, "qty");
        List<MaterialsPlan.Item> items = items(r.get("inputs"), "bazaar");
        // The negated comparison also rejects a NaN qty; a qty of 0.5 gives null.
        if (name.isEmpty() || items.isEmpty() || !(qty >= 1)) return null;
        String n = tr("skyme.materials.note.fusion", ToolsTabs.plain(qty), name)
                + (ToolsTabs.bool(r, "reptile") ? " " + tr("skyme.materials.note.reptile") : "");
        // Outputs are qty rounded to the nearest int, so 2.6 becomes 3, while the title shows
        // ToolsTabs.plain(qty).
        return new MaterialsPlan(ToolsTabs.plain(qty) + "× " + name, name, ToolsTabs.text(r, "id"),
                (int) Math.round(qty), items, 0, "", n, "Fusion");
    }

    static @Nullable MaterialsPlan kat(JsonObject r) {
        String pet = ToolsTabs.text(r, "pet");
        String name = ToolsTabs.text(r, "name");
        String from = ToolsTabs.text(r, "from");
        String to = ToolsTabs.text(r, "to");
        double coins = ToolsTabs.num(r, "coins");
        if (pet.isEmpty() || name.isEmpty() || from.isEmpty() || to.isEmpty()) return null;

        List<MaterialsPlan.Item> items = new ArrayList<>();
        // The pet being upgraded leads the list as an auction buy at the row's buy price, or -1
        // when that price is not positive.
        items.add(new MaterialsPlan.Item("", name + " (" + title(from) + ")", name, 1,
                positive(ToolsTabs.num(r, "buy")), "auction"));
        // Materials come from the repo recipes for this pet and from/to pair; with none found, the
        // plan keeps only the pet and the note quotes the row's items value instead.
        RepoRecipes.Kat kit = RepoRecipes.kat(pet, from, to);
        if (kit != null) {
            for (Map.Entry<String, Double> e : kit.items().entrySet()) {
                String nm = nameOf(e.getKey());
                // Recipe amounts are rounded to whole counts and carry no price (-1) and no source
                // label.
                items.add(new MaterialsPlan.Item(e.getKey(), nm, nm, Math.round(e.getValue()), -1, ""));
            }
        }
        // Kat's coin cost goes in as the plan's coins.
        String n = tr("skyme.materials.note.kat", title(from), title(to),
                ToolsTabs.duration(ToolsTabs.num(r, "hours")))
                + (kit == null ? " " + tr("skyme.materials.note.katNoItems", ToolsTabs.coins(ToolsTabs.num(r, "items"))) : "");
        // A NaN or negative coins value becomes 0.
        return new MaterialsPlan(tr("skyme.materials.title.kat", name, title(to)), name, "", 1,
                items, Double.isNaN(coins) ? 0 : Math.max(0, coins), "kat", n, "Kat");
    }

    /** npc row → a plan that points at the NPC selling the item. */
    static @Nullable MaterialsPlan npc(JsonObject r) {
        String name = ToolsTabs.text(r, "name");
        double price = ToolsTabs.num(r, "npcPrice");
        // The negated test rejects zero, negative and NaN prices.
        if (name.isEmpty() || !(price > 0)) return null;
        String n = tr("skyme.materials.note.npc", ToolsTabs.text(r, "npc"), ToolsTabs.text(r, "island"));
        // There are no items; the NPC price itself becomes the plan's coins.
        return new MaterialsPlan(name, name, ToolsTabs.text(r, "id"), 1, List.of(),
                price, "npc", n, "NPC");
    }

    /** A recipe row → a craft or forge plan. */
    static @Nullable MaterialsPlan recipe(JsonObject r) {
        // Any kind other than forge builds a craft plan.
        boolean forge = "forge".equals(ToolsTabs.text(r, "kind"));
        String n = forge ? tr("skyme.materials.note.forge", ToolsTabs.duration(ToolsTabs.num(r, "hours")))
                : tr("skyme.materials.note.craft");
        return made(ToolsTabs.text(r, "name"), ToolsTabs.text(r, "out"), ToolsTabs.num(r, "count"),
                r.get("inputs"), forge ? "Forge" : "Craft", n);
    }

    /** A way row's product + materials, by kind. */
    static @Nullable MaterialsPlan way(String kind, JsonObject r, String out, String name) {
        return switch (kind) {
            case "craft" -> made(name, out, ToolsTabs.num(r, "count"), r.get("materials"),
                    "Craft", tr("skyme.materials.note.craft"));
            case "forge" -> made(name, out, ToolsTabs.num(r, "count"), r.get("materials"),
                    "Forge", tr("skyme.materials.note.forge", ToolsTabs.duration(ToolsTabs.num(r, "hours"))));
            case "books" -> made(name, out, 1, r.get("materials"),
                    "Craft", tr("skyme.materials.note.books"));
            case "npcBuy" -> {
                // Built like an NPC plan, then re-noted as an NPC-only buy.
                MaterialsPlan made = made(name, out, 1, r.get("materials"),
                        "NPC", tr("skyme.materials.note.npc", ToolsTabs.text(r, "npc"), "?"));
                // Rebuilt only to swap in the NPC-only note; every other field is taken from made.
                yield made == null ? null
                        : new MaterialsPlan(made.title(), made.productName(), made.productId(),
                        made.outputs(), made.items(), made.coins(), "npc",
                        tr("skyme.materials.note.npcOnly", ToolsTabs.text(r, "npc")), "NPC");
            }
            // Stars and recomb rows are upgrades priced from the row's buy value.
            case "stars", "recomb" -> upgrade(name, out, ToolsTabs.num(r, "buy"), r.get("materials"));
            // Unknown kinds give no plan.
            default -> null;
        };
    }

    /** An upgrade row: the item itself leads the list, its parts follow. */
    static @Nullable MaterialsPlan upgradeRow(JsonObject r) {
        return upgrade(ToolsTabs.text(r, "name"), ToolsTabs.text(r, "id"),
                ToolsTabs.num(r, "buy"), r.get("parts"));
    }

    private static @Nullable MaterialsPlan upgrade(String name, String product, double buy,
                                                   @Nullable JsonElement parts) {
        if (name.isEmpty()) return null;
        List<MaterialsPlan.Item> items = new ArrayList<>();
        // A PET product is not kept on the lead item, whose id is left empty; product is still
        // passed on as the plan's product id.
        items.add(new MaterialsPlan.Item(!product.isEmpty() && !product.equals("PET") ? product : "", name, name, 1,
                positive(buy), "auction"));
        double coins = 0;
        for (JsonObject in : ToolsTabs.objects(parts)) {
            // A part may give its count under amount or under n; n is read only when amount comes
            // back NaN.
            double amt = Double.isNaN(ToolsTabs.num(in, "amount")) ? ToolsTabs.num(in, "n") : ToolsTabs.num(in, "amount");
            // The negated test skips zero, negative and NaN amounts.
            if (!(amt > 0)) continue;
            if ("COINS".equals(ToolsTabs.text(in, "id"))) coins += amt;
            else items.add(item(in, amt, ""));
        }
        // Coin parts add up into the plan's coins.
        return new MaterialsPlan(tr("skyme.materials.title.upgrade", name), name, product, 1, items,
                coins, "", tr("skyme.materials.note.upgrade"), "Upgrade");
    }

    private static @Nullable MaterialsPlan made(String name, String product, double per,
                                                @Nullable JsonElement inputs, String kind, String note) {
        if (name.isEmpty()) return null;
        // The output count is per rounded and at least 1, with NaN read as 1; 0.4 gives 1 and 2.5
        // gives 3.
        long qty = Math.max(1, Math.round(Double.isNaN(per) ? 1 : per));
        List<MaterialsPlan.Item> items = new ArrayList<>();
        double coins = 0;
        for (JsonObject in : ToolsTabs.objects(inputs)) {
            double amt = ToolsTabs.num(in, "amount");
            if (!(amt > 0)) continue;
            if ("COINS".equals(ToolsTabs.text(in, "id"))) coins += amt;
            else items.add(item(in, amt, ""));
        }
        // A recipe with neither item inputs nor coins gives no plan.
        if (items.isEmpty() && coins <= 0) return null;
        String title = (qty > 1 ? qty + "× " : "") + name;
        return new MaterialsPlan(title, name, product, (int) qty, items,
                coins, kind.equals("Forge") ? "forge" : kind.equals("NPC") ? "npc" : "", note, kind);
    }

    private static List<MaterialsPlan.Item> items(@Nullable JsonElement arr, String kindLabel) {
        List<MaterialsPlan.Item> out = new ArrayList<>();
        for (JsonObject in : ToolsTabs.objects(arr)) {
            double amt = ToolsTabs.num(in, "amount");
            // Zero, negative and NaN amounts are dropped.
            if (amt > 0) out.add(item(in, amt, kindLabel));
        }
        return out;
    }

    private static MaterialsPlan.Item item(JsonObject in, double amt, String kindLabel) {
        String id = ToolsTabs.text(in, "id");
        String nm = ToolsTabs.text(in, "name");
        if (nm.isEmpty()) nm = nameOf(id);
        // The amount is rounded to a whole count of at least 1, so 0.3 becomes 1; the unit price
        // comes from each.
        return new MaterialsPlan.Item(id, nm, nm, Math.max(1, Math.round(amt)),
                positive(ToolsTabs.num(in, "each")), kindLabel);
    }

    private static String nameOf(String id) {
        String nm = SkyblockItemIndex.nameOf(id);
        // Uses the index name when there is one, otherwise the index's fallback name for the id.
        return nm != null ? nm : SkyblockItemIndex.fallbackName(id);
    }

    /** Non-positive or unknown prices become -1. */
    private static double positive(double v) { return v > 0 ? v : -1; }

    private static String title(String s) {
        // Turns FOO_BAR into Foo bar: lowercase, underscores to spaces, then the first letter
        // capitalised; an empty string stays empty.
        s = s.toLowerCase(Locale.ROOT).replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String tr(String key, Object... args) {
        // Resolves the translation at call time, so the plan stores plain text rather than a
        // component.
        return Component.translatable(key, args).getString();
    }
}
