/*
 * Replaces the vanilla name tag of a dungeon teammate with custom lines: a critical-health icon
 * with LOW or CRITICAL text, and a health line under a class-letter name line. Each render call
 * pulls a username out of the tag text and matches it to a tracked teammate whose entity id
 * resolves to a player in the loaded world. The matrix stack is scaled with distance so tags stay
 * readable. The boolean result tells the caller whether anything was submitted in place of the
 * original tag. A wrapper catches exceptions, logs only the first one, and reports false.
 */
package dev.altevo.skyme.features.dungeonmap.teammates;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonMapConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonPlayer;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TeammateNameTags {
    private static final Minecraft MC = Minecraft.getInstance();

    private static final int CRITICAL_ICON_SIZE = 25;

    private static final Identifier CRITICAL = SkyMe.id("textures/gui/dungeonmap/critical.png");

    private static final int RED = 0xFF5555;
    private static final int YELLOW = 0xFFFF55;

    private static final Component HEART_COMPONENT = Component.literal("❤").withColor(RED);
    private static final Component LOW_COMPONENT = Component.literal("LOW").withColor(YELLOW);
    private static final Component CRITICAL_COMPONENT = Component.literal("CRITICAL").withColor(RED);

    /**
     * Matches lines like "[250] [MVP+] Builder ♲ (Mage XL)": level, optional bracketed rank,
     * username, and an optional class part after any single separator character.
     */
    private static final Pattern USERNAME_TAB_PATTERN = Pattern.compile(
            "^\\[(?<sblevel>\\d+)] (?:\\[\\w+] )?(?<username>\\w+)(?:\\s*.\\s*\\((?<class>\\w+) (?<classLevel>\\w+)\\))?"
    );

    private TeammateNameTags() {}

    /**
     * One-shot flag so a repeating failure logs once rather than every frame.
     */
    private static boolean loggedError = false;
    /**
     * Counts calls that replaced a tag; only the testing accessor reads it.
     */
    private static int replacedTags = 0;

    /** Safe wrapper: component replacement must never crash rendering. */
    public static boolean onRenderNameTagSafely(AvatarRenderState livingEntityRenderState, PoseStack matrixStack, SubmitNodeCollector orderedRenderCommandQueue, CameraRenderState cameraRenderState) {
        try {
            return onRenderNameTag(livingEntityRenderState, matrixStack, orderedRenderCommandQueue, cameraRenderState);
        } catch (Exception e) {
            if (!loggedError) {
                loggedError = true;
                SkyMe.LOGGER.error("[SkyMe] Dungeon teammate name tag failed (further errors are not logged)", e);
            }
            // Returning false after a failure lets the caller fall back to the normal tag.
            return false;
        }
    }

    /** Returns true when this frame's tags were replaced. */
    public static boolean onRenderNameTag(AvatarRenderState playerEntityRenderState,
                                          PoseStack matrixStack,
                                          SubmitNodeCollector orderedRenderCommandQueue,
                                          CameraRenderState cameraRenderState) {
        Vec3 nameLabelPos = playerEntityRenderState.nameTagAttachment;
        Component original = playerEntityRenderState.nameTag;
        // Without the tag text, its anchor or a local player there is nothing to match or replace.
        if (original == null || nameLabelPos == null || MC.player == null) return false;

        // Don't replace our own name.
        if (usernameFromLine(original.getString()).equals(MC.player.getGameProfile().name())) return false;

        DungeonMapConfig config = SkyMeConfigManager.get().dungeonMap;

        boolean overrideHud = config.teammateNameOverlay.enabled;
        boolean critChampions = config.map.showCriticalTeammates;

        ClientLevel world = MC.level;
        // At least one of the two features must be on, and the player must be in a dungeon with
        // SkyBlock features active.
        if (world == null || !SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive() || !SkyblockState.isInDungeon()
                || !(critChampions || overrideHud))
            return false;

        Entity cameraEntity = MC.getCameraEntity();
        Player playerEntity = null;
        SbaDungeonPlayer actualPlayer = null;

        // The first teammate whose name matches and whose entity id maps to a Player in the
        // current world is used; ids that resolve to no player are skipped.
        for (SbaDungeonPlayer dungeonPlayer : SbaDungeonManager.getTeammates().values()) {
            if (usernameFromLine(original.getString()).equals(dungeonPlayer.getName()) && dungeonPlayer.getEntityId() != null) {
                if (world.getEntity(dungeonPlayer.getEntityId()) instanceof Player be) {
                    playerEntity = be;
                    actualPlayer = dungeonPlayer;
                    break;
                }
            }
        }

        // Nothing is replaced when the camera is the teammate's own entity or no teammate matched.
        if (cameraEntity == null || cameraEntity == playerEntity || actualPlayer == null) return false;

        boolean hasReplaced = false;
        // Scale factor is distance / 5 with a floor of 1: at 20 blocks the tags are drawn 4 times
        // larger, and within 5 blocks they are drawn at normal size.
        float l = Math.max(1F, (float) cameraEntity.position().distanceTo(playerEntity.position()) / 5F);
        matrixStack.pushPose();
        matrixStack.scale(l, l, l);
        // This runs after the scale, so 1.8 / l equals 1.8 unscaled units; -nameLabelPos.y cancels
        // the label height that is added back when the anchor is applied.
        matrixStack.translate(0, -nameLabelPos.y + 1.8F / l, 0);
        // Ghost teammates get no status icon.
        if (critChampions && !actualPlayer.isGhost() && (actualPlayer.isCritical() || actualPlayer.isLow())) {
            matrixStack.pushPose();
            // Lifts the icon above the name and health lines.
            matrixStack.translate(0F, 1.23625F, 0F);
            matrixStack.translate(nameLabelPos.x, nameLabelPos.y + 0.5, nameLabelPos.z);
            // Rotating by the camera orientation makes the icon face the viewer. The negative y
            // scale flips it so y grows downward as in GUI space. The 25-unit icon ends up 0.625
            // units tall.
            matrixStack.mulPose(cameraRenderState.orientation);
            matrixStack.scale(0.025F, -0.025F, 0.025F);
            // Draw the critical icon as a camera-facing textured quad.
            orderedRenderCommandQueue.submitCustomGeometry(matrixStack, RenderTypes.blockScreenEffect(CRITICAL), (pose, buffer) -> blitAbsolute(
                    pose, buffer, -CRITICAL_ICON_SIZE / 2F, 0, 0, 0,
                    CRITICAL_ICON_SIZE, CRITICAL_ICON_SIZE, CRITICAL_ICON_SIZE, CRITICAL_ICON_SIZE,
                    0xFFFFFFFF
            ));
            matrixStack.popPose();

            // LOW wins when both flags are set.
            Component status = actualPlayer.isLow() ? LOW_COMPONENT : actualPlayer.isCritical() ? CRITICAL_COMPONENT : null;
            if (status != null) {
                matrixStack.pushPose();
                matrixStack.translate(0f, 0.5175f, 0f);
                // 15728880 is the packed full-brightness light value, so the text is not darkened
                // by world lighting.
                orderedRenderCommandQueue.submitNameTag(matrixStack, nameLabelPos, 0, status, true, 15728880, cameraRenderState);
                matrixStack.popPose();
            }

            hasReplaced = true;
        }

        // The name line needs a known dungeon class for its colour and letter.
        if (!actualPlayer.isGhost() && actualPlayer.getDungeonClass() != null && overrideHud) {
            MutableComponent name = Component.literal(actualPlayer.getName());
            name.withColor(actualPlayer.getDungeonClass().getColor());
            MutableComponent component = Component.literal("[" + actualPlayer.getDungeonClass().getFirstLetter() + "] ").withColor(0xFFFF55).append(name);

            matrixStack.pushPose();
            Component healthComponent = Component.literal(actualPlayer.getHealth() + " ").append(HEART_COMPONENT);
            // The health line is drawn at the base position and the name line is raised 0.25875
            // above it.
            orderedRenderCommandQueue.submitNameTag(matrixStack, nameLabelPos, 0, healthComponent, true, 15728880, cameraRenderState);
            matrixStack.translate(0F, 0.25875F, 0F);
            orderedRenderCommandQueue.submitNameTag(matrixStack, nameLabelPos, 0, component, true, 15728880, cameraRenderState);
            matrixStack.popPose();
            hasReplaced = true;
        }

        matrixStack.popPose();
        // Incremented once per call that replaced anything, not once per submitted line.
        if (hasReplaced) replacedTags++;
        return hasReplaced;
    }

    public static int replacedForTesting() {
        return replacedTags;
    }

    public static String usernameFromLine(String line) {
        // Strip colour codes and pull the username out of a tab-style line
        Matcher matcher = USERNAME_TAB_PATTERN.matcher(LegacyText.stripColor(line));
        // A line that does not fit the pattern is returned unchanged, so plain names still compare
        // directly.
        if (matcher.find()) return matcher.group("username");
        return line;
    }

    /**
     * Emits a textured quad at the given position, with UVs taken from the offsets and size
     * over the texture dimensions.
     */
    private static void blitAbsolute(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float uOffset, float vOffset, float width, float height, float scaleWidth, float scaleHeight, int color) {
        // Example: offsets 0 with width and scale both 25 give u and v from 0 to 1. Vertices run
        // top-left, bottom-left, bottom-right, top-right.
        float x2 = x + width;
        float y2 = y + height;
        float u0 = (uOffset + 0.0F) / scaleWidth;
        float u1 = (uOffset + width) / scaleWidth;
        float v0 = (vOffset + 0.0F) / scaleHeight;
        float v1 = (vOffset + height) / scaleHeight;
        consumer.addVertex(pose, x, y, 0F).setUv(u0, v0).setColor(color);
        consumer.addVertex(pose, x, y2, 0F).setUv(u0, v1).setColor(color);
        consumer.addVertex(pose, x2, y2, 0F).setUv(u1, v1).setColor(color);
        consumer.addVertex(pose, x2, y, 0F).setUv(u1, v0).setColor(color);
    }
}
