package dev.altevo.skyme.features.fliptracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.tools.MarketItemScreen;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.AsyncFileWriter;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Wiring for the Auction/Bazaar flip tracker. State is kept per player and profile in a local file
 * under {@code config/skyme/}.
 *
 * <p>The in-game entry points are {@code /skyme flips...} and {@code /skyme market}.
 */
public final class FlipTracker {
    /** Chat phase ordered before the default one. */
    private static final Identifier EARLY = SkyMe.id("flip_tracker_early");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Not final, so useFileForTesting can point the tracker at another file.
     */
    private static Path file = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("flip-tracker.json");
    private static FlipData.Root root = new FlipData.Root();

    /**
     * Set by markDirty and cleared by save. Saves happen on the tick timer, on disconnect and on
     * shutdown, never on each change.
     */
    private static boolean dirty;
    /**
     * Only advances while there are unsaved changes.
     */
    private static int ticks;

    private static @Nullable KeyMapping toggleKey;

    // test seams: the real wiring reads the player + skyblock profile, which aren't available without a
    // game session, so tests stand in fixed values and a controllable clock instead.
    private static @Nullable String profileForTesting;
    private static @Nullable String playerForTesting;
    /**
     * Public so tests can swap in a controllable clock. now() and every timestamp in this class
     * read it.
     */
    public static LongSupplier clock = System::currentTimeMillis;

    /** Component sink for tests, so chat-only flow is verifiable without a connected client. */
    public static @Nullable Consumer<Component> sinkForTesting;

    private FlipTracker() {
    }

    public static void init() {
        load();
        FlipChat.init();
        FlipSteps.init();
        FlipTimer.init();
        Investments.init();

        // EARLY runs before the default phase. The tracker therefore reads each game message
        // before a default-phase listener can cancel it.
        ClientReceiveMessageEvents.ALLOW_GAME.addPhaseOrdering(EARLY, Event.DEFAULT_PHASE);
        ClientReceiveMessageEvents.ALLOW_GAME.register(EARLY, (message, overlay) -> {
            // a throwing handler would take the rest of the ordered phase down with it
            if (!overlay) safe("chat", () -> FlipChat.onChat(message.getString()));
            // Always true, so the tracker never hides a message.
            return true;
        });

        // Both price feeds are only wanted while wantsPrices holds, meaning there is an open flip
        // or a holding.
        PriceService.addDemand(PriceService.Source.BAZAAR, FlipTracker::wantsPrices);
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, FlipTracker::wantsPrices);

        HudManager.register(new FlipHud.Stats());
        HudManager.register(new FlipHud.Panel());

        // Key code -1 leaves the binding unassigned until the player picks a key.
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.toggleFlipping", InputConstants.Type.KEYSYM, -1, SkyMe.KEYBINDING_CATEGORY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every press queued this tick. Each press toggles, so two presses in one tick
            // cancel out.
            while (toggleKey != null && toggleKey.consumeClick()) {
                toggleFlippingMode();
            }
            // ticks only counts while dirty and is never reset. A change is therefore written
            // after at most 200 dirty ticks, which is about 10 s at 20 ticks per second.
            if (dirty && ++ticks % 200 == 0) save();
        });
        // Writes pending changes before the session ends, since they may be up to 200 ticks old.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            if (dirty) save();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (dirty) save();
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                ClientCommands.literal("skyme")
                        .then(flipsCommand())
                        .then(Investments.command())
                        /* market lookup for any item by name */
                        .then(ClientCommands.literal("market").then(ClientCommands.argument("item",
                                        StringArgumentType.greedyString())
                                .executes(c -> {
                                    Scheduler.queueOpenScreen(MarketItemScreen.forItem(null, StringArgumentType.getString(c, "item")));
                                    return 1;
                                })))
        ));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> flipsCommand() {
        return ClientCommands.literal("flips")
                /* plain /skyme flips opens the screen on the active tab */
                .executes(Scheduler.openScreenCommand(() -> new FlipHistoryScreen(null, FlipHistoryScreen.Tab.ACTIVE)))
                .then(ClientCommands.literal("history").executes(Scheduler.openScreenCommand(() -> new FlipHistoryScreen(null, FlipHistoryScreen.Tab.HISTORY))))
                .then(ClientCommands.literal("stats").executes(Scheduler.openScreenCommand(() -> new FlipHistoryScreen(null, FlipHistoryScreen.Tab.STATS))))
                .then(ClientCommands.literal("mode").executes(c -> {
                    toggleFlippingMode();
                    return 1;
                }))
                .then(ClientCommands.literal("pause").executes(c -> {
                    togglePause();
                    return 1;
                }))
                .then(ClientCommands.literal("expected")
                        .executes(c -> {
                            expectedReport(false).forEach(FlipTracker::message);
                            return 1;
                        })
                        .then(ClientCommands.literal("total").executes(c -> {
                            expectedReport(true).forEach(FlipTracker::message);
                            return 1;
                        })))
                .then(ClientCommands.literal("reset")
                        .then(ClientCommands.literal("session").executes(c -> {
                            FlipTimer.resetSession();
                            message(Component.translatable("skyme.flips.resetSession").withStyle(ChatFormatting.GREEN));
                            return 1;
                        }))
                        .then(ClientCommands.literal("total").executes(c -> {
                            resetTotal();
                            message(Component.translatable("skyme.flips.resetTotal").withStyle(ChatFormatting.GREEN));
                            return 1;
                        })));
    }

    public static AuctionBazaarConfig.FlipTracker config() {
        return SkyMeConfigManager.get().auctionBazaar.flipTracker;
    }

    /**
     * The test profile name stands in for the Skyblock check, so tests count as active without a
     * game session.
     */
    public static boolean active() {
        return config().enabled && (SkyblockState.isOnSkyblock() || profileForTesting != null);
    }

    public static long now() {
        return clock.getAsLong();
    }

    /* ============================================================================================= *
     *  Price demand: only while there is an open flip or a holding to value.
     * ============================================================================================= */

    private static boolean wantsPrices() {
        // With the tracker disabled there is no demand, even if holdings exist.
        if (!config().enabled) return false;
        // profileOrNull rather than profile(), so polling for demand never creates an empty
        // profile entry.
        FlipData.Profile profile = profileOrNull();
        if (profile != null) {
            for (FlipData.Flip flip : profile.flips) {
                if (flip.open()) return true;
            }
        }
        return Investments.hasHoldings();
    }

    /* ============================================================================================= *
     *  Flipping mode + pause.
     * ============================================================================================= */

    public static void toggleFlippingMode() {
        AuctionBazaarConfig.FlipTracker config = config();
        config.flippingMode = !config.flippingMode;
        // The config is saved immediately. Flip data, by contrast, waits for the dirty timer.
        SkyMeConfigManager.save();
        message(Component.translatable(config.flippingMode ? "skyme.flips.modeOn" : "skyme.flips.modeOff")
                .withStyle(config.flippingMode ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
    }

    public static void togglePause() {
        // Pausing only has meaning in flipping mode, so the timer is left untouched otherwise.
        if (!config().flippingMode) {
            message(Component.translatable("skyme.flips.pauseNeedsMode").withStyle(ChatFormatting.YELLOW));
            return;
        }
        FlipTimer.setPaused(!FlipTimer.paused());
        // paused() is read again after the change so the message reports the new state.
        message(Component.translatable(FlipTimer.paused() ? "skyme.flips.paused" : "skyme.flips.resumed")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Records a pinned plan on the current profile: the positive, named material costs become needs.
     * Ignored unless the tracker is active and steps are enabled, or when the label is blank.
     */
    public static void planPinned(String label, String itemId, String order, int demanded,
                                  Map<String, Double> costs, double budget, boolean freeRide) {
        if (!active() || !config().steps || label.isBlank()) return;
        FlipData.Profile profile = profile();
        if (profile == null) return;

        List<FlipData.Need> needs = new ArrayList<>();
        costs.forEach((name, coins) -> {
            // Costs that are null, zero, negative or have a blank name are dropped. For example,
            // {A=100, B=0, ""=5} yields a single need for A.
            if (coins != null && coins > 0 && !name.isBlank()) {
                needs.add(FlipLedger.need(name, coins));
            }
        });

        FlipLedger.interest(profile, label, itemId, order, demanded, needs, budget, freeRide, now());
        markDirty();
    }

    /** Restarts the lifetime stats from now. The flips themselves stay. */
    public static void resetTotal() {
        FlipData.Profile profile = profile();
        if (profile == null) return;
        // Only moves the start of lifetime stats. expectedReport(true) then counts only flips
        // started at or after this moment.
        profile.statsSince = now();
        // The flip list itself is kept.
        profile.flippingMs = 0;
        markDirty();
    }

    /* ============================================================================================= *
     *  Profile state.
     * ============================================================================================= */

    /** The player's UUID without dashes, the top-level key of the saved file. */
    private static String playerKey() {
        if (playerForTesting != null) return playerForTesting;
        // A UUID with its dashes removed becomes a 32-character hex key.
        return Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    /** Package access to {@link #playerKey}. */
    static String playerKeyForStorage() {
        return playerKey();
    }

    /** The current skyblock profile name, or {@code default} while none is known. */
    public static String profileName() {
        if (profileForTesting != null) return profileForTesting;
        String name = MiscProfileStorage.profileName();
        // Flips recorded while no profile name is known go under "default", and nothing here moves
        // them once the name arrives.
        return name.isEmpty() ? "default" : name;
    }

    public static FlipData.@Nullable Profile profile() {
        // Creates both the player map and the profile if missing. A call alone leaves an empty
        // profile that the next save writes out.
        Map<String, FlipData.Profile> players = root.players.computeIfAbsent(playerKey(), k -> new LinkedHashMap<>());
        return players.computeIfAbsent(profileName(), k -> new FlipData.Profile());
    }

    /** Read-only: the profile without creating it, so rendering can't leave empty junk behind. */
    public static FlipData.@Nullable Profile profileOrNull() {
        Map<String, FlipData.Profile> players = root.players.get(playerKey());
        return players == null ? null : players.get(profileName());
    }

    /** Every tracked profile of the current player, or an empty map if there are none. */
    public static Map<String, FlipData.Profile> profiles() {
        Map<String, FlipData.Profile> players = root.players.get(playerKey());
        // Map.of() is immutable, so callers must not add to the result. A non-empty result is the
        // live map inside root.
        return players == null ? Map.of() : players;
    }

    public static void markDirty() {
        dirty = true;
    }

    /* ============================================================================================= *
     *  Persistence.
     * ============================================================================================= */

    private static void load() {
        // Reset first, so a missing or unreadable file yields empty state rather than the data of
        // the previous file.
        root = new FlipData.Root();
        if (!Files.isRegularFile(file)) return;
        /* saves still queued in the async writer must land before the file is read */
        AsyncFileWriter.flush();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            FlipData.Root read = GSON.fromJson(reader, FlipData.Root.class);
            // An empty file parses to null. It keeps the empty root, as does a document without
            // players.
            if (read != null && read.players != null) root = read;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the flip tracker", e);
        }
        // Null profiles are removed and the rest filled before null player maps are dropped, so
        // the inner loop has to skip nulls itself.
        for (Map<String, FlipData.Profile> players : root.players.values()) {
            if (players == null) continue; // gson can leave null entries behind
            players.values().removeIf(java.util.Objects::isNull);
            for (FlipData.Profile profile : players.values()) profile.fillNulls();
        }
        root.players.values().removeIf(java.util.Objects::isNull);
    }

    public static void save() {
        // Cleared before the hand-off. If the hand-off throws, nothing retries until another
        // change marks the state dirty.
        dirty = false;
        try {
            // Handed to the async writer so the tick thread doesn't wait on the disk.
            AsyncFileWriter.write(file, GSON.toJson(root), "[SkyMe] Failed to save the flip tracker");
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the flip tracker", e);
        }
    }

    /** Tests: point the tracker at another file ({@code null} for the real one) and load it. */
    public static void useFileForTesting(@Nullable Path path, @Nullable String profileForTesting,
                                         @Nullable String playerForTesting) {
        // Pending changes belong to the current file and must be written before switching away
        // from it.
        if (dirty) save();
        file = path != null ? path
                : FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("flip-tracker.json");
        FlipTracker.profileForTesting = profileForTesting;
        FlipTracker.playerForTesting = playerForTesting;
        load();
        // Loading alone is not a change worth writing back.
        dirty = false;
    }

    /** Tests: save, wait for the write, and read the file back. */
    public static void reloadForTesting() {
        // A full round trip: queue the write, wait for it to finish, then parse the file fresh.
        save();
        AsyncFileWriter.flush();
        load();
    }

    /* ============================================================================================= *
     *  Robustness. The tracker runs under chat events, item events and ticks — any of those
     *  throwing must not take the rest of that event down with it.
     * ============================================================================================= */

    /** Run one guarded step: a bad match in one area must not starve another. */
    static void safe(String what, Runnable step) {
        try {
            step.run();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Flip tracker ({}) failed", what, e);
        }
    }

    /**
     * Send a line, or hand it to a test. Everything the tracker says goes through here, so the chat-only
     * flow can be driven without a connected client.
     */
    static void message(Component line) {
        // While a test sink is set, nothing reaches the real chat.
        if (sinkForTesting != null) {
            sinkForTesting.accept(line);
        } else {
            SkyMe.message(line);
        }
    }

    /** Chat line for a finished flip; clicking it opens the flip history. */
    static void flipDone(FlipData.Flip flip) {
        if (!config().doneMessages) return;
        MutableComponent line = Component.translatable("skyme.flips.doneLine",
                Component.literal(flip.name).withStyle(ChatFormatting.AQUA),
                Fmt.profit(FlipLedger.realized(flip)),
                Fmt.coins(flip.cost),
                Fmt.coins(flip.earned)
        ).withStyle(ChatFormatting.GRAY);
        // The click runs the history subcommand registered in flipsCommand.
        line.withStyle(s -> s.withClickEvent(CommandLinks.click("/skyme flips history"))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("skyme.flips.openHistory"))));
        message(line);
    }

    /* ============================================================================================= *
     *  Expected vs realised, in chat.
     * ============================================================================================= */

    /** Expected vs realised profit for the session or all-time, followed by the flips with the largest estimates. */
    public static List<Component> expectedReport(boolean total) {
        List<Component> lines = new ArrayList<>();
        FlipData.Profile profile = profileOrNull();
        // Total reports count from statsSince, or from 0 when no profile exists. Session reports
        // count from the timer's session start.
        long since = total ? (profile == null ? 0 : profile.statsSince) : FlipTimer.sessionStart();

        List<FlipData.Flip> flips = new ArrayList<>();
        if (profile != null) {
            for (FlipData.Flip flip : profile.flips) {
                // Filtered by start time. A flip started before since is left out even if it
                // finished later.
                if (flip.started >= since) flips.add(flip);
            }
        }
        FlipLedger.Summary summary = FlipLedger.summary(flips, since, MarketValue::netEach);
        lines.add(Component.translatable(total ? "skyme.flips.expected.total" : "skyme.flips.expected.session",
                Fmt.profit(summary.expected()), Fmt.profit(summary.profit()), summary.flips()
        ).withStyle(ChatFormatting.GRAY));

        if (flips.isEmpty()) {
            lines.add(Component.translatable("skyme.flips.expected.none").withStyle(ChatFormatting.DARK_GRAY));
            return lines;
        }

        long now = now();
        // Sorted by absolute expected profit, so large losses rank alongside large gains.
        flips.sort(Comparator.comparingDouble(f -> -Math.abs(FlipLedger.expected(f, MarketValue::netEach).profit())));
        // Only the first 12 are considered. Rows skipped below do not pull later flips in, so
        // fewer than 12 can print.
        for (FlipData.Flip flip : flips.subList(0, Math.min(12, flips.size()))) {
            double expected = FlipLedger.expected(flip, MarketValue::netEach).profit();
            double real = FlipLedger.realized(flip);
            if (Math.abs(expected) < 1 && Math.abs(real) < 1) continue;

            MutableComponent line = Component.literal("  ").append(Fmt.profit(expected))
                    .append(Component.literal("  " + flip.name + "  ").withStyle(ChatFormatting.WHITE));
            String detail;
            if (flip.open()) {
                double fill = -1;
                for (FlipData.Listing listing : flip.listings) {
                    // Per-unit price, with total floored at 1. For example, price 1000 over total
                    // 4 gives 250. Listings without a price fall back to netEach.
                    double each = listing.price > 0 ? listing.price / Math.max(1, listing.total) : listing.netEach;
                    // Later listings overwrite earlier ones, so the last positive read wins.
                    if (each > 0) fill = each; // the most recent read, not the first
                }
                detail = Component.translatable("skyme.flips.expected.open",
                        fill > 0 ? Fmt.coins(fill) : "-",
                        Fmt.coins(flip.cost),
                        flip.sold + "/" + flip.units,
                        Fmt.signed(real),
                        Fmt.ago(flip.started, now)
                ).getString();
            } else {
                detail = Component.translatable("skyme.flips.expected.done",
                        Fmt.coins(flip.cost), flip.sold, Fmt.duration(flip.finished - flip.started)
                ).getString();
            }
            lines.add(line.append(Component.literal("(" + detail + ")").withStyle(ChatFormatting.DARK_GRAY)));
        }
        return lines;
    }

    /* ============================================================================================= *
     *  Shared views.
     * ============================================================================================= */

    public static List<FlipData.Flip> openFlips() {
        FlipData.Profile profile = profileOrNull();
        List<FlipData.Flip> open = new ArrayList<>();
        if (profile != null) {
            for (FlipData.Flip flip : profile.flips) if (flip.open()) open.add(flip);
        }
        // Most recent activity first.
        open.sort(Comparator.comparingLong((FlipData.Flip f) -> f.lastActivity).reversed());
        return open;
    }
}
