/*
 * Polls the scoreboard every 10 client ticks and copies the two lines after the "Slayer Quest"
 * header into the public fields for other code to read.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * The slayer quest as the sidebar shows it: {@link #latestCategory} is the boss line under "Slayer
 * Quest" ("Voidgloom Seraph IV"), {@link #latestProgress} the line after it ("(1,234/2,000) Combat XP"
 * or "Slay the boss!"); both read "" and "no slayer" with no quest.
 */
public final class SlayerApi {
    public static String latestCategory = "";
    public static String latestProgress = "no slayer";
    private static int ticks;

    private SlayerApi() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Reads run on ticks 10, 20, 30 and so on, each wrapped in Slayers.safe under the
            // given label.
            if (++ticks % 10 == 0) Slayers.safe("slayer api", () -> read(SkyblockState.scoreboard()));
        });
    }

    static void read(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).strip().equals("Slayer Quest")) continue;
            // If the header is among the last two lines, the missing lines read as "" rather than
            // the no-quest defaults.
            latestCategory = i + 1 < lines.size() ? lines.get(i + 1).strip() : "";
            latestProgress = i + 2 < lines.size() ? lines.get(i + 2).strip() : "";
            return;
        }
        // Reached only when no header line was found.
        latestCategory = "";
        latestProgress = "no slayer";
    }
}
