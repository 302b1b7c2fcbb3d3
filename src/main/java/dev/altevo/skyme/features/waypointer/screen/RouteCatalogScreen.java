/*
 * Lists the locally stored route catalogue, previews a chosen pack and installs it into the route
 * manager. init reads the catalogue file once through reload, which turns each entry into a
 * summary and ranks the list for the player's current zone. Each row then gets a select button and
 * an install button whose label and state come from CatalogInstallState. Selecting a pack decodes
 * it into the preview beside the list. Installing decodes it again, swaps out any groups from an
 * earlier install of the same pack and records the install. Decode and read errors go to the
 * status line.
 */
package dev.altevo.skyme.features.waypointer.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.Waypointer;
import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.catalog.CatalogInstallState;
import dev.altevo.skyme.features.waypointer.catalog.CatalogRoutePreviewData;
import dev.altevo.skyme.features.waypointer.catalog.CatalogRouteSummary;
import dev.altevo.skyme.features.waypointer.codec.WaypointCodec;
import dev.altevo.skyme.features.waypointer.codec.WaypointImporter;
import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.Storage;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The route catalogue: route packs listed in {@code catalog.json} of the Waypointer config folder
 * ({@code {"routes": [{"key", "version", "title", "zone", "downloads", "updatedAt", "verified",
 * "tags", "payload"}]}}, each payload a Waypointer share string), ranked for the current zone.
 * Installing adds a pack's routes (replacing an older install of it).
 */
public class RouteCatalogScreen extends Screen {
    static final String FILE = "catalog.json";
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 2;

    private final Screen parent;
    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    /**
     * Loaded once when the screen is built, and consulted both for each row's action and for
     * ranking.
     */
    private final CatalogInstallState installState = CatalogInstallState.load();
    private List<CatalogRouteSummary> routes = List.of();
    /**
     * Set at the start of reload, so a failed read still counts as loaded and is not retried until
     * Refresh is pressed.
     */
    private boolean loaded;
    private CatalogRouteSummary selected;
    private CatalogRoutePreview preview;
    private Component status = Component.empty();

    private RouteCatalogScreen(Screen parent, ActiveGroupManager manager, WaypointerConfig config) {
        super(Component.translatableWithFallback("waypointer.screen.route_catalog.title", "Route Catalog"));
        this.parent = parent;
        this.manager = manager;
        this.config = config;
    }

    /** Opens the catalogue over the given screen; nothing happens before the runtime started. */
    public static void open(Screen parent) {
        ActiveGroupManager manager = WaypointerClient.manager();
        if (manager == null) return;
        Minecraft client = Minecraft.getInstance();
        // Queues the screen change on the client's executor rather than making it directly.
        client.execute(() -> MinecraftCompat.setScreen(client, new RouteCatalogScreen(parent, manager, WaypointerClient.config())));
    }

    @Override
    protected void init() {
        if (!loaded) reload();
        int left = width / 2 - 200;
        int top = 30;
        int visible = Math.max(1, (height - top - 40) / (ROW_H + ROW_GAP));
        // Only the rows that fit are shown and the list has no scrolling, so the ranking decides
        // which packs appear.
        for (int i = 0; i < visible && i < routes.size(); i++) {
            CatalogRouteSummary route = routes.get(i);
            CatalogInstallState.Action action = installState.actionFor(manager, route);
            int y = top + i * (ROW_H + ROW_GAP);
            addRenderableWidget(GuiTokens.styledButton(left, y, 150, ROW_H,
                    Component.literal((route == selected ? "\u25b6 " : "") + route.title()), b -> select(route), null));
            // The install button's enabled state is derived from whether the pack has a payload
            // and whether its action is INSTALLED or LOCAL_NEWER.
            RouteCatalogUiState.Controls controls = RouteCatalogUiState.controls(true, !route.payload().isEmpty(),
                    action == CatalogInstallState.Action.INSTALLED || action == CatalogInstallState.Action.LOCAL_NEWER, false, true, false, 0);
            addRenderableWidget(GuiTokens.styledButton(left + 154, y, 46, ROW_H,
                    Component.translatableWithFallback("waypointer.screen.route_catalog.action." + action.name().toLowerCase(java.util.Locale.ROOT),
                            action.name()), b -> install(route), null)).active = controls.installEnabled();
        }
        RouteCatalogUiState.Controls controls = RouteCatalogUiState.controls(loaded, true, false, false, true, false, 0);
        addRenderableWidget(GuiTokens.styledButton(left, height - 26, 80, 20,
                Component.translatableWithFallback("waypointer.screen.route_catalog.refresh", "Refresh"), b -> {
                    reload();
                    rebuildWidgets();
                }, null)).active = controls.refreshEnabled();
        addRenderableWidget(GuiTokens.styledButton(left + 320, height - 26, 80, 20, Component.translatable("gui.done"), b -> onClose(), null));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x80000000);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        graphics.centeredText(font, status, width / 2, height - 40, 0xFFB0B6BE);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The preview is drawn after the widgets, in the right half. The empty-catalogue hint
        // shows only when nothing is being previewed.
        if (preview != null) {
            int left = width / 2 + 4;
            preview.render(graphics, font, left, 30, left + 196, height - 46, mouseX, mouseY);
        } else if (loaded && routes.isEmpty()) {
            graphics.centeredText(font, Component.translatableWithFallback("waypointer.screen.route_catalog.empty",
                    "No catalog routes (add them to %s)", FILE), width / 2, height / 2, 0xFFB0B6BE);
        }
    }

    @Override
    public void onClose() {
        MinecraftCompat.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void select(CatalogRouteSummary route) {
        selected = route;
        try {
            // Only IllegalArgumentException from decoding is caught; it clears the preview and
            // shows its message, while the selection is still kept and marked.
            preview = CatalogRoutePreview.of(CatalogRoutePreviewData.of(WaypointCodec.decodeFull(route.payload()).groups()));
        } catch (IllegalArgumentException e) {
            preview = null;
            status = Component.literal(e.getMessage());
        }
        // The rebuild moves the ▶ marker to the newly selected row.
        rebuildWidgets();
    }

    /** Adds the pack's routes, replacing those of an earlier install. */
    private void install(CatalogRouteSummary route) {
        try {
            // Decoding comes first, so a payload that fails leaves the library untouched.
            WaypointImporter.ImportResult result = WaypointImporter.decode(route.payload());
            List<String> previous = new ArrayList<>();
            // Collects the ids of groups already tagged with this pack's key, so
            // replaceGroupsAtomically drops them in the same step that adds the new ones.
            for (WaypointGroup group : manager.allGroups()) {
                if (CatalogInstallState.isFrom(group, route.key())) previous.add(group.id());
            }
            List<WaypointGroup> groups = new ArrayList<>(result.groups());
            // Tags each new group with the pack so that a later reinstall can find it.
            for (WaypointGroup group : groups) group.setRoutePack(CatalogInstallState.pack(route));
            manager.replaceGroupsAtomically(previous, groups);
            // The install is recorded only after the swap, so a failed decode never marks the pack
            // as installed.
            installState.markInstalled(route);
            status = Component.translatableWithFallback("waypointer.screen.route_catalog.installed", "Installed %s", route.title());
        } catch (IllegalArgumentException e) {
            status = Component.translatableWithFallback("waypointer.screen.route_catalog.failed", "Couldn't install: %s", e.getMessage());
        }
        // Rebuilds so each row's action label reflects the new install state.
        rebuildWidgets();
    }

    /** Reads the catalogue file and ranks it for the current zone. */
    private void reload() {
        loaded = true;
        List<CatalogRouteSummary> read = new ArrayList<>();
        Path file = Storage.directory().resolve(FILE);
        // A missing file is not an error: the list is simply empty and the empty hint shows.
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = WaypointImporter.parseBoundedJson(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement element : root.getAsJsonArray("routes")) read.add(summary(element.getAsJsonObject()));
            } catch (Exception e) {
                Waypointer.LOGGER.warn("Couldn't read the route catalog {}: {}", file, e.getMessage());
                status = Component.literal(e.getMessage());
            }
        }
        // Ranks the packs for the current zone at the current time, with each pack's install
        // action available to the ranking.
        routes = CatalogRecommendation.recommended(read, route -> installState.actionFor(manager, route),
                CatalogRecommendation.here(manager.currentZone(), null), false, Instant.now());
    }

    private static CatalogRouteSummary summary(JsonObject json) {
        List<String> tags = new ArrayList<>();
        if (json.has("tags")) for (JsonElement tag : json.getAsJsonArray("tags")) tags.add(tag.getAsString());
        // Only key is required: without it, Gson's get returns null and getAsString throws, which
        // reload catches. The other fields default to version 1, no title, zone or update time, 0
        // downloads, unverified, no tags and an empty payload.
        return new CatalogRouteSummary(json.get("key").getAsString(), json.has("version") ? json.get("version").getAsInt() : 1,
                json.has("title") ? json.get("title").getAsString() : null, json.has("zone") ? json.get("zone").getAsString() : null,
                json.has("downloads") ? json.get("downloads").getAsLong() : 0L,
                json.has("updatedAt") ? json.get("updatedAt").getAsString() : null,
                json.has("verified") && json.get("verified").getAsBoolean(), tags,
                json.has("payload") ? json.get("payload").getAsString() : "");
    }
}
