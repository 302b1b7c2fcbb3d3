// Stand-in for the game's header/contents/footer layout (game not available here): three stacked areas filling a screen's width.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;

public class HeaderAndFooterLayout implements Layout {
    public static final int DEFAULT_HEADER_AND_FOOTER_HEIGHT = 33;
    private final Screen screen;
    private final LinearLayout header = LinearLayout.vertical();
    private final LinearLayout contents = LinearLayout.vertical();
    private final LinearLayout footer = LinearLayout.horizontal().spacing(8);
    private int headerHeight;
    private int footerHeight;

    public HeaderAndFooterLayout(Screen screen) {
        this(screen, DEFAULT_HEADER_AND_FOOTER_HEIGHT);
    }

    public HeaderAndFooterLayout(Screen screen, int height) {
        this(screen, height, height);
    }

    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) {
        this.screen = screen;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    public <T extends LayoutElement> T addToHeader(T child) {
        return header.addChild(child);
    }

    public <T extends LayoutElement> T addToHeader(T child, Consumer<LayoutSettings> settings) {
        return header.addChild(child, settings);
    }

    public void addTitleHeader(net.minecraft.network.chat.Component title, net.minecraft.client.gui.Font font) {
        header.addChild(new net.minecraft.client.gui.components.StringWidget(title, font));
    }

    public <T extends LayoutElement> T addToContents(T child) {
        return contents.addChild(child);
    }

    public <T extends LayoutElement> T addToContents(T child, Consumer<LayoutSettings> settings) {
        return contents.addChild(child, settings);
    }

    public <T extends LayoutElement> T addToFooter(T child) {
        return footer.addChild(child);
    }

    public <T extends LayoutElement> T addToFooter(T child, Consumer<LayoutSettings> settings) {
        return footer.addChild(child, settings);
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public int getContentHeight() {
        return screen.height - headerHeight - footerHeight;
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> visitor) {
        visitor.accept(header);
        visitor.accept(contents);
        visitor.accept(footer);
    }

    @Override
    public void arrangeElements() {
        header.arrangeElements();
        contents.arrangeElements();
        footer.arrangeElements();
        header.setPosition((screen.width - header.getWidth()) / 2, (headerHeight - header.getHeight()) / 2);
        contents.setPosition((screen.width - contents.getWidth()) / 2, headerHeight);
        footer.setPosition((screen.width - footer.getWidth()) / 2, screen.height - footerHeight + (footerHeight - footer.getHeight()) / 2);
    }

    @Override
    public void setX(int x) {
    }

    @Override
    public void setY(int y) {
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public int getWidth() {
        return screen.width;
    }

    @Override
    public int getHeight() {
        return screen.height;
    }
}
