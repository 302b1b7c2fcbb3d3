/*
 * Adds a nullable name slot to every Entity and exposes it through the CompactDamageName getter
 * and setter. Other code stores a replacement name there, and the entity renderer mixin reads it
 * back.
 */
package dev.altevo.skyme.mixin.helpers;

import dev.altevo.skyme.features.helpers.effects.CompactDamageName;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Entity.class)
public abstract class HelpersEffectsEntityMixin implements CompactDamageName {
    @Unique
    private @Nullable Component displayName;

    @Override
    public @Nullable Component skyme$getDisplayName() {
        return this.displayName;
    }

    @Override
    public void skyme$setDisplayName(Component component) {
        this.displayName = component;
    }
}
