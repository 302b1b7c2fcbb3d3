package dev.altevo.skyme.features.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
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

import org.jspecify.annotations.Nullable;

/**
 * Shows a title when someone in the dungeon obtains a Wither or Blood key, naming them and the key:
 * <pre>"PlayerName received a Wither Key!"</pre> — Wither in dark gray, Blood in red.
 *
 * <p>Driven by the dungeon system message (see {@link #OBTAINED}).
 */
public final class KeyObtainedAlert {
    /**
     * Matches the whole line: an optional bracketed prefix plus one space, then a name of 1 to 16
     * letters, digits or underscores. "[X] Player_1 has obtained Blood Key!" gives name Player_1
     * and key Blood.
     */
    private static final Pattern OBTAINED = Pattern.compile(
            "^(?:\\[[^]]+] )?(?<name>\\w{1,16}) has obtained (?<key>Wither|Blood) Key!$");

    private KeyObtainedAlert() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar overlay text is ignored; only chat lines are checked.
            if (overlay || !DungeonsUtil.isInDungeons() || !DungeonsUtil.config().keyObtainedAlert) return;
            Component title = titleFor(message.getString(), Minecraft.getInstance().getUser().getName());
            if (title != null) {
                SkyMeSounds.play(SkyMeSound.KEY_OBTAINED, () -> TitleContainer.addTitleAndPlaySound(new Title(title.copy()), 30));
            }
        });
    }

    /**
     * Builds the title for a key-obtained line, or {@code null} when the line isn't one. The local
     * player is shown as "You". Pure — depends only on the message and the local name.
     */
    @Nullable
    static Component titleFor(String message, String localName) {
        // Stripping surrounding whitespace lets padded lines pass the anchored pattern.
        Matcher matcher = OBTAINED.matcher(message.strip());
        if (!matcher.matches()) return null;

        String player = matcher.group("name");
        // The group can only be Wither or Blood, so false here means Blood.
        boolean wither = matcher.group("key").equals("Wither");
        // The comparison ignores case, so the player's own name in any casing becomes "You
        // received a ...".
        if (player.equalsIgnoreCase(localName)) player = "You";

        return Component.literal(player + " received a ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(wither ? "Wither Key" : "Blood Key")
                        .withStyle(wither ? ChatFormatting.DARK_GRAY : ChatFormatting.RED))
                .append(Component.literal("!").withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Returns the plain text of the title, e.g. "You received a Wither Key!", or null for a line
     * that does not match.
     */
    @Nullable
    public static String titleForTesting(String message, String localName) {
        Component title = titleFor(message, localName);
        return title == null ? null : title.getString();
    }
}
