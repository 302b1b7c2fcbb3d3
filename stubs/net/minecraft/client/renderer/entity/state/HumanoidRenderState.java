// Stand-in for the game's humanoid render state (game not available here): crouching, flying and swimming state and the worn equipment of a frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    public float swimAmount;
    public float fallFlyingTimeInTicks;
    public float elytraRotX;
    public float elytraRotY;
    public float elytraRotZ;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
