package dev.altevo.skyme.features.dungeons.secrets;

import com.mojang.authlib.properties.Property;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Central secret-interaction dispatcher; fans events out to {@link Listener}s. */
public final class SecretActions {

    /** Texture hash found in the decoded skin data of a Wither Essence skull.
     */
    static final String WITHER_ESSENCE_TEXTURE =
            "c4db4adfa9bf48ff5d41707ae34ea78bd2371659fcd8cd8934749af4cce9b";

    /**
     * Listeners are called in registration order.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    private SecretActions() {
    }

    public enum BlockType {
        LEVER, CHEST, TRAPPED_CHEST, WITHER_ESSENCE
    }

    /**
     * Secret-interaction hooks; every method defaults to a no-op so listeners override only what they need.
     */
    public interface Listener {

        default void onBlockClick(BlockPos pos, BlockType type) {
        }

        default void onItemPickup(ItemEntity item) {
        }

        default void onBatDeath(AmbientCreature bat) {
        }
    }

    /**
     * Subscribes a listener to secret-interaction events.
     */
    public static void register(Listener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Whether a secret interaction right now counts: inside a dungeon and not in the boss room.
     */
    public static boolean active() {
        return DungeonsUtil.isInDungeons() && !DungeonManager.isInBoss();
    }

    /**
     * Called when the player uses a block.
     */
    static void onUseBlock(Level level, BlockPos pos) {
        if (!active()) return;
        BlockType type = typeOf(level, pos);
        // pos.immutable() keeps a stored position from changing if the caller reuses a mutable
        // BlockPos.
        if (type != null) blockClicked(pos.immutable(), type);
    }

    /**
     * Called when an item entity is picked up.
     */
    static void onItemPickup(ItemEntity item) {
        if (!active()) return;
        for (Listener listener : LISTENERS) {
            // Each listener is wrapped on its own, so a failure in one does not skip the rest.
            DungeonsUtil.safe("secret item pickup", () -> listener.onItemPickup(item));
        }
    }

    /**
     * Called when a bat dies.
     */
    static void onBatDeath(AmbientCreature bat) {
        if (!active()) return;
        for (Listener listener : LISTENERS) {
            DungeonsUtil.safe("secret bat", () -> listener.onBatDeath(bat));
        }
    }

    /**
     * Fans a clicked secret-block to all listeners with dungeons-safe error handling.
     */
    public static void blockClicked(BlockPos pos, BlockType type) {
        // Unlike the other entry points, this does not check active(). Callers reaching it
        // directly fire regardless of dungeon or boss state.
        for (Listener listener : LISTENERS) {
            DungeonsUtil.safe("secret block click", () -> listener.onBlockClick(pos, type));
        }
    }

    /**
     * Classifies a block as a secret type, or null when not a secret.
     */
    static @Nullable BlockType typeOf(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.CHEST)) return BlockType.CHEST;
        if (state.is(Blocks.TRAPPED_CHEST)) return BlockType.TRAPPED_CHEST;
        if (state.is(Blocks.LEVER)) return BlockType.LEVER;
        // Both floor and wall heads count. The block entity is needed because the block state
        // alone carries no owner profile.
        if ((state.is(Blocks.PLAYER_HEAD) || state.is(Blocks.PLAYER_WALL_HEAD))
                && level.getBlockEntity(pos) instanceof SkullBlockEntity skull
                && isWitherEssence(skull.getOwnerProfile())) {
            return BlockType.WITHER_ESSENCE;
        }
        return null;
    }

    /**
     * Whether a skull's owner profile carries the Wither Essence texture entry.
     */
    static boolean isWitherEssence(@Nullable ResolvableProfile owner) {
        if (owner == null) return false;
        // Only "textures" properties are checked, and null entries are skipped.
        return owner.partialProfile().properties().get("textures").stream()
                .filter(Objects::nonNull)
                .map(Property::value)
                .anyMatch(SecretActions::isWitherEssenceTexture);
    }

    /** Decodes a base64 texture value and checks it for the Wither Essence texture. */
    public static boolean isWitherEssenceTexture(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            String decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            // This is a plain substring match on the decoded text, so the hash may appear anywhere
            // in it.
            return decoded.contains(WITHER_ESSENCE_TEXTURE);
        } catch (IllegalArgumentException e) {
            // Malformed texture data counts as no match instead of propagating the exception.
            return false; // not valid base64
        }
    }
}
