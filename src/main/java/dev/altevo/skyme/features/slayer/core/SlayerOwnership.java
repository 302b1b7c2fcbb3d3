package dev.altevo.skyme.features.slayer.core;

import dev.altevo.skyme.config.SlayerConfig;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Who an entity or a name tag line belongs to: you, someone else, or nobody
 * that can be told from the tags.
 */
public final class SlayerOwnership {
    /** "<name>'s SLAYER BOSS" or "YOUR SLAYER BOSS". */
    private static final Pattern OWNER_LINE = Pattern.compile("([A-Za-z0-9_]+)(?:['’]s?)?\\s+SLAYER BOSS", Pattern.CASE_INSENSITIVE);
    /** A minion tag: "Spawned by: [RANK] <name>" or "Spawned by: <name>". */
    private static final Pattern SPAWNED_BY = Pattern.compile("Spawned by:?\\s*(?:\\[[^]]*]\\s*)?([A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Compared with equals in isOwnLine, so only the all-caps form counts as yours; any other
     * casing is compared against your name instead.
     */
    private static final String YOUR = "YOUR";

    // Range for the armor stands stacked on an entity.
    private static final float STACK_RANGE = 1.5F;
    private static final double THING_RANGE = 24.0;
    /** Minimum age in ticks before a boss without an owner line may count as yours. */
    private static final int NO_OWNER_LINE_TICKS = 20;

    @Nullable
    private static String ownNameForTesting;

    private SlayerOwnership() {
    }

    public enum Owner {
        /** A tag in the stack names you. */
        YOU,
        /** A tag in the stack names someone else. */
        SOMEONE_ELSE,
        UNKNOWN
    }

    /**
     * Parses the owner name a line announces or tags (as written, which may be
     * {@code "YOUR"}), or {@code null} for lines that name no owner.
     */
    @Nullable
    public static String parseOwner(String line) {
        String stripped = ChatFormatting.stripFormatting(line);
        if (stripped == null) return null;

        // The boss owner line is tried first, so a line carrying both forms yields the boss owner,
        // not the spawner.
        Matcher owner = OWNER_LINE.matcher(stripped);
        if (owner.find()) return owner.group(1);

        Matcher spawner = SPAWNED_BY.matcher(stripped);
        return spawner.find() ? spawner.group(1) : null;
    }

    /**
     * Whether a line marks a fight or mob as yours: its owner is you or
     * {@code YOUR}, or it names no owner at all but still mentions your name
     * as a whole word. {@code false} for any ownership line naming someone else.
     */
    public static boolean isOwnLine(String line) {
        String owner = parseOwner(line);
        String own = ownName();
        if (owner != null) {
            // Your name matches in any case, but YOUR must match exactly.
            return owner.equalsIgnoreCase(own) || owner.equals(YOUR);
        }
        // Only reached for lines that name no owner, so a line naming someone else never falls
        // through to the word search, even if your name appears in it.
        String stripped = ChatFormatting.stripFormatting(line);
        return stripped != null && containsWord(stripped, own);
    }

    /**
     * Case-insensitive whole-word match, bounded on each side by anything that
     * cannot be part of a Minecraft name (ASCII letters, digits, {@code _}).
     */
    static boolean containsWord(String haystack, String word) {
        // An empty name would match at every position, so it never counts.
        if (word.isEmpty()) return false;
        for (int i = 0; i + word.length() <= haystack.length(); i++) {
            if (!haystack.regionMatches(true, i, word, 0, word.length())) continue;
            int end = i + word.length();
            // With name "Bob", "Bobby" fails because 'b' is a name character after the match,
            // while "[Bob]" passes.
            boolean wordStart = i == 0 || !isNameChar(haystack.charAt(i - 1));
            boolean wordEnd = end == haystack.length() || !isNameChar(haystack.charAt(end));
            if (wordStart && wordEnd) return true;
        }
        return false;
    }

    private static boolean isNameChar(char c) {
        // Non-ASCII letters count as boundaries: "éBob" still contains the word "Bob".
        return c == '_' || (c < 0x80 && Character.isLetterOrDigit(c));
    }

    /** The name of the logged-in player, or the name set for tests. */
    private static String ownName() {
        return ownNameForTesting != null ? ownNameForTesting : Minecraft.getInstance().getUser().getName();
    }

    public static void setOwnNameForTesting(@Nullable String name) {
        ownNameForTesting = name;
    }

    /**
     * Who {@code entity} belongs to, judged from the tags stacked on it. If
     * those tell nothing and it is not an armor stand itself, the stack of the
     * first nearby slayer boss tag is judged instead.
     */
    public static Owner ownerOf(Entity entity) {
        Owner owner = ownerInStack(entity);
        // An armor stand is judged only by its own stack, and a stack that already names anyone
        // decides without looking at nearby boss tags.
        if (owner != Owner.UNKNOWN || entity instanceof ArmorStand) return owner;

        // Only the first stand matching SLAYER_PATTERN is judged, even if its stack yields
        // UNKNOWN.
        for (ArmorStand stand : SlayerManager.getEntityArmorStands(entity, STACK_RANGE)) {
            if (SlayerManager.SLAYER_PATTERN.matcher(stand.getName().getString()).find()) {
                return ownerInStack(stand);
            }
        }
        return Owner.UNKNOWN;
    }

    /** Reads the name tags of the armor stands stacked on {@code tagged}. */
    private static Owner ownerInStack(Entity tagged) {
        Owner owner = Owner.UNKNOWN;
        for (ArmorStand stand : SlayerManager.getEntityArmorStands(tagged, STACK_RANGE)) {
            String name = stand.getName().getString();
            // YOU wins as soon as it is seen, whatever the order, so a stack with lines for both
            // you and someone else counts as yours.
            if (isOwnLine(name)) return Owner.YOU;
            if (parseOwner(name) != null) owner = Owner.SOMEONE_ELSE;
        }
        return owner;
    }

    /**
     * Whether your slayer boss is up: you are in a slayer quest whose boss has
     * spawned and, when {@code type} is given, the quest is of that type.
     */
    public static boolean yourBossIsUp(@Nullable SlayerType type) {
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        return SlayerManager.isInSlayerQuest() && quest != null && quest.bossSpawned && (type == null || quest.slayerType == type);
    }

    /**
     * Whether a boss fight belongs to you: never outside a slayer quest; a
     * player boss fight always does; otherwise the fight's stand is judged.
     */
    private static boolean isYours(SlayerManager.BossFight fight) {
        if (!SlayerManager.isInSlayerQuest()) return false;
        // The stand is only judged when the fight is not a player boss.
        return fight.playerBoss || isYoursOrNoOwnerLine(fight.armorStand, fight.slayerType);
    }

    /**
     * Judges an entity from its tags: yours while in a quest if they name you,
     * never if they name someone else, and, with no owner line, yours only
     * once it is old enough and your own boss is up.
     */
    private static boolean isYoursOrNoOwnerLine(Entity entity, @Nullable SlayerType type) {
        return switch (ownerOf(entity)) {
            case YOU -> SlayerManager.isInSlayerQuest();
            case SOMEONE_ELSE -> false;
            // With no owner line, both the minimum age and an up boss of the given type are
            // required; a null type accepts any quest type.
            case UNKNOWN -> entity.tickCount >= NO_OWNER_LINE_TICKS && yourBossIsUp(type);
        };
    }

    // ------------------------------------------------------ alert gates --

    /**
     * An alert for {@code type}: always shown for {@code EVERYONE}; otherwise
     * only if the current boss fight is of that type and yours.
     */
    public static boolean shows(SlayerConfig.AlertScope scope, SlayerType type) {
        if (scope == SlayerConfig.AlertScope.EVERYONE) return true;

        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        // The type must match before ownership is judged; isYours also requires a slayer quest.
        return fight != null && fight.slayerType == type && isYours(fight);
    }

    /** An alert for the current boss fight. */
    public static boolean showsFight(SlayerConfig.AlertScope scope) {
        if (scope == SlayerConfig.AlertScope.EVERYONE) return true;

        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        return fight != null && isYours(fight);
    }

    /** An alert for a specific boss entity, judged from its tags. */
    public static boolean showsBoss(SlayerConfig.AlertScope scope, Entity boss) {
        return scope == SlayerConfig.AlertScope.EVERYONE || isYoursOrNoOwnerLine(boss, null);
    }

    /** Whether the current boss fight is not a player boss and its tags name someone else. */
    public static boolean fightIsSomeoneElses() {
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        // No quest check here, and UNKNOWN counts as not someone else's.
        return fight != null && !fight.playerBoss && ownerOf(fight.armorStand) == Owner.SOMEONE_ELSE;
    }

    /**
     * The boss tag of {@code type} nearest {@code pos} within {@code range},
     * or {@code null} if none is loaded there.
     */
    @Nullable
    public static ArmorStand nearestBossTag(Level level, Vec3 pos, SlayerType type, double range) {
        ArmorStand nearest = null;
        double nearestDist = Double.MAX_VALUE;
        // The box is a cube reaching range in each axis, so stands near its corners can be up to
        // range times the square root of 3 away; only stands with a custom name are read.
        for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, new AABB(pos, pos).inflate(range), Entity::hasCustomName)) {
            Matcher matcher = SlayerManager.SLAYER_PATTERN.matcher(stand.getName().getString());
            if (!matcher.find() || SlayerType.fromBossName(matcher.group(1)) != type
                    || !SlayerManager.isValidBossArmorStand(stand)) {
                continue;
            }
            // Squared distances keep the same order as real ones; on a tie the first stand found
            // stays.
            double dist = stand.position().distanceToSqr(pos);
            if (dist < nearestDist) {
                nearest = stand;
                nearestDist = dist;
            }
        }
        return nearest;
    }

    /**
     * Whether the nearest boss tag of {@code type} around {@code pos} is
     * claimed by someone else; {@code false} if there is none.
     */
    public static boolean nearestBossIsSomeoneElses(Level level, Vec3 pos, SlayerType type) {
        ArmorStand stand = nearestBossTag(level, pos, type, THING_RANGE);
        // False for YOU and UNKNOWN as well as when no tag is found.
        return stand != null && ownerOf(stand) == Owner.SOMEONE_ELSE;
    }
}
