/*
 * Makes the chest screen draw its background at the screen's stored leftPos and topPos instead of
 * the offsets it computes locally. As a result, changing leftPos, for instance through the
 * position accessor, also moves the drawn background.
 */
package dev.altevo.skyme.mixin.containers;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ContainerScreen.class)
public abstract class MuseumContainerScreenMixin extends AbstractContainerScreen<ChestMenu> {


    protected MuseumContainerScreenMixin(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /**
     * The value vanilla stores into the local xo is discarded and replaced with the field, and yo
     * below is handled the same way with topPos.
     */
    @ModifyVariable(method = "extractBackground", at = @At("STORE"), name = "xo")
    private int skyme$museum$x(int x) {
        return this.leftPos;
    }

    @ModifyVariable(method = "extractBackground", at = @At("STORE"), name = "yo")
    private int skyme$museum$y(int y) {
        return this.topPos;
    }
}
