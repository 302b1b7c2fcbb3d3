package dev.altevo.skyme.features.misc.discord;

import com.google.gson.JsonObject;
import com.jagrosh.discordipc.IPCClient;
import com.jagrosh.discordipc.IPCListener;
import com.jagrosh.discordipc.entities.ActivityType;
import com.jagrosh.discordipc.entities.Packet;
import com.jagrosh.discordipc.entities.RichPresence;
import com.jagrosh.discordipc.entities.StatusDisplayType;
import com.jagrosh.discordipc.entities.User;
import com.jagrosh.discordipc.exceptions.NoDiscordClientException;

import dev.altevo.skyme.SkyMe;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.jspecify.annotations.Nullable;

/**
 * Discord IPC connection lifecycle - owns the {@link IPCClient}, runs the blocking IPC calls on a
 * private single-thread executor so they stay off the game thread and keep their order, and
 * pushes presence updates on a {@link Timer}.
 */
public final class DiscordRPCManager implements IPCListener {

    /** Default Discord application. */
    static final long APPLICATION_ID = 123456789012345678L;

    /** Interval between presence pushes, in milliseconds. */
    static final long UPDATE_PERIOD = 4_200L;

    /** The configured custom Application ID, falling back to the default application. */
    public static long applicationId(DiscordConfig config) {
        long customApplicationId = config.customApplicationId();
        // A custom ID of 0 means none is set.
        return customApplicationId != 0L ? customApplicationId : APPLICATION_ID;
    }

    /**
     * One thread keeps start, stop, restart and updates in submission order. It is a daemon
     * thread, so it does not keep the JVM alive at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyMe Discord RPC");
        thread.setDaemon(true);
        return thread;
    });

    // Shared between the executor, the update timer and the IPC callback threads.
    private volatile @Nullable IPCClient client;
    private volatile long startTimestamp;
    private volatile @Nullable Timer updateTimer;
    private volatile boolean connected;
    private volatile boolean loggedUpdateError;

    /** Connects to Discord RPC unless a connection is already active. */
    public void start() {
        runAsync(() -> {
            try {
                SkyMe.LOGGER.info("[SkyMe] Starting Discord RPC...");
                // This is checked on the executor, so it sees the result of earlier queued tasks.
                // connected only becomes true in onReady.
                if (isActive()) {
                    return;
                }
                // The presence's elapsed time counts from this connect attempt. A restart resets
                // it.
                startTimestamp = System.currentTimeMillis();
                IPCClient newClient = new IPCClient(applicationId(DiscordRPC.config()));
                // The client is stored before connect so that onReady for this client passes the
                // identity check.
                client = newClient;
                newClient.setListener(this);
                try {
                    newClient.connect();
                } catch (NoDiscordClientException e) {
                    SkyMe.LOGGER.warn("[SkyMe] Failed to connect to Discord RPC: Discord isn't running.");
                } catch (Exception e) {
                    SkyMe.LOGGER.error("[SkyMe] Failed to connect to Discord RPC!", e);
                }
            } catch (Throwable e) {
                SkyMe.LOGGER.error("[SkyMe] Discord RPC has thrown an unexpected error while trying to start...", e);
            }
        });
    }

    /** Clears the presence and closes the connection on the executor. */
    public void stop() {
        runAsync(() -> {
            try {
                IPCClient activeClient = client;
                if (activeClient != null && connected) {
                    // The flag is cleared before anything else so timer pushes running on their
                    // own thread skip this client.
                    connected = false;
                    cancelTimer();
                    // The presence is cleared before closing so it disappears from the profile.
                    activeClient.sendRichPresence(null);
                    activeClient.close();
                }
            } catch (Throwable e) {
                SkyMe.LOGGER.warn("[SkyMe] Failed to stop Discord RPC cleanly", e);
            }
        });
    }

    /**
     * Drops the current connection, clears the presence and connects again in the background -
     * so a changed Application ID takes effect immediately. The old client is closed on the
     * executor, and {@link #start()} follows the close on the same single-thread queue.
     */
    public void restart() {
        runAsync(() -> {
            IPCClient old = client;
            boolean wasConnected = connected;
            // The fields are reset first. Callbacks from the old client then fail the identity
            // check, and the following start sees no active connection.
            client = null;
            connected = false;
            cancelTimer();
            if (old != null) {
                try {
                    if (wasConnected) {
                        old.sendRichPresence(null);
                    }
                } catch (Throwable e) {
                    SkyMe.LOGGER.warn("[SkyMe] Failed to clear the Discord Rich Presence", e);
                }
                closeQuietly(old);
            }
        });
        // This start is queued behind the close task on the same thread, so the new client
        // connects only after the old one is closed.
        start();
    }

    /** Closes the client, logging instead of throwing on failure. */
    private static void closeQuietly(IPCClient target) {
        try {
            target.close();
        } catch (Throwable t) {
            SkyMe.LOGGER.warn("[SkyMe] Failed to close a Discord RPC connection", t);
        }
    }

    public boolean isActive() {
        // This is true only between onReady and a stop, close or disconnect of the same client.
        return client != null && connected;
    }

    public void updatePresenceAsync() {
        runAsync(this::updatePresence);
    }

    void updatePresence() {
        // The client is read once into a local because the timer, the executor and callbacks can
        // replace the field concurrently.
        IPCClient activeClient = client;
        if (activeClient == null || !connected) {
            return;
        }
        try {
            DiscordPresence presence = DiscordPresence.build(DiscordData.INSTANCE, DiscordRPC.config());
            activeClient.sendRichPresence(new RichPresence.Builder()
                            .setState(presence.state())
                            .setDetails(presence.details())
                            .setStartTimestamp(startTimestamp)
                            .setLargeImageWithTooltip(presence.largeImageKey(), presence.largeImageText())
                            .setSmallImageWithTooltip(presence.smallImageKey(), presence.smallImageText())
                            .setActivityType(ActivityType.Playing)
                            .setStatusDisplayType(StatusDisplayType.Name)
                            .build());
        } catch (Throwable e) {
            // Logged only once, since this runs on every timer tick.
            if (!loggedUpdateError) {
                loggedUpdateError = true;
                SkyMe.LOGGER.error("[SkyMe] Failed to update the Discord Rich Presence", e);
            }
        }
    }

    private void cancelTimer() {
        // The timer is copied to a local because several threads write the field.
        Timer timer = updateTimer;
        if (timer != null) {
            timer.cancel();
            updateTimer = null;
        }
    }

    private void runAsync(Runnable task) {
        try {
            // A rejected task is logged and dropped, not retried.
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            SkyMe.LOGGER.warn("[SkyMe] Discord RPC executor rejected a task", e);
        }
    }

    @Override
    public void onReady(IPCClient client) {
        // A client that has already been replaced is closed and abandoned.
        if (this.client != client) {
            // Comparison is by identity. A callback for a client that restart or a newer start has
            // replaced closes it here.
            closeQuietly(client);
            return;
        }
        SkyMe.LOGGER.info("[SkyMe] Discord RPC started.");
        connected = true;
        // Any earlier timer is cancelled so only one push loop runs.
        cancelTimer();
        Timer timer = new Timer("SkyMe Discord RPC update", true);
        updateTimer = timer;
        // The first push runs immediately, then one runs every UPDATE_PERIOD, which is 4.2
        // seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updatePresence();
            }
        }, 0, UPDATE_PERIOD);
    }

    @Override
    public void onClose(IPCClient client, JsonObject json) {
        SkyMe.LOGGER.info("[SkyMe] Discord RPC closed.");
        // Ignore late callbacks from a connection already replaced by start()/restart().
        if (this.client != client) {
            return;
        }
        // Clearing the client here lets the next start request connect again.
        this.client = null;
        connected = false;
        cancelTimer();
    }

    @Override
    public void onDisconnect(IPCClient client, Throwable t) {
        SkyMe.LOGGER.warn("[SkyMe] Discord RPC disconnected.");
        // Ignore late callbacks from a connection already replaced by start()/restart().
        if (this.client != client) {
            return;
        }
        this.client = null;
        connected = false;
        cancelTimer();
    }

    @Override
    public void onPacketSent(IPCClient rpcClient, Packet packet) {
    }

    @Override
    public void onPacketReceived(IPCClient rpcClient, Packet packet) {
    }

    @Override
    public void onActivityJoin(IPCClient rpcClient, String secret) {
    }

    @Override
    public void onActivitySpectate(IPCClient rpcClient, String secret) {
    }

    @Override
    public void onActivityJoinRequest(IPCClient rpcClient, String secret, User user) {
    }
}
