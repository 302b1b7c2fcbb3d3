/*
 * Each tick inside a glacite mineshaft, armour stands whose head item maps to a corpse type are
 * added to a shared static map with a zero counter. Each counter rises while a sight ray reaches
 * its stand and drops back to zero when none does. When a counter reaches the threshold, every
 * listener gets the type, a point one block above the stand, and whether all corpses are found.
 * The expected total comes from tab list lines, so onTabList must run before areAllCorpsesFound
 * can return true, and onWorldChange resets both the map and the total.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Tracks corpse armour stands in a glacite mineshaft, counts how long each has been in line of sight
// and notifies listeners once a corpse has been seen long enough.
public final class CorpseSightings {

    private CorpseSightings() {
    }

    /**
     * Counts consecutive visible ticks. Entries at or above it are skipped in onTick, so each
     * stand fires fireFound only once.
     */
    private static final int MARK_AS_FOUND_TICKS_THRESHOLD = 10;
    /**
     * After colour removal, a line such as "  Name: NOT LOOTED" or "Name: LOOTED" matches, so
     * looted and unlooted corpses both add to the count.
     */
    static final Pattern TAB_WIDGET_CORPSE = Pattern.compile("\\s*(?<corpse>\\w+): (?:NOT )?LOOTED\\s*");

    @FunctionalInterface
    interface Listener {
        void onCorpseFound(ShCorpseType corpseType, Vec3 location, boolean allFound);
    }

    /**
     * Copy-on-write lets onFound add listeners while fireFound is iterating.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    // armour stand -> how many consecutive ticks it has been visible
    private static final Map<ArmorStand, Integer> CORPSE_ENTITIES = new LinkedHashMap<>();
    private static int totalCorpseCount = 0;

    static void onFound(Listener listener) {
        LISTENERS.add(listener);
    }

    /**
     * With a total of 4, four tracked stands all at 10 or more give true. Three tracked stands, or
     * a total of 0 because no tab list has been seen yet, give false.
     */
    static boolean areAllCorpsesFound() {
        return totalCorpseCount > 0
                && totalCorpseCount == CORPSE_ENTITIES.size()
                && CORPSE_ENTITIES.values().stream().allMatch(ticks -> ticks >= MARK_AS_FOUND_TICKS_THRESHOLD);
    }

    static void onWorldChange() {
        CORPSE_ENTITIES.clear();
        totalCorpseCount = 0;
    }

    static void onTick(Minecraft client) {
        if (!MiningUtil.isInGlaciteMineshaft()) return;

        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        if (world == null || player == null) return;

        for (Entity entity : world.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand armorStand)) continue;
            // containsKey skips a stand instance that is already tracked. The UUID scan below also
            // skips a different object that carries a tracked UUID.
            if (CORPSE_ENTITIES.containsKey(armorStand)) continue;

            String helmet = MiscItems.internalName(armorStand.getItemBySlot(EquipmentSlot.HEAD));
            if (ShCorpseType.fromHelmet(helmet) != null
                    && CORPSE_ENTITIES.keySet().stream().noneMatch(stand -> stand.getUUID().equals(armorStand.getUUID()))) {
                CORPSE_ENTITIES.put(armorStand, 0);
            }
        }

        for (Map.Entry<ArmorStand, Integer> entry : CORPSE_ENTITIES.entrySet()) {
            if (entry.getValue() >= MARK_AS_FOUND_TICKS_THRESHOLD) continue;

            ArmorStand stand = entry.getKey();
            boolean inSight = canBeSeen(client, stand.position());
            // Resetting means the ticks must be consecutive: nine visible ticks followed by one
            // blocked tick put the count back to 0.
            if (!inSight) {
                entry.setValue(0);
                continue;
            }

            String helmet = MiscItems.internalName(stand.getItemBySlot(EquipmentSlot.HEAD));
            ShCorpseType type = ShCorpseType.fromHelmet(helmet);
            // This is null when the head item no longer maps to a type. The entry stays in the map
            // but does not count up.
            if (type == null) continue;

            int newTicks = entry.getValue() + 1;
            entry.setValue(newTicks);
            if (newTicks >= MARK_AS_FOUND_TICKS_THRESHOLD) {
                fireFound(type, stand.position().add(0.0, 1.0, 0.0));
            }
        }
    }

    static void fireFound(ShCorpseType type, Vec3 location) {
        // This runs after the stand's counter has reached the threshold, so the last corpse found
        // reports true.
        boolean allFound = areAllCorpsesFound();
        for (Listener listener : LISTENERS) {
            ShMining.safe("corpse found", () -> listener.onCorpseFound(type, location, allFound));
        }
    }

    static void onTabList(List<String> lines) {
        if (!MiningUtil.isInGlaciteMineshaft()) return;

        int corpseCount = 0;
        for (String line : lines) {
            String cleanLine = MiscText.removeColor(line);
            if (TAB_WIDGET_CORPSE.matcher(cleanLine).matches()) corpseCount++;
        }
        // The total is overwritten on every call, and becomes 0 when no line matches.
        totalCorpseCount = corpseCount;
    }

    // visible if an unobstructed ray from the eye reaches any point from 1 below to 3 above the position
    private static boolean canBeSeen(Minecraft client, Vec3 position) {
        LocalPlayer player = client.player;
        if (player == null || client.level == null) return false;

        Vec3 eye = player.getEyePosition();
        // Tries five heights in turn and skips any target 150 or more away. It returns on the
        // first ray that hits no block collider; fluids never block the ray.
        for (int y = -1; y <= 3; y++) {
            Vec3 target = position.add(0.0, y, 0.0);
            if (eye.distanceTo(target) >= 150.0) continue;
            HitResult result = client.level.clip(new ClipContext(
                    eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (result.getType() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * Builds foundCount stands already at the threshold, with ids -10000, -10001 and so on. When
     * foundCount equals totalCount and is above 0, areAllCorpsesFound returns true.
     */
    static void setForTesting(int totalCount, int foundCount) {
        CORPSE_ENTITIES.clear();
        totalCorpseCount = totalCount;
        for (int i = 0; i < foundCount; i++) {
            ArmorStand stand = new ArmorStand(Minecraft.getInstance().level, 0.0, 0.0, 0.0);
            stand.setId(-10000 - i);
            CORPSE_ENTITIES.put(stand, MARK_AS_FOUND_TICKS_THRESHOLD);
        }
    }
}
