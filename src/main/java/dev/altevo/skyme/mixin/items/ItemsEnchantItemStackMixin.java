/*
 * Hides the vanilla enchantment lines in item tooltips while Skyblock features are active and the
 * enchant options ask for it. The hook runs at the start of addToTooltip, which is called once per
 * component type. Only the call for the ENCHANTMENTS component is cancelled, so every other
 * tooltip section is built normally.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
public class ItemsEnchantItemStackMixin {

    @Inject(
        method = "addToTooltip",
        at = @At("HEAD"),
        cancellable = true
    )
    private void skyme$items$hideVanillaEnchants(
        DataComponentType<?> type,
        Item.TooltipContext tooltipContext,
        TooltipDisplay tooltipDisplay,
        Consumer<Component> consumer,
        TooltipFlag isAdvanced,
        CallbackInfo ci
    ) {
        // Any other component type, or Skyblock features being inactive, leaves the tooltip
        // untouched.
        if (!(type == DataComponents.ENCHANTMENTS && SkyblockState.skyblockFeaturesActive())) {
            return;
        }

        ItemsConfig.Enchants config = SkyMeConfigManager.get().items.enchants;
        if (
            config.enabled
                && config.hideVanillaEnchants
        ) {
            // Cancelling this call drops only the enchantment section. Both enabled and
            // hideVanillaEnchants must be true.
            ci.cancel();
        }
    }

}
