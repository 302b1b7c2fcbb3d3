/*
 * On auction list screens, finds Buy-it-now listings from the lore and groups them by price key.
 * Each listing whose unit price is at or below a set share of market value is marked DEAL and
 * drawn as an animated rainbow. Otherwise, the cheapest unit price in a group of two or more is
 * marked BEST and drawn as a translucent green fill. extract runs each frame, and marks reuses the
 * last result unless the slot stacks, the relevant settings or the price generation changed. init
 * must run for price updates to bump that generation.
 */
package dev.altevo.skyme.features.auction;

import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Marks the cheapest per-item BIN listings of a group (green) and bargains against market value
 * (rainbow) on auction list screens, cached against the slot stacks, the settings and price updates.
 */
public final class DealHighlighter {

    /**
     * The whole stripped lore line must match, so "Buy it now: 1,250,000 coins" gives 1250000.
     */
    static final Pattern BUY_IT_NOW = Pattern.compile("^Buy it now: (?<coins>[\\d,]+) coins$");
    /**
     * This is searched anywhere in the hover name, for example "[Lvl 100]".
     */
    private static final Pattern PET_LEVEL = Pattern.compile("\\[Lvl (?<level>\\d+)]");

    /** BEST: cheapest per-item BIN in its group. DEAL: a bargain against market value. */
    public enum Mark {BEST, DEAL}

    /**
     * count is the stack size, at least 1, so a stack of 64 listed for 6,400 coins has a unit
     * price of 100.
     */
    record Listing(int slot, String key, long price, int count) {
        double unitPrice() {
            return (double) price / count;
        }
    }

    /**
     * This holds the RGB part only. extract ORs in an alpha value from the opacity setting when
     * drawing.
     */
    private static final int GREEN = 0x5BE38A;

    private static ItemStack @Nullable [] cachedStacks;
    /**
     * This is a hash of the four settings that affect which marks are computed.
     */
    private static int cachedSettings;
    private static int priceGeneration;
    /**
     * It starts at a value different from priceGeneration, which begins at 0.
     */
    private static int cachedGeneration = -1;
    private static Int2ObjectMap<Mark> cachedMarks = Int2ObjectMaps.emptyMap();

    private DealHighlighter() {
    }

    /** Busts the marks cache whenever prices update. */
    static void init() {
        // Each update only increments the counter. Caches compare it by equality, so wrap-around
        // still registers as a change.
        PriceService.onUpdate(() -> priceGeneration++);
    }

    /** The auction browser screen, or any container whose title starts with "Auctions". */
    public static boolean isAuctionListScreen(AbstractContainerScreen<?> screen) {
        if (screen instanceof AuctionBrowserScreen) return true;
        // Any chest-style container whose title begins with "Auctions" qualifies, not just the
        // browser screen.
        return screen instanceof ContainerScreen && screen.getTitle().getString().startsWith("Auctions");
    }

    public static void extract(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        AuctionBazaarConfig.DealHighlights config = SkyMeConfigManager.get().auctionBazaar.dealHighlights;
        if (!config.bestPrice && !config.rainbowDeals) return;
        if (!isAuctionListScreen(screen) || !(screen.getMenu() instanceof ChestMenu menu)) return;
        List<Slot> slots = menu.slots;
        Int2ObjectMap<Mark> marks = marks(slots, Math.min(slots.size(), menu.getRowCount() * 9));
        if (marks.isEmpty()) return;
        // Opacity is clamped to 0 to 100 and scaled to an alpha value, so 100 gives 255 and 0
        // gives 0.
        int alpha = Math.round(Math.clamp(config.opacityPercent, 0, 100) * 2.55f);
        long now = Util.getMillis();
        for (Int2ObjectMap.Entry<Mark> entry : marks.int2ObjectEntrySet()) {
            Slot slot = slots.get(entry.getIntKey());
            // Inactive slots are skipped, even though they can still hold marks.
            if (!slot.isActive()) continue;
            if (entry.getValue() == Mark.DEAL) {
                rainbow(graphics, slot.x, slot.y, alpha, now);
            } else {
                graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, (alpha << 24) | GREEN);
            }
        }
    }

    private static void rainbow(GuiGraphicsExtractor graphics, int x, int y, int alpha, long now) {
        // The phase runs from 0 to 1 over each two seconds of wall-clock time, so every slot
        // cycles in step.
        float phase = (now % 2000L) / 2000f;
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 4; col++) { // 4x1 px cells
                // For example, with phase 0.9, row 15 and col 3, the hue is 0.9 + 27/32 = 1.74375.
                // Subtracting the floor wraps it to 0.74375.
                float hue = phase + (row + col * 4) / 32f; // diagonal wave, one loop per two seconds
                graphics.fill(x + col * 4, y + row, x + col * 4 + 4, y + row + 1,
                        (alpha << 24) | (Mth.hsvToRgb(hue - (float) Math.floor(hue), 0.85f, 1f) & 0x00FFFFFF));
            }
        }
    }

    private static Int2ObjectMap<Mark> marks(List<Slot> slots, int invSize) {
        AuctionBazaarConfig.DealHighlights config = SkyMeConfigManager.get().auctionBazaar.dealHighlights;
        // Opacity is left out because it changes only the drawing, not which slots are marked.
        int settings = Objects.hash(config.bestPrice, config.rainbowDeals, config.dealThresholdPercent, config.minMarketValue);
        boolean hit = cachedStacks != null && cachedStacks.length == invSize
                && settings == cachedSettings && cachedGeneration == priceGeneration;
        if (hit) {
            // As with the slot stacks, a hit requires every slot to hold the very same stack
            // object as before.
            for (int i = 0; i < invSize; i++) {
                if (cachedStacks[i] != slots.get(i).getItem()) {
                    hit = false;
                    break;
                }
            }
        }
        if (hit) return cachedMarks;
        ItemStack[] stacks = new ItemStack[invSize];
        for (int i = 0; i < invSize; i++) stacks[i] = slots.get(i).getItem();
        cachedStacks = stacks;
        cachedSettings = settings;
        cachedGeneration = priceGeneration;
        cachedMarks = computeMarks(List.of(stacks), config);
        return cachedMarks;
    }

    /** Slot index -> mark for the given list stacks. */
    public static Int2ObjectMap<Mark> computeMarks(List<ItemStack> stacks, AuctionBazaarConfig.DealHighlights config) {
        // The first pass records, for each key, the lowest unit price and the number of listings.
        // The second pass assigns marks.
        Map<String, Double> cheapest = new HashMap<>();
        Map<String, Integer> groups = new HashMap<>();
        Listing[] listings = new Listing[stacks.size()];
        for (int slot = 0; slot < stacks.size(); slot++) {
            Listing listing = listing(slot, stacks.get(slot));
            if (listing == null) continue;
            listings[slot] = listing;
            cheapest.merge(listing.key(), listing.unitPrice(), Math::min);
            groups.merge(listing.key(), 1, Integer::sum);
        }
        Int2ObjectMap<Mark> marks = new Int2ObjectOpenHashMap<>();
        for (Listing listing : listings) {
            if (listing == null) continue;
            // DEAL is checked first, so a listing that qualifies for both marks gets DEAL.
            if (config.rainbowDeals && isDeal(listing, config)) {
                marks.put(listing.slot(), Mark.DEAL);
            } else if (config.bestPrice && groups.get(listing.key()) > 1
                    && listing.unitPrice() == cheapest.get(listing.key())) {
                marks.put(listing.slot(), Mark.BEST);
            }
        }
        return marks;
    }

    private static boolean isDeal(Listing listing, AuctionBazaarConfig.DealHighlights config) {
        OptionalDouble value = marketValue(listing.key());
        if (value.isEmpty()) return false;
        double market = value.getAsDouble();
        // This rejects a market value that is zero or negative, or below the configured minimum.
        if (market <= 0 || market < config.minMarketValue) return false;
        // For example, with a market value of 1,000,000 and a threshold of 80, a unit price of
        // 800,000 or less is a deal.
        return listing.unitPrice() <= market * Math.clamp(config.dealThresholdPercent, 0, 100) / 100.0;
    }

    /** The three-day average when positive, else the current item price. */
    public static OptionalDouble marketValue(String key) {
        OptionalDouble average = PriceService.threeDayAverage(key);
        // The current price is used when the average is absent or not positive, and it may itself
        // be empty.
        return average.isPresent() && average.getAsDouble() > 0 ? average : PriceService.getItemPrice(key);
    }

    /** A BIN listing with its price key and stack count; null otherwise. */
    static @Nullable Listing listing(int slot, ItemStack stack) {
        if (stack.isEmpty()) return null;
        Long bin = binPrice(stack);
        if (bin == null) return null;
        String key = priceKey(stack);
        if (key.isEmpty()) return null;
        // A listing is dropped when it has no Buy-it-now price or no price key.
        return new Listing(slot, key, bin, Math.max(1, stack.getCount()));
    }

    /** The BIN price from the item's lore, or null if it is not a buyable listing. */
    public static @Nullable Long binPrice(ItemStack stack) {
        // Only the first matching lore line decides. A number that does not fit in a long gives
        // null.
        for (String line : ItemUtils.getLoreStrings(stack)) {
            Matcher matcher = BUY_IT_NOW.matcher(ChatFormatting.stripFormatting(line).trim());
            if (matcher.matches()) {
                try {
                    return Long.parseLong(matcher.group("coins").replace(",", ""));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The API id to price against; level-1 pet ids take the level shown in the name. */
    static String priceKey(ItemStack stack) {
        String id = ItemsItemUtils.getSkyblockApiId(stack);
        // For example, "LVL_1_FOO" with "[Lvl 100]" in the name becomes "LVL_100_FOO". This
        // rewritten key is returned without upper-casing, while every other id is upper-cased.
        if (id.startsWith("LVL_1_")) {
            Matcher level = PET_LEVEL.matcher(stack.getHoverName().getString());
            if (level.find()) return "LVL_" + level.group("level") + id.substring("LVL_1".length());
        }
        return id.toUpperCase(Locale.ENGLISH);
    }
}
