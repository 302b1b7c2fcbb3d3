// Stand-in for the game's client level (game not available here): the world as the client sees it; keeps its clock and the sky flash time.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.client.ClientClockManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
    private final ClientClockManager clockManager = new ClientClockManager(this);
    private int skyFlashTime;
    private final Map<MapId, MapItemSavedData> mapData = new HashMap<>();

    public ClientLevel() {
        super(true);
    }

    /** The players in the level. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entitiesForRendering()) {
            if (entity instanceof AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    public @Nullable MapItemSavedData getMapData(MapId id) {
        return mapData.get(id);
    }

    public void overrideMapData(MapId id, MapItemSavedData data) {
        mapData.put(id, data);
    }

    public ClientClockManager clockManager() {
        return clockManager;
    }

    public void setSkyFlashTime(int skyFlashTime) {
        this.skyFlashTime = skyFlashTime;
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    /** Adds the entity, then tells Fabric's entity-load listeners, as the game's client level does. */
    @Override
    public void addEntity(Entity entity) {
        super.addEntity(entity);
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    /** Tells Fabric's entity-unload listeners, then removes the entity. */
    @Override
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        super.removeEntity(id, reason);
    }

    @Override
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        if (player == minecraft.player) {
            minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.create(getRandom().nextLong()), x, y, z));
        }
    }

    /** A block change the server confirmed. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        // Always sets the block in this stub; the game skips the change while a block prediction
        // of the player holds the position, and keeps the server's state for when that prediction
        // ends.
        setBlock(pos, state, flags, 512);
    }

    /** Rain splashes around the player while it rains. */
    private void tickWeatherEffects() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || getRainLevel(1.0F) <= 0.0F) return;
        addParticle(ParticleTypes.SPLASH, minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(), 0.0, 0.0, 0.0);
    }
}
