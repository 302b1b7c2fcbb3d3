/*
 * Handles Vanquisher positions both ways: a keypress or the spawn sound sends the player's own
 * coordinates to party chat, and onChat turns matching chat lines into waypoints. WAYPOINTS and
 * SEEN_AT share player names as keys. onChat writes both, the render callback drops entries older
 * than KEEP_MILLIS from both before drawing, and a level change clears both. Every path checks the
 * enabled setting and that the player is on the Crimson Isle.
 */
package dev.altevo.skyme.features.crimson.nether;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationHelper;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Vanquisher sharing: a Vanquisher spawning next to you (its spawn sound) posts its coordinates to party
 * chat; coordinates others post with "Vanquisher" (in party chat, or all chat when so configured)
 * become a waypoint for two minutes, until it is reported dead.
 */
public final class VanquisherWaypointShare {
    /**
     * The channel group matches either "Party > " or nothing, so it is never null, and an empty
     * value means all chat. An optional bracketed rank may come before the name, commas after x
     * and y are optional, and "Vanquisher" must appear after the z value, e.g. "Party > Name: x:
     * -12, y: 80, z: 5 | Vanquisher".
     */
    private static final Pattern SHARED = Pattern.compile(
            "^(?<channel>Party > |)(?:\\[[^\\]]+] )?(?<name>\\w{1,16}): x: (?<x>-?\\d+),? y: (?<y>-?\\d+),? z: (?<z>-?\\d+).*Vanquisher.*$");
    /**
     * Two minutes in milliseconds.
     */
    private static final long KEEP_MILLIS = 120_000;
    private static final float[] COLOR = {0.6F, 0.1F, 1.0F};
    private static final Map<String, Vec3> WAYPOINTS = new LinkedHashMap<>();
    /**
     * Holds the time of each name's latest share. A player who shares again replaces their
     * waypoint and restarts the two minutes.
     */
    private static final Map<String, Long> SEEN_AT = new LinkedHashMap<>();
    /**
     * Starts at 0, so the first spawn sound always shares.
     */
    private static long lastShared;
    /** Shares the player's own position as a Vanquisher spot; unbound until set or imported. */
    private static final KeyMapping SHARE_KEY = new KeyMapping("key.skyme.vanquisherShare", -1,
            SkyMe.KEYBINDING_CATEGORY);

    private VanquisherWaypointShare() {
    }

    private static boolean enabled() {
        return SkyMeConfigManager.get().shFishingCrimson.vanquisher.enabled;
    }

    public static void init() {
        KeyMappingHelper.registerKeyMapping(SHARE_KEY);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press; each press sends one message.
            while (SHARE_KEY.consumeClick()) {
                if (enabled() && client.player != null && CrimsonIsleReputationHelper.inCrimsonIsle()) {
                    Vec3 pos = client.player.position();
                    // Coordinates are floored before the int cast, so e.g. x -12.3 becomes -13
                    // rather than -12.
                    Scheduler.sendCommand("pc x: " + (int) Math.floor(pos.x) + ", y: " + (int) Math.floor(pos.y) + ", z: "
                            + (int) Math.floor(pos.z) + " | Vanquisher");
                }
            }
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            String text = ChatFormatting.stripFormatting(message.getString());
            // Formatting and outer spaces are removed before matching, and overlay messages are
            // ignored.
            if (!overlay && text != null) onChat(text.strip());
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            WAYPOINTS.clear();
            SEEN_AT.clear();
        });
        WorldRender.register(render -> {
            long now = System.currentTimeMillis();
            // Expiry happens while drawing: an entry older than KEEP_MILLIS leaves SEEN_AT and
            // takes its waypoint with it.
            SEEN_AT.entrySet().removeIf(entry -> {
                boolean old = now - entry.getValue() > KEEP_MILLIS;
                if (old) WAYPOINTS.remove(entry.getKey());
                return old;
            });
            WAYPOINTS.forEach((name, pos) -> {
                // The box and beam sit on the block that contains the shared point, and the label
                // is offset half a block in and 1.5 blocks up.
                render.submitFilledBoxWithBeaconBeam(BlockPos.containing(pos), COLOR, 0.5F, true);
                render.submitText(Component.literal("§5Vanquisher §7(" + name + ")"), pos.add(0.5, 1.5, 0.5), true);
            });
        });
    }

    /** A sound played: the Vanquisher's spawn sound near you shares its position once a minute at most. */
    public static void onPlaySound(String name, float pitch, float volume, Vec3 pos) {
        if (!enabled() || !CrimsonIsleReputationHelper.inCrimsonIsle() || !name.equals("entity.wither.spawn")) return;
        long now = System.currentTimeMillis();
        // A spawn sound within 60 seconds of the last share is ignored.
        if (now - lastShared < 60_000) return;
        lastShared = now;
        String text = "x: " + (int) Math.floor(pos.x) + ", y: " + (int) Math.floor(pos.y) + ", z: " + (int) Math.floor(pos.z) + " | Vanquisher";
        // Sent through sendAutomaticCommand with the current time, unlike the keypress path, which
        // uses sendCommand.
        Scheduler.sendAutomaticCommand("pc " + text, now);
    }

    /** Takes over another mod's share key code; -1 (none) leaves the key as it is. */
    public static void importShareKey(int keyCode) {
        // -1 means no key. resetMapping refreshes the key lookup so the new key works at once.
        if (keyCode < 0) return;
        SHARE_KEY.setKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        KeyMapping.resetMapping();
    }

    static void onChat(String text) {
        if (!enabled() || !CrimsonIsleReputationHelper.inCrimsonIsle()) return;
        Matcher matcher = SHARED.matcher(text);
        if (!matcher.matches()) {
            // A line that is not a share can still end all waypoints: a death notice or a Nether
            // Star drop clears WAYPOINTS, and SEEN_AT entries then expire on their own.
            if (text.contains("VANQUISHER DOWN") || text.startsWith("RARE DROP! Nether Star")) WAYPOINTS.clear();
            return;
        }
        boolean party = !matcher.group("channel").isEmpty();
        // All-chat shares are taken only when readGlobalChat is on.
        if (!party && !SkyMeConfigManager.get().shFishingCrimson.vanquisher.readGlobalChat) return;
        String name = matcher.group("name");
        // The whole-number coordinates become the waypoint, which BlockPos.containing turns back
        // into that block when drawn.
        WAYPOINTS.put(name, new Vec3(Integer.parseInt(matcher.group("x")), Integer.parseInt(matcher.group("y")), Integer.parseInt(matcher.group("z"))));
        SEEN_AT.put(name, System.currentTimeMillis());
        SkyMe.message(Component.literal(name + " shared a Vanquisher!").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
