// Stand-in for the game's client boss bar (game not available here): a boss event kept by the boss overlay.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay, boolean darkenScreen,
            boolean playBossMusic, boolean createWorldFog) {
        super(id, name, color, overlay);
        setProgress(progress);
    }
}
