package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Blocks the BIN-creation click when the player would sell an item under
 * {@link MarketGuard}'s underbid threshold:
 *
 * <ol>
 *   <li>the first click for a given sale is cancelled and a warning is sent to chat, naming the
 *       item with a clickable allow action (also available as {@code /skyme marketGuard allow});</li>
 *   <li>an allowance applies to one click and expires after three minutes.</li>
 * </ol>
 */
public final class MarketGuardLock extends SimpleContainerSolver {
    /** How long one allowance stays armed. */
    public static final long ALLOW_MILLIS = 3 * 60 * 1000L;

    /**
     * The single instance registered with the solver manager in init().
     */
    private static final MarketGuardLock INSTANCE = new MarketGuardLock();

    /** The sale identity: the same item at the same price, not the same container position. */
    private record Sale(String apiId, int count, double price) {}

    /**
     * State is static and shared by every create screen. A new block overwrites the previous one,
     * so only the latest blocked sale can be allowed.
     */
    private static @Nullable Sale blocked = null;
    private static @Nullable Sale allowed = null;
    /**
     * Expiry is checked only at click time. An expired allowance is not cleared, but it no longer
     * lets a click through.
     */
    private static long allowedUntil = 0L;

    private MarketGuardLock() {
        // This pattern matches the same case-insensitive title substring as
        // MarketGuard.isCreateBin.
        super("(?i).*create bin auction.*");
    }

    static void init() {
        ContainerSolverManager.registerSolver(INSTANCE);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> dispatcher.register(
                ClientCommands.literal("skyme").then(ClientCommands.literal("marketGuard")
                        .then(ClientCommands.literal("allow").executes(context -> {
                            allowOnce();
                            return 1;
                        })))));
    }

    /** Arms the most recently blocked sale for the next three minutes. */
    public static void allowOnce() {
        // With nothing blocked this does nothing, so a repeated allow command has no effect.
        // Clearing blocked means each command arms at most one sale.
        Sale sale = blocked;
        if (sale == null) {
            return;
        }
        allowed = sale;
        // ALLOW_MILLIS is 180,000 ms.
        allowedUntil = System.currentTimeMillis() + ALLOW_MILLIS;
        blocked = null;
        SkyMe.message(Component.translatable("skyme.economy.marketGuard.allowed").withStyle(ChatFormatting.GREEN));
    }

    @Override
    public boolean isEnabled() {
        return SafetySwitch.allowed(MarketGuard.config().blockLowSales) && MarketGuard.enabled();
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> stacks) {
        return List.of();
    }

    @Override
    public boolean onClickSlot(int slot, ItemStack clickedItem, int button, int clickType) {
        // Only the create button in slot 29 is guarded, and every other click passes.
        if (slot != MarketGuard.CREATE_SLOT || !(Minecraft.getInstance().gui.screen()
                instanceof ContainerScreen screen) || !(screen.getMenu() instanceof ChestMenu menu)) {
            return false;
        }
        MarketGuard.Offer offer = MarketGuard.offer(
                menu.getSlot(MarketGuard.ITEM_SLOT).getItem(),
                menu.getSlot(MarketGuard.BUY_SLOT).getItem());
        // The underbid check is repeated on every click, so a sale that no longer underbids passes
        // and leaves any allowance unused.
        if (offer == null || MarketGuard.underbid(offer, MarketGuard.config()) == null) {
            return false;
        }
        Sale sale = new Sale(offer.apiId(), offer.stackCount(), offer.price());
        // A match needs the same id, count and price. Changing the price after allowing makes it a
        // new sale, which is blocked again.
        if (sale.equals(allowed) && System.currentTimeMillis() < allowedUntil) {
            // The allowance is used up by this click.
            allowed = null;
            return false;
        }
        // Clicking the same blocked sale again keeps it blocked without another message. A
        // different sale replaces it and warns.
        boolean repeat = sale.equals(blocked);
        blocked = sale;
        if (!repeat) {
            // Warn in chat only once per blocked sale.
            warn(offer);
        }
        // True is the result for a blocked sale, and false lets the click through.
        return true;
    }

    private static void warn(MarketGuard.Offer offer) {
        SkyMe.message(Component.translatable("skyme.economy.marketGuard.blocked",
                        Component.literal(offer.formattedName()))
                .withStyle(ChatFormatting.RED)
                .append(" ")
                .append(Component.translatable("skyme.economy.marketGuard.allow")
                        .withStyle(style -> style.withColor(ChatFormatting.YELLOW)
                                .withClickEvent(new ClickEvent.RunCommand("/skyme marketGuard allow"))
                                .withHoverEvent(new HoverEvent.ShowText(
                                        Component.translatable("skyme.economy.marketGuard.allow.hover"))))));
    }

    /** Clears all lock state. */
    public static void resetForTesting() {
        blocked = null;
        allowed = null;
        allowedUntil = 0L;
    }
}
