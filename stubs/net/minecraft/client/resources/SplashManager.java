// Stand-in for the game's splash texts (game not available here): picks the title screen splash from its list.
package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class SplashManager {
    private static final Random RANDOM = new Random();
    /**
     * Nothing fills this list here, so getSplash always gives null, while the game loads its
     * splash texts from resources.
     */
    private final List<Component> splashes = new ArrayList<>();

    public @Nullable SplashRenderer getSplash() {
        return splashes.isEmpty() ? null : new SplashRenderer(splashes.get(RANDOM.nextInt(splashes.size())));
    }
}
