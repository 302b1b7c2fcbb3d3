/*
 * Builds the museum page of the profile viewer as a small state machine driven by each frame.
 * render() first clears the click targets and tooltip. It then calls poll(), which loads the
 * museum JSON from the shared session cache or a download and starts a background parse against
 * the museum catalog. Last, it draws the header and one of three views: the overview list, a
 * category grid or the special grid. The downloaded JSON lives in a static LRU map shared by every
 * tab instance, keyed by player and profile. Parsed results, tooltips, colours and repo stacks are
 * per-instance caches that are cleared whenever their inputs change. Clicks are matched against
 * the Hit list built by the latest render, so mouseClicked only reacts to what the previous frame
 * drew.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.museum;

import com.google.gson.JsonObject;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.CraftCost;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUIngredient;
import io.github.moulberry.repo.data.NEURecipe;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.jspecify.annotations.Nullable;

/**
 * The museum: a sub-tab bar (Overview, the NEU categories and Special), a
 * header with a manual refresh, a slot grid with hover tooltips, and
 * per-category / overall totals with a cheapest-missing list. The filter row
 * narrows the grid to all / donated / missing / sets.
 *
 * <p>
 * Successful downloads are cached for the session with a 30-minute cooldown on
 * refresh; failed downloads may be retried every 30 seconds.
 *
 * <p>
 * Armour slots occupy one cell; clicking one shows its pieces in a row right
 * below the grid. A donated slot's pieces are the donated items themselves; a
 * missing slot's pieces come from the repo and show the price instead. A
 * donated slot shows the donated piece, not the repo entry's generic icon.
 */
public class MuseumTab implements PvModernPage {

    // Minimum time between manual refreshes of a successfully loaded museum.
    private static final long REFRESH_COOLDOWN = 30 * 60_000L;

    // Failed downloads are not cached; a short cooldown lets the user retry.
    private static final long RETRY_COOLDOWN = 30_000L;

    // Layout sizes in pixels.
    private static final int HEADER = 15;

    /**
     * CELL is the grid step: each cell fills CELL - 1 pixels, leaving a 1 px gap, and the scroll
     * math multiplies row indices by it. LIST_ROW is the row height of the cheapest-missing list
     * and of the set pieces row. OVERVIEW_ROW is the row height of the overview list.
     */
    private static final int CELL = 19, LIST_ROW = 20, OVERVIEW_ROW = 21;

    /**
     * The filter chips sit at the top of a category view, and the grid card starts CHIP_HEIGHT + 3
     * pixels below them.
     */
    private static final int CHIP_HEIGHT = 11;

    /**
     * The index into this array is the value of the filter field, and filtered() matches it by
     * position: 0 keeps everything, 1 donated, 2 missing, anything else sets. Reordering the
     * labels would change what each chip does.
     */
    private static final String[] FILTERS = { "All", "Donated", "Missing", "Sets" };

    /**
     * The overlay colour that the second grid pass paints over missing cells, above their icons.
     */
    private static final int DIM = 0xA0181C23;

    /**
     * The corner marker for slots counted through a higher tier; the tooltip also uses it as a
     * text colour.
     */
    private static final int COVERED = 0xFFB4F05A;

    /**
     * The corner marker for borrowed slots. It is drawn after the COVERED marker in the same 4 px
     * corner, so it wins when both apply.
     */
    private static final int BORROWED = 0xFFFFAA33;

    /**
     * The English locale keeps month names independent of the system locale; the time zone is
     * applied at format time through ZoneId.systemDefault().
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    /**
     * neu() returns this stack for ids the repo doesn't know. name() and rarityColor() recognise
     * it by identity, so it must stay a single shared instance and is never stored in neuStacks.
     */
    private static final ItemStack PLACEHOLDER = new ItemStack(Items.PAPER);

    /**
     * Fixed icons for the Overview sub-tab and the statistic rows of the summary cards; they are
     * drawn and never changed.
     */
    private static final ItemStack OVERVIEW = new ItemStack(Items.PAINTING);

    private static final ItemStack GOLD = new ItemStack(Items.GOLD_NUGGET);

    private static final ItemStack EMERALD = new ItemStack(Items.EMERALD);

    private static final ItemStack BARRIER = new ItemStack(Items.BARRIER);

    private static final ItemStack XP = new ItemStack(Items.EXPERIENCE_BOTTLE);

    private static final ItemStack NAME_TAG = new ItemStack(Items.NAME_TAG);

    private static final ItemStack CHEST = new ItemStack(Items.CHEST);

    /**
     * Same item as PLACEHOLDER but a separate instance, so the identity checks against PLACEHOLDER
     * never match it.
     */
    private static final ItemStack NOTE = new ItemStack(Items.PAPER);

    /**
     * A lazily filled icon per category, shared by all tabs; the ConcurrentHashMap lets
     * computeIfAbsent run from any thread without extra locking.
     */
    private static final Map<String, ItemStack> CATEGORY_ICONS = new ConcurrentHashMap<>();

    // The fetched museum JSON survives per player+profile for the whole
    // session: an access-ordered LRU of at most 12 entries. An entry is only
    // replaced when a download succeeds.
    private record Cached(JsonObject json, long fetchedAt) {
    }

    /**
     * Access order (the third constructor argument) makes get() move an entry to the end, so the
     * map mutates on reads too. Every access is therefore wrapped in synchronized (SESSION).
     */
    private static final Map<String, Cached> SESSION = new LinkedHashMap<>(16, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
            // Inserting a 13th key evicts the least recently read or written entry.
            return size() > 12;
        }

    };

    /**
     * Values one member's part of a museum answer: MuseumData.member picks the section for uuid
     * and MuseumData.value prices it.
     */
    public static double museumValue(@Nullable JsonObject museum, UUID uuid) {
        return MuseumData.value(MuseumData.member(museum, uuid));
    }

    /**
     * Values a museum object that is already one member's section.
     */
    public static double museumValue(@Nullable JsonObject museum) {
        return MuseumData.value(museum);
    }

    /**
     * Returns -1.0 when nothing is parsed or the player has no museum section, so callers can tell
     * "unknown" from 0 coins. Otherwise it returns the category items' value plus the special
     * items' value, the same sum the header shows.
     */
    public double donatedValue() {
        MuseumData view = data;
        return view != null && view.hasMember ? view.all.value() + view.specialValue : -1.0;
    }

    /**
     * Empties the cache shared by every tab instance, under the same lock the other accesses use.
     */
    public static void clearSessionForTesting() {
        synchronized (SESSION) {
            SESSION.clear();
        }
    }

    /**
     * Unknown ids fall back to a nether star, and "special" has no case of its own, so the Special
     * tab and overview row get that icon too.
     */
    private static ItemStack categoryIcon(String category) {
        return CATEGORY_ICONS.computeIfAbsent(category, id -> new ItemStack(switch (category) {
            case "farming" -> Items.GOLDEN_HOE;
            case "mining" -> Items.IRON_PICKAXE;
            case "combat" -> Items.DIAMOND_SWORD;
            case "foraging" -> Items.JUNGLE_SAPLING;
            case "fishing" -> Items.FISHING_ROD;
            case "dungeoneering" -> Items.WITHER_SKELETON_SKULL;
            case "hunting" -> Items.LEAD;
            default -> Items.NETHER_STAR;
        }));
    }

    /**
     * The source of the player uuid, the profile id and the first museum download.
     */
    private final PvContext context;

    /**
     * Selects the player's own section inside the profile's museum JSON when parsing starts.
     */
    private final UUID uuid;

    /**
     * {@code uuid|profileId} — namespaces the session cache so switching
     * profiles never serves the museum of another profile.
     */
    private final String key;

    /**
     * Sub-tab index 0 is Overview, 1..N are MuseumCatalog.CATEGORIES in order, and N + 1 is
     * Special. render(), focus() and the overview row clicks all rely on that mapping.
     */
    private final PvSubTabs subTabs;

    /**
     * Three independent scroll regions: the slot grid, the cheapest-missing
     * list and the overview list.
     */

    private final MuseumScroll gridScroll = new MuseumScroll(CELL);

    /**
     * Scrolls the cheapest-missing list inside the summary card.
     */
    private final MuseumScroll listScroll = new MuseumScroll(LIST_ROW);

    /**
     * Scrolls the category rows of the overview tab.
     */
    private final MuseumScroll overviewScroll = new MuseumScroll(OVERVIEW_ROW);

    /**
     * Rebuilt every frame by render(). mouseClicked walks it from the end, so targets added later
     * take precedence where they overlap.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Repo stacks per item id for this tab. It is cleared when NeuItemStacks.generation() changes,
     * and misses (PLACEHOLDER) are not stored.
     */
    private final Map<String, ItemStack> neuStacks = new HashMap<>();

    /**
     * Built tooltips keyed by the Slot or Special object they describe. They are cleared on a new
     * parse and on a repo generation change because they embed parsed values and repo stacks.
     */
    private final Map<Object, List<Component>> tooltips = new HashMap<>();

    /**
     * Rarity colours per slot, derived from the slot icon and invalidated together with the
     * tooltips.
     */
    private final Map<MuseumData.Slot, Integer> colors = new HashMap<>();

    /**
     * The running download. While it is non-null, poll() starts no other load and canRefresh()
     * refuses.
     */
    private @Nullable CompletableFuture<JsonObject> request;

    /**
     * The whole museum answer for the profile. The player's section is only taken out of it when a
     * parse starts.
     */
    private @Nullable JsonObject raw;

    /**
     * When {@link #raw} was downloaded; {@link #SESSION} stores it too.
     */
    private long fetchedAt;

    /**
     * The reason the last download failed while no museum is loaded; cleared
     * by a retry.
     */
    private @Nullable String error;

    /**
     * The running background parse of {@link #raw}.
     */
    private @Nullable CompletableFuture<MuseumData> parsing;

    /**
     * Set by a cache hit, a finished download, prices becoming ready or a catalog change. poll()
     * consumes it only when a catalog is available and no parse is running.
     */
    private boolean needsParse;

    /**
     * Whether {@link #data} was parsed with prices loaded; if not, it is
     * parsed again once they are.
     */
    private boolean parsedWithPrices;

    /**
     * Written only by poll() on the render thread. It is null until the first parse completes and
     * survives later parse failures.
     */
    private @Nullable MuseumData data;

    /**
     * The catalog {@link #data} was parsed against; a changed catalog triggers
     * a new parse.
     */
    private @Nullable MuseumCatalog parsedCatalog;

    /**
     * Starts at a value no generation matches, so the first render always records the current
     * generation.
     */
    private int stacksGeneration = Integer.MIN_VALUE;

    /**
     * True while a parse is due but the museum catalog isn't installed yet; status() then explains
     * the wait.
     */
    private boolean waitingForRepo;

    /**
     * The museum list ships with the NEU repo; a tab that opens first triggers the
     * download.
     */
    private boolean repoAsked;

    /**
     * Shared by all category sub-tabs and kept across tab switches; only a chip click or focus()
     * changes it.
     */
    private int filter;

    /**
     * The set whose pieces are shown below the grid; dropped when the filter
     * hides it.
     */
    private MuseumData.@Nullable Slot openSet;

    /**
     * A slot id the next grid render should scroll to and highlight.
     */

    private @Nullable String focusId;

    /**
     * Until when the focused slot stays highlighted.
     */

    private long focusUntil;

    /**
     * Collected while drawing; the last assignment in a frame wins, and render() paints it on top
     * at the end.
     */
    private @Nullable List<Component> tooltip;

    /**
     * Builds the sub-tab entries in the index order the rest of the class expects, and the cache
     * key. Nothing is loaded here; the first render's poll() starts that.
     */
    public MuseumTab(PvContext context) {
        this.context = context;
        uuid = context.uuid();
        // With an empty profile id the key still gets built, but poll() never reads or writes the
        // cache for it.
        key = UndashedUuid.toString(uuid) + '|' + context.profileId();
        List<PvSubTabs.Entry> entries = new ArrayList<>();
        entries.add(new PvSubTabs.Entry("Overview", OVERVIEW));
        for (String category : MuseumCatalog.CATEGORIES) {
            // The entries use the prettified category names, matching the overview rows and
            // textsForTesting().
            entries.add(new PvSubTabs.Entry(MuseumData.pretty(category), categoryIcon(category)));
        }
        entries.add(new PvSubTabs.Entry("Special", categoryIcon("special")));
        subTabs = new PvSubTabs("museum", entries);
    }

    /**
     * Advances loading by at most one step per stage each frame, in order: cache lookup or
     * download start, download completion, deciding whether a (re)parse is due, starting the
     * parse, and taking its result. Each stage checks a future with isDone() instead of waiting,
     * so the render thread never blocks.
     */
    private void poll() {
        long now = System.currentTimeMillis();
        // Runs only when nothing is loaded, in flight or failed. A non-null error therefore stops
        // automatic retries until refresh() clears it.
        if (request == null && raw == null && error == null && !context.profileId().isEmpty()) {
            Cached cached;
            synchronized (SESSION) {
                cached = SESSION.get(key); // reads also refresh the LRU order
            }
            // A cache hit reuses the JSON and its original download time, so the refresh cooldown
            // keeps counting from the real download.
            if (cached != null) {
                raw = cached.json();
                fetchedAt = cached.fetchedAt();
                needsParse = true;
            } else {
                // The first load goes through the context; refresh() uses ProfileViewer.extra
                // instead.
                request = context.museum();
            }
        }
        CompletableFuture<JsonObject> requesting = request;
        // join() cannot block here because the future is already done; a failed future throws out
        // of join() into the catch below.
        if (requesting != null && requesting.isDone()) {
            request = null;
            try {
                JsonObject fetched = requesting.join();
                // A null answer goes through the same failure path as an exception.
                if (fetched == null) {
                    throw new IllegalStateException("Empty museum answer");
                }
                raw = fetched;
                // Restarts the 30-minute refresh cooldown from this frame's time.
                fetchedAt = now;
                error = null;
                needsParse = true;
                synchronized (SESSION) {
                    // Only a successful download reaches the cache, so a failure never replaces a
                    // good cached museum.
                    SESSION.put(key, new Cached(fetched, now));
                }
            } catch (Exception ex) {
                // Keep the previous data; otherwise show the failure instead of the museum.
                if (raw == null) {
                    error = ProfileViewer.errorMessage(ex);
                }
                // The failure time feeds the retry cooldown in canRefresh() and waitText(), which
                // only use it while no museum is loaded.
                errorAt = now;
            }
        }
        // A museum parsed before prices were loaded is parsed again once they are.
        if (raw != null && data != null && !parsedWithPrices && parsing == null && pricesReady()) {
            needsParse = true;
        }
        // The catalog is only looked up when a parse could be started now; otherwise catalog stays
        // null and the next two checks do nothing.
        MuseumCatalog catalog = raw != null && parsing == null ? MuseumCatalog.get() : null;
        // Compared by identity: any new catalog instance counts as a change and forces a re-parse
        // against it.
        if (data != null && catalog != null && catalog != parsedCatalog) {
            needsParse = true; // the repo got installed, updated or switched
        }
        if (raw != null && needsParse && parsing == null) {
            // With no catalog yet, the parse stays pending (needsParse remains true) and a repo
            // download is requested once.
            MuseumCatalog current = catalog;
            if (current == null) {
                waitingForRepo = true;
                if (!repoAsked) { // a latch: a failed download must not be retried every frame
                    repoAsked = true;
                    NeuRepoManager.startIfNeeded();
                }
            } else {
                waitingForRepo = false;
                needsParse = false;
                // The member section is taken out on the render thread, so the background task
                // only receives the parts it needs.
                JsonObject museum = MuseumData.member(raw, uuid);
                // Recorded before the parse starts. If prices finish loading during the parse, the
                // flag stays false and the check above schedules another parse.
                parsedWithPrices = pricesReady();
                parsedCatalog = current;
                // supplyAsync without an executor runs MuseumData.parse on the common fork-join
                // pool, off the render thread.
                parsing = CompletableFuture.supplyAsync(() -> MuseumData.parse(museum, current));
            }
        }
        CompletableFuture<MuseumData> parsed = parsing;
        if (parsed != null && parsed.isDone()) {
            parsing = null;
            try {
                MuseumData freshData = parsed.join();
                MuseumData old = data;
                this.data = freshData;
                tooltips.clear(); // tooltips follow the data; a new parse invalidates the cache
                colors.clear();
                // Slots from the previous parse are different objects, so an open set from it
                // could never match a grid cell again.
                openSet = null;
                if (old == null) { // reset the scroll only on the first load
                    gridScroll.reset();
                    listScroll.reset();
                }
            } catch (Exception ex) {
                // If an earlier parse is still in data, the museum stays on screen and status()
                // hides this message, because it returns null whenever data exists.
                error = "Couldn't read the museum (" + ex.getClass().getSimpleName() + ')';
                errorAt = now;
            }
        }
    }

    // Prices count as ready once both lowest BINs and the bazaar have loaded.
    private static boolean pricesReady() {
        // Both sources must have data; with only one loaded, costs would be understated and
        // re-parsing would happen too early.
        return PriceService.hasData(PriceService.Source.LOWEST_BINS)
                && PriceService.hasData(PriceService.Source.BAZAAR);
    }

    /**
     * The cost to complete as text; says so when prices are still loading or
     * missing.
     */
    private static String costText(MuseumData.Stats stats, boolean compact) {
        // Example: 5 missing with cost 0 and 5 unpriced gives "–" or "5 unpriced" once prices are
        // ready, and "loading" or "prices loading" before. With 5 missing, 2 unpriced and a cost
        // of 1.2M, only the cost of the priced three is formatted; unpricedLines() explains the
        // rest.
        if (stats.missing() == 0) {
            return "0";
        }
        if (stats.cost() <= 0 && stats.unpriced() > 0) {
            return pricesReady()
                    ? (compact ? "\u2013" : stats.unpriced() + " unpriced")
                    : (compact ? "loading" : "prices loading");
        }
        return compact ? PvKit.compact(stats.cost()) : PvKit.full(stats.cost());
    }

    /**
     * Tooltip lines explaining unpriced missing slots — empty unless there is
     * actually something unpriced.
     */
    private static List<Component> unpricedLines(MuseumData.Stats stats) {
        // Nothing is added for a complete category or when every missing slot has a price.
        if (stats.missing() == 0 || stats.unpriced() == 0) {
            return List.of();
        }
        return List.of(
                Component.literal(stats.unpriced() + " of " + stats.missing() + " missing have no price yet")
                        .withStyle(ChatFormatting.DARK_GRAY),
                Component.literal(pricesReady()
                        ? "(no lowest BIN, bazaar or craft cost); not counted"
                        : "(prices are still loading); not counted")
                        .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * The time of the last failed download or parse; it only gates retries while raw is still
     * null.
     */
    private long errorAt;

    /**
     * Refusal rules, in order: busy or no profile id means no refresh. With no museum loaded, a
     * retry needs an error at least 30 s old. Otherwise it needs a download at least 30 minutes
     * old. Example: a museum fetched 10 minutes ago cannot be refreshed for another 20.
     */
    private boolean canRefresh() {
        long now = System.currentTimeMillis();
        if (request != null || parsing != null || context.profileId().isEmpty()) {
            return false;
        }
        if (raw == null) {
            // After a failure, a retry is possible once the short cooldown has passed.
            return error != null && now - errorAt >= RETRY_COOLDOWN;
        }
        return now - fetchedAt >= REFRESH_COOLDOWN;
    }

    /**
     * Clearing the error lets status() switch back to "Loading…". A successful answer then goes
     * through poll(), which replaces raw and the cache entry and schedules a parse.
     */
    private void refresh() {
        if (!canRefresh()) {
            return;
        }
        if (raw == null) {
            error = null;
        }
        request = ProfileViewer.extra("museum", context.profileId());
    }

    /**
     * Runs once per frame. It resets per-frame state, invalidates repo-derived caches, advances
     * loading, handles tab changes and then draws exactly one view.
     */
    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick, int x, int y, int width, int height) {
        hits.clear();
        tooltip = null;
        gridScroll.hide(); // shown again by whichever view draws this frame
        listScroll.hide();
        overviewScroll.hide();
        // A new repo generation may bring new stacks, and colours and tooltips are derived from
        // those stacks, so all three caches are dropped together.
        int currentGeneration = NeuItemStacks.generation();
        if (stacksGeneration != currentGeneration) {
            stacksGeneration = currentGeneration;
            neuStacks.clear();
            colors.clear();
            tooltips.clear();
        }
        // Polling before drawing lets a parse that finished this frame show up right away.
        poll();
        int selected = subTabs.selected();
        // lastTab starts at -1, so the first frame also resets the scrolls. An open set survives
        // the switch only when a focus jump caused it.
        if (selected != lastTab) {
            lastTab = selected;
            gridScroll.reset();
            listScroll.reset();
            overviewScroll.reset();
            if (!focusPending) {
                openSet = null;
            }
        }
        subTabs.render(graphics, x, y, height, mouseX, mouseY);
        // The content area starts 26 px right of x, leaving that width on the left for the sub-tab
        // bar drawn at x.
        int contentX = x + 22 + 4, contentWidth = width - 22 - 4;
        drawHeader(graphics, contentX, y, contentWidth, mouseX, mouseY);
        int gridY = y + HEADER, gridBottom = y + height;
        MuseumData view = data;
        String status = status();
        // Without parsed data, or with a museum answer that has no section for this player, a
        // single card shows the status or the empty-museum explanation instead of any view.
        if (view == null || !view.hasMember) {
            PvKit.card(graphics, contentX, gridY, contentWidth, gridBottom - gridY);
            String message = status != null ? status : "This player's museum is empty, or their Museum API setting is off.";
            int textY = gridY + 8;
            for (FormattedCharSequence line : PvKit.font().split(Component.literal(message), contentWidth - 16)) {
                // The text is dimmed while something is still in progress and bright once the
                // message is final.
                graphics.text(PvKit.font(), line, contentX + 8, textY, request != null || parsing != null || waitingForRepo ? 0xFFA3ACB9 : 0xFFE6EAF0, true);
                textY += 11;
            }
        } else if (selected == 0) {
            drawOverview(graphics, view, contentX, gridY, contentWidth, gridBottom - gridY, mouseX, mouseY);
        } else if (selected <= MuseumCatalog.CATEGORIES.size()) {
            drawCategory(graphics, view, MuseumCatalog.CATEGORIES.get(selected - 1), contentX, gridY, contentWidth, gridBottom - gridY, mouseX, mouseY);
        } else {
            drawSpecial(graphics, view, contentX, gridY, contentWidth, gridBottom - gridY, mouseX, mouseY);
        }
        if (tooltip != null) {
            PvKit.tooltip(graphics, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Parsed data suppresses every status. Otherwise the priority is: missing profile id, then the
     * stored error, then the repo wait, then plain loading.
     */
    private @Nullable String status() {
        if (data != null) {
            return null;
        }
        if (context.profileId().isEmpty()) {
            return "Hypixel didn't send this profile's id, so its museum can't be loaded.";
        }
        if (error != null) {
            return error;
        }
        if (waitingForRepo) {
            return "Waiting for the NEU repo (the museum list)…";
        }
        return "Loading the museum…";
    }

    /** Title, manual refresh button and a compact summary of the whole museum. */
    private void drawHeader(GuiGraphicsExtractor graphics, int x, int y, int width, int mouseX, int mouseY) {
        Font font = PvKit.font();
        boolean busy = request != null || parsing != null;
        boolean refreshable = canRefresh();
        String action = busy ? "Loading…" : raw == null && error == null ? "Refresh" : refreshable ? (raw == null ? "Retry" : "Refresh") : "Refresh " + waitText();
        int buttonWidth = font.width(action) + 10, buttonX = x + width - buttonWidth;
        boolean hovered = PvKit.hovered(mouseX, mouseY, buttonX, y, buttonWidth, 12);
        SkyMeUi.control(graphics, buttonX, y, buttonWidth, 12, hovered && refreshable, refreshable);
        graphics.text(font, action, buttonX + 5, y + 2, refreshable ? SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED, false);
        if (hovered) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal("Refresh the museum").withStyle(ChatFormatting.WHITE));
            if (fetchedAt > 0) {
                tip.add(Component.literal("Loaded " + ago(fetchedAt)).withStyle(ChatFormatting.GRAY));
            }
            tip.add(Component.literal(refreshable ? "Click to download it again" : busy ? "Loading…" : "Possible once every 30 minutes (" + waitText() + " left)").withStyle(ChatFormatting.DARK_GRAY));
            tooltip = tip;
        }
        if (refreshable) {
            // The click target exists only when a refresh is allowed, so a greyed button ignores
            // clicks.
            hits.add(new Hit(buttonX, y, buttonWidth, 12, this::refresh));
        }
        MuseumData view = data;
        // Uses the same donated/total count and value sum as summary() and donatedValue().
        String summary = view == null || !view.hasMember ? "Museum" : "Donated " + view.all.donated() + "/" + view.all.total() + " · " + PvKit.compact(view.all.value() + view.specialValue) + " coins";
        int summaryWidth = width - buttonWidth - 6;
        graphics.text(font, PvKit.fit(summary, summaryWidth), x + 1, y + 2, SkyMeUi.TEXT, false);
        // The hover area covers only the drawn text, capped at the space left of the button.
        if (view != null && view.hasMember && PvKit.hovered(mouseX, mouseY, x, y, Math.min(summaryWidth, font.width(summary)), 12)) {
            tooltip = summaryTooltip(view);
        }
    }

    /**
     * Picks the retry or refresh cooldown the same way canRefresh() does and clamps to at least 1
     * s, so it never shows 0 or a negative time. Minutes round up. Example: 25 minutes after a
     * download, 300 s remain, and (300 + 59) / 60 gives "5m". With 90 s left it gives "2m", and 45
     * s stay "45s".
     */
    private String waitText() {
        long seconds = Math.max(1, (raw == null ? RETRY_COOLDOWN - (System.currentTimeMillis() - errorAt) : REFRESH_COOLDOWN - (System.currentTimeMillis() - fetchedAt)) / 1000);
        return seconds >= 60 ? (seconds + 59) / 60 + "m" : seconds + "s";
    }

    /** The donated totals behind the compact header, for detailed inspection. */
    private List<Component> summaryTooltip(MuseumData view) {
        // Covers the whole museum. The item value and the special value are listed separately,
        // though the header shows their sum.
        MuseumData.Stats stats = view.all;
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Museum").withStyle(ChatFormatting.GOLD));
        tip.add(pair("Donated ", stats.donated() + "/" + stats.total() + " (" + PvKit.percent(stats.fraction()) + ')'));
        // slots counted as donated because a higher tier was donated
        if (stats.covered() > 0) {
            tip.add(pair("  through a higher tier ", String.valueOf(stats.covered())));
        }
        tip.add(pair("Missing ", String.valueOf(stats.missing())));
        tip.add(pair("Special items ", String.valueOf(view.special.size())));
        tip.add(pair("Museum XP ", PvKit.full(stats.xpDonated()) + '/' + PvKit.full(stats.xpTotal())));
        tip.add(Component.empty());
        tip.add(pair("Items value ", PvKit.full(stats.value())));
        tip.add(pair("Special value ", PvKit.full(view.specialValue)));
        // Hypixel's own number, shown for comparison — see MuseumData#hypixelValue.
        if (view.hypixelValue >= 0) {
            tip.add(pair("Hypixel's value ", PvKit.full(view.hypixelValue)));
        }
        tip.add(pair("Cost to complete ", costText(stats, false)));
        tip.addAll(unpricedLines(stats));
        if (stats.borrowed() > 0) {
            tip.add(Component.literal(stats.borrowed() + " borrowed (left out of the value)").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (view.appraisal != null) {
            tip.add(pair("Appraisal ", view.appraisal ? "Unlocked" : "Not unlocked"));
        }
        return tip;
    }

    /**
     * 36 % of the width, kept between 96 and 130 px. Example: 300 gives 108, 200 gives 72 which
     * becomes 96, and 400 gives 144 which becomes 130.
     */
    private static int panelWidth(int width) {
        return Math.clamp(width * 36 / 100, 96, 130);
    }

    /** One row per category (and Special) with its progress, beside the overall summary card. */
    private void drawOverview(GuiGraphicsExtractor graphics, MuseumData view, int x, int y, int width, int height, int mouseX, int mouseY) {
        // The row list takes what is left after the summary panel and a 4 px gap; the summary for
        // the whole museum is drawn on the right.
        int panelWidth = panelWidth(width), listWidth = width - panelWidth - 4;
        PvKit.card(graphics, x, y, listWidth, height);
        int listX = x + 3, listY = y + 3, listWidthInner = listWidth - 6, listHeight = height - 6;
        // One row per catalog category plus a final Special row.
        int rowCount = MuseumCatalog.CATEGORIES.size() + 1;
        int scroll = overviewScroll.update(listX, listY, listWidthInner, listHeight, rowCount * OVERVIEW_ROW);
        // When the rows overflow the viewport, 5 px are kept free on the right for the scroll bar.
        int rowWidth = listWidthInner - (rowCount * OVERVIEW_ROW > listHeight ? 5 : 0);
        graphics.enableScissor(listX, listY, listX + listWidthInner, listY + listHeight);
        for (int i = 0; i < rowCount; i++) {
            int rowY = listY + i * OVERVIEW_ROW - scroll;
            // Rows entirely outside the viewport are skipped; partly visible ones are drawn and
            // clipped by the scissor.
            if (rowY + OVERVIEW_ROW <= listY || rowY >= listY + listHeight) {
                continue;
            }
            boolean special = i == MuseumCatalog.CATEGORIES.size();
            String category = special ? "special" : MuseumCatalog.CATEGORIES.get(i);
            // Rows scrolled out of the viewport must not react, so the pointer must also be inside
            // the scroll region.
            boolean rowHovered = PvKit.hovered(mouseX, mouseY, listX, rowY, rowWidth, OVERVIEW_ROW - 1) && overviewScroll.inView(mouseX, mouseY);
            if (rowHovered) {
                graphics.fill(listX, rowY, listX + rowWidth, rowY + OVERVIEW_ROW - 1, 0x22FFFFFF);
            }
            PvKit.icon(graphics, categoryIcon(category), listX + 2, rowY + 2, 16);
            int textX = listX + 22, textWidth = rowWidth - 24;
            String name = MuseumData.pretty(category);
            // Row i opens sub-tab i + 1. For the Special row i equals CATEGORIES.size(), which
            // lands on the Special tab.
            int targetTab = i + 1;
            if (special) {
                String count = view.special.size() + " items";
                PvKit.textRight(graphics, count, textX + textWidth, rowY + 2, 0xFFA3ACB9);
                PvKit.text(graphics, PvKit.fit(name, textWidth - PvKit.font().width(count) - 4), textX, rowY + 2, 0xFFE6EAF0);
                PvKit.text(graphics, PvKit.fit(PvKit.compact(view.specialValue) + " coins", textWidth), textX, rowY + 11, 0xFFFFC857);
                if (rowHovered) {
                    tooltip = List.of(
                            Component.literal("Special donations").withStyle(ChatFormatting.LIGHT_PURPLE),
                            pair("Items ", String.valueOf(view.special.size())),
                            pair("Value ", PvKit.full(view.specialValue)),
                            Component.literal("Click to open").withStyle(ChatFormatting.DARK_GRAY));
                }
            } else {
                // The lookup assumes the parse produced stats for every catalog category.
                MuseumData.Stats stats = view.stats.get(category);
                String donated = stats.donated() + "/" + stats.total();
                // A category with no slots at all is not shown as maxed.
                boolean complete = stats.missing() == 0 && stats.total() > 0;
                PvKit.textRight(graphics, donated, textX + textWidth, rowY + 2, complete ? PvKit.maxedColor() : 0xFFE6EAF0);
                PvKit.text(graphics, PvKit.fit(name, textWidth - PvKit.font().width(donated) - 4), textX, rowY + 2, 0xFFE6EAF0);
                PvKit.bar(graphics, textX, rowY + 13, textWidth, 4, stats.fraction(), complete);
                if (rowHovered) {
                    tooltip = categoryTooltip(name, stats);
                }
            }
            if (rowHovered) {
                // The click area's top is clamped to the viewport, and its height is capped by the
                // space left to the viewport's bottom.
                hits.add(new Hit(listX, Math.max(rowY, listY), rowWidth,
                        Math.min(OVERVIEW_ROW - 1, listY + listHeight - Math.max(rowY, listY)), () -> subTabs.select(targetTab)));
            }
        }
        graphics.disableScissor();
        overviewScroll.drawBar(graphics);
        // A null category makes the summary card cover the whole museum.
        drawSummary(graphics, view, null, x + listWidth + 4, y, panelWidth, height, mouseX, mouseY);
    }

    /**
     * Per-category version of summaryTooltip, without special items or appraisal and with a hint
     * that a click opens the category.
     */
    private List<Component> categoryTooltip(String name, MuseumData.Stats stats) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(name).withStyle(ChatFormatting.GREEN));
        tip.add(pair("Donated ", stats.donated() + "/" + stats.total() + " (" + PvKit.percent(stats.fraction()) + ')'));
        // slots counted as donated because a higher tier was donated
        if (stats.covered() > 0) {
            tip.add(pair("  through a higher tier ", String.valueOf(stats.covered())));
        }
        tip.add(pair("Missing ", String.valueOf(stats.missing())));
        tip.add(pair("Museum XP ", PvKit.full(stats.xpDonated()) + '/' + PvKit.full(stats.xpTotal())));
        tip.add(pair("Donated value ", PvKit.full(stats.value())));
        tip.add(pair("Cost to complete ", costText(stats, false)));
        tip.addAll(unpricedLines(stats));
        // "Total" is donated value plus cost to complete; it is only shown when some cost is
        // known.
        if (stats.cost() > 0) {
            tip.add(pair("Total ", PvKit.full(stats.value() + stats.cost())));
        }
        tip.add(Component.literal("Click to open").withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    /**
     * The statistics card beside the grid: a header with progress, labelled
     * rows with hover details, and the cheapest missing slots.
     */
    private void drawSummary(GuiGraphicsExtractor graphics, MuseumData view, @Nullable String category, int x, int y, int width, int height, int mouseX, int mouseY) {
        // Shared by the overview (category null) and the category views. It draws the header, bar
        // and stat rows top to bottom, advancing rowY by fixed steps, then fills the rest with the
        // scrollable cheapest-missing list.
        PvKit.card(graphics, x, y, width, height);
        // The lookup assumes the parse produced stats for every category this card is shown for.
        MuseumData.Stats stats = category == null ? view.all : view.stats.get(category);
        int contentX = x + 5, contentWidth = width - 10, rowY = y + 5;
        PvKit.icon(graphics, category == null ? OVERVIEW : categoryIcon(category), contentX, rowY - 1, 10);
        String donated = stats.donated() + "/" + stats.total();
        boolean complete = stats.missing() == 0 && stats.total() > 0;
        PvKit.textRight(graphics, donated, contentX + contentWidth, rowY, complete ? PvKit.maxedColor() : 0xFFE6EAF0);
        PvKit.text(graphics, PvKit.fit(category == null ? "Museum" : shortName(category), contentWidth - 14 - PvKit.font().width(donated) - 4), contentX + 13, rowY, 0xFFE6EAF0);
        rowY += 11;
        PvKit.bar(graphics, contentX, rowY, contentWidth, 4, stats.fraction(), complete);
        rowY += 8;
        // Holds the tooltip of whichever stat row is hovered. It is assigned only when one is, so
        // a grid tooltip set earlier in the frame survives otherwise.
        List<Component> tip = null;
        // The category summary covers only its own slots; the overall total
        // includes the special items, which belong to no category.
        double value = stats.value() + (category == null ? view.specialValue : 0);
        if (PvKit.statRow(graphics, GOLD, "Value", PvKit.compact(value), 0xFFFFC857, contentX, rowY, contentWidth, mouseX, mouseY)) {
            tip = new ArrayList<>(List.of(
                    Component.literal("Donated value").withStyle(ChatFormatting.GOLD),
                    pair("Items ", PvKit.full(stats.value())),
                    Component.literal("SkyMe's networth of the donated items;").withStyle(ChatFormatting.DARK_GRAY),
                    Component.literal("a higher tier counts once, borrowed ones not")
                            .withStyle(ChatFormatting.DARK_GRAY)));
            if (category == null) {
                // Inserted at index 1, right below the title and above the items' value.
                tip.add(1, pair("Special ", PvKit.full(view.specialValue)));
            }
            // Hypixel's own number, shown beside SkyMe's for comparison.
            if (category == null && view.hypixelValue >= 0) {
                tip.add(pair("Hypixel's value ", PvKit.full(view.hypixelValue)));
            }
        }
        rowY += 11;
        String cost = costText(stats, true);
        // Flags missing slots without any summed cost, so the cost is drawn grey instead of gold.
        boolean unpriced = stats.missing() != 0 && !(stats.cost() > 0);
        if (PvKit.statRow(graphics, EMERALD, "Cost", cost, unpriced ? 0xFFA3ACB9 : 0xFFFFC857, contentX, rowY, contentWidth, mouseX, mouseY)) {
            List<Component> costTip = new ArrayList<>(List.of(
                    Component.literal("Cost to complete").withStyle(ChatFormatting.GREEN),
                    pair("Missing slots ", String.valueOf(stats.missing())),
                    pair("Cost ", costText(stats, false))));
            if (stats.cost() > 0) {
                costTip.add(pair("Total (value + cost) ", PvKit.full(stats.value() + stats.cost())));
            }
            costTip.addAll(unpricedLines(stats));
            costTip.add(Component.literal("Lowest BIN or craft cost, the cheaper").withStyle(ChatFormatting.DARK_GRAY));
            costTip.add(Component.literal("one; armour sets add up their pieces").withStyle(ChatFormatting.DARK_GRAY));
            tip = costTip;
        }
        rowY += 11;
        if (PvKit.statRow(graphics, BARRIER, "Missing", String.valueOf(stats.missing()), stats.missing() > 0 ? 0xFFFF6B6B : PvKit.progressColor(), contentX, rowY, contentWidth, mouseX, mouseY)) {
            tip = List.of(pair("Missing ", stats.missing() + " of " + stats.total()),
                    pair("Through a higher tier ", String.valueOf(stats.covered())));
        }
        rowY += 11;
        if (PvKit.statRow(graphics, XP, "XP", PvKit.compact(stats.xpDonated()) + "/" + PvKit.compact(stats.xpTotal()), 0xFFE6EAF0, contentX, rowY, contentWidth, mouseX, mouseY)) {
            tip = List.of(Component.literal("Museum donation XP").withStyle(ChatFormatting.AQUA),
                    pair("Donated ", PvKit.full(stats.xpDonated())),
                    pair("All slots ", PvKit.full(stats.xpTotal())));
        }
        rowY += 11;
        // The appraisal row only appears in the overall card and only when the parse knew the
        // answer; rowY advances only when it is drawn.
        if (category == null && view.appraisal != null) {
            if (PvKit.statRow(graphics, NAME_TAG, "Appraisal", view.appraisal ? "Yes" : "No", view.appraisal ? PvKit.progressColor() : 0xFFA3ACB9, contentX, rowY, contentWidth, mouseX, mouseY)) {
                tip = List.of(Component.literal("Museum appraisal").withStyle(ChatFormatting.GOLD),
                        Component.literal(view.appraisal ? "Unlocked (Madame Goldsworth)" : "Not unlocked").withStyle(ChatFormatting.GRAY));
            }
            rowY += 11;
        }
        if (tip != null) {
            tooltip = tip;
        }
        rowY += 2;
        PvKit.label(graphics, "Cheapest missing", contentX, rowY, true);
        rowY += 11;
        // The list gets whatever height is left down to 4 px above the card's bottom.
        int bottom = y + height - 4, listHeight = bottom - rowY;
        List<MuseumData.Slot> cheapest = stats.cheapest();
        // An empty list means "Complete!" when the scope has slots, and nothing to donate when it
        // has none.
        if (cheapest.isEmpty()) {
            if (stats.total() > 0) {
                PvKit.text(graphics, "Complete!", contentX, rowY, PvKit.progressColor());
            } else {
                graphics.text(PvKit.font(), PvKit.fit("Nothing to donate here", contentWidth), contentX, rowY, 0xFFA3ACB9, false);
            }
            return;
        }
        // Without room for a full row, the list is skipped entirely.
        if (listHeight < LIST_ROW) {
            return;
        }
        int scroll = listScroll.update(contentX, rowY, contentWidth, listHeight, cheapest.size() * LIST_ROW);
        int rowWidth = contentWidth - (cheapest.size() * LIST_ROW > listHeight ? 5 : 0);
        graphics.enableScissor(contentX, rowY, contentX + contentWidth, rowY + listHeight);
        for (int i = 0; i < cheapest.size(); i++) {
            int itemY = rowY + i * LIST_ROW - scroll;
            if (itemY + LIST_ROW <= rowY || itemY >= rowY + listHeight) {
                continue;
            }
            MuseumData.Slot slot = cheapest.get(i);
            boolean rowHovered = PvKit.hovered(mouseX, mouseY, contentX, itemY, rowWidth, LIST_ROW) && listScroll.inView(mouseX, mouseY);
            if (rowHovered) {
                graphics.fill(contentX - 1, itemY, contentX + rowWidth, itemY + LIST_ROW - 1, 0x22FFFFFF);
            }
            PvKit.icon(graphics, icon(slot), contentX, itemY + 3, 14);
            int textX = contentX + 17, textWidth = rowWidth - 17;
            PvKit.text(graphics, PvKit.fit(name(slot.entry), textWidth), textX, itemY + 1, rarityColor(slot));
            // A value of 0 means unpriced, shown as "no price" or "prices loading" instead of "0
            // coins".
            PvKit.text(graphics, PvKit.fit(slot.value > 0 ? PvKit.compact(slot.value) + " coins" : pricesReady() ? "no price" : "prices loading", textWidth), textX, itemY + 10, slot.value > 0 ? 0xFFFFC857 : 0xFFA3ACB9);
            if (rowHovered) {
                List<Component> lines = PvKit.copyLines(slotTooltip(slot));
                lines.add(Component.literal("Click to show it in " + MuseumData.pretty(slot.entry.category())).withStyle(ChatFormatting.DARK_GRAY));
                tooltip = lines;
                // Clicking jumps to the slot in its category grid through focus().
                hits.add(new Hit(contentX, Math.max(itemY, rowY), rowWidth, LIST_ROW, () -> focus(slot)));
            }
        }
        graphics.disableScissor();
        listScroll.drawBar(graphics);
    }

    /**
     * Jump from the cheapest-missing list to the slot itself. The filter is
     * reset to "All" so the slot is actually among the grid cells.
     */
    private void focus(MuseumData.Slot slot) {
        // Slots whose category has no sub-tab are ignored.
        int index = MuseumCatalog.CATEGORIES.indexOf(slot.entry.category());
        if (index < 0) {
            return;
        }
        filter = 0;
        focusId = slot.entry.id();
        // focusPending is consumed by the next drawCategory and keeps openSet across the tab
        // switch in render(). The highlight lasts 3 s from the click.
        focusPending = true;
        focusUntil = System.currentTimeMillis() + 3000;
        subTabs.select(index + 1);
    }

    /**
     * Filter 0 returns the given list itself, with no copy; other values build a new list. Any
     * value above 2 acts as "Sets".
     */
    private static List<MuseumData.Slot> filtered(List<MuseumData.Slot> slots, int filter) {
        if (filter == 0) {
            return slots;
        }
        List<MuseumData.Slot> out = new ArrayList<>();
        for (MuseumData.Slot slot : slots) {
            boolean keep = switch (filter) {
                case 1 -> !slot.missing();
                case 2 -> slot.missing();
                default -> slot.entry.set();
            };
            if (keep) {
                out.add(slot);
            }
        }
        return out;
    }

    /**
     * Draws the filter chips, the two-pass slot grid, the optional set pieces row and the category
     * summary card, in that order. The summary comes last, so its hovered stat row can override a
     * grid tooltip.
     */
    private void drawCategory(GuiGraphicsExtractor graphics, MuseumData view, String category, int x, int y, int width, int height, int mouseX, int mouseY) {
        int panelWidth = panelWidth(width), gridWidth = width - panelWidth - 4;
        List<MuseumData.Slot> total = view.slots.getOrDefault(category, List.of());
        int chipX = x;
        Font font = PvKit.font();
        for (int i = 0; i < FILTERS.length; i++) {
            String label = FILTERS[i];
            int chipWidth = font.width(label) + 8;
            // Chips that no longer fit are dropped, not wrapped, so a narrow view may show fewer
            // filters.
            if (chipX + chipWidth > x + gridWidth) {
                break;
            }
            boolean hovered = PvKit.hovered(mouseX, mouseY, chipX, y, chipWidth, CHIP_HEIGHT);
            if (i == filter) {
                SkyMeUi.roundedFill(graphics, chipX, y, chipWidth, CHIP_HEIGHT, SkyMeUi.ACCENT);
                graphics.text(font, label, chipX + 4, y + 2, 0xFF101418, false);
            } else {
                SkyMeUi.control(graphics, chipX, y, chipWidth, CHIP_HEIGHT, hovered, true);
                graphics.text(font, label, chipX + 4, y + 2, SkyMeUi.TEXT, false);
            }
            if (hovered) {
                // The count is computed only for the hovered chip, so the other filters cost
                // nothing per frame.
                int count = filtered(total, i).size();
                tooltip = List.of(Component.literal(label).withStyle(ChatFormatting.WHITE), Component.literal(count + " slots").withStyle(ChatFormatting.GRAY));
                int target = i;
                // Changing the filter resets the scroll and closes the open set, since row
                // positions and visible sets change.
                hits.add(new Hit(chipX, y, chipWidth, CHIP_HEIGHT, () -> {
                    filter = target;
                    gridScroll.reset();
                    openSet = null;
                }));
            }
            chipX += chipWidth + 3;
        }
        int gridY = y + CHIP_HEIGHT + 3, areaHeight = height - CHIP_HEIGHT - 3;
        List<MuseumData.Slot> slots = filtered(total, filter);
        // Drop a set that the current filter no longer shows instead of showing
        // pieces no grid cell belongs to.
        if (openSet != null && !slots.contains(openSet)) {
            openSet = null;
        }
        PvKit.card(graphics, x, gridY, gridWidth, areaHeight);
        // When a set is open, LIST_ROW + 2 pixels are taken from the grid's height for the pieces
        // row.
        int detailHeight = openSet != null ? LIST_ROW + 2 : 0;
        int gridX = x + 3, gridYInner = gridY + 3, gridWidthInner = gridWidth - 3 * 2;
        int gridHeight = areaHeight - 3 * 2 - detailHeight;
        // 5 px are kept for the scroll bar before dividing by CELL. Example: 150 px of inner width
        // gives 145 / 19 = 7 columns, and 30 slots give (30 + 6) / 7 = 5 rows, or 95 px of
        // content.
        int columns = Math.max(1, (gridWidthInner - 5) / CELL);
        int rows = (slots.size() + columns - 1) / columns;
        int scroll = gridScroll.update(gridX, gridYInner, gridWidthInner, gridHeight, rows * CELL);
        // A focus jump scrolls its slot into view once.
        if (focusPending && focusId != null) {
            focusPending = false;
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).entry.id().equals(focusId)) {
                    // Scrolls to the slot's row, e.g. index 16 with 7 columns is row 2, at 38 px,
                    // and the returned offset is used for this frame's drawing.
                    scroll = gridScroll.show(i / columns * CELL, CELL);
                    break;
                }
            }
        }
        if (slots.isEmpty()) {
            PvKit.text(graphics, filter == 2 ? "Nothing missing here!" : "Nothing here.", gridX + 3, gridYInner + 3, 0xFFA3ACB9);
        }
        // The hovered slot is noted in the first pass and acted on after both passes, once all
        // drawing is done.
        MuseumData.Slot hovered = null;
        int hoveredX = 0, hoveredY = 0;
        boolean gridHovered = gridScroll.inView(mouseX, mouseY);
        graphics.enableScissor(gridX, gridYInner, gridX + gridWidthInner, gridYInner + gridHeight);
        // Pass 1 draws the rarity-tinted backgrounds and the icons.
        for (int index = 0; index < slots.size(); index++) {
            int column = index % columns, row = index / columns;
            int cellX = gridX + column * CELL, cellY = gridYInner + row * CELL - scroll;
            if (cellY + CELL <= gridYInner || cellY >= gridYInner + gridHeight) {
                continue;
            }
            MuseumData.Slot slot = slots.get(index);
            graphics.fill(cellX, cellY, cellX + CELL - 1, cellY + CELL - 1, slotBackground(slot));
            PvKit.icon(graphics, icon(slot), cellX + 1, cellY + 1, 16);
            if (gridHovered && PvKit.hovered(mouseX, mouseY, cellX, cellY, CELL - 1, CELL - 1)) {
                hovered = slot;
                hoveredX = cellX;
                hoveredY = cellY;
            }
        }
        graphics.disableScissor();
        // Pass 2 — overlays on top of the icons, which render in their own
        // stratum and would otherwise paint over any fill drawn with them.
        graphics.nextStratum();
        graphics.enableScissor(gridX, gridYInner, gridX + gridWidthInner, gridYInner + gridHeight);
        // The focus outline lasts only until focusUntil; focusId itself stays set.
        boolean gridFocus = focusId != null && System.currentTimeMillis() < focusUntil;
        for (int index = 0; index < slots.size(); index++) {
            int column = index % columns, row = index / columns;
            int cellX = gridX + column * CELL, cellY = gridYInner + row * CELL - scroll;
            if (cellY + CELL <= gridYInner || cellY >= gridYInner + gridHeight) {
                continue;
            }
            MuseumData.Slot slot = slots.get(index);
            if (slot.missing()) {
                // A translucent veil — the item stays recognisable.
                graphics.fill(cellX, cellY, cellX + CELL - 1, cellY + CELL - 1, DIM);
            }
            if (slot.state == MuseumData.State.COVERED) {
                graphics.fill(cellX + CELL - 5, cellY, cellX + CELL - 1, cellY + 4, COVERED);
            }
            if (slot.borrowing) {
                graphics.fill(cellX + CELL - 5, cellY, cellX + CELL - 1, cellY + 4, BORROWED);
            }
            // Sets show their piece count in the bottom-right corner.
            if (slot.entry.set()) {
                String badge = String.valueOf(slot.entry.pieces().size());
                graphics.text(PvKit.font(), badge, cellX + CELL - 1 - PvKit.font().width(badge), cellY + CELL - 9, 0xFFE6EAF0, true);
            }
            // The outline marks the open set, the focused slot while its highlight lasts, and the
            // hovered cell.
            if (slot == openSet || gridFocus && slot.entry.id().equals(focusId) || slot == hovered) {
                graphics.outline(cellX - 1, cellY - 1, CELL + 1, CELL + 1, SkyMeUi.ACCENT);
            }
        }
        graphics.disableScissor();
        gridScroll.drawBar(graphics);
        // Tooltip and click handling run after the scissor is disabled. The cached tooltip is
        // copied before the click hint is added, so the cache isn't changed.
        if (hovered != null) {
            MuseumData.Slot target = hovered;
            tooltip = slotTooltip(target);
            if (target.entry.set()) {
                List<Component> lines = PvKit.copyLines(tooltip);
                lines.add(Component.literal(target == openSet ? "Click to hide the pieces" : "Click to show the pieces").withStyle(ChatFormatting.DARK_GRAY));
                tooltip = lines;
                // Clicking a set toggles its pieces row; clicking a single item does nothing.
                hits.add(new Hit(hoveredX, hoveredY, CELL - 1, CELL - 1, () -> openSet = openSet == target ? null : target));
            }
        }
        if (openSet != null) {
            // The pieces row sits in the space reserved by detailHeight at the bottom of the grid
            // card.
            drawPieces(graphics, openSet, gridX, gridY + areaHeight - 3 - detailHeight + 2, gridWidthInner, mouseX, mouseY);
        }
        // Drawn last so a hovered stat row's tooltip replaces a grid tooltip.
        drawSummary(graphics, view, category, x + gridWidth + 4, y, panelWidth, height, mouseX, mouseY);
    }

    /**
     * The pieces of an opened set in a row below the grid, separated by a
     * quiet divider, with the set's name beside them.
     */
    private void drawPieces(GuiGraphicsExtractor graphics, MuseumData.Slot set, int x, int y, int width, int mouseX, int mouseY) {
        // A 1 px divider just above the pieces.
        graphics.fill(x, y - 2, x + width, y - 1, SkyMeUi.PANEL_BORDER);
        List<ItemStack> stacks = new ArrayList<>();
        // A donated set shows the donated stacks. Otherwise the repo stacks of its pieces are
        // shown, with PLACEHOLDER for unknown ids.
        if (set.state == MuseumData.State.DONATED && !set.stacks.isEmpty()) {
            stacks.addAll(set.stacks);
        } else {
            for (String id : set.entry.pieces()) {
                stacks.add(neu(id));
            }
        }
        int pieceX = x + 1;
        // Pieces step by 19 px, each square 18 px wide, and the loop stops before one would
        // overflow the width.
        for (int i = 0; i < stacks.size() && pieceX + LIST_ROW - 2 <= x + width; i++, pieceX += LIST_ROW - 1) {
            ItemStack stack = stacks.get(i);
            graphics.fill(pieceX, y, pieceX + LIST_ROW - 2, y + LIST_ROW - 2, 0xFF242A35);
            PvKit.icon(graphics, stack, pieceX + 1, y + 1, 16);
            if (PvKit.hovered(mouseX, mouseY, pieceX, y, LIST_ROW - 2, LIST_ROW - 2)) {
                List<Component> lines = new PvKit.ItemLines(stack, itemLines(stack));
                lines.add(Component.empty());
                if (set.state == MuseumData.State.DONATED) {
                    lines.add(Component.literal("Donated with " + set.entry.setName()).withStyle(ChatFormatting.GREEN));
                } else if (set.state == MuseumData.State.COVERED) {
                    lines.add(Component.literal("Donated through " + name(set.coveredBy)).withStyle(ChatFormatting.GREEN));
                } else if (i < set.entry.pieces().size()) {
                    lines.add(Component.literal("Missing").withStyle(ChatFormatting.RED));
                    lines.addAll(priceLines(set.entry.pieces().get(i)));
                }
                tooltip = lines;
            }
        }
        String setName = set.entry.setName();
        // After the loop, pieceX points just past the last drawn piece, so the name follows it.
        int nameX = pieceX + 3;
        // The name is only drawn with at least 12 px of room.
        if (nameX < x + width - 12) {
            PvKit.text(graphics, PvKit.fit(setName, x + width - nameX - 2), nameX, y + 5, rarityColor(set));
        }
    }

    /**
     * Reuses gridScroll, which render() resets on tab changes. The stat card here is built inline
     * instead of through drawSummary.
     */
    private void drawSpecial(GuiGraphicsExtractor graphics, MuseumData view, int x, int y, int width, int height, int mouseX, int mouseY) {
        int panelWidth = panelWidth(width), gridWidth = width - panelWidth - 4;
        List<MuseumData.Special> items = view.special;
        PvKit.card(graphics, x, y, gridWidth, height);
        int gridX = x + 3, gridY = y + 3;
        int gridWidthInner = gridWidth - 3 * 2, gridHeight = height - 3 * 2;
        int columns = Math.max(1, (gridWidthInner - 5) / CELL);
        int rows = (items.size() + columns - 1) / columns;
        int scroll = gridScroll.update(gridX, gridY, gridWidthInner, gridHeight, rows * CELL);
        if (items.isEmpty()) {
            PvKit.text(graphics, "No special donations.", gridX + 3, gridY + 3, 0xFFA3ACB9);
        }
        boolean gridHovered = gridScroll.inView(mouseX, mouseY);
        graphics.enableScissor(gridX, gridY, gridX + gridWidthInner, gridY + gridHeight);
        for (int index = 0; index < items.size(); index++) {
            int column = index % columns, row = index / columns;
            int cellX = gridX + column * CELL, cellY = gridY + row * CELL - scroll;
            if (cellY + CELL <= gridY || cellY >= gridY + gridHeight) {
                continue;
            }
            MuseumData.Special special = items.get(index);
            // Special items get a 28 % rarity tint over the cell colour.
            graphics.fill(cellX, cellY, cellX + CELL - 1, cellY + CELL - 1,
                    tint(rarityColor(special.stack()), 0.28f, 0xFF242A35));
            PvKit.icon(graphics, special.stack(), cellX + 1, cellY + 1, 16);
            if (gridHovered && PvKit.hovered(mouseX, mouseY, cellX, cellY, CELL - 1, CELL - 1)) {
                graphics.outline(cellX - 1, cellY - 1, CELL + 1, CELL + 1, SkyMeUi.ACCENT);
                // The tooltip is cached per Special object; it is cleared with the others on a new
                // parse or repo generation.
                tooltip = tooltips.computeIfAbsent(special, item -> specialTooltip(special));
            }
        }
        graphics.disableScissor();
        gridScroll.drawBar(graphics);
        int panelX = x + gridWidth + 4;
        PvKit.card(graphics, panelX, y, panelWidth, height);
        int statX = panelX + 5, statWidth = panelWidth - 10, statY = y + 5;
        PvKit.icon(graphics, categoryIcon("special"), statX, statY - 1, 10);
        PvKit.text(graphics, PvKit.fit("Special", statWidth - 14), statX + 13, statY, 0xFFE6EAF0);
        statY += 13;
        // Counts the special items the NEU museum list knows; the rest get the "Not listed" row.
        long listed = items.stream().filter(MuseumData.Special::listed).count();
        PvKit.statRow(graphics, CHEST, "Items", String.valueOf(listed), 0xFFE6EAF0, statX, statY, statWidth, mouseX, mouseY);
        statY += 11;
        if (PvKit.statRow(graphics, GOLD, "Value", PvKit.compact(view.specialValue), 0xFFFFC857, statX, statY, statWidth, mouseX, mouseY)) {
            tooltip = List.of(Component.literal("Special donations value").withStyle(ChatFormatting.GOLD),
                    pair("Total ", PvKit.full(view.specialValue)),
                    Component.literal("SkyMe's networth of the items").withStyle(ChatFormatting.DARK_GRAY));
        }
        statY += 11;
        // The && short-circuit means the row is only drawn when some items are unlisted, and statY
        // only advances in that case.
        if (items.size() > listed && PvKit.statRow(graphics, NOTE, "Not listed", String.valueOf(items.size() - listed), 0xFFA3ACB9, statX, statY, statWidth, mouseX, mouseY)) {
            tooltip = List.of(Component.literal("Donations the NEU museum list").withStyle(ChatFormatting.GRAY),
                    Component.literal("doesn't have yet (shown here)").withStyle(ChatFormatting.GRAY));
        }
        if (items.size() > listed) {
            statY += 11;
        }
        statY += 4;
        // The note is wrapped to the card width and cut off at the first line that would pass the
        // card's bottom.
        for (FormattedCharSequence sequence : PvKit.font().split(
                Component.literal("Special items have no fixed list: any rare item Hypixel accepts counts. Newest first."),
                statWidth)) {
            if (statY + 9 > y + height - 3) {
                break;
            }
            graphics.text(PvKit.font(), sequence, statX, statY, 0xFFA3ACB9, true);
            statY += 10;
        }
    }

    /**
     * Returns a cached list shared between frames; callers that add lines copy it first
     * (PvKit.copyLines).
     */
    private List<Component> slotTooltip(MuseumData.Slot slot) {
        return tooltips.computeIfAbsent(slot, item -> buildSlotTooltip(slot));
    }

    /**
     * The header comes from the donated stack, the repo stack, or a plain name for single items,
     * and from the set name plus its pieces for sets. State lines, XP, stage and, for a missing
     * single item, the recipe are appended after it.
     */
    private List<Component> buildSlotTooltip(MuseumData.Slot slot) {
        List<Component> tip = new ArrayList<>();
        MuseumCatalog.Entry entry = slot.entry;
        if (slot.state == MuseumData.State.DONATED && !entry.set() && !slot.stacks.isEmpty()) {
            // A donated single item shows the real tooltip of the donated stack.
            ItemStack captured = slot.stacks.getFirst();
            tip = new PvKit.ItemLines(captured, itemLines(captured));
        } else if (!entry.set()) {
            ItemStack described = NeuItemStacks.getItemStack(entry.id());
            if (described != null) {
                tip = new PvKit.ItemLines(described, itemLines(described)); // see the branch above
            } else {
                tip.add(Component.literal(name(entry)).withColor(rarityColor(slot)));
            }
        } else {
            tip.add(Component.literal(entry.setName()).withColor(rarityColor(slot)));
            tip.add(Component.literal("Armour set · " + entry.pieces().size() + " pieces").withStyle(ChatFormatting.DARK_GRAY));
            for (int i = 0; i < entry.pieces().size(); i++) {
                String piece = entry.pieces().get(i);
                // A donated set names the donated piece at the same index; indices past the
                // donated stacks fall back to the repo name.
                ItemStack real = slot.state == MuseumData.State.DONATED && i < slot.stacks.size() ? slot.stacks.get(i) : null;
                MutableComponent line = Component.literal(" • ").withStyle(ChatFormatting.DARK_GRAY);
                line.append(real != null ? real.getHoverName().copy() : Component.literal(name(piece)).withStyle(ChatFormatting.GRAY));
                tip.add(line);
            }
        }
        tip.add(Component.empty());
        // One block per state: DONATED, COVERED, MISSING.
        switch (slot.state) {
            case DONATED -> {
                tip.add(Component.literal("Donated").withStyle(ChatFormatting.GREEN));
                if (slot.donatedTime > 0) {
                    tip.add(pair("Donated: ", DATE.format(Instant.ofEpochMilli(slot.donatedTime).atZone(ZoneId.systemDefault())) + " (" + ago(slot.donatedTime) + ')'));
                }
                // A borrowed item shows no value, matching its exclusion from the donated value.
                if (slot.borrowing) {
                    tip.add(Component.literal("Borrowed – it's in their inventories now").withStyle(ChatFormatting.GOLD));
                } else {
                    tip.add(pair("Value: ", PvKit.full(slot.value) + " coins"));
                }
                // covers lists ids that this donation counts for through a higher tier.
                if (!slot.covers.isEmpty()) {
                    List<String> pieces = new ArrayList<>();
                    for (String id : slot.covers) {
                        pieces.add(name(id));
                    }
                    tip.add(Component.literal("Also donates: " + String.join(", ", pieces)).withStyle(ChatFormatting.GRAY));
                }
            }
            case COVERED -> {
                tip.add(Component.literal("Donated through " + name(slot.coveredBy)).withColor(COVERED));
                if (slot.donatedTime > 0) {
                    tip.add(pair("Donated: ", DATE.format(Instant.ofEpochMilli(slot.donatedTime).atZone(ZoneId.systemDefault())) + " (" + ago(slot.donatedTime) + ')'));
                }
            }
            case MISSING -> {
                tip.add(Component.literal("Missing donation").withStyle(ChatFormatting.RED));
                // "0" must not stand in for "not priced".
                tip.add(pair("Price: ", slot.value > 0 ? PvKit.full(slot.value) + " coins" : pricesReady() ? "none (no lowest BIN, bazaar or craft cost)" : "prices still loading"));
                // The parts behind the cheaper of the two.
                if (slot.lowestBin > 0) {
                    tip.add(pair("  Lowest BIN / bazaar: ", PvKit.compact(slot.lowestBin)));
                }
                if (slot.craftCost > 0) {
                    tip.add(pair("  Craft cost: ", PvKit.compact(slot.craftCost)));
                }
            }
        }
        // The museum XP of the catalog entry, shown in every state.
        tip.add(pair("Museum XP: ", String.valueOf(entry.xp())));
        if (!entry.stageName().isEmpty()) {
            tip.add(pair("Stage: ", entry.stageName()));
        }
        // A missing single item also shows its crafting recipe.
        if (slot.missing() && !entry.set()) {
            tip.addAll(recipeLines(entry.id()));
        }
        return tip;
    }

    /**
     * The real item tooltip, followed by donation date, value and whether the NEU list knows the
     * item.
     */
    private List<Component> specialTooltip(MuseumData.Special special) {
        List<Component> tip = new PvKit.ItemLines(special.stack(), itemLines(special.stack()));
        tip.add(Component.empty());
        if (special.donatedTime() > 0) {
            tip.add(pair("Donated: ", DATE.format(Instant.ofEpochMilli(special.donatedTime()).atZone(ZoneId.systemDefault())) + " (" + ago(special.donatedTime()) + ')'));
        }
        tip.add(pair("Value: ", PvKit.full(special.value()) + " coins"));
        if (!special.listed()) {
            tip.add(Component.literal("Not on the NEU museum list yet").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    /**
     * What a missing piece costs: its lowest BIN / bazaar price and, when it
     * has one, its craft cost.
     */
    private List<Component> priceLines(String itemId) {
        // A missing price becomes 0.0 and is shown as "unknown"; craft cost is only listed when
        // positive.
        double bin = PriceService.getItemPrice(itemId).orElse(0.0);
        double craft = MuseumData.craftCost(itemId);
        List<Component> lines = new ArrayList<>();
        lines.add(pair("Lowest BIN / bazaar: ", bin > 0 ? PvKit.compact(bin) : "unknown"));
        if (craft > 0) {
            lines.add(pair("Craft cost: ", PvKit.compact(craft)));
        }
        return lines;
    }

    /**
     * The first valid NEU recipe producing the item, as tooltip lines of
     * <code>amount x ingredient</code>. Repeated ingredients are summed first,
     * because the repo lists every input slot.
     */
    private List<Component> recipeLines(String itemId) {
        // Takes the first valid recipe that actually outputs this item. Which one is first depends
        // on the iteration order of the repo's set.
        Set<NEURecipe> recipes = NeuRepoManager.getRecipes().get(itemId);
        NEURecipe recipe = null;
        if (recipes != null) {
            for (NEURecipe candidate : recipes) {
                if (CraftCost.isValidRecipe(candidate) && candidate.getAllOutputs().stream()
                        .anyMatch(item -> itemId.equals(item.getItemId()))) {
                    recipe = candidate;
                    break;
                }
            }
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.empty());
        if (recipe == null) {
            lines.add(Component.literal("No crafting recipe").withStyle(ChatFormatting.DARK_GRAY));
            return lines;
        }
        // The LinkedHashMap keeps the first-seen order while amounts add up, e.g. three input
        // slots of 32 of one item become one "96x" line.
        Map<String, Double> inputs = new LinkedHashMap<>();
        for (NEUIngredient input : recipe.getAllInputs()) {
            if (!"NEU_SENTINEL_EMPTY".equals(input.getItemId())) { // crafting-menu filler
                inputs.merge(input.getItemId(), input.getAmount(), Double::sum);
            }
        }
        lines.add(Component.literal("Recipe:").withStyle(ChatFormatting.GRAY));
        int shown = 0;
        for (Map.Entry<String, Double> input : inputs.entrySet()) {
            // Up to 9 ingredients are listed; a tenth entry turns into "…", e.g. 12 ingredients
            // show 9 lines and the ellipsis.
            if (shown++ >= 9) { // keep the tooltip short
                lines.add(Component.literal("  …").withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            // Coin amounts are compacted and labelled "Coins"; item amounts are shown in full with
            // an "x".
            boolean coins = "SKYBLOCK_COIN".equals(input.getKey());
            String amount = coins ? PvKit.compact(input.getValue()) : PvKit.full(input.getValue());
            lines.add(Component.literal("  " + amount + (coins ? " " : "x ")).withStyle(ChatFormatting.DARK_GRAY).append(
                    coins ? Component.literal("Coins").withStyle(ChatFormatting.GOLD)
                            : Component.literal(name(input.getKey())).withColor(rarityColor(neu(input.getKey()), 0xFFE6EAF0))));
        }
        return lines;
    }

    /**
     * Passes the current player, which may be null outside a world; any exception from the tooltip
     * code falls back to the item's name alone.
     */
    private static List<Component> itemLines(ItemStack stack) {
        try {
            return stack.getTooltipLines(Item.TooltipContext.EMPTY, Minecraft.getInstance().player, TooltipFlag.NORMAL);
        } catch (Exception ex) {
            return List.of(stack.getHoverName());
        }
    }

    /**
     * The grey label / white value line used by all tooltips.
     */
    private static Component pair(String label, String value) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY).append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    /**
     * Examples: 90 minutes ago gives "1 h ago", 2 days gives "2 days ago", 75 days gives 75 / 30 =
     * "2 months ago", and 400 days gives "1.1 years ago". A timestamp in the future gives "just
     * now".
     */
    private static String ago(long millis) {
        long days = (System.currentTimeMillis() - millis) / 86_400_000L;
        if (days < 0) {
            // Server time and local clock disagree — say that instead of "-4 days".
            return "just now";
        }
        if (days < 1) {
            long minutes = Math.max(0, (System.currentTimeMillis() - millis) / 60_000L);
            return minutes < 60 ? minutes + " min ago" : minutes / 60 + " h ago";
        }
        if (days < 31) {
            return days + (days == 1 ? " day ago" : " days ago");
        }
        if (days < 365) {
            return days / 30 + " months ago";
        }
        return String.format(Locale.US, "%.1f years ago", days / 365.0);
    }

    /**
     * Misses are not cached, so an item added to the repo later can still load; a generation
     * change clears the hits.
     */
    private ItemStack neu(String id) {
        ItemStack cached = neuStacks.get(id);
        if (cached != null) {
            return cached;
        }
        ItemStack created = NeuItemStacks.getItemStack(id);
        if (created == null) {
            return PLACEHOLDER;
        }
        neuStacks.put(id, created);
        return created;
    }

    /**
     * The slot icon is the donated piece when there is one, not the repo
     * entry; for a set, the piece matching the entry's icon id is preferred.
     */
    private ItemStack icon(MuseumData.Slot slot) {
        // Only a donated slot with stacks uses a real item; otherwise the repo stack of the
        // entry's icon id is used.
        if (slot.state == MuseumData.State.DONATED && !slot.stacks.isEmpty()) {
            if (slot.entry.set()) {
                for (ItemStack piece : slot.stacks) {
                    if (slot.entry.iconId().equals(ItemUtils.getItemId(piece))) {
                        return piece;
                    }
                }
            }
            // Used when no donated piece carries the icon id, and for single items.
            return slot.stacks.getFirst();
        }
        return neu(slot.entry.iconId());
    }

    /**
     * Resolution order: null gives "?", a catalog entry gives its set or item name, a repo stack
     * gives its display name, and anything else gives the prettified id.
     */
    private String name(@Nullable String id) {
        if (id == null) {
            return "?";
        }
        MuseumCatalog catalog = MuseumCatalog.get();
        MuseumCatalog.Entry entry = catalog != null ? catalog.entry(id) : null;
        if (entry != null) {
            return name(entry);
        }
        ItemStack stack = neu(id);
        return stack != PLACEHOLDER ? stack.getHoverName().getString() : MuseumData.pretty(id);
    }

    /**
     * Sets use the catalog's set name. Single items use the repo display name, or the prettified
     * id when the repo lacks the item.
     */
    private String name(MuseumCatalog.Entry entry) {
        if (entry.set()) {
            return entry.setName();
        }
        ItemStack stack = neu(entry.id());
        return stack != PLACEHOLDER ? stack.getHoverName().getString() : MuseumData.pretty(entry.id());
    }

    private static String shortName(String category) {
        // A shorter name for the summary card's cramped header.
        return category.equals("dungeoneering") ? "Dungeons" : MuseumData.pretty(category);
    }

    /**
     * Cached per slot, except when the icon is PLACEHOLDER, so a colour is computed again once the
     * real stack is available.
     */
    private int rarityColor(MuseumData.Slot slot) {
        Integer cached = colors.get(slot);
        if (cached != null) {
            return cached;
        }
        ItemStack stack = icon(slot);
        int color = rarityColor(stack, 0xFFE6EAF0);
        if (stack != PLACEHOLDER) { // the real item may still load; don't cache the fallback
            colors.put(slot, color);
        }
        return color;
    }

    private static int rarityColor(ItemStack stack) {
        return rarityColor(stack, 0xFFE6EAF0);
    }

    /**
     * Uses the colour of the first non-blank styled segment of the display name; visit stops at
     * the first non-empty Optional.
     */
    private static int rarityColor(ItemStack stack, int fallback) {
        if (stack == PLACEHOLDER || stack.isEmpty()) { // no real item to take a colour from
            return fallback;
        }
        return stack.getHoverName()
                .visit((style, text) -> style.getColor() != null && !text.isBlank() ? Optional.of(style.getColor()) : Optional.empty(), Style.EMPTY)
                .map(color -> 0xFF000000 | color.getValue())
                .orElse(fallback);
    }

    /**
     * Missing slots get a weaker 12 % tint over a darker base, donated ones 30 % over the normal
     * cell colour.
     */
    private int slotBackground(MuseumData.Slot slot) {
        int color = rarityColor(slot);
        return slot.missing() ? tint(color, 0.12f, 0xFF1C2028) : tint(color, 0.30f, 0xFF242A35);
    }

    /**
     * Blends each channel linearly toward the colour by the given opacity. Example: a channel of
     * 200 over a background channel of 40 at 0.30 gives 40 + 160 × 0.30 = 88.
     */
    private static int tint(int color, float opacity, int background) {
        int red = color >> 16 & 0xFF, green = color >> 8 & 0xFF, blue = color & 0xFF;
        // Channels above 235 in all three count as near-white, which returns the plain background.
        if (red > 235 && green > 235 && blue > 235) {
            return background; // Common – a faint tint is invisible on this background
        }
        int backgroundRed = background >> 16 & 0xFF, backgroundGreen = background >> 8 & 0xFF, backgroundBlue = background & 0xFF;
        return 0xFF000000 | Math.round(backgroundRed + (red - backgroundRed) * opacity) << 16
                | Math.round(backgroundGreen + (green - backgroundGreen) * opacity) << 8
                | Math.round(backgroundBlue + (blue - backgroundBlue) * opacity);
    }

    /**
     * Starts at -1, so the first render counts as a tab change.
     */
    private int lastTab = -1;

    /**
     * Set by focus() and cleared by the next drawCategory after it scrolls to the slot.
     */
    private boolean focusPending;

    /**
     * Sub-tabs take clicks of any button; the rest only reacts to the left button. It uses the
     * click targets of the last render, newest first.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (subTabs.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
                hit.action().run();
                return true;
            }
        }
        return false;
    }

    /**
     * The first region that takes the wheel stops the chain, checked in the order list, grid,
     * overview.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return listScroll.wheel(mouseX, mouseY, amount) || gridScroll.wheel(mouseX, mouseY, amount) || overviewScroll.wheel(mouseX, mouseY, amount);
    }

    /**
     * Navigation keys go to the overview list on tab 0 and to the grid on every other tab,
     * including Special.
     */
    @Override
    public boolean keyPressed(int keyCode, boolean shift, boolean control) {
        if (subTabs.keyPressed(keyCode, shift)) {
            return true;
        }
        return switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP, org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP, org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN,
                 org.lwjgl.glfw.GLFW.GLFW_KEY_HOME, org.lwjgl.glfw.GLFW.GLFW_KEY_END ->
                subTabs.selected() == 0 ? overviewScroll.key(keyCode) : gridScroll.key(keyCode);
            default -> false;
        };
    }

    /**
     * The same text as the header summary, or null while there is nothing to summarise.
     */
    @Override
    public @Nullable String summary() {
        MuseumData view = data;
        return view != null && view.hasMember
                ? "Museum " + view.all.donated() + "/" + view.all.total() + " · " + PvKit.compact(view.all.value() + view.specialValue) + " coins"
                : null;
    }

    /**
     * An error only counts while nothing is parsed. A parsed answer without the player's section
     * is reported as API off or empty.
     */
    @Override
    public @Nullable String missingData() {
        if (error != null && data == null) {
            return error;
        }
        if (data != null && !data.hasMember) {
            return "Museum API off or nothing donated";
        }
        return null;
    }

    /**
     * Headless surface for tests: the tab's visible labels without a
     * {@code GuiGraphicsExtractor}. Not every visible string — tooltips stay
     * out.
     */
    public List<String> textsForTesting() {
        // Mirrors the labels render() would draw for the current state, in a fixed order, without
        // touching any graphics.
        List<String> texts = new ArrayList<>();
        texts.add("Overview");
        for (String category : MuseumCatalog.CATEGORIES) {
            texts.add(MuseumData.pretty(category));
        }
        texts.add("Special");
        String status = status();
        if (status != null) {
            texts.add(status);
        }
        MuseumData view = data;
        if (view != null && view.hasMember) {
            texts.add("Donated " + view.all.donated() + "/" + view.all.total());
            texts.add("Cheapest missing");
            texts.add("Cost");
            texts.add("XP");
            texts.addAll(List.of(FILTERS));
            for (var entry : view.stats.entrySet()) {
                texts.add(MuseumData.pretty(entry.getKey()) + " " + entry.getValue().donated() + "/" + entry.getValue().total());
            }
            if (view.appraisal != null) {
                texts.add("Appraisal " + (view.appraisal ? "Yes" : "No"));
            }
        } else if (view != null) {
            // Matches the message render() shows for a parsed museum without the player's section.
            texts.add("This player's museum is empty, or their Museum API setting is off.");
        }
        return texts;
    }

    /** Whether the tab has parsed a museum, even an empty one. */
    public boolean loadedForTesting() {
        // True after any successful parse, even one without the player's section.
        return data != null;
    }

    /**
     * A clickable rectangle in screen pixels and the action it runs, valid until the next render
     * rebuilds the list.
     */
    private record Hit(int x, int y, int width, int height, Runnable action) {
    }
}
