// Stand-in for the game's play connection handler (game not available here): keeps the player list (tab list) and the registries; what the client sends (commands, chat) is kept in `sent`, in order, since no server is connected.
//
// For the launcher (stand-in only): new ClientPacketListener() makes the connection for Minecraft.joinWorld;
// addPlayer(info)/removePlayer(id) change the player list as the server's player-info packets would.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.fabricmc.fabric.impl.client.message.ClientMessageHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    /** The data-driven registries the server sends on joining: here the game's own armour trim materials and patterns. */
    private RegistryAccess registryAccess = new RegistryAccess.Frozen(List.of(
            registry(Registries.TRIM_MATERIAL, "amethyst copper diamond emerald gold iron lapis netherite quartz redstone resin",
                    id -> new TrimMaterial(Component.translatable("trim_material.minecraft." + id))),
            registry(Registries.TRIM_PATTERN, "bolt coast dune eye flow host raiser rib sentry shaper silence snout spire tide vex ward wayfinder wild",
                    id -> new TrimPattern(Identifier.withDefaultNamespace(id), Component.translatable("trim_pattern.minecraft." + id)))));
    public final List<String> sent = new ArrayList<>();

    public ClientPacketListener() {
        super(new Connection());
    }

    /** Stand-in only: a player joins the player list. */
    public void addPlayer(PlayerInfo info) {
        playerInfoMap.put(info.getProfile().id(), info);
    }

    /** Stand-in only: a player leaves the player list. */
    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return playerInfoMap.values().stream().filter(PlayerInfo::isListed).toList();
    }

    public @Nullable PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public @Nullable PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.getProfile().name().equals(name)) return info;
        }
        return null;
    }

    public @Nullable PlayerInfo getPlayerInfoIgnoreCase(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.getProfile().name().equalsIgnoreCase(name)) return info;
        }
        return null;
    }

    /** The server's brand; no server is connected here, so none. */
    public @Nullable String serverBrand() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    private static <T> MappedRegistry<T> registry(ResourceKey<Registry<T>> key, String ids, Function<String, T> entry) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        for (String id : ids.split(" ")) registry.register(Identifier.withDefaultNamespace(id), entry.apply(id));
        return registry;
    }

    /** Sends a command (without the slash), after Fabric's hooks. */
    public void sendCommand(String command) {
        String hooked = ClientMessageHooks.sendCommand(command);
        if (hooked != null) sent.add("/" + hooked);
    }

    /** Sends a chat message, after Fabric's hooks. */
    public void sendChat(String message) {
        String hooked = ClientMessageHooks.sendChat(message);
        if (hooked != null) sent.add(hooked);
    }

    /** One client tick of the connection. */
    public void tick() {
        Minecraft.getInstance().getDebugOverlay().showNetworkCharts();
    }

    /** The server opens a container: the screen registered for its menu type opens. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.getType(), Minecraft.getInstance(), packet.getContainerId(), packet.getTitle());
    }

    /** The server sends every slot of a container. */
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        if (packet.containerId() == 0) player.inventoryMenu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
        else if (packet.containerId() == player.containerMenu.containerId) {
            player.containerMenu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
        }
    }

    /** The server changes one slot of a container. */
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        if (packet.getContainerId() == 0) player.inventoryMenu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
        else if (packet.getContainerId() == player.containerMenu.containerId) {
            player.containerMenu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
        }
    }

    /** The server closes the open container. */
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.clientSideCloseContainer();
    }

    /** A sound the server plays at a place. */
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        // Picks the sound's variant with a fresh random in this stub; the game seeds it with the
        // packet's seed, so every client hears the same variant.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(packet.getSound().value(), packet.getSource(), packet.getVolume(),
                packet.getPitch(), RandomSource.create(), packet.getX(), packet.getY(), packet.getZ()));
    }

    /** The server moves the player (a teleport). */
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        // Always absolute and sends no reply in this stub; the game applies the packet's relative
        // flags and velocity, then confirms the teleport to the server.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        player.setPos(packet.position());
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
    }

    /** The server shows a title. */
    public void setTitleText(ClientboundSetTitleTextPacket packet) {
        Minecraft.getInstance().gui.hud.setTitle(packet.text());
    }

    /** An entity took damage: it plays its hurt effects. */
    public void handleDamageEvent(ClientboundDamageEventPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (level.getEntity(packet.entityId()) instanceof LivingEntity living) living.handleDamageEvent(packet.getSource(level));
    }

    /** The server's clock. */
    public void handleSetTime(ClientboundSetTimePacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) level.setTimes(packet.gameTime(), packet.dayTime());
    }

    /** The server's tick rate and whether the game is frozen. */
    public void handleTickingState(ClientboundTickingStatePacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        level.tickRateManager().setTickRate(packet.tickRate());
        level.tickRateManager().setFrozen(packet.isFrozen());
    }

    /** The player respawns (or changes dimension). */
    public void handleRespawn(ClientboundRespawnPacket packet) {
    }

    /**
     * Ignored in this stub; the game writes the packet's synched data values into the entity.
     */
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
    }

    /**
     * Ignored in this stub; the game spawns the packet's particles.
     */
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
    }

    /**
     * Ignored in this stub; the game attaches or clears the leash between the two entities.
     */
    public void handleEntityLinkPacket(ClientboundSetEntityLinkPacket packet) {
    }

    /**
     * Ignored in this stub; the game adds players and updates their listing, latency, game mode
     * and display name, so here the list changes only through addPlayer and removePlayer.
     */
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
    }

    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        packet.profileIds().forEach(playerInfoMap::remove);
    }

    /**
     * Ignored in this stub; the game puts each slot's item on the entity.
     */
    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
    }
}
