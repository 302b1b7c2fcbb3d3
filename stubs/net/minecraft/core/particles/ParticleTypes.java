// Stand-in for Minecraft's ParticleTypes (game not available here): the particle types the mod names.
package net.minecraft.core.particles;

/**
 * None of these types is put in a registry here, whereas the game registers each particle type in
 * its built-in particle type registry.
 */
public final class ParticleTypes {
    public static final SimpleParticleType ASH = new SimpleParticleType("ash");
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final SimpleParticleType CHERRY_LEAVES = new SimpleParticleType("cherry_leaves");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType DRIPPING_LAVA = new SimpleParticleType("dripping_lava");
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType("enchanted_hit");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT = new ParticleType<>("entity_effect");
    public static final SimpleParticleType FALLING_WATER = new SimpleParticleType("falling_water");
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType HEART = new SimpleParticleType("heart");
    public static final ParticleType<SpellParticleOption> INSTANT_EFFECT = new ParticleType<>("instant_effect");
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>("item");
    public static final SimpleParticleType ITEM_SLIME = new SimpleParticleType("item_slime");
    public static final SimpleParticleType ITEM_SNOWBALL = new SimpleParticleType("item_snowball");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType LAVA = new SimpleParticleType("lava");
    public static final SimpleParticleType MYCELIUM = new SimpleParticleType("mycelium");
    public static final SimpleParticleType NOTE = new SimpleParticleType("note");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("snowflake");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final ParticleType<ColorParticleOption> TINTED_LEAVES = new ParticleType<>("tinted_leaves");
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");
    public static final SimpleParticleType WITCH = new SimpleParticleType("witch");

    private ParticleTypes() {
    }
}
