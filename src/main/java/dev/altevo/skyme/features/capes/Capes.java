/*
 * Ties the cape feature into the client: init loads the catalog, pack and store, then registers a
 * tick handler for the open key and sync, a join handler, the /cape and /capes commands and a
 * button on the skin screen. Rendering calls apply or capeFor with a player UUID. The local
 * player's texture key comes from the selected config entry and other players' from CapeSync, and
 * both go through one shared texture cache. select and storeChanged reset the cached own selection
 * so that the next render looks it up again.
 */
package dev.altevo.skyme.features.capes;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.options.SkinCustomizationScreen;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The entire capes feature wired together: own-cape hook on player render, the
 * open key, the <code>/capes</code> command, the skin-screen button. Remote
 * capes are read from {@link CapeSync} by player UUID.
 */
public final class Capes {
    /**
     * Registered once when the class loads; the tick handler drains its queued clicks.
     */
    private static final KeyMapping OPEN = KeyMappingHelper.registerKeyMapping(
        new KeyMapping("key.skyme.openCapes", InputConstants.Type.KEYSYM, -1, SkyMe.KEYBINDING_CATEGORY));

    /** Small cache of loaded textures by texture key, cleared when it grows past 96. */
    private static final Map<String, CapeTextures.Loaded> FAST = new HashMap<>();
    /**
     * The selection that ownKey and ownFrametime were last resolved for; null makes the next
     * ownKey call look them up in the catalog again.
     */
    private static @Nullable CapeRef ownRef;
    private static @Nullable String ownKey;
    /**
     * Frame time for the own cape; 2 is also the value used when the selected entry is not in the
     * catalog.
     */
    private static int ownFrametime = 2;

    private Capes() {
    }

    public static void init() {
        // Catalog, pack and store are prepared before any listener is registered.
        CapeCatalog.load();
        CapePack.ensure();
        CapeStore.refresh();
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // Drains every click queued since the last tick; the menu opens only when no screen is
            // showing, so extra presses do nothing.
            while (OPEN.consumeClick()) {
                if (minecraft.gui.screen() == null) {
                    minecraft.gui.setScreen(new CapesScreen(null));
                }
            }
            // Runs every client tick, whether or not the key was pressed.
            CapeSync.tick(minecraft);
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Fires on every join; the watcher itself returns early after the first one of a
            // launch.
            CapeSync.joined();
            OfficialCapeWatcher.joined();
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            // Both literals build the same tree, so /cape and /capes behave alike.
            dispatcher.register(command("cape"));
            dispatcher.register(command("capes"));
        });
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            // Only the skin customization screen gets the button.
            if (!(screen instanceof SkinCustomizationScreen)) {
                return;
            }
            // top right corner of the skin screen
            Button button = Button.builder(Component.translatable("skyme.capes.button"),
                    btn -> minecraft.gui.setScreen(new CapesScreen(screen)))
                .bounds(width - 92, 6, 86, 20)
                .tooltip(Tooltip.create(Component.translatable("skyme.capes.button.@Tooltip")))
                .build();
            // With x = width - 92 and a width of 86 the button ends 6 pixels from the right edge,
            // matching its y of 6; clicking it opens the capes menu with the skin screen as its
            // parent.
            Screens.getWidgets(screen).add(button);
        });
    }

    /** <code>/cape &lt;name&gt;</code> and <code>/capes &lt;name&gt;</code> select by name. */
    public static LiteralArgumentBuilder<FabricClientCommandSource> command(String literal) {
        // Without an argument the command opens the menu through Scheduler; greedyString takes the
        // rest of the line, so a name with spaces reaches pickByCommand whole.
        return ClientCommands.literal(literal)
            .executes(Scheduler.openScreenCommand(() -> new CapesScreen(null)))
            .then(ClientCommands.argument("cape", StringArgumentType.greedyString())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(commandIds(), builder))
                .executes(context -> {
                    pickByCommand(StringArgumentType.getString(context, "cape"));
                    // Always reports success, even for an unknown name; that failure is shown as a
                    // chat message instead.
                    return 1;
                }));
    }

    /**
     * Suggestions are built on each request, so catalog changes show up without registering again.
     * Built-in capes are offered by bare id and other kinds by the ref's string form, and OWNED
     * entries are left out because pickByCommand rejects them.
     */
    private static List<String> commandIds() {
        List<String> ids = new ArrayList<>();
        ids.add("none");
        for (CapeCatalog.Entry entry : CapeCatalog.all()) {
            if (entry.group() != CapeCatalog.Group.OWNED) {
                ids.add(entry.ref().kind().equals("builtin") ? entry.ref().id() : entry.ref().toString());
            }
        }
        return ids;
    }

    private static void pickByCommand(String text) {
        String query = text.strip();
        // Checked case-insensitively before any catalog lookup, so "none" or "NONE" always clears
        // the cape.
        if (query.equalsIgnoreCase("none")) {
            select(CapeRef.NO_CAPE);
            SkyMe.message(Component.translatable("skyme.capes.picked.none").withStyle(ChatFormatting.GRAY));
            return;
        }
        CapeCatalog.Entry entry = findByText(query);
        // Owned-group entries can be found but not picked by command; both cases get the same
        // unknown message.
        if (entry == null || entry.group() == CapeCatalog.Group.OWNED) {
            SkyMe.message(Component.translatable("skyme.capes.unknown", query).withStyle(ChatFormatting.RED));
            return;
        }
        select(entry.ref());
        SkyMe.message(Component.translatable("skyme.capes.picked",
                Component.literal(entry.name()).withStyle(ChatFormatting.AQUA))
            .withStyle(ChatFormatting.GRAY));
    }

    /** Accepts a bare id, preferring built-in capes, or a full <code>kind:id</code> ref. */
    static CapeCatalog.@Nullable Entry findByText(String text) {
        // Text with a colon is parsed as a full ref and looked up exactly, skipping both id
        // searches.
        if (text.contains(":")) {
            return CapeCatalog.find(CapeRef.parse(text));
        }
        // First pass: a built-in with this id wins, so if "x" exists both as a built-in and as
        // another kind, the built-in one is returned.
        for (CapeCatalog.Entry entry : CapeCatalog.all()) {
            if (entry.ref().id().equals(text) && entry.ref().kind().equals("builtin")) {
                return entry;
            }
        }
        // Second pass: the first entry of any kind with this id, in catalog order.
        for (CapeCatalog.Entry entry : CapeCatalog.all()) {
            if (entry.ref().id().equals(text)) {
                return entry;
            }
        }
        return null;
    }

    public static CapesConfig config() {
        // Falls back to a fresh default when the manager is not initialized or has no capes
        // section; that default is not stored, so writes to it are lost.
        SkyMeConfig config = SkyMeConfigManager.isInitialized() ? SkyMeConfigManager.get() : null;
        return config == null || config.capes == null ? new CapesConfig() : config.capes;
    }

    public static boolean animate() {
        return config().animate;
    }

    /** Selects a cape, activates it if it is an owned one, and schedules a re-share. */
    public static void select(CapeRef ref) {
        CapeRef selected = ref == null ? CapeRef.NO_CAPE : ref;
        SkyMeConfigManager.update(config -> {
            config.capes.selectedKind = selected.kind();
            config.capes.selectedId = selected.id();
        });
        // Forces ownKey to resolve the texture again on the next frame.
        ownRef = null;
        if (selected.kind().equals("owned")) {
            // Owned capes also need activation in OwnedCapes; other kinds only need the config
            // change.
            OwnedCapes.activate(selected.id());
        }
        CapeSync.scheduleShare();
    }

    /** Re-indexes the own store after menu changes and drops the texture cache. */
    public static void storeChanged() {
        CapeStore.refresh();
        ownRef = null;
        // Clearing both caches makes the next render resolve the own cape and every texture from
        // the refreshed store.
        FAST.clear();
    }

    /** Patches an avatar's cape texture. */
    public static void apply(AvatarRenderState state, UUID uuid) {
        CapesConfig config = config();
        // When capes are disabled the render state is left untouched, for the local player and
        // remote players alike.
        if (!config.enabled) {
            return;
        }
        CapeTextures.Loaded capes = capeFor(uuid, config);
        if (capes != null) {
            state.skin = capes.patch(state.skin);
        }
    }

    /** The cape texture a UUID should show this frame, local or remote, or none. */
    public static CapeTextures.@Nullable Loaded capeFor(UUID uuid) {
        return capeFor(uuid, config());
    }

    private static CapeTextures.@Nullable Loaded capeFor(UUID uuid, CapesConfig config) {
        // The local player is matched by profile id; only that UUID uses the config selection.
        if (uuid.equals(Minecraft.getInstance().getUser().getProfileId())) {
            String key = ownKey(config);
            return key == null ? null : loaded(key, ownFrametime);
        }
        CapeSync.Remote remote = CapeSync.remote(uuid);
        // A remote without a texture key shows no cape.
        return remote == null || remote.textureKey() == null ? null : loaded(remote.textureKey(), remote.frametime());
    }

    private static @Nullable String ownKey(CapesConfig config) {
        // Resolves again only when the selected kind or id differs from the cached ref, so most
        // frames just return the cached key.
        if (ownRef == null
            || !ownRef.kind().equals(config.selectedKind) || !ownRef.id().equals(config.selectedId)) {
            CapeRef ref = config.selected();
            ownRef = new CapeRef(config.selectedKind == null ? "none" : config.selectedKind,
                config.selectedId == null ? "" : config.selectedId);
            CapeCatalog.Entry entry = CapeCatalog.find(ref);
            // A selection missing from the catalog caches a null key, so no cape is drawn until
            // the selection changes.
            ownKey = entry == null ? null : entry.textureKey();
            ownFrametime = entry == null ? 2 : entry.frametime();
        }
        return ownKey;
    }

    private static CapeTextures.@Nullable Loaded loaded(String key, int frametime) {
        CapeTextures.Loaded texture = FAST.get(key);
        // A released texture counts as a miss and is loaded again from the catalog.
        if (texture != null && !texture.released()) {
            texture.touch();
            return texture;
        }
        texture = CapeCatalog.texture(key, frametime);
        if (texture != null) {
            // The whole cache is dropped instead of evicting one entry: at 96 entries one more is
            // added, and at 97 the next miss clears the map and starts again with one.
            if (FAST.size() > 96) {
                FAST.clear();
            }
            FAST.put(key, texture);
        } else {
            // A failed load also removes any released entry left under that key.
            FAST.remove(key);
        }
        return texture;
    }

    /** The catalog entry of the currently selected cape, if any. */
    public static CapeCatalog.@Nullable Entry selectedEntry() {
        // Reads the config directly rather than the ownRef cache.
        return CapeCatalog.find(config().selected());
    }
}
