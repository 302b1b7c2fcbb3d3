package dev.altevo.skyme.features.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.score.DungeonScore;
import dev.altevo.skyme.features.dungeons.secrets.DungeonPlayerManager;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;

import org.jspecify.annotations.Nullable;

/**
 * Alerts when any other dungeon teammate is on the SAME class as you.
 *
 * <p>Reads the dungeon party's classes from the tab list via {@link DungeonPlayerManager}. Only active
 * before the dungeon has started. Inert at any other time.
 */
public final class ClassDuplicateAlert {
    /**
     * Only every 10th client tick gets past the counter, so the party check runs about twice a
     * second at 20 ticks per second.
     */
    private static final int CHECK_TICKS = 10;

    /**
     * This counter never resets. On int overflow the remainder goes negative, which shifts the
     * 10-tick cadence once and then carries on.
     */
    private static int ticks = 0;
    /**
     * Holds the key of the last situation handled. "" stands for no duplicate, matching the key
     * built when none is found.
     */
    private static String lastAlerted = "";

    private ClassDuplicateAlert() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> DungeonsUtil.safe("class duplicate alert", () -> {
            if (++ticks % CHECK_TICKS != 0) return;

            if (!DungeonsUtil.isInDungeons() || DungeonScore.isDungeonStarted() || !DungeonsUtil.config().classDuplicateAlert) {
                // Only leaving the dungeon clears the key. Starting the run or turning the option
                // off keeps it, so the same duplicate is not announced again after re-enabling.
                if (!DungeonsUtil.isInDungeons()) lastAlerted = ""; // reset between runs
                return;
            }

            String selfName = client.getUser().getName();
            List<String[]> players = new ArrayList<>(); // {name, class}
            // Reads tab slots 1 to 5 and skips any slot with no matching entry.
            for (int i = 1; i <= 5; i++) {
                Matcher m = DungeonPlayerManager.getPlayerFromTab(i);
                if (m != null) players.add(new String[]{m.group("name"), m.group("class")});
            }

            check(selfName, players);
        }));
    }

    /** Fires (once per change) when the given player's class is shared with a teammate. */
    static void check(String selfName, List<String[]> players) {
        Duplicate duplicate = duplicate(selfName, players);

        // Teammates are listed in tab order, so the same teammates in a different order form a new
        // key and alert again.
        String key = duplicate == null ? "" : duplicate.dungeonClass.name() + ":" + String.join(",", duplicate.others);
        if (key.equals(lastAlerted)) return; // already alerted for this exact situation
        // The key is stored before the null return so that a cleared duplicate resets it and a
        // later duplicate alerts again.
        lastAlerted = key;
        if (duplicate == null) return;

        MutableComponent text = Component.translatable("skyme.dungeons.classDuplicate",
                        Component.literal(duplicate.dungeonClass.displayName())
                                .withStyle(s -> s.withColor(TextColor.fromRgb(duplicate.dungeonClass.color() & 0x00FFFFFF)).withBold(true)),
                        Component.literal(String.join(", ", duplicate.others)).withStyle(ChatFormatting.GRAY))
                .withStyle(ChatFormatting.RED);
        // Each title gets its own copy of the text.
        SkyMeSounds.play(SkyMeSound.CLASS_DUPLICATE, () -> TitleContainer.addTitleAndPlaySound(new Title(text.copy()), 50));
    }

    record Duplicate(DungeonClass dungeonClass, List<String> others) {
    }

    /**
     * Resolves {@code selfName}'s class and whichever teammates share it, or {@code null} when that
     * class is unknown or unique. Pure — no game state — so it is unit-testable.
     */
    @Nullable
    static Duplicate duplicate(String selfName, List<String[]> players) {
        DungeonClass selfClass = DungeonClass.UNKNOWN;
        for (String[] player : players) {
            // The loop has no break, so if several rows match the name (case ignored), the last
            // one sets the class.
            if (player[0].equalsIgnoreCase(selfName)) selfClass = DungeonClass.from(player[1]);
        }
        // If the player is missing from the list or has an unrecognised class, no alert is raised.
        if (selfClass == DungeonClass.UNKNOWN) return null;

        List<String> others = new ArrayList<>();
        for (String[] player : players) {
            // Every row carrying the player's own name is excluded, not just the first.
            if (!player[0].equalsIgnoreCase(selfName) && DungeonClass.from(player[1]) == selfClass) {
                others.add(player[0]);
            }
        }
        return others.isEmpty() ? null : new Duplicate(selfClass, others);
    }

    /** The alert key ({@code CLASS:Name,Name} or {@code null} when none) for tests, matching what drives the alert. */
    @Nullable
    public static String duplicateForTesting(String selfName, List<String[]> players) {
        // Uses the same key format as check, but returns null instead of "" when there is no
        // duplicate.
        Duplicate duplicate = duplicate(selfName, players);
        return duplicate == null ? null : duplicate.dungeonClass.name() + ":" + String.join(",", duplicate.others);
    }
}
