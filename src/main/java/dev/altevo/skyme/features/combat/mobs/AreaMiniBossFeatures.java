package dev.altevo.skyme.features.combat.mobs;

import dev.altevo.skyme.features.combat.Combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Highlights area mini-bosses (Soul of the Alpha, Voidling Extremist, ...) with a
 * per-type glow. Tracks live spawns via {@link SkyblockMobs} and maps each
 * tracked mini-boss to its glow color.
 */
public final class AreaMiniBossFeatures {

    /**
     * Weak keys let a mob that never despawns through the callback drop out once unreachable;
     * every put, get and remove goes through the synchronized wrapper.
     */
    private static final Map<SkyblockMobs.Mob, Integer> CURRENT_MOBS = Collections.synchronizedMap(new WeakHashMap<>());

    private AreaMiniBossFeatures() {
    }

    public static void init() {
        SkyblockMobs.onSpawn(AreaMiniBossFeatures::onMobSpawn);
        SkyblockMobs.onDespawn(CURRENT_MOBS::remove);
    }

    static void onMobSpawn(SkyblockMobs.Mob mob) {
        for (AreaMiniBossType type : AreaMiniBossType.values()) {
            if (type.displayName.equals(mob.name)) {
                // The alpha byte is OR-ed over rgb, so rgb must keep its top byte zero. For
                // example, Old Wolf gives (60 << 24) | 0xFFAA00 = 0x3CFFAA00.
                CURRENT_MOBS.put(mob, (type.colorTransparency << 24) | type.rgb);
                // The first matching type wins, so display names must stay unique across the enum.
                return;
            }
        }
    }

    /** Packed glow color for {@code entity} as an area mini-boss, or 0. Gated on the setting + not invisible. */
    static int getColor(Entity entity) {
        // An empty map means no mini-boss is tracked, which skips the mob lookup for every entity.
        if (!Combat.config().mobs.areaBossHighlight || CURRENT_MOBS.isEmpty()) return 0;
        SkyblockMobs.Mob mob = SkyblockMobs.mobOf(entity);
        if (mob != null && mob.isHighlightPart(entity) && !mob.isInvisible()) {
            Integer color = CURRENT_MOBS.get(mob);
            // A mob that is tracked but is not a mini-boss has no entry and gets 0.
            return color == null ? 0 : color;
        }
        return 0;
    }

    enum AreaMiniBossType {
        // RGB colors; the alpha byte is taken from colorTransparency.
        GOLDEN_GHOUL("Golden Ghoul", 0x00FFFF55, 127),
        OLD_WOLF("Old Wolf", 0x00FFAA00, 60),
        SOUL_OF_THE_ALPHA("Soul of the Alpha", 0x00FFAA00, 60),
        VOIDLING_EXTREMIST("Voidling Extremist", 0x00FF55FF, 127),
        MILLENNIA_AGED_BLAZE("Millennia-Aged Blaze", 0x00AA0000, 60);

        final String displayName;
        final int rgb;
        final int colorTransparency;

        AreaMiniBossType(String displayName, int rgb, int colorTransparency) {
            this.displayName = displayName;
            this.rgb = rgb;
            this.colorTransparency = colorTransparency;
        }
    }
}
