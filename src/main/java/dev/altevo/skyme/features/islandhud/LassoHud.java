/*
 * Tracks which mob the player has lassoed and the reel-state tag floating over it, and shows both
 * while the link lasts. onEntityAttach sets or clears the shared lassoedId from entity link
 * packets. onEntityUpdate scans armor-stand updates for the tag above that mob and stores its name
 * in state. updateContent reads both on each refresh. Every attach clears state, so a new lasso
 * never shows the previous mob's reel text.
 */
package dev.altevo.skyme.features.islandhud;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Lasso (Galatea hunting): the mob the player's lasso is tied to (entity link packets from the
 * player) and the name tag over it (its reel state, e.g. "REEL!"), shown while lassoing.
 */
public final class LassoHud extends IslandWidget {
    /**
     * Entity id of the lassoed mob; -1 means no lasso is active.
     */
    private static int lassoedId = -1;
    private static @Nullable Component state = null;

    LassoHud() {
        super("lasso_hud", Component.translatable("skyme.islandHud.lasso"), Component.translatable("skyme.islandHud.lasso"),
                0xFF_FF_AA_00, () -> IslandHuds.config().lassoHud);
    }

    public static void onEntityAttach(ClientboundSetEntityLinkPacket packet) {
        var player = CLIENT.player;
        if (player == null) return;
        // A link whose destination is the player makes its source the lassoed mob.
        if (packet.getDestId() == player.getId()) {
            lassoedId = packet.getSourceId();
            state = null;
        } else if (packet.getSourceId() == lassoedId && packet.getDestId() == 0) {
            lassoedId = -1;
            state = null;
        }
    }

    public static void onEntityUpdate(ArmorStand stand) {
        if (lassoedId < 0 || CLIENT.level == null || !stand.hasCustomName()) return;
        Entity lassoed = CLIENT.level.getEntity(lassoedId);
        // The mob is no longer in the client's world, so the lasso is dropped.
        if (lassoed == null) {
            lassoedId = -1;
            return;
        }
        // The lasso's tag floats over the mob, in its column; a nearby tree's progress or the mob's health (❤) tag is not it.
        Vec3 offset = stand.position().subtract(lassoed.position());
        // 0.25 is a squared horizontal distance, so the tag must be within 0.5 blocks of the mob's
        // position horizontally and not below it.
        if (offset.horizontalDistanceSqr() < 0.25 && offset.y >= 0 && !stand.getName().getString().contains("❤")) state = stand.getCustomName();
    }

    @Override
    protected void updateContent(List<WidgetElements.Element> content) {
        // Nothing is added when no mob is tracked or it is not loaded, so the widget stays empty.
        if (lassoedId < 0 || CLIENT.level == null) return;
        Entity lassoed = CLIENT.level.getEntity(lassoedId);
        if (lassoed == null) return;
        content.add(new WidgetElements.PlainText(Component.literal("Lassoed: ").append(lassoed.getName().copy().withStyle(ChatFormatting.GOLD))));
        if (state != null) content.add(new WidgetElements.PlainText(state));
    }

    @Override
    protected void previewContent(List<WidgetElements.Element> content) {
        content.add(new WidgetElements.PlainText(Component.literal("Lassoed: ").append(Component.literal("Mochibear").withStyle(ChatFormatting.GOLD))));
        content.add(new WidgetElements.PlainText(Component.literal("REEL!").withStyle(ChatFormatting.GREEN)));
    }
}
