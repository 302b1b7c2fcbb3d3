/*
 * Keeps the per-profile bits values current from three sources. Once a second on SkyBlock, the
 * sidebar is read for the bits counter, and a rise becomes a gain taken off the available pool.
 * Chat is watched for eating a cookie, which extends the expiry. Every fully opened inventory has
 * its item lore scanned for bits available, cookie duration and fame rank. All writes go through
 * storage(), so nothing is recorded while no profile is loaded, and each change calls markDirty.
 */
package dev.altevo.skyme.features.misc.bits;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Tracks the player's bits (sidebar "Bits: 12,345"), the bits still to be earned from the Booster
 * Cookie ("Bits Available: 4,200" in the tab list or cookie lore), the cookie expiry and the fame
 * rank. Values are kept per profile in {@link MiscProfileStorage}.
 */
public final class BitsApi {
    private static final Pattern SIDEBAR_BITS = Pattern.compile("^Bits: (?<amount>[\\d,.]+).*$");
    private static final Pattern BITS_AVAILABLE = Pattern.compile("^\\s*Bits Available: (?<amount>[\\d,.]+).*$");
    private static final Pattern COOKIE_DURATION = Pattern.compile("^\\s*Duration: (?<time>.+)$");
    private static final Pattern FAME_RANK = Pattern.compile("^\\s*Your rank: (?<rank>.+)$");
    private static final Pattern FAME_RANK_ALT = Pattern.compile("^Fame Rank: (?<rank>.+)$");
    private static final Pattern COOKIE_EATEN = Pattern.compile("^You consumed a Booster Cookie!.*");
    /**
     * Four days in milliseconds, 345,600,000, added to the expiry for each cookie eaten.
     */
    private static final long COOKIE_MILLIS = 4L * 24 * 60 * 60 * 1000;

    /**
     * Client tick counter; only every 20th tick reads the sidebar.
     */
    private static int ticks = 0;

    private BitsApi() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (++ticks % 20 != 0 || !SkyblockState.isOnSkyblock()) return;
            try {
                onSidebar(readSidebar(client));
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Bits sidebar read failed", exception);
            }
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return;
            String plain = MiscText.removeColor(message.getString());
            var storage = storage();
            if (storage != null && COOKIE_EATEN.matcher(plain).matches()) {
                long now = System.currentTimeMillis();
                // Eating a cookie while one is still running adds four days to the current expiry.
                // Eating one after the expiry, or with none recorded, counts from now.
                long base = storage.boosterCookieExpiryTime != null && storage.boosterCookieExpiryTime > now
                        ? storage.boosterCookieExpiryTime : now;
                storage.boosterCookieExpiryTime = base + COOKIE_MILLIS;
                MiscProfileStorage.markDirty();
            }
        });
        MiscInventory.onFullyOpened(inventory -> {
            for (ItemStack stack : inventory.items().values()) {
                onItemLore(MiscItems.cleanLore(stack));
            }
        });
    }

    /** The sidebar lines with their colour codes, top to bottom (shared reader; callers strip what they need). */
    public static List<String> readSidebar(Minecraft minecraft) {
        // With no world loaded there is no scoreboard, so an empty list is returned instead of
        // null.
        if (minecraft.level == null) return List.of();
        List<String> lines = SbaDungeonManager.formattedScoreboardLines(minecraft.level.getScoreboard());
        return lines == null ? List.of() : lines;
    }

    /** Current bits, or -1 when not yet seen on this profile. */
    public static int bits() {
        var storage = storage();
        return storage == null ? -1 : storage.bits;
    }

    /** Bits still claimable from the Booster Cookie, or -1 when unknown. */
    public static int bitsAvailable() {
        var storage = storage();
        return storage == null ? -1 : storage.bitsAvailable;
    }

    /**
     * Null when no profile is loaded; every reader and writer in this class returns early in that
     * case.
     */
    static MiscProfileStorage.BitsStorage storage() {
        var profile = MiscProfileStorage.profileSpecific();
        return profile == null ? null : profile.bits;
    }

    /**
     * Only the first line matching "Bits: …" is used; the method returns right after handling it,
     * whether or not the value changed.
     */
    static void onSidebar(List<String> lines) {
        var storage = storage();
        if (storage == null) return;
        for (String line : lines) {
            Matcher matcher = SIDEBAR_BITS.matcher(MiscText.removeColor(line).trim());
            if (!matcher.matches()) continue;
            int amount = MiscText.formatInt(matcher.group("amount"));
            int previous = storage.bits;
            // An unchanged value neither marks the storage dirty nor reports a gain.
            if (amount == previous) return;
            storage.bits = amount;
            MiscProfileStorage.markDirty();
            // The first reading on a profile (previous -1) is no gain.
            if (previous >= 0 && amount > previous) {
                onGain(amount - previous, storage);
            }
            return;
        }
    }

    /**
     * For example, bits going from 1,000 to 1,500 give 500 gained. With 300 still available, the
     * pool becomes max(0, 300 − 500) = 0. With the default threshold of 400, the 500 gain is
     * messaged.
     */
    private static void onGain(int gained, MiscProfileStorage.BitsStorage storage) {
        // Earned bits come out of the available pool.
        if (storage.bitsAvailable > 0) {
            // The field is written directly here rather than through setBitsAvailable, and it is
            // not marked dirty again beyond the caller's markDirty.
            storage.bitsAvailable = Math.max(0, storage.bitsAvailable - gained);
        }
        BitsConfig config = SkyMeConfigManager.get().misc.bits;
        if (config.bitsGainChatMessage && gained >= config.messageThreshold) {
            SkyMe.message(Component.literal("§7You gained §b" + MiscText.addSeparators(gained) + " §7bits."));
        }
    }

    /** Reads bits available, cookie duration and fame rank from item lore. */
    static void onItemLore(List<String> lore) {
        var storage = storage();
        if (storage == null) return;
        for (String line : lore) {
            // Each lore line is tried against the patterns in order: bits available, then
            // duration, then fame rank. A line that matches one pattern is not tried against the
            // later ones.
            Matcher available = BITS_AVAILABLE.matcher(line);
            if (available.matches()) {
                setBitsAvailable(MiscText.formatInt(available.group("amount")));
                continue;
            }
            Matcher duration = COOKIE_DURATION.matcher(line);
            if (duration.matches()) {
                long millis = parseDuration(duration.group("time"));
                // A duration with no readable parts parses to 0 and leaves the stored expiry as it
                // was.
                if (millis > 0) {
                    storage.boosterCookieExpiryTime = System.currentTimeMillis() + millis;
                    MiscProfileStorage.markDirty();
                }
                continue;
            }
            Matcher rank = FAME_RANK.matcher(line);
            // The rank is taken from the "Your rank:" form first; if that does not match, the
            // "Fame Rank:" form is tried.
            if (!rank.matches()) rank = FAME_RANK_ALT.matcher(line);
            if (rank.matches()) {
                MiscProfileStorage.setFameRank(rank.group("rank").trim());
            }
        }
    }

    /**
     * Any change is stored. The no-bits warning fires only when a nonzero value, including -1,
     * turns into exactly 0, so repeated readings of 0 warn once.
     */
    static void setBitsAvailable(int amount) {
        var storage = storage();
        if (storage == null || storage.bitsAvailable == amount) return;
        int previous = storage.bitsAvailable;
        storage.bitsAvailable = amount;
        MiscProfileStorage.markDirty();
        if (previous != 0 && amount == 0) NoBitsWarning.onBitsRanOut();
    }

    /** "3d 4h 12m 5s" → millis; 0 when nothing is readable. */
    static long parseDuration(String text) {
        long total = 0;
        // Input is lowercased, so "3D" reads as days. Each number is paired with the first letter
        // of its unit, and \s* lets "5 hours" count as 5h. Text that fits no pair is ignored.
        Matcher matcher = Pattern.compile("(\\d+)\\s*([ydhms])").matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            // For example, "3d 4h" gives 3 × 86,400,000 + 4 × 3,600,000 = 273,600,000. A year
            // counts as 365 days.
            total += switch (matcher.group(2)) {
                case "y" -> value * 365L * 86_400_000L;
                case "d" -> value * 86_400_000L;
                case "h" -> value * 3_600_000L;
                case "m" -> value * 60_000L;
                default -> value * 1_000L;
            };
        }
        return total;
    }
}
