package dev.altevo.skyme.features.dungeons.gambling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.features.superanimations.ChestHold;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public final class ChestOpeningAnimation {
    private static final Minecraft CLIENT = Minecraft.getInstance();

    private static final Pattern CHEST_TITLE = Pattern.compile("(?<type>Obsidian|Bedrock)(?: Chest)?");

    private static final int CARD_WIDTH = 24;
    private static final int CARD_HEIGHT = 18;
    private static final int CARD_SCALE = 4;
    /**
     * This is 24 * 4 + 5 = 101 px per card: a 96 px scaled card plus a 5 px gap.
     */
    private static final int CARD_STEP = CARD_WIDTH * CARD_SCALE + 5;
    /**
     * This must stay below CARD_COUNT. The 10 cards after it keep the strip filled to the right of
     * the marker when it stops.
     */
    private static final int WINNER_INDEX = 40;
    private static final int CARD_COUNT = 50;

    private static final int BACKGROUND = 0xF0303030;
    private static final int MARKER = 0xFFFF5555;

    /** Croesus floor names mapped to the floor keys (F1-F7, M1-M7). */
    static final Map<String, String> CROESUS_FLOORS = croesusFloors();

    /** One weighted entry of a chest's loot pool. */
    record Loot(String id, double weight) {}

    /** Indirected so the spec can drive the animation forward rather than waiting out the real time. */
    static LongSupplier clock = System::currentTimeMillis;

    private static final List<ItemStack> items = new ArrayList<>();

    /** {@code -1} while no animation is playing. */
    private static long start = -1L;

    private static int randomOffset;

    /** The last card boundary a click was played at, so each crossing clicks exactly once. */
    private static int lastSound;

    private static int menu = -1;

    private ChestOpeningAnimation() {
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof ContainerScreen gui)) return;

            ScreenEvents.afterTick(screen).register(s -> DungeonsUtil.safe(
                    "chest animation", () -> onContents(gui)));

            ScreenEvents.afterExtract(screen).register((s, graphics, mouseX, mouseY, delta) ->
                    DungeonsUtil.safe("chest animation", () -> {
                        if (isRunningIn(gui)) extract(graphics);
                    }));

            // While the animation runs the container behind it must not react to the mouse or the keys.
            ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> !isRunningIn(gui));
            ScreenMouseEvents.allowMouseRelease(screen).register((s, event) -> !isRunningIn(gui));
            ScreenKeyboardEvents.allowKeyPress(screen).register((s, event) -> {
                // While the animation runs, every key is consumed, not only Escape.
                if (!isRunningIn(gui)) return true;
                // Escape skips the animation.
                if (event.key() == 256) cancel();
                return false;
            });
            ScreenKeyboardEvents.allowKeyRelease(screen).register((s, event) -> !isRunningIn(gui));

            ScreenEvents.remove(screen).register(s -> {
                cancel();
                // Clearing menu lets the next chest window be checked afresh.
                menu = -1;
            });
        });
    }

    private static DungeonsExtraConfig.ChestAnimation config() {
        return DungeonsUtil.config().chestAnimation;
    }

    private static boolean isRunningIn(ContainerScreen gui) {
        // Input is blocked only in the window whose containerId started the animation.
        return start >= 0 && !items.isEmpty()
                && ((ChestMenu) gui.getMenu()).containerId == menu;
    }

    /**
     * Checks a chest window after each tick and starts the animation for it. Each fresh chest is a new
     * {@code containerId}, so one already seen is left alone.
     */
    static void onContents(ContainerScreen gui) {
        if (!config().enabled || !SkyblockState.skyblockFeaturesActive()) return;
        ChestMenu handler = (ChestMenu) gui.getMenu();
        if (handler.containerId == menu) return;
        if (ChestHold.playedIn(handler)) return;

        List<ItemStack> stacks = new ArrayList<>();
        // Only the chest's own rows are read, not the player inventory below them.
        for (int i = 0; i < handler.getRowCount() * 9; i++) {
            stacks.add(handler.getSlot(i).getItem());
        }

        String floor = floorOf(stacks);
        if (floor == null) return;

        // find() is used rather than matches(), so the title may carry text around the chest name.
        // Only "Obsidian" or "Bedrock" is captured.
        Matcher matcher = CHEST_TITLE.matcher(ChatFormatting.stripFormatting(gui.getTitle().getString()));
        if (!matcher.find()) return;

        // Marked as seen before the winner lookup, so this chest is only checked once.
        menu = handler.containerId;

        ItemStack winner = winner(stacks);
        if (winner != null) {
            begin(floor, matcher.group("type").toLowerCase(Locale.ROOT), winner);
        }
    }

    /**
     * The catacombs floor this chest belongs to: a barrier marks a chest in a dungeon run, and Croesus
     * otherwise names it in the lore of an arrow.
     */
    static @Nullable String floorOf(List<ItemStack> stacks) {
        // A chest holding a barrier counts only inside a dungeon and never falls through to the
        // Croesus lookup.
        if (stacks.stream().anyMatch(stack -> stack.is(Items.BARRIER))) {
            String dungeon = ShDungeonApi.dungeonFloor();
            return dungeon != null && ShDungeonApi.inDungeon() ? dungeon : null;
        }
        if (!config().inCroesus) return null;

        for (ItemStack stack : stacks) {
            if (!stack.is(Items.ARROW)) continue;
            for (String line : ItemsItemUtils.getLoreStrings(stack)) {
                String clean = ChatFormatting.stripFormatting(line);
                // Only the first "To " line of the first such arrow counts. A name missing from
                // CROESUS_FLOORS yields null.
                if (clean == null || !clean.startsWith("To ")) continue;
                return CROESUS_FLOORS.get(clean.substring("To ".length()));
            }
        }
        return null;
    }

    /** The most valuable priced item in the chest. */
    static @Nullable ItemStack winner(List<ItemStack> stacks) {
        ItemStack best = null;
        // The start is below zero, so an item with no price (valued 0) can still win when nothing
        // is priced.
        double bestValue = -1;
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            String id = ItemsItemUtils.getSkyblockApiId(stack);
            if (id == null || id.isEmpty()) continue;
            double value = PriceService.getItemPrice(id).orElse(0d);
            // With a strict comparison, ties keep the earlier slot.
            if (value > bestValue) {
                bestValue = value;
                best = stack;
            }
        }
        return best;
    }

    /**
     * Starts the animation for an already-resolved floor and chest, filling the strip from the loot pool by
     * weighted sampling. The winning item, when known, is planted at {@link #WINNER_INDEX}.
     */
    static void begin(String floor, String chestType, @Nullable ItemStack winner) {
        // The chest type must already be lower case to match the keys stored by loot(). An unknown
        // floor or type leaves no animation running.
        List<Loot> pool = loot().getOrDefault(floor, Map.of()).get(chestType);
        if (pool == null || pool.isEmpty()) return;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        start = clock.getAsLong();
        lastSound = 0;
        // The magnitude is 16..31 with a random sign, never zero, so the strip stops at a
        // different spot inside the winning card each time.
        randomOffset = (16 + random.nextInt(16)) * (random.nextBoolean() ? 1 : -1);

        items.clear();
        // In this weighted pick, a pick in [0, total) walks down the pool. With weights 1 and 3, a
        // pick of 2.5 leaves 1.5 after the first entry and -1.5 after the second, so the second is
        // chosen.
        double total = pool.stream().mapToDouble(Loot::weight).sum();
        for (int i = 0; i < CARD_COUNT; i++) {
            double pick = random.nextDouble() * total;
            // This is the default for when rounding leaves pick just above zero after the last
            // entry.
            Loot chosen = pool.getLast();
            for (Loot entry : pool) {
                pick -= entry.weight();
                if (pick <= 0) {
                    chosen = entry;
                    break;
                }
            }
            items.add(stackOf(chosen.id()));
        }
        // The real chest item replaces whatever was sampled at that slot.
        if (winner != null) items.set(WINNER_INDEX, winner);
    }

    /**
     * {@code count} cards sampled by weight from one floor's {@code chestType} pool: the reel for a chest.
     * Empty when the floor or chest type is not in the data.
     */
    public static List<ItemStack> reelPool(String floor, String chestType, int count) {
        List<Loot> pool = loot().getOrDefault(floor, Map.of()).get(chestType.toLowerCase(Locale.ROOT));
        if (pool == null || pool.isEmpty()) return List.of();

        ThreadLocalRandom random = ThreadLocalRandom.current();
        double total = pool.stream().mapToDouble(Loot::weight).sum();
        List<ItemStack> reel = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double pick = random.nextDouble() * total;
            Loot chosen = pool.getLast();
            for (Loot entry : pool) {
                pick -= entry.weight();
                if (pick <= 0) {
                    chosen = entry;
                    break;
                }
            }
            reel.add(stackOf(chosen.id()));
        }
        return reel;
    }

    /** Croesus' floor names mapped to the catacombs floor keys (F1-F7, M1-M7). */
    public static Map<String, String> floorNames() {
        return CROESUS_FLOORS;
    }

    static void cancel() {
        start = -1;
        items.clear();
    }

    /**
     * A card for a loot id: an enchanted book for an {@code enchantment:} entry, otherwise the SkyBlock item
     * named by the id's tail. When NEU's repo has no entry the card falls back to readable text.
     */
    static ItemStack stackOf(String id) {
        String name;
        if (id.startsWith("enchantment:")) {
            String[] path = id.substring("enchantment:".length()).split(":");
            // For example, "enchantment:sharpness:5" becomes "SHARPNESS;5", and a missing level
            // defaults to ";1".
            name = path[0].toUpperCase(Locale.ROOT) + ";" + (path.length > 1 ? path[1] : "1");
        } else {
            // For example, "x:necron_handle" becomes "NECRON_HANDLE". An id with no colon is used
            // whole, since indexOf gives -1.
            name = id.substring(id.indexOf(':') + 1).toUpperCase(Locale.ROOT);
        }

        ItemStack repo = NeuItemStacks.getItemStack(name);
        if (repo != null) return repo.copy();

        ItemStack stack = new ItemStack(id.startsWith("enchantment:") ? Items.ENCHANTED_BOOK : Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal(prettyName(name)));
        return stack;
    }

    private static String prettyName(String raw) {
        StringBuilder name = new StringBuilder();
        // For example, "SHARPNESS;5" becomes "Sharpness 5". Empty words from doubled underscores
        // are skipped.
        for (String word : raw.replace(';', ' ').toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** Circular ease-in-out, so the strip speeds up, races, and settles gently. */
    private static float ease(float x) {
        // This is symmetric about the midpoint: ease(0.5) = 0.5.
        return x < 0.5f
                ? (1 - (float) Math.sqrt(1 - Math.pow(2 * x, 2))) / 2
                : ((float) Math.sqrt(1 - Math.pow(-2 * x + 2, 2)) + 1) / 2;
    }

    /**
     * One frame. Returns whether the animation is still drawing.
     */
    static boolean extract(GuiGraphicsExtractor graphics) {
        if (items.isEmpty() || start < 0) return false;

        // A seconds value of zero or below is treated as one second, so the division is never by
        // zero.
        float elapsed = (float) (clock.getAsLong() - start) / (Math.max(1, config().seconds) * 1000f);
        // Runs a quarter ahead of the clock, so the strip rests on the winner for the last part of the time.
        float progress = Mth.clamp(elapsed + 0.25f, 0, 1);
        // This runs from 0 to 40 * 101 = 4040 px. ease(0) = 0 and ease(1) = 1, so the strip starts
        // at the first card and ends on the winner.
        float offset = WINNER_INDEX * CARD_STEP * ease(progress);

        // progress is already 1 once elapsed reaches 1, so this ends the animation when the
        // configured time is up.
        if (progress >= 0.96f && elapsed >= 1) {
            cancel();
            return false;
        }

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // Over the whole screen, so the chest's own slots cannot show through while it runs.
        graphics.nextStratum();
        graphics.fill(0, 0, width, height, 0xFA101014);

        // This is the number of card boundaries the strip has passed. If one frame skips several,
        // it still clicks only once.
        int tick = (int) offset / CARD_STEP;
        if (tick > lastSound) {
            lastSound = tick;
            if (CLIENT.player != null) {
                SkyMeSounds.play(SkyMeSound.CHEST_ANIMATION, () -> CLIENT.player.playSound(
                        SoundEvents.ITEM_PICKUP, 1, 2));
            }
        }

        // The winner's left edge settles 32 + randomOffset px left of the marker. randomOffset is
        // within ±16..31, so the marker falls 48..63 or 1..16 px into the 96 px wide card. It
        // always lands on the winner, never dead centre.
        float startX = width / 2f - offset - (8 * CARD_SCALE + randomOffset);
        int top = (height - CARD_HEIGHT * CARD_SCALE) / 2;

        graphics.pose().pushMatrix();
        graphics.pose().translate(startX, top);
        for (int i = 0; i < items.size(); i++) {
            float x = startX + i * CARD_STEP;
            // Cards wholly off either side of the screen are not drawn.
            if (x > width || x + CARD_WIDTH * CARD_SCALE < 0) continue;

            graphics.pose().pushMatrix();
            graphics.pose().translate(i * CARD_STEP, 0);
            graphics.pose().scale(CARD_SCALE, CARD_SCALE);
            card(graphics, items.get(i));
            graphics.pose().popMatrix();
        }
        graphics.pose().popMatrix();

        // The ends of the strip fade out towards the screen edges.
        int fadeWidth = width / 5;
        for (int i = 0; i < fadeWidth; i++) {
            int alpha = Math.round(230f * (1 - (float) i / fadeWidth));
            int colour = ARGB.color(alpha, 0x101014);
            graphics.fill(i, top - 4, i + 1, top + CARD_HEIGHT * CARD_SCALE + 4, colour);
            graphics.fill(width - i - 1, top - 4, width - i, top + CARD_HEIGHT * CARD_SCALE + 4, colour);
        }

        // Two 2 px wide markers, each 18 px tall, sit just below and just above the strip at the
        // screen centre.
        graphics.fill(width / 2 - 1, (height + CARD_HEIGHT * CARD_SCALE) / 2,
                width / 2 + 1, (height + CARD_HEIGHT * CARD_SCALE) / 2 + CARD_HEIGHT, MARKER);
        graphics.fill(width / 2 - 1, (height - CARD_HEIGHT * CARD_SCALE) / 2 - CARD_HEIGHT,
                width / 2 + 1, (height - CARD_HEIGHT * CARD_SCALE) / 2, MARKER);

        if (progress >= 0.96f) {
            Component name = items.get(WINNER_INDEX).getHoverName();
            int nameWidth = CLIENT.font.width(name);
            // This grows from 1x to 3x while progress goes from 0.96 to 1, then holds at 3x until
            // the end.
            float scale = Mth.lerp((progress - 0.96f) / 0.04f, 1, 3);

            graphics.pose().pushMatrix();
            graphics.pose().translate(width / 2f, height * 0.2f);
            graphics.pose().scale(scale, scale);
            graphics.pose().translate(-nameWidth / 2f, 0);
            graphics.text(CLIENT.font, name, 0, 0, 0xFFFFFFFF);
            graphics.pose().popMatrix();
        }
        return true;
    }

    /** A card: a rarity-tinted gradient, a rarity bar along the base, and the item. */
    private static void card(GuiGraphicsExtractor graphics, ItemStack stack) {
        SkyblockItemRarity rarity = SkyblockItemRarity.of(stack);
        // Unknown rarity is tinted white.
        int colour = ARGB.opaque(rarity == SkyblockItemRarity.UNKNOWN ? 0xFFFFFF : rarity.color);
        graphics.fillGradient(0, 0, CARD_WIDTH, CARD_HEIGHT - 1, BACKGROUND,
                ARGB.color(0xF0,
                        (ARGB.red(BACKGROUND) * 159 + ARGB.red(colour) * 96) / 255,
                        (ARGB.green(BACKGROUND) * 159 + ARGB.green(colour) * 96) / 255,
                        (ARGB.blue(BACKGROUND) * 159 + ARGB.blue(colour) * 96) / 255));
        graphics.fill(0, CARD_HEIGHT - 1, CARD_WIDTH, CARD_HEIGHT, colour);
        graphics.item(stack, 4, 1);
    }

    @Nullable
    private static Map<String, Map<String, List<Loot>>> loot;

    /** floor -> chest type -> weighted pool, read once from the bundled data. */
    static Map<String, Map<String, List<Loot>>> loot() {
        // The data is read once. After a read error, whatever was parsed before it stays cached
        // and is not read again.
        if (loot != null) return loot;

        Map<String, Map<String, List<Loot>>> result = new HashMap<>();
        try (Reader reader = CLIENT.getResourceManager().openAsReader(
                SkyMe.id("gambling/dungeon_chests.json"))) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (var floorEntry : root.entrySet()) {
                Map<String, List<Loot>> chests = new HashMap<>();
                for (var chestEntry : floorEntry.getValue().getAsJsonObject().entrySet()) {
                    List<Loot> pool = new ArrayList<>();
                    for (JsonElement entry : chestEntry.getValue().getAsJsonArray()) {
                        JsonObject object = entry.getAsJsonObject();
                        pool.add(new Loot(object.get("id").getAsString(),
                                object.get("weight").getAsDouble()));
                    }
                    // Chest type keys are stored in lower case, while floor keys are kept as
                    // written in the data.
                    chests.put(chestEntry.getKey().toLowerCase(Locale.ROOT), pool);
                }
                result.put(floorEntry.getKey(), chests);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the dungeon chest loot", e);
        }
        return loot = result;
    }

    private static Map<String, String> croesusFloors() {
        Map<String, String> floors = new HashMap<>();
        String[] numerals = {"I", "II", "III", "IV", "V", "VI", "VII"};
        for (int i = 0; i < numerals.length; i++) {
            floors.put("Catacombs - Floor " + numerals[i], "F" + (i + 1));
            floors.put("Master Catacombs - Floor " + numerals[i], "M" + (i + 1));
        }
        return floors;
    }

    /**
     * Starts the animation directly with the given clock, bound to the given container id.
     */
    public static void beginForTesting(String floor, String chestType, @Nullable ItemStack winner,
                                       LongSupplier testClock, int menuId) {
        // The test clock stays in place until resetForTesting restores the system clock.
        clock = testClock;
        menu = menuId;
        begin(floor, chestType, winner);
    }

    public static boolean runningForTesting() {
        return start >= 0 && !items.isEmpty();
    }

    public static @Nullable ItemStack winnerForTesting() {
        return items.size() > WINNER_INDEX ? items.get(WINNER_INDEX) : null;
    }

    /** The floor {@link #floorOf} resolves for a set of stacks. */
    public static @Nullable String floorOfForTesting(List<ItemStack> stacks) {
        return floorOf(stacks);
    }

    public static int lootPoolSizeForTesting(String floor, String chestType) {
        // Unlike reelPool, chestType is not lower-cased here.
        return loot().getOrDefault(floor, Map.of()).getOrDefault(chestType, List.of()).size();
    }

    public static void resetForTesting() {
        cancel();
        menu = -1;
        clock = System::currentTimeMillis;
    }

    /** Whether the animation currently blocks input to the given screen. */
    public static boolean blocksInputForTesting(Screen screen) {
        return screen instanceof ContainerScreen gui && isRunningIn(gui);
    }
}
