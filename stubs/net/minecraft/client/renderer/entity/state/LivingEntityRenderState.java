// Stand-in for the game's living entity render state (game not available here): body angles, walk animation, pose and head item of a frame; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SkullBlock;
import org.jspecify.annotations.Nullable;

public class LivingEntityRenderState extends EntityRenderState implements dev.altevo.skyme.features.slayer.skyhanni.EntityAlphaState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isUpsideDown;
    public boolean isFullyFrozen;
    public boolean hasRedOverlay;
    public float deathTime;
    public Pose pose = Pose.STANDING;
    public final ItemStackRenderState headItem = new ItemStackRenderState();
    public SkullBlock.@Nullable Type wornHeadType;
    public @Nullable ResolvableProfile wornHeadProfile;


    // The mod's duck mixin, which the game's mixin loader would apply: the alpha is -1 until set.
    private int skyme$alpha = -1;

    @Override
    public int skyme$getAlpha() {
        return this.skyme$alpha;
    }

    @Override
    public void skyme$setAlpha(int alpha) {
        this.skyme$alpha = alpha;
    }
}
