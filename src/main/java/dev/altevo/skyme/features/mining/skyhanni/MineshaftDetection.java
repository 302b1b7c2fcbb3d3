/*
 * Reads the mineshaft type code from the sidebar once per world and updates per-profile counts of
 * mineshafts entered since each type was last found. For tracked types it prints a chat message
 * and can send the code to party chat. onSidebar stops scanning once current is set, and
 * onWorldChange clears it so the next world is read again. The counts live in mining storage,
 * which is marked dirty after each change.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.Scheduler;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Names the Glacite Mineshaft the player entered, from the type code the sidebar shows (such as
 * "FAIR1"), and counts mineshafts between finds of the tracked types.
 */
public final class MineshaftDetection {
    /** Each gemstone or ore kind comes in two layouts, 1 and 2; FAIR is the Vanguard mineshaft. */
    public enum MineshaftType {
        TOPA_1, TOPA_2, SAPP_1, SAPP_2, AMET_1, AMET_2, AMBE_1, AMBE_2, JADE_1, JADE_2,
        TITA_1, TITA_2, UMBE_1, UMBE_2, TUNG_1, TUNG_2, FAIR_1, FAIR_2, RUBY_1, RUBY_2,
        ONYX_1, ONYX_2, AQUA_1, AQUA_2, CITR_1, CITR_2, PERI_1, PERI_2, JASP_1, JASP_2,
        OPAL_1, OPAL_2;

        /** The code as the sidebar writes it, e.g. "FAIR1". */
        public final String rawName = name().replace("_", "");

        static MineshaftType fromRawName(String raw) {
            for (MineshaftType type : values()) {
                if (type.rawName.equals(raw)) return type;
            }
            // Null when no constant has this code.
            return null;
        }
    }

    /**
     * Four capitals and a 1 or 2, as a whole word; codes that name no type are then skipped by
     * fromRawName.
     */
    private static final Pattern CODE = Pattern.compile("\\b([A-Z]{4}[12])\\b");

    /** The type found in this world, or null before the sidebar named it. */
    private static MineshaftType current = null;

    private MineshaftDetection() {}

    static void onWorldChange() {
        current = null;
    }

    /** Reads the type once per mineshaft, counts it and announces a tracked one. */
    static void onSidebar(List<String> sidebar) {
        if (current != null) return;
        for (String line : sidebar) {
            Matcher matcher = CODE.matcher(MiscText.removeColor(line));
            // A line may hold several codes; the first one naming a type wins.
            while (matcher.find()) {
                MineshaftType type = MineshaftType.fromRawName(matcher.group(1));
                if (type != null) {
                    current = type;
                    entered(type);
                    return;
                }
            }
        }
    }

    private static void entered(MineshaftType type) {
        ShMiningConfig.MineshaftDetection config = ShMining.config().mineshaftDetection;
        ShMiningStorage.ProfileData profile = ShMiningStorage.profile();
        long now = System.currentTimeMillis();
        int since = 0;
        long last = 0;
        // With no profile known, nothing is stored and the message shows 0 and "?".
        if (profile != null) {
            // Every type counts one more mineshaft entered since its own last find.
            for (MineshaftType each : MineshaftType.values()) profile.mineshaftsEnteredSinceNew.merge(each, 1, Integer::sum);
            // Read after the increment, so the count includes this mineshaft: a count of 4 becomes
            // 5, is reported, then reset to 0 below.
            since = profile.mineshaftsEnteredSinceNew.getOrDefault(type, 1);
            // 0 means no earlier find is recorded, which shows as "?".
            last = profile.lastMineshaftTimeNew.getOrDefault(type, 0L);
            profile.mineshaftsEnteredSinceNew.put(type, 0);
            profile.lastMineshaftTimeNew.put(type, now);
            ShMiningStorage.markDirty();
        }
        // Counting above happens even when the feature is off or the type untracked; only the
        // message depends on them.
        if (!config.mineshaftDetection || !config.mineshaftsToTrack.contains(type)) return;
        String ago = last > 0 ? CombatUtils.formatDuration(now - last) : "?";
        SkyMe.message(Component.translatable("skyme.mining.sh.mineshaftDetection.found", type.rawName, since, ago)
                .withStyle(ChatFormatting.AQUA));
        if (config.sendTypeToPartyChat) {
            // "{type}" in the configured format becomes the code, e.g. "FAIR1".
            Scheduler.sendCommand("pc " + config.partyChatFormat.replace("{type}", type.rawName));
        }
    }
}
