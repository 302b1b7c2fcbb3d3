package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.shinventory.ShInventory;
import dev.altevo.skyme.util.price.PriceService;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Tints your listings on the Manage Auctions page: green when sold, orange when the
 *  lowest BIN per unit is cheaper than yours, yellow when yours is the lowest. */
public final class ManageAuctionsTint {
    private ManageAuctionsTint() {}

    /** Sold: 0xFF5FD47A. */
    static final int GREEN = 0xFF5FD47A;
    /** Undercut: 0xFFFF9F43. */
    static final int ORANGE = 0xFFFF9F43;
    /** Lowest: 0xFFF2C14E. */
    static final int YELLOW = 0xFFF2C14E;

    /** What SkyMe decided about one of your auctions. */
    public enum State {
        SOLD,
        /** A cheaper per-unit BIN exists. */
        UNDERCUT,
        /** Priced at or below the lowest per-unit BIN. */
        LOWEST,
        NONE
    }

    /** The state plus the numbers it was decided on, kept for the tooltip line. */
    public record Check(State state, double unitPrice, double lowest) {
        /**
         * Shared result for every case with nothing to show; both prices are 0.
         */
        static final Check NONE = new Check(State.NONE, 0, 0);
    }

    /** Verdicts keyed by stack identity; cleared every second or once it grows past 200. */
    private static final Map<ItemStack, Check> CACHE = new IdentityHashMap<>();
    private static long cachedAt;

    private static boolean enabled() {
        return MaterialsFeatures.config().manageAuctionsTint;
    }

    static boolean isManageAuctions(String title) {
        String clean = Material.clean(title);
        return clean.contains("Manage Auctions") || clean.equals("Your Auctions");
    }

    private static final Pattern BIN_PRICE =
            Pattern.compile("^Buy it now: (?<coins>[\\d,]+) coins?$");
    /**
     * At most six digits, so the parsed count always fits an int.
     */
    private static final Pattern COUNT_PREFIX =
            Pattern.compile("^(\\d{1,6})x ");

    /** Judges one of your auctions against the lowest per-unit BIN. */
    public static Check check(ItemStack stack) {
        if (stack.isEmpty()) {
            return Check.NONE;
        }
        // The lore carries the status and the first BIN price line.
        Double listedPrice = null;
        for (Component line : InvItemUtils.getLore(stack)) {
            String text = Material.clean(line.getString());
            String lower = text.toLowerCase(Locale.ROOT);
            // Status is tested on every lore line, so a sold or expired line returns even after a
            // BIN price was already read.
            if (lower.startsWith("status: sold") || lower.contains("sold!")) {
                return new Check(State.SOLD, 0, 0);
            }
            // Expired listings are not compared.
            if (lower.startsWith("status: expired") || lower.contains("expired!")) {
                return Check.NONE;
            }
            Matcher price = BIN_PRICE.matcher(text);
            // Only the first matching BIN line is used.
            if (listedPrice == null && price.matches()) {
                listedPrice = Double.parseDouble(price.group("coins").replace(",", ""));
            }
        }
        // A listed price of 0 is treated like no price.
        if (listedPrice == null || listedPrice <= 0) {
            // No BIN price (e.g. a bid auction): nothing to compare.
            return Check.NONE;
        }

        String apiId = InvItemUtils.getApiId(stack);
        // Ids starting with LVL_ are never compared.
        if (apiId.isEmpty()
                || apiId.startsWith("LVL_")
                // Upgraded items are not comparable to the plain item's lowest BIN.
                || upgraded(stack)) {
            return Check.NONE;
        }
        OptionalDouble lowest = PriceService.lowestBin(apiId);
        if (lowest.isEmpty() || lowest.getAsDouble() <= 0) {
            return Check.NONE;
        }
        // The lowest BIN is per unit, so the listing is divided by its count. 640,000 coins for
        // "64x ..." gives 10,000 each.
        double unitPrice = listedPrice / stackCount(stack);
        // There is half a coin of slack: 10,000.4 against a lowest of 10,000 is still LOWEST, and
        // equal prices are LOWEST too.
        boolean undercut = unitPrice > lowest.getAsDouble() + 0.5;
        return new Check(undercut ? State.UNDERCUT : State.LOWEST, unitPrice, lowest.getAsDouble());
    }

    /** Integer tags that mark an item as upgraded when greater than zero. */
    private static final List<String> UPGRADES = List.of(
            "rarity_upgrades", "upgrade_level", "dungeon_item_level",
            "hot_potato_count", "art_of_war_count");

    /** Whether the item carries upgrades that make its lowest BIN a poor comparison:
     *  pets, upgrade counters, gems, ability scrolls, attributes (except on attribute
     *  shards) and ultimate or level 6+ enchantments (except on enchanted books). */
    static boolean upgraded(ItemStack stack) {
        CompoundTag data = InvItemUtils.getCustomData(stack);
        String id = data.getStringOr("id", "");
        if (id.equals("PET")) {
            return true;
        }
        for (String upgrade : UPGRADES) {
            if (data.getIntOr(upgrade, 0) > 0) {
                return true;
            }
        }
        // An empty gems or attributes compound does not count. An ability_scroll tag counts by its
        // presence alone.
        if (data.contains("gems") && !data.getCompoundOrEmpty("gems").isEmpty()) {
            return true;
        }
        if (data.contains("ability_scroll")) {
            return true;
        }
        if (data.contains("attributes")
                && !data.getCompoundOrEmpty("attributes").isEmpty()
                && !id.equals("ATTRIBUTE_SHARD")) {
            return true;
        }
        if (!id.equals("ENCHANTED_BOOK") && data.contains("enchantments")) {
            CompoundTag enchants = data.getCompoundOrEmpty("enchantments");
            for (String enchant : enchants.keySet()) {
                // Any ultimate_ enchantment, or any enchantment at level 6 or above, marks the
                // item. A missing level reads as 0.
                if (enchant.startsWith("ultimate_") || enchants.getIntOr(enchant, 0) >= 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The "Nx " prefix of the name if present, else the stack count; at least 1. */
    private static int stackCount(ItemStack stack) {
        String name = Material.clean(stack.getHoverName().getString());
        Matcher matcher = COUNT_PREFIX.matcher(name);
        // The pattern is anchored, so only a count at the start of the name is used. "0x " still
        // gives 1.
        if (matcher.find()) {
            return Math.max(1, Integer.parseInt(matcher.group(1)));
        }
        return Math.max(1, stack.getCount());
    }

    /** Tints the listings in the container part of the Manage Auctions menu. */
    static void highlight(GuiGraphicsExtractor extractor, AbstractContainerScreen<?> screen) {
        if (!enabled() || !isManageAuctions(screen.getTitle().getString())) {
            return;
        }
        boolean showSolds = ShInventory.config().auctions.highlightAuctions;
        AbstractContainerMenu menu = screen.getMenu();
        int slots = Math.min(54, Math.max(0, menu.slots.size() - 36));
        long now = System.currentTimeMillis();
        // Dropping the cache after a second or past 200 entries keeps verdicts at most a second
        // behind lore and prices, and bounds the map.
        if (now - cachedAt > 1000 || CACHE.size() > 200) {
            CACHE.clear();
            cachedAt = now;
        }
        for (int i = 0; i < slots; i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (stack.isEmpty()) {
                continue;
            }
            // Each stack is judged at most once per cache window.
            var judged = CACHE.computeIfAbsent(stack, ManageAuctionsTint::check);
            // Sold listings are left untinted when auction highlighting is enabled.
            int color = switch (judged.state()) {
                // Colour 0 means the slot is left untinted.
                case SOLD -> showSolds ? 0 : GREEN;
                case UNDERCUT -> ORANGE;
                case LOWEST -> YELLOW;
                case NONE -> 0;
            };
            if (color != 0) {
                MaterialsFeatures.highlight(extractor, menu.getSlot(i), color);
            }
        }
    }

    /** Appends a line with the lowest BIN for undercut or lowest listings. */
    public static void addLines(ItemStack stack, List<Component> tooltip) {
        if (!enabled() || tooltip.isEmpty()
                || !(Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen)
                || !isManageAuctions(screen.getTitle().getString())) {
            return;
        }
        // The tooltip judges the stack afresh rather than reading the cache.
        var judged = check(stack);
        MutableComponent line = switch (judged.state()) {
            case UNDERCUT -> Component.translatable("skyme.materials.auctions.undercut",
                    Format.fullCoins(judged.lowest()), Format.fullCoins(judged.unitPrice()))
                    .withStyle(ChatFormatting.GOLD);
            case LOWEST -> Component.translatable("skyme.materials.auctions.lowest",
                            Format.fullCoins(judged.lowest()))
                    .withStyle(ChatFormatting.YELLOW);
            case SOLD, NONE -> null;
        };
        if (line != null) {
            tooltip.add(line);
        }
    }
}
