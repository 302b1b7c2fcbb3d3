/*
 * Marks the Crimson Isle minibosses killed today from chat. Each chat line first runs refresh,
 * which drops profile entries from earlier UTC days and resets the shared flags. A matching line
 * then sets one boss's flag and stores "date:name". Because refresh runs before every line, the
 * flags roll over after UTC midnight without any timer.
 */
package dev.altevo.skyme.features.crimson.reputationhelper.miniboss;

import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonProfileStorage;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;

/**
 * The five Crimson Isle minibosses and which were killed today: a "<NAME> DOWN!" line marks one, and
 * the kills are kept per profile with the (UTC) date, so a new day starts them afresh.
 */
public final class DailyMiniBossHelper {
    /**
     * A fixed shared list; only each boss's doneToday changes. The stored key uses the display
     * name exactly as written here.
     */
    public static final List<CrimsonMiniBoss> miniBosses = List.of(
            new CrimsonMiniBoss("Bladesoul"), new CrimsonMiniBoss("Barbarian Duke X"), new CrimsonMiniBoss("Mage Outlaw"),
            new CrimsonMiniBoss("Ashfang"), new CrimsonMiniBoss("Magma Boss"));

    private DailyMiniBossHelper() {
    }

    private static String today() {
        return LocalDate.now(ZoneOffset.UTC).toString();
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            String text = ChatFormatting.stripFormatting(message.getString());
            if (!overlay && text != null) onChat(text.strip());
        });
    }

    static void onChat(String text) {
        refresh();
        for (CrimsonMiniBoss boss : miniBosses) {
            // The whole stripped line must match, for example "BARBARIAN DUKE X DOWN!". The
            // doneToday check stops a second line that day from storing a duplicate entry.
            if (text.equals(boss.displayName.toUpperCase(Locale.ROOT) + " DOWN!") && !boss.doneToday) {
                boss.doneToday = true;
                CrimsonProfileStorage.ProfileData data = CrimsonProfileStorage.profileSpecific();
                if (data != null) {
                    data.crimsonIsle.miniBossesDoneToday.add(today() + ":" + boss.displayName);
                    CrimsonProfileStorage.markDirty();
                }
            }
        }
    }

    /** Reads today's kills from the profile (older days are dropped). */
    public static void refresh() {
        CrimsonProfileStorage.ProfileData data = CrimsonProfileStorage.profileSpecific();
        // Without profile data, the flags keep their last values.
        if (data == null) return;
        String prefix = today() + ":";
        data.crimsonIsle.miniBossesDoneToday.removeIf(entry -> !entry.startsWith(prefix));
        for (CrimsonMiniBoss boss : miniBosses) boss.doneToday = data.crimsonIsle.miniBossesDoneToday.contains(prefix + boss.displayName);
    }
}
