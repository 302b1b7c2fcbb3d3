/*
 * Adds a small gold "H" button to the title screen that connects straight to the fixed server
 * address. On each title-screen init, when the config option is on, it finds the Multiplayer
 * button by its translated label and places a square button just to its right. Clicking it starts
 * a connection with the current screen as the parent. The test lookup finds the button again by
 * the same position rule.
 */
package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.config.SkyMeConfigManager;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Optional title-screen button that joins Hypixel directly. The existing
 * Multiplayer flow is untouched.
 */
public final class QuickJoinHypixel {

    public static final String ADDRESS = "mc.hypixel.net";
    /**
     * Width and height of the square H button, matching the height of a standard 20-pixel vanilla
     * button.
     */
    private static final int SIZE = 20;
    /**
     * Horizontal gap from the Multiplayer button. buttonForTesting depends on this same offset.
     */
    private static final int GAP = 4;

    private QuickJoinHypixel() {
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            // The setting is read on every title-screen init, so a toggle takes effect the next
            // time that screen is rebuilt.
            if (!SkyMeConfigManager.get().visuals.quickJoinHypixel) {
                return;
            }
            AbstractWidget multiplayer = multiplayerButton(screen);
            // No button is added when Multiplayer is missing or inactive, so quick join is never
            // offered where vanilla blocks it.
            if (multiplayer == null || !multiplayer.active) {
                return;
            }
            // For example, a Multiplayer button with right edge 300 at y 100 gives an H button at
            // x 304, y 100, sized 20 by 20.
            Button hypixel = Button.builder(
                            Component.literal("H").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                            b -> join(client, screen))
                    .bounds(multiplayer.getRight() + GAP, multiplayer.getY(), SIZE, SIZE)
                    .tooltip(Tooltip.create(Component.translatable("skyme.quickJoin.tooltip")))
                    .build();
            Screens.getWidgets(screen).add(hypixel);
        });
    }

    /**
     * The vanilla Multiplayer button, found by its translated label.
     */
    private static @Nullable AbstractWidget multiplayerButton(Screen screen) {
        // Comparing translated strings works in any game language. A relabelled Multiplayer button
        // yields null.
        String multiplayer = Component.translatable("menu.multiplayer").getString();
        for (AbstractWidget widget : Screens.getWidgets(screen)) {
            if (widget instanceof AbstractWidget && multiplayer.equals(widget.getMessage().getString())) {
                return widget;
            }
        }
        return null;
    }

    private static void join(Minecraft client, Screen screen) {
        ConnectScreen.startConnecting(screen, client,
                ServerAddress.parseString(ADDRESS),
                new ServerData("Hypixel", ADDRESS, ServerData.Type.OTHER), false, null);
    }

    /** The H button placed next to the Multiplayer button, or null. */
    public static @Nullable Button buttonForTesting(Screen screen) {
        AbstractWidget multiplayer = multiplayerButton(screen);
        if (multiplayer == null) {
            return null;
        }
        // The match is by position alone, so any button at that spot counts.
        for (AbstractWidget widget : Screens.getWidgets(screen)) {
            if (widget instanceof Button button
                    && button.getX() == multiplayer.getRight() + GAP
                    && button.getY() == multiplayer.getY()) {
                return button;
            }
        }
        return null;
    }
}
