/*
 * Reads two kinds of chat line. The drop-selection line sets the goal item for a slayer, and the
 * meter line after a boss updates the stored XP and the gain since the last reading. Both write
 * into per-profile storage keyed by the slayer enum name and mark it dirty. The ALLOW_GAME hook
 * can drop the meter line from chat, and the CombatHud shows the current quest's meter, or a
 * warning when no goal is set.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;

/**
 * The slayer RNG meter per slayer: the XP stored after each boss ("RNG Meter - 12,345 Stored XP"), the
 * gain of the last boss, and the selected drop; warns when no drop is selected. The meter line itself
 * can be hidden from chat.
 */
public final class SlayerRngMeterDisplay {
    public static final String HUD_ID = "slayer_rng_meter";
    /**
     * Matches the whole line, allowing whitespace on both sides, and captures the XP with its
     * commas.
     */
    private static final Pattern METER = Pattern.compile("^\\s*RNG Meter - (?<xp>[\\d,]+) Stored XP\\s*$");
    private static final Pattern SELECTED = Pattern.compile("^You set your (?<slayer>.+) RNG Meter drop to (?<item>.+)!$");

    private SlayerRngMeterDisplay() {
    }

    private static boolean enabled() {
        return Slayers.config().skyhanni.rngMeterDisplay.enabled;
    }

    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay) return true;
            String text = ChatFormatting.stripFormatting(message.getString());
            // A one-element array lets the lambda hand back onChat's result; it stays false unless
            // onChat runs to the end and returns true.
            boolean[] hide = {false};
            Slayers.safe("slayer rng meter", () -> hide[0] = onChat(text == null ? "" : text));
            // Returning false from ALLOW_GAME keeps the message out of chat.
            return !hide[0];
        });
        new CombatHud(HUD_ID, "skyme.slayer.hud.rngMeter", SlayerRngMeterDisplay::lines,
                () -> List.of(CombatHud.Line.of("§dRNG Meter: §e45,000 XP §7(+1,500)")),
                SlayerRngMeterDisplay::enabled, () -> Slayers.active() && SlayerManager.getSlayerQuest() != null,
                false, true, 1.0f, 4, 170);
    }

    private static CombatProfileStorage.SlayerRngMeterStorage storage(String slayer) {
        CombatProfileStorage.ProfileData data = CombatProfileStorage.profileSpecific();
        // With no profile data this returns a new storage that is not kept anywhere, so writes to
        // it are not saved.
        return data == null ? new CombatProfileStorage.SlayerRngMeterStorage()
                : data.slayerRngMeter.computeIfAbsent(slayer, key -> new CombatProfileStorage.SlayerRngMeterStorage());
    }

    /** Records meter lines; true when the line should be hidden. */
    static boolean onChat(String text) {
        if (!enabled()) return false;
        Matcher selected = SELECTED.matcher(text.strip());
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        // The slayer named in the message takes priority; if SlayerType doesn't recognise the
        // name, the current quest's slayer is used.
        SlayerType named = selected.matches() ? SlayerType.fromBossName(selected.group("slayer")) : null;
        // If neither is known, the selection line falls through to the meter check below.
        if (selected.matches() && (named != null || quest != null)) {
            storage((named != null ? named : quest.slayerType).name()).itemGoal = selected.group("item");
            CombatProfileStorage.markDirty();
            return false;
        }
        Matcher meter = METER.matcher(text);
        if (!meter.matches() || quest == null) return false;
        CombatProfileStorage.SlayerRngMeterStorage storage = storage(quest.slayerType.name());
        long xp = MiscText.formatInt(meter.group("xp"));
        // Example: stored 10,000 and now 11,500 gives a gain of 1,500. A lower reading, or a first
        // reading (stored value below 0), keeps the old gain.
        if (storage.currentMeter >= 0 && xp > storage.currentMeter) storage.gainPerBoss = xp - storage.currentMeter;
        storage.currentMeter = xp;
        CombatProfileStorage.markDirty();
        // Only the meter line can be hidden; selection lines always stay in chat.
        return Slayers.config().skyhanni.rngMeterDisplay.hideChat;
    }

    private static List<CombatHud.Line> lines() {
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        if (quest == null) return List.of();
        CombatProfileStorage.SlayerRngMeterStorage storage = storage(quest.slayerType.name());
        // A goal of "?" shows the warning instead of the meter lines when warnEmpty is on.
        if (storage.itemGoal.equals("?") && Slayers.config().skyhanni.rngMeterDisplay.warnEmpty) {
            return List.of(CombatHud.Line.of("§cNo RNG Meter drop selected!"));
        }
        // A stored meter below 0 shows nothing, since no meter line has been recorded for this
        // slayer.
        if (storage.currentMeter < 0) return List.of();
        String gain = storage.gainPerBoss > 0 ? " §7(+" + MiscText.addSeparators(storage.gainPerBoss) + ")" : "";
        return List.of(CombatHud.Line.of("§dRNG Meter: §e" + MiscText.addSeparators(storage.currentMeter) + " XP" + gain),
                CombatHud.Line.of("§7Goal: §f" + storage.itemGoal));
    }
}
