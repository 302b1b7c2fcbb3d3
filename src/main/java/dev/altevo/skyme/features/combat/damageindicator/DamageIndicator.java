/*
 * Follows boss mobs near the player and draws their health and status over them in the world. On
 * every fifth client tick a scan prunes dead or removed entries, then pairs each named armor stand
 * whose colourless text has a heart and a known boss name with the nearest living non-player mob
 * below it. Entries are keyed by entity id. The world renderer reads that map every frame, and
 * shouldHide, closestBoss and getDistanceTo read it for other features. onEntityHealthUpdate
 * refreshes the cached health that the percentage uses, and a level change empties the map so no
 * entry carries into the next level.
 */
package dev.altevo.skyme.features.combat.damageindicator;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.slayer.demonlord.DaggerAlert;
import dev.altevo.skyme.features.slayer.hud.SlayerBossBar;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerQuestTime;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerSpiderFeatures;
import dev.altevo.skyme.features.slayer.skyhanni.VampireSlayerFeatures;
import dev.altevo.skyme.features.slayer.voidgloom.LazerTimer;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Follows the bosses around the player: each boss name tag is tied to the mob under it, and the
 * health its tag shows (or the mob's own health) is drawn large over the boss. Offers the closest boss
 * to the Kuudra panel and the distance to a kind of boss to other features.
 */
public final class DamageIndicator {
    /**
     * Reads the health from a colourless tag: "Revenant Horror 1.2M❤" gives health "1.2M", and
     * "500/1,000❤" gives health "500" with max "1,000"; only the health group is read.
     */
    private static final Pattern TAG_HEALTH = Pattern.compile("(?<health>[\\d.,]+[kKmMbB]?)(?:/(?<max>[\\d.,]+[kKmMbB]?))?❤");
    /** A damage splash: "12,345", or a crit "✧12,345✧" with its marks. */
    private static final Pattern SPLASH = Pattern.compile("^[✧✯]?[\\d,]+[✧✯♞☄❤⚔]*$");
    /**
     * Blocks around the player box that the scan searches; the same distance is passed to
     * canBeSeen before a boss is drawn.
     */
    private static final double RANGE = 64.0;

    /** What the HP panel shows of a boss: its name, its health text, and any status shown above it. */
    public record BossView(String name, String health, String above) {
    }

    /**
     * One followed boss: the mob, the tag stand it was found under, its kind, when tracking began,
     * the last health seen and the highest health its tag has shown.
     */
    private static final class Tracked {
        final LivingEntity entity;
        final ArmorStand tag;
        final BossType type;
        /**
         * Set when the entry is made, so the slayer kill time counts from the first scan that
         * found the boss.
         */
        final long start = System.currentTimeMillis();
        float lastHealth;
        /**
         * Starts at 0 and only rises, and it is updated only while the steak line is drawn.
         */
        double maxTagHealth;

        Tracked(LivingEntity entity, ArmorStand tag, BossType type) {
            this.entity = entity;
            this.tag = tag;
            this.type = type;
            this.lastHealth = entity.getHealth();
        }
    }

    /**
     * Keyed by the mob's entity id, so a second tag over the same mob never replaces the first
     * pairing.
     */
    private static final Map<Integer, Tracked> BOSSES = new HashMap<>();
    private static int ticks;

    private DamageIndicator() {
    }

    private static CombatConfig.DamageIndicator config() {
        return Combat.config().damageIndicator;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Scans run on every fifth client tick; the frames in between draw from the last
            // scan's result.
            if (++ticks % 5 == 0) Combat.safe("damage indicator", () -> scan(client));
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> BOSSES.clear());
        WorldRender.register(DamageIndicator::render);
    }

    private static void scan(Minecraft client) {
        // Pruning comes before the level and activity checks, so stale bosses are dropped even
        // when the search itself is skipped.
        BOSSES.values().removeIf(boss -> boss.entity.isRemoved() || !boss.entity.isAlive() || boss.tag.isRemoved());
        if (client.level == null || client.player == null || !Combat.active()) return;
        AABB around = client.player.getBoundingBox().inflate(RANGE);
        // Only stands with a custom name are fetched; the heart and a known boss name must then
        // both appear in the colourless text.
        for (ArmorStand stand : client.level.getEntitiesOfClass(ArmorStand.class, around, ArmorStand::hasCustomName)) {
            String text = MiscText.removeColor(stand.getName().getString());
            if (!text.contains("❤")) continue;
            BossType type = BossType.fromTag(text);
            if (type == null) continue;
            LivingEntity boss = below(stand);
            // A boss already followed keeps its first tag and its start time.
            if (boss != null && !BOSSES.containsKey(boss.getId())) BOSSES.put(boss.getId(), new Tracked(boss, stand, type));
        }
    }

    /**
     * The box spans 1.5 blocks each way horizontally, from 5 blocks under the tag to half a block
     * above it; among living mobs there that are neither stands nor players, the one closest to
     * the tag by squared distance wins, and null means none was found.
     */
    private static @Nullable LivingEntity below(ArmorStand stand) {
        AABB box = new AABB(stand.getX() - 1.5, stand.getY() - 5, stand.getZ() - 1.5, stand.getX() + 1.5, stand.getY() + 0.5, stand.getZ() + 1.5);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity entity : stand.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> !(e instanceof ArmorStand) && !(e instanceof Player) && e.isAlive())) {
            double distance = entity.distanceToSqr(stand);
            if (distance < bestDistance) {
                best = entity;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Both the master switch and the category list must allow the boss's category.
     */
    private static boolean shown(Tracked boss) {
        return config().enabled && config().bossesToShow.contains(boss.type.category);
    }

    /** The health text of a boss: what its tag shows, or else the mob's own health. */
    private static String health(Tracked boss) {
        Matcher matcher = TAG_HEALTH.matcher(MiscText.removeColor(boss.tag.getName().getString()));
        // Falls back to the mob's own health, shortened by MiscText, when the tag holds no
        // heart-suffixed number.
        String health = matcher.find() ? matcher.group("health") : MiscText.shortFormat(boss.entity.getHealth());
        return "§a" + health + "§c❤";
    }

    private static void render(WorldRender render) {
        if (!config().enabled) return;
        for (Tracked boss : BOSSES.values()) {
            if (!shown(boss) || !CombatUtils.canBeSeen(boss.entity, RANGE)) continue;
            // Text is anchored half a block above the top of the mob's bounding box.
            Vec3 pos = boss.entity.position().add(0, boss.entity.getBbHeight() + 0.5, 0);
            // The Voidgloom's laser phase (as the lazer timer counts it) shows its time left in place of the health.
            boolean laser = config().laserPhaseTimer && boss.type == BossType.VOIDGLOOM_SERAPH && LazerTimer.isActive()
                    && SlayerManager.isSelectedBoss(boss.entity.getUUID());
            // The timer value is divided by 20 and printed with one decimal, so 130 reads "Laser:
            // 6.5s".
            String shown = laser ? String.format(java.util.Locale.ROOT, "§dLaser: %.1fs", LazerTimer.remaining() / 20.0) : health(boss);
            if (laser && config().showHealthDuringLaser) shown += " " + health(boss);
            // The main line is drawn at scale 2.5; the name and the status line follow at 1.5,
            // with offsets of -12 and 12.
            render.submitText(Component.literal(shown), pos, 2.5F, true);
            if (config().bossName != CombatConfig.NameVisibility.HIDDEN) {
                render.submitText(Component.literal(boss.type.bossName).withStyle(ChatFormatting.GOLD), pos, 1.5F, -12F, true);
            }
            // The status line is built from pieces that each end in a space; it is stripped and
            // drawn only if something was added.
            String below = boss.type == BossType.RIFTSTALKER_BLOODFIEND && config().vampirePercentage ? percent(boss) + " " : "";
            if (boss.type == BossType.RIFTSTALKER_BLOODFIEND && config().vampireHpTillSteak) {
                // The Bloodfiend can be staked at a fifth of the most health its tag has shown.
                double tagHealth = SlayerBossBar.parseHealth(boss.tag.getName().getString());
                // Keeps the peak tag health seen since tracking began, which the steak amount is
                // measured against.
                boss.maxTagHealth = Math.max(boss.maxTagHealth, tagHealth);
                // With share s, peak P and current C, the line shows max(0, C - s*P), so it never
                // goes negative once the boss drops below the threshold.
                below += "§c" + MiscText.shortFormat(Math.max(0, tagHealth - boss.maxTagHealth * VampireSlayerFeatures.STEAK_SHARE)) + "❤ till steak ";
            }
            // The Hellion Shield a blaze boss wears is named by the attunement on its tags.
            DaggerAlert.Attunement shield = config().blazeShieldName && boss.type.isBlazeBoss() ? DaggerAlert.attunementOf(boss.entity) : null;
            if (shield != null) below += shield.color + shield.name() + " ";
            if (config().spiderShowInvincible && boss.type.category == CombatConfig.BossCategory.TARANTULA_BROODFATHER
                    && SlayerSpiderFeatures.isInvincible(boss.tag.getName().getString())) below += "§eInvincible ";
            // A tier 5 Tarantula is fought in two phases: the Broodfather, then the Conjoined Brood.
            if (config().spiderPhaseDisplay && boss.type == BossType.CONJOINED_BROOD) below += "§5Phase 2 ";
            else if (config().spiderPhaseDisplay && boss.type == BossType.TARANTULA_BROODFATHER && (boss.tag.getName().getString() + " ").contains(" V ")) below += "§5Phase 1 ";
            // Only kinds that SlayerType recognises by name get a kill timer, measured in ms from
            // the entry's start.
            if (config().timeToKillSlayer && SlayerType.fromBossName(boss.type.bossName) != null) {
                below += "§e" + SlayerQuestTime.format(System.currentTimeMillis() - boss.start);
            }
            if (!below.isBlank()) render.submitText(Component.literal(below.strip()), pos, 1.5F, 12F, true);
        }
    }

    /** Hides the vanilla name tag of a shown boss when so configured. */
    public static boolean shouldHide(Entity entity) {
        // True either for the tag stand of a shown boss when hideVanillaNametag is on, or, with
        // hideDamageSplash on, for a splash stand within 5 blocks of any shown boss.
        if (!config().enabled || !(entity instanceof ArmorStand stand)) return false;
        // A damage splash next to a shown boss is hidden when so configured.
        boolean splash = config().hideDamageSplash && SPLASH.matcher(MiscText.removeColor(stand.getName().getString())).matches();
        for (Tracked boss : BOSSES.values()) {
            if (boss.tag == stand && shown(boss) && config().hideVanillaNametag) return true;
            if (splash && shown(boss) && boss.entity.distanceTo(stand) <= 5) return true;
        }
        return false;
    }

    /** A health update of a followed boss. */
    public static void onEntityHealthUpdate(LivingEntity entity) {
        Tracked boss = BOSSES.get(entity.getId());
        // Ignored for mobs not followed; percent reads this cached value, not the live health.
        if (boss != null) boss.lastHealth = entity.getHealth();
    }

    /** The followed boss closest to {@code pos}, or null. */
    public static @Nullable BossView closestBoss(Vec3 pos) {
        // Only bosses that pass shown are compared, by squared distance; the view's "above" text
        // is the health percentage.
        Tracked closest = null;
        double best = Double.MAX_VALUE;
        for (Tracked boss : BOSSES.values()) {
            if (!shown(boss)) continue;
            double distance = boss.entity.position().distanceToSqr(pos);
            if (distance < best) {
                best = distance;
                closest = boss;
            }
        }
        if (closest == null) return null;
        return new BossView("§6" + closest.type.bossName, health(closest), percent(closest));
    }

    /** The boss's health as a share of its maximum, or "" when the maximum is unknown. */
    private static String percent(Tracked boss) {
        // The guard returns "" for a zero maximum instead of dividing by it; a last health of 250
        // out of 1,000 reads "25.0%".
        return boss.entity.getMaxHealth() > 0
                ? String.format(java.util.Locale.ROOT, "§f%.1f%%", 100.0 * boss.lastHealth / boss.entity.getMaxHealth()) : "";
    }

    /** Distance from the player to the closest followed boss of a kind; {@code Double.MAX_VALUE} when there is none. */
    public static double getDistanceTo(Predicate<BossType> type) {
        // Unlike closestBoss, this ignores the display settings and measures every followed boss
        // of the kind in blocks.
        Player player = Minecraft.getInstance().player;
        if (player == null) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        for (Tracked boss : BOSSES.values()) {
            if (type.test(boss.type)) best = Math.min(best, boss.entity.distanceTo(player));
        }
        return best;
    }
}
