// Stand-in for the game's local player (game not available here): the player of this client; messages to it go to the chat HUD (or the action bar), sounds to the sound manager; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public class LocalPlayer extends AbstractClientPlayer implements dev.altevo.skyme.mixin.dungeonmap.DungeonMapLocalPlayerAccessor {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    private double xLast;
    private double zLast;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, minecraft.getGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) minecraft.gui.hud.setOverlayMessage(message, false);
        else minecraft.gui.hud.getChat().addMessage(message);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    /** One tick of the player: remembers where it was, as the game does for movement packets. */
    @Override
    public void tick() {
        super.tick();
        xLast = getX();
        zLast = getZ();
    }

    /** Drops the selected item (the whole stack when asked); the server would act on it. */
    public boolean drop(boolean fullStack) {
        // This only tells whether the selected slot holds an item. Nothing is removed or sent,
        // whereas the game takes the item out of the inventory and sends the drop to the server.
        return !getInventory().getSelectedItem().isEmpty();
    }

    /** How far the eyes have got used to being under water, 0 to 1; this player is never under water. */
    public float getWaterVision() {
        return 0.0F;
    }

    public void hurtTo(float health) {
        setHealth(health);
    }

    /** Closes the open container on this side only: the inventory menu is the open menu again and the screen closes. */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.gui.setScreen(null);
    }

    /**
     * No screen opens here. The game shows the sign editing screen for the chosen side.
     */
    public void openTextEdit(SignBlockEntity sign, boolean isFrontText) {
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public double skyme$getXLast() {
        return xLast;
    }

    @Override
    public double skyme$getZLast() {
        return zLast;
    }
}
