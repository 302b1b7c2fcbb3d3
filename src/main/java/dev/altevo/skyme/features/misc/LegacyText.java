/*
 * Converts styled chat components into strings of legacy § codes and strips such codes out again.
 * getFormattedText walks each styled chunk of a component, asks formattingCode for the codes of
 * that chunk's style, and writes codes then text, with an optional reset after each chunk;
 * stripColor then removes the codes, and the sidebar reader chains the two.
 */
package dev.altevo.skyme.features.misc;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Shared text formatting helpers that work with the legacy Minecraft color/format codes.
 */
public final class LegacyText {
    private LegacyText() {}

    /**
     * Renders a text {@link Component} into a {@code §}-code string, resetting the
     * formatting after every chunk.
     */
    public static String getFormattedText(Component text) {
        return getFormattedText(text, false);
    }

    /**
     * Like {@link #getFormattedText(Component)}; when {@code leadingWhiteToEmpty} is set
     * (sidebar scoreboard rows), a leading white code is dropped and no reset codes are added.
     */
    public static String getFormattedText(Component text, boolean leadingWhiteToEmpty) {
        StringBuilder out = new StringBuilder();
        // The root style is kept for chunks whose own style is Style.EMPTY, which then take the
        // root's codes.
        Style[] rootStyle = {text.getStyle()};
        text.visit(new FormattedText.StyledContentConsumer<Void>() {
            boolean first = true;

            @Override
            public Optional<Void> accept(Style style, String content) {
                String code = formattingCode(style, rootStyle[0]);
                // Only the first chunk can lose an exact "§f"; white with bold, "§f§l", is kept.
                // Example: chunks "§fRed " and "§cZone" become "Red §cZone".
                if (first && leadingWhiteToEmpty && "§f".equals(code)) code = "";
                first = false;
                out.append(code).append(content);
                // Example without the flag: a green bold chunk "Hi" becomes "§a§lHi§r".
                if (!leadingWhiteToEmpty) out.append(ChatFormatting.RESET);
                return Optional.empty();
            }
        }, Style.EMPTY);
        return out.toString();
    }

    private static String formattingCode(Style style, Style root) {
        StringBuilder builder = new StringBuilder();
        // Identity check against the shared empty style: an unstyled chunk falls back to the
        // root's codes, computed with an empty root so the recursion stops after one level.
        if (style == Style.EMPTY) {
            builder.append(root != Style.EMPTY ? formattingCode(root, Style.EMPTY) : "");
        } else {
            TextColor color = style.getColor();
            if (color != null) {
                int rgb0 = color.getValue() & 0xFFFFFF;
                // Only an exact RGB match with a legacy color gives a code, and the first match in
                // enum order wins; any other color is written with no color code at all.
                for (ChatFormatting formatting : ChatFormatting.values()) {
                    TextColor vanillaColor = TextColor.fromLegacyFormat(formatting);
                    if (vanillaColor != null && (vanillaColor.getValue() & 0xFFFFFF) == rgb0) {
                        builder.append(formatting);
                        break;
                    }
                }
            }
            if (style.isBold()) builder.append(ChatFormatting.BOLD);
            if (style.isItalic()) builder.append(ChatFormatting.ITALIC);
            if (style.isUnderlined()) builder.append(ChatFormatting.UNDERLINE);
            if (style.isStrikethrough()) builder.append(ChatFormatting.STRIKETHROUGH);
            if (style.isObfuscated()) builder.append(ChatFormatting.OBFUSCATED);
        }
        return builder.toString();
    }

    /** Strips {@code §} formatting codes. */
    public static String stripColor(String text) {
        // Case-insensitive, so "§A" is removed too; "§aHub§r" becomes "Hub", while § followed by
        // any other character stays.
        return text.replaceAll("(?i)§[0-9A-FK-ORZ]", "");
    }
}
