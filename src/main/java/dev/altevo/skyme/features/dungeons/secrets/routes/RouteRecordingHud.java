/*
 * Draws a translucent box listing the secret-route recording status, shown only while SecretRoutes
 * reports recording and the config's recording-HUD flag is on. The text comes from
 * SecretRoutes.recordingLines, and width, height and render each ask for it again with the same
 * compact flag, so the box is sized to the lines it draws.
 */
package dev.altevo.skyme.features.dungeons.secrets.routes;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.hud.HudElement;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class RouteRecordingHud extends HudElement {
    public static final String HUD_ID = "dungeon_route_recording";

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final int PADDING = 3;

    RouteRecordingHud() { super(HUD_ID, Component.translatable("skyme.hud.routeRecording")); }

    @Override
    public boolean isEnabled() { return DungeonsUtil.config().secretRoutes.recordingHud; }

    @Override
    public boolean shouldRender() { return SecretRoutes.isRecording(); }

    @Override
    public int width(boolean compact) {
        int w = 0;
        // Width is the pixel width of the longest line plus padding on both sides; with no lines
        // it is just 6.
        for (String line : SecretRoutes.recordingLines(compact)) w = Math.max(w, CLIENT.font.width(line));
        return w + 2 * PADDING;
    }

    @Override
    public int height(boolean compact) {
        // Each line takes 10 pixels, the same step render uses, so the box ends 3 pixels below the
        // last line.
        return SecretRoutes.recordingLines(compact).size() * 10 + 2 * PADDING;
    }

    @Override
    public void render(GuiGraphicsExtractor ctx, boolean compact, float partialTick) {
        List<String> lines = SecretRoutes.recordingLines(compact);
        // The background alpha is 0x90, so it is partly see-through.
        ctx.fill(0, 0, width(compact), height(compact), 0x90000000);
        int textX = PADDING;
        int textY = PADDING;
        for (String line : lines) {
            ctx.text(CLIENT.font, Component.literal(line), textX, textY, 0xFFFFFFFF);
            textY += 10;
        }
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementWidth) { return screenWidth - elementWidth - 4; }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementWidth) { return 4; }
}
