/*
 * Hides or highlights dungeon clutter. init registers an entity-load listener that gives
 * skeleton-skull armor stands a glow colour in a dungeon, with a condition that holds only while
 * the setting stays on and the stand is not removed. shouldHide is asked per entity. It matches
 * dropped items by their formatting-stripped hover name and armor stands by their stripped name,
 * each against its own toggle.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;

/**
 * Hides dungeon clutter as configured: dropped Superboom TNT, Revive Stones, Premium Flesh and Journal
 * Entries, Blessing stands, healer orbs and fairies, and the skulls Skeleton Masters throw (which can
 * instead be highlighted).
 */
public final class DungeonHideItems {
    private static final int SKULL_COLOUR = 0xFF0000;

    private DungeonHideItems() {
    }

    private static ShDungeonChatConfig.Dungeon config() {
        return ShDungeonChat.config().dungeon;
    }

    public static void init() {
        ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Only stands that load while already in a dungeon with highlighting on get the glow;
            // stands loaded before that are not revisited.
            if (entity instanceof ArmorStand stand && ShDungeonApi.inDungeon() && config().highlightSkeletonSkull && isSkeletonSkull(stand)) {
                ShEntityGlow.setEntityColor(stand, SKULL_COLOUR, () -> config().highlightSkeletonSkull && !stand.isRemoved());
            }
        });
    }

    private static boolean isSkeletonSkull(ArmorStand stand) {
        // A skull stand has no custom name and holds a skeleton skull in its head slot; named
        // stands never count as skulls.
        return !stand.hasCustomName() && stand.getItemBySlot(EquipmentSlot.HEAD).is(Items.SKELETON_SKULL);
    }

    /** Whether {@code entity} is clutter the settings hide. */
    public static boolean shouldHide(Entity entity) {
        if (!ShDungeonApi.inDungeon()) return false;
        ShDungeonChatConfig.ObjectHider hider = config().objectHider;
        if (entity instanceof ItemEntity item) {
            String name = ChatFormatting.stripFormatting(item.getItem().getHoverName().getString());
            // A null name keeps the item visible.
            if (name == null) return false;
            // && binds tighter than ||, so each name test counts only when its own toggle is on.
            return hider.hideSuperboomTNT && (name.contains("Superboom TNT") || name.contains("Boom TNT"))
                    || hider.hideReviveStone && name.contains("Revive Stone")
                    || hider.hidePremiumFlesh && name.contains("Premium Flesh")
                    || hider.hideJournalEntry && name.contains("Journal Entry");
        }
        if (entity instanceof ArmorStand stand) {
            // The skull check comes before the custom-name guard because skull stands have no
            // custom name.
            if (config().hideSkeletonSkull && isSkeletonSkull(stand)) return true;
            String name = ChatFormatting.stripFormatting(stand.getName().getString());
            // Apart from skulls, stands without a custom name are never hidden.
            if (name == null || !stand.hasCustomName()) return false;
            return hider.hideBlessing && name.startsWith("Blessing of ")
                    || hider.hideHealerOrbs && (name.contains("ABILITY ORB") || name.contains("DAMAGE ORB") || name.contains("HEALTH ORB"))
                    || hider.hideHealerFairy && name.contains("Healer Fairy");
        }
        return false;
    }
}
