package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side detectors for {@link ScathaFarming}. {@link #tick} runs on every client
 * tick end; the block-attack callback drives the axis tip.
 *
 * <ul>
 *   <li><b>Bedrock wall</b> — stepping within the configured distance of a wall in the
 *       facing direction.</li>
 *   <li><b>Crawling</b> — it rings on a cadence ({@code crawlingDelayTicks} before
 *       the first ring, then every {@code crawlingIntervalTicks}), and tracks
 *       distance crawled for the longest-crawl achievement.</li>
 *   <li><b>Obstacle</b> — a bedrock block or a chest directly ahead.</li>
 *   <li><b>Heat</b> — the {@code Heat: n} scoreboard line, polled for high heat.</li>
 *   <li><b>Old lobby</b> — the world-time day (see {@link #tickDay}).</li>
 *   <li><b>Goblin / Jerry's</b> — nearby goblin and Jerry's-box name tags (see
 *       {@link #tickMobs}).</li>
 *   <li><b>Anti-sleep</b> — a random idle ping, Skyblock-wide.</li>
 * </ul>
 *
 * <p>Pure parsers ({@link #wallDistance}, {@link #goblinType}, {@link #jerryType}) and the
 * {@link #wallStep}/{@link #readHeat} steppers back tests through the {@code *ForTesting} hooks.
 */
public final class ScathaDetectors {
    // Bedrock wall coordinates, on both X and Z.
    static final int WALL_MIN = 201;
    static final int WALL_MAX = 824;

    private static final Pattern HEAT = Pattern.compile("^Heat: (?<heat>\\d+)");
    private static final Random RANDOM = new Random();

    private ScathaDetectors() {
    }

    /** Registers the tick handler and the block-attack callback. */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> ScathaFarming.safe("detectors",
            () -> tick(client, System.currentTimeMillis())));
        // Axis-walking tip for the local player's block breaks.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            // Only breaks by the local player on the client count. Returning PASS leaves the break
            // itself untouched.
            if (level.isClientSide() && player == Minecraft.getInstance().player) {
                ScathaFarming.safe("axis tip", () -> onMineBlock(pos));
            }
            return InteractionResult.PASS;
        });
    }

    /*
     * Axis-walking tip: block breaks below y=34 are tracked from a start position. An
     * on-axis break at least 100 blocks along Z from the start, inside the walls' X range,
     * shows the tip, at most 3 times per profile.
     */
    private static @Nullable BlockPos axisStart = null;

    static void onMineBlock(BlockPos pos) {
        if (!MiningUtil.isInCrystalHollows()) return;
        // Any break at y=34 or above clears the start.
        if (pos.getY() >= 34) {
            axisStart = null;
            return;
        }
        if (axisStart == null) {
            axisStart = pos;
            return;
        }
        // Only distance along Z can show the tip. Breaks that move along X alone keep the current
        // start. Example: start z=300, then a break at the same x and z=400 gives dz=100 and
        // qualifies.
        int dx = pos.getX() - axisStart.getX();
        int dz = pos.getZ() - axisStart.getZ();
        if (dx != 0 && dz != 0) { // off-axis hop: rebase
            axisStart = pos;
            return;
        }
        // On-axis, at least 100 blocks along Z, with the break column inside the X range.
        if (204 < pos.getX() && pos.getX() < 821 && Math.abs(dz) >= 100) {
            // The start rebases after every qualifying break, even when the tip is off or used up,
            // so the next one needs another 100 blocks.
            axisStart = pos;
            ScathaStorage.ProfileData data = ScathaFarming.profile();
            if (ScathaFarming.config().axisTip && data.axisTipsShown < 3) {
                data.axisTipsShown++;
                ScathaStorage.markDirty();
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) player.playSound(SoundEvents.NOTE_BLOCK_BIT.value(), 1f, 0.8f);
                SkyMe.message(Component.translatable("skyme.mining.scatha.chat.axisTip")
                    .withStyle(ChatFormatting.YELLOW));
                SkyMe.message(Component.translatable("skyme.mining.scatha.chat.axisTipWhy")
                    .withStyle(ChatFormatting.GRAY));
                // The count was already incremented, so the third showing uses the last-tip
                // message.
                SkyMe.message(Component.translatable(data.axisTipsShown < 3
                        ? "skyme.mining.scatha.chat.axisTipCount"
                        : "skyme.mining.scatha.chat.axisTipLast", data.axisTipsShown)
                    .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
    }

    private static int heat = -1;
    private static @Nullable ClientLevel dayLevel = null;
    private static int oldLobbyAlertDay = -1;

    /**
     * This is -1 until a Heat line has been read, and again whenever the last read found none.
     */
    public static int heat() {
        return heat;
    }

    static void tick(Minecraft client, long now) {
        LocalPlayer player = client.player;
        // Anti-sleep runs before the player, level and hollows checks because it applies anywhere
        // Skyblock features are active.
        tickAntiSleep();
        if (player == null || client.level == null) return;
        // Entity ids and the world clock belong to a level, so seen mobs, the day and the wall
        // trail restart whenever the level object changes.
        if (client.level != dayLevel) { // new level: reset per-session state
            dayLevel = client.level;
            lastDay = -1;
            oldLobbyAlertDay = -1;
            SEEN_MOBS.clear();
            resetWall();
        }
        if (!MiningUtil.isInCrystalHollows()) return; // every detector below is hollows-only

        ScathaConfig config = ScathaFarming.config();
        tickBedrockWall(player, now, config);
        tickCrawling(player, config);
        if (config.obstacleAlert) tickObstacle(player);
        // The counter is pre-incremented and compared with > 60, so the scoreboard is read every
        // 61st tick.
        if (++heatTicks > 60) { // ~3 s
            heatTicks = 0;
            readHeat(config);
        }
        tickDay(client.level, config);
        if (config.goblinAlert || config.jerryAlert) tickMobs(client.level, player);
    }

    /** Blocks from the wall on x={@code WALL_MIN}, z={@code WALL_MIN}, or x/z={@code WALL_MAX}, or -1. */
    static int wallDistance(BlockPos pos, Direction direction) {
        int distance = switch (direction) {
            case NORTH -> pos.getZ() - WALL_MIN;
            case SOUTH -> WALL_MAX - pos.getZ();
            case WEST -> pos.getX() - WALL_MIN;
            case EAST -> WALL_MAX - pos.getX();
            default -> -1;
        };
        // A raw distance of 0, standing on the wall's own coordinate, also yields -1. Example:
        // z=210 facing north gives 210-201=9, returned as 8.
        return distance < 0 ? -1 : distance - 1; // the wall block itself is one block away
    }

    /*
     * Per-direction arming: a direction's wall alert re-arms once the player is at least
     * WALL_REARM_BLOCKS beyond the configured distance from that wall again, and alerts
     * are debounced at 5 s.
     */
    private static final int WALL_REARM_BLOCKS = 5;
    private static final long WALL_COOLDOWN_MS = 5_000L;
    private static final EnumSet<Direction> wallsAlerted = EnumSet.noneOf(Direction.class);
    private static @Nullable BlockPos lastWallPos = null;
    private static long lastWallAlert = -1L;

    private static void tickBedrockWall(LocalPlayer player, long now, ScathaConfig config) {
        Direction direction = player.getDirection();
        BlockPos pos = player.blockPosition();
        if (wallStep(pos, direction, config.bedrockWallDistance, now)) {
            ScathaAlerts.play(ScathaAlerts.Alert.BEDROCK_WALL,
                Component.translatable("skyme.mining.scatha.alert.blocks", wallDistance(pos, direction))
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    static boolean wallStep(BlockPos pos, Direction direction, int blocks, long now) {
        // Re-arming checks every alerted direction against the current position, not just the
        // faced one. With blocks=10, a direction re-arms once its distance is 15 or more.
        wallsAlerted.removeIf(dir -> wallDistance(pos, dir) >= blocks + WALL_REARM_BLOCKS);
        BlockPos prevPos = lastWallPos;
        // The position is recorded before the early returns, so the next step is always measured
        // from the latest call, even one that could not alert.
        lastWallPos = pos;
        int distance = wallDistance(pos, direction);
        if (prevPos == null || distance < 0
            || distance >= blocks || wallsAlerted.contains(direction)) {
            return false;
        }
        // Only a step of 1-3 blocks toward the wall since the previous position counts.
        int moved = wallDistance(prevPos, direction) - distance;
        if (moved < 1 || moved > 3) return false;
        // The cooldown is shared by all four directions. Turning to a second wall within 5 s stays
        // silent, and that direction stays unalerted.
        if (lastWallAlert >= 0L && now - lastWallAlert < WALL_COOLDOWN_MS) return false;
        wallsAlerted.add(direction);
        lastWallAlert = now;
        return true;
    }

    static void resetWall() {
        wallsAlerted.clear();
        lastWallPos = null;
        lastWallAlert = -1L;
    }

    // Crawling: rings while the player is visually crawling.
    private static int crawlTicks = 0;
    private static @Nullable BlockPos crawlStart = null;

    private static void tickCrawling(LocalPlayer player, ScathaConfig config) {
        if (!player.isVisuallyCrawling()) {
            crawlTicks = 0;
            crawlStart = null;
            return;
        }
        crawlTicks++;
        // Rings are counted from the crawl's start: the first at delayTicks, then per interval.
        int ticksSince = crawlTicks - config.crawlingDelayTicks;
        // crawlTicks is 1 on the first crawling tick. Example: delay 20 and interval 40 ring at
        // ticks 20, 60 and 100. The max(1, ...) keeps a zero interval from dividing by zero.
        if (ticksSince >= 0 && ticksSince % Math.max(1, config.crawlingIntervalTicks) == 0) {
            ScathaAlerts.play(ScathaAlerts.Alert.CRAWLING, null);
        }
        // Longest-crawl achievement: the crawl's net distance.
        if (crawlStart == null) {
            crawlStart = player.blockPosition();
        } else {
            ScathaAchievements.best(ScathaAchievements.Achievement.CRAWL,
                Math.sqrt(player.blockPosition().distSqr(crawlStart)));
        }
    }

    private static boolean obstacleBefore = false;
    private static int chestTicks = 0;

    private static void tickObstacle(LocalPlayer player) {
        Level level = player.level();
        BlockPos pos = player.blockPosition();
        BlockPos ahead = pos.relative(player.getDirection());
        BlockState lower = level.getBlockState(ahead);
        BlockState upper = level.getBlockState(ahead.above());
        BlockState eye = level.getBlockState(pos.above());
        Component obstacle = null;
        // Bedrock counts only strictly inside the walls, not on the perimeter walls themselves.
        if ((lower.is(Blocks.BEDROCK) || upper.is(Blocks.BEDROCK))
            && WALL_MIN < ahead.getX() && ahead.getX() < WALL_MAX
            && WALL_MIN < ahead.getZ() && ahead.getZ() < WALL_MAX) {
            obstacle = Blocks.BEDROCK.getName();
        }
        if (lower.is(Blocks.CHEST) || upper.is(Blocks.CHEST) || eye.is(Blocks.CHEST)) {
            // A chest must stay in front for 22 consecutive ticks before it counts. Any tick
            // without one resets the count.
            if (chestTicks > 20) {
                // When both are present, the chest's name replaces the bedrock name.
                obstacle = Blocks.CHEST.getName();
            } else {
                chestTicks++;
            }
        } else {
            chestTicks = 0;
        }
        // The alert plays only when an obstacle appears after a tick without one, not while it
        // stays.
        if (obstacle != null && !obstacleBefore) {
            ScathaAlerts.play(ScathaAlerts.Alert.OBSTACLE, obstacle.copy().withStyle(ChatFormatting.GRAY));
        }
        obstacleBefore = obstacle != null;
    }

    private static int heatTicks = 0;

    private static void readHeat(ScathaConfig config) {
        int value = -1;
        for (String line : MiningUtil.scoreboard()) {
            Matcher matcher = HEAT.matcher(line.strip());
            if (matcher.find()) {
                value = Integer.parseInt(matcher.group("heat"));
                break;
            }
        }
        int threshold = config.highHeatValue;
        // Crossing up through the threshold fires one alert; lingering above it does not re-alert.
        if (value > 0 && value >= threshold && heat >= 0 && heat < threshold) {
            ScathaAlerts.play(ScathaAlerts.Alert.HIGH_HEAT,
                Component.literal(value + "♨").withStyle(ChatFormatting.RED));
        }
        // A missing Heat line stores -1, so when the line reappears that read only primes the
        // value and cannot alert. A value of 0 never alerts. Example with threshold 90: 85 then 92
        // alerts, 92 then 95 does not.
        heat = value;
    }

    /*
     * Old lobby (day counter): the day is the world clock divided by 24000 ticks. Once the
     * configured day is reached, the alert fires at most once per level, on the first
     * observed day or on a day change depending on the configured mode.
     */
    private static int lastDay = -1;

    private static void tickDay(ClientLevel level, ScathaConfig config) {
        // Example: a clock time of 50,000 gives day 2.
        int day = (int) (level.getDefaultClockTime() / 24_000);
        if (day == lastDay) return;
        // lastDay is -1 only after a level change, so this marks the first reading in a level.
        boolean firstObservation = lastDay < 0;
        lastDay = day;
        // lastDay was updated above even when the alert is off or the day is too early, so a later
        // day change is still told apart from the first observation.
        if (!config.oldLobbyAlert || day < config.oldLobbyDay || oldLobbyAlertDay >= 0) return;
        ScathaConfig.OldLobbyMode mode = config.oldLobbyMode;
        if (mode == ScathaConfig.OldLobbyMode.ALWAYS
            || (firstObservation ? mode == ScathaConfig.OldLobbyMode.ON_JOIN
                : mode == ScathaConfig.OldLobbyMode.ON_NEW_DAY)) {
            // oldLobbyAlertDay is reset only on a level change, so the alert fires once per level.
            oldLobbyAlertDay = day; // once per level
            ScathaAlerts.play(ScathaAlerts.Alert.OLD_LOBBY,
                Component.translatable("skyme.mining.scatha.alert.day", day).withStyle(ChatFormatting.GRAY));
        }
    }

    /*
     * Goblins and Jerry's boxes by their name-tag armor stands: a 60×10×60 box around the
     * player, deduped by entity id.
     */
    private static final Set<Integer> SEEN_MOBS = new HashSet<>();

    private static void tickMobs(ClientLevel level, LocalPlayer player) {
        Vec3 pos = player.position();
        // The box spans 30 blocks each way horizontally and 5 vertically around the player's
        // position.
        AABB box = new AABB(pos.x - 30, pos.y - 5, pos.z - 30, pos.x + 30, pos.y + 5, pos.z + 30);
        for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, box)) {
            Component name = stand.getCustomName();
            // A stand alerts once per level. Stands matching neither type are not recorded and are
            // checked again every tick.
            if (name == null || SEEN_MOBS.contains(stand.getId())) continue;
            String plain = ChatFormatting.stripFormatting(name.getString());
            Component goblin = goblinType(plain);
            if (goblin != null) {
                SEEN_MOBS.add(stand.getId());
                ScathaAlerts.play(ScathaAlerts.Alert.GOBLIN, goblin);
            } else if (plain != null && plain.contains("Mayor Jerry's")) {
                SEEN_MOBS.add(stand.getId());
                ScathaAlerts.play(ScathaAlerts.Alert.JERRY, jerryType(name));
            }
        }
    }

    /** The goblin color name for a (formatting-stripped) armor-stand title, or null. */
    static @Nullable Component goblinType(@Nullable String plain) {
        // Only titles containing the U+2764 character are considered. Both the level tag and the
        // name must then match.
        if (plain == null || plain.indexOf('\u2764') < 0) return null;
        if (plain.contains("[Lv50]") && plain.contains("Golden Goblin")) {
            return Component.translatable("skyme.mining.scatha.alert.golden").withStyle(ChatFormatting.GOLD);
        }
        // The trailing space in "Diamond Goblin " is part of the match.
        if (plain.contains("[Lv500]") && plain.contains("Diamond Goblin ")) {
            return Component.translatable("skyme.mining.scatha.alert.diamond").withStyle(ChatFormatting.AQUA);
        }
        return null;
    }

    /** The box color name for a Jerry's title, from the first green/blue/purple/gold color
     *  in it, keyed by exact color. */
    static @Nullable Component jerryType(Component title) {
        final List<TextColor> colors = new ArrayList<>();
        // Returning empty keeps the visit going, so colors are gathered from every styled segment
        // in order.
        title.visit((style, text) -> {
            if (style.getColor() != null) colors.add(style.getColor());
            return Optional.empty();
        }, Style.EMPTY);
        // Colors other than the exact ChatFormatting GREEN, BLUE, DARK_PURPLE and GOLD values are
        // skipped, and the first match decides. A title with none of them gives null.
        for (TextColor color : colors) {
            int value = color.getValue();
            if (value == 0x55FF55) {
                return Component.translatable("skyme.mining.scatha.alert.green").withStyle(ChatFormatting.GREEN);
            }
            if (value == 0x5555FF) {
                return Component.translatable("skyme.mining.scatha.alert.blue").withStyle(ChatFormatting.BLUE);
            }
            if (value == 0xAA00AA) {
                return Component.translatable("skyme.mining.scatha.alert.purple").withStyle(ChatFormatting.DARK_PURPLE);
            }
            if (value == 0xFFAA00) {
                return Component.translatable("skyme.mining.scatha.alert.golden").withStyle(ChatFormatting.GOLD);
            }
        }
        return null;
    }

    /*
     * Anti-sleep: a ping at a random time within the configured minute range, while
     * Skyblock features are active; skipped when another alert played recently.
     */
    private static int antiSleepTicks = 0;
    private static int antiSleepAt = -1; // -1 = schedule on the next tick

    private static void tickAntiSleep() {
        ScathaConfig config = ScathaFarming.config();
        if (!config.antiSleepAlert || !SkyblockState.skyblockFeaturesActive()) {
            antiSleepTicks = 0;
            antiSleepAt = -1;
            return;
        }
        if (antiSleepAt < 0) antiSleepAt = nextAntiSleep(config);
        if (++antiSleepTicks < antiSleepAt) return;
        // A skipped ping still restarts the countdown below.
        if (!ScathaAlerts.recentlyPlayed(System.currentTimeMillis())) {
            ScathaAlerts.play(ScathaAlerts.Alert.ANTI_SLEEP, null);
        }
        antiSleepTicks = 0;
        antiSleepAt = nextAntiSleep(config);
    }

    /** The next anti-sleep fire tick: a random whole-second stretch in the configured
     *  minute range. */
    private static int nextAntiSleep(ScathaConfig config) {
        // The lower bound is at least 1 minute. If the minimum exceeds the maximum, both collapse
        // to the maximum, clamped to 1.
        int lo = Math.max(1, Math.min(config.antiSleepMinMinutes, config.antiSleepMaxMinutes));
        int hi = Math.max(lo, config.antiSleepMaxMinutes);
        // Example: 5 to 10 minutes picks 300 to 600 seconds inclusive, that is 6000 to 12000
        // ticks.
        return (lo * 60 + RANDOM.nextInt((hi - lo) * 60 + 1)) * 20;
    }

    // ---- hooks for tests ----

    public static void resetForTesting() {
        resetWall();
        lastWallAlert = -1L;
        crawlTicks = 0;
        crawlStart = null;
        obstacleBefore = false;
        chestTicks = 0;
        heat = -1;
        lastDay = -1;
        oldLobbyAlertDay = -1;
        SEEN_MOBS.clear();
    }

    public static int wallDistanceForTesting(BlockPos pos, Direction direction) {
        return wallDistance(pos, direction);
    }

    /** {@code null} pos resets all wall state and returns false. */
    public static boolean wallStepForTesting(@Nullable BlockPos pos, Direction direction, int blocks, long now) {
        if (pos == null) {
            resetWall();
            return false;
        }
        return wallStep(pos, direction, blocks, now);
    }

    public static void readHeatForTesting() {
        readHeat(ScathaFarming.config());
    }

    /** The goblin alert's color name for a title, or null when it wouldn't alert. */
    public static @Nullable String goblinForTesting(String plain) {
        Component type = goblinType(plain);
        return type == null ? null : type.getString();
    }

    /** The Jerry's alert's color name for a title, or null when it wouldn't alert. */
    public static @Nullable String jerryForTesting(Component title) {
        Component type = jerryType(title);
        return type == null ? null : type.getString();
    }
}
