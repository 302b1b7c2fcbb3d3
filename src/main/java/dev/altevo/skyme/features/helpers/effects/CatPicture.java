/*
 * init registers one instance with HudManager, and from then on the HUD system queries it.
 * isEnabled follows the effects config and shouldRender follows whether SkyBlock features are
 * active. render draws the picture at the element's origin at a fixed size, and the default
 * position helpers place it in the bottom-right corner.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A cat picture ({@code textures/gui/cat.png}) as a HUD element while SkyBlock features are active. */
public final class CatPicture extends HudElement {
    static final Identifier TEXTURE = SkyMe.id("textures/gui/cat.png");
    /**
     * Passed both as the drawn size and as the texture's full size, so the whole texture fills a
     * 32 by 32 square, previews included.
     */
    static final int SIZE = 32;

    private CatPicture() {
        super("helpers_cat_picture", Component.translatable("skyme.helpers.effects.cat"));
    }

    public static void init() {
        HudManager.register(new CatPicture());
    }

    @Override
    public boolean isEnabled() {
        return EffectsFeatures.config().cat;
    }

    @Override
    public boolean shouldRender() {
        return SkyblockState.skyblockFeaturesActive();
    }

    @Override
    public int width(boolean preview) {
        return SIZE;
    }

    @Override
    public int height(boolean preview) {
        return SIZE;
    }

    @Override
    public void render(GuiGraphicsExtractor g, boolean preview, float tickDelta) {
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, 0, 0, 0f, 0f, SIZE, SIZE, SIZE, SIZE);
    }

    @Override
    public int defaultX(int screenW, int screenH, int width) {
        // Leaves a 4-pixel margin from the right and bottom edges. On a 480 by 270 screen the
        // 32-pixel picture starts at x 444 and y 234.
        return screenW - width - 4;
    }

    @Override
    public int defaultY(int screenW, int screenH, int height) {
        return screenH - height - 4;
    }
}
