// Stand-in for Minecraft's Blocks (game not available here): the blocks the mod names, with their shapes.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.ColorSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    private static final List<Block> ALL = new ArrayList<>();

    public static final Block AIR = register(new AirBlock("air"));
    public static final Block ACACIA_LOG = register(new Block("acacia_log"));
    public static final Block BEACON = register(new Block("beacon"));
    public static final Block BEDROCK = register(new Block("bedrock"));
    public static final Block BEE_NEST = register(new BeehiveBlock("bee_nest"));
    public static final Block BIRCH_FENCE = register(new Block("birch_fence"));
    public static final Block BIRCH_LOG = register(new Block("birch_log"));
    public static final Block BROWN_MUSHROOM = register(new MushroomBlock("brown_mushroom"));
    public static final Block BROWN_MUSHROOM_BLOCK = register(new Block("brown_mushroom_block"));
    public static final Block CACTUS = register(new CactusBlock("cactus"));
    public static final ColorSet<Block> CARPET = registerColors(color -> new CarpetBlock(color.getName() + "_carpet"));
    public static final Block CARROTS = register(new CropBlock("carrots"));
    public static final Block CHEST = register(new ChestBlock("chest"));
    public static final Block CHISELED_SANDSTONE = register(new Block("chiseled_sandstone"));
    public static final Block CLAY = register(new Block("clay"));
    public static final Block COAL_BLOCK = register(new Block("coal_block"));
    public static final Block COAL_ORE = register(new Block("coal_ore"));
    public static final Block COBBLESTONE = register(new Block("cobblestone"));
    /**
     * Always the bottom-half shape with no slab type property, whereas Minecraft's slab shape
     * follows its top, bottom or double type.
     */
    public static final Block COBBLESTONE_SLAB = register(new Block("cobblestone_slab", Shapes.box(0, 0, 0, 1, 0.5, 1), true));
    /**
     * Full-cube shape here; Minecraft's stairs have a stepped shape that follows their facing,
     * half and corner shape.
     */
    public static final Block COBBLESTONE_STAIRS = register(new Block("cobblestone_stairs"));
    public static final Block COCOA = register(new CocoaBlock("cocoa"));
    public static final Block CRIMSON_FUNGUS = register(new MushroomBlock("crimson_fungus"));
    public static final Block CRIMSON_PLANKS = register(new Block("crimson_planks"));
    public static final Block DARK_OAK_LOG = register(new Block("dark_oak_log"));
    public static final Block DARK_PRISMARINE = register(new Block("dark_prismarine"));
    public static final Block DEAD_BUSH = register(new Block("dead_bush", Shapes.box(0.125, 0, 0.125, 0.875, 0.8125, 0.875), false));
    public static final Block DIAMOND_BLOCK = register(new Block("diamond_block"));
    public static final Block DIAMOND_ORE = register(new Block("diamond_ore"));
    public static final ColorSet<Block> DYED_TERRACOTTA = registerColors(color -> new Block(color.getName() + "_terracotta"));
    public static final Block EMERALD_BLOCK = register(new Block("emerald_block"));
    public static final Block EMERALD_ORE = register(new Block("emerald_ore"));
    public static final Block FARMLAND = register(new Block("farmland", Shapes.box(0, 0, 0, 1, 0.9375, 1), true));
    public static final Block END_PORTAL_FRAME = register(new Block("end_portal_frame"));
    public static final Block FLOWERING_AZALEA = register(new Block("flowering_azalea"));
    /**
     * Full-cube shape here; Minecraft's pane is a thin post that grows toward the blocks it
     * connects to.
     */
    public static final Block GLASS_PANE = register(new Block("glass_pane"));
    public static final Block GOLD_BLOCK = register(new Block("gold_block"));
    public static final Block GOLD_ORE = register(new Block("gold_ore"));
    public static final Block ICE = register(new Block("ice"));
    public static final Block INFESTED_COBBLESTONE = register(new Block("infested_cobblestone"));
    public static final Block IRON_BLOCK = register(new Block("iron_block"));
    public static final Block IRON_ORE = register(new Block("iron_ore"));
    public static final Block JUNGLE_LOG = register(new Block("jungle_log"));
    public static final Block LAPIS_BLOCK = register(new Block("lapis_block"));
    public static final Block LAPIS_ORE = register(new Block("lapis_ore"));
    public static final Block LAVA = register(new LiquidBlock("lava", Fluids.LAVA));
    /**
     * One fixed floor shape, whereas Minecraft's lever shape follows the face it is attached to
     * and its facing.
     */
    public static final Block LEVER = register(new Block("lever", Shapes.box(0.25, 0, 0.3125, 0.75, 0.1875, 0.6875), false));
    public static final Block MANGROVE_LOG = register(new Block("mangrove_log"));
    public static final Block MELON = register(new Block("melon"));
    public static final Block MUD = register(new Block("mud"));
    public static final Block NETHER_QUARTZ_ORE = register(new Block("nether_quartz_ore"));
    public static final Block NETHER_WART = register(new NetherWartBlock("nether_wart"));
    /**
     * One fixed wall shape with no facing or face property, whereas Minecraft's button shape
     * follows both.
     */
    public static final Block OAK_BUTTON = register(new Block("oak_button", Shapes.box(0.3125, 0.375, 0, 0.6875, 0.625, 0.125), false));
    public static final Block OAK_LOG = register(new Block("oak_log"));
    public static final Block OBSIDIAN = register(new Block("obsidian"));
    public static final Block PACKED_ICE = register(new Block("packed_ice"));
    public static final Block PLAYER_HEAD = register(new SkullBlock("player_head"));
    public static final Block PLAYER_WALL_HEAD = register(new SkullBlock("player_wall_head"));
    public static final Block POLISHED_DIORITE = register(new Block("polished_diorite"));
    public static final Block POTATOES = register(new CropBlock("potatoes"));
    public static final Block PRISMARINE = register(new Block("prismarine"));
    public static final Block PRISMARINE_BRICKS = register(new Block("prismarine_bricks"));
    public static final Block PUMPKIN = register(new Block("pumpkin"));
    public static final Block QUARTZ_BLOCK = register(new Block("quartz_block"));
    public static final Block REDSTONE_BLOCK = register(new Block("redstone_block"));
    public static final Block REDSTONE_LAMP = register(new Block("redstone_lamp", Shapes.block(), true, BlockStateProperties.LIT));
    public static final Block REDSTONE_ORE = register(new Block("redstone_ore"));
    public static final Block RED_TERRACOTTA = DYED_TERRACOTTA.red();
    public static final Block RED_MUSHROOM = register(new MushroomBlock("red_mushroom"));
    public static final Block RED_MUSHROOM_BLOCK = register(new Block("red_mushroom_block"));
    public static final Block ROSE_BUSH = register(new DoublePlantBlock("rose_bush"));
    public static final Block SEA_LANTERN = register(new Block("sea_lantern"));
    public static final Block SEA_PICKLE = register(new SeaPickleBlock("sea_pickle"));
    public static final Block SMOOTH_RED_SANDSTONE = register(new Block("smooth_red_sandstone"));
    /**
     * One layer's shape for every layer count, whereas Minecraft's snow grows by an eighth per
     * layer and collides one layer lower.
     */
    public static final Block SNOW = register(new Block("snow", Shapes.box(0, 0, 0, 1, 0.125, 1), true, BlockStateProperties.LAYERS));
    public static final Block SPRUCE_LOG = register(new Block("spruce_log"));
    /**
     * One fixed wall shape with no facing or face property, whereas Minecraft's button shape
     * follows both.
     */
    public static final Block STONE_BUTTON = register(new Block("stone_button", Shapes.box(0.3125, 0.375, 0, 0.6875, 0.625, 0.125), false));
    public static final Block STRIPPED_SPRUCE_LOG = register(new Block("stripped_spruce_log"));
    public static final Block SUGAR_CANE = register(new SugarCaneBlock("sugar_cane"));
    public static final Block SUNFLOWER = register(new DoublePlantBlock("sunflower"));
    public static final Block TERRACOTTA = register(new Block("terracotta"));
    public static final Block TRAPPED_CHEST = register(new ChestBlock("trapped_chest"));
    public static final Block WATER = register(new LiquidBlock("water", Fluids.WATER));
    public static final Block WHEAT = register(new CropBlock("wheat"));
    public static final ColorSet<Block> STAINED_GLASS = registerColors(color -> new StainedGlassBlock(color.getName() + "_stained_glass", color));
    public static final ColorSet<Block> STAINED_GLASS_PANE = registerColors(color -> new StainedGlassPaneBlock(color.getName() + "_stained_glass_pane", color));
    public static final ColorSet<Block> WOOL = registerColors(color -> new Block(color.getName() + "_wool"));

    private Blocks() {
    }

    /** Every block above, in order. */
    static List<Block> all() {
        return ALL;
    }

    private static Block register(Block block) {
        ALL.add(block);
        BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(block.getId()), block);
        return block;
    }

    private static ColorSet<Block> registerColors(Function<DyeColor, Block> factory) {
        return new ColorSet<>(color -> register(factory.apply(color)));
    }
}
