package dev.altevo.skyme.features.materials;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Warns about the "Fill my inventory!" button: tints it red and adds a tooltip line with
 *  how many units the fill buys and what they cost. */
public final class InstaFillWarning {
    private InstaFillWarning() {}

    static final String FILL = "Fill my inventory!";
    /** 0xFFFF5A52. */
    static final int RED = -42414;

    private static final Pattern AMOUNT = Pattern.compile("^Amount: (?<amount>[\\d,]+)x?$");
    private static final Pattern PRICE = Pattern.compile("^(?:Price|Total|Total price): (?<coins>[\\d,.]+) coins?$");
    private static final Pattern PER_UNIT = Pattern.compile("^Per unit: (?<coins>[\\d,.]+) coins?$");

    private static boolean enabled() {
        return MaterialsFeatures.config().instaFillWarning;
    }

    static boolean isFill(ItemStack stack) {
        return !stack.isEmpty() && Material.clean(stack.getHoverName().getString()).equals(FILL);
    }

    /** Tints every fill button in the container part of the menu red. */
    static void highlight(GuiGraphicsExtractor extractor, AbstractContainerScreen<?> screen) {
        if (!enabled()) {
            return;
        }
        AbstractContainerMenu menu = screen.getMenu();
        // Only the container part is scanned: the last 36 slots are the player's inventory and at
        // most 54 remain. A 63-slot menu gives 27, and a menu under 36 slots gives 0.
        int slots = Math.min(54, Math.max(0, menu.slots.size() - 36));
        for (int i = 0; i < slots; i++) {
            if (isFill(menu.getSlot(i).getItem())) {
                MaterialsFeatures.highlight(extractor, menu.getSlot(i), RED);
            }
        }
    }

    /** Reads the amount and price from the button's lore and inserts one summary line
     *  stating how many units the fill buys and what they cost. */
    public static void addLines(ItemStack stack, List<Component> tooltip) {
        // An empty tooltip must return here because the summary is inserted at index 1, after the
        // title line.
        if (!enabled() || !isFill(stack) || tooltip.isEmpty()
                || !(Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?>)) {
            return;
        }
        // -1 marks a value that was not found in the lore.
        long amount = -1;
        double price = -1;
        double perUnit = -1;
        for (Component line : tooltip) {
            String text = Material.clean(line.getString());
            Matcher matcher;
            if ((matcher = AMOUNT.matcher(text)).matches()) {
                // Commas are thousands separators, so "Amount: 1,280x" gives 1280.
                amount = Long.parseLong(matcher.group("amount").replace(",", ""));
            } else if ((matcher = PRICE.matcher(text)).matches()) {
                // Prices may carry decimals, so "1,234.5 coins" gives 1234.5.
                price = Double.parseDouble(matcher.group("coins").replace(",", ""));
            } else if ((matcher = PER_UNIT.matcher(text)).matches()) {
                perUnit = Double.parseDouble(matcher.group("coins").replace(",", ""));
            }
        }
        // Derive the total when only the unit price is shown.
        if (price < 0 && amount > 0 && perUnit >= 0) {
            // For example, 640 units at 2.5 coins each give 1600.
            price = amount * perUnit;
        }

        List<Component> rows = new ArrayList<>();
        // A price of 0 still counts as known. Without an amount, only the unknown line is shown,
        // even when a price was read.
        if (amount > 0 && price >= 0) {
            rows.add(Component.translatable("skyme.materials.instaFill.total",
                    Format.amount(amount), Format.fullCoins(price), Format.coins(price))
                    .withStyle(ChatFormatting.RED));
        } else if (amount > 0) {
            rows.add(Component.translatable("skyme.materials.instaFill.amount", Format.amount(amount))
                    .withStyle(ChatFormatting.RED));
        } else {
            rows.add(Component.translatable("skyme.materials.instaFill.unknown")
                    .withStyle(ChatFormatting.RED));
        }
        // Right below the title line.
        tooltip.addAll(1, rows);
    }
}
