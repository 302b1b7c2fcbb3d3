/*
 * Listens for the chat line that ends a dungeon run, then checks every arrow type stored for the
 * profile. The names of types at or under the configured low amount are passed to
 * ArrowWarnings.afterRun. A helper joins such names into an English list with color codes.
 */
package dev.altevo.skyme.features.misc.quiver;

import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

/**
 * After a dungeon run ends (the "EXTRA STATS" line), reminds the player to restock the arrow
 * types whose quiver count (plus the inventory's, with countInventory) is at or under the low-arrows
 * amount, through
 * {@link ArrowWarnings#afterRun}.
 */
public final class QuiverWarning {
    private static final String RUN_END = "> EXTRA STATS <";

    private QuiverWarning() {}

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // The whole stripped and trimmed line must equal the marker; a line merely containing
            // it does not count.
            if (!overlay && MiscText.removeColor(message.getString()).trim().equals(RUN_END)) onRunEnd();
        });
    }

    static void onRunEnd() {
        var profile = MiscProfileStorage.profileSpecific();
        if (profile == null) return;
        int low = ArrowWarnings.config().lowArrowsAmount;
        List<String> displayed = new ArrayList<>();
        for (var entry : profile.arrows.arrowAmount.entrySet()) {
            ArrowType type = QuiverApi.getArrowByInternalNameOrNull(entry.getKey());
            // With countInventory, arrows of the type outside the quiver count too.
            int inventory = type != null && ArrowWarnings.config().countInventory ? QuiverApi.inventoryAmount(type) : 0;
            // With a low amount of 100, a quiver count of 80 plus 30 in the inventory is 110 and
            // is skipped. Without countInventory, 80 alone is listed, and exactly 100 is listed
            // too.
            if (entry.getValue() + inventory > low) continue;
            // Ids unknown to the repo are shown by their raw internal name.
            displayed.add("§f" + (type == null ? entry.getKey() : type.arrow()));
        }
        if (!displayed.isEmpty()) ArrowWarnings.afterRun(displayed);
    }

    /** "a", "a and b", "a, b and c". */
    public static String createCommaSeparatedList(List<String> items) {
        if (items.isEmpty()) return "";
        if (items.size() == 1) return items.getFirst();
        // ["§fA", "§fB", "§fC"] gives "§fA§e, §fB §eand §fC", with the separators in §e.
        return String.join("§e, ", items.subList(0, items.size() - 1)) + " §eand " + items.getLast();
    }
}
