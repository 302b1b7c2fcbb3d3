/*
 * Feeds one shared estimator from client events: joining and disconnecting reset it, each client
 * tick start records tick timing, and received packets supply game time, tick rate state, respawns
 * and the local player's latency. The current connection, world and player id live in static
 * fields guarded by the class lock. install registers the join, disconnect and tick listeners.
 * received is not registered here; packet handling must call it with the source connection and the
 * observation time in nanoseconds.
 */
package dev.altevo.skyme.features.waypointer.debug;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundTickingStatePacket;

public final class ServerTimingDiagnostics {
  private static final ServerTickEstimator ESTIMATOR = new ServerTickEstimator();
  /**
   * Marks the active connection; packets and disconnects from any other connection are ignored.
   */
  private static Connection connection;
  private static ClientLevel world;
  private static UUID playerId;

  private ServerTimingDiagnostics() {
  }

  public static ServerTickEstimator estimator() {
    return ESTIMATOR;
  }

  public static void install() {
    ClientPlayConnectionEvents.JOIN.register((listener, sender, client) ->
        joined(listener.getConnection(), client.level, client.getUser().getProfileId()));
    ClientPlayConnectionEvents.DISCONNECT.register((listener, client) ->
        disconnected(listener.getConnection()));
    ClientTickEvents.START_CLIENT_TICK.register(ServerTimingDiagnostics::tick);
  }

  static synchronized void joined(Connection newConnection, ClientLevel newWorld, UUID newPlayerId) {
    connection = newConnection;
    world = newWorld;
    playerId = newPlayerId;
    reset("joined server");
    // Reads the tick rate and freeze state from the new world after the reset, since reset
    // restores the 20 TPS default.
    readInitialTickState();
  }

  static synchronized void disconnected(Connection closedConnection) {
    // Only the tracked connection's disconnect clears state, so a late disconnect from an earlier
    // connection cannot wipe a newer session.
    if (connection == closedConnection) {
      connection = null;
      world = null;
      playerId = null;
      reset("disconnected");
    }
  }

  private static void reset(String reason) {
    ESTIMATOR.reset(reason);
  }

  private static void readInitialTickState() {
    if (world != null) {
      ESTIMATOR.setTickState(world.tickRateManager().tickrate(), world.tickRateManager().isFrozen());
    }
  }

  private static synchronized void tick(Minecraft client) {
    if (connection == null) {
      return;
    }
    // A level change reached without a respawn packet still resets history, so samples from two
    // worlds never mix.
    if (world != client.level) {
      world = client.level;
      reset("world changed");
      readInitialTickState();
    }
    if (world == null) {
      return;
    }
    long now = System.nanoTime();
    ESTIMATOR.recordClientTick(now);
  }

  public static void received(Connection sourceConnection, Packet<?> packet, long observedAt) {
    // Unrelated packets return before the class lock is taken, so they never wait on it.
    if (!(packet instanceof ClientboundSetTimePacket)
        && !(packet instanceof ClientboundTickingStatePacket)
        && !(packet instanceof ClientboundRespawnPacket)
        && !(packet instanceof BundlePacket)
        && !(packet instanceof ClientboundPlayerInfoUpdatePacket)) {
      return;
    }
    synchronized (ServerTimingDiagnostics.class) {
      // Packets without a connection, or from a connection other than the tracked one, are
      // discarded.
      if (sourceConnection == null || sourceConnection != connection) {
        return;
      }
      observe(packet, observedAt);
    }
  }

  private static void observe(Packet<?> packet, long observedAt) {
    if (packet instanceof ClientboundSetTimePacket timePacket) {
      ESTIMATOR.recordTime(timePacket.gameTime(), observedAt);
    } else if (packet instanceof ClientboundTickingStatePacket tickingPacket) {
      ESTIMATOR.setTickState(tickingPacket.tickRate(), tickingPacket.isFrozen());
    } else if (packet instanceof ClientboundRespawnPacket) {
      reset("server respawn/world transfer");
    } else if (packet instanceof ClientboundPlayerInfoUpdatePacket infoPacket
        && infoPacket.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY)) {
      for (var entry : infoPacket.entries()) {
        if (entry.profileId().equals(playerId)) {
          ESTIMATOR.recordPing(entry.latency(), observedAt);
        }
      }
    } else if (packet instanceof BundlePacket<?> bundle) {
      for (Packet<?> subPacket : bundle.subPackets()) {
        observe(subPacket, observedAt);
      }
    }
  }
}
