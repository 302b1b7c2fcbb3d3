// Stand-in for Minecraft's Level (game not available here): a world holding blocks, block entities and entities, with its time, weather and scoreboard.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceKey.<Level>createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;

    private final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final RandomSource random = RandomSource.create();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private RegistryAccess registryAccess = RegistryAccess.EMPTY;
    private ResourceKey<Level> dimension = OVERWORLD;
    private Holder<Biome> biome = Biome.PLAINS;
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    public Level() {
        this(true);
    }

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** A sound at a place, made by the player (or null); the client's level plays those of its own player. */
    public void playSound(@org.jspecify.annotations.Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    /** Particles are drawn by the client; a stand-in level shows none. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * This ignores the flags and the recursion count, skips any build-height check and always
     * returns true, whereas the game returns false outside build height or when nothing changes,
     * and sends neighbour and client updates according to the flags.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        BlockPos key = pos.immutable();
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, chunkX, chunkZ);
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public int getMinSectionY() {
        return MIN_Y >> 4;
    }

    public int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }

    public boolean isInsideBuildHeight(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Every position gets the one biome set through setBiome, whereas the game looks the biome
        // up by position.
        return biome;
    }

    public void setBiome(Holder<Biome> biome) {
        this.biome = biome;
    }

    // Entities

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entities.remove(id);
        if (entity != null) {
            entity.setRemoved(reason);
            entity.onClientRemoval();
        }
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities.values()) {
            if (entity.getUUID().equals(uuid)) return entity;
        }
        return null;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities.values());
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    /** The player closest to the entity, within maxDistance (a negative distance means any). */
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            double distance = player.distanceToSqr(entity);
            if ((maxDistance < 0.0 || distance < maxDistance * maxDistance) && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && entity.getBoundingBox().intersects(area) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB area) {
        return getEntities(except, area, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    // Time, weather and the rest

    public long getGameTime() {
        return gameTime;
    }

    public long getDefaultClockTime() {
        return dayTime;
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    public void setTimes(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    public float getRainLevel(float partialTick) {
        // The partialTick argument is ignored here, whereas the game blends the previous and
        // current rain level by it.
        return rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        // The partialTick argument is ignored here as for rain, whereas the game blends the
        // previous and current thunder level by it.
        return thunderLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** Fireworks are an effect drawn by the client; a stand-in level shows none. */
    public void createFireworks(double x, double y, double z, double xd, double yd, double zd, List<FireworkExplosion> explosions) {
    }

    public FeatureFlagSet enabledFeatures() {
        // This is always the vanilla set here, whereas the game reports the features enabled for
        // that level.
        return FeatureFlagSet.VANILLA;
    }
}
