package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.ChatPatternListener;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Shows a title and plays a sound when a commission is completed in the Dwarven Mines
 * or the Crystal Hollows. The chat line itself is left in chat.
 */
public final class CommissionCompleteAlert extends ChatPatternListener {

    /** How long the titles stay on screen. */
    private static final int TITLE_TICKS = 50;

    /** The titles currently shown by this alert. */
    private static List<Title> shown = List.of();

    public CommissionCompleteAlert() {
        // Group 1 is the commission name: word characters, apostrophes and spaces.
        super("^([\\w' ]+) Commission Complete! Visit the King to claim your rewards!$");
    }

    @Override
    protected @Nullable ChatFilterResult state() {
        // PASS when the alert is turned off, so the message is not matched.
        return MiningUtil.config().commissions.completeAlert ? null : ChatFilterResult.PASS;
    }

    @Override
    protected boolean onMatch(Component msg, Matcher m) {
        // Wrong island: keep the line in chat, just skip the alert.
        if (!MiningUtil.isInDwarvenMines() && !MiningUtil.isInCrystalHollows()) return false;
        show(m.group(1));
        // Both paths return false, so the chat line always stays visible.
        return false;
    }

    /** {@code "APPETITE"} → {@code "Appetite"}. */
    static String niceName(String raw) {
        StringBuilder out = new StringBuilder();
        for (String word : raw.strip().split(" +")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(word.charAt(0))
                    .append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /** Shows the commission titles and plays the completion sound. */
    private static void show(String rawCommission) {
        // Replace any titles still visible from an earlier completion.
        shown.forEach(TitleContainer::removeTitle);
        // Two titles: the translated heading, then the commission name.
        shown = List.of(
                new Title(Component.translatable("skyme.mining.commissionComplete.title")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)),
                new Title(Component.literal(niceName(rawCommission))
                        .withStyle(ChatFormatting.YELLOW)));
        shown.forEach(t -> TitleContainer.addTitle(t, TITLE_TICKS));

        // Played through the shared sound settings, with the note block pling as the default.
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, the titles still show but no sound plays.
        if (player != null) {
            // The fallback plays the pling at volume 1 and pitch 1.4.
            SkyMeSounds.play(SkyMeSound.COMMISSION_COMPLETE,
                    () -> player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 1.4f));
        }
    }

    /** The live titles, for unit tests. */
    public static List<Title> shownForTesting() {
        return shown;
    }
}
