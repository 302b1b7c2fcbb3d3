/*
 * Turns Holy Ice use messages and client ticks into two alerts. The message listener stamps the
 * use time and the cooldown end. The tick listener then fires a ready alert once that end passes,
 * and a use reminder at most once per boss fight object. The three static fields are shared by
 * both listeners and are cleared whenever the feature is off or there is no player.
 */
package dev.altevo.skyme.features.slayer.vampire;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemAbility;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.OptionalInt;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Reminds the player to use Holy Ice once per vampire boss fight and announces
 * when its ability cooldown has ended. The cooldown starts from the ability use
 * message, in chat or in the action bar.
 */
public final class HolyIceReminder {
    static final String ITEM_ID = "HOLY_ICE";
    static final String ABILITY = "Splash Yo Face";

    /**
     * Used when no Holy Ice stack is carried or none of its abilities named Splash Yo Face has a
     * cooldown.
     */
    private static final long DEFAULT_COOLDOWN_MILLIS = 4_000;
    private static final int TITLE_TICKS = 30;

    private static final Title USE_TITLE = new Title(Component.literal("USE HOLY ICE").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
    private static final Title READY_TITLE = new Title(Component.literal("HOLY ICE READY").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));

    /**
     * Zero means no ready alert is pending; tick resets it once the ready alert has been handled.
     */
    private static long usedAt;
    private static long readyAt;
    /**
     * Compared by reference with the current fight, so each new BossFight object gets its own
     * reminder.
     */
    private static Object remindedFight;

    private HolyIceReminder() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) ->
                Slayers.safe("holy ice reminder chat", () ->
                        onMessage(message.getString(), overlay, System.currentTimeMillis())));
        ClientTickEvents.END_CLIENT_TICK.register(client ->
                Slayers.safe("holy ice reminder", () ->
                        tick(client.player, System.currentTimeMillis())));
    }

    private static boolean enabled() {
        return Slayers.config().vampireSlayer.holyIceReminder
                && SkyblockState.skyblockFeaturesActive()
                && SkyblockState.mode().equals("rift");
    }

    public static void onMessage(String raw, boolean overlay, long now) {
        if (!enabled()) return;
        String message = ChatFormatting.stripFormatting(raw);
        if (message == null || !isAbilityUse(message, overlay)) return;

        // A use message that arrives before the cooldown ends is ignored, so it cannot push
        // readyAt further out.
        if (now < readyAt) return;

        usedAt = now;
        readyAt = now + cooldownMillis(Minecraft.getInstance().player);
        // Both titles are cleared on use because neither the reminder nor a stale ready notice
        // applies any more.
        TitleContainer.removeTitle(USE_TITLE);
        TitleContainer.removeTitle(READY_TITLE);
    }

    public static boolean isAbilityUse(String message, boolean overlay) {
        // Action-bar text is matched anywhere by its mana-cost fragment, while a chat line must
        // begin with the ability-used phrase.
        return overlay
                ? message.contains("Mana (" + ABILITY + ")")
                : message.startsWith("Used " + ABILITY + "!");
    }

    public static void tick(LocalPlayer player, long now) {
        if (!enabled() || player == null) {
            usedAt = 0;
            readyAt = 0;
            remindedFight = null;
            return;
        }

        // usedAt is cleared before the inventory check, so the ready alert fires at most once per
        // use even when no Holy Ice is carried.
        if (usedAt != 0 && now >= readyAt) {
            usedAt = 0;
            if (findHolyIce(player) != null) {
                alert(READY_TITLE, player, 2.0f);
            }
        }

        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        if (fight == null || !fight.playerBoss || !SlayerManager.isFightingSlayerType(SlayerType.VAMPIRE)) {
            remindedFight = null;
            return;
        }

        // The reminder is held back while a cooldown is still pending and fires only once for a
        // given fight.
        if (remindedFight != fight && usedAt == 0 && findHolyIce(player) != null) {
            remindedFight = fight;
            alert(USE_TITLE, player, 1.6f);
        }
    }

    /**
     * Removing both titles first keeps only one of them on screen, shown for 30 ticks.
     */
    private static void alert(Title title, LocalPlayer player, float pitch) {
        TitleContainer.removeTitle(USE_TITLE);
        TitleContainer.removeTitle(READY_TITLE);
        TitleContainer.addTitle(title, TITLE_TICKS);
        SkyMeSounds.play(SkyMeSound.VAMPIRE_HOLY_ICE, () ->
                player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.5f, pitch));
    }

    private static ItemStack findHolyIce(LocalPlayer player) {
        // Returns the first non-empty stack whose item id matches, or null when none does.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (!stack.isEmpty() && ITEM_ID.equals(ItemUtils.getItemId(stack))) {
                return stack;
            }
        }
        return null;
    }

    private static long cooldownMillis(LocalPlayer player) {
        ItemStack holyIce = player == null ? null : findHolyIce(player);
        if (holyIce != null) {
            for (ItemAbility ability : ItemAbility.getAbilities(holyIce)) {
                OptionalInt cooldownTicks = ability.cooldown();
                if (ability.name().equals(ABILITY) && cooldownTicks.isPresent()) {
                    // Ticks are converted at 50 ms each, so an 80-tick cooldown gives 4000 ms.
                    return cooldownTicks.getAsInt() * 50L;
                }
            }
        }
        return DEFAULT_COOLDOWN_MILLIS;
    }

    public static boolean onCooldownForTesting(long now) {
        return now < readyAt;
    }

    /**
     * Clears the same state that tick clears when the feature is off, and also removes both
     * titles.
     */
    public static void resetForTesting() {
        usedAt = 0;
        readyAt = 0;
        remindedFight = null;
        TitleContainer.removeTitle(USE_TITLE);
        TitleContainer.removeTitle(READY_TITLE);
    }

    public static Title readyTitleForTesting() {
        return READY_TITLE;
    }
}
