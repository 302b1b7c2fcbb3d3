package dev.altevo.skyme.mixin.customization;

import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.features.customization.LarpFlares;

import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SkullBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies {@link ArmorCustomization}'s head and armor customizations to a humanoid's render state
 * at the end of {@code extractHumanoidRenderState}.
 */
@Mixin(HumanoidMobRenderer.class)
public class CustomizationHumanoidMobRendererMixin {

    /**
     * Runs at TAIL, so vanilla has already filled the render state and these writes override it.
     */
    @Inject(method = "extractHumanoidRenderState", at = @At("TAIL"))
    private static void skyme$helmetSkin(
            LivingEntity livingEntity,
            HumanoidRenderState renderState,
            float partialTick,
            ItemModelResolver itemModelResolver,
            CallbackInfo callbackInfo
    ) {
        ResolvableProfile larpHead = LarpFlares.head(livingEntity);
        if (larpHead != null && renderState.wornHeadType == SkullBlock.Types.PLAYER) {
            // Only swaps the profile of a player head that is already being rendered.
            renderState.wornHeadProfile = larpHead;
            // This return also skips the chest, legs and feet replacement below.
            return;
        }

        // The three branches are exclusive, in priority order: skin, then worn item, then
        // customized armor.
        ItemStack worn = livingEntity.getItemBySlot(EquipmentSlot.HEAD);
        ResolvableProfile profile = ArmorCustomization.helmetSkin(worn);
        if (profile != null) {
            // Render the helmet as a player head with the customized skin.
            renderState.wornHeadType = SkullBlock.Types.PLAYER;
            renderState.wornHeadProfile = profile;
            // Cleared so the item model is not drawn together with the skull.
            renderState.headItem.clear();
            renderState.headEquipment = net.minecraft.world.item.ItemStack.EMPTY;
        } else if (ArmorCustomization.wornOnHead(worn)) {
            // Render the worn item itself on the head instead of as a skull or armor.
            renderState.wornHeadType = null;
            renderState.wornHeadProfile = null;
            renderState.headEquipment = net.minecraft.world.item.ItemStack.EMPTY;
            // The head item model is rebuilt from the worn stack in the HEAD display context.
            itemModelResolver.updateForLiving(renderState.headItem, worn, ItemDisplayContext.HEAD, livingEntity);
        } else {
            // Render a customized armor piece, if any, as head equipment.
            ItemStack fromHead = ArmorCustomization.wornArmor(worn, EquipmentSlot.HEAD);
            // With no customized piece, the vanilla head state is left as is.
            if (fromHead != null) {
                renderState.wornHeadType = null;
                renderState.wornHeadProfile = null;
                renderState.headItem.clear();
                renderState.headEquipment = fromHead;
            }
        }

        // The remaining armor slots keep their vanilla equipment unless a customized piece replaces it.
        renderState.chestEquipment = skyme$worn(livingEntity, EquipmentSlot.CHEST, renderState.chestEquipment);
        renderState.legsEquipment = skyme$worn(livingEntity, EquipmentSlot.LEGS, renderState.legsEquipment);
        renderState.feetEquipment = skyme$worn(livingEntity, EquipmentSlot.FEET, renderState.feetEquipment);
    }

    /**
     * Returns fallback, the vanilla value, when no customized piece applies.
     */
    private static ItemStack skyme$worn(LivingEntity livingEntity, EquipmentSlot slot, ItemStack fallback) {
        ItemStack from = ArmorCustomization.wornArmor(livingEntity.getItemBySlot(slot), slot);
        return from != null ? from : fallback;
    }
}
