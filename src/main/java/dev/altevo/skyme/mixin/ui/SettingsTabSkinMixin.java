/*
 * Takes over drawing of vanilla menu tab buttons whose tab is a yacl TabExt while the SkyMe skin
 * is active. The skin draws the tab body, the label is redrawn as scrolling centred text in the
 * skin's colour, cursor handling runs, and the vanilla draw is cancelled.
 */
package dev.altevo.skyme.mixin.ui;

import dev.isxander.yacl3.gui.tab.TabExt;
import dev.altevo.skyme.ui.SkyMeSettingsSkin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces vanilla's MenuTabButton widget draw for yacl tabs with the SkyMe tab
 * look while the skin is active. Other tab buttons keep the stock drawing.
 */
@Mixin(MenuTabBar.MenuTabButton.class)
public abstract class SettingsTabSkinMixin extends TabButton {
    protected SettingsTabSkinMixin(TabManager tabManager, Tab tab, int width, int height) {
        super(tabManager, tab, width, height);
    }

    @Inject(method = "extractWidgetRenderState", at = @At("HEAD"), cancellable = true)
    private void skyme$tab(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!(tab() instanceof TabExt) || !SkyMeSettingsSkin.active()) {
            return;
        }
        // state merges hover and focus, so a keyboard-focused tab looks the same as a hovered one.
        boolean selected = isSelected();
        boolean state = isHoveredOrFocused();
        SkyMeSettingsSkin.tab(graphics, getX(), getY(), getWidth(), getHeight(), selected, state);
        // A struck-through label counts as an inactive tab and picks the inactive text colour.
        boolean active = !getMessage().getStyle().isStrikethrough();
        int color = SkyMeSettingsSkin.tabTextColor(selected, state, active);
        // The label is rebuilt as plain text from getString, which drops its own styling, and only
        // the colour's RGB bits are kept.
        MutableComponent textComponent = Component.literal(getMessage().getString()).withColor(color & 0x00FFFFFF);
        int innerPadding = 1;
        // The text band starts 3 pixels below the tab top, and the 1-pixel padding keeps scrolling
        // text off the side edges.
        graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE)
                .acceptScrollingWithDefaultCenter(
                        textComponent,
                        getX() + innerPadding,
                        getX() + getWidth() - innerPadding,
                        getY() + 3,
                        getY() + getHeight());
        // Called before cancelling so the button keeps its cursor handling even though the vanilla
        // draw is skipped.
        handleCursor(graphics);
        ci.cancel();
    }
}
