package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.combat.mobs.SkyblockMobs;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.fishing.skyhanni.ShRender;
import dev.altevo.skyme.features.fishing.skyhanni.ShSkulls;
import dev.altevo.skyme.features.misc.bits.BitsApi;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wires up the Rift Mountain features: Living Cave defence/metal/snake
 * helpers, the Sun Gecko, Enigma Rose flowerpot, Timite and Ubik features on the
 * Mountain Top, and the Larva and Odonata helpers in the Wyld Woods.
 *
 * <p>Every feature hook runs inside {@link #safe(String, Runnable)} so one
 * feature failing can never take down the others.
 */
public final class RiftMountain {

    private RiftMountain() {}

    /**
     * Feature names that have already logged a failure. Entries are never removed, so each name
     * logs at most once per run. Hooks that share a name, such as the two "block click" and the
     * two "inventory" callbacks, share that one log entry.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /**
     * Counts only ticks that have both a level and a player. It drives the 2-, 5- and 20-tick
     * cadences in onTick.
     */
    private static int ticks = 0;
    /** Last scoreboard area seen by the tick poll, so Sun Gecko is told of a change. */
    private static String lastArea = "";
    /** Last Mountain Top sidebar seen by the poll, so Sun Gecko only parses on change. */
    private static List<String> lastSidebar = List.of();

    public static RiftMountainConfig config() {
        return RiftApi.config().mountain;
    }

    /** Registers every client feature hook. */
    public static void init() {
        WorldRender.init();
        WorldRender.register(RiftMountain::render);

        // Shared infrastructure used by the features below.
        ShSkulls.init();
        CombatProfileStorage.init();
        RiftMountainStorage.init();
        ItemAddManager.init();
        SkyblockMobs.init();
        RiftMountainGlow.init();          // glow adder for the event mobs
        LivingMetalSuitProgress.init();
        SunGeckoHelper.init();
        TimiteHelper.init();
        TimiteTracker.init();
        UbikReminder.init();
        UbikHelper.init();

        ClientTickEvents.END_CLIENT_TICK.register(minecraft ->
                safe("tick", () -> onTick(minecraft)));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((minecraft, level) ->
                safe("world change", RiftMountain::onWorldChange));
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            safe("chat", () -> {
                if (overlay) {
                    onActionBar(message);
                } else {
                    onChat(message);
                }
            });
            // Returning true keeps the message even when a handler throws, since safe swallows the
            // exception.
            return true; // never cancel a message
        });
        // pos.immutable() gives handlers a position that stays valid if the caller reuses a
        // mutable position.
        DungeonsWorldEvents.BLOCK_STATE_UPDATE.register((pos, oldState, newState) ->
                safe("block change", () -> onBlockChange(pos.immutable(), oldState, newState)));
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            // Fabric also fires this callback on the logical server in single player; only the
            // client side is handled.
            if (level.isClientSide()) {
                safe("block click", () -> onBlockClick(pos.immutable(), false));
            }
            return InteractionResult.PASS; // never cancel the break
        });
        UseBlockCallback.EVENT.register((player, level, hand, result) -> {
            // Use fires once per hand, so filtering to the main hand handles each right click
            // once.
            if (level.isClientSide() && hand == InteractionHand.MAIN_HAND) {
                safe("block click", () -> onBlockClick(result.getBlockPos().immutable(), true));
            }
            return InteractionResult.PASS; // never cancel the use
        });

        // Inventory hooks (Ubik reminder, Sun Gecko) and the item-add detector (Timite Tracker).
        MiscInventory.onFullyOpened(inv -> safe("inventory", () ->
                UbikReminder.onInventoryFullyOpened(inv.title)));
        MiscInventory.onUpdated(inv -> safe("inventory", () ->
                SunGeckoHelper.onInventoryUpdated(inv.title, inv.items())));
        ItemAddManager.onItemAdd((internalName, amount, source) -> safe("timite tracker", () ->
                TimiteTracker.onItemAdd(internalName, amount, source)));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(
                        ClientCommands.literal("skymeresettimitetracker")
                                .executes(ctx -> {
                                    // The bare command only hands resetCommand the text of the
                                    // confirm command. The confirm literal below is what calls
                                    // resetTotal.
                                    TimiteTracker.tracker().resetCommand("skymeresettimitetracker confirm");
                                    return 1;
                                })
                                .then(ClientCommands.literal("confirm").executes(ctx -> {
                                    TimiteTracker.tracker().resetTotal();
                                    return 1;
                                }))
                )
        );
    }

    /**
     * Runs a feature callback, logging the first failure per feature and
     * silently swallowing the rest so one broken feature cannot spam the log
     * or affect other features.
     */
    public static void safe(String name, Runnable action) {
        try {
            action.run();
        } catch (Exception e) {
            // Set.add returns true only for a name not yet present, which limits logging to the
            // first failure.
            if (FAILED.add(name)) {
                SkyMe.LOGGER.error("[SkyMe] Rift Mountain feature '{}' failed "
                        + "(further errors are not logged)", name, e);
            }
        }
    }

    /** Safe variant that SUPPLIES a HUD line list. */
    static List<CombatHud.Line> safeLines(String name,
            java.util.function.Supplier<List<CombatHud.Line>> supplier) {
        // A one-slot list carries the result out of the lambda. It stays empty when the supplier
        // throws, which gives an empty line list. A null from the supplier is returned as null.
        List<List<CombatHud.Line>> out = new ArrayList<>(1);
        safe(name, () -> out.add(supplier.get()));
        return out.isEmpty() ? List.of() : out.getFirst();
    }

    /** Safe variant that SUPPLIES a boolean. */
    static boolean safeCheck(String name, java.util.function.BooleanSupplier supplier) {
        // Stays false when the supplier throws, so a failing check reads as false.
        boolean[] out = {false};
        safe(name, () -> out[0] = supplier.getAsBoolean());
        return out[0];
    }

    // ---- once-per-tick work ----

    private static void onTick(Minecraft mc) {
        // Returns before counting, so all cadences pause while no world is loaded.
        if (mc.level == null || mc.player == null) {
            return;
        }
        ticks++;
        // Runs outside the Rift check.
        safe("shy crux", ShyCruxWarnings::onTick);
        if (!RiftApi.inRift()) {
            // Cleared on leaving the Rift so that the first area after re-entry is reported again,
            // even when it equals the area last seen.
            lastArea = "";
            return;
        }
        // Tell Sun Gecko about a scoreboard area change.
        String area = RiftApi.scoreboardArea();
        if (!area.equals(lastArea)) {
            lastArea = area;
            safe("sun gecko area", () -> SunGeckoHelper.onScoreboardAreaChange(area));
        }
        // Pass the Mountain Top sidebar to Sun Gecko when it changes.
        if (ticks % 5 == 0 && RiftApi.inMountainTop()) {
            // The sidebar is read on every fifth tick only, so a change can reach Sun Gecko up to
            // four ticks late.
            List<String> sidebar = BitsApi.readSidebar(mc);
            if (!sidebar.equals(lastSidebar)) {
                lastSidebar = sidebar;
                safe("sun gecko sidebar", () -> SunGeckoHelper.onScoreboardUpdate(sidebar));
            }
        }
        safe("snakes", LivingCaveSnakeFeatures::onTick);
        // Area and sidebar changes are delivered before this call in the same tick.
        safe("sun gecko", SunGeckoHelper::onTick);
        // The flowerpot runs every two ticks.
        if (ticks % 2 == 0) {
            safe("flower pot", EnigmaRoseFlowerpot::onTick);
        }
        // At the client's 20 ticks per second this block runs once a second. Each feature has its
        // own safe call, so one that throws does not skip the rest.
        if (ticks % 20 == 0) {
            safe("defense blocks", LivingCaveDefenseBlocks::onSecondPassed);
            safe("suit progress", LivingMetalSuitProgress::onSecondPassed);
            safe("timite", TimiteHelper::onSecondPassed);
            safe("larva", RiftLarva::onSecondPassed);
            safe("odonata", RiftOdonata::onSecondPassed);
            safe("ubik", UbikReminder::onSecondPassed);
        }
    }

    /** Resets Timite state and the cached sidebar on a world change. */
    private static void onWorldChange() {
        TimiteHelper.onWorldChange();
        // lastSidebar is cleared only here, not on leaving the Mountain Top. An unchanged sidebar
        // seen again in the same world is therefore not passed on a second time.
        lastSidebar = List.of();
    }

    /** Routes a chat message to the chat-driven sub-features. */
    private static void onChat(Component message) {
        if (!RiftApi.inRift()) {
            return;
        }
        String raw = MiscText.chatMessage(message);
        // SunGeckoHelper gets the text as returned by chatMessage, and UbikReminder gets the same
        // text with colour removed.
        SunGeckoHelper.onChat(raw);
        UbikReminder.onChat(MiscText.removeColor(raw));
    }

    /** Routes an overlay (action-bar) message to the Sun Gecko helper. */
    private static void onActionBar(Component message) {
        if (!RiftApi.inRift()) {
            return;
        }
        SunGeckoHelper.onActionBar(MiscText.chatMessage(message));
    }

    /**
     * Routes a world block-state change to the block-change handlers. The
     * previous state falls back to the world's state, then to the new state,
     * when it is unknown. Listen-only — never cancels the block update.
     */
    static void onBlockChange(BlockPos pos, @Nullable BlockState old, BlockState now) {
        if (!RiftApi.inRift()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no known old state the world is read. With no level either, before equals now, so
        // handlers see the position as unchanged.
        BlockState before = old != null ? old
                : mc.level != null ? mc.level.getBlockState(pos) : now;
        LivingCaveDefenseBlocks.onBlockChange(pos, blockName(before), blockName(now));
        LivingCaveLivingMetalHelper.onBlockChange(pos, blockName(before), blockName(now));
        LivingCaveSnakeFeatures.onBlockChange(pos, before, now);
    }

    /** Reads the block from the world and runs the block-click handlers. */
    static void onBlockClick(BlockPos pos, boolean useItem) {
        if (!RiftApi.inRift()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The state is read from the client world at click time rather than taken from the event.
        BlockState state = mc.level.getBlockState(pos);
        LivingCaveLivingMetalHelper.onBlockClick(pos, state, useItem);
        LivingCaveSnakeFeatures.onBlockClick(pos, useItem);
        TimiteHelper.onBlockClick(pos, state, useItem);
    }

    /**
     * Particle filter for the Living Cave defence-block and Living Metal
     * helpers. Returns {@code true} to cancel a matching particle packet.
     */
    public static boolean shouldHideParticle(ClientboundLevelParticlesPacket packet) {
        if (!RiftApi.inRift()) {
            return false;
        }
        boolean[] hide = {false};
        safe("particles", () -> {
            Vec3 pos = new Vec3(packet.getX(), packet.getY(), packet.getZ());
            // Both helpers are evaluated before the OR so each one sees every particle. Folding
            // the calls into one short-circuiting expression would stop the metal helper from
            // seeing particles the defence helper already claimed.
            boolean defense = LivingCaveDefenseBlocks.onParticle(
                    packet.getParticle().getType(), pos);
            boolean metal = LivingCaveLivingMetalHelper.onParticle(pos);
            hide[0] = defense || metal;
        });
        // If either helper throws, hide keeps its false value and the particle is shown.
        return hide[0];
    }

    /** Routes a title to the Living Metal helper. */
    public static void onTitle(Component title) {
        if (!RiftApi.inRift()) {
            return;
        }
        safe("title", () -> LivingCaveLivingMetalHelper.onTitleReceived(
                MiscText.formatted(title, false, false)));
    }

    private static void render(WorldRender render) {
        if (!RiftApi.inRift() || Minecraft.getInstance().player == null) {
            return;
        }
        safe("defense blocks render", () -> LivingCaveDefenseBlocks.onRenderWorld(render));
        safe("living metal render", () -> LivingCaveLivingMetalHelper.onRenderWorld(render));
        safe("snakes render", () -> LivingCaveSnakeFeatures.onRenderWorld(render));
        safe("flower pot render", () -> EnigmaRoseFlowerpot.onRenderWorld(render));
        safe("timite render", () -> TimiteHelper.onRenderWorld(render));
    }

    // ---- shared world helpers ----

    /** A path-only block id ({@code minecraft:black_wool} -> {@code black_wool}). */
    static String blockName(BlockState state) {
        // Only the path is kept, so blocks from different namespaces with the same path compare
        // equal.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }

    /** A block position as a render vector (the block's minimum corner). */
    static Vec3 vec(BlockPos pos) {
        // Add 0.5 on each axis for the block centre.
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    /** The player's position as a render vector; {@link Vec3#ZERO} with no player. */
    static Vec3 playerLocation() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player the result is the world origin, so distanceToPlayer then measures the
        // distance to the origin.
        return player != null ? player.position() : Vec3.ZERO;
    }

    /** Distance from {@code loc} to the player. */
    static double distanceToPlayer(Vec3 loc) {
        return loc.distanceTo(playerLocation());
    }

    /**
     * Linearly animates a position from {@code oldLoc} to {@code newLoc} over
     * {@code timeMs} milliseconds starting at {@code life}. A sentinel start
     * time returns {@code oldLoc} unchanged.
     */
    static Vec3 interpolateOverTime(long life, long timeMs, Vec3 oldLoc, Vec3 newLoc) {
        // Only this exact start value skips the animation; any other value, including 0, is
        // treated as a timestamp.
        if (life == -2305843009213693952L) {
            return oldLoc;
        }
        long dt = System.currentTimeMillis() - life;
        if (dt < timeMs) {
            // Example: with life 250 ms ago, timeMs 1000, oldLoc (0,0,0) and newLoc (4,0,0), pct
            // is 0.25 and the result is (1,0,0). A start time in the future makes dt negative and
            // places the result behind oldLoc.
            double pct = dt / (double) timeMs;
            return oldLoc.add(newLoc.subtract(oldLoc).scale(pct));
        }
        // Once timeMs has elapsed, the target is returned exactly.
        return newLoc;
    }

    /** The internal item id of the currently-held main-hand item, or {@code null}. */
    static @Nullable String itemInHandId() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : MiscItems.internalName(player.getMainHandItem());
    }

    /** The internal item ids of the nine hotbar slots (empty slots skipped). */
    static List<String> hotbarIds() {
        LocalPlayer player = Minecraft.getInstance().player;
        List<String> ids = new ArrayList<>();
        if (player == null) {
            return ids;
        }
        // Slots 0 to 8 are the hotbar. Because empty slots are skipped, list indices do not map to
        // slot numbers.
        for (int slot = 0; slot < 9; slot++) {
            String id = MiscItems.internalName(player.getInventory().getItem(slot));
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Whether an item with the given internal id is anywhere in the player's inventory. */
    static boolean isItemInInventory(String internalName) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        // Armour and offhand slots are not in getNonEquipmentItems, so items worn or held in the
        // offhand are not found.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (internalName.equals(MiscItems.internalName(stack))) {
                return true;
            }
        }
        return false;
    }

    // ---- shared render helpers, routed through WorldRender ----

    /** Draws a filled waypoint at {@code loc} through {@link ShRender}. */
    static void drawWaypointFilled(WorldRender render, Vec3 loc, int argb, boolean depth, boolean beacon) {
        ShRender.drawWaypointFilled(render, loc, argb, depth, beacon);
    }

    /**
     * Fills a block cube tinted {@code argb}. An {@code alpha} of -1 fades with
     * the squared camera distance, clamped between 0.2 and 1.
     */
    static void drawColor(WorldRender render, Vec3 loc, int argb, float alpha, boolean depth) {
        float a = alpha;
        if (a == -1f) {
            // Example: a squared distance of 100 gives 0.1 + 0.5 = 0.6. Up to 20 the value is
            // clamped to 0.2, and from 180 on it is 1. Only exactly -1 triggers this; any other
            // alpha passes through unchanged.
            a = (float) Math.clamp(0.1f + 0.005f
                    * WorldRender.camera().position().distanceToSqr(loc), 0.2f, 1f);
        }
        render.submitFilledBox(new AABB(loc.x, loc.y, loc.z,
                loc.x + 1, loc.y + 1, loc.z + 1), WorldRender.rgb(argb), a, depth);
    }

    /** Draws the 12 wireframe edges of a block at thickness {@code width}. */
    static void drawEdges(WorldRender render, Vec3 loc, int argb, int width, boolean depth) {
        // depth is passed negated here and in draw3DLine, but drawColor passes it to
        // submitFilledBox unchanged.
        render.submitOutlinedBox(new AABB(loc.x, loc.y, loc.z,
                loc.x + 1, loc.y + 1, loc.z + 1), WorldRender.rgb(argb),
                ShRender.alpha(argb), width, !depth);
    }

    /** One line between two absolute points. */
    static void draw3DLine(WorldRender render, Vec3 p1, Vec3 p2, int argb,
                           int width, boolean depth) {
        render.submitLinesFromPoints(new Vec3[]{p1, p2}, WorldRender.rgb(argb),
                ShRender.alpha(argb), width, !depth);
    }

    // ---- time helpers ----

    static final Pattern TIME_AMOUNT = Pattern.compile(
            "(?:(?<y>\\d+) ?y(?:\\w* ?)?)?"
                    + "(?:(?<d>\\d+) ?d(?:\\w* ?)?)?"
                    + "(?:(?<h>\\d+) ?h(?:\\w* ?)?)?"
                    + "(?:(?<m>\\d+) ?m(?:\\w* ?)?)?"
                    + "(?:(?<s>\\d+) ?s(?:\\w* ?)?)?");
    private static final Pattern DURATION_FIX =
            Pattern.compile("(\\d+)([yMWwdhms])(?!\\s)");

    /**
     * Parses a duration string (e.g. {@code "2d 4h 1m 30s"} or {@code "3:05:00"})
     * into milliseconds. Returns {@code -1} when the string matches neither the
     * unit form nor the colon-clock form.
     */
    static long getDuration(String input) {
        // Adds a space after each number-and-unit pair that is not already followed by whitespace,
        // so "2d4h" becomes "2d 4h".
        String string = DURATION_FIX.matcher(input).replaceAll("$1$2 ").trim();
        Matcher match = TIME_AMOUNT.matcher(string.toLowerCase(Locale.ROOT).trim());
        // Every unit group is optional, so blank input matches with all groups absent and returns
        // 0, not -1. A word may follow a unit, as in "2 days". A number beyond long range throws
        // NumberFormatException from group, which is outside the try.
        if (match.matches()) {
            long i = 0;
            // Example: "2d 4h 1m 30s" is 172800000 + 14400000 + 60000 + 30000 = 187290000 ms. A
            // year counts as 365 days.
            i += 365L * (group(match, "y")) * (24L * 60L * 60L * 1000L);
            i += group(match, "d") * (24L * 60L * 60L * 1000L);
            i += group(match, "h") * (60L * 60L * 1000L);
            i += group(match, "m") * (60L * 1000L);
            i += group(match, "s") * (1000L);
            return i;
        }
        // In the colon form one part is seconds, two are minutes:seconds and three are
        // hours:minutes:seconds. Example: "3:05:00" is 10800000 + 300000 = 11100000 ms, and a bare
        // "90" is 90000 ms.
        String[] parts = string.split(":");
        try {
            return switch (parts.length) {
                case 1 -> Integer.parseInt(parts[0]) * 1000L;
                case 2 -> (Integer.parseInt(parts[0]) * (60L * 1000L))
                        + (Integer.parseInt(parts[1]) * 1000L);
                case 3 -> (Integer.parseInt(parts[0]) * (60L * 60L * 1000L))
                        + (Integer.parseInt(parts[1]) * (60L * 1000L))
                        + (Integer.parseInt(parts[2]) * 1000L);
                default -> -1;
            };
        } catch (NumberFormatException e) {
            // Any part that is not an int, including one with stray unit letters, gives -1.
            return -1;
        }
    }

    private static long group(Matcher match, String name) {
        String value = match.group(name);
        // An absent unit counts as 0.
        return value == null ? 0L : Long.parseLong(value);
    }

    /** Renders world text at {@code loc} through {@link CombatUtils}. */
    static void drawDynamicText(WorldRender render, Vec3 loc, String text,
                                double minScale, boolean depth) {
        CombatUtils.drawDynamicText(render, loc, text, minScale, 0f, depth);
    }

    /** Test hook: clears the area/sidebar poll state. */
    static void resetAreaForTesting() {
        lastArea = "";
        lastSidebar = List.of();
    }
}
