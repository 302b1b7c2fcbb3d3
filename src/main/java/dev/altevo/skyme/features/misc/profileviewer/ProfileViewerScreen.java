package dev.altevo.skyme.features.misc.profileviewer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import dev.altevo.skyme.features.misc.profileviewer.collections.CollectionsPage;
import dev.altevo.skyme.features.misc.profileviewer.dungeons.DungeonsPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.CrimsonIslePage;
import dev.altevo.skyme.features.misc.profileviewer.extra.GardenPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.MiningPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.MiscStatsPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.RiftPage;
import dev.altevo.skyme.features.misc.profileviewer.extra.TrophyFishPage;
import dev.altevo.skyme.features.misc.profileviewer.inventory.InventoryPage;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PvHighlight;
import dev.altevo.skyme.features.misc.profileviewer.modern.ModernDungeonsPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.ModernSkillsPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.ModernSlayersPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.OverviewPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PlayerCard;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvHost;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.modern.SearchPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.accessories.AccessoriesTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.bestiary.BestiaryTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.collections.CollectionsTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.crimson.CrimsonTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.events.EventsTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.fishing.FishingTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.foraging.ForagingTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.garden.GardenTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.mining.MiningTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.misc.MiscTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.museum.MuseumTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.pets.PetsTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.rift.RiftTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.storage.ItemValuePanel;
import dev.altevo.skyme.features.misc.profileviewer.modern.storage.StorageTab;
import dev.altevo.skyme.features.misc.profileviewer.skills.SkillsPage;
import dev.altevo.skyme.features.misc.profileviewer.slayers.SlayersPage;
import dev.altevo.skyme.features.misc.profileviewer.utils.Collection;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Profile viewer.
 *
 * <p>In the SkyMe style it is a single pane: a row of tabs along the top, a
 * player/armour card along the left, and the selected page filling the rest.
 * Tabs without a SkyMe-style page show their legacy page inside the pane.
 *
 * <p>Otherwise the original tabbed view is drawn.
 */
public class ProfileViewerScreen extends Screen {
    public static final Logger LOGGER = LoggerFactory.getLogger(ProfileViewerScreen.class);

    private static final Component TITLE = Component.nullToEmpty("SkyMe Profile Viewer");

    private static final int GUI_WIDTH = 322;
    private static final int GUI_HEIGHT = 189;

    /**
     * Written on loading threads and read on the render thread.
     */
    @Nullable private volatile String playerName;
    @Nullable private volatile UUID playerUuid;
    private final String requestedName;
    /** A {@code cute_name} to view instead of the player's profile of the moment. */
    @Nullable private final String requestedProfile;
    /** Last reported gap, so each one is logged once rather than every frame. */
    @Nullable private String reportedMissing;
    private JsonObject hypixelProfile;

    private JsonObject playerProfile;

    /**
     * Static, so every viewer shares it, and the latest successful fetch replaces it.
     */
    private static Map<String, List<Collection>> collections = Map.of();

    private volatile boolean profileNotFound = false;
    /**
     * Shown only once profileNotFound is set.
     */
    private volatile String errorMessage = "No Profile";
    private volatile boolean loaded = false;
    private int activePage = 0;

    public static final String[] PAGE_NAMES = {
            "Skills", "Slayers", "Dungeons", "Inventories", "Collections", "Mining", "Crimson Isle", "Trophy Fish",
            "Rift", "Garden", "Misc"
    };

    /**
     * The page keys a viewer can be opened on, for rendering tests and anyone
     * else who needs them without an instance.
     */
    public static List<String> pageNames() {
        return PAGE_KEYS;
    }

    /**
     * Whether {@code page} names a real page, case-insensitively and ignoring
     * anything that isn't a letter.
     */
    public static boolean isPageName(String page) {
        // Any spelling that pageKey maps onto PAGE_KEYS counts, so "Trophy Fish" and "trophy" both
        // pass.
        return PAGE_KEYS.contains(pageKey(page));
    }

    // The pages that can be opened directly, in their tab order, followed by the
    // extra view a player also reaches from inside them.
    private static final List<String> PAGE_KEYS = List.of(
            "overview", "skills", "slayers", "dungeons", "inventories", "storage", "accessories", "pets",
            "collections", "mining", "foraging", "fishing", "garden", "crimson", "rift", "museum",
            "bestiary", "events", "misc", "trophy");

    /**
     * The key for a page name – lower-case letters only.
     */
    private static String pageKey(String page) {
        // Only a-z survive after lower-casing, so "Crimson Isle", "crimson_isle" and "CRIMSON" all
        // give "crimson", and "Trophy Fish" gives "trophy".
        String key = page.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z]", "");
        // "Crimson Isle" answers to anything starting with "crimson".
        if (key.startsWith("crimson")) return "crimson";
        // The trophy-fish view lives inside the Fishing tab.
        if (key.startsWith("trophy")) return "trophy";
        return key;
    }

    /** Open on {@code page} instead of the remembered tab, if it names one we know. */
    private void openPage(String page) {
        String key = pageKey(page);
        if (modern) {
            // The trophy-fish view has no tab of its own in the single pane; it opens on Fishing.
            if (key.equals("trophy")) key = "fishing";
            for (int i = 0; i < tabs.size(); i++) {
                // No break: tab names are distinct, so at most one index matches, and the tab
                // stays put when none does.
                if (pageKey(tabs.get(i).name()).equals(key)) tab = i;
            }
        } else {
            for (int i = 0; i < PAGE_NAMES.length; i++) {
                if (pageKey(PAGE_NAMES[i]).equals(key)) {
                    activePage = i;
                    for (ProfileViewerNavButton b : profileViewerNavButtons) {
                        b.setToggled(b.getIndex() == i);
                    }
                }
            }
        }
    }

    /** The last ten players opened in the viewer, most recent first. */
    private static final java.util.ArrayDeque<String> RECENT_PLAYERS = new java.util.ArrayDeque<>();

    public static List<String> recentPlayers() {
        // Copied under the lock because rememberPlayer is called from the profile-loading
        // callback, which can run off the render thread while this list is read.
        synchronized (RECENT_PLAYERS) {
            return List.copyOf(RECENT_PLAYERS);
        }
    }

    private static void rememberPlayer(String name) {
        synchronized (RECENT_PLAYERS) {
            // Duplicates are matched ignoring case, so viewing "Abc" after "abc" leaves one entry,
            // with the newer spelling, at the front.
            RECENT_PLAYERS.removeIf(p -> p.equalsIgnoreCase(name));
            // Newest first; the loop below then trims from the oldest end down to ten entries.
            RECENT_PLAYERS.addFirst(name);
            while (RECENT_PLAYERS.size() > 10) RECENT_PLAYERS.removeLast();
        }
    }

    /**
     * Indexed like PAGE_NAMES; Tab.legacyIndex points into it.
     */
    private final ProfileViewerPage[] profileViewerPages = new ProfileViewerPage[PAGE_NAMES.length];
    private final List<ProfileViewerNavButton> profileViewerNavButtons = new ArrayList<>();

    @Nullable
    private RemotePlayer entity;

    private ProfileViewerTextWidget textWidget;

    private static final int MODERN_WIDTH = 480;
    private static final int MODERN_HEIGHT = 270;

    /** Width of the player card. */
    private static final int CARD_WIDTH = 108;

    /** Remembered across opens, so the viewer comes back where you left it. */
    private static int lastTab = 0;

    /**
     * The tab a viewer opened from this one starts on; {@link #selectTab}
     * already wrote to {@link #lastTab}, so without this the saved tab would
     * win over the one handed on. Used once, then reset.
     */
    private static int pendingTab = -1;

    /** One tab. {@code page} builds its SkyMe-style page, or is null for a legacy-only tab. */
    private record Tab(String name, ItemStack icon, int legacyIndex,
                       @Nullable Function<PvContext, PvModernPage> page) {}

    /**
     * Fixed when the screen is built, so a change to the style setting shows in the next viewer.
     */
    private final boolean modern = PvStyle.custom();
    private final List<Tab> tabs = new ArrayList<>();
    // Built in parallel with the legacy pages above, from the same
    // hypixelProfile/playerProfile data.
    private final @Nullable PvModernPage[] modernPages;
    // Set on the background-init thread, read on the render thread.
    private int tab;
    @Nullable private volatile PlayerCard card;
    private volatile List<PlayerCard.ProfileChoice> profileChoices = List.of();
    @Nullable private volatile SearchPage searchPage;
    /** The legacy-styled slot the cursor is over, collected while a page extracts. */
    @Nullable private ItemStack hoveredLegacyItem;
    @Nullable private EditBox searchBox;
    private boolean profileMenuOpen;
    @Nullable private volatile ItemStack playerHead;
    private long copiedAt;

    // The single-pane layout's geometry. When the viewer-scale setting isn't
    // 100%, these are in the scaled window's units, and mouse positions are
    // converted to match, so the layout code below never knows.
    private int x0;
    private int y0;
    private int w0;
    private int h0;

    /** The viewer-scale setting, capped to keep the window usable. */
    private float viewScale = 1.0F;

    /** The screen in scaled units. */
    private int vw;
    private int vh;

    /** Width of one header-bar tab, and the gap between tabs. */
    private static final int TAB = 20;
    private static final int TAB_GAP = 1;

    public ProfileViewerScreen(String playerName) {
        this(playerName, null);
    }

    public ProfileViewerScreen(String playerName, @Nullable String profileId) {
        this(playerName, profileId, null);
    }

    /**
     * View {@code playerName}. {@code profileId} picks one of their profiles by
     * its {@code cute_name} — without it they land on whichever profile they
     * play on now. {@code page}, when given, is the page to open on.
     */
    public ProfileViewerScreen(String playerName, @Nullable String profileId, @Nullable String page) {
        super(TITLE);

        this.requestedProfile = profileId;
        this.requestedName = playerName;
        ProfileViewer.onOpen();
        dev.altevo.skyme.features.misc.profileviewer.inventory.PvHighlight.clear();

        for (int i = 0; i < PAGE_NAMES.length; i++) {
            profileViewerNavButtons.add(new ProfileViewerNavButton(this, PAGE_NAMES[i], i, i == 0));
        }

        // legacyIndex -1 marks a tab with no legacy page. The others index PAGE_NAMES: Fishing's 7
        // is "Trophy Fish".
        tabs.add(new Tab("Overview", new ItemStack(Items.PAINTING), -1, OverviewPage::new));
        tabs.add(new Tab("Skills", new ItemStack(Items.DIAMOND_SWORD), 0, c ->
                new ModernSkillsPage(c.hypixelProfile(), c.playerProfile())));
        tabs.add(new Tab("Slayers", ProfileViewerUtils.createSkull("eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzkzMzZkN2NjOTVjYmY2Njg5ZjVlOGM5NTQyOTRlYzhkMWVmYzQ5NGE0MDMxMzI1YmI0MjdiYzgxZDU2YTQ4NGQifX19"),
                1, c -> new ModernSlayersPage(c.playerProfile())));
        tabs.add(new Tab("Dungeons", PvSkulls.MORT, 2, c -> new ModernDungeonsPage(c.playerProfile())));
        // Legacy-only: the inventory grid has no SkyMe-style page.
        tabs.add(new Tab("Inventories", PvSkulls.BACKPACK, 3, null));
        tabs.add(new Tab("Storage", new ItemStack(Items.BUNDLE), -1, StorageTab::new));
        tabs.add(new Tab("Accessories", PvSkulls.ACCESSORY_BAG, -1, AccessoriesTab::new));
        tabs.add(new Tab("Pets", new ItemStack(Items.BONE), -1, PetsTab::new));
        tabs.add(new Tab("Collections", PvIcons.PAINTING, 4, CollectionsTab::new));
        tabs.add(new Tab("Mining", new ItemStack(Items.IRON_PICKAXE), 5, MiningTab::new));
        tabs.add(new Tab("Foraging", new ItemStack(Items.JUNGLE_SAPLING), -1, ForagingTab::new));
        tabs.add(new Tab("Fishing", new ItemStack(Items.FISHING_ROD), 7, FishingTab::new));
        tabs.add(new Tab("Garden", new ItemStack(Items.WHEAT), 9, GardenTab::new));
        tabs.add(new Tab("Crimson Isle", PvSkulls.KUUDRA, 6, CrimsonTab::new));
        tabs.add(new Tab("Rift", PvIcons.MYCELIUM, 8, RiftTab::new));
        tabs.add(new Tab("Museum", new ItemStack(Items.GOLDEN_HORSE_ARMOR), -1, MuseumTab::new));
        tabs.add(new Tab("Bestiary", new ItemStack(Items.ZOMBIE_HEAD), -1, BestiaryTab::new));
        tabs.add(new Tab("Events", PvSkulls.HOPPITY, -1, EventsTab::new));
        tabs.add(new Tab("Misc", new ItemStack(Items.BOOK), 10, MiscTab::new));
        // modernPages is sized only after every tab is added, so its indices match tabs. The
        // starting tab below mixes an int with a long literal, so Math.clamp's long overload
        // bounds it to 0..18 for the nineteen tabs: a saved lastTab of 25 opens on 18.
        modernPages = new PvModernPage[tabs.size()];
        // A tab handed on from another viewer wins; otherwise the tab the
        // player was last on comes back with them, if that's enabled.
        this.tab = Math.clamp(pendingTab >= 0 ? pendingTab
                : ProfileViewer.config().rememberLastTab ? lastTab : 0L, 0, tabs.size() - 1);
        // The first viewer built after pendingTab was set consumes it, so a viewer opened any
        // other way falls back to the remembered tab.
        pendingTab = -1;
        // Runs after the tab is chosen, so an explicit page beats both the handed-on and the
        // remembered tab; a name no page has leaves them in place.
        if (page != null) openPage(page);

        fetchPlayerData(playerName).thenRunAsync(this::initialisePagesAndWidgets).exceptionally(exception -> {
            LOGGER.error("[SkyMe Profile Viewer] An error occurred while fetching player data!", exception);

            // A failed name lookup has already set its own message and reported it, so that
            // message is kept and the failure isn't reported twice. Any other failure takes its
            // message from the exception.
            if (!profileNotFound) {
                errorMessage = ProfileViewer.errorMessage(exception);
                report("profiles", ProfileViewer.shortReason(exception), exception, null);
            }

            profileNotFound = true;

            return null;
        });
    }

    private void initialisePagesAndWidgets() {
        // selectProfile can set profileNotFound and return normally when there are no profiles,
        // the requested profile is unknown or there is no member data. The fetch future still
        // completes, so without this guard every page would be built from a null playerProfile.
        if (profileNotFound) return;

        textWidget = new ProfileViewerTextWidget(hypixelProfile, playerProfile);
        // An empty id when the profile has none; the Garden page is still built with it.
        String profileId = hypixelProfile.has("profile_id") ? hypixelProfile.get("profile_id").getAsString() : "";

        // Each legacy page is built in its own task on the common pool and writes only its own
        // slot of profileViewerPages. Pages 5 to 10 are built one after another in a single task.
        CompletableFuture<Void> skillsPage = CompletableFuture.runAsync(() -> build(0, () -> new SkillsPage(hypixelProfile, playerProfile)));
        CompletableFuture<Void> slayersPage = CompletableFuture.runAsync(() -> build(1, () -> new SlayersPage(playerProfile)));
        CompletableFuture<Void> dungeonsPage = CompletableFuture.runAsync(() -> build(2, () -> new DungeonsPage(playerProfile)));
        CompletableFuture<Void> inventoryPage = CompletableFuture.runAsync(() -> build(3, () -> new InventoryPage(playerProfile)));
        CompletableFuture<Void> collectionsPage = CompletableFuture.runAsync(() -> build(4, () -> new CollectionsPage(hypixelProfile, playerProfile)));
        CompletableFuture<Void> extraPages = CompletableFuture.runAsync(() -> {
            build(5, () -> new MiningPage(playerProfile));
            build(6, () -> new CrimsonIslePage(playerProfile));
            build(7, () -> new TrophyFishPage(playerProfile));
            build(8, () -> new RiftPage(playerProfile));
            // The Garden page gets a supplier, not data; the report fires only when that request
            // fails, and it is tagged with the profile id.
            build(9, () -> new GardenPage(playerProfile, () -> ProfileViewer.garden(profileId)
                    // HTTP 404 means there's no Garden data for this profile,
                    // which is reported as such; anything else with its reason.
                    .whenComplete((g, e) -> {
                        if (e == null) return;
                        // A 404 is recognised by the message text only, so a different wording
                        // from errorMessage sends it down the generic branch.
                        report("Garden", ProfileViewer.errorMessage(e).contains("HTTP 404")
                                ? "no Garden data for this profile, HTTP 404" : ProfileViewer.shortReason(e), e,
                                "profile " + profileId);
                    })));
            build(10, () -> new MiscStatsPage(hypixelProfile, playerProfile));
        });

        // The SkyMe-style view builds the card, the search and each page from
        // the same data.
        CompletableFuture<Void> modernPages = !modern ? CompletableFuture.completedFuture(null)
                : CompletableFuture.runAsync(() -> {
            PvContext context = new PvContext(hypixelProfile, playerProfile, playerUuid, playerName, textWidget);
            // The card and the search are guarded separately, so either can fail and stay null
            // while the pages still build. With no search page, searching() is never true.
            try {
                card = new PlayerCard(context);
            } catch (Exception exception) {
                LOGGER.error("[SkyMe Profile Viewer] Couldn't build the player card", exception);
            }
            try {
                SearchPage search = new SearchPage(playerProfile);
                search.attach(host);
                searchPage = search;
            } catch (Exception exception) {
                LOGGER.error("[SkyMe Profile Viewer] Couldn't build the search", exception);
            }
            for (int i = 0; i < tabs.size(); i++) {
                Tab t = tabs.get(i);
                // Tabs without a page factory keep a null slot, which extractContent reads as
                // "show the legacy page".
                if (t.page() != null) buildModern(i, t.name(), () -> t.page().apply(context));
            }
        });

        // In the legacy style the SkyMe-style future is already complete, so this waits only for
        // the legacy pages. build and buildModern catch their own exceptions, so this only fails
        // on something outside them, and then the whole load is reported as unprocessable.
        CompletableFuture.allOf(skillsPage, slayersPage, dungeonsPage, inventoryPage, collectionsPage, extraPages,
                        modernPages)
                // Hop to the render thread before touching widget state.
                .thenRunAsync(() -> {
                    // loaded is set on the render thread before rebuildWidgets. rebuildWidgets
                    // re-runs init, and that is what registers the buttons of the pages built in
                    // the background.
                    loaded = true;
                    rebuildWidgets();
                }, Minecraft.getInstance())
                .exceptionally(exception -> {
                    LOGGER.error("[SkyMe Profile Viewer] An error occurred while initializing widgets!", exception);

                    errorMessage = "Unable to process player data!";
                    profileNotFound = true;
                    report("profile data", "couldn't process it", exception, null);

                    return null;
                });
    }

    /**
     * Build one page, falling back to a notice instead of propagating, so one
     * page that can't read its data doesn't take the whole viewer down.
     */
    private void build(int index, java.util.function.Supplier<ProfileViewerPage> page) {
        try {
            profileViewerPages[index] = page.get();
        } catch (Exception exception) {
            LOGGER.error("[SkyMe Profile Viewer] Couldn't build the {} page", PAGE_NAMES[index], exception);
            // A FailedPage keeps the slot non-null. A null slot draws as "Loading..." for as long
            // as it stays null, so this notice is what tells the player the page gave up.
            profileViewerPages[index] = new FailedPage("Couldn't read this player's "
                    + PAGE_NAMES[index] + " data (" + exception.getClass().getSimpleName()
                    + "). [Copy log] in chat has the details.");
            report(PAGE_NAMES[index] + " page", "couldn't read the data, "
                    + exception.getClass().getSimpleName(), exception, null);
        }
    }

    private void buildModern(int index, String name, java.util.function.Supplier<PvModernPage> page) {
        try {
            PvModernPage built = page.get();
            built.attach(host);
            // Stored only once attach has succeeded. A page that throws leaves its slot null, and
            // the tab then falls back to its legacy page, or to "No data" for a tab that has none.
            modernPages[index] = built;
        } catch (Exception exception) {
            LOGGER.error("[SkyMe Profile Viewer] Couldn't build the SkyMe-style {} page", name, exception);
            report(name + " page", "couldn't read the data, "
                    + exception.getClass().getSimpleName(), exception, null);
        }
    }

    /** How pages reach the rest of the viewer — built once, handed to every page. */
    private final PvHost host = new PvHost() {
        public void openTab(String name) {
            for (int i = 0; i < tabs.size(); i++) {
                // Matched ignoring case; a name no tab has does nothing.
                if (tabs.get(i).name().equalsIgnoreCase(name)) selectTab(i);
            }
        }

        public void search(String query) {
            if (searchBox == null) return;
            searchBox.setValue(query);
            setFocused(searchBox);
        }

        public void openInventory(String key, int slot, String item) {
            // The Inventories tab (legacy page 3) has no SkyMe-style page, so this shows the
            // legacy grid, which the lines below point at the slot.
            openTab("Inventories");
            // Leave the search box, so keys go to the inventory page.
            if (searchBox != null && searchBox.isFocused()) setFocused(null);
            // Only when page 3 was built as an InventoryPage; a FailedPage in its place is
            // skipped.
            if (profileViewerPages[3] instanceof InventoryPage inventory) inventory.show(key, slot);
            PvHighlight.set(item);
        }
    };

    /**
     * Log a problem with the viewed player's data, under their name, so a user
     * reporting a hole has already done the diagnosing.
     */
    private void report(String source, String cause, @Nullable Throwable thrown, @Nullable String detail) {
        // "User not found" is the placeholder set when the name lookup fails, so the report falls
        // back to the name that was asked for.
        PvDiagnostics.report(playerName != null && !"User not found".equals(playerName)
                ? playerName
                : requestedName, playerUuid, source, cause, thrown, detail);
    }

    /** Stands in for a page whose data couldn't be read, so one bad page can't sink the rest. */
    private static final class FailedPage implements ProfileViewerPage {
        private final String message;

        private FailedPage(String message) {
            this.message = message;
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX,
                                       int mouseY, float tickDelta, int windowX, int windowY) {
            var mc = Minecraft.getInstance();
            java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                    mc.font.split(Component.literal(message), 200);
            // Centres the block on windowY + 73. Each line takes 10 pixels, so three lines start
            // at windowY + 63.
            int y = windowY + 73 - (lines.size() - 1) * 5;
            for (var line : lines) {
                PvStyle.centeredLabel(g, mc.font, line, windowX + 107, y);
                y += 10;
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (modern) {
            extractModern(g, mouseX, mouseY, delta);
            return;
        }
        super.extractRenderState(g, mouseX, mouseY, delta);

        // Centres the legacy window. On a 427x240 screen it starts at x 52 and y 120 - 94 + 5 =
        // 31.
        int windowX = width / 2 - GUI_WIDTH / 2;
        int windowY = height / 2 - GUI_HEIGHT / 2 + 5;

        PvStyle.plate(g, windowX, windowY, GUI_WIDTH, GUI_HEIGHT);

        for (ProfileViewerNavButton button : profileViewerNavButtons) {
            // Buttons sit 28 apart above the window; with 11 of them the last starts at windowX +
            // 284.
            button.setX(windowX + button.getIndex() * 28 + 4);
            button.setY(windowY - 28);
            button.extractRenderState(g, mouseX, mouseY, delta);
        }

        if (textWidget != null) {
            textWidget.extractRenderState(g, font, windowX + 8, windowY + 120, mouseX, mouseY);
        }

        extractPlayerEntity(g, playerName != null ? playerName : "Loading...", windowX, windowY, mouseX, mouseY);

        if (profileViewerPages[activePage] != null && !profileNotFound) {
            profileViewerPages[activePage].markWidgetsAsVisible();
            profileViewerPages[activePage].extractRenderState(g, mouseX, mouseY, delta, windowX + 93, windowY + 7);

            // A page can be missing some of its data – say so under the window
            // rather than leave a gap unexplained.
            String missing = loaded ? profileViewerPages[activePage].missingData() : null;
            // missingData is only asked once loading has finished; before that, missing is null.
            if (missing != null) {
                java.util.List<net.minecraft.util.FormattedCharSequence> lines =
                        font.split(Component.literal(missing), GUI_WIDTH);
                // Below the window when there's room, otherwise raised so the last line ends a
                // pixel above the screen's bottom. With height 240 and one line: min(31 + 189 + 3,
                // 240 - 11) = 223.
                int y = Math.min(windowY + GUI_HEIGHT + 3, height - lines.size() * 10 - 1);
                for (var line : lines) {
                    g.centeredText(font, line, width / 2, y, 0xFFFFFF55);
                    y += 10;
                }
                // Once per change, not a line every frame.
                if (!missing.equals(reportedMissing)) {
                    report(PAGE_NAMES[activePage] + " page", missing, null, null);
                }
            }
            // Cleared to null when the page has no gap, so the same gap coming back later is
            // reported again.
            reportedMissing = missing;
        } else {
            // Before the page is built, or after a failure: the message is split at 200 pixels and
            // centred on windowY + 80, in the warning colour on failure when themed.
            var lines = font.split(Component.literal(profileNotFound ? errorMessage : "Loading..."), 200);
            int y = windowY + 80 - (lines.size() - 1) * 5;
            boolean themed = PvStyle.custom();
            int colour = themed ? (profileNotFound ? dev.altevo.skyme.ui.SkyMeUi.WARN : dev.altevo.skyme.ui.SkyMeUi.TEXT)
                    : Color.WHITE.getRGB();
            for (var line : lines) {
                if (themed) {
                    g.text(font, line, windowX + 200 - font.width(line) / 2, y, colour, false);
                } else {
                    g.centeredText(font, line, windowX + 200, y, colour);
                }
                y += 10;
            }
        }
    }

    private void extractPlayerEntity(GuiGraphicsExtractor g, String username, int windowX, int windowY, int mouseX, int mouseY) {
        if (entity != null) {
            InventoryScreen.extractEntityInInventoryFollowsMouse(g, windowX + 9, windowY + 16, windowX + 89, windowY + 124, 42, 0.0625F, mouseX, mouseY, entity);
        }
        // Names longer than 15 characters are cut off, with no ellipsis.
        g.centeredText(font, username.length() > 15 ? username.substring(0, 15) : username, windowX + 94 / 2, windowY + 14, Color.WHITE.getRGB());
    }

    private CompletableFuture<Void> fetchPlayerData(String name) {
        // handle turns a failure into a normal completion, so a missing collections list never
        // fails the viewer. collections is static and keeps what it held before: the empty map on
        // first use, or an earlier viewer's list.
        CompletableFuture<Void> collectionsFuture = ProfileViewer.collections().handle((fetched, exception) -> {
            if (exception != null) {
                LOGGER.error("[SkyMe Profile Viewer] Failed to fetch collections data", exception);
                report("collections list", "Hypixel's keyless collections resource failed, "
                        + ProfileViewer.shortReason(exception), exception,
                        "GET https://api.hypixel.net/v2/resources/skyblock/collections");
            } else {
                collections = fetched;
            }

            return null;
        });

        CompletableFuture<Void> dataFuture = ProfileViewer.resolve(name).thenCompose(lookup -> {
            com.mojang.authlib.GameProfile profile = lookup.profile();
            if (profile == null) {
                playerName = "User not found";
                errorMessage = "Player UUID not found";
                profileNotFound = true;
                report("profile", "no UUID for this name – no such player, or Mojang's lookup failed", null,
                        "Name lookup: " + lookup.trace());
                // Throwing fails the data future, so initialisePagesAndWidgets never runs. The
                // constructor's exceptionally handler then finds profileNotFound already set and
                // keeps this message.
                throw new IllegalStateException("Player not found: " + name);
            }
            playerName = profile.name();
            playerUuid = profile.id();

            // The entity needs the client level, so it is built on the render thread; this lambda
            // runs on whichever thread finished the name lookup.
            Minecraft.getInstance().execute(() -> createEntity(profile));

            return ProfileViewer.profiles(profile.id()).thenAccept(response -> selectProfile(name, profile.id(), response));
        });

        // Fails only if the profile lookup fails; the collections future can't fail because handle
        // absorbed its error.
        return CompletableFuture.allOf(dataFuture, collectionsFuture);
    }

    /**
     * Pick which of {@code response}'s profiles to show and extract its members
     * data into {@link #playerProfile}. Also lists the profiles the player can
     * switch to from the profile menu.
     */
    private void selectProfile(String name, UUID uuid, JsonObject response) {
        ProfileViewer.rememberProfiles(name, response);
        // Profile members are keyed by the UUID written without dashes.
        String uuidStr = com.mojang.util.UndashedUuid.toString(uuid);
        try {
            List<JsonObject> profiles = new ArrayList<>();
            // A missing or non-array "profiles" is treated like an empty one.
            if (response.get("profiles") != null && response.get("profiles").isJsonArray()) {
                for (JsonElement prof : response.getAsJsonArray("profiles")) {
                    profiles.add(prof.getAsJsonObject());
                }
            }
            if (profiles.isEmpty()) {
                errorMessage = "No SkyBlock profiles found – Hypixel lists none for this player (never played SkyBlock?)";
                profileNotFound = true;
                report("profiles", "Hypixel lists no SkyBlock profiles", null,
                        "Response: " + dev.altevo.skyme.api.HypixelApi.snippet(response.toString()));
                return;
            }

            // A specific profile when one was asked for; otherwise whichever
            // they're on now, falling back to one that still holds their data.
            JsonObject profile = null;
            if (requestedProfile != null) {
                for (JsonObject p : profiles) {
                    // No break: if two cute names match ignoring case, the last one wins.
                    if (p.has("cute_name") && p.get("cute_name").getAsString().equalsIgnoreCase(requestedProfile)) {
                        profile = p;
                    }
                }
                if (profile == null) {
                    List<String> available = profiles.stream()
                            .filter(p -> p.has("cute_name"))
                            .map(p -> p.get("cute_name").getAsString()).toList();
                    // Shown on screen only, not sent to diagnostics, and it lists the cute names
                    // that could have been opened.
                    errorMessage = "Profile " + requestedProfile + " not found. Profiles: "
                            + String.join(", ", available);
                    profileNotFound = true;
                    return;
                }
            } else {
                for (JsonObject p : profiles) {
                    // "selected" marks the profile the player is on; if several claim it, the last
                    // one wins.
                    if (p.has("selected") && p.getAsJsonPrimitive("selected").getAsBoolean()) {
                        profile = p;
                    }
                }
                if (profile == null) {
                    // With none selected, the first profile that still holds this player's
                    // undeleted data; failing that, the first profile at all, which the member
                    // check below rejects if it isn't theirs.
                    profile = profiles.stream()
                            .filter(p -> memberOf(p, uuidStr) != null
                                    && !memberOf(p, uuidStr).has("deletion_notice"))
                            .findFirst()
                            .orElse(profiles.getFirst());
                }
            }
            hypixelProfile = profile;

            List<PlayerCard.ProfileChoice> choices = new ArrayList<>();
            // Only named profiles the player still belongs to are offered. The third value is true
            // for the profile picked above, compared by identity.
            for (JsonObject candidate : profiles) {
                JsonObject member = memberOf(candidate, uuidStr);
                if (candidate.has("cute_name") && member != null && !member.has("deletion_notice")) {
                    choices.add(new PlayerCard.ProfileChoice(
                            candidate.get("cute_name").getAsString(),
                            candidate.has("game_mode") ? candidate.get("game_mode").getAsString() : "",
                            candidate == profile));
                }
            }
            profileChoices = choices;

            JsonObject member = memberOf(profile, uuidStr);
            // Reached when the fallback took a profile without this player, or when the requested
            // profile isn't theirs.
            if (member == null) {
                errorMessage = "Skyblock profile not found";
                profileNotFound = true;
                report("profile", "the profile has no member data for this player", null,
                        "Profile " + (profile.has("cute_name") ? profile.get("cute_name").getAsString() : "?")
                                + " members: " + (profile.get("members") instanceof JsonObject m ? m.keySet() : "none"));
                return;
            }
            playerProfile = member;
            // Only viewings that found data count as history.
            if (playerName != null) rememberPlayer(playerName);

            // Worn armour dresses the viewer model.
            try {
                // A failure reading the armour is only logged; the model stays undressed and the
                // rest still loads.
                if (member.get("inventory") instanceof JsonObject inventory
                        && inventory.get("inv_armor") instanceof JsonObject armourInventory) {
                    armor = new dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader()
                            .loadItems(armourInventory);
                }
            } catch (Exception exception) {
                LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the worn armour", exception);
            }
            // dressEntity does nothing until createEntity has run, and createEntity dresses the
            // model itself, so whichever of the two runs second on the render thread leaves the
            // model dressed.
            if (modern) Minecraft.getInstance().execute(this::dressEntity);
        } catch (Exception exception) {
            errorMessage = "Skyblock profile not found";
            profileNotFound = true;
            LOGGER.warn("[SkyMe Profile Viewer] Error while looking for profile", exception);
            report("profile", "couldn't read Hypixel's answer, "
                    + exception.getClass().getSimpleName(), exception,
                    "Response: " + dev.altevo.skyme.api.HypixelApi.snippet(response.toString()));
        }
    }

    /** A profile's {@code members} entry for {@code uuidStr}, or null when this profile isn't theirs. */
    @Nullable
    private static JsonObject memberOf(JsonObject profile, String uuidStr) {
        return profile.get("members") instanceof JsonObject members
                && members.get(uuidStr) instanceof JsonObject member ? member : null;
    }

    private void createEntity(GameProfile profile){
        // Only a profile carrying textures gives the first tab a head icon. The head is set even
        // when there is no level to build the model in.
        if (!profile.properties().get("textures").isEmpty()) {
            ItemStack head = new ItemStack(Items.PLAYER_HEAD);
            head.set(net.minecraft.core.component.DataComponents.PROFILE, net.minecraft.world.item.component.ResolvableProfile.createResolved(profile));
            playerHead = head;
        }

        // With no client level there is no model, and the card shows no figure.
        if (Minecraft.getInstance().level == null) return;

        entity = new RemotePlayer(Minecraft.getInstance().level, profile) {
            public PlayerSkin getSkin() {
                return new PlayerInfo(profile, false).getSkin();
            }

            public boolean isModelPartShown(PlayerModelPart playerModelPart) {
                // Every part but the cape is drawn.
                return !playerModelPart.equals(PlayerModelPart.CAPE);
            }

            @Override
            public boolean isInvisibleTo(Player player) {
                return true;
            }
        };

        entity.setCustomNameVisible(false);
        if (modern) dressEntity();
        entity.setId(-1);
    }

    // ---- Modern-style state ------------------------------------------------

    /** Worn armour, FEET..HEAD. Read on the render thread as the model dresses. */
    private volatile List<ItemStack> armor = List.of();

    /** Right-click the card's model to take the armour off. */
    private boolean showArmor = true;

    /** Co-op member names by UUID, filled in as the lookups finish. */
    private final java.util.Map<String, String> memberNames = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Put the worn armour on the model, or take it all off. The entity only
     * renders equipment it actually carries, so hiding is just empty slots.
     */
    private void dressEntity() {
        if (entity == null) return; // not created yet – createEntity dresses it then
        List<ItemStack> worn = armor;
        EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        // Slots run FEET..HEAD to match the armour list. A shorter list leaves the higher slots
        // empty, and each stack is copied so the model holds its own.
        for (int i = 0; i < slots.length; i++) {
            entity.setItemSlot(slots[i],
                    showArmor && i < worn.size() ? worn.get(i).copy() : ItemStack.EMPTY);
        }
    }

    public void onNavButtonClick(ProfileViewerNavButton button) {
        if (modern) {
            // In the single pane a legacy nav button selects the tab that shows its page; an index
            // no tab claims lands on Overview.
            selectTab(tabOfLegacy(button.getIndex()));
            return;
        }

        // The old page's widgets are hidden first, so its buttons stop answering clicks once
        // another page is shown.
        if (profileViewerPages[activePage] != null) {
            profileViewerPages[activePage].markWidgetsAsInvisible();
        }

        profileViewerNavButtons.forEach(b -> b.setToggled(false));
        activePage = button.getIndex();
        button.setToggled(true);
    }

    @Override
    public void init() {
        // The single pane never adds the legacy nav buttons; its tab bar replaces them.
        if (modern) {
            initModern();
        } else {
            profileViewerNavButtons.forEach(this::addRenderableWidget);
        }

        // Legacy page buttons are added in both styles, because the single pane still shows legacy
        // pages for some tabs. Before loading finishes every slot is null, so the rebuild after
        // loading is what adds them.
        for (ProfileViewerPage page : profileViewerPages) {
            if (page != null && page.getButtons() != null) {
                for (AbstractWidget button : page.getButtons()) {
                    if (button != null) addRenderableWidget(button);
                }
            }
        }
    }

    // ---- Modern single-pane layout ----------------------------------------

    private void layoutModern() {
        // The viewer-scale setting shrinks or grows the whole pane; the layout
        // works in the scaled units, and mouse positions are handed over in them.
        viewScale = Math.clamp(ProfileViewer.config().viewerScale / 100f, 0.5f, 2f);
        // The screen in scaled units, truncated. A 854x480 screen at 150% gives 569x320, so the
        // pane is 480x270 at x0 44, y0 25. The clamp keeps any setting between 50% and 200%.
        vw = (int)(width / viewScale);
        vh = (int)(height / viewScale);
        // Full size at most, and always 4 pixels clear of each edge when the screen is smaller.
        w0 = Math.min(MODERN_WIDTH, vw - 8);
        h0 = Math.min(MODERN_HEIGHT, vh - 8);
        x0 = (vw - w0) / 2;
        y0 = (vh - h0) / 2;
    }

    private int contentX() { return x0 + CARD_WIDTH + 12; }

    private int contentY() { return y0 + 30; }

    /**
     * Works out to w0 - 126: 354 wide for a full-size pane.
     */
    private int contentWidth() { return (x0 + w0 - 6) - contentX(); }

    /**
     * Works out to h0 - 55: 215 high for a full-size pane, the same as the card.
     */
    private int contentHeight() { return footerY() - 4 - contentY(); }

    /** The card runs as tall as the page it sits beside. */
    private int cardHeight() { return footerY() - 4 - contentY(); }

    /**
     * 21 from the bottom: the 16-high footer controls plus a margin.
     */
    private int footerY() { return y0 + h0 - 21; }

    /**
     * 150 for a full-size pane, a third of the pane when it is narrower.
     */
    private int searchWidth() { return Math.min(150, w0 / 3); }

    /** The copy button sits at the footer's right edge; the settings button left of it. */
    private int copyButtonX() { return x0 + w0 - 6 - 78; }

    private int settingsButtonX() { return copyButtonX() - 18; }

    /** Open the settings on their Misc category, searching for the profile viewer's options. */
    private void openSettings() {
        Screen config = dev.altevo.skyme.config.SkyMeConfigScreen.create(this);
        // The config screen is shown first; the category and search are then set on the screen
        // that's up.
        minecraft.gui.setScreen(config);
        // Only a YACL screen is steered. Anything else opens on its own default, and so does a
        // YACL screen with no category named "Misc".
        if (config instanceof dev.isxander.yacl3.gui.YACLScreen yacl) {
            for (int i = 0; i < yacl.config.categories().size(); i++) {
                if (yacl.config.categories().get(i).name().getString().equalsIgnoreCase("Misc")) {
                    yacl.tabNavigationBar.selectTab(i, false);
                    // …and its search pre-filled with the viewer's options.
                    var tab = yacl.tabManager.getCurrentTab();
                    if (tab == null) return;
                    tab.visitChildren(child -> {
                        if (child instanceof dev.isxander.yacl3.gui.SearchFieldWidget search) {
                            search.setValue("profile viewer");
                        }
                    });
                    return;
                }
            }
        }
    }

    private void initModern() {
        layoutModern();

        // init runs again on every resize and after loading, rebuilding the box, so the typed
        // query is carried over.
        String query = searchBox == null ? "" : searchBox.getValue();
        searchBox = new EditBox(font, x0 + 21, footerY() + 4, searchWidth() - 18, 9,
                Component.literal("Search items"));
        searchBox.setBordered(false);
        searchBox.setMaxLength(48);
        searchBox.setTextColor(0xFFE6EAF0);
        searchBox.setHint(Component.literal("Search items…").withColor(0xA3ACB9));
        searchBox.setValue(query);
        searchBox.setResponder(q -> {
            if (searchPage != null) searchPage.setQuery(q.trim());
            // A live search borrows the content area – leaving legacy buttons
            // visible behind it would answer clicks meant for the results.
            if (!q.isBlank()) hideLegacyWidgets();
        });
        addRenderableWidget(searchBox);

        // The name field keeps its text the same way, and its visibility follows the open search.
        String name = playerBox == null ? "" : playerBox.getValue();
        playerBox = new EditBox(font, x0 + 11, contentY() + 4, 98, 9, Component.literal("Player name"));
        playerBox.setBordered(false);
        playerBox.setMaxLength(16);
        playerBox.setTextColor(0xFFE6EAF0);
        playerBox.setHint(Component.literal("Player name…").withColor(0xA3ACB9));
        playerBox.setValue(name);
        // Editing the name drops the arrow-key pick, so Enter then means what's typed.
        playerBox.setResponder(q -> playerSuggestion = -1);
        playerBox.visible = playerSearching;
        addRenderableWidget(playerBox);
    }

    // ---- Viewing another player (SkyMe-style only) -------------------------

    /** Opens the viewer on a name typed in place of the card's name. */
    @Nullable private EditBox playerBox;
    private boolean playerSearching;
    /** Arrow-key pick in the dropdown, or -1 for just what's typed. */
    private int playerSuggestion = -1;

    private void startPlayerSearch() {
        if (playerBox == null) return;
        playerSearching = true;
        playerSuggestion = -1;
        playerBox.visible = true;
        playerBox.setValue("");
        setFocused(playerBox);
    }

    private void stopPlayerSearch() {
        playerSearching = false;
        if (playerBox != null) {
            playerBox.visible = false;
            if (getFocused() == playerBox) setFocused(null);
        }
    }

    /** The dropdown: history and party first, then anyone else online, narrowed by what's typed. */
    private List<String> playerSuggestions() {
        // Lower-cased for a case-insensitive prefix match.
        String query = playerBox == null ? "" : playerBox.getValue().toLowerCase(java.util.Locale.ROOT);
        // History first, then party, then everyone online. The set drops exact duplicates only, so
        // one name in two spellings can survive into the list.
        java.util.Set<String> known = new java.util.LinkedHashSet<>(recentPlayers());
        known.addAll(dev.altevo.skyme.features.misc.party.PartyApi.partyMembers());
        if (minecraft.getConnection() != null) {
            for (PlayerInfo p : minecraft.getConnection().getOnlinePlayers()) known.add(p.getProfile().name());
        }
        // Only strings that look like player names survive, matched by prefix, and at most six are
        // shown. While playerName is still null, nobody is excluded.
        return known.stream()
                .filter(n -> n.matches("[A-Za-z0-9_]{1,16}") && n.toLowerCase(java.util.Locale.ROOT).startsWith(query))
                // Not the player already on screen – that card is the one to look at.
                .filter(n -> !n.equalsIgnoreCase(playerName))
                .limit(6).toList();
    }

    /** Open the viewer on {@code name}, back where this one was left. */
    private void openPlayer(String name) {
        stopPlayerSearch();
        // An empty field, or one holding anything but 1–16 letters, digits and underscores, just
        // closes the search.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) return;
        // The new viewer starts on this tab.
        pendingTab = tab;
        minecraft.gui.setScreen(new ProfileViewerScreen(name));
    }

    private void extractPlayerSearch(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = x0 + 6;
        int y = contentY();
        dev.altevo.skyme.ui.SkyMeUi.inset(g, x + 2, y + 1, CARD_WIDTH - 4, 13, 0xFF0B0E12);
        g.outline(x + 2, y + 1, CARD_WIDTH - 4, 13, dev.altevo.skyme.ui.SkyMeUi.ACCENT);
        if (playerBox != null) playerBox.extractRenderState(g, mouseX, mouseY, delta);

        List<String> suggestions = playerSuggestions();
        // No dropdown without suggestions, and playerSuggestionAt then finds no rows either.
        if (suggestions.isEmpty()) return;
        // The dropdown opens over the model, where there's room.
        int listY = y + 15;
        dev.altevo.skyme.ui.SkyMeUi.panel(g, x, listY, CARD_WIDTH, suggestions.size() * 12 + 4);
        for (int i = 0; i < suggestions.size(); i++) {
            int rowY = listY + 2 + i * 12;
            boolean active = i == playerSuggestion || PvKit.hovered(mouseX, mouseY,
                    x + 2, rowY, CARD_WIDTH - 4, 12);
            if (active) {
                g.fill(x + 2, rowY, x + CARD_WIDTH - 2, rowY + 12, dev.altevo.skyme.ui.SkyMeUi.HOVER);
            }
            String suggestion = suggestions.get(i);
            // Names from the history get a ↺ mark.
            boolean recent = recentPlayers().stream().anyMatch(r -> r.equalsIgnoreCase(suggestion));
            g.text(font, (recent ? "↺ " : "  ") + suggestions.get(i), x + 5, rowY + 2,
                    dev.altevo.skyme.ui.SkyMeUi.TEXT, false);
        }
    }

    /** The dropdown row under the cursor, or -1. */
    private int playerSuggestionAt(double mouseX, double mouseY) {
        int x = x0 + 6;
        int listY = contentY() + 15;
        if (mouseX < x + 2 || mouseX >= x + CARD_WIDTH - 2 || mouseY < listY + 2) return -1;
        // Rows are 12 high from listY + 2, so mouseY = listY + 29 is row 2. A point above the list
        // or past its last row gives -1.
        int row = (int)((mouseY - listY - 2) / 12);
        return row < playerSuggestions().size() ? row : -1;
    }

    private void extractModern(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        layoutModern();
        // Draw the whole pane at the viewer scale.
        org.joml.Matrix3x2fStack pose = g.pose();
        // The matrix is popped in finally, so an exception can't leave the pose scaled for
        // whatever draws next.
        pose.pushMatrix();
        pose.scale(viewScale, viewScale);
        try {
            // The cursor is converted to the same units, truncated to whole pixels.
            extractModernScaled(g, (int)(mouseX / viewScale), (int)(mouseY / viewScale), delta);
            // A tooltip deferred while scaled is replayed here, in a new
            // stratum, so it stays on top.
            if (viewScale != 1f && g instanceof dev.altevo.skyme.mixin.profileviewer.GuiGraphicsTooltipAccessor accessor) {
                // Only when scaled: the accessor hands back a tooltip held back during drawing. It
                // is cleared before running, so it shows once, and it runs before the pose is
                // popped.
                Runnable preview = accessor.skyme$getDeferredTooltip();
                if (preview != null) {
                    accessor.skyme$setDeferredTooltip(null);
                    g.nextStratum();
                    preview.run();
                }
            }
        } finally {
            pose.popMatrix();
        }
    }

    private void extractModernScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // While the profile menu is open, the pane beneath it sees no cursor,
        // so nothing under the menu reads as hovered.
        int paneX = profileMenuOpen ? -1000 : mouseX;
        int paneY = profileMenuOpen ? -1000 : mouseY;
        dev.altevo.skyme.ui.SkyMeUi.panel(g, x0, y0, w0, h0);
        extractTabs(g, paneX, paneY);
        dev.altevo.skyme.ui.SkyMeUi.accentLine(g, x0 + 4, y0 + 27, w0 - 8);
        extractCard(g, mouseX, mouseY);
        extractContent(g, paneX, paneY, delta);
        extractFooter(g, paneX, paneY, delta);
        // The overlays are drawn last so they sit over the pane.
        if (playerSearching) extractPlayerSearch(g, mouseX, mouseY, delta);
        if (profileMenuOpen) extractProfileMenu(g, mouseX, mouseY);
    }

    /**
     * The selected tab widens to show its name – but only when the widened
     * tabs still fit the bar, so they can never run off its end.
     */
    private int tabWidth(int index) {
        // While searching no tab is shown as selected, so all tabs stay narrow.
        if (index != tab || searching()) return TAB;
        int expanded = TAB + font.width(tabs.get(index).name()) + 5;
        // With 19 tabs the bar needs 379 + expanded, which must stay within w0 - 12 = 468 for a
        // full-size pane. So a name up to 64 pixels wide widens its tab; anything longer leaves it
        // at 20.
        return tabs.size() * (TAB + TAB_GAP) - TAB + expanded <= w0 - 12 ? expanded : TAB;
    }

    /** The page a legacy nav button stands for. */
    private int tabOfLegacy(int legacy) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).legacyIndex() == legacy) return i;
        }
        // An index no tab claims lands on Overview.
        return 0;
    }

    /** Which tab (if any) sits under the cursor, or -1. */
    private int tabAt(double mouseX, double mouseY) {
        // Must step across the tabs exactly as extractTabs draws them, widened tab included, or
        // clicks land on the wrong tab.
        if (mouseY < y0 + 4 || mouseY >= y0 + 4 + TAB) return -1;
        int x = x0 + 6;
        for (int i = 0; i < tabs.size(); i++) {
            int width = tabWidth(i);
            if (mouseX >= x && mouseX < x + width) return i;
            x += width + TAB_GAP;
        }
        return -1;
    }

    /** The tab bar: each tab's icon, the selected tab's name, and a caption on the right. */
    private void extractTabs(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = x0 + 6;
        int y = y0 + 4;
        for (int i = 0; i < tabs.size(); i++) {
            Tab target = tabs.get(i);
            int width = tabWidth(i);
            boolean active = i == tab && !searching();
            boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, width, TAB);
            dev.altevo.skyme.ui.SkyMeUi.control(g, x, y, width, TAB, hovered || active, true);
            if (active) g.fill(x + 2, y + TAB - 3, x + width - 2, y + TAB - 2, dev.altevo.skyme.ui.SkyMeUi.ACCENT);

            // The first tab shows the viewed player's head once their skin is known.
            ItemStack icon = i == 0 && playerHead != null ? playerHead : target.icon();
            g.fill(x + 2, y + 2, x + 18, y + 18, dev.altevo.skyme.ui.SkyMeUi.pick(0, 0x40FFFFFF));
            PvKit.icon(g, icon, x + 2, y + 2, 16);

            if (active && width > TAB) {
                g.text(font, target.name(), x + TAB + 1, y + 6, dev.altevo.skyme.ui.SkyMeUi.TEXT, false);
            }

            if (hovered) {
                // The same keys keyPressed handles: tabs 1–9 on the digits, the tenth on 0, then -
                // and =. Later tabs have no key.
                String key = i < 9 ? String.valueOf(i + 1) : i == 9 ? "0" : i == 10 ? "-" : i == 11 ? "=" : null;
                PvKit.tooltip(g, java.util.List.of(
                        Component.literal(target.name()).withStyle(net.minecraft.ChatFormatting.WHITE),
                        Component.literal((key != null ? "Key " + key + " · " : "") + "←/→ to switch")
                                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY)), mouseX, mouseY);
            }
            x += width + TAB_GAP;
        }

        // What's on screen that the tabs alone don't say, when there's room.
        String caption = searching() ? "Search"
                : tabWidth(tab) == TAB ? tabs.get(tab).name() : "Profile Viewer";
        // The caption reads "Search" while searching, the selected tab's name when that tab
        // couldn't widen to show it, and otherwise a plain title.
        int captionX = x0 + w0 - 8;
        // Drawn only when it clears the last tab by more than 6 pixels; x is now just past the
        // last tab.
        if (captionX - font.width(caption) > x + 6) {
            g.text(font, caption, captionX - font.width(caption), y + 6,
                    dev.altevo.skyme.ui.SkyMeUi.TEXT_MUTED, false);
        }
    }

    private void extractCard(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = x0 + 6;
        int y = contentY();
        int height = cardHeight();
        // The model window runs from the name to the model's feet.
        int modelH = PlayerCard.modelHeight(height);
        dev.altevo.skyme.ui.SkyMeUi.inset(g, x, y, CARD_WIDTH, modelH, dev.altevo.skyme.ui.SkyMeUi.INSET);

        String name = playerName != null ? playerName : "Loading…";
        // The name is a button: a search box takes its place to open another
        // player. It doesn't react while an overlay is open.
        boolean nameHover = !profileMenuOpen && !playerSearching
                && PvKit.hovered(mouseX, mouseY, x, y, CARD_WIDTH, 13);
        g.centeredText(font, PvKit.fit(name, CARD_WIDTH - 6), x + CARD_WIDTH / 2, y + 4,
                nameHover ? dev.altevo.skyme.ui.SkyMeUi.ACCENT : 0xFFFFFFFF);
        if (nameHover) {
            PvKit.tooltip(g, java.util.List.of(
                    Component.literal("View another player").withStyle(net.minecraft.ChatFormatting.WHITE),
                    Component.literal("Click or Ctrl+O, type a name, Enter")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)), mouseX, mouseY);
        }
        // Right-clicking the model undresses it, for looking underneath.
        boolean over3d = !profileMenuOpen && !playerSearching && !armor.isEmpty()
                && PvKit.hovered(mouseX, mouseY, x, y + 14, CARD_WIDTH, modelH - 14);
        if (over3d) {
            PvKit.tooltip(g, java.util.List.of(Component.literal(showArmor
                    ? "Right-click: hide the armour" : "Right-click: show the armour")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)), mouseX, mouseY);
        }
        if (entity != null) {
            // The model scales with its window: modelH 92 gives 34, and any window under 60 high
            // stays at 22.
            InventoryScreen.extractEntityInInventoryFollowsMouse(g, x + 4, y + 14, x + CARD_WIDTH - 4, y + modelH - 2,
                    Math.max(22, modelH * 34 / 92), 0.0625F, mouseX, mouseY, entity);
        }

        PlayerCard info = card;
        if (info == null) {
            // After a failure the card shows no "Loading…"; the error stands in the content area
            // instead.
            if (!profileNotFound) {
                g.centeredText(font, "Loading…", x + CARD_WIDTH / 2, y + modelH + 20,
                        dev.altevo.skyme.ui.SkyMeUi.TEXT_MUTED);
            }
            return;
        }

        // The level sits over the model's corner, coloured by the level.
        net.minecraft.network.chat.MutableComponent levelBadge = Component.literal("[" + info.level() + "]");
        dev.altevo.skyme.ui.SkyMeUi.pill(g, font, levelBadge, x + 3, y + modelH - 14, 0xC0000000, PvKit.levelColor(info.level()));

        // The card's details and profile button; they see no cursor while the
        // profile menu is open.
        info.render(g, x, y, CARD_WIDTH, height, profileMenuOpen ? -1000 : mouseX, profileMenuOpen ? -1000 : mouseY,
                profileMenuOpen);
    }

    /**
     * The value panel shown over legacy inventory pages.
     */
    private final ItemValuePanel modernValuePanel = new ItemValuePanel();

    private void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = contentX();
        int y = contentY();
        int width = contentWidth();
        int height = contentHeight();

        // Before loading finishes, or after a failure, only the message is drawn, its lines
        // centred vertically 10 pixels apart.
        if (profileNotFound || !loaded) {
            PvKit.card(g, x, y, width, height);
            var lines = font.split(Component.literal(profileNotFound ? errorMessage : "Loading…"), width - 20);
            int line = y + height / 2 - lines.size() * 5;
            for (var part : lines) {
                g.text(font, part, x + (width - font.width(part)) / 2, line,
                        profileNotFound ? dev.altevo.skyme.ui.SkyMeUi.WARN : 0xFFE6EAF0, true);
                line += 10;
            }
            return;
        }

        // A live search takes over the content area.
        SearchPage search = searchPage;
        // searchPage is written from the loading thread, so it is read into a local once per
        // frame.
        if (searching() && search != null) {
            search.render(g, mouseX, mouseY, delta, x, y, width, height);
            return;
        }

        PvModernPage modern = modernPages[tab];
        if (modern != null) {
            modern.render(g, mouseX, mouseY, delta, x, y, width, height);
            String gap = modern.missingData();
            // reportedMissing is shared by every tab and by the legacy branch; selectTab resets
            // it, so a gap is reported once per visit, not once per frame.
            if (gap != null && !gap.equals(reportedMissing)) {
                report(tabs.get(tab).name() + " page", gap, null, null);
            }
            reportedMissing = gap;
            return;
        }

        // No SkyMe-style page for this tab: show the legacy one at its native
        // size, centred in the content area.
        int legacy = tabs.get(tab).legacyIndex();
        // legacyIndex -1 means the tab has no legacy page.
        ProfileViewerPage legacyPage = legacy >= 0 ? profileViewerPages[legacy] : null;
        if (legacyPage == null) {
            PvKit.card(g, x, y, width, height);
            g.centeredText(font, "No data", x + width / 2, y + height / 2 - 4, 0xFFA3ACB9);
            return;
        }

        // Read once so the page and the panel agree for this frame.
        boolean panelOpen = modernValuePanel.isOpen();
        // The legacy page is 223x176, drawn at native size and centred. In a 354x215 content area
        // it starts 65 right and 19 down; a smaller area pins it to the top-left.
        legacyPage.markWidgetsAsVisible();
        // Drop any hovered item left over from before, so only this frame's is read.
        dev.altevo.skyme.features.misc.profileviewer.inventory.PvHighlight.takeHovered();
        // With the value panel open, the page sees no cursor.
        legacyPage.extractRenderState(g, panelOpen ? -1000 : mouseX, panelOpen ? -1000 : mouseY, delta,
                x + Math.max(0, (width - 223) / 2),
                y + Math.max(0, (height - 176) / 2));
        // The page reports the item its cursor was over while it drew.
        hoveredLegacyItem = panelOpen || legacy != 3
                ? null : dev.altevo.skyme.features.misc.profileviewer.inventory.PvHighlight.takeHovered();

        // The hovered item is kept only for Inventories (legacy page 3) with no panel open, and
        // mouseClicked opens the value panel on it. An open panel ends the frame here, so no gap
        // line is drawn beneath it.
        if (panelOpen) {
            modernValuePanel.render(g, mouseX, mouseY, x, y, width, height);
            return;
        }
        String gap = legacyPage.missingData();
        if (gap != null) {
            var lines = font.split(Component.literal(gap), width - 8);
            // Gap lines are stacked upwards from the content's bottom edge.
            int line = y + height - lines.size() * 10;
            for (var part : lines) {
                g.text(font, part, x + (width - font.width(part)) / 2, line, dev.altevo.skyme.ui.SkyMeUi.WARN, false);
                line += 10;
            }
            if (!gap.equals(reportedMissing)) {
                report(tabs.get(tab).name() + " page", gap, null, null);
            }
        }
        // The same reset as in the SkyMe-style branch.
        reportedMissing = gap;
    }

    private void extractFooter(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The item filter, the settings button and the copy button.
        int y = footerY();
        int width = searchWidth();
        boolean focused = searchBox != null && searchBox.isFocused();
        dev.altevo.skyme.ui.SkyMeUi.inset(g, x0 + 6, y, width, 16, dev.altevo.skyme.ui.SkyMeUi.INSET);
        if (focused) g.outline(x0 + 6, y, width, 16, dev.altevo.skyme.ui.SkyMeUi.ACCENT);
        PvKit.icon(g, new ItemStack(Items.SPYGLASS), x0 + 9, y + 3, 10);
        if (searchBox != null) searchBox.extractRenderState(g, mouseX, mouseY, delta);

        // How many matches the filter found, right of the box; the hints take
        // the space after it.
        int hintX = x0 + 6 + width + 6;
        SearchPage search = searchPage;
        if (searching() && search != null) {
            int count = search.matches();
            String found = count == 0 ? "nothing found" : count + " found";
            g.text(font, found, hintX, y + 4,
                    count == 0 ? dev.altevo.skyme.ui.SkyMeUi.TEXT_MUTED : dev.altevo.skyme.ui.SkyMeUi.GOOD, false);
            hintX += font.width(found) + 8;
        }

        // The settings button sits left of the copy button.
        int gearX = settingsButtonX();
        boolean gearHover = PvKit.hovered(mouseX, mouseY, gearX, y, 16, 16);
        dev.altevo.skyme.ui.SkyMeUi.control(g, gearX, y, 16, 16, gearHover, true);
        PvKit.icon(g, new ItemStack(Items.COMPARATOR), gearX + 3, y + 3, 10);
        if (gearHover) {
            PvKit.tooltip(g, java.util.List.of(
                    Component.literal("Profile Viewer settings").withStyle(net.minecraft.ChatFormatting.WHITE),
                    Component.literal("Viewer scale, colour-blind bars, links…")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)), mouseX, mouseY);
        }

        int copyX = copyButtonX();
        boolean hover = PvKit.hovered(mouseX, mouseY, copyX, y, 78, 16);
        // "Copied!" shows for 1.5 seconds after a copy, and the tooltip stays hidden meanwhile.
        boolean copied = System.currentTimeMillis() - copiedAt < 1500;
        // Drawn as enabled only when copySummary would act.
        dev.altevo.skyme.ui.SkyMeUi.control(g, copyX, y, 78, 16, hover, loaded && card != null);
        String label = copied ? "Copied!" : "Copy summary";
        g.text(font, label, copyX + (78 - font.width(label)) / 2, y + 4,
                copied ? dev.altevo.skyme.ui.SkyMeUi.GOOD : dev.altevo.skyme.ui.SkyMeUi.TEXT, false);
        if (hover && !copied) {
            PvKit.tooltip(g, java.util.List.of(
                    Component.literal("Copies a one-line summary of this profile")
                            .withStyle(net.minecraft.ChatFormatting.WHITE),
                    Component.literal("Ctrl+C").withStyle(net.minecraft.ChatFormatting.DARK_GRAY)), mouseX, mouseY);
        }

        // Keyboard help takes the longest version that fits between the box
        // and the settings button – it can be turned off in the settings.
        if (ProfileViewer.config().keyboardHints) {
            String hint = "";
            for (String candidate : new String[]{
                    "←/→ tabs · Tab sub-tabs · 1–9 jump · Ctrl+F search · Ctrl+O player · Ctrl+C copy",
                    "←/→ tabs · Tab sub-tabs · Ctrl+F search · Ctrl+O player",
                    "←/→ tabs · Tab · Ctrl+F find · Ctrl+O player",
                    "←/→ · Tab · Ctrl+F · Ctrl+O",
                    "←/→ · Ctrl+F"}) {
                // Candidates run longest first, and the first that fits between the match count
                // and the settings button wins. When none fits, an empty string is drawn.
                if (font.width(candidate) <= gearX - 6 - hintX) {
                    hint = candidate;
                    break;
                }
            }
            g.text(font, hint, hintX, y + 4, dev.altevo.skyme.ui.SkyMeUi.TEXT_MUTED, false);
        }
    }

    // ---- Profile menu (anchored under the card's button) -------------------

    /** One line of the menu – a profile to switch to, a co-op member to view, or text. */
    private record MenuRow(String label, @Nullable Runnable action, boolean heading, boolean current,
                           String hint) {}

    private int profileMenuX() { return x0 + 6; }

    /**
     * Starts one pixel below the card's profile button, which sits 4 below the model window and is
     * 14 high.
     */
    private int profileMenuY() { return contentY() + PlayerCard.modelHeight(cardHeight()) + 4 + 14 + 1; }

    private List<MenuRow> menuRows() {
        List<MenuRow> rows = new ArrayList<>();
        // The card already names the current profile; marking it again keeps
        // the menu self-explanatory.
        String currentProfile = hypixelProfile != null && hypixelProfile.get("cute_name") instanceof JsonPrimitive cute
                ? cute.getAsString() : "";
        for (PlayerCard.ProfileChoice choice : profileChoices) {
            // "Current" is decided by cute name ignoring case. The current row gets no action, so
            // clicking it only closes the menu.
            boolean current = choice.name().equalsIgnoreCase(currentProfile);
            rows.add(new MenuRow((choice.selected() ? "● " : "  ") + choice.label(),
                    current ? null : () -> switchProfile(choice), false, current,
                    choice.selected() ? "The profile they play on now" : "Click to view"));
        }

        // The other members of the shown profile get their own section.
        if (hypixelProfile != null && hypixelProfile.get("members") instanceof JsonObject members && playerUuid != null) {
            String self = com.mojang.util.UndashedUuid.toString(playerUuid);
            // Everyone but the viewed player, compared by UUID ignoring case, and leaving out
            // members marked deleted.
            List<String> others = members.keySet().stream()
                    .filter(uuid -> !uuid.equalsIgnoreCase(self) && members.get(uuid) instanceof JsonObject m && !m.has("deletion_notice"))
                    .toList();
            if (!others.isEmpty()) {
                rows.add(new MenuRow("Co-op members", null, true, false, ""));
                for (String uuid : others) {
                    String name = memberNames.get(uuid);
                    rows.add(new MenuRow("  " + (name != null ? name : "…"), () -> openMember(uuid),
                            false, false, "Open their Profile Viewer on " + currentProfile));
                }
            }
        }
        return rows;
    }

    /** Resolve co-op UUIDs to names, once each, so the menu isn't guessing which member is which. */
    private void resolveMemberNames() {
        if (hypixelProfile == null || !(hypixelProfile.get("members") instanceof JsonObject members)) return;
        for (String uuid : members.keySet()) {
            if (memberNames.containsKey(uuid)) continue;
            // The placeholder marks a lookup in flight, so reopening the menu doesn't start a
            // second one for the same UUID. The map is concurrent because lookups can finish on
            // another thread.
            memberNames.put(uuid, "…");
            ProfileViewer.resolve(uuid).thenAccept(profile -> {
                if (profile.profile() != null) memberNames.put(uuid, profile.profile().name());
                // The menu is drawn from {@link #memberNames} directly, so this
                // appears on the next frame – no rebuild, and no blank gap.
                else memberNames.put(uuid, uuid.substring(0, 8));
            });
        }
    }

    /** Open a co-op member's viewer on the profile shown now. */
    private void openMember(String uuid) {
        profileMenuOpen = false;
        // The member's viewer opens on this tab and on the profile shown now.
        pendingTab = tab;
        String profile = hypixelProfile != null && hypixelProfile.get("cute_name") instanceof JsonPrimitive cute
                ? cute.getAsString() : null;
        // By name when one resolved, otherwise by UUID – the resolver takes either.
        String name = memberNames.get(uuid);
        // The "…" placeholder doesn't match the name pattern, so a member still resolving is
        // opened by UUID.
        String seed = name != null && name.matches("[A-Za-z0-9_]{1,16}") ? name : uuid;
        minecraft.gui.setScreen(new ProfileViewerScreen(seed, profile));
    }

    private int profileMenuWidth() {
        int width = CARD_WIDTH;
        // At least the card's width, widened to the longest label plus 12.
        for (MenuRow row : menuRows()) width = Math.max(width, font.width(row.label()) + 12);
        return width;
    }

    /** Which row of the menu is under the cursor, or -1. */
    private int profileMenuRow(double mouseX, double mouseY) {
        int x = profileMenuX();
        int y = profileMenuY();
        if (mouseX < x || mouseX >= x + profileMenuWidth() || mouseY < y + 2) return -1;
        // Rows are 13 high from y + 2, as drawn, so mouseY = y + 30 is row 2.
        int row = (int)((mouseY - y - 2) / 13);
        return row < menuRows().size() ? row : -1;
    }

    private void extractProfileMenu(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int x = profileMenuX();
        int y = profileMenuY();
        int width = profileMenuWidth();
        List<MenuRow> rows = menuRows();
        // At least one row high, to hold the "No other profiles" line.
        dev.altevo.skyme.ui.SkyMeUi.panel(g, x, y, width, Math.max(1, rows.size()) * 13 + 4);
        if (rows.isEmpty()) {
            g.text(font, "No other profiles", x + 6, y + 5,
                    dev.altevo.skyme.ui.SkyMeUi.TEXT_MUTED, false);
            return;
        }
        int hovered = profileMenuRow(mouseX, mouseY);
        for (int i = 0; i < rows.size(); i++) {
            MenuRow row = rows.get(i);
            int rowY = y + 2 + i * 13;
            if (row.heading()) {
                // A thin rule above the section's heading.
                g.fill(x + 3, rowY + 1, x + width - 3, rowY + 2, dev.altevo.skyme.ui.SkyMeUi.PANEL_BORDER);
                g.text(font, row.label(), x + 6, rowY + 4, dev.altevo.skyme.ui.SkyMeUi.TEXT_MUTED, false);
                continue;
            }
            // Only rows with an action light up on hover; headings and the current profile don't.
            boolean highlighted = i == hovered && row.action() != null;
            if (highlighted || row.current()) {
                g.fill(x + 2, rowY, x + width - 2, rowY + 13,
                        highlighted ? dev.altevo.skyme.ui.SkyMeUi.HOVER : dev.altevo.skyme.ui.SkyMeUi.PANEL_RAISED);
            }
            if (row.current()) {
                g.fill(x + 2, rowY, x + 3, rowY + 13, dev.altevo.skyme.ui.SkyMeUi.ACCENT);
            }
            g.text(font, row.label(), x + 6, rowY + 3,
                    row.current() ? dev.altevo.skyme.ui.SkyMeUi.ACCENT : dev.altevo.skyme.ui.SkyMeUi.TEXT, false);
        }
        if (hovered >= 0 && !rows.get(hovered).heading()) {
            MenuRow row = rows.get(hovered);
            PvKit.tooltip(g, java.util.List.of(
                    Component.literal(row.label().trim()).withStyle(net.minecraft.ChatFormatting.WHITE),
                    Component.literal(row.current() ? "Shown now" : row.hint())
                            .withStyle(net.minecraft.ChatFormatting.GRAY)), mouseX, mouseY);
        }
    }

    /**
     * Whether a search is live: the query is non-blank and the search page
     * exists.
     */
    private boolean searching() {
        // A query alone isn't enough: until the background load builds the search page, the pane
        // isn't taken over.
        return searchBox != null && !searchBox.getValue().isBlank() && searchPage != null;
    }

    /** The modern page that receives events – the search overlay once it's open. */
    @Nullable private PvModernPage shownModernPage() {
        // No page receives events before loading finishes, or after a failure.
        if (!loaded || profileNotFound) return null;
        if (searching()) return searchPage;
        return modernPages[tab];
    }

    private void hideLegacyWidgets() {
        int legacy = tabs.get(tab).legacyIndex();
        if (legacy >= 0 && profileViewerPages[legacy] != null) {
            profileViewerPages[legacy].markWidgetsAsInvisible();
        }
    }

    private void selectTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        // Hides the old tab's legacy buttons while tab still names it.
        hideLegacyWidgets();
        dev.altevo.skyme.features.misc.profileviewer.inventory.PvHighlight.clear();
        modernValuePanel.close();
        tab = index;
        lastTab = index;
        profileMenuOpen = false;
        // Each tab's gap is reported afresh on the first frame after a switch.
        reportedMissing = null;
        // isEmpty rather than isBlank, so a whitespace-only query is cleared too.
        if (searchBox != null && !searchBox.getValue().isEmpty()) {
            // A query belongs to the page it was typed on.
            searchBox.setValue("");
        }
    }

    /**
     * Re-point the viewer at another of the player's profiles. It opens as a
     * fresh screen on the same tab, so nothing of this page's state lingers.
     */
    private void switchProfile(PlayerCard.ProfileChoice choice) {
        profileMenuOpen = false;
        pendingTab = tab;
        // Reopens by the resolved name, or by the name asked for when the lookup found nobody, and
        // carries the tab over.
        String who = playerName != null && !"User not found".equals(playerName) ? playerName : requestedName;
        minecraft.gui.setScreen(new ProfileViewerScreen(who, choice.name()));
    }

    // ---- Copy and keyboard ---------------------------------------------------

    /** One line that names the profile and says what's on each page. */
    private String summary() {
        StringBuilder line = new StringBuilder(playerName != null ? playerName : requestedName);
        PlayerCard info = card;
        if (info != null) {
            line.append(" · ").append(info.profileLabel()).append(" · SkyBlock ").append(info.level());
        }
        if (textWidget != null) {
            line.append(" · Networth ").append(PvKit.compact(textWidget.networth()));
            // Magical power is added only when it is non-negative.
            if (textWidget.magicalPower() >= 0) {
                line.append(" · MP ").append(PvKit.full(textWidget.magicalPower()));
            }
        }

        // Each page adds its own parts; a topic another page already gave is
        // skipped.
        java.util.Set<String> covered = new java.util.HashSet<>();
        for (PvModernPage page : modernPages) {
            String part = page == null ? null : page.summary();
            if (part == null) continue;
            for (String piece : part.split(" · ")) {
                String topic = piece.trim().split(" ")[0];
                // Pieces are deduplicated by their first word: once any page has given a
                // "Catacombs …" piece, a later one is dropped. Blank pieces are skipped before
                // their topic is recorded.
                if (!piece.isBlank() && covered.add(topic)) line.append(" · ").append(piece.trim());
            }
        }
        return line.toString();
    }

    private void copySummary() {
        // Nothing is copied until the load finishes with a card, matching the button's enabled
        // look.
        if (!loaded || card == null) return;
        minecraft.keyboardHandler.setClipboard(summary());
        copiedAt = System.currentTimeMillis();
    }

    /** A click for the pane underneath – in its own coordinates when it's scaled. */
    private net.minecraft.client.input.MouseButtonEvent scaled(net.minecraft.client.input.MouseButtonEvent event) {
        // At 100% the event is passed on unchanged. Otherwise the position is divided by the
        // scale, so 300 at 150% becomes 200, matching where layoutModern placed the widgets.
        if (viewScale == 1f) return event;
        return new net.minecraft.client.input.MouseButtonEvent(
                event.x() / viewScale, event.y() / viewScale, event.buttonInfo());
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        // Releases, drags and moves are converted too, so a widget pressed in scaled units is
        // released and dragged in the same units.
        return super.mouseReleased(modern ? scaled(event) : event);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dragX, double dragY) {
        return modern
                ? super.mouseDragged(scaled(event), dragX / viewScale, dragY / viewScale)
                : super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (modern) super.mouseMoved(mouseX / viewScale, mouseY / viewScale);
        else super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        if (!modern) return super.mouseClicked(event, doubleClick);

        // The overlays were extracted in scaled coordinates and read the cursor
        // as such, so they have to be hit-tested in the same terms.
        event = scaled(event);
        double mouseX = event.x();
        double mouseY = event.y();

        if (profileMenuOpen) {
            int row = profileMenuRow(mouseX, mouseY);
            // A click on a heading keeps the menu open. Any other click closes it, and a row's
            // action runs only after the menu is marked closed.
            if (row >= 0 && menuRows().get(row).action() == null && menuRows().get(row).heading()) return true;
            profileMenuOpen = false;
            if (row >= 0 && menuRows().get(row).action() != null) menuRows().get(row).action().run();
            return true;
        }
        if (playerSearching) {
            int pick = playerSuggestionAt(mouseX, mouseY);
            if (pick >= 0) {
                openPlayer(playerSuggestions().get(pick));
                return true;
            }
            // Clicking inside the box moves the caret rather than closing it.
            if (PvKit.hovered((int)mouseX, (int)mouseY, x0 + 6, contentY(), CARD_WIDTH, 14)) {
                // A click inside the 14-high box goes to the box and moves the caret. Anywhere
                // else closes the search, and the click carries on below.
                return super.mouseClicked(event, doubleClick);
            }
            stopPlayerSearch();
        }
        // Clicking the name opens the player search (the box takes its place).
        if (card != null && PvKit.hovered((int)mouseX, (int)mouseY, x0 + 6, contentY(), CARD_WIDTH, 13)
                && event.button() == 0) {
            // Only a left click, and only once the card exists.
            startPlayerSearch();
            return true;
        }
        // Right-click the model to take the armour off, or put it back on.
        if (event.button() == 1 && !armor.isEmpty()
                && PvKit.hovered((int)mouseX, (int)mouseY, x0 + 6, contentY() + 14,
                        CARD_WIDTH, PlayerCard.modelHeight(cardHeight()) - 14)) {
            // Only with armour to show; the hit area is the model window below the name.
            showArmor = !showArmor;
            dressEntity();
            return true;
        }
        // Order matters from here. Tabs, the profile button, settings, copy and the search strip
        // all take a click before the value panel and the page widgets see it.
        int tabIndex = tabAt(mouseX, mouseY);
        if (tabIndex >= 0) {
            selectTab(tabIndex);
            return true;
        }
        if (card != null && PlayerCard.overProfileButton(mouseX, mouseY,
                x0 + 6, contentY(), CARD_WIDTH, cardHeight())) {
            profileMenuOpen = true;
            resolveMemberNames();
            return true;
        }
        if (PvKit.hovered((int)mouseX, (int)mouseY, settingsButtonX(), footerY(), 16, 16)) {
            openSettings();
            return true;
        }
        if (PvKit.hovered((int)mouseX, (int)mouseY, copyButtonX(), footerY(), 78, 16)) {
            copySummary();
            return true;
        }
        // The rest of the search strip focuses the search box.
        if (searchBox != null && PvKit.hovered((int)mouseX, (int)mouseY, x0 + 6, footerY(), searchWidth(), 16)
                && !searchBox.isMouseOver(mouseX, mouseY)) {
            // The strip around the box focuses it; clicks on the box itself reach its widget
            // through super below.
            setFocused(searchBox);
            return true;
        }

        // The value panel sits over the pane – clicks belong to it alone.
        if (modernValuePanel.isOpen() && !searching() && modernPages[tab] == null) {
            // The value panel belongs to legacy pages only, and while it is open it takes every
            // click that got this far.
            modernValuePanel.mouseClicked(mouseX, mouseY, event.button());
            return true;
        }

        // Widgets (the search box, the name field and legacy page buttons) come before the
        // hovered-item click.
        if (super.mouseClicked(event, doubleClick)) return true;

        // A left click the page didn't claim, on a hovered inventory item,
        // opens its value panel.
        if (event.button() == 0 && hoveredLegacyItem != null && !searching()
                && modernPages[tab] == null) {
            // hoveredLegacyItem is only set on the Inventories page.
            modernValuePanel.open(hoveredLegacyItem);
            return true;
        }
        // An unclaimed click drops focus from the search box before the page sees it, so later
        // keys go to the page.
        if (searchBox != null && searchBox.isFocused()) setFocused(null);
        PvModernPage page = shownModernPage();
        return page != null && page.mouseClicked(mouseX, mouseY, event.button());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // In the pane's scaled units.
        double pickX = modern ? mouseX / viewScale : mouseX;
        double pickY = modern ? mouseY / viewScale : mouseY;
        // The value panel first, then the page's own scrolling – but not while
        // the profile menu is over the content.
        if (modern && modernValuePanel.isOpen() && modernValuePanel.mouseScrolled(pickX, pickY, scrollY)) return true;
        // The page scrolls only on vertical movement, and not while the profile menu is over it.
        if (modern && !profileMenuOpen) {
            PvModernPage page = shownModernPage();
            if (page != null && scrollY != 0 && page.mouseScrolled(pickX, pickY, scrollY)) return true;
        }
        // Screen gets the scaled position too, to match the scaled widgets.
        return super.mouseScrolled(pickX, pickY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (!modern) return super.keyPressed(event);
        int key = event.key();
        boolean ctrl = minecraft.hasControlDown();
        boolean shift = minecraft.hasShiftDown();

        // Escape closes the menu before anything else sees it; other keys with the menu open fall
        // through.
        if (profileMenuOpen && key == GLFW.GLFW_KEY_ESCAPE) {
            profileMenuOpen = false;
            return true;
        }
        // An open value panel swallows every key, Escape included, so nothing behind it reacts.
        if (modernValuePanel.isOpen()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                modernValuePanel.close();
            } else {
                modernValuePanel.keyPressed(key);
            }
            return true;
        }

        // Typing a player name takes the keys outright – the rest below is
        // for the pane, not a field with focus in it.
        if (playerSearching && playerBox != null && playerBox.isFocused()) {
            // Computed once per key press, so Enter, the arrows and Tab all work on the same list.
            List<String> suggestions = playerSuggestions();
            if (key == GLFW.GLFW_KEY_ESCAPE) { stopPlayerSearch(); return true; }
            // A pick past the end of a shrunken list falls back to what's typed.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                // On a suggestion, Enter means that name; on what's typed, it
                // means who it says – a name nobody's viewed still opens.
                openPlayer(playerSuggestion >= 0 && playerSuggestion < suggestions.size()
                        ? suggestions.get(playerSuggestion) : playerBox.getValue());
                return true;
            }
            if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
                if (!suggestions.isEmpty()) {
                    // Wraps both ways from the typed text at -1: with six suggestions, Down goes
                    // to 0 and Up to floorMod(-2, 6) = 4.
                    playerSuggestion = Math.floorMod(playerSuggestion
                            + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1), suggestions.size());
                }
                return true;
            }
            if (key == GLFW.GLFW_KEY_TAB && !suggestions.isEmpty()) {
                // With nothing picked, Tab completes to the first suggestion.
                playerBox.setValue(suggestions.get(Math.max(0, playerSuggestion)));
                return true;
            }
            // Every other key goes to the field.
            return super.keyPressed(event);
        }

        // Typing into a live search owns the keys until it lets go.
        if (searchBox != null && searchBox.isFocused()) {
            // With a query, Escape clears it and leaves the field in the same press; without one
            // it only leaves the field.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                if (!searchBox.getValue().isEmpty()) searchBox.setValue("");
                setFocused(null);
                return true;
            }
            // Enter leaves the field and keeps the results on screen.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                setFocused(null);
                return true;
            }
            // The up/down and page keys step through the results while the
            // caret sits in the field.
            boolean cycles = key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN
                    || key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN;
            SearchPage search = searchPage;
            // Keys the results don't use, arrows included, reach the box through super.
            if (cycles && searching() && search != null && search.keyPressed(key, shift, ctrl)) return true;
            return super.keyPressed(event);
        }

        PvModernPage page = shownModernPage();
        // A page that captures keys gets them ahead of the shortcuts and the tab keys, except
        // Escape, which stays free to clear the search or close the screen.
        if (page != null && page.capturesKeys() && key != GLFW.GLFW_KEY_ESCAPE
                && page.keyPressed(key, shift, ctrl)) {
            return true;
        }

        // Reports the key as handled even before the search box exists.
        if (ctrl && key == GLFW.GLFW_KEY_F) {
            if (searchBox != null) setFocused(searchBox);
            return true;
        }
        // Viewing another player from wherever this one is open.
        if (ctrl && key == GLFW.GLFW_KEY_O) {
            startPlayerSearch();
            return true;
        }
        // Copy the one-line summary.
        if (ctrl && key == GLFW.GLFW_KEY_C) {
            copySummary();
            return true;
        }

        // Escape clears the filter in one press and leaves the menu for the
        // next.
        if (key == GLFW.GLFW_KEY_ESCAPE && searchBox != null && searching()) {
            searchBox.setValue("");
            return true;
        }

        // Tab switching works only without Ctrl.
        if (!ctrl) {
            int count = tabs.size();
            if (key == GLFW.GLFW_KEY_LEFT) {
                // Wraps around: Left on Overview goes to the last tab (18), and Right on the last
                // goes back to 0.
                selectTab((tab - 1 + count) % count);
                return true;
            }
            if (key == GLFW.GLFW_KEY_RIGHT) {
                selectTab((tab + 1) % count);
                return true;
            }
            // '1'–'9' give tabs 0–8, '0' tab 9, '-' tab 10 and '=' tab 11, the same keys the tab
            // tooltips show.
            int jump = key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9 ? key - GLFW.GLFW_KEY_1
                    : key == GLFW.GLFW_KEY_0 ? 9
                    : key == GLFW.GLFW_KEY_MINUS ? 10
                    : key == GLFW.GLFW_KEY_EQUAL ? 11 : -1;
            // Guards against a tab list shorter than the key.
            if (jump >= 0 && jump < count) {
                selectTab(jump);
                return true;
            }
        }

        // Everything else goes to the page on screen.
        if (page != null && page.keyPressed(key, shift, ctrl)) return true;

        // Tab cycles the legacy inventory page's views.
        if (key == GLFW.GLFW_KEY_TAB) {
            int legacy = tabs.get(tab).legacyIndex();
            // Only when a legacy inventory page is on screen and no search is live; cycling also
            // closes the value panel.
            if (page == null && !searching() && legacy >= 0
                    && profileViewerPages[legacy] instanceof InventoryPage inventory) {
                inventory.cycle(shift);
                modernValuePanel.close();
            }
            // Tab is consumed whether or not it did anything, so it never reaches the screen's own
            // handling.
            return true;
        }

        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
        // Typing a letter with nothing focused starts a search, unless the
        // page takes the keys itself.
        boolean modernSearch = modern;
        // A lone letter with nothing focused focuses the search box first, so super.charTyped
        // hands that same letter to the box and the search starts with it. Letters typed with Ctrl
        // held, and non-letters, don't.
        if (modernSearch && searchBox != null && getFocused() == null
                && Character.isLetter(event.codepoint()) && !minecraft.hasControlDown()) {
            PvModernPage activePage = shownModernPage();
            if (activePage == null || !activePage.capturesKeys()) setFocused(searchBox);
        }
        return super.charTyped(event);
    }

    // ---- Introspection for tests -------------------------------------------

    /** True when the single-pane (SkyMe-style) view is being drawn. */
    public boolean isModernForTesting() {
        return modern;
    }

    /** Every tab, in display order, by name. */
    public java.util.List<String> tabNamesForTesting() {
        return tabs.stream().map(Tab::name).toList();
    }

    /** Switch tab as clicking or Left/Right does, including the state each switch clears. */
    public void selectTabForTesting(int index) {
        selectTab(index);
    }

    /** Where tab {@code index} is drawn, in the pane's units. */
    public int[] tabCenterForTesting(int index) {
        // Recomputes the layout so the positions hold even before the first frame.
        layoutModern();
        int x = x0 + 6;
        for (int i = 0; i < index; i++) x += tabWidth(i) + TAB_GAP;
        // y0 + 14 is the middle of the 20-high bar that starts at y0 + 4.
        return new int[]{x + tabWidth(index) / 2, y0 + 14};
    }

    /** Where the profile button is drawn, in the pane's units. */
    public int[] profileButtonCenterForTesting() {
        layoutModern();
        // The profile button spans 14 pixels from 4 below the model window, so + 7 is its middle.
        return new int[]{x0 + 6 + CARD_WIDTH / 2, contentY() + PlayerCard.modelHeight(cardHeight()) + 4 + 7};
    }

    /** Where the copy button is drawn, in the pane's units. */
    public int[] copyButtonCenterForTesting() {
        layoutModern();
        // Half of the 78x16 button in each direction.
        return new int[]{copyButtonX() + 39, footerY() + 8};
    }

    /** The shown tab. */
    public int tabForTesting() {
        return tab;
    }

    /** Which tab shows legacy page {@code index}. */
    public int tabOfLegacyForTesting(int index) {
        return tabOfLegacy(index);
    }

    /** The legacy page index under the current tab, or -1 for a tab with none. */
    public int legacyOfShownTabForTesting() {
        return tabs.get(tab).legacyIndex();
    }

    /** A SkyMe-style page, or null when that tab has none. */
    @Nullable public PvModernPage modernPageForTesting(int index) {
        return modernPages[index];
    }

    @Nullable public PlayerCard cardForTesting() {
        return card;
    }

    /** The search page, once the background load has built it. */
    @Nullable public SearchPage searchPageForTesting() {
        return searchPage;
    }

    /** Put {@code query} in the search box. */
    public void searchForTesting(String query) {
        if (searchBox != null) searchBox.setValue(query);
    }

    // ---- The profile menu ---------------------------------------------------

    public List<PlayerCard.ProfileChoice> profileChoicesForTesting() {
        return profileChoices;
    }

    public void openProfileMenuForTesting(boolean open) {
        profileMenuOpen = open;
        if (open) resolveMemberNames();
    }

    /** The menu's rows, labels bullet-free, for asserting on what the player sees. */
    public List<String> profileMenuForTesting() {
        return menuRows().stream().map(r -> r.label().trim()).toList();
    }

    // ---- Fetched data, for tests -------------------------------------------

    /** The worn armour, feet first – empty until the profile loads. */
    public List<ItemStack> armorForTesting() {
        return armor;
    }

    // ---- Viewing another player, for tests ---------------------------------

    /** Open the name field and type {@code query}, as Ctrl + O followed by keys would. */
    public void startPlayerSearchForTesting(String query) {
        startPlayerSearch();
        if (playerBox != null) playerBox.setValue(query);
    }

    /** The dropdown shown under the name field. */
    public List<String> playerSuggestionsForTesting() {
        return playerSuggestions();
    }

    /** The one-line summary Ctrl+C puts on the clipboard. */
    public String summaryForTesting() {
        return summary();
    }

    public static Map<String, List<Collection>> getCollections() {
        return collections;
    }

    public boolean isLoadedForTesting() {
        return loaded;
    }

    /** Non-null when the profile load failed with a player-facing reason. */
    @Nullable
    public String errorForTesting() {
        return profileNotFound ? errorMessage : null;
    }

    /** The name the viewer resolved, or "User not found". */
    @Nullable
    public String playerNameForTesting() {
        return playerName;
    }

    public ProfileViewerTextWidget textWidgetForTesting() {
        return textWidget;
    }

    /** A legacy page, or null until it's built. */
    public ProfileViewerPage pageForTesting(int index) {
        return profileViewerPages[index];
    }

    public List<ProfileViewerNavButton> navButtonsForTesting() {
        return profileViewerNavButtons;
    }

    public int activePageForTesting() {
        return activePage;
    }
}
