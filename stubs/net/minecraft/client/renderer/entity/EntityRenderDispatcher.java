// Stand-in for the game's entity render dispatcher (game not available here): gives each entity a renderer that fills a render state; draws nothing; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher implements dev.altevo.skyme.mixin.customization.CustomizationEntityRenderDispatcherAccessor, dev.altevo.skyme.mixin.helpers.HelpersEffectsEntityRenderDispatcherAccessor {
    private final BlockModelResolver blockModelResolver = new BlockModelResolver();
    private final EquipmentAssetManager equipmentAssets = new EquipmentAssetManager();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Each call builds a new renderer here, one for players and one for everything else, while
        // the game looks up the renderer registered for the entity's type.
        if (entity instanceof Player) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) new EntityRenderer<Player, AvatarRenderState>() {
            @Override
            public AvatarRenderState createRenderState() {
                return new AvatarRenderState();
            }
        };
        return new EntityRenderer<Entity, EntityRenderState>() {
            @Override
            public EntityRenderState createRenderState() {
                return new EntityRenderState();
            }
        };
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        return getRenderer(entity).shouldRender(entity, frustum, camX, camY, camZ);
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public EquipmentAssetManager skyme$getEquipmentAssets() {
        return equipmentAssets;
    }

    @Override
    public BlockModelResolver getBlockModelResolver() {
        return blockModelResolver;
    }
}
