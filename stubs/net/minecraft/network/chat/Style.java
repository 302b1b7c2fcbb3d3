// Stand-in for the game's Style (game not available here): colour, decorations, click/hover events, insertion and font of text; null means "inherit".
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Integer shadowColor;
    final Boolean bold;
    final Boolean italic;
    final Boolean underlined;
    final Boolean strikethrough;
    final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final FontDescription font;

    private Style(TextColor color, Integer shadowColor, Boolean bold, Boolean italic, Boolean underlined,
            Boolean strikethrough, Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent,
            String insertion, FontDescription font) {
        this.color = color;
        this.shadowColor = shadowColor;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    public TextColor getColor() {
        return color;
    }

    public Integer getShadowColor() {
        return shadowColor;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public String getInsertion() {
        return insertion;
    }

    public FontDescription getFont() {
        return font != null ? font : FontDescription.DEFAULT;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    /**
     * Every wither in this stub builds a new Style, even when nothing changes, so an all-unset
     * result is never the EMPTY instance; the game's withers return the same instance when the
     * value is unchanged and return EMPTY when the result is empty.
     */
    public Style withColor(TextColor color) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withColor(ChatFormatting format) {
        return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withShadowColor(int argb) {
        return new Style(color, argb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withItalic(Boolean italic) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withStrikethrough(Boolean strikethrough) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withObfuscated(Boolean obfuscated) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withInsertion(String insertion) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    /** A colour sets the colour, a decoration is switched on, RESET gives EMPTY. */
    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return style;
    }

    /** This style over the given parent: what this style leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) {
            return parent;
        }
        if (parent == EMPTY) {
            return this;
        }
        return new Style(color != null ? color : parent.color,
                shadowColor != null ? shadowColor : parent.shadowColor,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion,
                font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style that && Objects.equals(color, that.color)
                && Objects.equals(shadowColor, that.shadowColor) && Objects.equals(bold, that.bold)
                && Objects.equals(italic, that.italic) && Objects.equals(underlined, that.underlined)
                && Objects.equals(strikethrough, that.strikethrough) && Objects.equals(obfuscated, that.obfuscated)
                && Objects.equals(clickEvent, that.clickEvent) && Objects.equals(hoverEvent, that.hoverEvent)
                && Objects.equals(insertion, that.insertion) && Objects.equals(font, that.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, shadowColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    @Override
    public String toString() {
        // Leaves out shadow colour, events, insertion and font; the game's toString includes every
        // field that is set.
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
