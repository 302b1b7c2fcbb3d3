package dev.altevo.skyme.features.fishing.skyhanni;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

/**
 * SkyHanni skull data from the repo's {@code Skulls} constant: named skull textures and helpers to
 * read, compare and build textured skull items.
 */
public final class ShSkulls {

    public static final String REPO_CONSTANT = "Skulls";

    private ShSkulls() {
    }

    public static void init() {
        MiscRepo.registerSkyHanniConstant(REPO_CONSTANT);
        MiscRepo.init();
    }

    /** The skull texture value (base64) for {@code key}, or null. */
    public static @Nullable String texture(String key) {
        // Reads the repo constant on every call; nothing is cached here.
        JsonObject skulls = MiscRepo.getConstant(REPO_CONSTANT);
        if (skulls == null) {
            return null;
        }
        JsonElement textureElement = skulls.get(key);
        // An absent key or a non-primitive entry (object, array) gives null rather than throwing.
        return textureElement != null && textureElement.isJsonPrimitive() ? textureElement.getAsString() : null;
    }

    /** The skull texture value of a (player-)head item. */
    public static String skullTexture(ItemStack stack) {
        return ItemsItemUtils.getHeadTexture(stack);
    }

    /** Whether the entity is wearing a skull whose texture equals {@code textureValue}. */
    public static boolean wearingSkullTexture(LivingEntity entity, @Nullable String textureValue) {
        // A null or empty texture never counts as a match, whatever the worn head reports.
        if (textureValue == null || textureValue.isEmpty()) {
            return false;
        }
        return textureValue.equals(skullTexture(entity.getItemBySlot(EquipmentSlot.HEAD)));
    }

    /**
     * A skull item named {@code name}, with a profile of the given UUID textured with the repo
     * skull texture for {@code key} (untextured if the key is unknown).
     */
    public static ItemStack skullItem(String name, String uuid, String key) {
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        String value = texture(key);
        // For an unknown key the UUID is never parsed and the head stays untextured; otherwise a
        // malformed UUID makes UUID.fromString throw IllegalArgumentException.
        if (value != null) {
            GameProfile profile = new GameProfile(UUID.fromString(uuid), "a", ItemUtils.propertyMapWithTexture(value));
            // The profile is stored already resolved, carrying the repo texture in its property
            // map.
            stack.set(DataComponents.PROFILE, ResolvableProfile.createResolved(profile));
        }
        return stack;
    }
}
