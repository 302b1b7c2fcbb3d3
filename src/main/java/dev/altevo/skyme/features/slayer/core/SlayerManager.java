/*
 * Tracks the slayer quest and the boss fight. tick, run each client tick, reads the sidebar for a
 * "Slayer Quest" block and replaces, keeps or drops the quest. onChat reacts to quest chat lines
 * and records the last XP line. checkSlayerBoss is called when a name tag appears or changes, and
 * starts a fight on the mob under a living boss tag. A world change, a quest start, a kill or a
 * quest end all clear the fight, and tick also clears it once the boss mob is gone or dead.
 */
package dev.altevo.skyme.features.slayer.core;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The slayer state: the quest (from the sidebar's "Slayer Quest" block and the quest chat lines) and
 * the boss fight (from the boss name tags as they appear). The fight prefers your own boss: a tag of
 * another player's boss is only taken while no fight of yours is on.
 */
public final class SlayerManager {
    /** A boss name tag: group 1 is the boss name. */
    public static final Pattern SLAYER_PATTERN = Pattern.compile(
            "(Revenant Horror|Atoned Horror|Tarantula Broodfather|Conjoined Brood|Sven Packmaster|Voidgloom Seraph|Inferno Demonlord|Riftstalker Bloodfiend|Bloodfiend)");
    /** "Zombie Slayer LVL 7 - Next LVL in 35,000 XP!" or "... LVL 9 - LVL MAXED OUT!": type, level, XP left (none when maxed). */
    public static final Pattern XP_NEEDED_PATTERN = Pattern.compile(
            "^\\s*(\\w+) Slayer LVL (\\d+) - (?:Next LVL in ([\\d,]+) XP!|LVL MAXED OUT!)\\s*$");
    private static final Pattern QUEST_BOSS = Pattern.compile("^(?<boss>[A-Za-z ]+?) (?<tier>I|II|III|IV|V)$");
    /**
     * A tier as a separate word inside a tag. The caller adds a trailing space, so a tier at the
     * end of the tag still matches.
     */
    private static final Pattern TIER_IN_TAG = Pattern.compile(" (I|II|III|IV|V) ");
    /**
     * One shared title, reused for every spawn alert.
     */
    private static final Title BOSS_SPAWNED = new Title(Component.literal("Boss Spawned!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));

    /** The boss tier, I to V. */
    public enum SlayerTier {
        I("I"), II("II"), III("III"), IV("IV"), V("V");

        public final String name;

        SlayerTier(String name) {
            this.name = name;
        }

        /**
         * Any text that is not a known numeral, including null, falls back to I.
         */
        static SlayerTier of(@Nullable String roman) {
            for (SlayerTier tier : values()) {
                if (tier.name.equals(roman)) return tier;
            }
            return I;
        }
    }

    /** The quest you have on. {@code level} and {@code xpRemaining} are -1 until an XP line was seen. */
    public static final class SlayerQuest {
        public SlayerType slayerType;
        public SlayerTier slayerTier;
        /**
         * Set to false when the quest ends. The next tick then drops the quest.
         */
        public boolean active = true;
        /**
         * True while the sidebar shows "Slay the boss!" or after your own boss tag was seen. It is
         * used to fire the spawn alert only when the value changes.
         */
        public boolean bossSpawned;
        public int level = -1;
        public int xpRemaining = -1;
        /**
         * Set when the kill line arrives; null until then.
         */
        public @Nullable Instant bossDeathTime;
        public Instant startTime = Instant.now();

        SlayerQuest(SlayerType slayerType, SlayerTier slayerTier) {
            this.slayerType = slayerType;
            this.slayerTier = slayerTier;
        }
    }

    /** The boss being fought: the mob, its name tag, and whether it is yours. */
    public static final class BossFight {
        public final LivingEntity boss;
        public final ArmorStand armorStand;
        public final SlayerType slayerType;
        public final SlayerTier slayerTier;
        /**
         * True when SlayerOwnership reported the tag as yours when the fight started.
         */
        public final boolean playerBoss;
        public final Instant startTime = Instant.now();

        BossFight(LivingEntity boss, ArmorStand armorStand, SlayerType slayerType, SlayerTier slayerTier, boolean playerBoss) {
            this.boss = boss;
            this.armorStand = armorStand;
            this.slayerType = slayerType;
            this.slayerTier = slayerTier;
            this.playerBoss = playerBoss;
        }

        /** Ends the current fight. */
        public static void remove() {
            // Clears the shared fight field of SlayerManager.
            bossFight = null;
        }
    }

    /**
     * The current quest, or null. It is only replaced by tick and only marked ended by onChat.
     */
    private static @Nullable SlayerQuest slayerQuest;
    /**
     * The current fight, or null. Readers copy it into a local before using it.
     */
    private static @Nullable BossFight bossFight;
    /** Type and level of the last XP line, kept for the next quest. */
    private static @Nullable SlayerType lastXpType;
    /**
     * Level and XP left from the last XP line, -1 until one is seen.
     */
    private static int lastLevel = -1;
    private static int lastXpRemaining = -1;

    private SlayerManager() {
    }

    public static void init() {
        // Each handler runs through Slayers.safe with a label, so that an error in one tick or
        // chat line does not reach the event loop.
        ClientTickEvents.END_CLIENT_TICK.register(client -> Slayers.safe("slayer quest", SlayerManager::tick));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> bossFight = null);
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages are skipped, and formatting codes are stripped before matching.
            if (!overlay) Slayers.safe("slayer quest chat", () -> onChat(ChatFormatting.stripFormatting(message.getString())));
        });
    }

    static void onChat(@Nullable String line) {
        if (line == null) return;
        String plain = line.strip();
        switch (plain) {
            // A fresh quest ends any leftover fight. The quest itself comes from the sidebar on a
            // later tick.
            case "SLAYER QUEST STARTED!" -> bossFight = null;
            case "NICE! SLAYER BOSS SLAIN!" -> {
                if (slayerQuest != null) slayerQuest.bossDeathTime = Instant.now();
                bossFight = null;
                // Offers the Maddox link only when the kill option is on.
                if (Slayers.config().callMaddox.sendMessageOnKill) offerMaddox();
            }
            case "SLAYER QUEST COMPLETE!", "SLAYER QUEST FAILED!", "Your Slayer Quest has been cancelled!" -> {
                if (plain.equals("SLAYER QUEST FAILED!") && Slayers.config().callMaddox.sendMessageOnFail) offerMaddox();
                // Ended, but the listeners of this line and of the lines after it (RNG meter) still read it; the next tick drops it.
                if (slayerQuest != null) slayerQuest.active = false;
                bossFight = null;
            }
            default -> {
                Matcher xp = XP_NEEDED_PATTERN.matcher(line);
                if (xp.matches()) {
                    lastXpType = SlayerType.fromXpName(xp.group(1));
                    lastLevel = Integer.parseInt(xp.group(2));
                    // A maxed level has no XP group, so 0 XP left is stored. Example: "Zombie
                    // Slayer LVL 7 - Next LVL in 35,000 XP!" stores REVENANT, 7 and 35000.
                    lastXpRemaining = xp.group(3) == null ? 0 : Integer.parseInt(xp.group(3).replace(",", ""));
                    // Only a quest of the same type takes the values now; otherwise tick copies
                    // them once a matching quest appears.
                    if (slayerQuest != null && slayerQuest.slayerType == lastXpType) {
                        slayerQuest.level = lastLevel;
                        slayerQuest.xpRemaining = lastXpRemaining;
                    }
                }
            }
        }
    }

    /** Reads the sidebar: "Slayer Quest", then "Boss Name IV", then the kill progress or "Slay the boss!". */
    private static void tick() {
        // Drops a quest that onChat marked as ended one tick earlier.
        if (slayerQuest != null && !slayerQuest.active) slayerQuest = null;
        if (!Slayers.active()) return;
        List<String> lines = SkyblockState.scoreboard();
        SlayerQuest found = null;
        for (int i = 0; i < lines.size(); i++) {
            // Finds the "Slayer Quest" line that has a line after it. The scan stops at the first
            // such block, even when the boss line does not parse.
            if (!lines.get(i).strip().equals("Slayer Quest") || i + 1 >= lines.size()) continue;
            Matcher boss = QUEST_BOSS.matcher(lines.get(i + 1).strip());
            if (!boss.matches()) break;
            SlayerType type = SlayerType.fromBossName(boss.group("boss"));
            if (type == null) break;
            SlayerTier tier = SlayerTier.of(boss.group("tier"));
            // The same type and tier keep the existing object, so its spawn flag, level and start
            // time carry over; a different boss or tier starts a new quest.
            found = slayerQuest != null && slayerQuest.slayerType == type && slayerQuest.slayerTier == tier
                    ? slayerQuest : new SlayerQuest(type, tier);
            // "Slay the boss!" two lines below the header means the boss is up.
            boolean spawned = i + 2 < lines.size() && lines.get(i + 2).strip().equals("Slay the boss!");
            // Alerts only when the flag goes from false to true, not on every tick while the boss
            // is up.
            if (spawned && !found.bossSpawned) alertBossSpawn();
            found.bossSpawned = spawned;
            // Fills in the level from the remembered XP line when the quest has none and the types
            // match.
            if (found.level < 0 && lastXpType == type) {
                found.level = lastLevel;
                found.xpRemaining = lastXpRemaining;
            }
            break;
        }
        // A missing block drops the quest only while the sidebar has lines, so an empty sidebar
        // keeps the current quest.
        if (found == null && slayerQuest != null && !SkyblockState.scoreboard().isEmpty()) {
            slayerQuest.active = false;
            slayerQuest = null;
        } else if (found != null) {
            slayerQuest = found;
        }
        BossFight fight = bossFight;
        // Ends the fight once its mob is removed or dead.
        if (fight != null && (fight.boss.isRemoved() || !fight.boss.isAlive())) bossFight = null;
    }

    /**
     * A name tag appeared or changed: a living slayer boss tag starts a fight, yours over anyone's.
     */
    public static void checkSlayerBoss(ArmorStand stand) {
        if (!isValidBossArmorStand(stand)) return;
        Matcher matcher = SLAYER_PATTERN.matcher(stand.getName().getString());
        if (!matcher.find()) return;
        SlayerType type = SlayerType.fromBossName(matcher.group(1));
        if (type == null) return;
        // Ownership decides priority: a fight on your own living boss is not replaced by another
        // player's tag.
        boolean yours = SlayerOwnership.ownerOf(stand) == SlayerOwnership.Owner.YOU;
        BossFight current = bossFight;
        // The same tag seen again keeps the running fight and its start time.
        if (current != null && current.armorStand == stand) return;
        if (current != null && current.playerBoss && !yours && current.boss.isAlive()) return;
        LivingEntity boss = bossBelow(stand);
        // A tag with no living mob below it starts no fight.
        if (boss == null) return;
        Matcher tier = TIER_IN_TAG.matcher(stand.getName().getString() + " ");
        // Tier from the tag first, then from a quest of the same type, else I.
        SlayerTier slayerTier = tier.find() ? SlayerTier.of(tier.group(1))
                : slayerQuest != null && slayerQuest.slayerType == type ? slayerQuest.slayerTier : SlayerTier.I;
        bossFight = new BossFight(boss, stand, type, slayerTier, yours);
        // Your boss tag also marks the quest as spawned, and alerts if the sidebar had not already
        // done so.
        if (yours && slayerQuest != null) {
            if (!slayerQuest.bossSpawned) alertBossSpawn();
            slayerQuest.bossSpawned = true;
        }
    }

    /** The title that your boss is up. */
    private static void alertBossSpawn() {
        // Shows the title for 40 ticks, with a sound, only when the spawn alert option is on.
        if (Slayers.config().bossSpawnAlert) TitleContainer.addTitleAndPlaySound(BOSS_SPAWNED, 40);
    }

    /** A chat link that calls Maddox for the next quest. */
    private static void offerMaddox() {
        // Clicking the chat line runs "/call maddox".
        SkyMe.message(Component.literal("§e[Click here to call Maddox]").withStyle(style -> style.withClickEvent(CommandLinks.click("/call maddox"))));
    }

    /** The mob the boss tag floats over: the nearest living non-stand entity just under it. */
    private static @Nullable LivingEntity bossBelow(ArmorStand stand) {
        // A box 2 blocks wide around the tag, from 4 blocks below it to 0.5 above, since the tag
        // floats over the mob.
        AABB below = new AABB(stand.getX() - 1, stand.getY() - 4, stand.getZ() - 1, stand.getX() + 1, stand.getY() + 0.5, stand.getZ() + 1);
        // Armour stands, players and dead entities are excluded; the closest remaining entity by
        // squared distance wins, or null when none is left.
        return stand.level().getEntitiesOfClass(LivingEntity.class, below, entity -> !(entity instanceof ArmorStand) && entity.isAlive()
                        && !(entity instanceof net.minecraft.world.entity.player.Player))
                .stream().min(Comparator.comparingDouble(entity -> entity.distanceToSqr(stand))).orElse(null);
    }

    /** A boss tag shows a living boss: it carries a health mark and the stand is still there. */
    public static boolean isValidBossArmorStand(ArmorStand stand) {
        if (stand.isRemoved() || !stand.hasCustomName()) return false;
        String name = stand.getName().getString();
        // " 0❤" marks a boss at zero health. "10❤" does not contain it, because the zero must
        // follow a space.
        return name.contains("❤") && !name.contains(" 0❤");
    }

    /**
     * The named armour stands stacked on {@code entity}: within {@code range} sideways, from its feet to
     * a few blocks over its head.
     */
    public static List<ArmorStand> getEntityArmorStands(Entity entity, float range) {
        AABB box = entity.getBoundingBox();
        // The entity's box widened by range on both horizontal axes, reaching 0.5 below its base
        // and 3 above its top.
        AABB stack = new AABB(box.minX - range, box.minY - 0.5, box.minZ - range, box.maxX + range, box.maxY + 3.0, box.maxZ + range);
        // Only armour stands with a custom name are returned, never the entity itself.
        return entity.level().getEntitiesOfClass(ArmorStand.class, stack, stand -> stand != entity && stand.hasCustomName());
    }

    public static @Nullable SlayerQuest getSlayerQuest() {
        return slayerQuest;
    }

    public static @Nullable BossFight getBossFight() {
        return bossFight;
    }

    public static boolean isInSlayerQuest() {
        // False for a quest that onChat already ended, even during the tick before it is dropped.
        return slayerQuest != null && slayerQuest.active;
    }

    /** Whether {@code uuid} is the boss (or its tag) of the current fight. */
    public static boolean isSelectedBoss(UUID uuid) {
        BossFight fight = bossFight;
        // Either the boss mob's UUID or its tag's UUID selects the fight.
        return fight != null && (fight.boss.getUUID().equals(uuid) || fight.armorStand.getUUID().equals(uuid));
    }

    public static boolean isFightingOwnedSlayer() {
        BossFight fight = bossFight;
        return fight != null && fight.playerBoss;
    }

    public static boolean isFightingSlayerType(SlayerType type) {
        BossFight fight = bossFight;
        return fight != null && fight.slayerType == type;
    }
}
