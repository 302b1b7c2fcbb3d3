/*
 * Counts vacuumed vermin by type, both for the session and per profile, and shows the counts in a
 * HUD. Each chat line adds one to both counts. Opening the Vermin Bin menu overwrites the profile
 * counts with the totals it lists. The HUD reads one of the two maps through counts(), depending
 * on the settings. Profile changes are marked dirty so the storage keeps them.
 */
package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Counts vermin vacuumed in the West Village per profile ("VERMIN VACUUMED! You vacuumed a Silverfish!"), shown in a HUD. */
public final class VerminTracker {
    /**
     * "an?" accepts both articles, so "VERMIN VACUUMED! You vacuumed a Silverfish!" gives type
     * "Silverfish"; only a single-word type matches.
     */
    static final Pattern VACUUMED = Pattern.compile("^VERMIN VACUUMED! You vacuumed an? (?<type>\\w+)!.*$");
    /**
     * The lazy type with an optional "s" strips a plural: "Spiders Vermin: 1,234" gives type
     * "Spider" and amount "1,234", while "Silverfish Vermin: 5" keeps "Silverfish".
     */
    static final Pattern BIN_ITEM = Pattern.compile("^(?<type>\\w+?)s? Vermin: (?<amount>[\\d,]+)$");

    public static final class Data {
        /**
         * Insertion ordered, so the HUD lists types in the order they were first counted.
         */
        public Map<String, Long> count = new LinkedHashMap<>();
    }

    /**
     * Session counts live only in memory; they are also the fallback when no profile data is
     * available.
     */
    private static final Map<String, Long> session = new LinkedHashMap<>();

    private VerminTracker() {
    }

    static RiftVillageConfig.VerminTracker config() {
        return RiftVillage.config().verminTracker;
    }

    static void init() {
        // Registers the HUD with lines() as its content and a fixed two-line preview; the config
        // switch and shown() are passed as its conditions.
        new CombatHud("rift_vermin_tracker", "skyme.rift.hud.verminTracker", VerminTracker::lines,
                () -> List.of(CombatHud.Line.of("§e§lVermin Tracker"), CombatHud.Line.of(" §7Silverfish: §a12")),
                () -> config().enabled, VerminTracker::shown, false, true, 1.0f, 10, 170);
    }

    static boolean shown() {
        if (!RiftApi.inRift()) return false;
        if (!config().showOutsideWestVillage && !RiftApi.inWestVillage()) return false;
        // String.valueOf turns a null item id into "null", so an empty hand never contains
        // "VACUUM" and needs no separate null check.
        return config().showWithoutVacuum || String.valueOf(VillageUtil.itemInHandId()).contains("VACUUM");
    }

    static List<CombatHud.Line> lines() {
        Map<String, Long> counts = counts();
        // An empty map gives no lines at all, not even the title.
        if (counts.isEmpty()) return List.of();
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§e§lVermin Tracker"));
        long total = 0;
        for (Map.Entry<String, Long> entry : counts.entrySet()) {
            lines.add(CombatHud.Line.of(" §7" + entry.getKey() + ": §a" + MiscText.addSeparators(entry.getValue())));
            total += entry.getValue();
        }
        // The total sums all types, so Silverfish 12 and Spider 3 show a total of 15.
        lines.add(CombatHud.Line.of(" §7Total: §a" + MiscText.addSeparators(total)));
        return lines;
    }

    static Map<String, Long> counts() {
        if (config().onlyShowSession) return session;
        RiftVillageStorage.ProfileData profile = RiftVillageStorage.profileSpecific();
        // Without profile data, the session map is shown even when session-only is off.
        return profile == null ? session : profile.verminTracker.count;
    }

    /** Counts the vermin; false hides the message when configured. */
    static boolean onChat(String message) {
        Matcher matcher = VACUUMED.matcher(MiscText.removeColor(message).strip());
        // Lines that are not vacuum messages are always kept.
        if (!matcher.matches()) return true;
        String type = matcher.group("type");
        session.merge(type, 1L, Long::sum);
        RiftVillageStorage.ProfileData profile = RiftVillageStorage.profileSpecific();
        if (profile != null) {
            profile.verminTracker.count.merge(type, 1L, Long::sum);
            RiftVillageStorage.markDirty();
        }
        // The message is hidden only when both the tracker and the hide option are on; counting
        // happens either way.
        return !(config().enabled && config().hideChat);
    }

    /** The Vermin Bin menu lists the totals: they replace the stored counts. */
    static void onInventoryFullyOpened(String title, Map<Integer, net.minecraft.world.item.ItemStack> items) {
        if (!title.contains("Vermin Bin")) return;
        RiftVillageStorage.ProfileData profile = RiftVillageStorage.profileSpecific();
        if (profile == null) return;
        for (var stack : items.values()) {
            for (String line : dev.altevo.skyme.features.misc.skyhannidata.MiscItems.cleanLore(stack)) {
                Matcher matcher = BIN_ITEM.matcher(MiscText.removeColor(line).strip());
                if (matcher.matches()) {
                    // Put, not merge: the menu's total replaces the stored value for that type,
                    // and types the menu does not list keep their counts.
                    profile.verminTracker.count.put(matcher.group("type"), (long) MiscText.formatInt(matcher.group("amount")));
                    RiftVillageStorage.markDirty();
                }
            }
        }
    }

    static void onTick() {
    }
}
