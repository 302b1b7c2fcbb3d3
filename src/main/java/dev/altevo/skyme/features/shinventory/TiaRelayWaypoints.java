/*
 * Marks the relays that Tia the Fairy names in chat as filled waypoints with a label in the world.
 * Chat is matched against each relay's exact announcement: a match stores that relay's position,
 * name and island in shared static fields, and the completion message clears the position and
 * island. Rendering then draws either every relay on the current island or only the stored one,
 * and only while the island matches. The same relay table decides which sounds near a relay on the
 * current island can be muted.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationHelper;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.regex.Pattern;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Waypoints for the relays named by Tia the Fairy.
 * <p>
 * Either draws every relay on the current island, or only the relay that was
 * last announced in chat until its maintenance is completed.
 */
public final class TiaRelayWaypoints {
    private static final int LIGHT_PURPLE = 0xff55ff;

    /**
     * Each relay holds its label, its world position, the island mode id it sits on, and the full
     * chat line announcing it, including its formatting codes.
     */
    enum Relay {
        RELAY_1("1st Relay", new Vec3(144, 108, 93.5), "hub", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe first relay is on a branch of the large tree on the north-east of the fairy pond."),
        RELAY_2("2nd Relay", new Vec3(-246, 123, 56), "hub", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe next relay is in the castle ruins!"),
        RELAY_3("3rd Relay", new Vec3(129, 232, 201), "mining_3", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe next relay is in the §bRoyal Palace §rwithin the Dwarven Mines."),
        RELAY_4("4th Relay", new Vec3(-559.5, 164, -286.5), "combat_3", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe next relay is on the highest spike of §dThe End§r."),
        RELAY_5("5th Relay", new Vec3(-375, 207, -798.5), "crimson_isle", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe next relay was placed by our consultant, Odger."),
        RELAY_6("6th Relay", new Vec3(-68.5, 157.5, -878.5), "crimson_isle", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fScarleton itself has one of the most robust connection to the 9f™ Network."),
        RELAY_7("7th Relay", new Vec3(93.5, 85, 187.5), "hub", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe next relay is on top of the shack next to the shady inn right here close to the pond."),
        RELAY_8("8th Relay", new Vec3(0.5, 146.5, -75.5), "dungeon_hub", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe next relay is on top of a statue in the dungeon hub."),
        RELAY_9("9th Relay", new Vec3(-23, 86.5, -12.5), "hub", "§e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe next relay is on top of the Auction House.");

        final String relayName;
        final Vec3 waypoint;
        final String island;
        private final Pattern chatPattern;

        Relay(String relayName, Vec3 waypoint, String island, String chatMessage) {
            this.relayName = relayName;
            this.waypoint = waypoint;
            this.island = island;
            // The message is quoted, so any characters in it count literally and not as regex
            // syntax.
            this.chatPattern = Pattern.compile(Pattern.quote(chatMessage));
        }

        boolean checkChatMessage(String message) {
            // matches() needs the whole message to equal the announcement, codes included, so a
            // partial or reformatted line fails.
            return this.chatPattern.matcher(message).matches();
        }
    }

    /**
     * The last announced relay; read by rendering and cleared on completion.
     */
    private static @Nullable Vec3 waypoint = null;
    private static @Nullable String waypointName = null;
    /**
     * Empty means no relay is pending, so it only equals a mode that is also empty.
     */
    private static String island = "";
    private TiaRelayWaypoints() {}

    private static ShInvConfig.TiaRelay config() {
        return ShInventory.config().tiaRelay;
    }

    static void onChat(String message) {
        // With the option off nothing is recorded or cleared, so any earlier stored relay stays as
        // it was.
        if (!config().nextWaypoint) return;

        // The first relay whose announcement matches wins and ends the method, so an announcement
        // is never also checked against the completion text.
        for (Relay relay : Relay.values()) {
            if (relay.checkChatMessage(message)) {
                waypoint = relay.waypoint;
                waypointName = relay.relayName;
                island = relay.island;
                return;
            }
        }
        if (message.equals("§aYou completed the maintenance on the relay!")) {
            // The name is kept, but with the position null nothing is drawn and
            // waypointNameForTesting reports null.
            waypoint = null;
            island = "";
        }
    }

    static void onRenderWorld(WorldRender render) {
        if (!ShInventory.ready() || !SkyblockState.skyblockFeaturesActive()) return;
        String mode = SkyblockState.mode();
        // The all-relays mode takes precedence and returns early, so the stored next relay is
        // never drawn on top of it.
        if (config().allWaypoints) {
            for (Relay relay : Relay.values()) {
                if (relay.island.equals(mode)) {
                    CrimsonIsleReputationHelper.drawWaypointFilled(render, relay.waypoint, LIGHT_PURPLE);
                    CrimsonIsleReputationHelper.drawDynamicText(render, relay.waypoint, "§d" + relay.relayName, 1.5);
                }
            }
            return;
        }
        if (!config().nextWaypoint) return;
        // Hides the stored relay when the player is on another island, e.g. a crimson_isle relay
        // while the mode is hub.
        if (!mode.equals(island)) return;
        // Copied into a local once, so the null check and the drawing calls use the same value.
        Vec3 waypoint = TiaRelayWaypoints.waypoint;
        if (waypoint == null) return;
        CrimsonIsleReputationHelper.drawWaypointFilled(render, waypoint, LIGHT_PURPLE);
        CrimsonIsleReputationHelper.drawDynamicText(render, waypoint, "§d" + waypointName, 1.5);
    }

    /**
     * Whether a sound played at {@code pos} comes from a relay on the current island; with the
     * mute option on it is silenced, except while a relay menu is open (the puzzle needs it).
     */
    static boolean muteSound(Vec3 pos) {
        // Nothing is muted while a relay menu is open, even with the option on.
        if (!config().tiaRelayMute || TiaRelayHelper.inRelayMenu()) return false;
        String mode = SkyblockState.mode();
        for (Relay relay : Relay.values()) {
            // A squared distance of at most 9 means within 3 blocks; a sound 2 blocks away gives 4
            // and is muted, one 4 blocks away gives 16 and is not.
            if (relay.island.equals(mode) && relay.waypoint.distanceToSqr(pos) <= 9) return true;
        }
        return false;
    }

    public static @Nullable String waypointNameForTesting() {
        // Returns null whenever no waypoint is set, even if a name is still stored.
        return waypoint == null ? null : waypointName;
    }
}
