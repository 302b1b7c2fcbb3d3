// Stand-in for the game's screenshot taker (game not available here): nothing is drawn, so no screenshot is saved; the callback is told so.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        // Always reports failure; the game saves the frame as a PNG.
        callback.accept(Component.translatable("screenshot.failure", "no image is drawn here"));
    }
}
