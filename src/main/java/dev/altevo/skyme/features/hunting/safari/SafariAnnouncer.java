/*
 * Announces Safari progress into party chat: the first catch of each biome's boss, each completed
 * biome with the biomes still left, a used Master Ball and running out of capsules. Announcements
 * go into a FIFO queue of timestamped entries. The client tick runs SafariRun, then checkBalls,
 * then tick. tick sends at most one entry per MIN_GAP_MS, drops entries older than 3 seconds, and
 * rechecks the Safari location, the party and the config toggle before sending. Catches count from
 * SafariShardChecklist plus sparkling catches parsed from chat. onRunStart clears all per-run
 * state.
 */
package dev.altevo.skyme.features.hunting.safari;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.HuntingConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.party.PartyApi;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Announces Safari Mode milestones into party chat.
 */
public final class SafariAnnouncer {
    /**
     * Selects which config toggle enabled(Kind) rechecks when the entry is finally sent.
     */
    enum Kind {BOSS, BIOME, BALLS}

    /**
     * Loot Share line naming the player who caught (or was assisted on) a critter.
     */
    static final Pattern LOOT_SHARE_FROM = Pattern.compile("LOOT SHARE!? You received .+ (?:from (?:\\[[^\\]]+\\] )?(?<from>\\w{1,16}) (?:catching|finding) .+|for assisting (?:\\[[^\\]]+\\] )?(?<assisted>\\w{1,16}))!");

    /**
     * createdAt is compared with the tick time so that stale entries are dropped instead of sent.
     */
    private record Queued(Kind kind, String text, long createdAt) {
    }

    /**
     * Used as a FIFO: add appends to the tail and poll takes the oldest entry.
     */
    private static final Deque<Queued> QUEUE = new ArrayDeque<>();
    /**
     * Set.add returning false blocks a repeat boss or biome announcement until onRunStart clears
     * these sets.
     */
    private static final Set<SafariShard> ANNOUNCED_BOSSES = EnumSet.noneOf(SafariShard.class);
    private static final Set<SafariBiome> ANNOUNCED_BIOMES = EnumSet.noneOf(SafariBiome.class);
    /**
     * Shards caught as sparkling critters; isCaught treats them as caught alongside the checklist.
     */
    private static final Set<SafariShard> SPARKLING_CAUGHT = EnumSet.noneOf(SafariShard.class);

    /**
     * Capture line for a sparkling critter.
     */
    static final Pattern SPARKLING_CAPTURE =
            Pattern.compile("CAPTURE! You caught an? SPARKLING (?<critter>.+?) and received .+ Shard!");

    /**
     * Loot Share line for a sparkling critter caught by another player.
     */
    static final Pattern SPARKLING_LOOT_SHARE =
            Pattern.compile("LOOT SHARE!? You received .+ from (?:\\[[^\\]]+\\] )?\\w{1,16} catching an? SPARKLING (?<critter>.+?)!");

    // Ball warnings are only queued once the state has held for BALLS_CONFIRM_MS.
    static final long MIN_GAP_MS = 1100;
    /**
     * Example: capsules reach zero at t=10000, and the warning is queued by the first checkBalls
     * call at or after t=15000 if the count is still zero. A refill in between restarts the wait.
     */
    static final long BALLS_CONFIRM_MS = 5000;
    static final String OUT_OF_BALLS = "I'm out of balls!";
    static final String USED_MASTER_BALL = "Used my Master Ball (Masterful Critter Capsule)!";

    /**
     * Receives the full command "pc <text>"; tests can replace it.
     */
    static Consumer<String> partyChatSink = Scheduler::sendCommand;
    /**
     * When non-null, this overrides PartyApi in inParty().
     */
    static @Nullable Boolean inPartyForTesting = null;

    private static long lastSentMillis = 0;
    /**
     * 0 means the condition has not been seen. Otherwise the field holds the time it was first
     * seen.
     */
    private static long outOfBallsSince = 0;
    /**
     * Each done flag makes its warning fire at most once per run, because only onRunStart clears
     * it.
     */
    private static boolean outOfBallsDone = false;
    private static long masterBallGoneSince = 0;
    private static boolean masterBallDone = false;

    private SafariAnnouncer() {
    }

    static HuntingConfig.Safari config() {
        return SkyMeConfigManager.get().hunting.safari;
    }

    static void init() {
        SafariRun.init();
        // SafariRun is updated first so checkBalls sees this tick's capsule state, and tick can
        // then send what checkBalls just queued.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            long now = System.currentTimeMillis();
            SafariRun.tick(now);
            checkBalls(now);
            tick(now);
        });
    }

    /**
     * The switch expression has no default, so a new SafariBiome constant will not compile until
     * it is mapped here.
     */
    static SafariShard boss(SafariBiome biome) {
        return switch (biome) {
            case CAVERN -> SafariShard.GEMZIE;
            case FOREST -> SafariShard.MACAW;
            case HAUNTED -> SafariShard.DOOMSPIRAL;
            case ICY -> SafariShard.WUMPA;
        };
    }

    // Queues the boss and biome announcements for a critter's first catch. `catcher` is
    // the capture's chat line, or null when no line is known.
    static void onFirstCatch(SafariShard shard, @Nullable String catcher) {
        if (!MiningUtil.isInSafari() || !inParty()) return;
        // Set.add comes last in the condition, so a shard is only marked as announced when it is a
        // boss and boss announcements are on.
        if (shard == boss(shard.biome) && config().announceBosses && ANNOUNCED_BOSSES.add(shard)) {
            QUEUE.add(new Queued(Kind.BOSS, bossMessage(shard, catcher), queueTime()));
        }
        if (isBiomeDone(shard.biome) && config().announceBiomes && ANNOUNCED_BIOMES.add(shard.biome)) {
            // Lists every biome not yet done, in enum order, for the message's remaining part.
            List<SafariBiome> left = new ArrayList<>();
            for (SafariBiome biome : SafariBiome.values()) {
                if (!isBiomeDone(biome)) left.add(biome);
            }
            QUEUE.add(new Queued(Kind.BIOME, biomeMessage(shard.biome, left), queueTime()));
        }
    }

    static boolean isCaught(SafariShard shard) {
        return SafariShardChecklist.isCaught(shard) || SPARKLING_CAUGHT.contains(shard);
    }

    static boolean isBiomeDone(SafariBiome biome) {
        for (SafariShard shard : biome.shards()) {
            if (!isCaught(shard)) return false;
        }
        return true;
    }

    // Sparkling catches are tracked from their capture or Loot Share chat lines.
    static void onChat(String message) {
        Matcher match = SPARKLING_CAPTURE.matcher(message);
        if (!match.matches()) {
            match = SPARKLING_LOOT_SHARE.matcher(message);
            if (!match.matches()) return;
        }
        // Unknown critter names and shards already caught are ignored, so a repeated sparkling
        // catch is not announced again.
        SafariShard shard = SafariShard.getByName(match.group("critter"));
        if (shard == null || isCaught(shard)) return;
        SPARKLING_CAUGHT.add(shard);
        // The chat line is passed as the catcher line: a CAPTURE line thanks the player themself,
        // and a Loot Share line credits the named player.
        onFirstCatch(shard, message);
    }

    static void tick(long now) {
        lastTickMillis = now;
        // Example: two entries queued at t are sent at t and at t+1100, if both are still under 3
        // seconds old.
        if (QUEUE.isEmpty() || now - lastSentMillis < MIN_GAP_MS) return;
        Queued queued = QUEUE.poll();
        // A message queued more than 3s ago is dropped rather than sent late.
        if (now - queued.createdAt() > 3000) return;
        // A message that fails these checks is discarded, not requeued, and does not reset the
        // send gap.
        if (!MiningUtil.isInSafari() || !inParty() || !enabled(queued.kind())) return;
        lastSentMillis = now;
        partyChatSink.accept("pc " + queued.text());
    }

    private static boolean enabled(Kind kind) {
        return switch (kind) {
            case BOSS -> config().announceBosses;
            case BIOME -> config().announceBiomes;
            case BALLS -> config().announceBalls;
        };
    }

    private static long lastTickMillis = 0;

    // Stamps queued messages with the newer of the wall clock and the last tick time.
    private static long queueTime() {
        // This keeps createdAt at or after the latest tick time.
        return Math.max(System.currentTimeMillis(), lastTickMillis);
    }

    static void checkBalls(long now) {
        // Outside a run, or before the starting items are read, both timers restart. The done
        // flags are kept.
        if (!SafariRun.active() || !SafariRun.startingItemsRead()) {
            outOfBallsSince = 0;
            masterBallGoneSince = 0;
            return;
        }
        SafariRun.Capsules capsules = SafariRun.capsules();

        // Needs a run that started with at least one masterful capsule and now has fewer, e.g.
        // started with 1 and now has 0.
        boolean masterGone = SafariRun.startingMasterful() > 0
                && capsules.masterful() < SafariRun.startingMasterful();
        if (!masterGone) {
            masterBallGoneSince = 0;
        } else if (masterBallGoneSince == 0) {
            masterBallGoneSince = now;
        } else if (!masterBallDone && now - masterBallGoneSince >= BALLS_CONFIRM_MS) {
            masterBallDone = true;
            queueBalls(USED_MASTER_BALL, now);
        }

        if (capsules.total() > 0) {
            outOfBallsSince = 0;
        } else if (outOfBallsSince == 0) {
            outOfBallsSince = now;
        } else if (!outOfBallsDone && now - outOfBallsSince >= BALLS_CONFIRM_MS) {
            outOfBallsDone = true;
            queueBalls(OUT_OF_BALLS, now);
        }
    }

    private static void queueBalls(String text, long now) {
        // Checked again at queue time. Because the done flag is already set, a warning skipped
        // here is not queued later in the run.
        if (!config().announceBalls || !MiningUtil.isInSafari() || !inParty()) return;
        QUEUE.add(new Queued(Kind.BALLS, text, now));
    }

    static String bossMessage(SafariShard shard, @Nullable String captureLine) {
        // Example: the display names give "<shard> (<biome> Biome) is done", followed by "!", " -
        // thanks to myself!" or " - thanks <name>!".
        String message = shard.displayName + " (" + shard.biome.displayName + " Biome) is done";
        String thanks = catcher(captureLine);
        if (thanks == null) return message + "!";
        return message + (thanks.isEmpty() ? " - thanks to myself!" : " - thanks " + thanks + "!");
    }

    // Returns "" when the line credits the player themself, the other player's name for a
    // Loot Share line, and null when there is no line or it doesn't match.
    static @Nullable String catcher(@Nullable String captureLine) {
        if (captureLine == null) return null;
        // Lines for the player's own captures are recognised only by these prefixes and need no
        // name.
        if (captureLine.startsWith("CAPTURE!") || captureLine.startsWith("You caught")) return "";
        Matcher match = LOOT_SHARE_FROM.matcher(captureLine);
        if (!match.matches()) return null;
        // Only one branch of the pattern can match, so the set group is used. The name is compared
        // case-insensitively with the local user, so a Loot Share naming the player themself also
        // yields "".
        String from = match.group("from") != null ? match.group("from") : match.group("assisted");
        return from.equalsIgnoreCase(Minecraft.getInstance().getUser().getName()) ? "" : from;
    }

    static String biomeMessage(SafariBiome completed, List<SafariBiome> left) {
        String message = completed.displayName + " biome is done, ";
        if (left.isEmpty()) return message + "it was the last one! Well done.";
        StringBuilder biomes = new StringBuilder();
        // Joins names as "A, B and C"; the verb is "is left" for one name and "are left" for more
        // than one.
        for (int i = 0; i < left.size(); i++) {
            if (i > 0) biomes.append(i == left.size() - 1 ? " and " : ", ");
            biomes.append(left.get(i).displayName);
        }
        return message + biomes + (left.size() == 1 ? " is left" : " are left");
    }

    /**
     * Only prints locally through SkyMe.message; nothing passes to partyChatSink.
     */
    public static void preview() {
        String[] previews = {
                bossMessage(SafariShard.WUMPA, "CAPTURE! You caught a Wumpa and gained 2x Wumpa Shard!"),
                bossMessage(SafariShard.MACAW, "LOOT SHARE! You received 2x Macaw Shard from Steve catching a Macaw!"),
                biomeMessage(SafariBiome.ICY, List.of(SafariBiome.CAVERN, SafariBiome.FOREST)),
                biomeMessage(SafariBiome.FOREST, List.of(SafariBiome.CAVERN)),
                biomeMessage(SafariBiome.HAUNTED, List.of()),
                USED_MASTER_BALL,
                OUT_OF_BALLS,
        };
        for (String preview : previews) {
            SkyMe.message(Component.literal("§7[Preview, not sent] §9Party > §f" + preview));
        }
    }

    static void reset() {
        onRunStart();
    }

    /**
     * Clears the per-run sets, the queue and the ball state; lastSentMillis and lastTickMillis
     * keep their values.
     */
    static void onRunStart() {
        ANNOUNCED_BOSSES.clear();
        ANNOUNCED_BIOMES.clear();
        SPARKLING_CAUGHT.clear();
        QUEUE.clear();
        outOfBallsSince = 0;
        outOfBallsDone = false;
        masterBallGoneSince = 0;
        masterBallDone = false;
    }

    private static boolean inParty() {
        return inPartyForTesting != null ? inPartyForTesting : PartyApi.isInParty();
    }

    /**
     * Returns a copy of the queued texts in send order.
     */
    static List<String> queuedForTesting() {
        List<String> texts = new ArrayList<>();
        for (Queued queued : QUEUE) {
            texts.add(queued.text());
        }
        return texts;
    }

    static void resetSendTimeForTesting() {
        lastSentMillis = 0;
    }
}
