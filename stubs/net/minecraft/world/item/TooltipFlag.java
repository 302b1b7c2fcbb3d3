// Stand-in for the game's TooltipFlag (game not available here): whether advanced tooltips (F3+H) are on.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = Default.NORMAL;
    TooltipFlag ADVANCED = Default.ADVANCED;

    boolean isAdvanced();

    record Default(boolean advanced) implements TooltipFlag {
        public static final Default NORMAL = new Default(false);
        public static final Default ADVANCED = new Default(true);

        @Override
        public boolean isAdvanced() {
            return advanced;
        }
    }
}
