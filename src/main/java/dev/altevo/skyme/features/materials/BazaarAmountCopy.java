package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.inventory.InvItemUtils;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Copies the amount still needed of a material to the clipboard when a bazaar Custom Amount sign opens:
 * <ul>
 *   <li>{@link #arm} remembers a material and the amount to buy;</li>
 *   <li>opening the bazaar page for that item ({@link #onMenuTick}) and clicking Custom Amount ({@link #onMenuClick}) makes
 *   {@link #onSignOpened} copy the amount.</li>
 * </ul>
 * The copied amount is capped at one order (70,000 for essence, 71,680 otherwise); on an instant buy it is also capped at what fits
 * in the inventory (read from the "Fill my inventory!" button when shown).
 * <p>The state expires on its own, and bought amounts are subtracted via {@link #onBought}.</p>
 */
public final class BazaarAmountCopy
{
    /**
     * An armed amount stays usable for 10 minutes (600,000 ms) after arm; both the click and the
     * sign check this window.
     */
    private static final long ARMED_MS = 10 * 60 * 1000L;
    /**
     * The Custom Amount click must come within 2 minutes (120,000 ms) of the last tick that saw
     * the item's page.
     */
    private static final long PAGE_MS = 2 * 60 * 1000L;
    /** The sign must open within this long after the Custom Amount click. */
    private static final long CUSTOM_MS = 10 * 1000L;
    /** Largest amount of one bazaar order. */
    private static final long MAX_ORDER = 71_680;
    private static final long MAX_ESSENCE_ORDER = 70_000;
    /**
     * Commas and the trailing "x" are optional in the match, so "Amount: 2,304x" reads as 2304.
     */
    private static final Pattern FILL_AMOUNT = Pattern.compile("Amount: (?<amount>[\\d,]+)x?");

    /** The armed material's api id — null when disarmed. */
    private static @Nullable String apiId;
    private static String name = "";
    private static long amount;
    private static long armedAt;
    private static long pageAt;
    private static long customAt;
    /** Whether the Custom Amount click came from an instant-buy page. */
    private static boolean customInstant;
    /**
     * -1 means not read yet. Only a positive value replaces the inventory estimate, and only arm
     * resets it.
     */
    private static long fillAmount = -1;

    /** Headless seam: chat lines are captured here when set, and sent for real otherwise. */
    public static @Nullable Consumer<Component> sinkForTesting;

    private BazaarAmountCopy()
    {
    }

    private static boolean enabled()
    {
        return MaterialsFeatures.config().bazaarAmountCopy;
    }

    /** Arm the amount to buy of a material; an invalid amount or name disarms. */
    static void arm(String apiId, String name, long amount)
    {
        // A zero or negative amount, or a blank name, clears the armed state instead of keeping
        // the old one.
        if (amount < 1 || name.isBlank())
        {
            BazaarAmountCopy.apiId = null;
            return;
        }
        BazaarAmountCopy.apiId = apiId;
        BazaarAmountCopy.name = name;
        BazaarAmountCopy.amount = amount;
        armedAt = System.currentTimeMillis();
        pageAt = 0;
        customAt = 0;
        fillAmount = -1;
    }

    /** Some of the armed item was bought — keep the outstanding count up to date. */
    static void onBought(String itemName, long count)
    {
        // Purchases of other items, or purchases made while disarmed, are ignored. Names are
        // compared through Material.sameName, not by exact text.
        if (apiId == null || !Material.sameName(itemName, name))
        {
            return;
        }
        amount -= count;
        // Buying more than was still needed drops the amount below 1, which disarms, so a negative
        // amount is never copied.
        if (amount < 1)
        {
            apiId = null;
        }
    }

    /** Per menu tick: note when the armed item's bazaar page is open, and read the fill amount on an instant-buy page. */
    static void onMenuTick(AbstractContainerScreen<?> screen)
    {
        if (apiId == null || !enabled())
        {
            return;
        }
        AbstractContainerMenu menu = screen.getMenu();
        String title = Material.clean(screen.getTitle().getString()).toLowerCase(Locale.ROOT);
        // The last 36 slots are the player's inventory, so only the container's own slots are
        // scanned. A menu with fewer slots gives 0.
        int shown = Math.max(0, menu.slots.size() - 36);
        // The page is the armed item's when its arrowed title names the item, or when slot 13 holds the item.
        boolean ours = title.contains(name.toLowerCase(Locale.ROOT)) && title.contains("➜");
        // Requiring more than 13 shown slots keeps slot 13 inside the container part of the menu.
        if (!ours && shown > 13)
        {
            ItemStack hero = menu.getSlot(13).getItem();
            ours = !hero.isEmpty() && apiId.equals(InvItemUtils.getApiId(hero));
        }
        if (ours)
        {
            // This is refreshed on every tick while the page is open, so PAGE_MS counts from the
            // last moment it was seen.
            pageAt = System.currentTimeMillis();
        }
        if (title.contains("instant"))
        {
            for (int i = 0; i < shown; i++)
            {
                ItemStack button = menu.getSlot(i).getItem();
                if (!Material.clean(button.getHoverName().getString()).equalsIgnoreCase("Fill my inventory!"))
                {
                    continue;
                }
                for (Component line : InvItemUtils.getLore(button))
                {
                    Matcher matcher = FILL_AMOUNT.matcher(Material.clean(line.getString()));
                    if (matcher.find())
                    {
                        fillAmount = Long.parseLong(matcher.group("amount").replace(",", ""));
                    }
                }
            }
        }
    }

    /** Detect the "Custom Amount" click that opens the order sign, only while armed and shortly after the item's page was seen. */
    static void onMenuClick(AbstractContainerScreen<?> screen, @Nullable Slot slot)
    {
        if (apiId == null || !enabled() || slot == null || slot.getItem().isEmpty())
        {
            return;
        }
        if (!Material.clean(slot.getItem().getHoverName().getString()).equalsIgnoreCase("Custom Amount"))
        {
            return;
        }
        long now = System.currentTimeMillis();
        // Both windows must still be open. An old arm or a page seen too long ago leaves customAt
        // untouched.
        if (now - armedAt > ARMED_MS || now - pageAt > PAGE_MS)
        {
            return;
        }
        customAt = now;
        // Whether the page is an instant buy is decided at click time and kept for the sign.
        customInstant = Material.clean(screen.getTitle().getString()).toLowerCase(Locale.ROOT).contains("instant");
    }

    /** The order sign just opened — if it follows the Custom Amount click, copy the amount one order (and, on an instant buy, the free room) can take. */
    static void onSignOpened()
    {
        long now = System.currentTimeMillis();
        if (apiId == null || !enabled() || customAt == 0 || now - customAt > CUSTOM_MS || now - armedAt > ARMED_MS)
        {
            return;
        }
        // This is cleared before copying, so a second sign after the same click copies nothing.
        customAt = 0; // one sign per click

        boolean essence = name.toLowerCase(Locale.ROOT).endsWith(" essence") || apiId.startsWith("ESSENCE_");
        // Example: 100,000 essence still needed copies 70,000; 100,000 of another item copies
        // 71,680.
        long count = Math.min(amount, essence ? MAX_ESSENCE_ORDER : MAX_ORDER);
        boolean chopped = count < amount;
        MutableComponent reason;
        if (chopped)
        {
            reason = Component.translatable("skyme.materials.amountCopy.oneOrder", name, Format.amount(amount));
        }
        else
        {
            reason = Component.translatable("skyme.materials.amountCopy.stillNeeds", name);
        }
        // An instant buy only needs what fits; the amount from the fill button is preferred over the inventory estimate.
        if (customInstant && essence == false)
        {
            long room = fillAmount > 0 ? fillAmount : inventoryRoom();
            // A room of 0 (a full inventory), or a room of at least count, leaves the order-capped
            // count and its reason in place.
            if (room >= 1 && room < count)
            {
                count = room;
                reason = Component.translatable("skyme.materials.amountCopy.fits", name, Format.amount(amount));
            }
        }
        Minecraft.getInstance().keyboardHandler.setClipboard(String.valueOf(count));
        send(SkyMe.prefix()
                .append(Component.translatable("skyme.materials.amountCopy.copied",
                        Component.literal(Format.amount(count)).withStyle(ChatFormatting.GOLD), reason)
                        .withStyle(ChatFormatting.GRAY)));
    }

    /** Room for more of the armed item = free slots (minus one) × 64, plus the top-ups of stacks already holding it. */
    private static long inventoryRoom()
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || apiId == null)
        {
            return Long.MAX_VALUE; // no player: don't clamp anything
        }
        int empty = 0;
        long topUp = 0;
        for (ItemStack stack : minecraft.player.getInventory().getNonEquipmentItems())
        {
            if (stack.isEmpty())
            {
                empty++;
            }
            else if (apiId.equals(InvItemUtils.getApiId(stack)))
            {
                // The Math.max keeps an overfull stack from subtracting room.
                topUp += Math.max(0, stack.getMaxStackSize() - stack.getCount());
            }
        }
        // One empty slot is held back. Example: 5 empty slots plus one stack of 40 out of 64 gives
        // 4 × 64 + 24 = 280.
        return Math.max(0, empty - 1) * 64L + topUp;
    }

    private static void send(Component line)
    {
        // When a test sink is set, the line goes only to the sink. Without a player the line is
        // dropped.
        if (sinkForTesting != null)
        {
            sinkForTesting.accept(line);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null)
        {
            minecraft.gui.hud.getChat().addClientSystemMessage(line);
        }
    }

    // ---- Headless seams -------------------------------------------------------------------

    public static @Nullable String armedForTesting()
    {
        return apiId == null ? null : name + " " + amount;
    }

    /** Drive the detection as one custom-amount click would: menu tick, click, then sign. */
    public static void customAmountForTesting(AbstractContainerScreen<?> screen, Slot slot)
    {
        // The order matters. The tick sets pageAt, which the click requires, and the click sets
        // customAt, which the sign requires.
        onMenuTick(screen);
        onMenuClick(screen, slot);
        onSignOpened();
    }

    public static void resetForTesting()
    {
        apiId = null;
        customAt = 0;
        pageAt = 0;
        fillAmount = -1;
    }
}
