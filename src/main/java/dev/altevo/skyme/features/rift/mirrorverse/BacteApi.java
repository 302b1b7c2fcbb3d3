/*
 * Tracks the Bacte fight phase from its nametag. onTick checks rendered entities each tick in the
 * Colosseum and sets the phase from the first matching name. onSecondPassed falls back to
 * NOT_ACTIVE if no nametag was seen since the previous second. A defeat message in chat or a world
 * change resets the phase at once.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Bacte (Colosseum boss) phase: read from its nametag health ("Bacte 2.4M/5M❤"), one phase for each
 * fifth of its health lost; it ends when the nametag is gone or the kill message arrives.
 */
public final class BacteApi {
    public enum Phase { NOT_ACTIVE, PHASE_1, PHASE_2, PHASE_3, PHASE_4, PHASE_5 }

    static final Pattern NAMETAG = Pattern.compile("Bacte.*?(?<health>[\\d.,]+[kM]?)/(?<max>[\\d.,]+[kM]?)❤");
    static final Pattern DEFEATED = Pattern.compile("^.*(?:BACTE DOWN|You defeated Bacte).*$");

    private static Phase phase = Phase.NOT_ACTIVE;
    private static boolean seenThisSecond = false;

    private BacteApi() {
    }

    public static Phase currentPhase() {
        return phase;
    }

    static double number(String text) {
        String digits = text.replace(",", "");
        // Commas are removed first, then a k or M suffix scales the value: "2.4M" gives 2400000
        // and "1,500" gives 1500.
        double scale = digits.endsWith("M") ? 1e6 : digits.endsWith("k") ? 1e3 : 1;
        if (scale != 1) digits = digits.substring(0, digits.length() - 1);
        return Double.parseDouble(digits) * scale;
    }

    static void onChatMessage(String message) {
        if (DEFEATED.matcher(MiscText.removeColor(message)).matches()) phase = Phase.NOT_ACTIVE;
    }

    static void onTick(Minecraft minecraft) {
        if (minecraft.level == null || !RiftApi.inColosseum()) return;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            Matcher matcher = NAMETAG.matcher(MiscText.removeColor(entity.getName().getString()));
            if (!matcher.find()) continue;
            double max = number(matcher.group("max"));
            // A zero or negative maximum is skipped so the division below never divides by zero.
            if (max <= 0) continue;
            double lost = 1 - number(matcher.group("health")) / max;
            // With 2.4M/5M, lost is 0.52, so floor(2.6) + 1 = 3 and the phase is PHASE_3. At full
            // health the phase is PHASE_1; at zero health floor(5) + 1 = 6 is clamped to 5.
            int index = Math.clamp((int) Math.floor(lost * 5) + 1, 1, 5);
            phase = Phase.values()[index];
            seenThisSecond = true;
            // Only the first matching entity counts.
            return;
        }
    }

    static void onSecondPassed() {
        // onTick must have set the flag at least once since the last call, or the phase ends; the
        // flag is then cleared for the next second.
        if (!seenThisSecond) phase = Phase.NOT_ACTIVE;
        seenThisSecond = false;
    }

    static void onWorldChange() {
        phase = Phase.NOT_ACTIVE;
        seenThisSecond = false;
    }
}
