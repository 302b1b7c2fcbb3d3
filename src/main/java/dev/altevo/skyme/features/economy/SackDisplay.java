/*
 * Reads the slots of an open sack container and turns each slot's lore into stored counts and
 * prices. It then shows them as a list overlay beside the chest. init registers price demand and
 * the overlay, and hooks inventory opening so that update is scheduled with a delay of 1; update
 * runs parse and then buildDisplay, and the overlay keeps the result. parse chooses gemstone, rune
 * or ordinary handling from the sack title and collects entries into insertion-ordered maps.
 * buildDisplay sorts each group, sums prices and adds clickable rows that cycle config values,
 * save, and run update again.
 */
package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.hannimisc.ChestListOverlay;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.shinventory.ShInvUtil;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Shows sack contents with prices, gemstones and runes.
 */
public final class SackDisplay {

    /**
     * Identifier handed to the overlay when init constructs it.
     */
    public static final String HUD_ID = "economy_sack_display";

    /**
     * Internal names matching this exactly count as unusable, so processOtherItem looks the item
     * up by its display name instead.
     */
    private static final Pattern IGNORE_INTERNAL_NAME = Pattern.compile("COMMON_HOOK");

    /**
     * Any whole title ending in " Sack" matches, for example "Runes Sack" or "Gemstones Sack".
     */
    static final Pattern SACK = Pattern.compile("^(?:.* Sack|Enchanted .* Sack)$");
    /**
     * Matches raw lore such as "§7Stored: §e1,200§7/60.5k", giving color "§e", stored "1,200" and
     * total "60.5k". Both prefixes are optional, so a line may start with the space alone. Only
     * rune lines like "§dII§7: §e3§7/64" fill the level group.
     */
    static final Pattern NUMBER = Pattern.compile(
            "(?:(?:§[0-9a-f](?<level>I{1,3})§7:)?|(?:§7Stored:)?) "
                    + "(?<color>§[0-9a-f])(?<stored>[0-9.,kKmMbB]+)§7/(?<total>\\d+(?:[0-9.,]+)?[kKmMbB]?)");
    /**
     * Runs on cleaned lore. " Rough: 1,234 (5.6k)" gives quality "Rough" and stored "1,234"; the
     * bracketed second number is matched but not captured.
     */
    static final Pattern GEMSTONE_COUNT = Pattern.compile(
            " *(?<quality>[A-z]*): (?<stored>\\d+(?:\\.\\d+)?(?:(?:,\\d+)?)+[kKmM]?)"
                    + "(?: \\(\\d+(?:\\.\\d+)?(?:(?:,\\d+)?)+[kKmM]?\\))?");
    /**
     * "Fine Ruby Gemstone" gives gem "Ruby"; an optional one-character prefix and the quality word
     * are skipped.
     */
    static final Pattern GEMSTONE_NAME = Pattern.compile("(?:. )?(?:(?:Rough|Flawed|Fine) )?(?<gem>[^ ]+) Gemstones?");
    /**
     * A selected filter lore line "▶ Flawed" yields quality "Flawed".
     */
    static final Pattern GEMSTONE_FILTER = Pattern.compile("▶ (?<quality>.*)");

    /**
     * Gem names are upper-cased before the lookup, and a name not in this list drops the whole
     * slot.
     */
    private static final List<String> GEMSTONE_TYPES =
            List.of("RUBY", "AMETHYST", "JADE", "SAPPHIRE", "AMBER", "TOPAZ", "JASPER", "OPAL",
                    "AQUAMARINE", "CITRINE", "ONYX", "PERIDOT");

    /** The inventory slot holding the gemstone quality filter item. */
    private static final int GEMSTONE_FILTER_SLOT = 41;

    /**
     * Assigned only in init; update, option clicks and currentDisplay dereference it, so init must
     * run before any of them.
     */
    private static ChestListOverlay overlay;

    private SackDisplay() {
    }

    /**
     * Read again on each call, so values changed by the option rows take effect on the next
     * update.
     */
    static AuctionBazaarConfig.SackDisplay config() {
        return SkyMeConfigManager.get().auctionBazaar.sackDisplay;
    }

    /** True when SkyBlock features are active and the sack display is enabled. */
    static boolean isEnabled() {
        return SkyblockState.skyblockFeaturesActive() && config().enabled;
    }

    /**
     * All lists are immutable copies made by parse. gemstoneFilter is null when no single quality
     * (ROUGH, FLAWED or FINE) is selected.
     */
    record Sack(String title, List<OtherItem> items, List<Gemstone> gemstones,
                @Nullable String gemstoneFilter, List<Rune> runes) {
    }

    /**
     * stored and total come from the matched lore line; price is the value of the stored amount
     * only.
     */
    record OtherItem(String internalName, String colorCode, int stored, int total, long price, int slot) {
    }

    /**
     * stored is counted in rough units (rough ×1, flawed ×80, fine ×6400), and price is the sum of
     * the three per-quality prices.
     */
    record Gemstone(String name, String internalName, int rough, int flawed, int fine,
                    long roughPrice, long flawedPrice, long finePrice, long stored, long price, int slot) {
    }

    /**
     * stored sums the counts of every level line read.
     */
    record Rune(String name, ItemStack stack, int lvl1, int lvl2, int lvl3, int stored, int slot) {
    }

    static void init() {
        // Each of the three price sources is registered with isEnabled as its demand condition.
        PriceService.addDemand(PriceService.Source.BAZAAR, SackDisplay::isEnabled);
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, SackDisplay::isEnabled);
        PriceService.addDemand(PriceService.Source.NPC, SackDisplay::isEnabled);

        // The first supplier depends only on the config flag, while the second also requires a
        // sack to be open.
        overlay = new ChestListOverlay(
                HUD_ID, Component.translatable("skyme.economy.sackDisplay.hud"),
                () -> config().enabled,
                () -> isEnabled() && MiscInventory.isInside(SACK),
                200, 2, 24);
        // A fixed sample shown as the preview, independent of any open inventory.
        overlay.setPreview(() -> new ChestListOverlay.Display(
                List.of("§7Items in Sacks: §o(Rendering 2 of 2 items)"),
                List.of(
                        new ChestListOverlay.Row(new ItemStack(Items.WHEAT),
                                " §7- §aEnchanted Wheat §e1.2k§7/§b60.5k §661.6M", List.of(), null),
                        new ChestListOverlay.Row(new ItemStack(Items.HAY_BLOCK),
                                " §7- §aEnchanted Hay Bale §e40§7/§b60.5k §667.8M", List.of(), null)),
                List.of("§eTotal price: §669.4M")));

        // When a non-sack inventory opens, the display is cleared so that data from an earlier
        // sack is not left on screen.
        MiscInventory.onFullyOpened(inventory -> {
            if (!SACK.matcher(inventory.title).matches()) {
                overlay.setDisplay(ChestListOverlay.Display.EMPTY);
                return;
            }
            // Parsing is deferred through the scheduler rather than run inside the open callback.
            Scheduler.schedule(SackDisplay::update, 1);
        });
    }

    /** Re-parses the open sack and refreshes the overlay. */
    static void update() {
        if (!isEnabled() || !MiscInventory.isInside(SACK)) return;
        // With no current inventory an empty map is parsed, giving a Sack whose display holds only
        // the option rows.
        Sack sack = parse(MiscInventory.openInventoryName(),
                MiscInventory.current() == null ? Map.of() : MiscInventory.current().items(), config());
        overlay.setDisplay(buildDisplay(sack, config()));
    }

    static Sack parse(String title, Map<Integer, ItemStack> items, AuctionBazaarConfig.SackDisplay config) {
        // Exact titles select the mode. A title containing "Trophy Fishing Sack" collects nothing,
        // and every other sack uses the ordinary path.
        boolean isRuneSack = title.equals("Runes Sack");
        boolean isGemstoneSack = title.equals("Gemstones Sack");
        boolean isTrophyFishingSack = title.contains("Trophy Fishing Sack");
        String gemstoneFilter = null;

        if (isGemstoneSack) {
            // The quality filter is read from slot 41 only, and only in the gemstone sack.
            ItemStack filterItem = items.get(GEMSTONE_FILTER_SLOT);
            if (filterItem != null) {
                for (String line : MiscItems.cleanLore(filterItem)) {
                    Matcher matcher = GEMSTONE_FILTER.matcher(line);
                    if (matcher.matches()) {
                        String next = matcher.group("quality").toUpperCase(Locale.ROOT);
                        // Any quality other than the three known ones leaves the filter null.
                        gemstoneFilter = next.equals("ROUGH") || next.equals("FLAWED") || next.equals("FINE")
                                ? next : null;
                        // The first matching lore line decides, even when it resolves to null.
                        break;
                    }
                }
            }
        }

        // Insertion order follows the iteration of the items map. A repeated key replaces the
        // value but keeps the first position.
        Map<String, OtherItem> otherItems = new LinkedHashMap<>();
        Map<String, Gemstone> gemstones = new LinkedHashMap<>();
        Map<String, Rune> runes = new LinkedHashMap<>();

        for (Map.Entry<Integer, ItemStack> entry : items.entrySet()) {
            ItemStack stack = entry.getValue();
            if (stack == null || stack.isEmpty()) continue;
            if (isGemstoneSack) {
                processGemstoneItem(entry.getKey(), stack, gemstoneFilter, gemstones, config);
            } else if (isRuneSack) {
                processRuneItem(entry.getKey(), stack, runes);
            } else if (!isTrophyFishingSack) {
                processOtherItem(entry.getKey(), stack, otherItems, config);
            }
        }
        // Copies are immutable, so sort later works on its own list.
        return new Sack(title, List.copyOf(otherItems.values()), List.copyOf(gemstones.values()),
                gemstoneFilter, List.copyOf(runes.values()));
    }

    private static void processOtherItem(int slot, ItemStack stack, Map<String, OtherItem> items,
                                         AuctionBazaarConfig.SackDisplay config) {
        // Only the first lore line matching NUMBER is used; a stack with no such line adds
        // nothing.
        for (String line : MiscItems.lore(stack)) {
            Matcher matcher = NUMBER.matcher(line);
            if (!matcher.matches()) continue;
            String internalName = MiscItems.internalName(stack);
            if (internalName == null || IGNORE_INTERNAL_NAME.matcher(internalName).matches()) {
                // No usable id; resolve by display name instead.
                String fromName = SkyblockItemIndex.idOf(MiscItems.cleanName(stack));
                if (fromName != null) internalName = fromName;
            }
            // An item whose id cannot be found either way is skipped.
            if (internalName == null) return;
            int stored = formatInt(matcher.group("stored"));
            int total = formatInt(matcher.group("total"));
            // The value of the stored amount alone; a negative result is raised to 0.
            long price = Math.max(0, sackPrice(internalName, stored, config.priceSource));
            // Keyed by internal name, so two slots with the same id keep the later slot's data.
            items.put(internalName, new OtherItem(internalName, matcher.group("color"), stored, total, price, slot));
            return;
        }
    }

    private static void processGemstoneItem(int slot, ItemStack stack, @Nullable String filter,
                                            Map<String, Gemstone> gemstones, AuctionBazaarConfig.SackDisplay config) {
        String name = MiscItems.cleanName(stack);
        Matcher nameMatcher = GEMSTONE_NAME.matcher(name);
        if (!nameMatcher.matches()) return;
        String gem = nameMatcher.group("gem").toUpperCase(Locale.ROOT);
        if (!GEMSTONE_TYPES.contains(gem)) return;

        // This key is the hover name rendered with formatting codes, not a SkyBlock id; it is also
        // the map key.
        String internalName = MiscText.formatted(stack.getHoverName(), true, true);
        int rough = 0;
        int flawed = 0;
        int fine = 0;
        long roughPrice = 0;
        long flawedPrice = 0;
        long finePrice = 0;
        long stored = 0;
        long price = 0;
        boolean relevant = false;
        for (String line : MiscItems.cleanLore(stack)) {
            Matcher matcher = GEMSTONE_COUNT.matcher(line);
            if (!matcher.matches()) continue;
            String quality = matcher.group("quality");
            // An "Amount" line means the count of the filtered quality; without a filter such
            // lines are skipped.
            String resolved = quality.equals("Amount") ? filter : quality.toUpperCase(Locale.ROOT);
            if (resolved == null) continue;
            int count = formatInt(matcher.group("stored"));
            // Builds the price id from quality and gem, e.g. "FLAWED" and "RUBY" give
            // "FLAWED_RUBY_GEM".
            long quotePrice = sackPrice(resolved + "_" + gem + "_GEM", count, config.priceSource);
            long factor;
            // Example: rough 10, flawed 2 and fine 1 give stored 10 + 160 + 6400 = 6570.
            switch (resolved) {
                case "ROUGH" -> {
                    factor = 1;
                    rough = count;
                    roughPrice = quotePrice;
                }
                case "FLAWED" -> {
                    factor = 80;
                    flawed = count;
                    flawedPrice = quotePrice;
                }
                case "FINE" -> {
                    factor = 6400;
                    fine = count;
                    finePrice = quotePrice;
                }
                default -> {
                    // Any other quality word adds neither count nor price.
                    continue;
                }
            }
            // count is widened to long by factor, so the product is computed in long.
            stored += count * factor;
            price += quotePrice;
            // Without a filter, only gemstones that show a FINE line are kept; with a filter, any
            // line that resolves makes the gemstone kept.
            if (resolved.equals("FINE") || filter != null) {
                relevant = true;
            }
        }
        if (!relevant) return;
        String cleanName = MiscText.removeColor(internalName).trim();
        // The id used for the icon is always the rough form, whatever quality was counted.
        gemstones.put(internalName, new Gemstone(cleanName, "ROUGH_" + gem + "_GEM",
                rough, flawed, fine, roughPrice, flawedPrice, finePrice, stored, price, slot));
    }

    private static void processRuneItem(int slot, ItemStack stack, Map<String, Rune> runes) {
        int lvl1 = 0;
        int lvl2 = 0;
        int lvl3 = 0;
        int stored = 0;
        boolean relevant = false;
        for (String line : MiscItems.lore(stack)) {
            Matcher matcher = NUMBER.matcher(line);
            // Lines without a level prefix, such as the plain "Stored:" form, are ignored here.
            if (!matcher.matches() || matcher.group("level") == null) continue;
            int level = MiscText.romanToDecimal(matcher.group("level"));
            int count = formatInt(matcher.group("stored"));
            // Each level line adds to the total before the switch assigns the per-level count.
            stored += count;
            switch (level) {
                case 1 -> lvl1 = count;
                case 2 -> lvl2 = count;
                // Only runes showing a level III line are kept.
                case 3 -> {
                    lvl3 = count;
                    relevant = true;
                }
                default -> {
                }
            }
        }
        if (!relevant) return;
        String name = MiscText.formatted(stack.getHoverName(), true, true);
        // Keyed by the formatted hover name, so duplicate names keep the later slot.
        runes.put(name, new Rune(name, stack, lvl1, lvl2, lvl3, stored, slot));
    }

    /** Price of the given amount of an item from the chosen source. */
    static long sackPrice(String internalName, int amount, CombatConfig.PriceSource source) {
        // The cast applies to the product, not to the unit price before multiplying.
        return (long) (CombatUtils.price(internalName, source) * amount);
    }

    /**
     * An unparseable value gives 0; otherwise the parsed double is rounded to the nearest integer.
     */
    static int formatInt(String value) {
        Double parsed = MiscText.formatDoubleOrNull(value);
        return parsed == null ? 0 : (int) Math.round(parsed);
    }

    static ChestListOverlay.Display buildDisplay(Sack sack, AuctionBazaarConfig.SackDisplay config) {
        List<String> lines = new ArrayList<>();
        List<ChestListOverlay.Row> rows = new ArrayList<>();
        // The total covers ordinary items and gemstones; runes add no price.
        long total = drawNormalList(sack, config, lines, rows);
        total += drawGemstoneDisplay(sack, config, lines, rows);
        drawRunesDisplay(sack, config, lines, rows);

        // Filled by drawOptions and passed as the Display's third list, so the total price line
        // ends up there.
        List<String> options = new ArrayList<>();
        drawOptions(total, config, rows, options);
        return new ChestListOverlay.Display(lines, rows, options);
    }

    private static long drawNormalList(Sack sack, AuctionBazaarConfig.SackDisplay config,
                                       List<String> lines, List<ChestListOverlay.Row> rows) {
        // An empty group adds neither a header nor rows.
        if (sack.items().isEmpty()) return 0;
        long total = 0;
        int drawn = 0;
        // sort already drops zero-stored items when showEmpty is off, so the header counts exclude
        // them.
        List<OtherItem> sorted = sort(sack.items(), OtherItem::stored, OtherItem::price, config);
        // Example: itemToShow 2 and 5 sorted items give "(Rendering 2 of 5 items)".
        lines.add("§7Items in Sacks: §o(Rendering " + Math.min(config.itemToShow, sorted.size())
                + " of " + sorted.size() + " items)");
        for (OtherItem item : sorted) {
            // Every sorted item adds to the total, including those past the itemToShow limit.
            total += item.price();
            if (drawn >= config.itemToShow) continue;
            if (item.stored() == 0 && !config.showEmpty) continue;

            // Removes the §k formatting code from the repository name before it is shown.
            String itemName = CombatUtils.repoItemName(item.internalName()).replace("§k", "");
            StringBuilder text = new StringBuilder(" §7- ").append(itemName).append(' ');
            // FORMATTED shortens both numbers, UNFORMATTED separates both, and DEFAULT separates
            // stored but shortens total.
            switch (config.numberFormat) {
                case FORMATTED -> text.append(item.colorCode()).append(MiscText.shortFormat(item.stored()))
                        .append("§7/§b").append(MiscText.shortFormat(item.total()));
                case UNFORMATTED -> text.append(item.colorCode()).append(MiscText.addSeparators(item.stored()))
                        .append("§7/§b").append(MiscText.addSeparators(item.total()));
                case DEFAULT -> text.append(item.colorCode()).append(MiscText.addSeparators(item.stored()))
                        .append("§7/§b").append(MiscText.shortFormat(item.total()));
            }
            // A zero price is left off the row.
            if (config.showPrice && item.price() != 0) {
                text.append(" §6").append(format(item.price(), config));
            }
            drawn++;
            rows.add(new ChestListOverlay.Row(CombatUtils.icon(item.internalName()), text.toString(), List.of(),
                    null));
        }
        return total;
    }

    private static long drawGemstoneDisplay(Sack sack, AuctionBazaarConfig.SackDisplay config,
                                            List<String> lines, List<ChestListOverlay.Row> rows) {
        if (sack.gemstones().isEmpty()) return 0;
        String filter = sack.gemstoneFilter();
        // The header names the active filter quality, for example "Gemstones (§aFlawed§7):".
        lines.add("§7Gemstones" + (filter == null ? "" : " (" + qualityName(filter) + "§7)") + "§7:");
        long total = 0;
        for (Gemstone gemstone : sort(sack.gemstones(), Gemstone::stored, Gemstone::price, config)) {
            StringBuilder text = new StringBuilder(" §7- ").append(gemstone.name()).append(' ');
            long price;
            // With no filter, all three counts are shown and the summed price is used; with a
            // filter, only that quality's count and price are used.
            if (filter == null) {
                text.append(MiscText.addSeparators(gemstone.rough())).append(" §a")
                        .append(MiscText.addSeparators(gemstone.flawed())).append(" §9")
                        .append(MiscText.addSeparators(gemstone.fine()));
                price = gemstone.price();
            } else {
                switch (filter) {
                    case "ROUGH" -> {
                        text.append(MiscText.addSeparators(gemstone.rough()));
                        price = gemstone.roughPrice();
                    }
                    case "FLAWED" -> {
                        text.append("§a").append(MiscText.addSeparators(gemstone.flawed()));
                        price = gemstone.flawedPrice();
                    }
                    // FINE, and any value other than ROUGH or FLAWED, falls here.
                    default -> {
                        text.append("§9").append(MiscText.addSeparators(gemstone.fine()));
                        price = gemstone.finePrice();
                    }
                }
            }
            total += price;
            if (config.showPrice && price != 0) {
                text.append(" §7(§6").append(format(price, config)).append("§7)");
            }
            rows.add(new ChestListOverlay.Row(CombatUtils.icon(gemstone.internalName()), text.toString(), List.of(),
                    null));
        }
        return total;
    }

    private static void drawRunesDisplay(Sack sack, AuctionBazaarConfig.SackDisplay config,
                                         List<String> lines, List<ChestListOverlay.Row> rows) {
        if (sack.runes().isEmpty()) return;
        lines.add("§7Runes:");
        // The value function is always 0, and List.sort is stable, so the price orders keep runes
        // in parse order.
        for (Rune rune : sort(sack.runes(), Rune::stored, ignored -> 0, config)) {
            // A copy, so the row does not hold the slot's own stack.
            rows.add(new ChestListOverlay.Row(rune.stack().copy(),
                    " §7- " + rune.name() + " §e" + rune.lvl1() + " §e" + rune.lvl2() + " §e" + rune.lvl3(),
                    List.of(), null));
        }
    }

    /**
     * The parameter named lines receives the footer options list from buildDisplay.
     */
    private static void drawOptions(long total, AuctionBazaarConfig.SackDisplay config,
                                    List<ChestListOverlay.Row> rows, List<String> lines) {
        rows.add(option("Sorted By", sortingName(config.sortingType),
                () -> config.sortingType = next(config.sortingType)));
        rows.add(option("Number Format", capitalize(config.numberFormat.name()),
                () -> config.numberFormat = next(config.numberFormat)));
        // Price source, price format and the total line appear only while prices are shown.
        if (config.showPrice) {
            rows.add(option("Price Source", priceSourceName(config.priceSource),
                    () -> config.priceSource = next(config.priceSource)));
            rows.add(option("Price Format", capitalize(config.priceFormat.name()),
                    () -> config.priceFormat = next(config.priceFormat)));
            lines.add("§eTotal price: §6" + format(total, config));
        }
    }

    /** A config-cycling row; clicking it advances the value and refreshes the display. */
    private static ChestListOverlay.Row option(String name, String value, Runnable cycle) {
        // Rows have no icon. Clicking advances the value, saves the config, then re-parses so the
        // overlay reflects the new setting at once.
        return new ChestListOverlay.Row(null, "§7" + name + ": §e[" + value + "§e]",
                List.of("§eClick to switch"), () -> {
            cycle.run();
            SkyMeConfigManager.save();
            update();
        });
    }

    private static <T> List<T> sort(List<T> list, ToDoubleFunction<T> getAmount,
                                    ToDoubleFunction<T> getValue,
                                    AuctionBazaarConfig.SackDisplay config) {
        // The switch covers all four sorting types, so no default is needed.
        Comparator<T> comparator = switch (config.sortingType) {
            case DESC_STORED -> Comparator.<T>comparingDouble(getAmount).reversed();
            case ASC_STORED -> Comparator.comparingDouble(getAmount);
            case DESC_PRICE -> Comparator.<T>comparingDouble(getValue).reversed();
            case ASC_PRICE -> Comparator.comparingDouble(getValue);
        };
        // Sorts a mutable copy, leaving the record's immutable list untouched.
        List<T> sorted = new ArrayList<>(list);
        sorted.sort(comparator);
        // Removal happens after sorting and tests the amount, so a gemstone is dropped only when
        // its rough-unit total is 0.
        if (!config.showEmpty) {
            sorted.removeIf(item -> getAmount.applyAsDouble(item) == 0);
        }
        return sorted;
    }

    private static String format(long price, AuctionBazaarConfig.SackDisplay config) {
        // Only FORMATTED shortens; every other format uses separators.
        return config.priceFormat == AuctionBazaarConfig.SackDisplay.PriceFormat.FORMATTED
                ? MiscText.shortFormat(price) : MiscText.addSeparators(price);
    }

    private static String qualityName(String quality) {
        // Any value other than ROUGH or FLAWED is labelled Fine.
        return switch (quality) {
            case "ROUGH" -> "§fRough";
            case "FLAWED" -> "§aFlawed";
            default -> "§9Fine";
        };
    }

    private static String sortingName(AuctionBazaarConfig.SackDisplay.SortingType type) {
        return switch (type) {
            case DESC_STORED -> "Stored Descending";
            case ASC_STORED -> "Stored Ascending";
            case DESC_PRICE -> "Price Descending";
            case ASC_PRICE -> "Price Ascending";
        };
    }

    private static String priceSourceName(CombatConfig.PriceSource source) {
        return switch (source) {
            case BAZAAR_INSTANT_BUY -> "BZ Instant Buy";
            case BAZAAR_INSTANT_SELL -> "BZ Instant Sell";
            case NPC_SELL -> "NPC Sell";
        };
    }

    private static String capitalize(String value) {
        // Turns "FORMATTED" into "Formatted"; an empty string would throw.
        return value.charAt(0) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    private static <E extends Enum<E>> E next(E current) {
        E[] values = current.getDeclaringClass().getEnumConstants();
        // Wraps around: with four constants, ordinal 3 gives (3 + 1) % 4 = 0, the first.
        return values[(current.ordinal() + 1) % values.length];
    }

    /** Highlights sack slots whose lore marks the stored amount in green. */
    static void onBackgroundDrawn(GuiGraphicsExtractor gui, AbstractContainerScreen<?> screen) {
        // Runs only when highlighting of full sacks is enabled as well as the display.
        if (!isEnabled() || !config().highlightFull) return;
        if (!(screen instanceof ContainerScreen containerScreen)
                || !(containerScreen.getMenu() instanceof ChestMenu menu)) {
            return;
        }
        if (!SACK.matcher(containerScreen.getTitle().getString()).matches()) return;
        // Only container slots are examined. Player inventory slots follow them in the slot list,
        // so the loop stops at the first one.
        int inventorySize = menu.getRowCount() * 9;
        for (Slot slot : menu.slots) {
            if (slot.index >= inventorySize) break;
            if (slot.getItem().isEmpty()) continue;
            for (String line : MiscItems.lore(slot.getItem())) {
                // A slot is highlighted when its stored amount is in green (§a) after "Stored: ".
                if (line.startsWith("§7Stored: §a")) {
                    // ARGB colour with full alpha.
                    ShInvUtil.highlight(gui, slot, 0xFFFF5555);
                    break;
                }
            }
        }
    }

    /** The overlay's current display. */
    static ChestListOverlay.Display currentDisplay() {
        // Returns whatever update or the open callback last set.
        return overlay.display();
    }
}
