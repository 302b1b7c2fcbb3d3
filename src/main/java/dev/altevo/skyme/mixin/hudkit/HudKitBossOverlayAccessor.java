package dev.altevo.skyme.mixin.hudkit;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The boss bars the vanilla overlay currently shows, by id. */
@Mixin(BossHealthOverlay.class)
public interface HudKitBossOverlayAccessor {
    @Accessor("events")
    Map<UUID, LerpingBossEvent> skyme$events();
}
