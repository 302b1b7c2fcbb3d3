package dev.altevo.skyme.features.dungeons.core;

import com.mojang.authlib.properties.Property;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.StringUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.apache.commons.lang3.StringUtils;

/**
 * The dungeons engine's shared surface, in one place: the config section, the in-dungeon
 * gate, the cyclic scheduler, safe execution, and party chat.
 */
public final class DungeonsUtil {

    /** Keys already logged, so a persistent failure can't spam the log. */
    private static final Set<String> FAILED_ONCE = Collections.synchronizedSet(new HashSet<>());

    /**
     * A plain list walked every tick. Adding to it while the tick loop runs would throw
     * ConcurrentModificationException.
     */
    private static final List<CyclicTask> CYCLIC = new ArrayList<>();
    /**
     * One counter for all tasks, and the first tick counts as 1. A period-20 task fires on ticks
     * 20, 40 and so on, whenever it was registered.
     */
    private static long ticks = 0;

    private DungeonsUtil() {}

    /**
     * Wires the cyclic runner onto the end of every client tick.
     */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            for (CyclicTask task : CYCLIC) {
                // The task name is the log key, so tasks that share a name also share the one-time
                // log.
                if (ticks % task.period == 0L) safe(task.name, task.runnable);
            }
        });
    }

    /** The dungeons section of the SkyMe config. */
    public static DungeonsExtraConfig config() {
        return SkyMeConfigManager.get().dungeonsExtra;
    }

    /** The dungeon gate: in a dungeon, with SkyBlock features active. */
    public static boolean isInDungeons() {
        return SkyblockState.isInDungeon() && SkyblockState.skyblockFeaturesActive();
    }

    /** Sidebar mirror for event listeners (single source with {@link SkyblockState}). */
    public static List<String> scoreboard() {
        return SkyblockState.scoreboard();
    }

    /**
     * Register a runner ticked off ONE shared counter (period in ticks; {@code 1} = every
     * tick) and EXCEPTION-ISOLATED — a throwing runner is logged once and skipped, it can't
     * kill the tick or the scheduler. Register from {@code init()} only (the list iterates every tick).
     */
    public static void scheduleCyclic(String name, Runnable runnable, int periodTicks) {
        // A period of 0 or below is clamped to 1, so the modulo never divides by zero.
        CYCLIC.add(new CyclicTask(name, runnable, Math.max(periodTicks, 1)));
    }

    /**
     * Run one dungeon feature's work with isolation: an exception is logged once (per key)
     * and swallowed, so one feature's bug can't take down the tick.
     */
    public static void safe(String key, Runnable action) {
        try {
            action.run();
        } catch (Exception exception) {
            // add returns true only the first time, so each key logs once and later failures are
            // dropped silently.
            if (FAILED_ONCE.add(key)) {
                SkyMe.LOGGER.error(
                        "[SkyMe] Dungeon feature '{}' threw an exception (further errors are not logged)",
                        key,
                        exception
                );
            }
        }
    }

    /** Sends {@code message} to party chat; the leading slash is dropped before handing the command on. */
    public static void sendPartyMessage(String message) {
        // For example, "  hi   all " becomes "/pc hi all", is cut to the chat length limit with
        // the slash counted, and is sent as "pc hi all".
        Scheduler.sendAutomaticCommand(
                StringUtil.trimChatMessage(StringUtils.normalizeSpace(("/pc " + message).trim())).substring(1),
                System.currentTimeMillis()
        );
    }

    /** The SkyMe chat prefix as plain text, for compact feature output. */
    public static String prefixString() {
        return SkyMe.prefix().getString();
    }

    /** The {@code Integer.parseInt} of {@code string}, or empty if it fails. */
    public static OptionalInt parseInt(String string) {
        try {
            // Null input, text that isn't a number, and values outside int range all give empty.
            return OptionalInt.of(Integer.parseInt(string));
        } catch (NumberFormatException exception) {
            return OptionalInt.empty();
        }
    }

    /** The head's base64 {@code textures} property value, or {@code ""} if it isn't a head with textures. */
    public static String getHeadTexture(ItemStack stack) {
        if (!stack.is(Items.PLAYER_HEAD)) {
            return "";
        }

        var profile = stack.get(DataComponents.PROFILE);
        if (profile == null) {
            return "";
        }

        // Takes the first non-null textures entry if there are several.
        return profile.partialProfile().properties().get("textures")
                .stream()
                .filter(Objects::nonNull)
                .map(Property::value)
                .findFirst()
                .orElse("");
    }

    private record CyclicTask(String name, Runnable runnable, int period) {}
}
