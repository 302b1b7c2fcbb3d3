/*
 * Shows the Pickobulus ability cooldown using chat messages alone. Each game message is stripped
 * of color and passed to onChat, which moves the shared readyAt time. updateContent compares
 * readyAt to the clock on every refresh, so the countdown needs no tick handler.
 */
package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Pickobulus: after "You used your Pickobulus Pickaxe Ability!" the cooldown (from the ability's
 * "This ability is on cooldown for Ns." reminders, or 60 s) counts down; "Pickobulus is now available!"
 * shows it ready.
 */
public final class PickobulusHudWidget extends IslandWidget {
    /**
     * Matches e.g. "This ability is on cooldown for 42s.", capturing 42 as seconds.
     */
    static final Pattern COOLDOWN = Pattern.compile("^This ability is on cooldown for (?<seconds>\\d+)s\\.$");
    static final long DEFAULT_COOLDOWN_MS = 60_000;

    /**
     * Wall-clock millis when the ability is ready; 0 means no cooldown is known.
     */
    private static long readyAt = 0;

    PickobulusHudWidget() {
        super("pickobulus", Component.translatable("skyme.islandHud.pickobulus"), Component.translatable("skyme.islandHud.pickobulus"),
                0xFF_55_FF_55, () -> IslandHuds.config().pickobulus);
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> onChat(MiscText.removeColor(message.getString()).strip()));
    }

    static void onChat(String text) {
        if (text.equals("You used your Pickobulus Pickaxe Ability!")) readyAt = System.currentTimeMillis() + DEFAULT_COOLDOWN_MS;
        else if (text.equals("Pickobulus is now available!")) readyAt = 0;
        else {
            Matcher matcher = COOLDOWN.matcher(text);
            // Reminders only correct a cooldown already running: with 42 s reported, readyAt
            // becomes now + 42000; while readyAt is 0 they are ignored.
            if (matcher.matches() && readyAt != 0) readyAt = System.currentTimeMillis() + Long.parseLong(matcher.group("seconds")) * 1000;
        }
    }

    @Override
    protected void updateContent(List<WidgetElements.Element> content) {
        long left = readyAt - System.currentTimeMillis();
        Component value = left <= 0 ? Component.literal("Ready").withStyle(ChatFormatting.GREEN)
                : Component.literal((left + 999) / 1000 + "s").withStyle(ChatFormatting.YELLOW);
        content.add(new WidgetElements.PlainText(Component.literal("Pickobulus: ").append(value)));
    }

    @Override
    protected void previewContent(List<WidgetElements.Element> content) {
        content.add(new WidgetElements.PlainText(Component.literal("Pickobulus: ").append(Component.literal("Ready").withStyle(ChatFormatting.GREEN))));
    }
}
