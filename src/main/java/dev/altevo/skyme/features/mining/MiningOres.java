package dev.altevo.skyme.features.mining;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The mineable ores, identified by block per mining area. */
public final class MiningOres {
    private MiningOres() {}

    /** A mineable ore; gemstones carry their stained-glass colour. */
    public enum Ore {
        /**
         * Each gemstone colour appears only once. oreAt picks the gemstone by colour, so a
         * repeated colour would let the earlier constant win.
         */
        MITHRIL(null),
        TITANIUM(null),
        UMBER(null),
        TUNGSTEN(null),
        GLACITE(null),
        RUBY(DyeColor.RED),
        AMBER(DyeColor.ORANGE),
        AMETHYST(DyeColor.PURPLE),
        JADE(DyeColor.LIME),
        SAPPHIRE(DyeColor.LIGHT_BLUE),
        TOPAZ(DyeColor.YELLOW),
        JASPER(DyeColor.MAGENTA),
        OPAL(DyeColor.WHITE),
        AQUAMARINE(DyeColor.BLUE),
        CITRINE(DyeColor.BROWN),
        ONYX(DyeColor.BLACK),
        PERIDOT(DyeColor.GREEN),
        ORE_CHUNK(null);

        /** The stained-glass colour of a gemstone; {@code null} for the other ores. */
        public final @Nullable DyeColor gemstoneColor;

        Ore(@Nullable DyeColor gemstoneColor) {
            this.gemstoneColor = gemstoneColor;
        }

        public boolean isGemstone() {
            return this.gemstoneColor != null;
        }
    }

    /** Which mining zone the player is in; {@link #area()} sets at most one flag. */
    public record Area(boolean dwarven, boolean hollows, boolean tunnels, boolean mineshaft) {
        public static final Area NONE = new Area(false, false, false, false);

        /** In the Glacite Tunnels or a Glacite Mineshaft. */
        public boolean glacite() {
            return tunnels || mineshaft;
        }

        public boolean any() {
            return dwarven || hollows || tunnels || mineshaft;
        }
    }

    /** The mining zone the player is in. */
    public static Area area() {
        // The checks run in this order and the first match returns, which keeps at most one flag
        // set.
        if (MiningUtil.isInCrystalHollows()) return new Area(false, true, false, false);
        if (MiningUtil.isInGlaciteMineshaft()) return new Area(false, false, false, true);
        if (MiningUtil.isInDwarvenMinesIsland()) {
            String area = MiningUtil.area();
            // The sub-area name must match exactly. Any other place on the Dwarven Mines island
            // counts as dwarven.
            boolean tunnels = area.equals("Glacite Tunnels") || area.equals("Great Glacite Lake");
            return new Area(!tunnels, false, tunnels, false);
        }
        return Area.NONE;
    }

    /** Ores and ore blocks that count as ore chunks in the Dwarven Mines and Crystal Hollows. */
    private static final Set<Block> ORE_CHUNKS = Set.of(
            Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.GOLD_ORE,
            Blocks.LAPIS_ORE, Blocks.REDSTONE_ORE, Blocks.EMERALD_ORE, Blocks.DIAMOND_ORE, Blocks.NETHER_QUARTZ_ORE,
            Blocks.COAL_BLOCK, Blocks.IRON_BLOCK, Blocks.GOLD_BLOCK,
            Blocks.LAPIS_BLOCK, Blocks.REDSTONE_BLOCK, Blocks.EMERALD_BLOCK, Blocks.DIAMOND_BLOCK, Blocks.QUARTZ_BLOCK);

    /**
     * The ore {@code state} counts as within {@code area}, or {@code null}.
     *
     * <p>Gray wool, cyan terracotta, prismarine and light-blue wool are <b>mithril</b>; polished
     * diorite is <b>titanium</b>; terracotta, brown terracotta and smooth red sandstone are
     * <b>umber</b> in glacite zones; infested cobblestone in the tunnels, cobblestone in the mineshaft
     * and clay in glacite zones are <b>tungsten</b>; packed ice is <b>glacite</b>. Stained glass is
     * the gemstone of its colour where that gemstone occurs ({@code gemstoneHere}).
     */
    public static @Nullable Ore oreAt(BlockState state, Area area) {
        // Outside every mining zone (NONE), no block is an ore.
        if (!area.any()) return null;
        Block block = state.getBlock();
        boolean glacite = area.glacite();
        // The first matching rule wins. Gray wool and cyan terracotta count in the Dwarven Mines
        // and glacite zones but not the Hollows. The prismarine group below also counts in the
        // Hollows.
        if ((block == Blocks.WOOL.gray() || block == Blocks.DYED_TERRACOTTA.cyan()) && (area.dwarven() || glacite)) return Ore.MITHRIL;
        if ((block == Blocks.PRISMARINE || block == Blocks.PRISMARINE_BRICKS || block == Blocks.DARK_PRISMARINE
                || block == Blocks.WOOL.lightBlue()) && (area.dwarven() || area.hollows() || glacite)) return Ore.MITHRIL;
        if (block == Blocks.POLISHED_DIORITE && (area.dwarven() || glacite)) return Ore.TITANIUM;
        if ((block == Blocks.TERRACOTTA || block == Blocks.DYED_TERRACOTTA.brown() || block == Blocks.SMOOTH_RED_SANDSTONE) && glacite) return Ore.UMBER;
        if (block == Blocks.INFESTED_COBBLESTONE && area.tunnels()) return Ore.TUNGSTEN;
        // Cobblestone and its slab and stairs are tungsten only in the mineshaft; the tunnels need
        // the infested variant.
        if ((block == Blocks.COBBLESTONE || block == Blocks.COBBLESTONE_SLAB || block == Blocks.COBBLESTONE_STAIRS) && area.mineshaft()) return Ore.TUNGSTEN;
        if (block == Blocks.CLAY && glacite) return Ore.TUNGSTEN;
        if (block == Blocks.PACKED_ICE && glacite) return Ore.GLACITE;
        // Full blocks and panes of stained glass map to the same colour.
        DyeColor tint = block instanceof StainedGlassBlock g ? g.getColor()
                : block instanceof StainedGlassPaneBlock p ? p.getColor() : null;
        if (tint != null) {
            for (Ore ore : Ore.values()) {
                // Stained glass never falls through to the ore-chunk check. A colour whose
                // gemstone does not occur here returns null; white glass in the Hollows, for
                // example, is not opal.
                if (ore.gemstoneColor == tint && gemstoneHere(ore, area)) return ore;
            }
            return null;
        }
        // Ore chunks count only in the Dwarven Mines and Hollows, never in glacite zones.
        if (ORE_CHUNKS.contains(block) && (area.dwarven() || area.hollows())) return Ore.ORE_CHUNK;
        return null;
    }

    /** Whether {@code ore} occurs as a gemstone in {@code area}. */
    private static boolean gemstoneHere(Ore ore, Area area) {
        return switch (ore) {
            // For example, jasper occurs in the Hollows and the mineshaft but not in the Glacite
            // Tunnels.
            case RUBY, AMBER, AMETHYST, JADE, SAPPHIRE, TOPAZ -> area.hollows() || area.glacite();
            case JASPER -> area.hollows() || area.mineshaft();
            case OPAL -> area.mineshaft();
            case AQUAMARINE, CITRINE, ONYX, PERIDOT -> area.glacite();
            // Non-gemstones land here; oreAt never asks about them because they have no colour.
            default -> false;
        };
    }

    /** Every ore. */
    public static Set<Ore> all() {
        // A new set is built on every call, so callers may change it.
        return EnumSet.allOf(Ore.class);
    }
}
