/*
 * Public static entry points for the Rift mountain features. Each method forwards to a feature
 * helper's event handler or testing hook, so a caller can feed in synthetic clicks, particles,
 * chat, action-bar, scoreboard, inventory, tick and per-second events. Results come back as plain
 * strings, counts, maps or patterns rather than HUD objects. The helpers keep static state between
 * calls, so a scenario should start with reset to clear what earlier calls left behind.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.mobs.SkyblockMobs;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class RiftMountainTestAccess {
    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private RiftMountainTestAccess() {
    }

    /**
     * Clears the static state of the defense blocks, living metal, snake, timite and sun gecko
     * helpers, and the area. It also turns off the hook and bottle flags that setHookInHand and
     * setBottleInHand may have left on. Without this, results from one scenario would carry into
     * the next.
     */
    public static void reset() {
        LivingCaveDefenseBlocks.resetForTesting();
        LivingCaveLivingMetalHelper.resetForTesting();
        LivingCaveSnakeFeatures.resetForTesting();
        TimiteHelper.resetForTesting();
        SunGeckoHelper.resetForTesting();
        RiftLarva.setHookInHandForTesting(false);
        RiftOdonata.setBottleInHandForTesting(false);
        RiftMountain.resetAreaForTesting();
    }

    public static Pattern sunGeckoActionBarPattern() {
        return SunGeckoHelper.SUN_GECKO_ACTION_BAR;
    }

    public static Pattern sunGeckoActiveModifiersPattern() {
        return SunGeckoHelper.SUN_GECKO_ACTIVE_MODIFIERS;
    }

    public static Pattern sunGeckoChatLinePattern() {
        return SunGeckoHelper.SUN_GECKO_CHAT_LINE;
    }

    public static Pattern ubikInventoryPattern() {
        return UbikReminder.INVENTORY_PATTERN;
    }

    public static Pattern ubikCooldownPattern() {
        return UbikReminder.COOLDOWN_PATTERN;
    }

    public static long getDuration(String timer) {
        return RiftMountain.getDuration(timer);
    }

    /**
     * The particle type is always ENCHANTED_HIT, so this only feeds that type into the handler and
     * returns its boolean result unchanged.
     */
    public static boolean defenseParticle(Vec3 position) {
        return LivingCaveDefenseBlocks.onParticle(ParticleTypes.ENCHANTED_HIT, position);
    }

    public static boolean defenseIsCorrectMob(String name) {
        return LivingCaveDefenseBlocks.isCorrectMob(name);
    }

    /**
     * Builds a new two-element array on each call: index 0 holds the moving count and index 1 the
     * static count.
     */
    public static int[] defenseCounts() {
        return new int[] {LivingCaveDefenseBlocks.movingCountForTesting(), LivingCaveDefenseBlocks.staticCountForTesting()};
    }

    public static void livingMetalClick(BlockPos pos, BlockState state) {
        // The third argument to the click handler is fixed to false here, while timiteClick passes
        // true to its own handler.
        LivingCaveLivingMetalHelper.onBlockClick(pos, state, false);
    }

    public static Vec3 @Nullable [] livingMetalPair() {
        return LivingCaveLivingMetalHelper.pairForTesting();
    }

    public static boolean livingMetalParticle(Vec3 position) {
        return LivingCaveLivingMetalHelper.onParticle(position);
    }

    /**
     * Turns each snake into its state name, a colon and its block count. A snake holding three
     * blocks becomes the state name followed by ":3".
     */
    public static List<String> snakes() {
        List<String> result = new ArrayList<>();
        for (LivingCaveSnake snake : LivingCaveSnakeFeatures.snakesForTesting()) {
            result.add(snake.state.name() + ':' + snake.blocks.size());
        }
        return result;
    }

    public static @Nullable String snakeRole() {
        LivingCaveSnakeFeatures.Role role = LivingCaveSnakeFeatures.roleForTesting();
        // Returns null when the helper reports no role, otherwise the role's enum name.
        return role == null ? null : role.name();
    }

    public static void snakeClick(BlockPos pos, boolean directInteraction) {
        LivingCaveSnakeFeatures.onBlockClick(pos, directInteraction);
    }

    public static void suitProgressSecond() {
        LivingMetalSuitProgress.onSecondPassed();
    }

    public static List<String> suitProgressDisplay() {
        return text(LivingMetalSuitProgress.displayForTesting());
    }

    /**
     * Creates one Piece per value, and every Piece shares the same stack. Null entries pass
     * through as null progress, so the list [0.5, null] gives two pieces and the drawn lines come
     * back as text.
     */
    public static List<String> suitProgressDraw(List<@Nullable Double> values, ItemStack stack, boolean compact) {
        List<LivingMetalSuitProgress.Piece> pieces = new ArrayList<>();
        for (Double value : values) {
            pieces.add(new LivingMetalSuitProgress.Piece(stack, value));
        }
        return text(LivingMetalSuitProgress.drawDisplay(pieces, compact));
    }

    public static @Nullable Double livingMetalProgress(ItemStack stack) {
        return LivingMetalSuitProgress.livingMetalProgress(stack);
    }

    public static void timiteSecond() {
        TimiteHelper.onSecondPassed();
    }

    public static Map<Vec3, Long> timiteLocations() {
        return TimiteHelper.locationsForTesting();
    }

    public static void timiteClick(BlockPos pos, BlockState state) {
        TimiteHelper.onBlockClick(pos, state, true);
    }

    public static List<String> timiteTimerLines() {
        return text(TimiteHelper.lines());
    }

    public static ItemTracker<TimiteTracker.Data> timiteTracker() {
        return TimiteTracker.tracker();
    }

    public static void timiteItemAdd(String line, int amount) {
        // The item-add event is always tagged with the ITEM_ADD source.
        TimiteTracker.onItemAdd(line, amount, ItemAddManager.Source.ITEM_ADD);
    }

    public static List<String> timiteTrackerDisplay() {
        return text(TimiteTracker.tracker().getDisplay());
    }

    public static void ubikChat(String line) {
        UbikReminder.onChat(line);
    }

    public static void ubikInventory(String title) {
        UbikReminder.onInventoryFullyOpened(title);
    }

    public static void ubikSecond() {
        UbikReminder.onSecondPassed();
    }

    public static List<String> ubikLines() {
        return text(UbikReminder.lines());
    }

    public static long ubikRemindTime() {
        RiftMountainStorage.ProfileData profile = RiftMountainStorage.profileSpecific();
        // Returns -1 when there is no profile-specific data, otherwise the stored remind time.
        return profile == null ? -1L : profile.ubikRemindTime;
    }

    public static void setUbikRemindTime(long time) {
        RiftMountainStorage.ProfileData profile = RiftMountainStorage.profileSpecific();
        // Does nothing when there is no profile-specific data, so the write is silently dropped.
        if (profile != null) {
            profile.ubikRemindTime = time;
        }
    }

    public static void sunGeckoSpawn(SkyblockMobs.Mob mob) {
        SunGeckoHelper.onMobSpawn(mob);
    }

    public static void sunGeckoActionBar(String text) {
        SunGeckoHelper.onActionBar(text);
    }

    public static void sunGeckoChat(String message) {
        SunGeckoHelper.onChat(message);
    }

    public static void sunGeckoScoreboard(List<String> lines) {
        SunGeckoHelper.onScoreboardUpdate(lines);
    }

    public static void sunGeckoInventory(String title, Map<Integer, ItemStack> items) {
        SunGeckoHelper.onInventoryUpdated(title, items);
    }

    public static void sunGeckoTick() {
        SunGeckoHelper.onTick();
    }

    public static List<String> sunGeckoDisplay() {
        return SunGeckoHelper.displayForTesting();
    }

    public static String sunGeckoActionBarText() {
        return SunGeckoHelper.actionBarForTesting();
    }

    public static List<String> sunGeckoModifiers() {
        // Maps each modifier to its enum name. Stream.toList gives an unmodifiable list, so
        // callers cannot add to it.
        return SunGeckoHelper.modifiersForTesting().stream()
            .map(Enum::name)
            .toList();
    }

    public static boolean sunGeckoInTimeChamber() {
        return SunGeckoHelper.inTimeChamberForTesting();
    }

    public static boolean flowerpotInArea() {
        return EnigmaRoseFlowerpot.inAreaForTesting();
    }

    public static void setHookInHand(boolean inHand) {
        RiftLarva.setHookInHandForTesting(inHand);
    }

    public static void setBottleInHand(boolean inHand) {
        RiftOdonata.setBottleInHandForTesting(inHand);
    }

    public static boolean shyTitleShown() {
        return ShyCruxWarnings.titleShownForTesting();
    }

    /**
     * Keeps only each line's text, in the same order, and drops the line's other fields so results
     * can be compared as strings.
     */
    private static List<String> text(List<CombatHud.Line> lines) {
        List<String> result = new ArrayList<>();
        for (CombatHud.Line line : lines) {
            result.add(line.text());
        }
        return result;
    }
}
