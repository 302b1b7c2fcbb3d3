package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiningConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.BazaarOrderTotals;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.OptionalDouble;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/** When King Yolkar asks for a Goblin Egg, suggests buying it on the Bazaar, with its price when known. */
public final class KingYolkarHelper {
    private KingYolkarHelper() {}

    /**
     * Matched against the colour-stripped, trimmed text, so any King Yolkar line that mentions a
     * Goblin Egg anywhere counts.
     */
    private static final Pattern ASKS_FOR_EGG = Pattern.compile("^\\[NPC] King Yolkar: .*Goblin Egg.*");

    static final String EGG_NAME = "Goblin Egg";
    private static final String EGG_ID = "GOBLIN_EGG";

    /** At most one suggestion per this many milliseconds. */
    private static final long QUIET_MILLIS = 5_000;

    /**
     * Zero means no suggestion yet, so the first request always passes the quiet-period check.
     */
    private static long lastSuggestion = 0;

    /** Test-only capture of the suggestion instead of adding a chat line; {@code null} in production. */
    private static @Nullable Consumer<Component> sinkForTesting;

    private static MiningConfig.CrystalHollows config() {
        return SkyMeConfigManager.get().mining.crystalHollows;
    }

    public static void init() {
        // Action-bar (overlay) messages are ignored; only chat lines can trigger a suggestion.
        ClientReceiveMessageEvents.GAME.register((component, overlay) -> {
            if (!overlay && config().kingYolkarEgg && SkyblockState.skyblockFeaturesActive()) onMessage(component);
        });
        // Bazaar prices are requested only while the option is on and the player is in the Crystal
        // Hollows, so a price can be ready when the king asks.
        PriceService.addDemand(PriceService.Source.BAZAAR,
                () -> config().kingYolkarEgg && MiningUtil.isInCrystalHollows());
    }

    static void onMessage(Component component) {
        String raw = ChatFormatting.stripFormatting(component.getString());
        // A null result from stripping formatting is rejected like a non-matching line.
        if (raw == null || !ASKS_FOR_EGG.matcher(raw.strip()).matches()) return;
        long now = System.currentTimeMillis();
        // The timestamp moves only when a suggestion is scheduled. With requests at 0 s, 3 s and 6
        // s, suggestions go out at 0 s and 6 s.
        if (now - lastSuggestion < QUIET_MILLIS) return; // already pointed at it
        lastSuggestion = now;
        // Deferred a tick so it lands after King Yolkar's message.
        Scheduler.schedule(() -> send(suggestion()), 1);
    }

    /** "Buy a <Goblin Egg> on the Bazaar: <price>" - the item opens its Bazaar search; the price only when known. */
    static Component suggestion() {
        MutableComponent content = Component.literal("Buy a ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(EGG_NAME).withStyle(style -> style.withColor(ChatFormatting.BLUE)
                        .withClickEvent(CommandLinks.click("/bz " + EGG_NAME))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(
                                "Click to search the Bazaar for " + EGG_NAME).withStyle(ChatFormatting.YELLOW)))))
                .append(Component.literal(" on the Bazaar").withStyle(ChatFormatting.GRAY));
        // The price is read when the line is built, one tick after the request, not when the
        // message arrived.
        OptionalDouble buyPrice = buyPrice();
        if (buyPrice.isPresent()) {
            content.append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(BazaarOrderTotals.compactCoins(buyPrice.getAsDouble()))
                            .withStyle(ChatFormatting.GOLD));
        }
        // The whole line takes the click too.
        return SkyMe.prefix().append(content.withStyle(style -> style.withClickEvent(CommandLinks.click("/bz " + EGG_NAME))));
    }

    /** The egg's Bazaar buy price, or empty when unknown. */
    private static OptionalDouble buyPrice() {
        PriceService.BazaarProduct product = PriceService.bazaar(EGG_ID);
        // An unknown product gives no price, and the line then ends at "on the Bazaar".
        return product == null ? OptionalDouble.empty() : product.buyPrice();
    }

    private static void send(Component line) {
        if (sinkForTesting != null) {
            sinkForTesting.accept(line);
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // With no player, for example after leaving the world within that tick, the line is
        // silently dropped.
        if (client.player != null) client.gui.hud.getChat().addClientSystemMessage(line);
    }

    public static void setSinkForTesting(@Nullable Consumer<Component> sink) {
        sinkForTesting = sink;
        // Resets the quiet period so each test can trigger a suggestion right away.
        lastSuggestion = 0;
    }

    public static void onMessageForTesting(Component component) {
        onMessage(component);
    }
}
