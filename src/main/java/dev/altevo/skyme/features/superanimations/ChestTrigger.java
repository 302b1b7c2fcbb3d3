package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.gambling.ChestOpeningAnimation;
import dev.altevo.skyme.features.items.dungeonprofit.CroesusProfit;
import dev.altevo.skyme.features.items.dungeonprofit.DungeonChestCalculator;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.kuudra.profit.KuudraChestProfit;
import dev.altevo.skyme.features.kuudra.profit.KuudraPrices;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/// Detects opening a reward chest and builds the reel for it.
///
/// The open is read from the screen: the Croesus run menu (clicking a chest's head) and the
/// reward menu itself (clicking "Open Reward Chest").
public final class ChestTrigger {

    /// Titles of the Kuudra paid chest.
    private static final Set<String> PAID_CHEST = Set.of("Paid Chest", "Paid Chest Chest");

    /// The dungeon chest kinds that get a reel.
    static final Set<String> REEL_CHESTS = Set.of("Obsidian", "Bedrock");

    /// The chat line announcing a player entering a dungeon floor or a Kuudra tier.
    public static final Pattern NEW_RUN = Pattern.compile(
            "^(?:\\[[^]]+] )?\\w{1,16} entered (?:(?:MM )?The Catacombs, (?:Entrance|Floor [IVX]+)|Kuudra's Hollow, \\w+ Tier)!$");

    /// Kuudra key names and the tier each one opens.
    private static final Map<String, String> KUUDRA_KEYS = Map.of(
            "Kuudra Key", "Basic Tier",
            "Hot Kuudra Key", "Hot Tier",
            "Burning Kuudra Key", "Burning Tier",
            "Fiery Kuudra Key", "Fiery Tier",
            "Infernal Kuudra Key", "Infernal Tier");

    /// Extra items spun in the Kuudra reel alongside the real drops.
    private static final List<String> KUUDRA_FILLER = List.of(
            "ESSENCE_CRIMSON", "KUUDRA_TEETH", "BURNING_KUUDRA_CORE", "AURORA_CHESTPLATE", "HOLLOW_WAND",
            "TERROR_BOOTS", "CRIMSON_HELMET", "MANDRAA", "KUUDRA_MANDIBLE", "ENRAGER");

    /// Roman numerals for the floor number in the reel's subtitle line.
    private static final String[] NUMERALS = {"I", "II", "III", "IV", "V", "VI", "VII"};

    /// The container id of the reward menu already claimed, so each opening counts once.
    private static int claimedMenu = -1;

    private ChestTrigger() {
    }

    public static void init() {
        // Watch clicks in container screens.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof ContainerScreen containerScreen)) {
                return;
            }
            // A fresh click listener is attached to each container screen as it opens. Any
            // exception is logged here, so a failure is reported and goes no further into the
            // click.
            ScreenMouseEvents.beforeMouseClick(screen).register((s, event) -> {
                try {
                    onClick(containerScreen);
                } catch (Exception e) {
                    SkyMe.LOGGER.error("[SkyMe] Chest Reel trigger failed", e);
                }
            });
        });
        // Watch chat for the start of a new run.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay && SkyblockState.skyblockFeaturesActive()) {
                try {
                    onChat(message);
                } catch (Exception e) {
                    SkyMe.LOGGER.error("[SkyMe] Chest Reel chat watcher failed", e);
                }
            }
            // Always true, so this watcher never hides a chat line.
            return true;
        });
        ChestMemory.init();
    }

    /// Starts a new run when a chat line announces entering a dungeon or Kuudra.
    static void onChat(Component message) {
        String raw = ChatFormatting.stripFormatting(message.getString());
        // A cheap substring test skips most chat before the regex runs.
        if (raw == null || !raw.contains(" entered ")) return;
        // One message can carry several lines. Each is trimmed and matched on its own, and the
        // first match resets the run only once.
        for (String line : raw.split("\n")) {
            if (NEW_RUN.matcher(line.strip()).matches()) {
                onNewRun();
                break;
            }
        }
    }

    /// Resets the chest memory, the holds and any playing chest reels for a new run.
    private static void onNewRun() {
        ChestMemory.newRun();
        ChestHold.cutOff();
        SuperAnimations.cutChestReels();
    }

    /// Clicking a chest's head in the Croesus run menu is remembered; clicking `Open Reward Chest`
    /// in the reward menu builds the reel from what the screen shows and claims it once.
    static void onClick(ContainerScreen screen) {
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        // The click listener runs before the click is handled, so the hovered slot is the one
        // being clicked.
        Slot slot = ((InvContainerScreenAccessor) screen).skyme$inventory$getHoveredSlot();
        // Clicks in the player's own inventory are ignored, so an item there carrying the button's
        // name can't trigger a reel.
        if (slot == null || slot.container instanceof Inventory) {
            return; // no slot, or the player's own inventory
        }
        ItemStack clicked = slot.getItem();
        String title = ChatFormatting.stripFormatting(screen.getTitle().getString()).strip();
        // The Croesus run menu: the chest heads open a run's reward screen.
        if (CroesusProfit.isRunMenu(title) && CroesusProfit.isChestHead(clicked)) {
            // Remember which chest head was clicked.
            ChestMemory.clickedHead(clicked);
            return;
        }
        if (!clicked.getHoverName().getString().contains("Open Reward Chest")) {
            return; // not the open button
        }
        // A `ContainerScreen`'s menu is a `ChestMenu`, so this cast holds.
        ChestMenu menu = (ChestMenu) screen.getMenu();
        // One claim per reward menu.
        if (menu.containerId == claimedMenu) {
            return;
        }
        List<ItemStack> contents = new ArrayList<>();
        // Only the chest rows are read, not the player inventory below them. Six rows read slots 0
        // to 53.
        for (int i = 0; i < menu.getRowCount() * 9; i++) {
            contents.add(menu.getSlot(i).getItem());
        }
        ChestReel reel = reel(title, contents);
        // No reel means no claim, so a later click on the same menu can still try again.
        if (reel == null) {
            return;
        }
        claimedMenu = menu.containerId;
        onClaim(reel);
    }

    /// Claiming a reel's prize.
    static void onClaim(ChestReel reel) {
        // Records the best drop in the ledger, a win when the reel's outcome is WIN.
        Ledger.record("chests", reel.outcome() == Cutscene.Outcome.WIN, reel.best().name(),
                reel.best().price());
    }

    /// Whether the title names a chest that gets a reel: a dungeon chest of a reel kind, or,
    /// when no dungeon kind is read, a Kuudra paid chest.
    static boolean reelChest(String title) {
        String plain = ChatFormatting.stripFormatting(title).strip();
        String kind = DungeonChestCalculator.chestType(plain);
        // A dungeon kind outside `REEL_CHESTS` gives false, even when the title also says "Paid
        // Chest".
        return kind != null ? REEL_CHESTS.contains(kind) : plain.contains("Paid Chest");
    }

    /// The Open Reward Chest button among the menu's items, if any.
    static @Nullable ItemStack button(List<ItemStack> contents) {
        for (ItemStack stack : contents) {
            if (!stack.isEmpty() && stack.getHoverName().getString().contains("Open Reward Chest")) {
                return stack;
            }
        }
        return null;
    }

    /// Whether the open button's lore says the chest was already opened.
    static boolean opened(List<ItemStack> contents) {
        ItemStack prompt = button(contents);
        if (prompt == null) {
            return false;
        }
        for (String line : ItemsItemUtils.getLoreStrings(prompt)) {
            String plain = ChatFormatting.stripFormatting(line);
            if (plain != null && plain.strip().equals("Already opened!")) {
                return true;
            }
        }
        return false;
    }

    /// The memory key for a menu: the chest kind plus the contents listed in the button's lore,
    /// or the names of the menu's SkyBlock items when the lore lists none.
    static String memoryKey(String title, List<ItemStack> contents) {
        String kind = DungeonChestCalculator.chestType(ChatFormatting.stripFormatting(title).strip());
        ItemStack prompt = button(contents);
        List<String> items = prompt == null
                ? new ArrayList<>()
                : ChestMemory.contents(ItemsItemUtils.getLore(prompt));
        if (items.isEmpty()) {
            for (ItemStack stack : contents) {
                // Empty stacks and the button itself count as having no id, so they never enter
                // the key.
                String id = stack.isEmpty() || stack == prompt ? "" : ItemsItemUtils.getSkyblockApiId(stack);
                if (id != null && !id.isEmpty()) {
                    items.add(stack.getHoverName().getString());
                }
            }
        }
        // Without a dungeon kind, "Paid Chest" stands in as the kind, so Kuudra chests share one
        // key prefix.
        return ChestMemory.key(kind != null ? kind : "Paid Chest", items);
    }

    /// Builds the reel for a chest the player just opened, or `null` when it isn't a kind we play
    /// a reel for or its contents didn't read cleanly.
    public static @Nullable ChestReel reel(String title, List<ItemStack> contents) {
        // `title` is matched as given. `onClick` passes it already stripped of formatting and
        // trimmed.
        String kind = DungeonChestCalculator.chestType(title);
        if (kind != null) {
            // A dungeon chest: only some kinds get a reel.
            return REEL_CHESTS.contains(kind) ? dungeon(kind, title, contents) : null;
        }
        if (PAID_CHEST.contains(title) || title.contains("Paid Chest")) {
            return kuudra(contents);
        }
        return null;
    }

    /// WIN when the best drop meets the configured minimum drop value, BUST otherwise.
    private static Cutscene.Outcome outcome(DropItem best) {
        // The minimum is never below 1 coin, so a drop priced at 0 is always a BUST, even when the
        // configured minimum is 0 or negative.
        long min = Math.max(1L, SkyMeConfigManager.get().superAnimations.minDropValue.coins);
        return best.price() >= min ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST;
    }

    // ── dungeon chests ──

    /// Reads and prices a dungeon reward chest, with its costs alongside. When the floor is
    /// known, the reel also spins items from that floor's pool.
    private static @Nullable ChestReel dungeon(String kind, String title, List<ItemStack> contents) {
        DungeonChestCalculator.Contents chest = DungeonChestCalculator.fromRewardChest(title, contents);
        // An opened, unread or empty chest yields no reel, so the menu stays unclaimed.
        if (chest == null || chest.opened() || chest.items().isEmpty()) {
            return null;
        }
        // Drop values come from fixed options. The user's Croesus options in `shown` only price
        // the key and the kismet feather.
        DungeonChestCalculator.Result calc = DungeonChestCalculator.compute(chest,
                new DungeonChestCalculator.Options(true, false));
        DungeonChestCalculator.Options options = CroesusProfit.options();
        DungeonChestCalculator.Result shown = DungeonChestCalculator.compute(chest, options);
        List<DropItem> drops = new ArrayList<>();
        List<DropItem> sumDrops = new ArrayList<>();
        for (DungeonChestCalculator.PricedItem dropped : calc.items()) {
            DungeonChestCalculator.ChestItem item = dropped.item();
            // Drop the star symbol from the name.
            String name = item.displayName().getString().replace("✪", "").strip();
            ItemStack stack = stackFor(item.apiId(), name, contents);
            // -1 marks a name with no color. White is also treated as unknown, so the color is
            // read again from the chest's stack name, falling back to white.
            int rarity = Drops.colorOf(item.displayName(), -1);
            if (rarity == -1 || rarity == 0xFFFFFF) {
                rarity = Drops.colorOf(stack.getHoverName(), 0xFFFFFF);
            }
            drops.add(new DropItem(name, rarity, stack, dropped.value()));
            // The summary counts essence as worth nothing when the profit options leave it out.
            double sumValue = item.essence() && !options.includeEssence() ? 0.0 : dropped.value();
            sumDrops.add(new DropItem(name, rarity, stack, sumValue));
        }
        List<ChestReel.Cost> costs = new ArrayList<>();
        if (chest.coinCost() > 0) {
            costs.add(new ChestReel.Cost("Chest cost", chest.coinCost()));
        }
        if (chest.keyRequired()) {
            costs.add(new ChestReel.Cost("Dungeon Chest Key", shown.keyCost()));
        }
        if (shown.kismetApplied()) {
            costs.add(new ChestReel.Cost("Kismet Feather", shown.kismetCost()));
        }
        DropItem best = best(drops);
        String floor = floor(contents);
        List<DropItem> items = new ArrayList<>(drops);
        if (floor != null) {
            // When the floor is known, 24 items from that floor's pool are spun in after the real
            // drops.
            for (ItemStack ring : ChestOpeningAnimation.reelPool(floor, kind, 24)) {
                items.add(fromStack(ring));
            }
        }
        // For example, kind "Obsidian" gives the title "OBSIDIAN CHEST".
        return new ChestReel(ChestReel.Kind.DUNGEON, ChestReel.Look.dungeon(kind),
                kind.toUpperCase(Locale.ROOT) + " CHEST", subtitle(floor),
                best, items, outcome(best), new ChestReel.Summary(sumDrops, costs));
    }

    /// The floor of the run: from the dungeon data while inside, else from an arrow's
    /// "To ..." lore line in the menu.
    static @Nullable String floor(List<ItemStack> contents) {
        // Inside a dungeon the dungeon data answers alone, even with null. The menu's arrow lore
        // is not read then.
        if (ShDungeonApi.inDungeon()) {
            return ShDungeonApi.dungeonFloor();
        }
        for (ItemStack stack : contents) {
            if (!stack.is(Items.ARROW)) {
                continue;
            }
            for (String line : ItemsItemUtils.getLoreStrings(stack)) {
                String plain = ChatFormatting.stripFormatting(line);
                if (plain != null && plain.startsWith("To ")) {
                    // Drops the "To " prefix before looking up the floor name.
                    String floor = ChestOpeningAnimation.floorNames().get(plain.substring(3));
                    if (floor != null) {
                        return floor;
                    }
                }
            }
        }
        return null;
    }

    /// The reel's subtitle for a floor code: `M7` is Master Mode, `E` the Entrance, anything else
    /// a normal floor; without a code just "The Catacombs".
    static String subtitle(@Nullable String floor) {
        if (floor == null || floor.length() < 2) {
            return "The Catacombs";
        }
        // The second character is the floor digit. "M7" gives index 6, which is "VII", so the
        // result is "Master Mode · Floor VII". An out-of-range digit falls back to the raw text
        // after the first letter.
        int index = floor.charAt(1) - '1';
        String numeral = index >= 0 && index < NUMERALS.length ? NUMERALS[index] : floor.substring(1);
        if (floor.charAt(0) == 'M') {
            return "Master Mode · Floor " + numeral;
        }
        return floor.charAt(0) == 'E'
                ? "The Catacombs · Entrance"
                : "The Catacombs · Floor " + numeral;
    }

    // ── kuudra paid chest ──

    /// The drops of a Kuudra paid chest, read off the menu: the open button's lore names the key,
    /// a used reroll adds a kismet cost, and the other items with SkyBlock ids are the drops.
    private static @Nullable ChestReel kuudra(List<ItemStack> contents) {
        List<DropItem> drops = new ArrayList<>();
        String key = null;
        String name = null;
        boolean rerolled = false;
        for (ItemStack stack : contents) {
            if (stack.isEmpty()) {
                continue;
            }
            String label = stack.getHoverName().getString();
            if (label.contains("Open Reward Chest")) {
                for (String line : ItemsItemUtils.getLoreStrings(stack)) {
                    // Stops at "Already opened!", so a reopened chest builds no reel and is never
                    // claimed.
                    String plain = ChatFormatting.stripFormatting(line).strip();
                    if (plain.equals("Already opened!")) {
                        return null; // already opened — ignore the reopen
                    }
                    // Any lore line naming a key sets it. With several, the last one wins.
                    if (KUUDRA_KEYS.containsKey(plain)) {
                        name = plain;
                        key = KUUDRA_KEYS.get(plain);
                    }
                }
            } else if (label.contains("Reroll")) {
                for (String line : ItemsItemUtils.getLoreStrings(stack)) {
                    // Using |= keeps the flag set once any reroll lore line reports a reroll.
                    rerolled |= line.contains("You already rerolled a chest!");
                }
            } else if (!BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("glass_pane")
                    && ItemsItemUtils.getSkyblockApiId(stack) != null && !ItemsItemUtils.getSkyblockApiId(stack).isEmpty()) {
                DropItem drop = fromStack(stack);
                double value = KuudraChestProfit.stackValue(stack);
                // The Kuudra profit value replaces the `fromStack` price only when it is positive.
                drops.add(value > 0 ? new DropItem(drop.name(), drop.rarityColor(), drop.stack(), value) : drop);
            }
        }
        // `best` needs at least one drop.
        if (drops.isEmpty()) {
            return null; // no drops read
        }
        List<ChestReel.Cost> costs = new ArrayList<>();
        if (name != null) {
            costs.add(new ChestReel.Cost(name, KuudraChestProfit.computeKuudraKeyPrice(name).leftDouble()));
        }
        if (rerolled && KuudraUtil.config().chestProfit.includeKismet) {
            // A missing kismet price counts as 0 coins.
            costs.add(new ChestReel.Cost("Kismet Feather", KuudraPrices.getItemPrice("KISMET_FEATHER").orElse(0.0)));
        }
        DropItem best = best(drops);
        List<DropItem> items = new ArrayList<>(drops);
        for (String id : KUUDRA_FILLER) {
            // Filler items from the repo to spin alongside the drops.
            ItemStack stack = NeuItemStacks.getItemStack(id);
            if (stack != null && !stack.isEmpty()) {
                items.add(fromStack(stack));
            }
        }
        return new ChestReel(ChestReel.Kind.KUUDRA, ChestReel.Look.paid(key), "PAID CHEST",
                key == null ? "Kuudra" : "Kuudra · " + key,
                best, items, outcome(best), new ChestReel.Summary(List.copyOf(drops), costs));
    }

    /// The priciest drop.
    private static DropItem best(List<DropItem> drops) {
        // `drops` must not be empty, since `getFirst` throws on an empty list. Ties keep the
        // earliest drop.
        DropItem best = drops.getFirst();
        for (DropItem drop : drops) {
            if (drop.price() > best.price()) {
                best = drop;
            }
        }
        return best;
    }

    /// A read item as a card: the rarity reads off the name's color, the price off its worth.
    static DropItem fromStack(ItemStack stack) {
        Component name = stack.getHoverName();
        String display = name.getString().replace("✪", "").strip();
        String id = ItemsItemUtils.getSkyblockApiId(stack);
        // The price covers the whole stack, with a count of at least 1. Three items at 1,000 each
        // give 3,000 and the name suffix " x3".
        double price = (id == null || id.isEmpty()) ? 0 : Drops.price(id) * Math.max(1, stack.getCount());
        if (stack.getCount() > 1) {
            display += " x" + stack.getCount();
        }
        return new DropItem(display, Drops.colorOf(name, 0xFFFFFF), stack, price);
    }

    /// The matching stack inside the opened chest when the id is known; otherwise an enchanted
    /// book for enchantments, or a stack built by `Drops`.
    private static ItemStack stackFor(@Nullable String apiId, String displayName, List<ItemStack> contents) {
        if (apiId != null) {
            for (ItemStack stack : contents) {
                // The first stack in the chest with the same id is used.
                if (!stack.isEmpty() && apiId.equals(ItemsItemUtils.getSkyblockApiId(stack))) {
                    return stack;
                }
            }
            if (apiId.startsWith("ENCHANTMENT_")) {
                // Enchantments show as an enchanted book named after the drop.
                ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
                book.set(DataComponents.CUSTOM_NAME, Component.literal(displayName));
                return book;
            }
            return Drops.stack(apiId, displayName);
        }
        // Without an id, one is derived from the display name.
        return Drops.stack(Drops.idOf(displayName), displayName);
    }

    // ── test hooks ──

    /// Test-only: drive the claim side effect without a live screen.
    public static void claimForTesting(ChestReel reel) {
        onClaim(reel);
    }

    /// Test-only: reset the per-menu dedupe between fixtures.
    public static void resetForTesting() {
        // Puts the dedupe back to its starting value.
        claimedMenu = -1;
    }
}
