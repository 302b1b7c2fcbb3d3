// Stand-in for the game's client game mode (game not available here): the player's game type and container clicks; a click on a slot is carried out on the client menu, as the server would confirm it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;
    private boolean isDestroying;
    /** What the client sends to the server for container clicks, in order (no server is connected here). */
    public final List<String> sentClicks = new ArrayList<>();

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    /** Breaks the block on this side, as the game does when a block is mined; false when there is nothing to break. */
    public boolean destroyBlock(BlockPos pos) {
        // Only replaces a non-air block with air, using flags 11. The game also checks the game
        // mode and the held item first, and lets the block react before it is removed.
        Level level = Minecraft.getInstance().level;
        if (level == null) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
    }

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, input, player);
        sentClicks.add("container " + containerId + " slot " + slotId + " button " + button + " " + input);
    }
}
