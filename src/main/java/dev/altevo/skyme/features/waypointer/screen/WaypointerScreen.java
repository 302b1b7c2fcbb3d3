/*
 * Lists the current zone's routes as a flat sequence: folder headers, each followed by its routes,
 * then the routes in no folder. The list is filtered by the search text and paged by scroll. Every
 * change, whether typing, scrolling, toggling a route or importing, goes through rebuildWidgets,
 * which reruns init and rebuilds the list from the manager. Editing, export options, catalog and
 * settings open other screens with this one as parent. Import and export results appear in the
 * status line.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.codec.RouteLibraryMetadata;
import dev.altevo.skyme.features.waypointer.codec.WaypointExportCodec;
import dev.altevo.skyme.features.waypointer.codec.WaypointImporter;
import dev.altevo.skyme.features.waypointer.color.RouteColorPolicy;
import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.i18n.Counts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The route list of the current zone, by folder, with a search box. A route opens its editor;
 * the eye shows or hides it. Routes can be created, imported from and exported to the clipboard.
 */
public class WaypointerScreen extends Screen {
    /**
     * Each list row takes 22 pixels including the gap.
     */
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 2;

    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    /**
     * The search text and scroll position live in fields because rebuildWidgets recreates the
     * search box and every row.
     */
    private String query = "";
    private int scroll;
    private EditBox search;
    /**
     * The message from the last import or export, drawn above the bottom buttons.
     */
    private Component status = Component.empty();

    public WaypointerScreen(ActiveGroupManager manager, WaypointerConfig config) {
        super(Component.translatableWithFallback("waypointer.screen.main.title", "Waypoints"));
        this.manager = manager;
        this.config = config;
    }

    private String zoneId() {
        Zone zone = manager.currentZone();
        // With no current zone the unknown zone's id is used, so listing, creating and exporting
        // still have a zone.
        return zone == null ? Zone.UNKNOWN.id() : zone.id();
    }

    @Override
    protected void init() {
        int left = width / 2 - 160;
        search = new EditBox(font, left, 28, 320, 18, Component.translatableWithFallback("waypointer.screen.main.search", "Search"));
        // Restores the text typed before the rebuild.
        search.setValue(query);
        search.setResponder(value -> {
            // Only a real change of text rebuilds. Scroll goes back to the top, and focus is set
            // again because the rebuild replaced search with a new box.
            if (!value.equals(query)) {
                query = value;
                scroll = 0;
                rebuildWidgets();
                setFocused(search);
            }
        });
        addRenderableWidget(search);

        List<Object> rows = new ArrayList<>();
        // The snapshot applies the query. rows then holds folder sections and groups mixed
        // together, told apart by instanceof below.
        RouteFolderListModel.Snapshot snapshot = RouteFolderListModel.build(manager, zoneId(), query);
        for (RouteFolderListModel.FolderSection section : snapshot.folders()) {
            rows.add(section);
            rows.addAll(section.groups());
        }
        rows.addAll(snapshot.unfiled());
        int top = 52;
        // Visible rows come from the height left under the 52-pixel top and above 56 pixels of
        // controls: at height 240 that is (240-52-56)/22 = 6.
        int visible = Math.max(1, (height - top - 56) / (ROW_H + ROW_GAP));
        // Keeps scroll inside the list: with 10 rows and 6 visible it stops at 4. When all rows
        // fit, size minus visible is negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visible));
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            int y = top + i * (ROW_H + ROW_GAP);
            Object row = rows.get(scroll + i);
            if (row instanceof RouteFolderListModel.FolderSection section) {
                // Folder headers are inactive buttons in the folder's colour with an open-folder
                // icon.
                addRenderableWidget(GuiTokens.styledButton(left, y, 320, ROW_H,
                        GuiTokens.colored(Component.literal(section.folder().name()), section.folder().color()),
                        b -> {}, null, Icons.Icon.FOLDER_OPEN)).active = false;
            } else if (row instanceof WaypointGroup group) {
                // The manager's target route gets a ▶ before its name.
                boolean target = group == manager.targetRoute();
                Component label = Component.literal((target ? "\u25b6 " : "") + group.name() + "  ")
                        .append(Counts.of("waypoint", group.size()));
                // Routes inside a folder are indented 12 pixels and made 12 narrower, so both
                // kinds end at 292, just before the eye button at 296.
                addRenderableWidget(GuiTokens.styledButton(left + (snapshot.unfiled().contains(group) ? 0 : 12), y,
                        snapshot.unfiled().contains(group) ? 292 : 280, ROW_H, label,
                        b -> MinecraftCompat.setScreen(minecraft, new GroupEditScreen(this, manager, config, group)), null));
                addRenderableWidget(GuiTokens.styledButton(left + 296, y, 24, ROW_H, Component.empty(), b -> {
                    // The eye flips whether the route is shown and notifies the manager. The
                    // rebuild then switches the icon between EYE and EYE_OFF.
                    group.setEnabled(!group.enabled());
                    manager.fireDataChanged();
                    rebuildWidgets();
                }, null, group.enabled() ? Icons.Icon.EYE : Icons.Icon.EYE_OFF));
            }
        }

        int bottom = height - 26;
        int buttonW = 62;
        addRenderableWidget(GuiTokens.styledButton(left, bottom, buttonW, 20,
                Component.translatableWithFallback("waypointer.screen.main.new", "New"), b -> createRoute(), null));
        addRenderableWidget(GuiTokens.styledButton(left + 65, bottom, buttonW, 20,
                Component.translatableWithFallback("waypointer.screen.main.import", "Import"), b -> importClipboard(), null));
        addRenderableWidget(GuiTokens.styledButton(left + 130, bottom, buttonW, 20,
                Component.translatableWithFallback("waypointer.screen.main.export", "Export"), b -> exportZone(), null));
        addRenderableWidget(GuiTokens.styledButton(left + 195, bottom, buttonW, 20,
                Component.translatableWithFallback("waypointer.screen.main.catalog", "Catalog"), b -> RouteCatalogScreen.open(this), null));
        addRenderableWidget(GuiTokens.styledButton(left + 260, bottom, 60, 20, Component.empty(),
                b -> MinecraftCompat.setScreen(minecraft, new SettingsScreen(this, config, WaypointerClient.dungeonConfig())),
                null, Icons.Icon.GEAR));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x80000000);
        // The heading joins the title with the display label of the current zone.
        graphics.centeredText(font, Component.literal(title.getString() + " \u2013 " + WaypointerZoneCatalog.displayZoneLabel(zoneId())),
                width / 2, 12, 0xFFFFFFFF);
        graphics.centeredText(font, status, width / 2, height - 40, 0xFFB0B6BE);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls one row per wheel notch whatever the delta. Only the lower bound is applied
        // here; init caps the upper one.
        scroll = Math.max(0, scroll - (int) Math.signum(scrollY));
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    private void createRoute() {
        String zone = zoneId();
        // The default name counts the zone's routes, so with two already present the new one is
        // Route 3. The skip-ahead setting comes from the config.
        WaypointGroup group = WaypointGroup.create("Route " + (manager.groupsForZone(zone).size() + 1), zone,
                config.skipAheadMechanicEnabled());
        manager.add(group);
        // The route is marked as edited right after being added, then opened in its editor with
        // this screen as parent.
        manager.noteRouteEdited(group);
        MinecraftCompat.setScreen(minecraft, new GroupEditScreen(this, manager, config, group));
    }

    /** Imports whatever route text is on the clipboard. */
    private void importClipboard() {
        try {
            // Decoding failures surface as IllegalArgumentException, whose message becomes the
            // status. A failure in decode adds nothing.
            WaypointImporter.ImportResult result = WaypointImporter.decode(minecraft.keyboardHandler.getClipboard());
            // Copied into a mutable list that both the colour defaults and the folder creation
            // receive.
            List<WaypointGroup> groups = new ArrayList<>(result.groups());
            // Routes from other formats get the config's import colour defaults, while routes from
            // Waypointer's own format keep theirs.
            if (result.source() != WaypointImporter.Source.WAYPOINTER) RouteColorPolicy.applyImportedRouteDefaults(groups, config);
            // Adding and folder creation run in one manager batch, and the folders are created
            // after every route is in.
            manager.batch(() -> {
                for (WaypointGroup group : groups) manager.add(group);
                result.metadata().createFolders(manager, groups);
            });
            status = Component.translatableWithFallback("waypointer.screen.main.imported", "Imported %s (%s)",
                    Counts.of("route", groups.size()), Counts.of("waypoint", result.waypointCount()));
        } catch (IllegalArgumentException e) {
            status = Component.translatableWithFallback("waypointer.screen.main.import_failed", "Couldn't import: %s", e.getMessage());
        }
        rebuildWidgets();
    }

    /** Exports the zone's listed routes to the clipboard, after the export options. */
    private void exportZone() {
        // The search text is not passed, and routes come in the order that orderedRoutes gives.
        List<WaypointGroup> groups = RouteFolderListModel.orderedRoutes(manager, zoneId());
        if (groups.isEmpty()) {
            status = Component.translatableWithFallback("waypointer.screen.main.export_empty", "No routes to export");
            rebuildWidgets();
            return;
        }
        // Always exports in Waypointer's own format. The options screen gets that target and the
        // subwaypoint flags worked out from the routes.
        WaypointExportCodec.Target target = WaypointExportCodec.Target.WAYPOINTER;
        MinecraftCompat.setScreen(minecraft, new ExportOptionsScreen(this, config, target,
                WaypointExportCodec.subwaypointsForceFlags(groups), () -> {
                    try {
                        // Runs only when the options screen calls back. An encoding failure
                        // becomes the status and the clipboard is left untouched.
                        String text = WaypointExportCodec.encode(target, groups, WaypointExportCodec.options(config, ""), config,
                                RouteLibraryMetadata.of(manager, groups));
                        minecraft.keyboardHandler.setClipboard(text);
                        status = Component.translatableWithFallback("waypointer.screen.main.exported",
                                "Copied %s to the clipboard", Counts.of("route", groups.size()));
                    } catch (IllegalArgumentException e) {
                        status = Component.translatableWithFallback("waypointer.screen.main.export_failed", "Couldn't export: %s", e.getMessage());
                    }
                    rebuildWidgets();
                }));
    }
}
