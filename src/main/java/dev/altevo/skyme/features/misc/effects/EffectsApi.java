package dev.altevo.skyme.features.misc.effects;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatTabWidgets;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.features.misc.effects.NonGodPotEffect.ChangeType;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.misc.tablist.TabListParser;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Tracks when each non-god potion effect ends. Fed by chat messages, the active effects, salts and
 *  pests tab widgets, the tab footer, and the /effects inventory. */
public final class EffectsApi {

    // ===== Patterns =====

    static final Pattern HOT_CHOCOLATE_CONSUME = Pattern.compile(
            ".*Hot Chocolate Mixin have been extended by (?<time>[dhms0-9 ]*)!.*");

    /**
     * The hint can arrive in the same chat message as a gain or removal line. The leading space is
     * part of the hint.
     */
    static final Pattern EFFECTS_USAGE_HINT = Pattern.compile(
            " Press TAB or type /effects to view your active effects!");

    /** The /effects inventory title, optionally with a page prefix. */
    static final Pattern EFFECTS_INVENTORY = Pattern.compile(
            "(?:\\(\\d+/\\d+\\) )?Active Effects");

    /** The lore line each effect item carries in /effects. */
    static final Pattern REMAINING_LORE = Pattern.compile("Remaining: (?<time>[\\d:]+)");

    /** The repellent line in the pests widget; the tier decides which effect it is. */
    static final Pattern REPELLENT = Pattern.compile(
            "(?: +)?Repellent: (?<tier>\\w+)?(?: \\((?<time>[dhms0-9 ]+)\\))?");

    /** An effect line in the active effects widget: name with tier, then the time left. */
    static final Pattern TAB_EFFECT = Pattern.compile(
            " *(?<effect>[\\w\\-' ]+ (?<tier>[IVXLC]+)) ?(?:|[: ])+(?<time>[dhms0-9 ]+)");

    /** A salt line in the salts widget: {@code Name: duration}. */
    static final Pattern SALT_TAB = Pattern.compile(
            " (?<effect>[\\w\\-' ]+)*: *(?<time>[dhms0-9 ]+)");

    /** The effect count line in the tab footer. */
    static final Pattern EFFECTS_COUNT = Pattern.compile("You have (?<count>\\d+) non-god effects\\.");

    /** Marks a tab footer that lists active effects. */
    static final Pattern ACTIVE_EFFECTS_FOOTER = Pattern.compile("Active Effects");

    /** One duration component, e.g. {@code 4d} or {@code 30 m}. */
    private static final Pattern TIME_PART =
            Pattern.compile("(?<amount>\\d+) ?(?<unit>[ydhms])");

    // ===== State =====

    /** Effects read from the salts widget. */
    private static final Set<NonGodPotEffect> SALTS = EnumSet.of(
            NonGodPotEffect.LUSHLILAC_BONBON, NonGodPotEffect.PRIME_LUSHLILAC_BONBON,
            NonGodPotEffect.EXALTED_LUSHLILAC_BONBON, NonGodPotEffect.OCEANDY,
            NonGodPotEffect.CANDYCOMB, NonGodPotEffect.BRINE_TONIC);

    /** How long after a SET an ADD for the same effect is ignored. */
    private static final long SET_RECENTLY_MS = 5_000;

    /**
     * Absolute end times in epoch millis. Expired entries stay here until removed or cleared, and
     * remaining() reads them as 0.
     */
    private static final Map<NonGodPotEffect, Long> ENDS = new EnumMap<>(NonGodPotEffect.class);

    /**
     * Time of the last SET per effect. Entries are cleared only by resetForTesting, and they only
     * matter within SET_RECENTLY_MS.
     */
    private static final Map<NonGodPotEffect, Long> SET_RECENTLY = new HashMap<>();

    private static final List<Runnable> LISTENERS = new ArrayList<>();

    /** The non-god effect count read from the tab footer. */
    static int totalEffectsCount = 0;

    /**
     * The footer is reparsed only when its formatted text differs from the last one seen.
     */
    private static String lastFooter = "";

    /** The last seen profile id; a change clears all tracked effects. */
    private static String lastProfileId = "";

    /**
     * Counts client ticks so the driver runs on every 20th.
     */
    private static int ticks = 0;

    private static boolean initialized = false;

    /* Clock override for tests; -1 = wall clock. */
    static long testNow = -1;

    private EffectsApi() {}

    public static void init() {
        // Guards against registering the event callbacks twice.
        if (initialized) {
            return;
        }
        initialized = true;
        CombatTabWidgets.init();
        CombatTabWidgets.ACTIVE_EFFECTS.onUpdate(EffectsApi::readNonGodPotEffects);
        CombatTabWidgets.SALTS.onUpdate(EffectsApi::onSaltsWidget);
        CombatTabWidgets.PESTS.onUpdate(EffectsApi::onPestsWidget);
        // Chat is only observed, never cancelled; overlay (action bar) messages are skipped.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Action bar messages arrive with overlay set and are never parsed.
            if (!overlay) {
                safe(() -> onChat(message));
            }
            return true;
        });
        MiscInventory.onFullyOpened(opened -> safe(() -> onInventoryOpened(opened.title, opened.items())));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // 20 client ticks make one second at the normal tick rate.
            if (++ticks % 20 != 0) {
                return;
            }
            safe(() -> tick(client));
        });
    }

    /**
     * Catches Exception so one failing parser or listener is logged and does not escape into the
     * event callback. Errors still propagate.
     */
    static void safe(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Effects failed", e);
        }
    }

    static long now() {
        // Any testNow of 0 or more replaces the wall clock, including 0 itself.
        return testNow >= 0 ? testNow : System.currentTimeMillis();
    }

    /** Invoked whenever any tracked expiry changes (gain, update, removal, clear). */
    public static void onChange(Runnable listener) {
        LISTENERS.add(listener);
    }

    // ===== Driver =====

    /** Runs once a second: clears tracked effects on a profile change and feeds a changed tab footer
     *  to {@link #onFooter}. */
    private static void tick(Minecraft client) {
        if (!SkyblockState.isOnSkyblock()) {
            return;
        }
        String profile = ItemsChatState.profileId();
        // A null profile id never clears anything. SET_RECENTLY is kept across profile changes.
        if (profile != null && !profile.equals(lastProfileId)) {
            lastProfileId = profile;
            ENDS.clear();
            changed();
        }
        Component footer = TabListParser.footer(client);
        // A missing footer reads as empty text, so losing the footer counts as a change, and
        // onFooter then ignores it.
        String raw = footer == null ? "" : LegacyText.getFormattedText(footer);
        if (!raw.equals(lastFooter)) {
            lastFooter = raw;
            List<String> clean = new ArrayList<>();
            for (String line : raw.split("\n")) {
                clean.add(MiscText.removeColor(line));
            }
            onFooter(clean);
        }
    }

    // ===== Parsers =====

    /** Reads effect lines and the effect count from a footer that lists active effects; other
     *  footers are ignored. The count is 0 when no count line is present. */
    static void onFooter(List<String> footer) {
        // The footer needs a line that is exactly "Active Effects".
        if (footer.stream().noneMatch(l -> ACTIVE_EFFECTS_FOOTER.matcher(l).matches())) {
            return;
        }
        readNonGodPotEffects(footer);
        int count = 0;
        for (String line : footer) {
            Matcher matcher = EFFECTS_COUNT.matcher(line);
            if (matcher.matches()) {
                // The first count line wins.
                count = Integer.parseInt(matcher.group("count"));
                break;
            }
        }
        // Stays 0 when an effects footer has no count line.
        totalEffectsCount = count;
    }

    static void onChat(Component text) {
        if (!SkyblockState.isOnSkyblock()) {
            return;
        }
        String raw = MiscText.chatMessage(text);
        onChatLine(raw, MiscText.removeColor(raw));
    }

    static void onChatLine(String raw, String clean) {
        // Clear all effects.
        if (raw.equals("§aYou cleared all of your active effects!")) {
            ENDS.clear();
            changed();
            return;
        }

        // Hot Chocolate Mixin extension
        Matcher extend = HOT_CHOCOLATE_CONSUME.matcher(clean);
        // An extension does not return, so the same line is still checked against every pot's gain
        // and removal patterns.
        if (extend.matches()) {
            update(NonGodPotEffect.HOT_CHOCOLATE, ChangeType.ADD, parseDuration(extend.group("time")));
        }

        // Strip the usage hint so the anchored gain/removal patterns can match.
        String stripped = EFFECTS_USAGE_HINT.matcher(clean).replaceAll("").trim();
        // Enum order decides which pot wins when several patterns match. For each pot, removal is
        // checked before gain.
        for (NonGodPotEffect pot : NonGodPotEffect.values()) {
            if (pot.removed != null && pot.removed.matcher(stripped).matches()) {
                update(pot, ChangeType.REMOVE, 0);
                return;
            }
            // A gain without a change type or a positive duration is skipped, and later pots are
            // still tried.
            if (pot.gained != null && pot.gained.matcher(stripped).matches()
                    && pot.changeType != null && pot.durationMillis > 0) {
                update(pot, pot.changeType, pot.durationMillis);
                return;
            }
        }
    }

    /** Reads effect lines from the active effects widget (or footer). */
    static void readNonGodPotEffects(List<String> tablist) {
        for (String line : tablist) {
            Matcher matcher = TAB_EFFECT.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            NonGodPotEffect pot = NonGodPotEffect.byTabName(matcher.group("effect"));
            if (pot == null) {
                continue;
            }
            long duration = parseDuration(matcher.group("time"));
            // Lines whose time parses to 0 never clear or shorten an effect.
            if (duration > 0) {
                update(pot, ChangeType.PARTIAL_SET, duration);
            }
        }
    }

    /** Reads each salt's time left from the salts widget. */
    static void onSaltsWidget(List<String> widget) {
        for (String line : widget) {
            Matcher m = SALT_TAB.matcher(line);
            // The effect group sits under a '*' and is null when it matched zero times. If it
            // repeats, it holds only the last repetition.
            if (!m.matches() || m.group("effect") == null) {
                continue;
            }
            String name = m.group("effect");
            for (NonGodPotEffect salt : SALTS) {
                // EnumSet iterates in declaration order, so the first matching salt wins.
                if (salt.tabListName.matcher(name).matches()) {
                    long duration = parseDuration(m.group("time"));
                    if (duration > 0) {
                        update(salt, ChangeType.PARTIAL_SET, duration);
                    }
                    break;
                }
            }
        }
    }

    /** Reads the pest repellent from the pests widget. Only the first repellent line is considered;
     *  an unknown tier is ignored. */
    static void onPestsWidget(List<String> options) {
        for (String line : options) {
            Matcher matcher = REPELLENT.matcher(line);
            if (!matcher.matches()) {
                continue;
            }
            String timePart = matcher.group("time");
            String tier = matcher.group("tier");
            // A repellent line without a tier or a time is still the only line considered, because
            // of the break below.
            if (timePart != null && tier != null) {
                long duration = parseDuration(timePart);
                if (duration <= 0) {
                    // A zero time ends the scan without touching any effect.
                    return;
                }
                // The tier is matched ignoring case, so "Max" and "MAX" both select
                // PEST_REPELLENT_MAX.
                NonGodPotEffect pot = switch (tier.toUpperCase(Locale.ROOT)) {
                    case "REGULAR" -> NonGodPotEffect.PEST_REPELLENT;
                    case "MAX" -> NonGodPotEffect.PEST_REPELLENT_MAX;
                    default -> null;
                };
                if (pot != null) {
                    update(pot, ChangeType.PARTIAL_SET, duration);
                }
            }
            break;
        }
    }

    /** Sets each effect's time left from its item lore in the /effects inventory. */
    static void onInventoryOpened(String title, Map<Integer, ItemStack> items) {
        // The whole title must match, e.g. "Active Effects" or "(2/3) Active Effects".
        if (!EFFECTS_INVENTORY.matcher(title).matches()) {
            return;
        }
        for (ItemStack stack : items.values()) {
            String stackDisplayName = MiscItems.cleanName(stack);
            NonGodPotEffect matchingEffect = null;
            for (NonGodPotEffect potEffect : NonGodPotEffect.values()) {
                if (potEffect.inventoryItemName.matcher(stackDisplayName).matches()) {
                    matchingEffect = potEffect;
                    break;
                }
            }
            if (matchingEffect == null) {
                continue;
            }
            for (String lore : MiscItems.cleanLore(stack)) {
                Matcher matcher = REMAINING_LORE.matcher(lore);
                // Uses find, so the Remaining text may sit anywhere in the line. Only the first
                // such line per item is read.
                if (matcher.find()) {
                    long duration = parseDuration(matcher.group("time"));
                    if (duration > 0) {
                        // The inventory shows exact times, so this is a SET. It also starts the
                        // window that ignores ADDs.
                        update(matchingEffect, ChangeType.SET, duration);
                    }
                    break;
                }
            }
        }
    }

    // ===== The model =====

    /** Single mutation point for the tracked end times. */
    static void update(NonGodPotEffect effect, ChangeType change, long duration) {
        long now = now();
        switch (change) {
            case ADD -> {
                Long recentlySet = SET_RECENTLY.get(effect);
                // Ignore an ADD within five seconds of a SET for the same effect.
                if (recentlySet != null && now - recentlySet < SET_RECENTLY_MS) {
                    return;
                }
                // An ADD stacks on the time left, with an expired effect counting as 0. Example:
                // 10 min left plus 30 min gives 40 min.
                ENDS.put(effect, now + remaining(effect, now) + duration);
            }
            case SET -> {
                ENDS.put(effect, now + duration);
                SET_RECENTLY.put(effect, now);
            }
            // A removal still notifies listeners even if nothing was tracked.
            case REMOVE -> ENDS.remove(effect);
            case PARTIAL_SET -> ENDS.put(effect,
                    now + clampUsingPartialSet(remaining(effect, now), duration));
        }
        // Listeners run after every update, even one that changed nothing.
        changed();
    }

    private static void changed() {
        for (Runnable listener : LISTENERS) {
            safe(listener);
        }
    }

    private static long remaining(NonGodPotEffect pot, long now) {
        Long end = ENDS.get(pot);
        // A past end time gives 0, never a negative value.
        return end == null ? 0 : Math.max(0, end - now);
    }

    /** Reconciles a tracked remaining time with a displayed, rounded one: the tracked time is kept
     *  while it lies within the display's rounding window, otherwise it is clamped to that window. */
    static long clampUsingPartialSet(long currentDuration, long setDuration) {
        if (currentDuration == 0) {
            // With nothing tracked, the displayed value is taken as is.
            return setDuration; // If not currently active do not clamp anything
        }
        long maxWithOffset; // Upper bound: the displayed value plus one of its finest shown unit
        long second = 1000;
        long min = 60 * second;
        long hour = min * 60;
        long day = hour * 24;
        // Example: a display of 5 min (300,000 ms) has a whole seconds part, so the window is 5 to
        // 6 min. A tracked 5m30s is kept, 7 min clamps to 5m59s, and 4 min rises to 5 min.
        if (((setDuration / second) % 60) != 0) {
            maxWithOffset = setDuration + second;
        } else if (((setDuration / min) % 60) != 0) {
            maxWithOffset = setDuration + min;
        } else if (((setDuration / hour) % 24) != 0) {
            maxWithOffset = setDuration + hour;
        } else if (((setDuration / day) % 7) != 0) {
            maxWithOffset = setDuration + day;
        } else if ((setDuration / day) > 0) {
            maxWithOffset = setDuration + 7 * day;
        } else {
            // Reached only for durations under one second.
            maxWithOffset = setDuration + second;
        }
        if (currentDuration < setDuration) {
            return setDuration;
        }
        if (currentDuration >= maxWithOffset) {
            // Stays one second under the bound, so a later tab read of the same value does not
            // move it again.
            return maxWithOffset - second;
        } else {
            return currentDuration;
        }
    }

    // ===== Duration normalization =====

    public static long parseDuration(@Nullable String duration) {
        if (duration == null) {
            return 0;
        }
        // Lower-casing lets "4D" parse as four days.
        duration = duration.trim().toLowerCase(Locale.ROOT);
        if (duration.isEmpty()) {
            return 0;
        }
        Matcher matcher = TIME_PART.matcher(duration);
        long result = 0;
        boolean any = false;
        // find scans the whole string and skips text between parts. Example: "1h 30m" is 5,400,000
        // ms. A year is 365 days.
        while (matcher.find()) {
            any = true;
            long amount = Long.parseLong(matcher.group("amount"));
            result += switch (matcher.group("unit")) {
                case "y" -> amount * 365 * 24 * 60 * 60 * 1000;
                case "d" -> amount * 24 * 60 * 60 * 1000;
                case "h" -> amount * 60 * 60 * 1000;
                case "m" -> amount * 60 * 1000;
                // The pattern's unit set leaves s as the only unit reaching here.
                default -> amount * 1000;
            };
        }
        if (any) {
            return result;
        }
        // Colon-separated fallback: s, m:s or h:m:s
        String[] parts = duration.split(":");
        try {
            return switch (parts.length) {
                case 1 -> Long.parseLong(parts[0]) * 1000;
                case 2 -> (Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 1000;
                case 3 -> (Long.parseLong(parts[0]) * 3600
                        + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2])) * 1000;
                default -> 0;
            };
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    // ===== Query API (for features and tests) =====

    /** The remaining time of each effect that is still running. */
    public static Map<NonGodPotEffect, Long> active() {
        long now = now();
        Map<NonGodPotEffect, Long> result = new EnumMap<>(NonGodPotEffect.class);
        for (Map.Entry<NonGodPotEffect, Long> entry : ENDS.entrySet()) {
            // Strictly after now, so an effect ending this exact millisecond is left out.
            if (entry.getValue() > now) {
                result.put(entry.getKey(), entry.getValue() - now);
            }
        }
        return result;
    }

    public static long remaining(NonGodPotEffect effect) {
        return remaining(effect, now());
    }

    /** Whether an end time is tracked for the effect. */
    public static boolean known(NonGodPotEffect effect) {
        // Also true for an expired end time still held in the map.
        return ENDS.containsKey(effect);
    }

    /** Number of effects with a tracked end time. */
    static int trackedCount() {
        return ENDS.size();
    }

    /* ===== Test hooks ===== */

    public static void resetForTesting(long clock) {
        // lastProfileId, ticks and the registered listeners are kept.
        ENDS.clear();
        SET_RECENTLY.clear();
        totalEffectsCount = 0;
        lastFooter = "";
        testNow = clock;
    }

    public static void setClockForTesting(long clock) {
        testNow = clock;
    }

    /** Feeds a raw chat line straight through the chat parser. */
    public static void chatForTesting(String message) {
        onChatLine(message, MiscText.removeColor(message));
    }

    /** Feeds cleaned footer lines straight through the footer parser. */
    public static void footerForTesting(List<String> footer) {
        onFooter(footer);
    }


    public static void widgetForTesting(String widgetKey, List<String> lines) {
        switch (widgetKey) {
            case "effects" -> readNonGodPotEffects(lines);
            case "salts" -> onSaltsWidget(lines);
            case "pests" -> onPestsWidget(lines);
            default -> throw new IllegalArgumentException(widgetKey);
        }
    }

    public static void inventoryForTesting(String title, Map<Integer, ItemStack> stacks) {
        onInventoryOpened(title, stacks);
    }

    public static int totalEffectsCountForTesting() {
        return totalEffectsCount;
    }
}
