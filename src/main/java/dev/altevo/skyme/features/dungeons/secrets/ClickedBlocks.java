/*
 * Records each secret block the player uses, as reported through SecretActions, as a position with
 * an ARGB colour and a label, and draws them every render pass while in a dungeon. Both maps are
 * keyed by position, filled together in onBlockClick and cleared on every world change. A
 * locked-chest chat message recolours the last chest clicked.
 */
package dev.altevo.skyme.features.dungeons.secrets;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Marks the secret blocks already used this run (chests, trapped chests, levers, wither essence) with
 * a box in the type's colour, and the type's name when so configured, so nobody checks them twice.
 * A chest that reports itself locked is marked in the locked colour.
 */
public final class ClickedBlocks implements SecretActions.Listener {
    /**
     * Insertion-ordered, so boxes are drawn in click order; a second click on the same block
     * replaces its colour and label.
     */
    private static final Map<BlockPos, Integer> CLICKED = new LinkedHashMap<>();
    private static final Map<BlockPos, String> LABELS = new LinkedHashMap<>();
    /**
     * Starts at BlockPos.ZERO; the locked handler acts only if this position is also in CLICKED,
     * so nothing is recoloured before a chest has been clicked.
     */
    private static BlockPos lastChest = BlockPos.ZERO;

    private ClickedBlocks() {
    }

    private static DungeonsExtraConfig.ClickedBlocks config() {
        return DungeonsUtil.config().clickedBlocks;
    }

    public static void init() {
        SecretActions.register(new ClickedBlocks());
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            CLICKED.clear();
            LABELS.clear();
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay && message.getString().strip().equals("That chest is locked!") && CLICKED.containsKey(lastChest)) {
                CLICKED.put(lastChest, config().lockedChestColor);
                LABELS.put(lastChest, "Locked");
            }
        });
        WorldRender.register(ClickedBlocks::render);
    }

    @Override
    public void onBlockClick(BlockPos pos, SecretActions.BlockType type) {
        // Clicks while disabled are not recorded, so turning the option on later shows only blocks
        // used after that.
        if (!config().enabled) return;
        // Colours are ARGB: the random choice takes a random 24-bit RGB with a fixed alpha byte of
        // 0x80, drawn at 128 / 255 ≈ 0.5 opacity.
        int colour = config().randomColor ? 0x80000000 | ThreadLocalRandom.current().nextInt(0x1000000) : switch (type) {
            case CHEST -> config().chestColor;
            case TRAPPED_CHEST -> config().trappedChestColor;
            case LEVER -> config().leverColor;
            case WITHER_ESSENCE -> config().witherEssenceColor;
        };
        // Only chests update lastChest, so a lever or essence click in between still leaves the
        // locked message pointing at the last chest.
        if (type == SecretActions.BlockType.CHEST || type == SecretActions.BlockType.TRAPPED_CHEST) lastChest = pos;
        CLICKED.put(pos, colour);
        LABELS.put(pos, switch (type) {
            case CHEST -> "Chest";
            case TRAPPED_CHEST -> "Trapped Chest";
            case LEVER -> "Lever";
            case WITHER_ESSENCE -> "Wither Essence";
        });
    }

    private static void render(WorldRender render) {
        if (!config().enabled || !DungeonsUtil.isInDungeons()) return;
        CLICKED.forEach((pos, colour) -> {
            // The stored colour's alpha byte sets the box opacity; the label floats 0.8 above the
            // block centre.
            render.submitFilledBox(pos, WorldRender.rgb(colour), ((colour >>> 24) & 0xFF) / 255f, false);
            if (config().showText) render.submitText(Component.literal(LABELS.getOrDefault(pos, "")), Vec3.atCenterOf(pos).add(0, 0.8, 0), false);
        });
    }
}
