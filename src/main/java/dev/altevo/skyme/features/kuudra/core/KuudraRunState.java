/*
 * Follows one Kuudra run from a client tick handler and a chat handler, both registered by init
 * and both run through KuudraUtil.safe. Each tick first compares the client level to the last one
 * seen and resets everything when it changes. Every tenth tick, scan reads the tier from the
 * scoreboard and walks the rendered entities to find the boss cube, the build-progress stands, the
 * build numbers and the collected supplies. Chat sets the phase from Elle's exact lines and
 * records FRESH timestamps. All state is static and is read through the getters.
 */
package dev.altevo.skyme.features.kuudra.core;

import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;

import org.jspecify.annotations.Nullable;

/**
 * Tracks the per-run state of a Kuudra attempt (phase, tier, FRESH broadcasts, the build state and Kuudra's
 * entity). Everything resets on a ClientLevel change.
 */
public final class KuudraRunState {
    // Elle's chat lines that advance the phase.
    static final String START_MESSAGE = "[NPC] Elle: Okay adventurers, I will go and fish up Kuudra!";
    static final String SUPPLIES_DONE_MESSAGE = "[NPC] Elle: OMG! Great work collecting my supplies!";
    static final String BALLISTA_MESSAGE =
        "[NPC] Elle: Phew! The Ballista is finally ready! It should be strong enough to tank Kuudra's blows now!";
    static final String KILLED_MESSAGE = "[NPC] Elle: POW! SURELY THAT'S IT! I don't think he has any more in him!";
    private static final Pattern OWN_FRESH = Pattern
        .compile("^Your Fresh Tools Perk bonus doubles your building speed for the next 10 seconds!$");
    private static final Pattern BUILD = Pattern.compile("Building Progress (\\d+)% \\((\\d+) Players Helping\\)");
    private static final Pattern PARTY_FRESH = Pattern.compile("^Party > (\\[[^]]*?])? ?(\\w{1,16}): FRESH$");
    private static final Pattern TIER = Pattern.compile("Kuudra's Hollow \\(T(\\d)\\)$");
    // Name of the build-pile progress stands.
    private static final Pattern PROGRESS = Pattern.compile("PROGRESS: (\\d+)%");
    private static final String SUPPLIES_RECEIVED = "✓ SUPPLIES RECEIVED ✓";
    private static final int SCAN_INTERVAL = 10;

    /** How long a FRESH broadcast keeps its player visible (ms). */
    public static final long FRESH_MILLIS = 10_000L;

    /**
     * The clock is replaceable so FRESH expiry can be driven by a supplied time source.
     */
    static LongSupplier clock = System::currentTimeMillis;
    /**
     * Keyed by player name; a second FRESH from the same player replaces the timestamp but keeps
     * the entry's original position in the map.
     */
    private static final Map<String, Long> freshers = new LinkedHashMap<>();
    private static List<ArmorStand> buildingPiles = List.of();
    private static @Nullable MagmaCube kuudraEntity;
    /**
     * phase goes from 0 to 4 as the start, supplies-done, ballista and kill messages arrive;
     * tierOverride is -1 when no override is set.
     */
    private static int ticks, tierOverride = -1, phase, playersBuilding, buildPercent, tier;
    private static @Nullable ClientLevel lastLevel;

    private KuudraRunState() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(
            client -> KuudraUtil.safe("kuudra run state", () -> tick(client))
        );
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay) {
                KuudraUtil.safe("kuudra run state chat", () -> onChat(ChatFormatting.stripFormatting(message.getString())));
            }
            return true;
        });
    }

    private static void tick(Minecraft client) {
        // The reset runs before the tick counter check, so run state from one world can never
        // carry into the next scan.
        if (client.level != lastLevel) {lastLevel = client.level; reset();}
        // Only every tenth tick reaches scan; ticks 10, 20 and 30 do, while 1 through 9 return
        // early.
        if (++ticks % SCAN_INTERVAL != 0) return;
        scan(client);
    }

    /** Periodic world scan: Kuudra entity, build-progress piles and received supplies. */
    static void scan(final Minecraft client) {
        if (!KuudraUtil.isInKuudra() || client.level == null) return;
        readTier();
        List<ArmorStand> piles = new ArrayList<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            switch (entity) {
                // Only a magma cube of size 30 with base max health 100000 is kept, and the last
                // such cube in iteration order wins.
                case MagmaCube kuudra when kuudra.getSize() == 30
                    && kuudra.getAttributeBaseValue(Attributes.MAX_HEALTH) == 100_000 -> kuudraEntity = kuudra;
                case ArmorStand stand -> {
                    String name = stand.getName().getString();
                    // matches needs the whole name to be the progress text, whereas BUILD below
                    // can match anywhere in the name with find.
                    if (PROGRESS.matcher(name).matches()) piles.add(stand);
                    if (phase == 2) {
                        Matcher matcher = BUILD.matcher(name);
                        // "Building Progress 45% (3 Players Helping)" sets buildPercent to 45 and
                        // playersBuilding to 3.
                        if (matcher.find()) { playersBuilding = parseInt(matcher.group(2)); buildPercent = parseInt(matcher.group(1)); }
                    }
                    // The stand's coordinates are truncated toward zero before lookup, so an X of
                    // -98.7 becomes -98.
                    if (phase == 1 && name.equals(SUPPLIES_RECEIVED)) markReceived((int) stand.getX(), (int) stand.getZ());
                }
                default -> {}
            }
        }
        // The list is rebuilt and replaced on each scan, and the copy given to callers cannot be
        // modified.
        buildingPiles = List.copyOf(piles);
    }

    static void markReceived(final int x, final int z) {
        // Each of the six exact block coordinate pairs switches off one supply; any other pair
        // changes nothing.
        if (x == -98 && z == -112) KuudraSupply.Shop.setActive(false);
        else if (x == -98 && z == -99) KuudraSupply.Equals.setActive(false);
        else if (x == -110 && z == -106) KuudraSupply.xCannon.setActive(false);
        else if (x == -106 && z == -112) KuudraSupply.X.setActive(false);
        else if (x == -94 && z == -106) KuudraSupply.Triangle.setActive(false);
        else if (x == -106 && z == -99) KuudraSupply.Slash.setActive(false);
    }

    private static void readTier() {
        Iterable<String> lines = SkyblockState.scoreboard();
        for (String line : lines) {
            Matcher matcher = TIER.matcher(line.trim());
            // The first scoreboard line that ends in a match sets the tier, for example "Kuudra's
            // Hollow (T5)" gives 5; when no line matches, the previous tier stays.
            if (matcher.find()) {tier = Integer.parseInt(matcher.group(1)); return;}
        }
    }

    static void onChat(final @Nullable String message) {
        if (message == null || !KuudraUtil.isInKuudra()) return;
        // The comparison is exact string equality against the formatting-stripped text, so any
        // other chat line leaves the phase as it is.
        switch (message) {
            case START_MESSAGE -> phase = 1;
            case SUPPLIES_DONE_MESSAGE -> phase = 2;
            case BALLISTA_MESSAGE -> phase = 3;
            case KILLED_MESSAGE -> phase = 4;
            default -> {}
        }
        Matcher partyFresh = PARTY_FRESH.matcher(message);
        // For "Party > [MVP+] Steve: FRESH", group 2 captures "Steve" and the rank bracket is
        // optional.
        if (partyFresh.find()) freshers.put(partyFresh.group(2), clock.getAsLong());
        if (OWN_FRESH.matcher(message).find()) {
            Minecraft client = Minecraft.getInstance();
            // "self" is used as the key when no local player exists at the time of the message.
            freshers.put(client.player != null ? client.player.getName().getString() : "self", clock.getAsLong());
        }
    }

    /**
     * Digit strings too large for an int give 0 instead of throwing out of the scan.
     */
    private static int parseInt(final String value) {try {return Integer.parseInt(value);} catch (final NumberFormatException e) {return 0;}}

    /** Clears supplies and run state; called on every ClientLevel change. */
    static void reset() {
        for (KuudraSupply supply : KuudraSupply.values()) supply.setActive(true);
        // Every supply becomes active again and tier and phase return to 0; tierOverride is left
        // alone.
        playersBuilding = 0; buildPercent = 0; buildingPiles = List.of(); kuudraEntity = null; freshers.clear(); tier = 0; phase = 0;
    }

    public static int phase() {return phase;}
    /**
     * An override of zero or more takes the place of the scoreboard tier.
     */
    public static int tier() {return tierOverride >= 0 ? tierOverride : tier;}
    /**
     * A cube that has been removed reads as null, even while the field still holds it.
     */
    public static @Nullable MagmaCube kuudraEntity() {return kuudraEntity != null && !kuudraEntity.isRemoved() ? kuudraEntity : null;}
    public static List<ArmorStand> buildingPiles() {return buildingPiles;}
    public static int playersBuilding() {return playersBuilding;}
    public static int buildPercent() {return buildPercent;}

    /** Current time from the run clock (ms). */
    public static long now() {return clock.getAsLong();}

    /** Which players broadcast FRESH recently, with the time each was last seen. */
    public static Map<String, Long> activeFreshers() {
        Map<String, Long> active = new LinkedHashMap<>();
        long now = clock.getAsLong();
        // Expired entries are filtered out of the returned copy but stay in freshers until reset;
        // with a timestamp of 1000, the player is listed at 10999 and not at 11000.
        freshers.forEach((player, at) -> {if (now - at < FRESH_MILLIS) active.put(player, at);});
        return active;
    }

    /** Test seams only: injectable clock, tier override, reset and simulated chat, scans and received supplies. */
    public static void resetForTesting(final LongSupplier supplier) { clock = supplier; tierOverride = -1; reset(); }
    public static void setTierForTesting(final int value) { tierOverride = value; }
    public static void chatForTesting(final String message) { onChat(message); }
    public static void scanForTesting() { scan(Minecraft.getInstance()); }
    public static void markReceivedForTesting(final int x, final int z) { markReceived(x, z); }
}
