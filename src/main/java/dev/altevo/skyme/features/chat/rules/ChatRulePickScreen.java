/*
 * Lists the ChatRules.recent() messages one per row and hands the chosen message's raw or
 * formatted text to onPick. The format is fixed at construction, so row height, the text each Use
 * button captures and the optional second line all follow it. Back returns to the parent without
 * calling onPick. A pick only invokes the callback, which decides which screen comes next.
 */
package dev.altevo.skyme.features.chat.rules;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Scrollable list of the recent chat messages: each row's button uses that message -- raw or formatted per the rule's format -- as the pattern. */
public class ChatRulePickScreen extends Screen {
    private final Screen parent;
    private final ChatRule.Format format;
    private final Consumer<String> onPick;

    public ChatRulePickScreen(final Screen parent, final ChatRule.Format format, final Consumer<String> onPick) {
        super(Component.translatable("skyme.chatRules.pickTitle"));
        this.parent = parent;
        this.format = format;
        this.onPick = onPick;
    }

    @Override
    protected void init() {
        // The header and footer are 33 pixels each; the list gets the remaining content height and
        // starts below the header.
        final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 33, 33);
        layout.addTitleHeader(this.title, this.font);
        layout.addToContents(new MessageList(this.width, layout.getContentHeight(), layout.getHeaderHeight()));
        layout.addToFooter(Button.builder(CommonComponents.GUI_BACK, button -> this.onClose()).width(150).build());
        // Registers the title, list and Back button as widgets, then arrangeElements positions
        // them.
        layout.visitWidgets(this::addRenderableWidget);
        layout.arrangeElements();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        super.extractRenderState(graphics, mouseX, mouseY, a);
        // With no recent messages the list has no rows, so a hint is drawn at y 60, inside the
        // list area below the header.
        if (ChatRules.recent().isEmpty()) {
            graphics.centeredText(this.font, Component.translatable("skyme.chatRules.pick.empty"), this.width / 2, 60, 0xFFA0A0A0);
        }
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    private final class MessageList extends ContainerObjectSelectionList<MessageList.Row> {
        MessageList(final int width, final int height, final int y) {
            super(Minecraft.getInstance(), width, height, y,
                    ChatRulePickScreen.this.format == ChatRule.Format.FORMATTED ? 26 : 22);
            // Rows are added only here, so chat that arrives later does not appear until the list
            // is rebuilt.
            for (final ChatRules.RecentMessage message : ChatRules.recent()) this.addEntry(new Row(message));
        }

        @Override
        public int getRowWidth() {
            // Rows are capped at 420 pixels, or 20 less than the list width on narrow screens.
            return Math.min(420, this.width - 20);
        }

        final class Row extends ContainerObjectSelectionList.Entry<Row> {
            private final ChatRules.RecentMessage message;
            private final Button use;

            Row(final ChatRules.RecentMessage message) {
                this.message = message;
                // Chosen once per row, so the button passes the text in the form the rule will be
                // matched against.
                final String pick = ChatRulePickScreen.this.format == ChatRule.Format.FORMATTED ? message.formatted() : message.raw();
                this.use = Button.builder(Component.translatable("skyme.chatRules.pick.use"),
                        button -> ChatRulePickScreen.this.onPick.accept(pick)).size(36, 20).build();
            }

            @Override
            public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered, final float a) {
                final Font font = Minecraft.getInstance().font;
                final int x = this.getContentX(), y = this.getContentY();
                // The button is repositioned every frame because scrolling moves the row's content
                // origin.
                this.use.setPosition(x, y);
                this.use.extractRenderState(graphics, mouseX, mouseY, a);
                // The text starts 6 pixels to the right of the 36-wide button and gets the rest of
                // the row width.
                final int textX = x + 42, textWidth = this.getContentWidth() - 42;
                // The top line draws message() clipped to the width in visual order, so
                // right-to-left text reads correctly; in FORMATTED mode the grey line below shows
                // the string a pattern is tested against.
                graphics.text(font, Language.getInstance().getVisualOrder(font.substrByWidth(this.message.message(), textWidth)), textX, y + 1, 0xFFFFFFFF);
                if (ChatRulePickScreen.this.format == ChatRule.Format.FORMATTED) {
                    graphics.text(font, font.plainSubstrByWidth(this.message.formatted(), textWidth), textX, y + 12, 0xFF808080);
                }
            }

            @Override
            public List<? extends GuiEventListener> children() {
                // Returning the button as the row's only child sends clicks and narration to it.
                return List.of(this.use);
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return List.of(this.use);
            }
        }
    }
}
