package dev.altevo.skyme.features.shinventory;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ShInvUtil {

    private ShInvUtil() {}

    // ARGB values of the matching formatting-code colors.
    public static final int GREEN = 0xFF55FF55;
    public static final int RED = 0xFFFF5555;
    public static final int GOLD = 0xFFFFAA00;
    public static final int BLUE = 0xFF5555FF;
    public static final int LIGHT_PURPLE = 0xFFFF55FF;
    public static final int GRAY = 0xFFAAAAAA;
    public static final int DARK_GRAY = 0xFF555555;

    /**
     * Fills a slot's 16x16 cell with a highlight color.
     */
    public static void highlight(GuiGraphicsExtractor ctx, Slot slot, int color) {
        highlight(ctx, slot.x, slot.y, color);
    }

    /**
     * Fills the 16x16 cell at the given position with a highlight color.
     */
    public static void highlight(GuiGraphicsExtractor ctx, int x, int y, int color) {
        // The custom UI path draws its own highlight for the same 16x16 cell.
        if (SkyMeUi.custom()) {
            SkyMeUi.slotHighlight(ctx, x, y, 16, color);
        } else {
            ctx.fill(x, y, x + 16, y + 16, color);
        }
    }

    /** Renders scaled text, shifted left by its unscaled width.*/
    public static void drawSlotText(GuiGraphicsExtractor ctx, int slotX, int slotY, String text, float scale) {
        Font font = Minecraft.getInstance().font;
        ctx.pose().pushMatrix();
        // The offset uses the unscaled width, so the text's right edge lands on slotX only at
        // scale 1. For example, with width 20 and scale 0.5 the text starts at slotX-20, covers 10
        // px, and ends at slotX-10.
        ctx.pose().translate(slotX - font.width(text), slotY);
        ctx.pose().scale(scale, scale);
        ctx.text(font, text, 0, 0, 0xFFFFFFFF, true);
        ctx.pose().popMatrix();
    }

    /**
     * True when the platform "multi-select" modifier is down — Cmd on macOS, Ctrl elsewhere.
     */
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");

    public static boolean modifierKeyDown() {
        Minecraft mc = Minecraft.getInstance();
        // On macOS, the Cmd keys are reported as the left and right super ("WIN") keys.
        if (!MAC) return mc.hasControlDown();
        return InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_LWIN)
                || InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_RWIN);
    }

    /** "Ctrl"/"Cmd" in the short form; "Control"/"Command" otherwise. */
    public static String modifierKeyName(boolean short_) {
        if (MAC) return short_ ? "Cmd" : "Command";
        return short_ ? "Ctrl" : "Control";
    }

    /** Whether a slot is part of the container (as opposed to the player's inventory).*/
    public static boolean isChestSlot(Slot slot) {
        // Every slot whose container is not the player's Inventory counts as a chest slot.
        return !(slot.container instanceof Inventory);
    }

    /** The open container's title string, or empty when none is open.*/
    public static String openInventoryName() {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> container) {
            return container.getTitle().getString();
        }
        return "";
    }

    public static boolean matches(Pattern pattern, @Nullable String text) {
        // The whole string must match, and null never matches.
        return text != null && pattern.matcher(text).matches();
    }

    public static boolean anyMatches(Pattern pattern, List<String> lines) {
        // Each line is matched in full, not searched for a substring.
        for (String line : lines) if (pattern.matcher(line).matches()) return true;
        return false;
    }

    // Returns the matcher of the first fully matching line, null if none.
    @Nullable
    public static Matcher firstMatcher(Pattern pattern, List<String> lines) {
        for (String line : lines) {
            Matcher matcher = pattern.matcher(line);
            // The returned matcher has already matched, so its groups can be read directly.
            if (matcher.matches()) return matcher;
        }
        return null;
    }

    /**
     * Returns the item's hover name with formatting codes.
     */
    public static String formattedName(ItemStack stack) {
        return MiscText.formatted(stack.getHoverName(), true, true);
    }

    public static List<net.minecraft.network.chat.Component> literalLines(List<String> lines) {
        List<net.minecraft.network.chat.Component> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(net.minecraft.network.chat.Component.literal(line));
        return out;
    }

    /** Resolves an item name to its SkyBlock internal id, or null if unknown.*/
    @Nullable
    public static String internalNameFromItemName(String itemName) {
        // The lookup uses the plain, trimmed name with color codes removed.
        String clean = MiscText.removeColor(itemName).trim();
        return SkyblockItemIndex.idOf(clean);
    }

    /** An item's formatted display name, falling back to the index name in white.*/
    public static String repoItemName(String internalName) {
        ItemStack icon = SkyblockItemIndex.icon(internalName);
        if (icon != null) return MiscText.formatted(icon.getHoverName(), true, true);
        String fromIndex = SkyblockItemIndex.nameOf(internalName);
        // The "§f" prefix makes the index or fallback name display in white.
        return "§f" + (fromIndex != null ? fromIndex : SkyblockItemIndex.fallbackName(internalName));
    }

    /** Color-stripped item name.*/
    public static String itemNameWithoutColor(String internalName) {
        return MiscText.removeColor(repoItemName(internalName));
    }

    /** Converts a Skyblock internal name to bazaar product id: hyphen -> colon.*/
    public static String bazaarProductId(String internalName) {
        // Only hyphens change. For example, "A-B-C" becomes "A:B:C".
        return internalName.replace('-', ':');
    }

    /**
     * True when {@code internalName} has a bazaar price.
     */
    public static boolean isBazaarItem(String internalName) {
        return dev.altevo.skyme.features.misc.skyhannidata.MiscBazaar.price(bazaarProductId(internalName), true) != null;
    }

    /**
     * True when {@code internalName} is on the Auction House - has any Lowest BIN.
     */
    public static boolean isAuctionHouseItem(String internalName) {
        return dev.altevo.skyme.util.price.PriceService.lowestBin(internalName).isPresent();
    }

    /**
     * Same as {@code price(internalName, true)}.
     */
    public static double price(String internalName) {
        return price(internalName, true);
    }

    /**
     * A price for the item: bazaar first, then the auction lowest BIN, then the NPC price.
     */
    public static double price(String internalName, boolean cheapestBuy) {
        // The order of sources matters: a bazaar price always wins over the auction and NPC
        // prices.
        Double bazaar = dev.altevo.skyme.features.misc.skyhannidata.MiscBazaar
                .price(bazaarProductId(internalName), cheapestBuy);
        if (bazaar != null) return bazaar;
        java.util.OptionalDouble bin = dev.altevo.skyme.util.price.PriceService.lowestBin(internalName);
        if (bin.isPresent()) return bin.getAsDouble();
        java.util.OptionalDouble npc = dev.altevo.skyme.util.price.PriceService.npcPrice(internalName);
        // 0.0 is returned when no source has a price, so it also means "unpriced".
        return npc.isPresent() ? npc.getAsDouble() : 0.0;
    }

    /**
     * Upper-case item category, or null when unknown.
     */
    @Nullable
    public static String category(ItemStack stack) {
        String category = MiscItems.category(stack);
        // An empty category is treated the same as an unknown one.
        return category != null && !category.isEmpty() ? category.toUpperCase(java.util.Locale.ROOT) : null;
    }

    // Compact number format for coin amounts.
    public static String shortCoins(double coins) {
        return MiscText.shortFormat(coins);
    }

    /**
     * Word-wraps {@code text} to fit {@code maxWidth} pixels, carrying the active
     * formatting codes onto each wrapped line.
     */
    public static List<String> splitLines(String text, int maxWidth) {
        Font font = Minecraft.getInstance().font;
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty segments, so every newline yields a line of its own
        // and empty text yields one empty line.
        for (String segment : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            String carry = "";
            for (String token : segment.split(" ")) {
                String next = line.isEmpty() ? carry + token : line + " " + token;
                // The first token on a line is never measured, so a single word wider than
                // maxWidth still goes on its own line and overflows.
                if (!line.isEmpty() && font.width(next) > maxWidth) {
                    out.add(line.toString());
                    // The wrapped line starts with the formatting that was active where the
                    // previous line ended.
                    carry = lastFormat(line.toString());
                    line = new StringBuilder(carry + token);
                } else {
                    line = new StringBuilder(next);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    private static String lastFormat(String s) {
        String result = "";
        StringBuilder format = new StringBuilder();
        // The loop stops one character early because a '§' at the very end has no code after it
        // and is ignored.
        for (int i = 0; i < s.length() - 1; i++) {
            if (s.charAt(i) != '§') continue;
            char code = Character.toLowerCase(s.charAt(i + 1));
            // A color code replaces the color and clears any accumulated style codes. The reset
            // code 'r' clears both. Style codes k–o accumulate. Any other code is skipped. For
            // example, "§a§lHi §cX§o" gives "§c§o".
            if ("0123456789abcdef".indexOf(code) >= 0) {
                result = "§" + code;
                format.setLength(0);
            } else if (code == 'r') {
                result = "";
                format.setLength(0);
            } else if ("klmno".indexOf(code) >= 0) {
                format.append('§').append(code);
            }
        }
        return result + format;
    }
}
