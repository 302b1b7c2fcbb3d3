// Stand-in for the game's living entity render state (game not available here): body angles, walk animation, pose and head item of a frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SkullBlock;
import org.jspecify.annotations.Nullable;

public class LivingEntityRenderState extends EntityRenderState {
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
}
