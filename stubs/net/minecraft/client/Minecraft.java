// Stand-in for the game client (game not available here): one client holding the player, level, options, HUD, window and managers; draws nothing.
//
// For the launcher (stand-in only): Minecraft.getInstance() is created on the first call; the thread that
// first calls it is the client thread. joinWorld(level, player, connection) sets the level, player and
// connection (as when the game joins a world); leaveWorld() clears them. Tasks handed to execute/schedule
// from other threads wait in a queue that runQueuedTasks() runs (call it once per tick).
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.impl.resource.ResourceReloaders;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.SplashManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.Music;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import org.jspecify.annotations.Nullable;

public class Minecraft implements Executor {
    private static @Nullable Minecraft instance;

    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window();
    /**
     * The user and the game directory are fixed here. The game takes them from its launch
     * arguments.
     */
    private final User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "");
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();
    private final SkinManager skinManager = new SkinManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final GameNarrator narrator = new GameNarrator();
    private final BlockColors blockColors = new BlockColors();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ProfileKeyPairManager profileKeyPairManager = new ProfileKeyPairManager();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private ResourceManager resourceManager = new ReloadableResourceManager();
    private final SplashManager splashManager = new SplashManager();
    private final ChatListener chatListener = new ChatListener(this);
    private final PackRepository resourcePackRepository = new PackRepository(new ClientPackSource(), net.fabricmc.fabric.api.resource.v1.ResourceLoader.BUILTIN_PACKS);
    private final net.minecraft.server.packs.VanillaPackResources vanillaPackResources = new net.minecraft.server.packs.VanillaPackResources();
    private final net.minecraft.client.resources.language.LanguageManager languageManager = new net.minecraft.client.resources.language.LanguageManager();

    public final File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    public @Nullable Entity crosshairPickEntity;
    private @Nullable Entity cameraEntity;
    private @Nullable ClientPacketListener connection;
    private @Nullable ServerData currentServer;
    private boolean running = true;
    private int rightClickDelay;

    /**
     * The instance is created lazily on the first call here, and that caller's thread becomes the
     * game thread. In the game, the client sets the instance when it is constructed at startup.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Stand-in only: the client joins a world (see the comment at the top). */
    public void joinWorld(ClientLevel level, LocalPlayer player, ClientPacketListener connection, @Nullable ServerData server) {
        this.level = level;
        this.player = player;
        this.connection = connection;
        this.currentServer = server;
        this.cameraEntity = player;
        this.gameMode = new MultiPlayerGameMode();
    }

    /** Stand-in only: the client leaves the world. */
    public void leaveWorld() {
        this.level = null;
        this.player = null;
        this.connection = null;
        this.currentServer = null;
        this.cameraEntity = null;
        this.gameMode = null;
    }

    /** Stand-in only: runs the tasks other threads handed to execute/schedule. */
    public void runQueuedTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    /** Handles the key mappings pressed since the last tick, as the game does in game (no screen open). */
    private void handleKeybinds() {
        // Only the hotbar, inventory, drop and use bindings are handled here. The game also
        // handles attack, chat, perspective and the other bindings, and it skips some actions for
        // spectators.
        if (player == null) return;
        for (int i = 0; i < 9; i++) {
            if (options.keyHotbarSlots[i].consumeClick()) player.getInventory().setSelectedSlot(i);
        }
        while (options.keyInventory.consumeClick()) {
            gui.setScreen(new InventoryScreen(player));
        }
        while (options.keyDrop.consumeClick()) {
            player.drop(hasControlDown());
        }
        while (options.keyUse.consumeClick()) {
            startUseItem();
        }
    }

    /** A right click: uses the held item (the server would act on it). */
    private void startUseItem() {
        if (rightClickDelay > 0 || gameMode == null || player == null) return;
        // Only the four-tick delay is set here. No item is used, nothing is sent, and no repeat
        // fires while the key stays held, as it would in the game.
        rightClickDelay = 4;
    }

    /** Stand-in only: one client tick of the game's own input handling. */
    public void tickInput() {
        if (rightClickDelay > 0) rightClickDelay--;
        if (gui.screen() == null) handleKeybinds();
    }

    /** Whether the entity shows the glowing outline: the server set it glowing. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        // The game also outlines players while a spectator holds the spectator-outlines key. This
        // code checks only the glowing flag.
        return entity.isCurrentlyGlowing();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingTasks.add(task);
    }

    public CompletableFuture<Void> schedule(Runnable task) {
        if (isSameThread()) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        pendingTasks.add(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }

    public void setScreenAndShow(@Nullable Screen screen) {
        gui.setScreen(screen);
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    /** Reloads the client resources: Fabric's reload listeners run, then the future completes. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // This completes at once, right after Fabric's reload listeners run. The game reloads over
        // later frames behind a loading screen and completes the future only then.
        ResourceReloaders.reload(PackType.CLIENT_RESOURCES, getResourceManager());
        return CompletableFuture.completedFuture(null);
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public @Nullable ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        // These values are fixed here. The game reports whether an integrated server runs, whether
        // the window has focus, and the measured frame rate.
        return false;
    }

    public @Nullable Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    public boolean hasControlDown() {
        return keyboardHandler.isControlDown();
    }

    public boolean hasShiftDown() {
        return keyboardHandler.isShiftDown();
    }

    public boolean hasAltDown() {
        return keyboardHandler.isAltDown();
    }

    public boolean isWindowActive() {
        return true;
    }

    public int getFps() {
        return 60;
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public @Nullable Music getSituationalMusic() {
        // This always returns null here. The game picks the music from the open screen, the level
        // and where the player is.
        return null;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Stand-in only: the resources the client reads (the launcher sets them up). */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public ChatListener getChatListener() {
        return chatListener;
    }

    public SplashManager getSplashManager() {
        return splashManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public net.minecraft.server.packs.VanillaPackResources getVanillaPackResources() {
        return vanillaPackResources;
    }

    public net.minecraft.client.resources.language.LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public PlayerSkinRenderCache playerSkinRenderCache() {
        return playerSkinRenderCache;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ProfileKeyPairManager getProfileKeyPairManager() {
        return profileKeyPairManager;
    }
}
