/*
 * Keeps a per-run estimate of the dungeon score and the crypt count in static state that every
 * hook shares. The dungeon-start callback resets that state and records the floor. A cyclic task
 * then recomputes the score from the tab list and sidebar, and each recompute feeds announce,
 * which raises each threshold alert at most once per run. Mimic deaths set a flag that calculate
 * adds as bonus, and world changes wipe everything. calculate also writes the crypt count that
 * announce reads, so it must run first.
 */
package dev.altevo.skyme.features.dungeons.score;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.jspecify.annotations.Nullable;

/**
 * The running dungeon score, worked out from the tab list the way the run's end screen adds it up:
 * skill (20 plus up to 80 for cleared rooms, less 10 per unsolved puzzle and 2 per death), exploration
 * (up to 60 for cleared rooms and 40 for the floor's share of secrets), speed (taken as full) and
 * bonus (a point per crypt up to 5, 2 for the mimic, 10 with the EZPZ perk). Announces 270 (S) and
 * 300 (S+) and warns when few crypts are done, as configured.
 */
public final class DungeonScore {
    private static final Pattern SECRETS = Pattern.compile("^Secrets Found: (?<percent>[\\d.]+)%$");
    private static final Pattern CRYPTS = Pattern.compile("^Crypts: (?<crypts>\\d+)$");
    private static final Pattern COMPLETED_ROOMS = Pattern.compile("^Completed Rooms: (?<rooms>\\d+)$");
    private static final Pattern DEATHS = Pattern.compile("^Team Deaths: (?<deaths>\\d+)$");
    private static final Pattern PUZZLES = Pattern.compile("^Puzzles: \\((?<count>\\d+)\\)$");
    /**
     * A puzzle row counts as solved only with ✔; both other marks count as failed in calculate.
     */
    private static final Pattern PUZZLE_ROW = Pattern.compile("^.+: \\[(?<state>[✔✖✦])].*$");
    private static final Pattern CLEARED = Pattern.compile("Cleared: (?<percent>\\d+)%");
    private static final Set<String> MIMIC_FLOORS = Set.of("F6", "F7", "M6", "M7");
    private static final Pattern PRINCE_KILLED = Pattern.compile("^A Prince falls\\. \\+1 Bonus Score$");

    /**
     * True only between the dungeon-start callback and completion; tick and the mimic hook do
     * nothing while it is false.
     */
    private static boolean started;
    private static boolean mimicKilled;
    /**
     * One-shot flags so each alert fires once per run; only reset clears them.
     */
    private static boolean sent270;
    private static boolean sent300;
    private static boolean sentCrypts;
    private static int score;
    private static int crypts;
    /**
     * The floor name passed at dungeon start, null before it; read by requiredSecretPercent and
     * getCurrentFloor.
     */
    private static @Nullable String floor;

    private DungeonScore() {
    }

    public static void init() {
        // tick is also handed to DungeonsMayor.init as a callback, so the score is recomputed from
        // there as well as by the cyclic task.
        DungeonsMayor.init(DungeonScore::tick);
        ShDungeonApi.onDungeonStart(floorName -> {
            // reset runs first because it clears floor and started, which are then set for the new
            // run.
            reset();
            floor = floorName;
            started = true;
            DungeonEvents.DUNGEON_STARTED.invoker().onDungeonStarted();
        });
        ShDungeonApi.onDungeonComplete(floorName -> {
            // The started guard makes DUNGEON_ENDED fire once per run, and only for a run whose
            // start was seen; the score is kept, so getScore still returns the final value until
            // the next start or world change.
            if (!started) return;
            started = false;
            DungeonEvents.DUNGEON_ENDED.invoker().onDungeonEnded();
        });
        // Leaving mid-run ends nothing: the run was not completed.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> reset());
        DungeonsUtil.scheduleCyclic("dungeon score", DungeonScore::tick, 10);
        // The mimic is the baby zombie of the mimic floors; the Prince's fall is announced in chat.
        DungeonsWorldEvents.ENTITY_DEATH.register(entity -> {
            if (!started || !isMimicOnCurrentFloor() || !(entity instanceof Zombie zombie) || !zombie.isBaby()) return;
            onMimicKill();
            if (DungeonsUtil.config().sendMimicMessage) DungeonsUtil.sendPartyMessage("Mimic dead!");
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Unlike the mimic hook, this checks only that the player is in a dungeon, not that a
            // run start was seen; formatting codes are stripped so the plain text can match the
            // anchored pattern.
            if (!overlay && DungeonsUtil.isInDungeons() && DungeonsUtil.config().sendPrinceMessage
                    && PRINCE_KILLED.matcher(ChatFormatting.stripFormatting(message.getString()).strip()).matches()) {
                DungeonsUtil.sendPartyMessage("Prince dead!");
            }
        });
    }

    private static void reset() {
        started = false;
        mimicKilled = false;
        sent270 = false;
        sent300 = false;
        sentCrypts = false;
        score = 0;
        crypts = 0;
        floor = null;
    }

    private static void tick() {
        if (!started || !DungeonsUtil.isInDungeons()) return;
        // calculate also writes the crypts field, which announce reads right after.
        score = calculate(ShDungeonApi.tabLines(), DungeonsUtil.scoreboard());
        announce(DungeonsUtil.config().dungeonScore);
    }

    /** The score the tab lines and sidebar lines add up to; also updates the crypt count. */
    static int calculate(List<String> tab, List<String> sidebar) {
        double secretsPercent = 0;
        int completedRooms = 0;
        int deaths = 0;
        int puzzles = 0;
        int failedPuzzles = 0;
        int cryptCount = 0;
        boolean inPuzzles = false;
        int puzzlesLeft = 0;
        // Each pattern is anchored on the trimmed line; a later match for the same field
        // overwrites an earlier one.
        for (String raw : tab) {
            String line = raw.trim();
            Matcher m;
            // After a Puzzles header with count n, up to n following rows shaped like puzzle rows
            // are counted; Puzzles: (3) followed by rows marked ✔, ✖ and ✦ gives 2 failed.
            if (inPuzzles && puzzlesLeft > 0 && (m = PUZZLE_ROW.matcher(line)).matches()) {
                puzzlesLeft--;
                if (!m.group("state").equals("✔")) failedPuzzles++;
                continue;
            }
            // Any line that is not a counted puzzle row ends the puzzle block and is still tested
            // against the other patterns below.
            inPuzzles = false;
            if ((m = SECRETS.matcher(line)).matches()) secretsPercent = Double.parseDouble(m.group("percent"));
            else if ((m = CRYPTS.matcher(line)).matches()) cryptCount = Integer.parseInt(m.group("crypts"));
            else if ((m = COMPLETED_ROOMS.matcher(line)).matches()) completedRooms = Integer.parseInt(m.group("rooms"));
            else if ((m = DEATHS.matcher(line)).matches()) deaths = Integer.parseInt(m.group("deaths"));
            else if ((m = PUZZLES.matcher(line)).matches()) {
                puzzles = Integer.parseInt(m.group("count"));
                puzzlesLeft = puzzles;
                inPuzzles = true;
            }
        }
        int clearedPercent = 0;
        // The percentage may sit anywhere in a sidebar line; the last matching line wins, and with
        // none it stays 0.
        for (String line : sidebar) {
            Matcher m = CLEARED.matcher(line);
            if (m.find()) clearedPercent = Integer.parseInt(m.group("percent"));
        }
        crypts = cryptCount;
        // The total room count follows from the rooms done and the share the sidebar calls cleared.
        int totalRooms = clearedPercent > 0 ? Math.max(completedRooms, Math.round(completedRooms * 100f / clearedPercent)) : 36;
        // With 18 rooms done at 50% cleared, totalRooms is max(18, round(1800 / 50)) = 36 and
        // roomShare 0.5; Math.max stops rounding from giving fewer rooms than are done, with no
        // cleared percent 36 rooms are assumed, and the share is capped at 1.
        double roomShare = totalRooms > 0 ? Math.min(1.0, (double) completedRooms / totalRooms) : 0;

        // Puzzle and death deductions come off the room points before clamping to 0..80: roomShare
        // 0.5 with one failed puzzle and two deaths gives 40 - 10 - 4 = 26, so skill is 46.
        int skill = 20 + (int) Math.max(0, Math.min(80, Math.floor(80 * roomShare) - 10 * failedPuzzles - 2 * deaths));
        // Secrets are scaled by the floor's requirement and capped at full: 35% found on F3 (needs
        // 50%) gives 0.7, so 28 of the 40 secret points, and with half the rooms the 30 room
        // points make explore 58.
        double secretShare = Math.min(1.0, secretsPercent / requiredSecretPercent(floor));
        int explore = (int) Math.floor(60 * roomShare) + (int) Math.floor(40 * secretShare);
        int speed = 100;
        // At most 5 crypts count, and the mimic's 2 come from the mimicKilled flag, not the tab
        // list; the example run with 3 crypts totals 46 + 58 + 100 + 3 = 207.
        int bonus = Math.min(cryptCount, 5) + (mimicKilled ? 2 : 0)
                + (DungeonsMayor.getActivePerks().contains("EZPZ") ? 10 : 0);
        return skill + explore + speed + bonus;
    }

    /** The secret share a floor asks for full exploration points, in percent. */
    static double requiredSecretPercent(@Nullable String floorName) {
        // Without a recorded floor the full 100% is required; F7, the master floors and unknown
        // names also fall to the default of 100.
        if (floorName == null) return 100;
        return switch (floorName) {
            case "E" -> 30;
            case "F1" -> 30;
            case "F2" -> 40;
            case "F3" -> 50;
            case "F4" -> 60;
            case "F5" -> 70;
            case "F6" -> 85;
            default -> 100;
        };
    }

    private static void announce(DungeonsExtraConfig.DungeonScore config) {
        // The checks are independent, so a jump from below 270 to 300 or more sends both alerts in
        // the same tick, 270 first.
        if (!sent270 && score >= 270) {
            sent270 = true;
            alert(config.enableDungeonScore270Message, config.enableDungeonScore270Title, config.enableDungeonScore270Sound,
                    config.dungeonScore270Message, "S");
        }
        if (!sent300 && score >= 300) {
            sent300 = true;
            alert(config.enableDungeonScore300Message, config.enableDungeonScore300Title, config.enableDungeonScore300Sound,
                    config.dungeonScore300Message, "S+");
        }
        // The crypt warning needs the option on, the configured score threshold reached and fewer
        // than 5 crypts; [crypts] in the configured text becomes the count.
        if (!sentCrypts && config.enableDungeonCryptsMessage && score >= config.dungeonCryptsMessageThreshold && crypts < 5) {
            sentCrypts = true;
            DungeonsUtil.sendPartyMessage(config.dungeonCryptsMessage.replace("[crypts]", String.valueOf(crypts)));
        }
    }

    private static void alert(boolean message, boolean title, boolean sound, String text, String rank) {
        // [score] is filled with the score at the moment the threshold was crossed; the title
        // reads, for example, S (274).
        String filled = text.replace("[score]", String.valueOf(score));
        if (message) DungeonsUtil.sendPartyMessage(filled);
        if (title) {
            Title shown = new Title(Component.literal(rank + " (" + score + ")").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // With sound on, the title is passed to SkyMeSounds.play through addTitleAndPlaySound
            // as the callback; with no title, sound alone plays the notification sound.
            if (sound) SkyMeSounds.play(SkyMeSound.DUNGEON_SCORE, () -> TitleContainer.addTitleAndPlaySound(shown, 40));
            else TitleContainer.addTitle(shown, 40);
        } else if (sound) {
            SkyMeSounds.play(SkyMeSound.DUNGEON_SCORE, TitleContainer::playNotificationSound);
        }
    }

    public static boolean isDungeonStarted() {
        return started;
    }

    public static int getScore() {
        return score;
    }

    public static int currentCrypts() {
        return crypts;
    }

    /** The floor of the running dungeon ("F7", "M3", "E"), or "NONE". */
    public static String getCurrentFloor() {
        // Before a start callback has recorded the floor, the floor ShDungeonApi reports is used;
        // null from both gives NONE, which matches no mimic floor or secret requirement.
        String current = floor != null ? floor : ShDungeonApi.dungeonFloor();
        return current != null ? current : "NONE";
    }

    public static boolean isMimicOnCurrentFloor() {
        return MIMIC_FLOORS.contains(getCurrentFloor());
    }

    public static void onMimicKill() {
        mimicKilled = true;
    }
}
