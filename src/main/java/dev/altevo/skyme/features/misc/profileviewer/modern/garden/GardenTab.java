package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvHost;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The modern Garden tab, with six sub-pages:
 *
 * <ul>
 *   <li><b>Overview</b>
 *   <li><b>Crops</b>
 *   <li><b>Jacob's Contests</b>
 *   <li><b>Visitors</b>
 *   <li><b>Plots &amp; Composter</b>
 *   <li><b>Farming Fortune</b>
 * </ul>
 *
 * Member data is read off the saved profile; the island data comes from the garden endpoint.
 */
public class GardenTab implements PvModernPage {

    /** The data shared by all sub-pages: the profile-derived member data and the island data loaded in the
     * background. Background writes bump {@link #version}. */
    static final class State {
        final @Nullable GardenMember member; // null only if the profile couldn't be read
        final @Nullable FarmingWeight weight;
        volatile @Nullable FarmingFortune fortune; // rebuilt when the repo stamp changes
        volatile @Nullable GardenIsland island; // built off-thread
        volatile @Nullable JsonObject islandJson; // the raw garden blob, kept for a rebuild after the repo changes
        volatile @Nullable String islandError; // HTTP-not-found turns this into a friendly message
        @Nullable CompletableFuture<JsonObject> request; // the garden endpoint call, made once
        @Nullable PvHost host;
        volatile int version; // bumped by any background publish — rebuild triggers compare it

        State(@Nullable GardenMember member, @Nullable FarmingWeight weight, @Nullable FarmingFortune fortune) {
            this.member = member;
            this.weight = weight;
            this.fortune = fortune;
        }

        /** Why there's no island to show, or {@code null} when there is one. */
        @Nullable String islandStatus() {
            // A built island takes precedence over any recorded error.
            if (island != null) return null;
            if (islandError != null) return islandError;
            return "Loading the Garden…";
        }
    }

    private final PvContext context;
    private final State state;
    private final @Nullable String missing; // tab-level "no data" notice (never visited / unreadable)

    private @Nullable PvSubTabs tabs;
    private final List<View> views = new ArrayList<>();
    private final GardenUi.Scroll[] scrolls; // one per view — each sub-page scrolls and remembers how far
    private final int[] contentHeights; // each page's measured total height, for its scrollbar
    private final GardenUi.Tip tip = new GardenUi.Tip();

    /** The {@link GardenStatic#repoStamp()} the builds were run against; a change triggers a rebuild. */
    private long repoStamp = GardenStatic.repoStamp();

    public GardenTab(PvContext context) {
        this.context = context;

        JsonObject profile = context.playerProfile();
        GardenMember member = null;
        FarmingWeight weight = null;
        FarmingFortune fortune = null;
        // If weight or fortune throws, member stays set and only the later values are null.
        try {
            member = new GardenMember(profile);
            weight = new FarmingWeight(profile, member);
            fortune = new FarmingFortune(profile, member); // repo-dependent — rebuilt when the repo stamp changes
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the Garden data", e);
        }
        this.state = new State(member, weight, fortune);
        // The tab shows a notice when the member couldn't be built, or when none of the three
        // garden-related sources exist.
        this.missing = member == null ? "Couldn't read this profile's Garden data"
            : !member.hasGardenPlayerData && !member.hasJacob && !PvJson.has(profile, "player_data.experience.SKILL_FARMING")
            ? "No Garden data on this profile – it may never have visited the Garden" : null;

        // Views exist only with a member. Otherwise scrolls and contentHeights are empty and
        // render shows the notice.
        if (member != null) {
            views.add(new OverviewView(state));
            views.add(new CropsView(state));
            views.add(new JacobView(state));
            views.add(new VisitorsView(state));
            views.add(new PlotsView(state));
            views.add(new FortuneView(state));
        }
        // scrolls and contentHeights are index-aligned with views.
        scrolls = new GardenUi.Scroll[views.size()];
        for (int index = 0; index < scrolls.length; index++) scrolls[index] = new GardenUi.Scroll();
        contentHeights = new int[views.size()];
    }

    @Override
    public void attach(PvHost host) {
        state.host = host;
    }

    /** Requests the garden endpoint once. A failure (404 = "this profile has no garden") becomes a notice instead of
     * a stuck loading message. */
    private void request() {
        // The stored future makes this run once. A failed call is not retried.
        if (state.request != null) return;
        state.request = context.garden();
        state.request.whenComplete((blob, error) -> {
            if (error != null) {
                String message = ProfileViewer.errorMessage(error);
                // Only a missing garden reads as "no Garden data"; any other failure shows its own message.
                state.islandError = message.contains("HTTP 404") ? "No Garden data for this profile" : message;
                return;
            }
            // Parse failures here must land as a notice rather than escaping the callback and leaving the tab on
            // "Loading the Garden…".
            try {
                JsonObject garden = PvJson.object(blob, "garden");
                if (garden == null) state.islandError = "No Garden data for this profile";
                else {
                    state.islandJson = garden;
                    state.island = new GardenIsland(garden);
                }
            } catch (Exception e) {
                state.islandError = "Couldn't read the Garden data";
                ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the garden endpoint", e);
            }
            // The bump happens after island or islandError is written, so readers that compare
            // versions see the new value.
            state.version++;
        });
    }

    /** Rebuilds the repo-dependent data in the background when the repo stamp changes. */
    private void refreshRepo() {
        long stamp = GardenStatic.repoStamp();
        // Setting tabs to null makes the next render rebuild the sub-tab row.
        if (stamp == repoStamp) return;
        repoStamp = stamp;
        tabs = null;
        // These are read into locals before the async task starts. islandJson is only set once a
        // parse has succeeded.
        JsonObject json = state.islandJson;
        GardenMember member = state.member;
        CompletableFuture.runAsync(() -> {
            try {
                if (json != null) state.island = new GardenIsland(json);
                // the fortune breakdown depends on the repo too
                if (member != null) state.fortune = new FarmingFortune(context.playerProfile(), member);
            } catch (Exception e) {
                ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't rebuild the Garden data after the NEU repo loaded", e);
            }
            state.version++;
        });
    }

    private PvSubTabs tabs() {
        if (tabs == null) tabs = new PvSubTabs("garden", List.of(
            new PvSubTabs.Entry("Overview", new ItemStack(Items.GRASS_BLOCK)),
            new PvSubTabs.Entry("Crops", new ItemStack(Items.WHEAT)),
            new PvSubTabs.Entry("Jacob's Contests", GardenStatic.item("JACOB_NPC", Items.GOLD_INGOT)),
            new PvSubTabs.Entry("Visitors", new ItemStack(Items.EMERALD)),
            new PvSubTabs.Entry("Plots & Composter", new ItemStack(Items.COMPOSTER)),
            new PvSubTabs.Entry("Farming Fortune", GardenStatic.item("THEORETICAL_HOE_WHEAT_3", Items.GOLDEN_HOE),
                "Estimate from the saved profile")
        ));
        return tabs;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, int x, int y, int width, int height) {
        if (missing != null || views.isEmpty()) {
            GardenUi.notice(g, missing != null ? missing : "No Garden data", x, y, width, height);
            return;
        }
        // request() must run before refreshRepo() so the first fetch starts on the first frame.
        request(); // idempotent — every render call funnels through here
        refreshRepo();

        PvSubTabs tabs = tabs();
        tabs.render(g, x, y, height, mouseX, mouseY);

        // The clamp keeps an out-of-range selection from indexing past views.
        int view = Math.clamp(tabs.selected(), 0, views.size() - 1);
        int contentX = x + 22 + 4, contentWidth = width - 22 - 4;

        // The page scrolls as a whole inside one scissored area; the measured height is used on the next frame.
        GardenUi.Scroll scroll = scrolls[view];
        // contentHeights holds the height measured on the previous frame, and it is 0 on the first
        // frame.
        int offset = scroll.update(contentX, y, contentWidth, height, contentHeights[view]);
        // Content narrows by the bar's width when the page scrolls.
        int usable = scroll.scrollable() ? contentWidth - 5 : contentWidth;
        tip.clear(scroll.inView(mouseX, mouseY)); // tooltips only while the cursor is inside the pane
        g.enableScissor(contentX, y, contentX + contentWidth, y + height);
        // The returned height is stored for the next frame's scroll range.
        contentHeights[view] = views.get(view).draw(g, contentX, y - offset, usable, y, y + height, mouseX, mouseY, tip);
        g.disableScissor();
        scroll.drawBar(g);
        tip.draw(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The tabs get the click first. tabs stays null until the first render, so earlier clicks
        // fall through.
        if (tabs != null && tabs.mouseClicked(mouseX, mouseY)) return true;
        if (tabs == null || views.isEmpty()) return false;
        int view = Math.clamp(tabs.selected(), 0, views.size() - 1);
        // Clicks outside the visible pane don't reach the page.
        if (!scrolls[view].inView(mouseX, mouseY)) return false;
        View page = views.get(view);
        if (page instanceof OverviewView overview && overview.fortuneClicked(mouseX, mouseY)) {
            // Index 5 matches the Farming Fortune position in both tabs() and views.
            tabs.select(5); // the Farming Fortune tab
            return true;
        }
        return page.click(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (tabs == null || views.isEmpty()) return false;
        return scrolls[Math.clamp(tabs.selected(), 0, views.size() - 1)].wheel(mouseX, mouseY, amount);
    }

    @Override
    public boolean keyPressed(int keyCode, boolean shift, boolean editing) {
        // While a text field is being edited, keys are left alone.
        if (tabs == null || views.isEmpty() || editing) return false;
        if (tabs.keyPressed(keyCode, shift)) return true;
        return scrolls[Math.clamp(tabs.selected(), 0, views.size() - 1)].key(keyCode);
    }

    @Override
    public @Nullable String summary() {
        if (missing != null || state.member == null) return null;
        GardenIsland island = state.island;
        StringBuilder line = new StringBuilder();
        if (island != null) {
            // The overflow level is appended only when it exceeds the regular level.
            line.append("Garden ").append(island.level.level())
                .append(island.overflowLevel > island.level.level() ? " (" + island.overflowLevel + ")" : "")
                .append(" · ");
        }
        // Weight is shown only when it was built and marked known.
        if (state.weight != null && state.weight.known) line.append("Farming weight ").append(GardenUi.number(state.weight.total)).append(" · ");
        line.append(GardenUi.full(state.member.copper)).append(" copper");
        return line.toString();
    }

    @Override
    public @Nullable String missingData() {
        return missing;
    }

    /** Every text line across all sub-pages. Test-only. */
    public List<String> textsForTesting() {
        List<String> lines = new ArrayList<>();
        if (missing != null) lines.add(missing);
        for (View view : views) lines.addAll(view.texts());
        return lines;
    }

    /** Whether the Garden endpoint has answered either way. Test-only. */
    public boolean isIslandLoadedForTesting() {
        return state.island != null || state.islandError != null;
    }

    /** Fetches the Garden endpoint. Test-only. */
    public void requestForTesting() {
        request();
    }

    abstract static class View {
        final State state;

        View(State state) {
            this.state = state;
        }

        /**
         * Draws this page's content top-down starting at {@code y}.
         *
         * @param x the content pane's left edge
         * @param y the content top, in scrolled coordinates
         * @param width the usable content width
         * @param top the content top, in absolute screen coordinates
         * @param bottom the content bottom, in absolute screen coordinates
         * @param mouseX the absolute cursor x
         * @param mouseY the absolute cursor y
         * @param tip the sub-page tooltip
         * @return the total content height, so the scroller knows the scrollable range
         */
        abstract int draw(GuiGraphicsExtractor g, int x, int y, int width, int top, int bottom, int mouseX, int mouseY, GardenUi.Tip tip);

        /** Hit-tests a click against anything this page drew; true consumes it. Default: nothing clickable. */
        boolean click(double mouseX, double mouseY) {
            return false;
        }

        /** The texts this page shows. */
        abstract List<String> texts();
    }
}
