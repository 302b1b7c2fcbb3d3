/*
 * Decides whether an armor stand is a boss-fight damage splash that a caller can hide: shouldHide
 * checks the entity type, a config toggle and the dungeon boss area, then isDamageSplash checks
 * the stand itself and its name.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import java.util.regex.Pattern;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class DungeonBossHideDamageSplash {
    /**
     * An optional leading ✧ or ✯, then digits, then any run of the listed suffix symbols; the
     * whole name must match.
     */
    private static final Pattern DAMAGE =
            Pattern.compile("[✧✯]?\\d+[⚔+✧❤♞☄✷ﬗ✯]*");

    private DungeonBossHideDamageSplash() {
    }

    public static boolean shouldHide(final Entity entity) {
        if (!(entity instanceof ArmorStand stand)) {
            return false;
        }
        if (!ShDungeonChat.config().dungeon.damageSplashBoss) {
            return false;
        }
        if (!ShDungeonApi.inDungeon() || !DungeonManager.isInBoss()) {
            return false;
        }
        return isDamageSplash(stand);
    }

    static boolean isDamageSplash(final ArmorStand stand) {
        // Stands older than 300 ticks are not treated as splashes.
        if (stand.tickCount > 300) {
            return false;
        }
        if (!stand.hasCustomName()) {
            return false;
        }
        if (stand.isDeadOrDying()) {
            return false;
        }

        // Colors and commas are stripped first, so a name such as "✧1,234✧" becomes "✧1234✧" and
        // matches.
        final String text = MiscText.removeColor(stand.getName().getString()).replace(",", "");
        return DAMAGE.matcher(text).matches();
    }
}
