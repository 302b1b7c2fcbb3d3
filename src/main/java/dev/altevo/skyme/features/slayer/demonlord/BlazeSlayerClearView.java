/*
 * Hides blaze-slayer clutter and the dagger warnings in chat. Once every 60 client ticks, it
 * caches whether the slayer is active and a Blaze boss is within 10 blocks. The particle and
 * fireball hide queries read that cached flag together with the clearView setting. When
 * hideDaggerWarning is on, the attunement and Hellion Shield chat lines are cancelled but still
 * forwarded to DaggerAlert, so the alert can still fire. The test hooks set or recompute the flag
 * directly.
 */
package dev.altevo.skyme.features.slayer.demonlord;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.combat.damageindicator.BossType;
import dev.altevo.skyme.features.combat.damageindicator.DamageIndicator;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.slayer.Slayers;

import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.hurtingprojectile.Fireball;

public final class BlazeSlayerClearView {
    static final Pattern ATTUNEMENT = Pattern.compile(
            "§cStrike using the §r.+ §r§cattunement on your dagger!");
    private static final String REDUCED = "§cYour hit was reduced by Hellion Shield!";
    private static boolean nearBlaze = false;
    private static int ticks = 0;

    private BlazeSlayerClearView() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client ->
                Slayers.safe("blaze clear view", BlazeSlayerClearView::onTick));
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay) return true;
            // A one-element array lets the lambda hand back a result; it starts true, so the
            // message is kept unless onChat actually returns false.
            boolean[] allowed = {true};
            Slayers.safe("blaze dagger chat", () -> allowed[0] = onChat(message));
            return allowed[0];
        });
    }

    private static SlayerConfig.BlazeSlayer config() {
        return Slayers.config().blazeSlayer;
    }

    private static void onTick() {
        // The counter starts at zero, so nearBlaze stays false until the 60th tick after
        // registration.
        if (++ticks % 60 != 0) return;
        // Rechecks every 60 ticks whether a Blaze boss is within 10 blocks.
        nearBlaze = Slayers.active()
                && DamageIndicator.getDistanceTo(BossType::isBlazeBoss) < 10;
    }

    private static boolean isEnabled() {
        // Slayers.active() is checked again here because nearBlaze may be up to 59 ticks stale.
        return config().clearView && nearBlaze && Slayers.active();
    }

    public static boolean shouldHideParticle() {
        return isEnabled();
    }

    public static boolean shouldHide(Entity entity) {
        return entity instanceof Fireball && isEnabled();
    }

    static boolean onChat(Component message) {
        if (!config().hideDaggerWarning || !Slayers.active()) return true;
        String clean = MiscText.chatMessage(message);
        if (ATTUNEMENT.matcher(clean).matches() || clean.equals(REDUCED)) {
            // The raw string still carries formatting codes; DaggerAlert strips them itself and
            // only acts on text matching its wrong-dagger pattern.
            DaggerAlert.onChat(message.getString());
            // Returning false from ALLOW_GAME keeps the message out of chat.
            return false;
        }
        return true;
    }

    // For tests
    public static boolean allowChatForTesting(Component message) {
        return onChat(message);
    }

    public static void setNearBlazeForTesting(boolean nearBlaze) {
        BlazeSlayerClearView.nearBlaze = nearBlaze;
    }

    public static boolean checkNearBlazeForTesting() {
        // Runs the same check as onTick immediately, without waiting for the 60-tick counter.
        nearBlaze = Slayers.active()
                && DamageIndicator.getDistanceTo(BossType::isBlazeBoss) < 10;
        return nearBlaze;
    }
}
