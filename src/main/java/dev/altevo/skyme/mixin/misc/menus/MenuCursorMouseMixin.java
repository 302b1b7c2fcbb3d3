/*
 * Two hooks bracket MouseHandler.releaseMouse. The head saves the cursor position, and the return
 * puts it back unless MenuCursor allows centring. The order matters because vanilla's body
 * overwrites the position in between.
 */
package dev.altevo.skyme.mixin.misc.menus;

import dev.altevo.skyme.features.misc.menus.MenuCursor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the cursor where it was when a menu opens right after another closed: vanilla centres it
 * on release; when {@link MenuCursor#mayCenterCursor} says no, the previous position is put back.
 */
@Mixin(MouseHandler.class)
public abstract class MenuCursorMouseMixin {
    @Shadow
    private double xpos;
    @Shadow
    private double ypos;

    /**
     * These only hold a value that matters between the two hooks of one release call: the position
     * from the start of that call.
     */
    @Unique
    private double skyme$keptX;
    @Unique
    private double skyme$keptY;

    @Inject(method = "releaseMouse", at = @At("HEAD"))
    private void skyme$menus$rememberCursor(CallbackInfo ci) {
        skyme$keptX = xpos;
        skyme$keptY = ypos;
    }

    @Inject(method = "releaseMouse", at = @At("RETURN"))
    private void skyme$menus$restoreCursor(CallbackInfo ci) {
        // When centring is allowed, vanilla's centred position stays and nothing else happens.
        if (MenuCursor.mayCenterCursor()) return;
        xpos = skyme$keptX;
        ypos = skyme$keptY;
        // Setting the fields alone would leave the system cursor at the centre. GLFW moves it to
        // match them.
        GLFW.glfwSetCursorPos(Minecraft.getInstance().getWindow().handle(), xpos, ypos);
    }
}
