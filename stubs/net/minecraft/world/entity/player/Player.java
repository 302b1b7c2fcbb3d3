// Stand-in for Minecraft's Player (game not available here): a player with its profile, inventory, abilities and open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public FishingHook fishing;
    public int experienceLevel;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventory = new Inventory(this, equipment);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    @Override
    protected EntityEquipment createEquipment() {
        return new PlayerEquipment(this);
    }

    /** A player's own sounds are played through the level for that player (the local player hears them). */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playSound(this, getX(), getY(), getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    /**
     * Always false here, unlike Minecraft, where the answer follows the player's game mode.
     */
    public boolean isCreative() {
        return false;
    }

    /** Creative players place blocks without using up items. */
    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    /** Shows a message to this player: in chat, or above the hotbar when overlay is set. Nothing to show here; the client player shows it. */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
