/*
 * Shows the state of the château's blood effigies. onRepoReload loads their locations and resizes
 * broken and respawnAt to match, so index i refers to one effigy in all three. onSidebar sets the
 * broken flags from the sidebar heart colours. onSecondPassed reads respawn timers from nearby
 * armour stands. onRenderWorld marks intact effigies in red and broken ones with an unknown or
 * upcoming respawn time. A world change clears the flags and timers but keeps the locations.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.fishing.skyhanni.ShRender;
import dev.altevo.skyme.features.misc.bits.BitsApi;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * Stillgore Château blood effigies: their places come from the "RiftEffigies" repo constant
 * ("locations": ["x:y:z", ...]), which are broken comes from the sidebar's "Effigies: ⧯⧯⧯⧯⧯⧯" (grey =
 * broken), and the respawn time from the "Respawn in 2m 5s" stand beside each.
 */
final class RiftBloodEffigies {
    /**
     * Each heart is a colour code followed by ⧯, and the group holds the whole run of hearts.
     */
    static final Pattern SIDEBAR = Pattern.compile("^Effigies: (?<hearts>(?:§.⧯)+).*$");
    /**
     * Minutes and seconds are both optional: "Respawn in 2m 5s" gives m = 2 and s = 5, while
     * "Respawn in 45s" gives only s.
     */
    static final Pattern RESPAWN = Pattern.compile("Respawn in (?:(?<m>\\d+)m ?)?(?:(?<s>\\d+)s)?");

    private static List<Vec3> locations = List.of();
    private static boolean[] broken = new boolean[0];
    /**
     * A value of 0 means the respawn time is unknown.
     */
    private static long[] respawnAt = new long[0];

    private RiftBloodEffigies() {
    }

    static RiftMirrorverseConfig.BloodEffigies config() {
        return RiftMirrorverse.config().stillgoreChateau.bloodEffigies;
    }

    static void onRepoReload() {
        JsonObject data = RiftMirrorverse.repo("RiftEffigies");
        List<Vec3> loaded = new ArrayList<>();
        if (data != null && data.has("locations")) {
            for (JsonElement element : data.getAsJsonArray("locations")) {
                String[] c = element.getAsString().split(":");
                loaded.add(new Vec3(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2])));
            }
        }
        locations = List.copyOf(loaded);
        broken = new boolean[locations.size()];
        respawnAt = new long[locations.size()];
    }

    static void onSidebar(Minecraft minecraft) {
        if (!RiftApi.inStillgoreChateau()) return;
        for (String line : BitsApi.readSidebar(minecraft)) {
            Matcher matcher = SIDEBAR.matcher(line.strip());
            if (!matcher.matches()) continue;
            // Splitting on ⧯ leaves one colour code per heart: "§c⧯§7⧯" becomes ["§c", "§7"],
            // because split drops the trailing empty string.
            String[] hearts = matcher.group("hearts").split("⧯");
            // Bounded by both lengths, so hearts beyond the known locations are ignored.
            for (int i = 0; i < hearts.length && i < broken.length; i++) {
                // A grey heart means broken. An intact effigy loses its timer, so after a later
                // break it shows an unknown time until a stand is read again.
                boolean nowBroken = hearts[i].equals("§7");
                if (!nowBroken) respawnAt[i] = 0;
                broken[i] = nowBroken;
            }
            // Only the first matching sidebar line is used.
            return;
        }
    }

    static void onSecondPassed(Minecraft minecraft) {
        if (!config().enabled || !RiftApi.inStillgoreChateau() || minecraft.level == null) return;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand)) continue;
            Matcher matcher = RESPAWN.matcher(entity.getName().getString());
            if (!matcher.find()) continue;
            for (int i = 0; i < locations.size(); i++) {
                // 25 is 5 squared, so a stand counts for every effigy within 5 blocks of it.
                if (locations.get(i).distanceToSqr(entity.position()) > 25) continue;
                // "2m 5s" gives 125 seconds, so respawnAt becomes now + 125000 ms.
                long seconds = (matcher.group("m") == null ? 0 : Long.parseLong(matcher.group("m")) * 60)
                        + (matcher.group("s") == null ? 0 : Long.parseLong(matcher.group("s")));
                respawnAt[i] = System.currentTimeMillis() + seconds * 1000;
            }
        }
    }

    static void onWorldChange() {
        broken = new boolean[locations.size()];
        respawnAt = new long[locations.size()];
    }

    static void onRenderWorld(WorldRender render) {
        if (!config().enabled || !RiftApi.inStillgoreChateau()) return;
        long now = System.currentTimeMillis();
        for (int i = 0; i < locations.size() && i < broken.length; i++) {
            Vec3 location = locations.get(i);
            if (!broken[i]) {
                ShRender.drawWaypointFilled(render, location, 0xFFFF5555, true, true);
                ShRender.drawDynamicText(render, location.add(0.5, 1.5, 0.5), "§cEffigy", 1.5);
                continue;
            }
            if (respawnAt[i] == 0) {
                if (config().unknownTime) ShRender.drawDynamicText(render, location.add(0.5, 1.5, 0.5), "§7Unknown Time", 1.5);
                continue;
            }
            // Whole seconds left, clamped at 0 once the time has passed.
            long left = Math.max(0, respawnAt[i] - now) / 1000;
            // respawningSoonTime is in minutes: 2 shows the countdown at 120 seconds or less;
            // broken effigies with a later timer draw nothing.
            if (config().respawningSoon && left <= config().respawningSoonTime * 60L) {
                ShRender.drawWaypointFilled(render, location, 0xFFFFFF55, true, true);
                ShRender.drawDynamicText(render, location.add(0.5, 1.5, 0.5), "§eRespawning in " + left / 60 + "m " + left % 60 + "s", 1.5);
            }
        }
    }
}
