/*
 * Holds back drops of valuable items until the player repeats the attempt. canDropItem uses the
 * config, the SkyBlock state, the item id, its rarity and the allow and deny lists to decide
 * whether a drop passes at once. If it does not, dropConfirmed counts attempts on the same stack
 * in static fields, within a three second window from the first try. Each rejected attempt sends a
 * red chat message and plays an alert. A confirmed drop, a late attempt or a different item clears
 * that state through resetDropConfirmation. The compactor item set is read once, lazily, from a
 * bundled JSON resource.
 */
package dev.altevo.skyme.features.items.protection;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.Rarity;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

/**
 * Makes the player repeat a drop of a valuable item, within a short time and with the same
 * item, before it is allowed.
 */
public final class DropConfirmation {
    public static final int MESSAGE_COLOR = 0xff5555;

    /** How long after the first attempt further attempts still count towards the confirmation. */
    private static final long DROP_CONFIRMATION_TIMEOUT = 3_000;

    // Items that need confirmation even below the configured minimum rarity.
    private static final List<String> BLACKLIST = List.of(
            "PIGGY_BANK", "SMALL_BACKPACK", "RADIANT_POWER_ORB", "GRAPPLING_HOOK",
            "WAND_OF_HEALING", "ENCHANTED_GLOWSTONE", "AATROX_BATPHONE", "PERSONAL_COMPACTOR_4000",
            "MATHEMATICAL_HOE_BLUEPRINT", "THEORETICAL_HOE", "THEORETICAL_HOE_CANE_1",
            "THEORETICAL_HOE_CANE_2", "THEORETICAL_HOE_CARROT_1", "THEORETICAL_HOE_CARROT_2",
            "THEORETICAL_HOE_POTATO_1", "THEORETICAL_HOE_POTATO_2", "THEORETICAL_HOE_WARTS_1",
            "THEORETICAL_HOE_WARTS_2", "THEORETICAL_HOE_WHEAT_1", "THEORETICAL_HOE_WHEAT_2", "JUNGLE_AXE");
    // Items that can always be dropped without confirmation.
    private static final List<String> WHITELIST = List.of(
            "RUNE",
            "REMNANT_OF_THE_EYE", "DUNGEON_LORE_PAPER",
            "WINTER_DISC",
            "DUNGEON_STONE",
            "PREMIUM_FLESH", "CANDYCOMB",
            "FLOWERING_BOUQET");
    /**
     * Null until first use; after a failed load it holds an empty set, so the load is never
     * retried.
     */
    private static Set<String> compactorItems;

    /**
     * Together these three fields hold the one pending confirmation shared by all callers.
     */
    private static ItemStack itemOfLastDropAttempt;
    private static long timeOfLastDropAttempt;
    private static int attemptsRequiredToConfirm;

    private DropConfirmation() {
    }

    private static ItemsConfig.Protection config() {
        return SkyMeConfigManager.get().items.protection;
    }

    private static Set<String> compactorItems() {
        if (compactorItems == null) {
            Set<String> set = new HashSet<>();
            // A missing resource makes requireNonNull throw, which the catch below logs, leaving
            // the set empty.
            try (Reader reader = new InputStreamReader(
                    Objects.requireNonNull(DropConfirmation.class.getResourceAsStream("/skyme_items/compactor_items.json")), StandardCharsets.UTF_8)) {
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                    set.add(element.getAsString());
                }
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Failed to load compactor items", e);
            }
            compactorItems = set;
        }
        return compactorItems;
    }

    public static boolean canDropItem(ItemStack stack) {
        // Null or empty stacks pass before the config is even read.
        return stack == null || stack.isEmpty() || canDropItem(stack, false, true);
    }

    public static boolean canDropItem(ItemStack stack, boolean preventMessage) {
        return canDropItem(stack, preventMessage, true);
    }

    public static boolean canDropItem(ItemStack stack, boolean preventMessage, boolean playAlert) {
        ItemsConfig.Protection config = config();
        if (!config.dropConfirmation) {
            return true;
        }

        // Outside SkyBlock, or with SkyBlock features off, confirmation applies only when enabled
        // for other games, and it needs two attempts.
        if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive()) {
            return !config.dropConfirmationInOtherGames
                    || dropConfirmed(stack, 2);
        }

        if (SkyblockState.isInDungeon()) {
            return true;
        }

        String itemId = ItemsItemUtils.getItemId(stack);
        Optional<Rarity> rarity = ItemsItemUtils.getRarity(stack);
        if (itemId.isEmpty() || rarity.isEmpty()) {
            // items without a SkyBlock id or rarity don't need confirmation
            return true;
        }

        // only items of the configured minimum rarity and above
        Rarity minimum = config.dropConfirmationMinimumRarity;
        // A null minimum lets every rarity through to the checks below; blacklisted ids skip the
        // rarity exemption.
        if (minimum != null && rarity.get().compareTo(minimum) < 0 && !BLACKLIST.contains(itemId)) {
            return true;
        }

        boolean whitelisted = false;
        if (config.whitelistCompactorItems) {
            whitelisted = compactorItems().contains(itemId);
        }

        if (WHITELIST.contains(itemId)) {
            return true;
        }

        // This path never counts attempts: it refuses outright, with at most an alert and no chat
        // message.
        if (preventMessage) {
            if (whitelisted) {
                return true;
            }
            if (playAlert) {
                playAlert();
            }
            return false;
        }

        // On SkyBlock a drop needs three attempts unless it is a whitelisted compactor item.
        return whitelisted || dropConfirmed(stack, 3);
    }

    public static boolean dropConfirmed(ItemStack stack, int attemptsRequired) {

        // when player hasn't started attempt
        if (itemOfLastDropAttempt == null) {
            itemOfLastDropAttempt = stack;
            timeOfLastDropAttempt = Util.getMillis();
            attemptsRequiredToConfirm = attemptsRequired - 1;

            onDropConfirmationFail();
            return false;
        }

        // same item within the timeout counts towards the confirmation, otherwise start over
        if (Util.getMillis() - timeOfLastDropAttempt <= DROP_CONFIRMATION_TIMEOUT && ItemStack.matches(stack, itemOfLastDropAttempt)) {
            if (attemptsRequiredToConfirm >= 1) {
                onDropConfirmationFail();
                return false;
            } else {
                resetDropConfirmation();
                return true;
            }
        } else {
            resetDropConfirmation();
            // After the reset the item field is null, so this call always takes the first-attempt
            // branch and ends there.
            return dropConfirmed(stack, attemptsRequired);
        }
    }

    private static void onDropConfirmationFail() {
        // The message reads the count before the decrement below, so it shows how many attempts
        // remain.
        sendMessage(attemptsRequiredToConfirm >= 2
                ? Component.translatable("skyme.items.protection.clickMoreTimes", Integer.toString(attemptsRequiredToConfirm))
                : Component.translatable("skyme.items.protection.clickOneMoreTime"));
        playAlert();
        attemptsRequiredToConfirm -= 1;
    }

    /** Plays the drop confirmation sound through {@link SkyMeSounds}, with a note block bass fallback. */
    public static void playAlert() {
        SkyMeSounds.play(SkyMeSound.DROP_CONFIRMATION, () -> playLoudSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5));
    }

    /**
     * The tone is used as pitch at full volume; nothing plays when there is no local player.
     */
    static void playLoudSound(SoundEvent sound, double tone) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        player.playSound(sound, 1.0f, (float) tone);
    }

    static void sendMessage(Component message) {
        if (Minecraft.getInstance().player == null) {
            return;
        }
        // A copy is recoloured, so the caller's component keeps its own style.
        SkyMe.message(message.copy().withColor(MESSAGE_COLOR));
    }

    /**
     * Public so callers outside this class can clear a pending confirmation.
     */
    public static void resetDropConfirmation() {
        itemOfLastDropAttempt = null;
        timeOfLastDropAttempt = 0;
        attemptsRequiredToConfirm = 0;
    }
}
