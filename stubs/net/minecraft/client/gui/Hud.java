// Stand-in for the game's in-game HUD (game not available here): holds the chat, tab list and boss bars, keeps the overlay message and counts GUI ticks; draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import org.jspecify.annotations.Nullable;

/**
 * Keeps the chat, tab list, boss overlay and the last title and overlay message, but unlike the
 * game's HUD it draws only the crosshair, the title and the overlay message, and its empty extract
 * methods draw nothing.
 */
public class Hud {
    private static final Identifier CROSSHAIR_SPRITE = Identifier.withDefaultNamespace("hud/crosshair");
    private static final Identifier CROSSHAIR_ATTACK_INDICATOR_FULL_SPRITE = Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_full");
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList;
    private final BossHealthOverlay bossOverlay;
    private @Nullable Component overlayMessage;
    private @Nullable Component title;
    private boolean animateOverlayMessageColor;
    private int guiTicks;
    private boolean hidden;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft);
        this.bossOverlay = new BossHealthOverlay(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    /** Stand-in only: the title last shown, so the launcher can print it. */
    public @Nullable Component getTitle() {
        return title;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.animateOverlayMessageColor = animateColor;
    }

    /** Stand-in only: the action-bar text last set, so the launcher can print it. */
    public @Nullable Component getOverlayMessage() {
        return overlayMessage;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getGuiTicks() {
        return guiTicks;
    }

    /**
     * Only counts ticks here, while the game's HUD also runs down the title and overlay message
     * timers, so in this stub both stay set until they are replaced.
     */
    public void tick() {
        guiTicks++;
    }

    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return effect.unwrapKey().map(key -> key.identifier().withPrefix("mob_effect/"))
                .orElse(Identifier.withDefaultNamespace("mob_effect/missing"));
    }

    /** Draws the HUD: the overlay message is the text it shows (the launcher prints the chat itself). */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (hidden) return;
        extractCrosshair(graphics, deltaTracker);
        if (title != null) graphics.centeredText(minecraft.font, title, graphics.guiWidth() / 2, graphics.guiHeight() / 2 - 20, -1);
        if (overlayMessage != null) graphics.text(minecraft.font, overlayMessage, 0, 0, -1, true);
    }

    public void extractDeferredSubtitles() {
    }

    protected void extractTabList(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    protected void extractEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    protected void extractHearts(GuiGraphicsExtractor graphics, net.minecraft.world.entity.player.Player player, int xLeft, int yLineBase,
            int healthRowHeight, int heartOffsetIndex, float maxHealth, int currentHealth, int oldHealth, int absorption, boolean blink) {
    }

    protected void extractScoreboardSidebar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    /** The crosshair in the middle of the screen, with the attack indicator under it when set so. */
    protected void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!minecraft.options.getCameraType().isFirstPerson()) return;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, CROSSHAIR_SPRITE, (graphics.guiWidth() - 15) / 2, (graphics.guiHeight() - 15) / 2, 15, 15);
        if (minecraft.options.attackIndicator().get() == AttackIndicatorStatus.CROSSHAIR) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, CROSSHAIR_ATTACK_INDICATOR_FULL_SPRITE, graphics.guiWidth() / 2 - 8,
                    graphics.guiHeight() / 2 + 9, 16, 16);
        }
    }

    protected void extractDebugOverlay(GuiGraphicsExtractor graphics) {
    }
}
