/*
 * Groups the armour stands of one present by how close they are, and maps each stand's UUID to the
 * shared JerryPresent so a caller can ask get(uuid).shouldHide(). Only a "To:" tag decides
 * ownership, by comparing its name with the local user's name. "From:" and "CLICK TO OPEN" tags
 * and the unnamed head inherit the verdict of a present already found next to them, so the result
 * depends on the order in which stands load. Entries leave the map only through clear().
 */
package dev.altevo.skyme.features.misc.hide;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A Jerry's Workshop present as seen in the world: the armour stands that make up one present (its
 * "From:" / "To:" / "CLICK TO OPEN" name tags and the gift head) and whether it belongs to another
 * player. Presents meant for someone else are hidden when the option is on.
 */
public final class JerryPresent {
    /**
     * An optional bracketed prefix is skipped; the name is captured as word characters only.
     */
    private static final Pattern TO = Pattern.compile("To: (?:\\[[^]]+] )?(?<name>\\w+)");
    private static final Pattern FROM = Pattern.compile("From: (?:\\[[^]]+] )?(?<name>\\w+)");
    /** Stands of one present stack within this many blocks horizontally. */
    private static final double SAME_PRESENT = 0.5;

    /**
     * Many stand UUIDs point to the same JerryPresent instance.
     */
    private static final Map<UUID, JerryPresent> BY_ENTITY = new HashMap<>();

    private final Vec3 position;
    /**
     * Mutable, because a "To:" tag that loads later can overwrite the verdict.
     */
    private boolean othersPresent;

    private JerryPresent(Vec3 position, boolean othersPresent) {
        this.position = position;
        this.othersPresent = othersPresent;
    }

    public boolean shouldHide() {
        return othersPresent;
    }

    public static @Nullable JerryPresent get(UUID entity) {
        return BY_ENTITY.get(entity);
    }

    public static void clear() {
        BY_ENTITY.clear();
    }

    /** Classifies a freshly loaded armour stand as part of a present. */
    public static void detectJerryPresent(LivingEntity entity) {
        if (!(entity instanceof ArmorStand stand)) return;
        Vec3 position = stand.position();
        JerryPresent near = nearby(position);
        // A head with no present beside it is not remembered at all.
        if (stand.getCustomName() == null) {
            // The gift head has no name; it joins a present found next to it.
            if (near != null) BY_ENTITY.put(stand.getUUID(), near);
            return;
        }
        String name = MiscText.removeColor(stand.getCustomName().getString()).trim();
        Matcher to = TO.matcher(name);
        boolean others;
        if (to.matches()) {
            others = !to.group("name").equalsIgnoreCase(self());
        } else if (FROM.matcher(name).matches() || name.equals("CLICK TO OPEN")) {
            // A "From:" or "CLICK TO OPEN" tag counts as someone else's only if a nearby present
            // already says so; on its own it starts as the player's own.
            others = near != null && near.othersPresent;
        } else {
            return;
        }
        // The first tag seen creates the present at its own position, and that position becomes
        // the anchor that nearby() measures from.
        if (near == null) {
            near = new JerryPresent(position, others);
        } else if (to.matches()) {
            near.othersPresent = others;
        }
        BY_ENTITY.put(stand.getUUID(), near);
    }

    private static @Nullable JerryPresent nearby(Vec3 position) {
        for (JerryPresent present : BY_ENTITY.values()) {
            double dx = present.position.x - position.x;
            double dz = present.position.z - position.z;
            // Compares squared horizontal distance against 0.25. Example: offsets of 0.3 and 0.4
            // give 0.09 + 0.16 = 0.25, which counts as the same present as long as the heights
            // differ by less than 3. The first match in map iteration order is returned.
            if (dx * dx + dz * dz <= SAME_PRESENT * SAME_PRESENT && Math.abs(present.position.y - position.y) < 3) {
                return present;
            }
        }
        return null;
    }

    private static String self() {
        // Compared case-insensitively against the "To:" name.
        return Minecraft.getInstance().getUser().getName();
    }
}
