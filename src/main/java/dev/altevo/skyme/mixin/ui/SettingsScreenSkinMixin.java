package dev.altevo.skyme.mixin.ui;

import dev.isxander.yacl3.gui.YACLScreen;
import dev.altevo.skyme.ui.SkyMeSettingsSkin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skins the yacl screen for SkyMe settings: keeps the search across re-inits
 * and replaces the background.
 */
@Mixin(value = YACLScreen.class, remap = false)
public abstract class SettingsScreenSkinMixin extends Screen {
    @Shadow
    private YACLScreen.CategoryTab preferredTab;

    /**
     * An empty string means no search is kept; the field is never null.
     */
    @Unique
    private String skyme$keptSearch = "";

    protected SettingsScreenSkinMixin(Component title) {
        super(title);
    }

    /**
     * Captures the search text before the screen is re-initialised, so it can
     * be restored afterwards.
     */
    @Inject(method = "init", at = @At("HEAD"))
    private void skyme$keepSearch(CallbackInfo ci) {
        YACLScreen screen = (YACLScreen) (Object) this;
        // tabNavigationBar is null before the first init, so no search is read then. Only SkyMe
        // settings screens keep one.
        skyme$keptSearch = SkyMeSettingsSkin.isSkyMeSettings(screen) && screen.tabNavigationBar != null
                ? SkyMeSettingsSkin.searchOf(screen) : "";
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void skyme$restoreSearch(CallbackInfo ci) {
        YACLScreen screen = (YACLScreen) (Object) this;
        if (!skyme$keptSearch.isEmpty()) {
            // A search was kept: drop the preferred tab and put the search back.
            preferredTab = null;
            SkyMeSettingsSkin.restoreSearch(screen, skyme$keptSearch);
            // Cleared once restored, so the next init starts from no kept search.
            skyme$keptSearch = "";
        }
        if (SkyMeSettingsSkin.isSkyMeSettings(screen)) {
            // Show the current tab's controls, then set up the search hints.
            SkyMeSettingsSkin.showCurrentTab(screen);
            SkyMeSettingsSkin.searchHints(screen);
        }
    }

    /**
     * Draws the SkyMe background instead of the screen's own background.
     */
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void skyme$background(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Screens the skin does not cover keep their normal background.
        if (!SkyMeSettingsSkin.skinned(this)) {
            return;
        }
        SkyMeSettingsSkin.background(graphics, width, height);
        // The deferred subtitles still have to be drawn, since the regular
        // background pass is skipped.
        minecraft.gui.hud.extractDeferredSubtitles();
        ci.cancel();
    }
}
