/*
 * Tracks each Enchanted Clock boost as READY or CHARGING in per-profile storage and reminds the
 * player when a selected boost becomes ready. Two sources write through set(): the Enchanted Clock
 * menu, whose cooldown lore gives an exact end time, and the usage chat line, which assumes a
 * 24-hour cooldown. tick runs every 20 ticks and flips CHARGING boosts whose end time has passed
 * to READY. It sends one reminder per ready period, plus repeats once repeatReminder minutes have
 * passed since the last. LAST_REMINDER lives only in memory, so repeat timing starts over each
 * session.
 */
package dev.altevo.skyme.features.misc.events;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.effects.EffectsApi;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/**
 * Enchanted Clock reminder: each boost (minions, chocolate factory, pet training, ...) can be used
 * once per cooldown. Uses are read from chat and the Enchanted Clock menu, kept per profile in
 * {@link MiscEventsStorage}, and a reminder fires when a chosen boost is ready again (repeated
 * every few minutes when set).
 */
public final class EnchantedClockHelper {
    /** A boost's state. */
    public enum State { READY, CHARGING }

    private static final Pattern USED = Pattern.compile(
            "(?:ENCHANTED CLOCK! )?You (?:used|consumed) (?:an|the) Enchanted Clock (?:on|to boost) (?:your )?(?<boost>.+?)(?: by .+)?[!.]");
    /**
     * Captures digits, the units y, d, h, m and s, and spaces, which are then handed to
     * EffectsApi.parseDuration.
     */
    private static final Pattern COOLDOWN_LORE = Pattern.compile("(?:Cooldown|Available in): (?<time>[\\dydhms ]+)");
    private static final Pattern MENU = Pattern.compile("Enchanted Clock");
    /**
     * Twenty-four hours in ms (86,400,000), used when only the chat line is seen.
     */
    private static final long DEFAULT_COOLDOWN = 24 * 3_600_000L;

    /** When each boost was last reminded, for the repeat interval. */
    private static final Map<MiscEventsConfig.SimpleBoostType, Long> LAST_REMINDER = new EnumMap<>(MiscEventsConfig.SimpleBoostType.class);
    private static int ticks = 0;

    private EnchantedClockHelper() {}

    static void init() {
        MiscInventory.onFullyOpened(inventory -> {
            if (!MENU.matcher(inventory.title).matches()) return;
            for (var stack : inventory.items().values()) {
                var boost = boostByName(MiscItems.cleanName(stack));
                // Items whose name maps to no boost are skipped.
                if (boost == null) continue;
                long left = 0;
                for (String line : MiscItems.cleanLore(stack)) {
                    Matcher matcher = COOLDOWN_LORE.matcher(line);
                    // The last matching lore line wins. With none, left stays 0 and the boost is
                    // stored as READY with no end time.
                    if (matcher.find()) left = EffectsApi.parseDuration(matcher.group("time"));
                }
                set(boost, left > 0 ? State.CHARGING : State.READY, left > 0 ? System.currentTimeMillis() + left : null, true);
            }
        });
    }

    static void onChat(String message) {
        // Colour codes are removed before matching because the pattern expects plain text.
        Matcher matcher = USED.matcher(dev.altevo.skyme.features.misc.skyhannidata.MiscText.removeColor(message).trim());
        if (!matcher.matches()) return;
        var boost = boostByName(matcher.group("boost"));
        if (boost != null) set(boost, State.CHARGING, System.currentTimeMillis() + DEFAULT_COOLDOWN, false);
    }

    static void tick() {
        // Runs once every 20 client ticks.
        if (++ticks % 20 != 0) return;
        var config = MiscEvents.config().enchantedClock;
        var data = MiscEventsStorage.profileSpecific();
        if (!config.reminder || data == null) return;
        long now = System.currentTimeMillis();
        for (var entry : data.enchantedClockBoosts.entrySet()) {
            var boost = entry.getKey();
            var status = entry.getValue();
            if (!config.reminderBoosts.contains(boost)) continue;
            // A CHARGING boost with no end time stays charging until the menu or chat sets it
            // again.
            if (status.state == State.CHARGING && status.availableAt != null && status.availableAt <= now) {
                status.state = State.READY;
                status.warned = false;
                MiscEventsStorage.markDirty();
            }
            if (status.state != State.READY) continue;
            long last = LAST_REMINDER.getOrDefault(boost, 0L);
            // With repeatReminder at 30, a repeat fires once 1,800,000 ms have passed since the
            // last reminder, and 0 turns repeats off. A boost never reminded this session has last
            // = 0, so repeat is true for any positive interval.
            boolean repeat = config.repeatReminder > 0 && now - last >= config.repeatReminder * 60_000L;
            // Already warned and not due for a repeat: skip.
            if (status.warned && !repeat) continue;
            status.warned = true;
            LAST_REMINDER.put(boost, now);
            // Marked dirty because warned is part of the stored status.
            MiscEventsStorage.markDirty();
            remind(boost);
        }
    }

    private static void remind(MiscEventsConfig.SimpleBoostType boost) {
        TitleContainer.addTitle(new Title(Component.translatable("skyme.misc.events.enchantedClock.readyTitle", boost.toString())), 60);
        SkyMe.message(Component.translatable("skyme.misc.events.enchantedClock.ready", boost.toString()));
        MiscEvents.playPling();
    }

    /**
     * availableAt is null for READY boosts; exact is true when the status comes from the menu and
     * false when it comes from chat.
     */
    private static void set(MiscEventsConfig.SimpleBoostType boost, State state, Long availableAt, boolean exact) {
        var data = MiscEventsStorage.profileSpecific();
        if (data == null) return;
        var status = new MiscEventsStorage.ClockStatus(state, availableAt, exact);
        var previous = data.enchantedClockBoosts.get(boost);
        // A boost already reminded about stays reminded while it remains ready.
        status.warned = previous != null && previous.warned && state == State.READY;
        data.enchantedClockBoosts.put(boost, status);
        MiscEventsStorage.markDirty();
    }

    /** "Minions", "Chocolate Factory", "Pet Training" ... → boost, or null. */
    static MiscEventsConfig.SimpleBoostType boostByName(String name) {
        // "Chocolate Factory Boost" becomes CHOCOLATE_FACTORY: spaces turn into underscores and
        // every "_BOOST" is removed.
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace("_BOOST", "");
        for (var boost : MiscEventsConfig.SimpleBoostType.values()) {
            // startsWith lets a longer name map to a boost whose name is its prefix; the first
            // constant in declaration order that fits wins.
            if (key.equals(boost.name()) || key.startsWith(boost.name())) return boost;
        }
        return null;
    }
}
