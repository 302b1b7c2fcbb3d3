/*
 * Base for island widgets whose content comes from one named section of the tab list that
 * TabWidgets parses. Each content update looks the section up by hypixelWidgetName and passes it
 * to the subclass; when it is absent, the widget either shows a three-line hint or sets hide,
 * which shouldRenderHere then reads. Subclasses supply the section rendering and a preview used
 * when no live section exists.
 */
package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.config.IslandHudConfig;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

public abstract class TabIslandWidget extends IslandWidget {
    private final String hypixelWidgetName;

    private boolean hide;

    /**
     * hypixelWidgetName must equal the section title exactly as TabWidgets keys it: the text
     * before the title line's first colon.
     */
    protected TabIslandWidget(String hypixelWidgetName, String id, Component displayName, Component shortDescription, @Nullable Integer iconColor, Supplier<IslandHudConfig.Widget> config) {
        super(id, displayName, shortDescription, iconColor, config);
        this.hypixelWidgetName = hypixelWidgetName;
    }

    @Override
    protected boolean updateBeforeRendering() {
        return false;
    }

    @Override
    protected boolean shouldRenderHere() {
        // Nothing renders until TabWidgets reports the player list as loaded, and not while the
        // last update found the section missing with hideIfMissing set.
        return TabWidgets.isPlayerListLoaded() && !hide;
    }

    @Override
    protected final void updateContent(List<WidgetElements.Element> content) {
        final TabWidgets.Widget widget = TabWidgets.get(hypixelWidgetName);
        if (widget != null) {
            hide = false;
            updateContent(content, widget);
        } else {
            // hide turns on only when the config asks for it, and clears as soon as the section
            // reappears.
            hide = config().hideIfMissing;
            if (!hide) missingMessage().forEach(line -> content.add(new WidgetElements.PlainText(line)));
        }
    }

    @Override
    protected final void previewContent(List<WidgetElements.Element> content) {
        // The preview uses the live section when one exists, otherwise the subclass sample.
        final TabWidgets.Widget widget = TabWidgets.get(hypixelWidgetName);
        if (widget != null) updateContent(content, widget);
        else previewContentTab(content);
    }

    protected abstract void updateContent(List<WidgetElements.Element> content, TabWidgets.Widget widget);

    protected abstract void previewContentTab(List<WidgetElements.Element> content);

    private List<Component> missingMessage() {
        // The player-list key's current binding is copied and coloured yellow for the hint's last
        // line.
        final MutableComponent key = CLIENT.options.keyPlayerList.getTranslatedKeyMessage()
            .copy().withStyle(ChatFormatting.YELLOW);
        return List.of(
            Component.translatable("skyme.islandHud.missingTabWidget.1", Component.literal(hypixelWidgetName).withStyle(ChatFormatting.YELLOW)),
            Component.translatable("skyme.islandHud.missingTabWidget.2"),
            Component.translatable("skyme.islandHud.missingTabWidget.3", key)
        );
    }
}
