/*
 * Measures the motes gained during one Rift visit. onTabList takes the first "Motes:" line in the
 * tab list. The first reading fixes the starting amount and each later one updates the current
 * amount. onRiftLeave reports a positive gain in chat and resets both to -1 for the next visit.
 */
package dev.altevo.skyme.features.rift.everywhere.motes;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.everywhere.RiftEverywhere;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/** Motes gained in one Rift visit, from the tab list's "Motes:" line; told in chat on leaving. */
public final class MotesSession {
    /**
     * Anchored at the start with optional spaces. Commas are removed before parsing: "1,234" gives
     * 1234.
     */
    static final Pattern MOTES = Pattern.compile("^\\s*Motes: (?<amount>[\\d,]+)");

    /**
     * -1 means nothing read yet this visit.
     */
    private static long initialMotes = -1;
    private static long currentMotes = -1;

    private MotesSession() {
    }

    public static boolean shouldReadTabList() {
        return RiftEverywhere.config().motes.motesPerSession;
    }

    public static void onTabList(List<String> lines) {
        for (String line : lines) {
            Matcher matcher = MOTES.matcher(MiscText.removeColor(line));
            if (!matcher.find()) continue;
            long motes = Long.parseLong(matcher.group("amount").replace(",", ""));
            if (initialMotes < 0) initialMotes = motes;
            currentMotes = motes;
            // Only the first matching line counts.
            return;
        }
    }

    public static void onRiftLeave() {
        // No message unless the amount grew. Example: from 1,000 to 1,450 the message reports 450.
        // The setting is checked again here.
        if (initialMotes >= 0 && currentMotes > initialMotes && shouldReadTabList()) {
            SkyMe.message(Component.literal("§5You gained §d" + MiscText.addSeparators(currentMotes - initialMotes)
                    + " Motes §5this session."));
        }
        initialMotes = -1;
        currentMotes = -1;
    }
}
