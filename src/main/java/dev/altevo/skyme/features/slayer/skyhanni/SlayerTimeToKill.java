/*
 * Times each slayer boss the player owns from the tick it is first seen until its health falls to
 * 1 or less, then posts the elapsed time in chat. Each client tick classifies the current live
 * boss into a BossType and records its start time by UUID. Health updates arrive from outside
 * through onEntityHealthUpdate and end the timer once per record. Tier-5 Tarantula has two phases:
 * the first phase's start time is kept in shared static state and handed to the Conjoined Brood,
 * and the first phase's death sends no message. A world change clears every record, and an unload
 * drops that entity's record.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * SkyHanni-style boss fight duration tracker.
 */
public final class SlayerTimeToKill {
    /**
     * Matches a colour-stripped name tag: an optional "[LvN] " prefix, an optional run of symbols,
     * any one character and a space, the name, then either a space and a Roman tier or a name
     * ending in Atoned Horror or Conjoined Brood with no tier, then a space and digits.
     */
    static final Pattern SLAYER_NAME_FILTER = Pattern.compile("^(?:\\[Lv(?<level>\\d+)] )?(?<mobType>[^\\w\\s✯\\-]+ )?. (?<name>.*)(?: (?<tier>[IV]+)|(?<=Atoned Horror|Conjoined Brood)) \\d+.*");
    private static final Map<UUID, BossData> DATA = new HashMap<>();
    /**
     * Sentinel for no recorded first-phase Tarantula start; any real time compares greater, so the
     * first phase-one update always replaces it.
     */
    private static final long FAR_PAST = Long.MIN_VALUE;
    private static long tarantulaFoundTime = FAR_PAST;
    /**
     * Last chat text sent, read and reset only by the test hooks.
     */
    private static @Nullable String lastMessage;

    private SlayerTimeToKill() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> Slayers.safe("slayer time to kill", SlayerTimeToKill::onTick));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((minecraft, level) -> onWorldChange());
        // A boss that unloads and loads again gets a new start time on the next tick, because its
        // record is gone.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) -> DATA.remove(entity.getUUID()));
    }

    private static void onWorldChange() {
        DATA.clear();
        // Stops a first-phase Tarantula start from being joined to a Conjoined Brood in another
        // world.
        tarantulaFoundTime = FAR_PAST;
    }

    private static void onTick() {
        if (!Slayers.active()) return;

        SlayerManager.BossFight bossFight = SlayerManager.getBossFight();
        if (bossFight == null || !bossFight.playerBoss || !bossFight.boss.isAlive()) {
            return;
        }

        UUID uuid = bossFight.boss.getUUID();
        // Each boss is recorded once, so foundTime stays at the first tick it was seen.
        if (DATA.containsKey(uuid)) return;

        BossType type = BossType.of(bossFight);
        // Nothing is stored when the tier can't be placed, so the boss is classified again on
        // every later tick.
        if (type == null) return;

        DATA.put(uuid, new BossData(type, System.currentTimeMillis()));
    }

    /**
     * Health updates for entities with no record are ignored.
     */
    public static void onEntityHealthUpdate(LivingEntity entity, float health) {
        if (!Slayers.active()) return;

        BossData data = DATA.get(entity.getUUID());
        if (data == null) return;

        int intHealth = (int) health;
        switch (data.bossType) {
            // Keeps the latest phase-one start; for example, a phase-one record found at 10000
            // sets tarantulaFoundTime to 10000.
            case SLAYER_SPIDER_5_1 -> {
                if (tarantulaFoundTime < data.foundTime) {
                    tarantulaFoundTime = data.foundTime;
                }
            }
            // With no phase-one start on record, warns once per boss and keeps its own time;
            // otherwise it moves its start back, so a brood found at 40000 after a phase one at
            // 10000 is timed from 10000.
            case SLAYER_SPIDER_5_2 -> {
                if (tarantulaFoundTime == FAR_PAST) {
                    if (!data.tarantulaErrored) {
                        data.tarantulaErrored = true;
                        SkyMe.LOGGER.warn("[SkyMe] Failed to find original spawn time of Tarantula Broodfather V boss");
                    }
                } else if (data.foundTime > tarantulaFoundTime) {
                    data.foundTime = tarantulaFoundTime;
                }
            }
            // Any other boss type clears the link, so an old phase-one time can't be joined to a
            // later brood.
            default -> tarantulaFoundTime = FAR_PAST;
        }

        // The cast truncates, so a health of 1.9 counts as a kill; firstDeath keeps later updates
        // from sending a second message.
        if (intHealth <= 1 && !data.firstDeath) {
            data.firstDeath = true;
            // Phase one's death keeps its start for the brood that follows; any other death clears
            // it.
            if (data.bossType != BossType.SLAYER_SPIDER_5_1) {
                tarantulaFoundTime = FAR_PAST;
            }
            onDeath(data);
        }
    }

    private static void onDeath(BossData data) {
        BossType bossType = data.bossType;

        // The first Tarantula phase ends silently; the brood's message covers the whole fight.
        if (bossType == BossType.SLAYER_SPIDER_5_1) return;
        if (!Slayers.config().skyhanni.timeMessages.timeToKill) return;

        boolean compact = Slayers.config().skyhanni.timeMessages.compact;
        String name = compact ? bossType.shortName : bossType.fullName;
        // Elapsed time from the possibly backdated start; 75300 ms gives "75.3s".
        String time = formatSeconds(System.currentTimeMillis() - data.foundTime);
        if (compact) {
            // §e and §b are Minecraft colour codes, giving, for example, "§5Tara 5 §e→ §b75.3s".
            lastMessage = name + " \u00a7e\u2192 \u00a7b" + time;
        } else {
            lastMessage = name + " \u00a7edown in \u00a7b" + time + "\u00a7e.";
        }
        SkyMe.message(Component.literal(lastMessage));
    }

    /**
     * Mutable state per boss UUID; the start time is mutable so the Conjoined Brood can take the
     * phase-one start.
     */
    private static final class BossData {
        final BossType bossType;
        long foundTime;
        boolean firstDeath = false;
        boolean tarantulaErrored = false;

        BossData(BossType bossType, long foundTime) {
            this.bossType = bossType;
            this.foundTime = foundTime;
        }
    }

    /**
     * Both tier-5 Tarantula entries show the same text; the two constants only tell the phases
     * apart.
     */
    enum BossType {
        SLAYER_ZOMBIE_1("§aRevenant Horror 1", "§aRev 1"),
        SLAYER_ZOMBIE_2("§eRevenant Horror 2", "§eRev 2"),
        SLAYER_ZOMBIE_3("§cRevenant Horror 3", "§cRev 3"),
        SLAYER_ZOMBIE_4("§4Revenant Horror 4", "§4Rev 4"),
        SLAYER_ZOMBIE_5("§5Revenant Horror 5", "§5Rev 5"),
        SLAYER_SPIDER_1("§aTarantula Broodfather 1", "§aTara 1"),
        SLAYER_SPIDER_2("§eTarantula Broodfather 2", "§eTara 2"),
        SLAYER_SPIDER_3("§cTarantula Broodfather 3", "§cTara 3"),
        SLAYER_SPIDER_4("§4Tarantula Broodfather 4", "§4Tara 4"),
        SLAYER_SPIDER_5_1("§5Tarantula Broodfather 5", "§5Tara 5"),
        SLAYER_SPIDER_5_2("§5Tarantula Broodfather 5", "§5Tara 5"),
        SLAYER_WOLF_1("§aSven Packmaster 1", "§aSven 1"),
        SLAYER_WOLF_2("§eSven Packmaster 2", "§eSven 2"),
        SLAYER_WOLF_3("§cSven Packmaster 3", "§cSven 3"),
        SLAYER_WOLF_4("§4Sven Packmaster 4", "§4Sven 4"),
        SLAYER_ENDERMAN_1("§aVoidgloom Seraph 1", "§aVoid 1"),
        SLAYER_ENDERMAN_2("§eVoidgloom Seraph 2", "§eVoid 2"),
        SLAYER_ENDERMAN_3("§cVoidgloom Seraph 3", "§cVoid 3"),
        SLAYER_ENDERMAN_4("§4Voidgloom Seraph 4", "§4Void 4"),
        SLAYER_BLAZE_1("§aInferno Demonlord 1", "§aInferno 1"),
        SLAYER_BLAZE_2("§aInferno Demonlord 2", "§aInferno 2"),
        SLAYER_BLAZE_3("§aInferno Demonlord 3", "§aInferno 3"),
        SLAYER_BLAZE_4("§aInferno Demonlord 4", "§aInferno 4"),
        SLAYER_BLOODFIEND_1("§aRiftstalker Bloodfiend 1", "§aBlood 1"),
        SLAYER_BLOODFIEND_2("§6Riftstalker Bloodfiend 2", "§6Blood 2"),
        SLAYER_BLOODFIEND_3("§cRiftstalker Bloodfiend 3", "§cBlood 3"),
        SLAYER_BLOODFIEND_4("§4Riftstalker Bloodfiend 4", "§4Blood 4"),
        SLAYER_BLOODFIEND_5("§5Riftstalker Bloodfiend 5", "§5Blood 5");

        final String fullName;
        final String shortName;

        BossType(String fullName, String shortName) {
            this.fullName = fullName;
            this.shortName = shortName;
        }

        /**
         * The name-tag tier is used first. If the tag doesn't match, the tier comes from the
         * active quest when its slayer type matches the fight's, and from the fight otherwise. A
         * Tarantula tag containing Conjoined Brood is phase two whatever its tier.
         */
        static @Nullable BossType of(SlayerManager.BossFight fight) {
            String string = fight.armorStand.getName().getString();
            int tierFromNameTag = tierFromNameTag(string);
            if (tierFromNameTag == 0) {
                SlayerManager.SlayerQuest slayerQuest = SlayerManager.getSlayerQuest();
                // The tier enum's ordinal is zero-based, so adding 1 gives the 1-based index that
                // tier expects.
                tierFromNameTag = (slayerQuest != null && slayerQuest.slayerType == fight.slayerType ? slayerQuest.slayerTier : fight.slayerTier).ordinal() + 1;
            }

            BossType bossType2 = switch (fight.slayerType) {
                case REVENANT -> tier(tierFromNameTag, SLAYER_ZOMBIE_1, SLAYER_ZOMBIE_2, SLAYER_ZOMBIE_3, SLAYER_ZOMBIE_4, SLAYER_ZOMBIE_5);
                case TARANTULA -> string.contains("Conjoined Brood") ? SLAYER_SPIDER_5_2 : tier(tierFromNameTag, SLAYER_SPIDER_1, SLAYER_SPIDER_2, SLAYER_SPIDER_3, SLAYER_SPIDER_4, SLAYER_SPIDER_5_1);
                case SVEN -> tier(tierFromNameTag, SLAYER_WOLF_1, SLAYER_WOLF_2, SLAYER_WOLF_3, SLAYER_WOLF_4);
                case VOIDGLOOM -> tier(tierFromNameTag, SLAYER_ENDERMAN_1, SLAYER_ENDERMAN_2, SLAYER_ENDERMAN_3, SLAYER_ENDERMAN_4);
                case DEMONLORD -> tier(tierFromNameTag, SLAYER_BLAZE_1, SLAYER_BLAZE_2, SLAYER_BLAZE_3, SLAYER_BLAZE_4);
                case VAMPIRE -> tier(tierFromNameTag, SLAYER_BLOODFIEND_1, SLAYER_BLOODFIEND_2, SLAYER_BLOODFIEND_3, SLAYER_BLOODFIEND_4, SLAYER_BLOODFIEND_5);
            };

            return bossType2;
        }

        /**
         * Returns 0 when the tag doesn't match, and 5 when it matches without a Roman tier. For
         * example, "☠ Revenant Horror III 1.5M" has "III" passed to romanToDecimal.
         */
        static int tierFromNameTag(String nameTag) {
            Matcher matcher = SLAYER_NAME_FILTER.matcher(MiscText.removeColor(nameTag));
            if (!matcher.matches()) return 0;

            String tierText = matcher.group("tier");
            return tierText != null ? MiscText.romanToDecimal(tierText) : 5;
        }

        /**
         * Takes a 1-based index; an index out of range gives null, so Sven tier 5 gives no type,
         * because Sven has only four entries.
         */
        private static @Nullable BossType tier(int tierIndex, BossType... types) {
            return tierIndex >= 1 && tierIndex <= types.length ? types[tierIndex - 1] : null;
        }
    }

    /**
     * Negative input gives "Soon". Tenths are truncated: 750 gives "0.7s", and 83456 gives the
     * separated 83 followed by ".4s".
     */
    public static String formatSeconds(long millis) {
        if (millis < 0L) return "Soon";

        if (millis < 1000L) {
            return "0." + (millis / 100L) + "s";
        }
        return MiscText.addSeparators(millis / 1000L) + "." + (millis % 1000L / 100L) + "s";
    }

    public static int tierFromNameTagForTesting(String nameTag) {
        return BossType.tierFromNameTag(nameTag);
    }

    /**
     * Returns false when no boss is recorded under the UUID, and changes nothing.
     */
    public static boolean setFoundTimeForTesting(UUID uuid, long foundTime) {
        BossData data = DATA.get(uuid);
        if (data == null) return false;

        data.foundTime = foundTime;
        return true;
    }

    public static @Nullable String lastMessageForTesting() {
        return lastMessage;
    }

    public static void clearLastMessageForTesting() {
        lastMessage = null;
    }
}
