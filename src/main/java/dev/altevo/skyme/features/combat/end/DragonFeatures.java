/*
 * Watches game chat in The End for the dragon-spawn line, showing a title with a sound for a
 * Superior Dragon and, when enabled, a spawn note in chat. The other public patterns describe the
 * fight's chat lines for use elsewhere. calculateDragonWeight turns eyes, place and damage into
 * one weight.
 */
package dev.altevo.skyme.features.combat.end;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The dragon fight's chat lines (spawn, eyes, egg, the end summary), a Superior Dragon alert and a
 * spawn note in chat, and the dragon weight that decides loot quality.
 */
public final class DragonFeatures {
    /**
     * "☬ The Superior Dragon has spawned!" gives dragon "Superior".
     */
    public static final Pattern DRAGON_SPAWN = Pattern.compile("^☬ The (?<dragon>\\w+) Dragon has spawned!$");
    /**
     * The count in brackets is a single digit followed by "/8"; the "Brace yourselves!" part is
     * optional.
     */
    public static final Pattern EYE_PLACED = Pattern.compile("^☬ You placed a Summoning Eye!(?: Brace yourselves!)? \\(\\d/8\\)$");
    public static final Pattern EYE_REMOVED = Pattern.compile("^You recovered a Summoning Eye!$");
    public static final Pattern EGG_SPAWNED = Pattern.compile("^☬ The Dragon Egg has spawned!$");
    public static final Pattern END_START_LINE_DRAGON = Pattern.compile("^\\s*(?:\\w+ )?DRAGON DOWN!$");
    /**
     * Matches lines like "1st Damager - Name - 1,234,567"; an optional bracketed rank may come
     * before the name.
     */
    public static final Pattern END_LEADERBOARD = Pattern.compile(
            "^\\s*(?<position>\\d+)(?:st|nd|rd|th) Damager - (?:\\[[^\\]]+] )?\\w+ - (?<damage>[\\d,.]+)$");
    public static final Pattern END_POSITION = Pattern.compile(
            "^\\s*Your Damage: (?<damage>[\\d,.]+)(?: \\(NEW RECORD!\\))? \\(Position #(?<position>[\\d,]+)\\)$");
    /** Weight of each leaderboard place, 1st to 12th; later places get 10. */
    private static final int[] PLACE_WEIGHT = {300, 250, 200, 125, 110, 100, 90, 80, 70, 60, 50, 40};

    private DragonFeatures() {
    }

    private static CombatConfig.Dragon config() {
        return Combat.config().endIsland.dragon;
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) Combat.safe("dragon features", () -> onChat(MiscText.chatMessage(message)));
        });
    }

    static void onChat(String text) {
        if (!CombatUtils.inTheEnd()) return;
        // Matched on the stripped text, so spaces at either end of the line don't stop a match.
        Matcher spawn = DRAGON_SPAWN.matcher(text.strip());
        if (!spawn.matches()) return;
        String dragon = spawn.group("dragon");
        if (dragon.equals("Superior") && config().superiorNotify) {
            Title title = new Title(Component.literal("SUPERIOR DRAGON!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // The title is handed to SkyMeSounds.play as a callback rather than being shown
            // directly.
            SkyMeSounds.play(SkyMeSound.SUMMONING_EYE, () -> TitleContainer.addTitleAndPlaySound(title, 60));
        }
        if (config().chat) {
            Component line = Component.literal(dragon + " Dragon spawned!").withStyle(ChatFormatting.LIGHT_PURPLE);
            // With the prefix setting the line goes through SkyMe.message; otherwise it is added
            // straight to the chat as a client system message.
            if (config().messagePrefix) SkyMe.message(line);
            else Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(line);
        }
    }

    /**
     * The loot weight of a dragon kill: 100 per eye placed, the weight of the leaderboard place, and up
     * to 100 for the damage as a share of the top damage.
     */
    public static double calculateDragonWeight(int eyes, int place, double topDamage, double damage) {
        // Places 1 to 12 read PLACE_WEIGHT, places after 12 give 10, and 0 or below gives 0.
        double placeWeight = place >= 1 && place <= PLACE_WEIGHT.length ? PLACE_WEIGHT[place - 1] : place > 0 ? 10 : 0;
        double damageWeight = topDamage > 0 ? 100 * Math.min(1.0, damage / topDamage) : 0;
        // Negative eye counts count as 0. Eight eyes, 2nd place and 500 damage against a top of
        // 1,000 give 800 + 250 + 50 = 1,100; damage above the top is capped at 100.
        return 100.0 * Math.max(0, eyes) + placeWeight + damageWeight;
    }
}
