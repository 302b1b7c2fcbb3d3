/*
 * Reports that an entity should be hidden when it is an armor stand whose custom name contains
 * "Sven Pup", but only in the hub or park with the wolf slayer option enabled.
 */
package dev.altevo.skyme.features.slayer.sven;

import dev.altevo.skyme.features.slayer.Slayers;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class SvenPupNametag {
    private SvenPupNametag() {
    }

    public static boolean shouldHide(Entity entity) {
        return entity instanceof ArmorStand stand && enabled() && stand.getCustomName() instanceof Component name && name.getString().contains("Sven Pup");
    }

    private static boolean enabled() {
        return (Slayers.isInHub() || Slayers.isInPark()) && Slayers.config().wolfSlayer.hideSvenPupNametag;
    }
}
