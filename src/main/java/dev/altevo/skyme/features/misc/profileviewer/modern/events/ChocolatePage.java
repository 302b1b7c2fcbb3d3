/*
 * Shows one profile member's Chocolate Factory as a hero strip plus a grid of cards, built from
 * the profile's events.easter object. The constructor reads every number once into plain fields,
 * with absent or non-numeric values read as 0, and then builds the cards. Rendering and input go
 * to the shared EventsCards grid with that cached card list. The cards are rebuilt only after the
 * repo's rabbit pool first becomes available or changes generation, or when a faction row is
 * clicked open or shut. Without the easter object the page keeps only a notice, and every input
 * method returns false.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The member's Chocolate Factory (Easter event): chocolate, prestige, multipliers, timer, employees,
 * rabbits by rarity, eggs, factions, and the top rabbits by copies.
 *
 * <p>Only the captured {@code events.easter} subtree is read, so a member who never opened the factory
 * gets a notice rather than an error.
 */
final class ChocolatePage {

    /**
     * Handed to grid.render together with drawHero, which draws the strip above the cards.
     */
    private static final int HERO = 36;
    private static final int CHOCOLATE = -2976421;

    /**
     * A supplier, so the head is read from PvSkulls each time an icon is drawn rather than once
     * when the class loads.
     */
    private static final Supplier<ItemStack> HOPPITY = () -> PvSkulls.HOPPITY;
    private static final Supplier<ItemStack> CHOCOLATE_ICON =
        ChocolateData.neu("NIBBLE_CHOCOLATE_STICK", Items.COCOA_BEANS);
    private static final Supplier<ItemStack> PRESTIGE_ICON = ChocolateData.neu("PRESTIGE_CHOCOLATE_REALM", Items.COCOA_BEANS);
    private static final Supplier<ItemStack> EGG_ICON = ChocolateData.neu("EGGLOCATOR", Items.EGG);
    private static final Supplier<ItemStack> COOKIE = item(Items.COOKIE);
    private static final Supplier<ItemStack> CLOCK = item(Items.CLOCK);
    private static final Supplier<ItemStack> BARN = item(Items.HAY_BLOCK);
    private static final Supplier<ItemStack> SHRINE = item(Items.RABBIT_FOOT);
    private static final Supplier<ItemStack> COACH = item(Items.GOLDEN_CARROT);
    private static final Supplier<ItemStack> EMERALD = item(Items.EMERALD);
    private static final Supplier<ItemStack> HITMAN = item(Items.CROSSBOW);
    private static final Supplier<ItemStack> GOLD = item(Items.GOLD_NUGGET);
    private static final Supplier<ItemStack> BANNER = item(Items.BANNER.white());
    private static final Supplier<ItemStack> RABBIT = item(Items.RABBIT_FOOT);

    /**
     * Fixes the order of egg rows: these meals come first in this order, and any other key in
     * collected_eggs follows.
     */
    private static final List<String> MEALS =
        List.of("breakfast", "brunch", "lunch", "dejeuner", "dinner", "supper");
    private static final Map<String, Supplier<ItemStack>> MEAL_ICONS = Map.of(
        "breakfast", item(Items.BREAD),
        "brunch", item(Items.BAKED_POTATO),
        "lunch", item(Items.COOKED_RABBIT),
        "dejeuner", item(Items.PUMPKIN_PIE),
        "dinner", item(Items.RABBIT_STEW),
        "supper", item(Items.COOKIE));

    /**
     * Non-null exactly when the easter object was absent; every public method checks it first.
     */
    private final @Nullable String missing;
    private final EventsCards grid = new EventsCards();
    /**
     * Ids of the factions whose rabbit lists are open; toggle adds or removes an id and then
     * rebuilds.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Cached result of build(), which render and textsForTesting read; it starts empty, but the
     * constructor replaces it whenever the easter data exists.
     */
    private List<EventsCards.Card> cards = List.of();
    /**
     * The repo generation the cards were built against, or -1 if the rabbit pool was not loaded at
     * that time, which forces a rebuild once it is.
     */
    private int builtGeneration = -1;

    // ---- extracted ----
    private long chocolate;
    private long total;
    private long sincePrestige;
    private long lastViewed;
    private int prestige;
    private int clickUpgrades;
    private int multiplierUpgrades;
    private int rarityUpgrades;
    private int barnLevel;
    private boolean hasTower;
    private int towerLevel;
    private int towerCharges;
    private long towerActivation;
    /**
     * One entry per known employee, including unhired ones at level 0, so the list is empty only
     * when the employees object is absent.
     */
    private final List<int[]> employees = new ArrayList<>(); // index into EMPLOYEES, level
    private Map<String, Integer> rabbits = Map.of();
    private final List<Map.Entry<String, Long>> eggs = new ArrayList<>();
    private String faction = "";
    private int factionLevel;
    private boolean hasHitmen;
    private int hitmenSlots;
    private long missedEggs;
    private boolean hasShop;
    private int cocoaFortune;
    private long spent;
    private boolean hasChocobits;
    private int chocobitsFound;
    /**
     * Filled only from entries with a positive id; a year of 0 means the field was absent.
     */
    private final List<int[]> chocobits = new ArrayList<>(); // id, owned year, expiry year

    ChocolatePage(JsonObject profile) {
        // Both pattern checks must pass, so a missing or non-object events or easter value yields
        // null.
        JsonObject easter = profile.get("events") instanceof JsonObject events
            && events.get("easter") instanceof JsonObject e ? e : null;
        this.missing = easter == null
            ? "No Chocolate Factory on this profile (never opened, or the API leaves it out)" : null;
        // Leaves every other field at its default and skips build, so cards stays empty.
        if (easter == null) return;

        chocolate = num(easter, "chocolate");
        total = num(easter, "total_chocolate");
        sincePrestige = num(easter, "chocolate_since_prestige");
        lastViewed = num(easter, "last_viewed_chocolate_factory");
        // Raised to at least 1, so a missing level reads as prestige 1 and the next target is
        // prestige 2.
        prestige = (int) Math.max(1, num(easter, "chocolate_level"));
        clickUpgrades = (int) num(easter, "click_upgrades");
        multiplierUpgrades = (int) num(easter, "chocolate_multiplier_upgrades");
        rarityUpgrades = (int) num(easter, "rabbit_rarity_upgrades");
        barnLevel = (int) num(easter, "rabbit_barn_capacity_level");

        if (easter.get("time_tower") instanceof JsonObject t) {
            hasTower = true;
            towerLevel = (int) num(t, "level");
            towerCharges = (int) num(t, "charges");
            towerActivation = num(t, "activation_time");
        }
        if (easter.get("employees") instanceof JsonObject emp) {
            // Looks each employee up by its id in the employees object; num returns 0 for absent
            // keys, so unhired employees still get a level-0 entry.
            for (int i = 0; i < ChocolateData.EMPLOYEES.size(); i++) {
                employees.add(new int[] {i, (int) num(emp, ChocolateData.EMPLOYEES.get(i).id())});
            }
        }
        if (easter.get("rabbits") instanceof JsonObject rb) {
            rabbits = ChocolateData.ownedRabbits(rb);
            if (rb.get("collected_eggs") instanceof JsonObject ce) {
                // Meals are added first in MEALS order; the next loop then adds the remaining keys
                // in the object's own order and skips the meal keys, so no key is added twice.
                for (String meal : MEALS) if (ce.has(meal)) eggs.add(Map.entry(meal, num(ce, meal)));
                for (String key : ce.keySet()) {
                    if (!MEALS.contains(key)) eggs.add(Map.entry(key, num(ce, key)));
                }
            }
            // Lower-cased so the lookup in ChocolateData.faction does not depend on the case of
            // the API string; a non-primitive value gives an empty string.
            faction = rb.get("selected_faction") instanceof JsonElement f && f.isJsonPrimitive()
                ? f.getAsString().toLowerCase(Locale.ROOT) : "";
            factionLevel = (int) num(rb, "faction_level");
        }
        if (easter.get("rabbit_hitmen") instanceof JsonObject hm) {
            hasHitmen = true;
            hitmenSlots = (int) num(hm, "rabbit_hitmen_slots");
            missedEggs = num(hm, "missed_uncollected_eggs");
        }
        if (easter.get("shop") instanceof JsonObject shop) {
            hasShop = true;
            cocoaFortune = (int) num(shop, "cocoa_fortune_upgrades");
            spent = num(shop, "chocolate_spent");
        }
        if (easter.get("chocobits") instanceof JsonObject cb) {
            hasChocobits = true;
            chocobitsFound = (int) num(cb, "total_found");
            if (cb.get("owned") instanceof JsonArray owned) {
                for (var e : owned) {
                    // Entries without a positive id are dropped; id, owned year and expiry year
                    // are stored in that order.
                    if (e instanceof JsonObject o && num(o, "id") > 0) {
                        chocobits.add(new int[] {(int) num(o, "id"),
                            (int) num(o, "owned_year"), (int) num(o, "expiry_year")});
                    }
                }
            }
            // Earliest expiry year first, with bits that have no expiry (year 0) placed last, and
            // ties broken by id. For example, expiries 0, 402 and 401 sort as 401, 402, 0, so the
            // tooltip's first ten show the soonest to expire.
            chocobits.sort(Comparator.comparingInt((int[] c) -> c[2] > 0 ? c[2] : Integer.MAX_VALUE)
                .thenComparingInt(c -> c[0]));
        }
        build();
    }

    @Nullable String missingData() {
        return missing;
    }

    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int width, int height) {
        if (missing != null) {
            EventsTab.notice(g, missing, x, y, width, height);
            return;
        }
        // The rarity breakdown needs the repo; build again once it loads.
        if (builtGeneration != NeuRepoManager.generation() && ChocolateData.hoppity() != null) build();
        grid.render(g, mouseX, mouseY, x, y, width, height, HERO, this::drawHero, cards);
    }

    boolean mouseClicked(double mx, double my) {
        // A member without factory data has no grid to act on, so the event is reported as not
        // handled.
        return missing == null && grid.mouseClicked(mx, my);
    }

    boolean mouseScrolled(double mx, double my, double scrollY) {
        return missing == null && grid.mouseScrolled(mx, my, scrollY);
    }

    boolean keyPressed(int keyCode) {
        return missing == null && grid.keyPressed(keyCode);
    }

    /**
     * Returns null when there is no factory data; otherwise a single line with prestige, compact
     * all-time chocolate and the count of distinct owned rabbits.
     */
    @Nullable String summary() {
        if (missing != null) return null;
        return "Chocolate Factory: Prestige " + prestige + ", " + PvKit.compact(total)
            + " all-time, " + rabbits.size() + " rabbits";
    }

    /**
     * Flattens the hero texts and every cached card row into strings. A row with an empty value
     * gives just its label, otherwise label and value joined by a space.
     */
    List<String> textsForTesting() {
        List<String> out = new ArrayList<>();
        if (missing != null) {
            out.add(missing);
            return out;
        }
        out.add("Chocolate Factory");
        out.add("Prestige " + prestige);
        out.add("Chocolate " + PvKit.compact(chocolate));
        for (EventsCards.Card card : cards) {
            out.add(card.title);
            for (EventsCards.Row row : card.rows) {
                out.add(row.value().isEmpty() ? row.label() : row.label() + " " + row.value());
            }
        }
        return out;
    }

    // ---- hero ----

    private @Nullable List<Component> drawHero(
        GuiGraphicsExtractor g, int x, int y, int w, int mx, int my, int btn, boolean bodyHovered) {
        // The amount and the word "chocolate" are right-aligned at rx. The title and subtitle are
        // cut to nameCap, the room left of the wider of those two texts less a 6-pixel gap, so
        // they never run into them.
        Font font = PvKit.font();
        PvKit.iconWell(g, HOPPITY.get(), x + 5, y + 5, 20);
        int tx = x + 34;
        int rx = x + w - 6;
        String amount = PvKit.compact(chocolate);
        PvKit.textRight(g, amount, rx, y + 6, -14249);
        g.text(font, "chocolate", rx - font.width("chocolate"), y + 16, -6050631, false);

        int nameCap = rx - Math.max(font.width(amount), font.width("chocolate")) - 6 - tx;
        PvKit.text(g, PvKit.fit("Chocolate Factory", nameCap), tx, y + 6, -1643792);
        ChocolateData.Faction fac = ChocolateData.faction(faction);
        g.text(font, PvKit.fit("Prestige " + prestige
                + (fac != null ? " · " + fac.name() + (factionLevel > 0 ? " Lvl " + factionLevel : "") : "")
                + " · seen " + EventsCards.ago(lastViewed), nameCap),
            tx, y + 16, -6050631, false);

        // "toward the next prestige"
        boolean maxed = prestige >= 6;
        // A prestige missing from the table gives 0, which the next line treats as full progress.
        long next = ChocolateData.PRESTIGE_CHOCOLATE.getOrDefault(prestige + 1, 0L);
        // Progress fraction toward the next prestige; for example, 150M earned against a 300M
        // target gives 0.5. The bar is full when maxed or when no target is known.
        double toward = maxed || next <= 0 ? 1 : (double) sincePrestige / next;
        PvKit.bar(g, tx, y + 28, rx - tx, 3, toward, maxed);

        List<Component> tip = new ArrayList<>();
        tip.add(EventsCards.title("Chocolate Factory · Prestige " + prestige, ChatFormatting.GOLD));
        tip.add(EventsCards.pair("Chocolate", PvKit.full(chocolate), ChatFormatting.GOLD));
        tip.add(EventsCards.pair("All-time", PvKit.full(total), ChatFormatting.GOLD));
        tip.add(EventsCards.pair("This prestige", PvKit.full(sincePrestige), ChatFormatting.WHITE));
        if (maxed) {
            tip.add(Component.literal("Highest prestige").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tip.add(EventsCards.pair("Prestige " + (prestige + 1) + " at", PvKit.full(next), ChatFormatting.WHITE));
            // When sincePrestige has reached the target, the tooltip says the member can prestige.
            // Otherwise it shows the remainder and the same fraction as the bar, as a percentage.
            tip.add(sincePrestige >= next
                ? Component.literal("Ready to prestige!").withStyle(ChatFormatting.GREEN)
                : EventsCards.pair("Still needed",
                    PvKit.full(next - sincePrestige) + " (" + PvKit.percent(toward) + " done)",
                    ChatFormatting.YELLOW));
        }
        tip.add(EventsCards.pair("Last opened the factory", EventsCards.ago(lastViewed), ChatFormatting.WHITE));
        tip.add(EventsCards.hint("Chocolate is saved when the factory is viewed"));
        return tip;
    }

    // ---- cards ----

    private void build() {
        // Records -1 while the pool is missing, so render's generation check fails and triggers a
        // rebuild as soon as the pool loads.
        builtGeneration = ChocolateData.hoppity() != null ? NeuRepoManager.generation() : -1;
        List<EventsCards.Card> built = new ArrayList<>();
        // The order of these calls is the order of the cards passed to the grid.
        built.add(production());
        built.add(rabbitsCard());
        built.add(towerAndShop());
        built.add(employeesCard());
        built.add(hitmenCard());
        built.add(factionsCard());
        built.add(topRabbits());
        cards = built;
    }

    /**
     * Prestige 6 is the last one this page knows; there the progress row shows only the amount
     * earned and no target.
     */
    private EventsCards.Card production() {
        EventsCards.Card card = new EventsCards.Card("Factory", PRESTIGE_ICON);
        boolean maxed = prestige >= 6;
        long next = ChocolateData.PRESTIGE_CHOCOLATE.getOrDefault(prestige + 1, 0L);
        card.row(CHOCOLATE_ICON, "Chocolate", PvKit.compact(chocolate), -14249,
            List.of(EventsCards.title("Chocolate", ChatFormatting.GOLD),
                EventsCards.pair("Current", PvKit.full(chocolate), ChatFormatting.GOLD)));
        card.row(CHOCOLATE_ICON, "All-time", PvKit.compact(total), -14249,
            List.of(EventsCards.title("All-time chocolate", ChatFormatting.GOLD),
                EventsCards.pair("Total", PvKit.full(total), ChatFormatting.GOLD)));
        // Three cases: maxed shows the amount alone, a reached target shows "Ready!", and
        // otherwise it shows amount over target, such as "150M / 300M".
        String prestigeText = maxed ? PvKit.compact(sincePrestige)
            : sincePrestige >= next ? "Ready!"
            : PvKit.compact(sincePrestige) + " / " + PvKit.compact(next);
        List<Component> prestigeTip = new ArrayList<>();
        prestigeTip.add(EventsCards.title("This prestige", ChatFormatting.WHITE));
        prestigeTip.add(EventsCards.pair("Earned", PvKit.full(sincePrestige), ChatFormatting.GOLD));
        if (maxed) {
            prestigeTip.add(Component.literal("Highest prestige reached").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            prestigeTip.add(EventsCards.pair("Prestige " + (prestige + 1) + " at", PvKit.full(next), ChatFormatting.WHITE));
            prestigeTip.add(EventsCards.pair("Needed",
                sincePrestige >= next ? "Ready" : PvKit.full(next - sincePrestige), ChatFormatting.YELLOW));
        }
        card.row(PRESTIGE_ICON, "This prestige", prestigeText,
            !maxed && sincePrestige >= next ? SkyMeUi.GOOD : -1643792, prestigeTip);
        card.row(PRESTIGE_ICON, "Prestige", prestige + " / 6", maxed ? -2724865 : -1643792, null);

        // Capacity grows by 2 per upgrade from a base of 18, so barn level 5 gives 28. The found
        // count turns red once it reaches that capacity.
        int barn = barnLevel * 2 + 18;
        card.row(BARN, "Barn capacity", barn + " rabbits", -1643792,
            List.of(EventsCards.title("Rabbit Barn", ChatFormatting.GREEN),
                EventsCards.pair("Capacity", barn + " rabbits", ChatFormatting.GREEN),
                EventsCards.pair("Upgrades", String.valueOf(barnLevel), ChatFormatting.WHITE),
                EventsCards.pair("Rabbits found", String.valueOf(rabbits.size()),
                    rabbits.size() >= barn ? ChatFormatting.RED : ChatFormatting.WHITE)));
        // Shown one higher than the stored count, so zero upgrades reads as level 1.
        card.row(COOKIE, "Click upgrade", "Lvl " + (clickUpgrades + 1), -1643792,
            List.of(EventsCards.title("Hand-Baked Chocolate " + (clickUpgrades + 1), ChatFormatting.LIGHT_PURPLE),
                EventsCards.hint("More chocolate per click")));
        card.row(COACH, "Coach Jackrabbit", "Lvl " + multiplierUpgrades, -1643792,
            List.of(EventsCards.title("Coach Jackrabbit " + multiplierUpgrades, ChatFormatting.LIGHT_PURPLE),
                EventsCards.hint("More chocolate per second")));
        card.row(SHRINE, "Rabbit Shrine", "Lvl " + rarityUpgrades, -1643792,
            List.of(EventsCards.title("Rabbit Shrine " + rarityUpgrades, ChatFormatting.LIGHT_PURPLE),
                EventsCards.hint("Better odds of rarer rabbits in Hoppity's Hunt")));
        return card;
    }

    private EventsCards.Card towerAndShop() {
        EventsCards.Card card = new EventsCards.Card("Time Tower & Shop", CLOCK);
        if (!hasTower) {
            card.line("No Time Tower yet", -6050631);
        } else {
            card.row(CLOCK, "Time Tower", "Lvl " + towerLevel, -1643792,
                List.of(EventsCards.title("Time Tower " + towerLevel, ChatFormatting.LIGHT_PURPLE),
                    EventsCards.hint("Each charge boosts production for 1 hour")));
            // Three charges is the full mark used here; a full tower uses the GOOD colour.
            card.row(CLOCK, "Charges", towerCharges + " / 3",
                towerCharges >= 3 ? SkyMeUi.GOOD : -1643792, null);
            // A tooltip is attached only when an activation time was recorded.
            card.row(CLOCK, "Last active", EventsCards.ago(towerActivation), -6050631,
                towerActivation > 0
                    ? List.of(EventsCards.title("Time Tower", ChatFormatting.LIGHT_PURPLE),
                        EventsCards.pair("Activated", EventsCards.ago(towerActivation), ChatFormatting.WHITE))
                    : null);
        }
        if (!hasShop) {
            card.line("No shop purchases", -6050631);
        } else {
            card.row(EMERALD, "Cocoa Fortune", "Lvl " + cocoaFortune, -1643792,
                List.of(EventsCards.title("Cocoa Fortune " + cocoaFortune, ChatFormatting.GREEN),
                    EventsCards.hint("Chocolate shop upgrade")));
            card.row(CHOCOLATE_ICON, "Chocolate spent", PvKit.compact(spent), CHOCOLATE,
                List.of(EventsCards.title("Chocolate shop", ChatFormatting.GOLD),
                    EventsCards.pair("Spent", PvKit.full(spent), ChatFormatting.GOLD)));
        }
        return card;
    }

    /**
     * Hitmen rows and the Chocobits row share one card; each half shows its own placeholder line
     * when its data object is absent.
     */
    private EventsCards.Card hitmenCard() {
        EventsCards.Card card = new EventsCards.Card("Hitmen & Chocobits", HITMAN);
        long[] slotCost = ChocolateData.HITMAN_SLOT_COST;
        // Clamped to the length of the cost table, so a slot count out of range can neither index
        // past it nor count costs twice. The raw count is still what the row text shows.
        int filled = Math.clamp(hitmenSlots, 0, slotCost.length);
        long coinsSpent = 0;
        long coinsAll = 0;
        // coinsAll sums every slot cost, and coinsSpent only the first filled ones; with costs a,
        // b, c and 2 slots, that is a+b out of a+b+c.
        for (int i = 0; i < slotCost.length; i++) {
            coinsAll += slotCost[i];
            if (i < filled) coinsSpent += slotCost[i];
        }

        if (!hasHitmen) {
            card.line("No Rabbit Hitmen", -6050631);
        } else {
            List<Component> tip = new ArrayList<>();
            tip.add(EventsCards.title("Rabbit Hitmen", ChatFormatting.RED));
            tip.add(EventsCards.pair("Slots", hitmenSlots + " / " + slotCost.length, ChatFormatting.WHITE));
            tip.add(EventsCards.pair("Coins paid",
                PvKit.compact(coinsSpent) + " / " + PvKit.compact(coinsAll)
                    + " (" + PvKit.percent(coinsAll > 0 ? (double) coinsSpent / coinsAll : 0) + ")",
                ChatFormatting.GOLD));
            // The next slot's cost is listed only while a slot is still open; slotCost[filled] is
            // in range because filled is below the length here.
            if (filled < slotCost.length) {
                tip.add(EventsCards.pair("Next slot", PvKit.full(slotCost[filled]) + " coins", ChatFormatting.GOLD));
            }
            card.row(HITMAN, "Hitman slots", hitmenSlots + " / " + slotCost.length,
                filled >= slotCost.length ? -2724865 : -1643792, tip);
            card.row(EGG_ICON, "Eggs ready", PvKit.full(missedEggs),
                missedEggs > 0 ? -14249 : -6050631,
                List.of(EventsCards.title("Missed eggs", ChatFormatting.GOLD),
                    EventsCards.pair("Waiting for the hitmen", PvKit.full(missedEggs), ChatFormatting.GOLD)));
            card.row(GOLD, "Coins paid", PvKit.percent(coinsAll > 0 ? (double) coinsSpent / coinsAll : 0),
                -1643792, tip);
        }

        if (!hasChocobits) {
            card.line("No Chocobits", -6050631);
        } else {
            int year = ChocolateData.currentSkyBlockYear();
            int activeCount = 0;
            // A bit counts as active when it has no expiry or expires in the current year or
            // later; in year 400, a bit expiring in 400 is active and one expiring in 399 is
            // expired.
            for (int[] cBit : chocobits) if (cBit[2] <= 0 || cBit[2] >= year) activeCount++;
            List<Component> tip = new ArrayList<>();
            tip.add(EventsCards.title("Chocobits", ChatFormatting.GOLD));
            tip.add(EventsCards.pair("Active", String.valueOf(activeCount), ChatFormatting.GOLD));
            if (chocobits.size() > activeCount) {
                tip.add(EventsCards.pair("Expired",
                    String.valueOf(chocobits.size() - activeCount), ChatFormatting.RED));
            }
            tip.add(EventsCards.pair("Total found", PvKit.full(chocobitsFound), ChatFormatting.WHITE));
            // At most 10 bits are listed, in the sorted order, and a hint gives how many more were
            // left out.
            int shown = Math.min(chocobits.size(), 10);
            for (int i = 0; i < shown; i++) {
                int[] cBit = chocobits.get(i);
                boolean expiredBit = cBit[2] > 0 && cBit[2] < year;
                String when = (cBit[1] > 0 ? "found Year " + cBit[1] : "found ?")
                    + (cBit[2] > 0
                        ? (expiredBit ? ", expired Year " + cBit[2] : ", expires Year " + cBit[2]) : "");
                tip.add(Component.literal("#" + cBit[0] + " ").withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(when).withStyle(
                        expiredBit ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY)));
            }
            if (chocobits.size() > shown) {
                tip.add(EventsCards.hint("+" + (chocobits.size() - shown) + " more"));
            }
            tip.add(EventsCards.hint("Current year: " + year));
            tip.add(EventsCards.hint("Shown as active / found"));
            // Active bits over the total_found field; the two counts come from different fields,
            // so the second is not derived from the list.
            card.row(CHOCOLATE_ICON, "Chocobits", activeCount + " / " + chocobitsFound, CHOCOLATE, tip);
        }
        return card;
    }

    private EventsCards.Card rabbitsCard() {
        EventsCards.Card card = new EventsCards.Card("Rabbits & eggs", RABBIT);
        var pool = ChocolateData.hoppity();
        int totalRabbits = 0;
        // The pool's size over all rarities; it stays 0 without the repo, and the row then shows
        // only the owned count.
        if (pool != null) for (List<String> ownedList : pool.values()) totalRabbits += ownedList.size();
        int copies = rabbits.values().stream().mapToInt(Integer::intValue).sum();
        card.row(RABBIT, "Unique rabbits",
            totalRabbits > 0 ? rabbits.size() + " / " + totalRabbits : String.valueOf(rabbits.size()),
            -1643792,
            List.of(EventsCards.title("Rabbits", ChatFormatting.GREEN),
                EventsCards.pair("Unique", String.valueOf(rabbits.size()), ChatFormatting.GREEN),
                EventsCards.pair("With duplicates", PvKit.full(copies), ChatFormatting.WHITE)));
        card.row(RABBIT, "Total copies", PvKit.full(copies), -1643792, null);

        // Eggs collected, per meal.
        long allEggs = eggs.stream().mapToLong(Map.Entry::getValue).sum();
        for (Map.Entry<String, Long> egg : eggs) {
            // dejeuner gets a fixed display name; other keys go through EventsCards.pretty, and
            // unknown meals use the egg icon.
            String name = egg.getKey().equals("dejeuner") ? "Déjeuner" : EventsCards.pretty(egg.getKey());
            card.row(MEAL_ICONS.getOrDefault(egg.getKey(), EGG_ICON), name + " eggs",
                PvKit.full(egg.getValue()), CHOCOLATE,
                List.of(EventsCards.title(name + " eggs", ChatFormatting.GOLD),
                    EventsCards.pair("Found", PvKit.full(egg.getValue()), ChatFormatting.GOLD),
                    EventsCards.pair("All meals", PvKit.full(allEggs), ChatFormatting.WHITE)));
        }
        // Rarity rows need the repo's pool; until it loads, the card ends with a loading line and
        // render rebuilds it later.
        if (pool == null) {
            card.line("Rarities: NEU repo loading…", -6050631);
            return card;
        }
        for (String rarity : ChocolateData.RARITIES) {
            List<String> forRarity = pool.getOrDefault(rarity, List.of());
            // Rarities with no rabbits in the pool get no row.
            if (forRarity.isEmpty()) continue;
            int found = 0;
            int dupes = 0;
            List<String> gone = new ArrayList<>();
            for (String rabbit : forRarity) {
                // found counts distinct rabbits owned in this rarity, dupes sums their copies, and
                // gone collects the rest in pool order.
                int count = rabbits.getOrDefault(rabbit, 0);
                if (count > 0) {
                    found++;
                    dupes += count;
                } else {
                    gone.add(rabbit);
                }
            }
            List<Component> tip = new ArrayList<>();
            tip.add(EventsCards.title(EventsCards.pretty(rarity) + " rabbits", ChocolateData.rarityFormat(rarity)));
            tip.add(EventsCards.pair("Found", found + " / " + forRarity.size(), ChocolateData.rarityFormat(rarity)));
            tip.add(EventsCards.pair("Copies", PvKit.full(dupes), ChatFormatting.GOLD));
            if (!gone.isEmpty()) {
                StringBuilder list = new StringBuilder();
                // Names up to 12 missing rabbits and adds a "+N more" tail, then wraps the joined
                // text at 40 characters for the tooltip lines.
                int show = Math.min(gone.size(), 12);
                for (int i = 0; i < show; i++) list.append(i == 0 ? "" : ", ").append(EventsCards.pretty(gone.get(i)));
                if (gone.size() > show) list.append(", +").append(gone.size() - show).append(" more");
                tip.add(Component.literal("Missing: ").withStyle(ChatFormatting.GRAY));
                for (String line : wrap(list.toString(), 40)) {
                    tip.add(Component.literal(" " + line).withStyle(ChatFormatting.DARK_GRAY));
                }
            } else {
                tip.add(Component.literal("All found!").withStyle(ChatFormatting.GREEN));
            }
            card.add(new EventsCards.Row(rarityIcon(rarity), EventsCards.pretty(rarity),
                ChocolateData.rarityColor(rarity), found + " / " + forRarity.size(),
                found >= forRarity.size() ? SkyMeUi.GOOD : -1643792, tip, null, 0));
        }
        return card;
    }

    private EventsCards.Card employeesCard() {
        // The header icon is the first employee's head, whether or not that employee is hired.
        EventsCards.Card card = new EventsCards.Card("Employees", () -> ChocolateData.EMPLOYEES.getFirst().head());
        if (employees.isEmpty()) {
            card.line("No employees hired", -6050631);
            return card;
        }
        long base = 0;
        for (int[] e : employees) {
            ChocolateData.Employee employee = ChocolateData.EMPLOYEES.get(e[0]);
            int level = e[1];
            // Base production is the sum of level times the per-level rate; the long cast keeps
            // the product from int overflow. For example, level 10 at 2 per level adds 20 per
            // second.
            base += (long) level * employee.perLevel();
            int color = ChocolateData.rarityColor(employee.rarity());
            List<Component> tip = List.of(
                EventsCards.title(employee.name(), ChocolateData.rarityFormat(employee.rarity())),
                EventsCards.pair("Rarity", EventsCards.pretty(employee.rarity()),
                    ChocolateData.rarityFormat(employee.rarity())),
                EventsCards.pair("Level", String.valueOf(level), ChatFormatting.WHITE),
                EventsCards.pair("Produces", "+" + PvKit.full((long) level * employee.perLevel()) + " chocolate/s",
                    ChatFormatting.GOLD),
                EventsCards.hint("Base amount, before multipliers"));
            // Unhired employees (level 0) get a gray dye icon, muted colours and "Not hired"
            // instead of their head and level.
            card.add(new EventsCards.Row(level > 0 ? employee::head : () -> new ItemStack(Items.DYE.gray()),
                employee.name(), level > 0 ? color : -6050631,
                level > 0 ? "Lvl " + level : "Not hired",
                level > 0 ? ChocolateData.employeeLevelColor(level) : -6050631, tip, null, 0));
        }
        card.note("+" + PvKit.compact(base) + "/s", CHOCOLATE);
        card.tooltip = List.of(
            EventsCards.title("Employees", ChatFormatting.GOLD),
            EventsCards.pair("Base production", "+" + PvKit.full(base) + " chocolate/s", ChatFormatting.GOLD),
            EventsCards.hint("Before multipliers"));
        return card;
    }

    private EventsCards.Card factionsCard() {
        EventsCards.Card card = new EventsCards.Card("Factions", BANNER);
        ChocolateData.Faction current = ChocolateData.faction(faction);
        // The card note shows the selected faction and its level, or "None chosen" when the stored
        // id matches no known faction.
        card.note(current != null
            ? current.name() + (factionLevel > 0 ? " Lvl " + factionLevel : "")
            : "None chosen", current != null ? -14249 : -6050631);
        for (ChocolateData.Faction f : ChocolateData.FACTIONS) {
            int found = f.found(rabbits);
            boolean selected = f == current;
            // Open factions are followed by one row per rabbit. Clicking the faction row calls
            // toggle, which flips the state and rebuilds the cards.
            boolean open = expanded.contains(f.id());
            List<Component> tip = new ArrayList<>();
            tip.add(EventsCards.title(f.name() + " faction", ChatFormatting.GOLD));
            tip.add(EventsCards.pair("Rabbits found", found + " / " + f.size(),
                found >= f.size() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            if (selected) tip.add(EventsCards.pair("Selected",
                factionLevel > 0 ? "Level " + factionLevel : "yes", ChatFormatting.GOLD));
            tip.add(EventsCards.hint(open ? "Click to hide its rabbits" : "Click to show its rabbits"));
            // Copied into a local so the click lambda captures this faction's id.
            String factionId = f.id();
            card.add(new EventsCards.Row(ChocolateData.rabbitHead(f.legendary(), Items.BANNER.white()),
                (open ? "▾ " : "▸ ") + f.name() + (selected ? " ★" : ""),
                selected ? -14249 : -1643792, found + " / " + f.size(),
                found >= f.size() ? SkyMeUi.GOOD : -1643792, tip, () -> toggle(factionId), 0));

            if (!open) continue;
            // The faction's rabbits, every rarity, with the member's state.
            for (var rarityEntry : f.rabbits().entrySet()) {
                for (String rabbit : rarityEntry.getValue()) {
                    // Absent rabbits read as 0 copies and are shown as Missing in the BAD colour.
                    int copies = rabbits.getOrDefault(rabbit, 0);
                    List<Component> rabbitTip = List.of(
                        EventsCards.title(EventsCards.pretty(rabbit), ChocolateData.rarityFormat(rarityEntry.getKey())),
                        EventsCards.pair("Rarity", EventsCards.pretty(rarityEntry.getKey()),
                            ChocolateData.rarityFormat(rarityEntry.getKey())),
                        copies > 0
                            ? EventsCards.pair("Copies", PvKit.full(copies), ChatFormatting.GOLD)
                            : Component.literal("Not found yet").withStyle(ChatFormatting.RED));
                    card.add(new EventsCards.Row(ChocolateData.rabbitHead(rabbit, Items.RABBIT_FOOT),
                        EventsCards.pretty(rabbit),
                        copies > 0 ? ChocolateData.rarityColor(rarityEntry.getKey()) : -6050631,
                        copies > 0 ? "×" + copies : "Missing",
                        copies > 0 ? -1643792 : SkyMeUi.BAD, rabbitTip, null, 8));
                }
            }
        }
        return card;
    }

    private EventsCards.Card topRabbits() {
        EventsCards.Card card = new EventsCards.Card("Top rabbits", RABBIT);
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(rabbits.entrySet());
        // Most copies first, with equal counts in name order, so the ranking does not depend on
        // map order; only the first 12 get rows.
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
            .thenComparing(Map.Entry.comparingByKey()));
        if (ranked.isEmpty()) {
            card.line("No rabbits found yet", -6050631);
            return card;
        }
        card.note("by copies", -6050631);
        int shown = Math.min(12, ranked.size());
        for (int i = 0; i < shown; i++) {
            String rabbit = ranked.get(i).getKey();
            int copies = ranked.get(i).getValue();
            // An empty rarity string leaves out the rarity pair and uses the default colour.
            // Rabbits from a faction use their own head, others the rarity icon.
            String rarity = ChocolateData.rarityOf(rabbit);
            ChocolateData.Faction fromFaction = ChocolateData.factionOf(rabbit);
            List<Component> tip = new ArrayList<>();
            tip.add(EventsCards.title(EventsCards.pretty(rabbit), ChocolateData.rarityFormat(rarity)));
            if (!rarity.isEmpty()) tip.add(EventsCards.pair("Rarity", EventsCards.pretty(rarity),
                ChocolateData.rarityFormat(rarity)));
            tip.add(EventsCards.pair("Copies", PvKit.full(copies), ChatFormatting.GOLD));
            if (fromFaction != null) tip.add(EventsCards.pair("Faction", fromFaction.name(), ChatFormatting.AQUA));
            card.add(new EventsCards.Row(
                fromFaction != null ? ChocolateData.rabbitHead(rabbit, Items.RABBIT_FOOT) : rarityIcon(rarity),
                EventsCards.pretty(rabbit), rarity.isEmpty() ? -1643792 : ChocolateData.rarityColor(rarity),
                "×" + copies, -1643792, tip, null, 0));
        }
        return card;
    }

    private void toggle(String id) {
        // remove returns false when the id was not there, so one call opens a closed faction or
        // closes an open one. The rebuild is needed because cards are cached.
        if (!expanded.remove(id)) expanded.add(id);
        build();
    }

    private static Supplier<ItemStack> rarityIcon(String rarity) {
        // Uses the head of the first faction's first rabbit of that rarity. If that faction has no
        // such rabbit, it falls back to a fixed item per rarity.
        List<String> ofRarity = ChocolateData.FACTIONS.getFirst().rabbits().get(rarity);
        if (ofRarity != null && !ofRarity.isEmpty()) return ChocolateData.rabbitHead(ofRarity.getFirst(), Items.RABBIT_FOOT);
        return item(rarity.equals("DIVINE") ? Items.NETHER_STAR
            : rarity.equals("MYTHIC") ? Items.AMETHYST_SHARD : Items.RABBIT_FOOT);
    }

    private static Supplier<ItemStack> item(Item item) {
        // One stack is made when item is called; the supplier hands back that same instance every
        // time.
        ItemStack stack = new ItemStack(item);
        return () -> stack;
    }

    /** Break a long line into words under a width. */
    static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Greedy wrap on single spaces: a word moves to a new line if adding it plus a space would
        // pass width. For example, "a bb ccc" at width 4 gives "a bb" and "ccc". A word longer
        // than width stays whole on its own line.
        for (String word : text.split(" ")) {
            if (!line.isEmpty() && line.length() + word.length() + 1 > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        // Adds the last partial line; empty text gives an empty list.
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * Any non-primitive or absent value gives 0. Numbers are rounded to the nearest long and
     * negatives become 0. A primitive that cannot be read as a number makes getAsDouble throw,
     * which is caught and also gives 0.
     */
    private static long num(JsonObject object, String key) {
        try {
            return object.get(key) instanceof JsonElement e && e.isJsonPrimitive()
                ? Math.max(0, Math.round(e.getAsDouble())) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
