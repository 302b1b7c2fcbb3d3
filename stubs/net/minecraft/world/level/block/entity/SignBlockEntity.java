// Stand-in for Minecraft's SignBlockEntity (game not available here): a sign with its front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private final SignText frontText = new SignText();
    private final SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.SIGN, pos, state);
    }

    public SignText getText(boolean front) {
        return front ? frontText : backText;
    }
}
