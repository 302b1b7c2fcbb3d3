/*
 * Raises client-side alerts while fishing on SkyBlock. It shows a title and plays a sound when
 * fewer than three worn armor pieces are fishing gear, and again with a clickable chat prompt when
 * bait use from sacks is off. When a listed sack item is added to the inventory, it posts chat
 * links to craft or sell it. init registers tick, chat, inventory-open and item-add listeners. The
 * tick handler runs armor checks every 10 ticks and bait checks every 20, and only with a fishing
 * rod in the hotbar in a mode outside NO_FISHING_MODES. Bait sack state is learned from chat and
 * the Bait Sack menu and kept on CombatProfileStorage profile data, while the alert latches live
 * in static fields that reset whenever the client level changes.
 */
package dev.altevo.skyme.features.fishing.extras;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingApi;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class FishingGearAlerts {
    /**
     * SkyblockState.mode values where isInFishingWorld returns false; this suppresses armor, bait
     * and sack alerts alike.
     */
    static final List<String> NO_FISHING_MODES =
        List.of("rift", "garden", "kuudra", "dungeon", "dungeon_hub", "combat_3", "mineshaft", "safari");

    /**
     * Matched with startsWith against the SkyBlock item id, so an entry without a trailing
     * underscore such as SLUG_BOOTS matches that exact id and any id that begins with it.
     */
    static final List<String> FISHING_ARMOR_SET_ID_PREFIXES = List.of(
        "MAGMA_LORD_", "THUNDER_", "SHARK_SCALE_", "SPONGE_", "ANGLER_", "ABYSSAL_", "DIVER_", "SALMON_", "BACKWATER_",
        "SLUG_BOOTS", "MOOGMA_LEGGINGS", "FLAMING_CHESTPLATE", "TAURUS_HELMET", "TIKI_MASK", "WATER_HYDRA_HEAD", "FROGGLES",
        "RED_SWEATER", "SQUID_HAT", "BRONZE_HUNTER_", "SILVER_HUNTER_", "GOLD_HUNTER_", "DIAMOND_HUNTER_", "FROZEN_BLAZE_"
    );

    /**
     * Fallback test for pieces whose id matches no prefix: any lore line containing one of these
     * substrings marks the piece as fishing armor.
     */
    static final List<String> FISHING_STATS_LORE_LINES =
        List.of("Sea Creature Chance:", "Fishing Speed:", "Treasure Chance:", "Trophy Chance:");

    /**
     * With armorTicks this runs the armor check once every 10 client ticks.
     */
    private static final int ARMOR_TICKS_PER_CHECK = 10;
    /**
     * Minimum gap between two armor alerts, applied even when the worn set has changed in between.
     */
    private static final long ARMOR_ALERT_COOLDOWN_MS = 5_000L;

    /**
     * Tested with matches() on color-stripped chat text, so the whole message must be exactly this
     * sentence.
     */
    static final Pattern USE_BAITS_DISABLED = Pattern.compile("^Use Baits From Sacks are now disabled!$");
    static final Pattern USE_BAITS_ENABLED = Pattern.compile("^Use Baits From Sacks are now enabled!$");
    private static final String BAIT_SACK_TITLE_CONTAINS = "Bait Sack";
    private static final String USE_BAITS_FROM_SACKS_ITEM_NAME = "Use Baits From Sacks";
    /**
     * Key in the opened inventory's item map where onInventoryOpened expects the toggle item.
     */
    private static final int SACK_TOGGLE_SLOT_NUMBER = 61;
    /**
     * When this text appears in the toggle's lore, bait use from sacks is treated as currently
     * enabled.
     */
    private static final String CLICK_TO_DISABLE_TEXT = "Click to disable!";

    private static final int BAIT_TICKS_PER_CHECK = 20;

    /**
     * 10 × 60 × 1000 = 600000 ms, so each item id can trigger a sack alert at most once every ten
     * minutes.
     */
    private static final long SACK_ALERT_COOLDOWN_MS = 10L * 60L * 1000L;

    /** A worn armor piece: SkyBlock item id, clean name and clean lore lines. */
    record ArmorPiece(@Nullable String itemId, @Nullable String itemName, List<String> loreLines) {}

    /**
     * itemName goes into the /bz command, displayName (with its color code) into the chat line,
     * and compactedItemName into the /recipe command and craft link.
     */
    record SackDrop(String itemName, String displayName, String compactedItemName) {}

    /**
     * Keyed by the internal item id reported by ItemAddManager; ids not listed here never produce
     * a sack alert.
     */
    static final Map<String, SackDrop> SACK_DROPS = Map.ofEntries(
        Map.entry("PRISMARINE_CRYSTALS", new SackDrop("Prismarine Crystals", "§fPrismarine Crystals", "Enchanted Prismarine Crystals")),
        Map.entry("PRISMARINE_SHARD", new SackDrop("Prismarine Shard", "§fPrismarine Shard", "Enchanted Prismarine Shard")),
        Map.entry("RAW_FISH", new SackDrop("Raw Cod", "§fRaw Cod", "Enchanted Raw Cod")),
        Map.entry("RAW_FISH-1", new SackDrop("Raw Salmon", "§fRaw Salmon", "Enchanted Raw Salmon")),
        Map.entry("RAW_FISH-2", new SackDrop("Tropical Fish", "§fTropical Fish", "Enchanted Tropical Fish")),
        Map.entry("RAW_FISH-3", new SackDrop("Pufferfish", "§fPufferfish", "Enchanted Pufferfish")),
        Map.entry("SPONGE", new SackDrop("Sponge", "§fSponge", "Enchanted Sponge")),
        Map.entry("CLAY_BALL", new SackDrop("Clay", "§fClay", "Enchanted Clay")),
        Map.entry("ENCHANTED_CLAY_BALL", new SackDrop("Enchanted Clay", "§aEnchanted Clay", "Enchanted Clay Block")),
        Map.entry("WATER_LILY", new SackDrop("Lily Pad", "§fLily Pad", "Enchanted Lily Pad")),
        Map.entry("INK_SACK", new SackDrop("Ink Sac", "§fInk Sac", "Enchanted Ink Sac")),
        Map.entry("BONE", new SackDrop("Bone", "§fBone", "Enchanted Bone")),
        Map.entry("ROTTEN_FLESH", new SackDrop("Rotten Flesh", "§fRotten Flesh", "Enchanted Rotten Flesh")),
        Map.entry("FIG_LOG", new SackDrop("Fig Log", "§fFig Log", "Enchanted Fig Log")),
        Map.entry("MANGROVE_LOG", new SackDrop("Mangrove Log", "§fMangrove Log", "Enchanted Mangrove Log")),
        Map.entry("SEA_LUMIES", new SackDrop("Sea Lumies", "§fSea Lumies", "Enchanted Sea Lumies")),
        Map.entry("LOTUS", new SackDrop("Lotus", "§aLotus", "Enchanted Lotus")),
        Map.entry("HELIX_LOG", new SackDrop("Helix Log", "§fHelix Log", "Enchanted Helix Log")),
        Map.entry("RUBY_VEILSHROOM", new SackDrop("Ruby Veilshroom", "§fRuby Veilshroom", "Enchanted Ruby Veilshroom")),
        Map.entry("MAGMA_FISH", new SackDrop("Magmafish", "§9Magmafish", "Silver Magmafish")),
        Map.entry("PUMPKIN", new SackDrop("Pumpkin", "§fPumpkin", "Enchanted Pumpkin")),
        Map.entry("ICE", new SackDrop("Ice", "§fIce", "Enchanted Ice")),
        Map.entry("PACKED_ICE", new SackDrop("Packed Ice", "§fPacked Ice", "Enchanted Ice")),
        Map.entry("SNOW_BLOCK", new SackDrop("Snow Block", "§fSnow Block", "Enchanted Snow Block")),
        Map.entry("SHARK_FIN", new SackDrop("Shark Fin", "§9Shark Fin", "Enchanted Shark Fin"))
    );

    private static final Title ARMOR_TITLE = new Title(Component.literal("§cEquip fishing armor!"));
    private static final Title BAIT_TITLE = new Title(Component.literal("§cBait usage disabled!"));

    /**
     * 0 means no armor alert since the last reset, which makes checkArmor skip the cooldown test.
     */
    private static long lastArmorAlertAt = 0L;
    /**
     * Ids or names of the armor checked last; null guarantees the first check after a reset clears
     * the latch.
     */
    private static @Nullable List<String> lastArmorFingerprint = null;
    private static boolean hasAlertedForCurrentArmor = false;
    private static int armorTicks = 0;

    /**
     * Set after a bait alert; cleared by a level change, a reset, or the sack state being set to
     * disabled again.
     */
    private static boolean baitAlerted = false;
    private static int baitTicks = 0;
    /**
     * When non-null this replaces the profile storage as the bait state source, and
     * setFishingBaitSackState keeps it in step.
     */
    private static @Nullable Boolean baitSackStateForTesting = null;

    /**
     * Last sack alert time per internal item id, so cooldowns run independently for each item.
     */
    private static final Map<String, Long> LAST_SACK_ALERT_BY_ITEM = new HashMap<>();

    private static final List<String> ALERTS_FOR_TESTING = new ArrayList<>();

    /**
     * Compared by reference each tick; a different level object triggers the latch reset in
     * onTick.
     */
    private static @Nullable ClientLevel lastLevel = null;

    /**
     * When non-null this overrides the live bobber check in isFishingHookSubmerged.
     */
    private static @Nullable Boolean hookSubmergedForTesting = null;

    private FishingGearAlerts() {
    }

    private static FishingExtrasConfig.GearAlerts config() { return FishingExtras.config().gearAlerts; }

    /**
     * Initializes ItemAddManager and CombatProfileStorage before registering listeners; every
     * handler runs inside FishingExtras.safe under its own label.
     */
    public static void init() {
        ItemAddManager.init();
        CombatProfileStorage.init();
        ClientTickEvents.END_CLIENT_TICK.register(minecraft ->
            FishingExtras.safe("fishing gear alerts", () -> onTick(minecraft)));
        // Overlay (action bar) messages are skipped, and the handler always returns true, so no
        // game message is ever blocked.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay) {
                return true;
            }
            FishingExtras.safe("bait sack alert", () -> onChat(MiscText.removeColor(message.getString())));
            return true;
        });
        MiscInventory.onFullyOpened(inventory ->
            FishingExtras.safe("bait sack state", () -> onInventoryOpened(inventory.title, inventory.items())));
        ItemAddManager.onItemAdd((internalItemId, amount, source) -> {
            // Only additions with the ITEM_ADD source can trigger a sack alert; other sources are
            // ignored.
            if (source != ItemAddManager.Source.ITEM_ADD) {
                return;
            }
            FishingExtras.safe("sack drops alert", () -> onInventoryItemAdd(internalItemId, amount));
        });
    }

    private static void onTick(Minecraft minecraft) {
        // Entering a new level resets the armor latch, fingerprint, cooldown and bait latch, so
        // each alert can fire again there.
        if (minecraft.level != lastLevel) {
            lastLevel = minecraft.level;
            lastArmorAlertAt = 0L;
            lastArmorFingerprint = null;
            hasAlertedForCurrentArmor = false;
            baitAlerted = false;
        }
        // Thanks to short-circuiting, a counter only advances while its feature is enabled; for
        // example, after the tenth enabled tick armorTick is true and the counter returns to 0.
        boolean armorTick = config().nonFishingArmor && ++armorTicks >= ARMOR_TICKS_PER_CHECK;
        boolean baitTick = config().baitSackDisabled && ++baitTicks >= BAIT_TICKS_PER_CHECK;
        if (armorTick) {
            armorTicks = 0;
        }
        if (baitTick) {
            baitTicks = 0;
        }
        if (!armorTick && !baitTick) {
            return;
        }
        LocalPlayer player = minecraft.player;
        // The counters were already reset above, so bailing out here postpones the next check by a
        // full interval.
        if (player == null || !SkyblockState.skyblockFeaturesActive()
            || !isInFishingWorld() || !hasFishingRodInHotbar(player)) {
            return;
        }
        if (armorTick) {
            checkArmor(armorPieces(player), System.currentTimeMillis());
        }
        if (baitTick) {
            // Passes the cleaned title of an open container screen, or null when none is open, so
            // checkBaitSack can stay quiet while the Bait Sack menu is showing.
            checkBaitSack(minecraft.gui.screen() instanceof AbstractContainerScreen screen
                ? MiscText.removeColor(screen.getTitle().getString()) : null);
        }
    }

    /**
     * Returns head, chest, legs, feet in that order; an empty slot becomes a piece with null id,
     * null name and no lore, and an empty id string becomes null.
     */
    private static List<ArmorPiece> armorPieces(LocalPlayer player) {
        List<ArmorPiece> pieces = new ArrayList<>();
        for (EquipmentSlot slot : new EquipmentSlot[] {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) {
                pieces.add(new ArmorPiece(null, null, List.of()));
            } else {
                String itemId = MiscItems.customData(stack).getStringOr("id", "");
                pieces.add(new ArmorPiece(itemId.isEmpty() ? null : itemId, MiscItems.cleanName(stack),
                    MiscItems.cleanLore(stack)));
            }
        }
        return pieces;
    }

    /**
     * Non-fishing armor check: reset the alert latch when the worn set changes, then alert once
     * per worn set (with a cooldown) while fewer than 3 pieces are fishing armor. Only runs while
     * the hook is submerged.
     */
    static void checkArmor(List<ArmorPiece> pieces, long nowMs) {
        // Each entry is the item id, else the name, else ""; two sets that differ only in lore
        // give the same fingerprint and keep the latch.
        List<String> fingerprint = new ArrayList<>();
        for (ArmorPiece piece : pieces) {
            fingerprint.add(piece.itemId() != null ? piece.itemId() : Objects.requireNonNullElse(piece.itemName(), ""));
        }
        // The latch resets on any change of worn set, even while the hook is out of the water, so
        // swapping gear re-arms the alert.
        if (!fingerprint.equals(lastArmorFingerprint)) {
            lastArmorFingerprint = fingerprint;
            hasAlertedForCurrentArmor = false;
        }
        if (!isFishingHookSubmerged() || hasAlertedForCurrentArmor) {
            return;
        }
        if (lastArmorAlertAt != 0L && nowMs - lastArmorAlertAt < ARMOR_ALERT_COOLDOWN_MS) {
            return;
        }
        // The armor test runs last, after the latch and cooldown checks have passed.
        if (isWearing3PiecesOfFishingArmor(pieces)) {
            return;
        }
        lastArmorAlertAt = nowMs;
        hasAlertedForCurrentArmor = true;
        alert(ARMOR_TITLE, SkyMeSound.FISHING_ARMOR_ALERT, SoundEvents.EXPERIENCE_ORB_PICKUP, 1f, 1f);
        ALERTS_FOR_TESTING.add("armor");
    }

    /**
     * Only a definite true counts. For example, two id matches plus one piece with no id match and
     * no lore (null) gives 2, which returns false and allows an alert.
     */
    static boolean isWearing3PiecesOfFishingArmor(List<ArmorPiece> pieces) {
        int fishingPieces = 0;
        for (ArmorPiece piece : pieces) {
            if (Boolean.TRUE.equals(isFishingArmor(piece))) {
                fishingPieces++;
            }
        }
        return fishingPieces >= 3;
    }

    /**
     * Three-way result: true for fishing armor, false for an empty slot or a piece whose lore has
     * no fishing stat, and null when nothing is known.
     */
    private static @Nullable Boolean isFishingArmor(ArmorPiece piece) {
        if (piece.itemId() == null && piece.itemName() == null) {
            return false; // empty slot
        }
        String id = piece.itemId();
        if (id != null) {
            for (String prefix : FISHING_ARMOR_SET_ID_PREFIXES) {
                if (id.startsWith(prefix)) {
                    return true;
                }
            }
        }
        // A non-empty piece whose id matched no prefix and which carries no lore cannot be judged.
        if (piece.loreLines().isEmpty()) {
            return null; // unknown
        }
        for (String line : piece.loreLines()) {
            for (String loreLine : FISHING_STATS_LORE_LINES) {
                if (line.contains(loreLine)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Messages that match neither pattern leave the stored state untouched.
     */
    static void onChat(String cleanMessage) {
        if (!config().baitSackDisabled || !SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        if (USE_BAITS_DISABLED.matcher(cleanMessage).matches()) {
            setFishingBaitSackState(false);
        } else if (USE_BAITS_ENABLED.matcher(cleanMessage).matches()) {
            setFishingBaitSackState(true);
        }
    }

    /**
     * Only an explicit false state alerts; null (no profile data yet) or true returns here.
     */
    static void checkBaitSack(@Nullable String openCleanTitle) {
        if (baitAlerted || !Boolean.FALSE.equals(baitSackEnabled())) {
            return;
        }
        if (openCleanTitle != null && openCleanTitle.contains(BAIT_SACK_TITLE_CONTAINS)) {
            return;
        }
        // Checked after the cheaper state and title tests, so the bobber is only looked up when an
        // alert is otherwise due.
        if (!isFishingHookSubmerged()) {
            return;
        }
        alert(BAIT_TITLE, SkyMeSound.BAIT_SACK_DISABLED_ALERT, SoundEvents.EXPERIENCE_ORB_PICKUP, 1f, 1f);
        baitAlerted = true;
        // Chat prompt whose click runs /baitsack through CommandLinks.
        MutableComponent text = Component.literal(
            "§fUsing baits from Bait Sack is disabled. Click to open Bait Sack!");
        text.withStyle(style -> style
            .withClickEvent(CommandLinks.click("/baitsack"))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to run /baitsack"))));
        SkyMe.message(text);
        ALERTS_FOR_TESTING.add("bait");
    }

    /**
     * Reads the toggle item at slot 61. The state counts as enabled only if a lore line shows the
     * disable prompt; any other lore is stored as disabled.
     */
    static void onInventoryOpened(String cleanTitle, Map<Integer, ItemStack> items) {
        if (!config().baitSackDisabled || !SkyblockState.skyblockFeaturesActive()
            || !cleanTitle.contains(BAIT_SACK_TITLE_CONTAINS)) {
            return;
        }
        ItemStack stack = items.get(SACK_TOGGLE_SLOT_NUMBER);
        // If the slot is missing or holds a differently named item, the stored state is left as it
        // was.
        if (stack == null || !MiscItems.cleanName(stack).equals(USE_BAITS_FROM_SACKS_ITEM_NAME)) {
            return;
        }
        boolean enabled = false;
        for (String line : MiscItems.cleanLore(stack)) {
            if (line.contains(CLICK_TO_DISABLE_TEXT)) {
                enabled = true;
                break;
            }
        }
        setFishingBaitSackState(enabled);
    }

    /**
     * The test override is updated only when a test has set it. Profile data, when present, is
     * written and marked dirty for saving.
     */
    private static void setFishingBaitSackState(boolean enabled) {
        if (FishingGearAlerts.baitSackStateForTesting != null) {
            FishingGearAlerts.baitSackStateForTesting = enabled;
        }
        CombatProfileStorage.ProfileData data = CombatProfileStorage.profileSpecific();
        if (data != null) {
            data.fishingBaitSackEnabled = enabled;
            CombatProfileStorage.markDirty();
        }
        // Disabling re-arms the bait alert, so turning the option off again after an alert lets a
        // new alert fire; enabling leaves the latch alone.
        if (!enabled) {
            baitAlerted = false;
        }
    }

    private static @Nullable Boolean baitSackEnabled() {
        if (FishingGearAlerts.baitSackStateForTesting != null) {
            return FishingGearAlerts.baitSackStateForTesting;
        }
        CombatProfileStorage.ProfileData data = CombatProfileStorage.profileSpecific();
        return data == null ? null : data.fishingBaitSackEnabled;
    }

    /**
     * Non-positive amounts are ignored, as are ids absent from SACK_DROPS.
     */
    static void onInventoryItemAdd(String internalItemId, int amount) {
        if (!config().sackDropsIntoInventory || !SkyblockState.skyblockFeaturesActive() || !isInFishingWorld()) {
            return;
        }
        if (amount <= 0) {
            return;
        }
        SackDrop drop = SACK_DROPS.get(internalItemId);
        if (drop == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_SACK_ALERT_BY_ITEM.get(internalItemId);
        // For example, after an alert for RAW_FISH, a RAW_FISH alert is blocked for ten minutes,
        // while RAW_FISH-1 can still alert at once.
        if (last != null && now - last < SACK_ALERT_COOLDOWN_MS) {
            return;
        }
        LAST_SACK_ALERT_BY_ITEM.put(internalItemId, now);
        SkyMe.message(Component.literal("§eYour sacks are full of " + drop.displayName + "§e!"));
        MutableComponent craftLink = Component.literal("§7[§fCraft " + drop.compactedItemName + "§7]");
        craftLink.withStyle(style -> style
            .withClickEvent(CommandLinks.click("/recipe " + drop.compactedItemName))
            .withHoverEvent(new HoverEvent.ShowText(
                Component.literal("Click to open Supercraft menu for " + drop.compactedItemName))));
        MutableComponent bazaarLink = Component.literal("§7[§6Sell on BZ§7]");
        bazaarLink.withStyle(style -> style
            .withClickEvent(CommandLinks.click("/bz " + drop.itemName))
            .withHoverEvent(new HoverEvent.ShowText(
                Component.literal("Click to open Bazaar for " + drop.itemName))));
        // Sends the craft and bazaar links together on one chat line, separated by a gray "or".
        SkyMe.message(craftLink.append(Component.literal(" §r§7or ")).append(bazaarLink));
        playSound(SkyMeSound.SACK_FULL_ALERT, SoundEvents.CHEST_OPEN, 0.5f, 2f);
        ALERTS_FOR_TESTING.add("sack:" + internalItemId);
    }

    /**
     * An empty mode string counts as not a fishing world, and so does any mode in
     * NO_FISHING_MODES.
     */
    static boolean isInFishingWorld() {
        if (!SkyblockState.isOnSkyblock()) {
            return false;
        }
        String mode = SkyblockState.mode();
        return !mode.isEmpty() && !NO_FISHING_MODES.contains(mode);
    }

    /** Whether any hotbar slot (0..8) holds a usable fishing rod. */
    static boolean hasFishingRodInHotbar(LocalPlayer player) {
        for (int slot = 0; slot <= 8; slot++) {
            if (isFishingRod(player.getInventory().getItem(slot))) {
                return true;
            }
        }
        return false;
    }

    /** A fishing rod item, not a Carnival Rod, not broken, whose lore marks it as a fishing rod or weapon. */
    static boolean isFishingRod(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof FishingRodItem)) {
            return false;
        }
        if (MiscItems.cleanName(stack).contains("Carnival Rod")) {
            return false;
        }
        List<String> lore = MiscItems.cleanLore(stack);
        for (String line : lore) {
            if (line.contains("This rod is broken")) {
                return false;
            }
        }
        // Lines are upper-cased with Locale.ROOT, so matching ignores case. The broken-rod scan
        // runs first, so a broken rod is rejected even when its lore also names a fishing rod.
        for (String line : lore) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.contains("FISHING ROD") || upper.contains("FISHING WEAPON")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the bobber from ShFishingApi; being in water or in lava both count as submerged, while
     * a removed or missing bobber does not.
     */
    static boolean isFishingHookSubmerged() {
        if (FishingGearAlerts.hookSubmergedForTesting != null) {
            return FishingGearAlerts.hookSubmergedForTesting;
        }
        FishingHook bobber = ShFishingApi.bobber();
        return bobber != null && !bobber.isRemoved() && (bobber.isInWater() || bobber.isInLava());
    }

    /**
     * Queues the title with duration 50 through TitleContainer, then plays the paired sound.
     */
    private static void alert(Title title, SkyMeSound skyMeSound, SoundEvent vanillaSound, float volume, float pitch) {
        TitleContainer.addTitle(title, 50);
        playSound(skyMeSound, vanillaSound, volume, pitch);
    }

    /**
     * Hands SkyMeSounds.play a runnable that plays the vanilla sound as a UI sound;
     * SkyMeSounds.play decides whether that runnable runs.
     */
    private static void playSound(SkyMeSound skyMeSound, SoundEvent vanillaSound, float volume, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        SkyMeSounds.play(skyMeSound, () -> minecraft.getSoundManager().play(
            SimpleSoundInstance.forUI(vanillaSound, volume, pitch)));
    }

    // --- test hooks ---

    public static void resetForTesting(@Nullable Boolean hookSubmerged, @Nullable Boolean baitSackEnabled) {
        // Clears the latches, cooldowns, recorded alerts and queued titles, but leaves the tick
        // counters and lastLevel untouched.
        hookSubmergedForTesting = hookSubmerged;
        baitSackStateForTesting = baitSackEnabled;
        lastArmorAlertAt = 0L;
        lastArmorFingerprint = null;
        hasAlertedForCurrentArmor = false;
        baitAlerted = false;
        LAST_SACK_ALERT_BY_ITEM.clear();
        ALERTS_FOR_TESTING.clear();
        TitleContainer.removeTitle(ARMOR_TITLE);
        TitleContainer.removeTitle(BAIT_TITLE);
    }

    public static List<String> alertsForTesting() {
        // Returns an immutable copy, so callers cannot change the recorded alert list.
        return List.copyOf(ALERTS_FOR_TESTING);
    }

    /** Armor pieces as rows of { itemId, name, loreLine } (null itemId and no name = empty slot). */
    public static void checkArmorForTesting(List<String[]> pieces, long nowMs) {
        // Each row gives the id at index 0, an optional name at index 1 and an optional single
        // lore line at index 2; shorter rows leave those fields null or empty.
        List<ArmorPiece> parsed = new ArrayList<>();
        for (String[] piece : pieces) {
            parsed.add(new ArmorPiece(piece[0], piece.length > 1 ? piece[1] : null,
                piece.length > 2 ? List.of(piece[2]) : List.of()));
        }
        checkArmor(parsed, nowMs);
    }

    public static void onChatForTesting(String clean) { onChat(clean); }

    public static void checkBaitSackForTesting(@Nullable String openCleanTitle) {
        checkBaitSack(openCleanTitle);
    }

    public static void onInventoryOpenedForTesting(String cleanTitle, Map<Integer, ItemStack> items) {
        onInventoryOpened(cleanTitle, items);
    }

    public static void onItemAddForTesting(String internalItemId, int amount) {
        onInventoryItemAdd(internalItemId, amount);
    }

    public static boolean isFishingRodForTesting(ItemStack stack) {
        return isFishingRod(stack);
    }
}
