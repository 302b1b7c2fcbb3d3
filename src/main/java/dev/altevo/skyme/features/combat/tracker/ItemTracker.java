/*
 * Keeps a profit tracker whose item counts live in two data sets per profile: a persisted total
 * obtained through the storage function, and an in-memory session created on demand. Every change
 * goes through modify, which applies it to both sets, restarts their uptime, marks profile storage
 * dirty and flags the cached display for rebuilding. One static end-of-tick handler, shared by
 * every instance, calls checkAfk every tenth client tick on trackers whose uptime is running.
 * getDisplay rebuilds the cached lines lazily through the drawDisplay callback, which can call
 * back into drawItems, addTotalProfit and addPriceFromButton.
 */
package dev.altevo.skyme.features.combat.tracker;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * One tracker instance = one independent feature, composing one {@link TrackerData} subclass.
 * Each one plugs in its own storage slot, config knobs, and display formatter, while this class
 * handles total/session switching, profile scoping, uptime capture, and toggle persistence.
 */
public final class ItemTracker<D extends TrackerData> {
    /**
     * Trackers with at least one data set whose uptime is running; shared by every instance and
     * iterated by the tick handler.
     */
    private static final List<ItemTracker<?>> UNPAUSED = new ArrayList<>();
    private static int ticks = 0;
    /**
     * Set by the first constructor call so that only one tick handler is ever registered.
     */
    private static boolean tickRegistered = false;

    public final String name;
    private final Supplier<D> createNewSession;
    private final Function<CombatProfileStorage.ProfileData, D> getStorage;
    /**
     * Read through config() on each use, so changed settings take effect on the next call.
     */
    private final Supplier<CombatConfig.TrackerSettings> config;
    private final Function<D, List<CombatHud.Line>> drawDisplay;
    /**
     * The order of the constants matters: the display-mode button cycles by ordinal, and toString
     * supplies the label used in lines such as "Total Profit:".
     */
    public enum DisplayMode {
        TOTAL("Total"),
        SESSION("Session");
        final String displayName;
        DisplayMode(String s) {
            this.displayName = s;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    //session data per profile; the null key holds the session used while testing
    private final Map<CombatProfileStorage.ProfileData, D> currentSessions = new HashMap<>();
    //total and session data whose uptime is running, across every profile
    private final List<D> running = new ArrayList<>();

    /**
     * Null until getDisplayMode resolves it from config; setTotalForTesting sets it back to null.
     */
    private @Nullable DisplayMode displayMode = null;
    /**
     * A large negative value, so the first session-reset click always passes the 3000 ms check in
     * buildDisplay.
     */
    private long sessionResetTime = -2305843009213693952L;

    private List<CombatHud.Line> display = List.of();
    private boolean dirty = true;
    private boolean lastInventoryOpen = false;
    /**
     * Time of the last rebuild; starting at 0 makes the first getDisplay call rebuild.
     */
    private long lastRefresh = 0;

    /**
     * When set, replaces profile storage as the total, and the session is kept under the null key.
     */
    private @Nullable D testTotal = null;

    /**
     * Captured by addTotalProfit and returned by summary(); hasSummary stays false until the first
     * call.
     */
    private double lastProfit = 0;
    private long lastDuration = 0;
    private long lastAmount = 0;
    private boolean hasSummary = false;

    public ItemTracker(String name, Supplier<D> createNewSession, Function<CombatProfileStorage.ProfileData, D> getStorage,
                       Supplier<CombatConfig.TrackerSettings> config, Function<D, List<CombatHud.Line>> drawDisplay) {
        this.name = name;
        this.createNewSession = createNewSession;
        this.getStorage = getStorage;
        this.config = config;
        this.drawDisplay = drawDisplay;

        if (!tickRegistered) {
            tickRegistered = true;
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // Runs the AFK check on every tenth tick, which is twice a second at the client's
                // usual 20 ticks per second.
                if (++ticks % 10 != 0) return;
                // Iterates over a copy because checkAfk() can remove the tracker from
                // UNPAUSED. Removing from the live list during iteration
                // would throw ConcurrentModificationException.
                for (ItemTracker<?> tracker : List.copyOf(UNPAUSED))
                    Combat.safe("tracker uptime", tracker::checkAfk);
            });
        }
    }

    //--CONFIG ACCESS--

    private CombatConfig.TrackerSettings config() {
        return config.get();
    }

    public boolean isInventoryOpen() {
        // Only the player's own inventory screen counts; other container screens do not show the
        // interactive lines.
        return net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen;
    }

    //--DATA SLOTS--

    private @Nullable Map<DisplayMode, D> getSharedTracker() {
        if (testTotal != null) {
            Map<DisplayMode, D> map = new LinkedHashMap<>();
            map.put(DisplayMode.TOTAL, testTotal);
            // HashMap accepts the null key, so the test session sits apart from every real
            // profile's session.
            map.put(DisplayMode.SESSION, currentSessions.computeIfAbsent(null, v -> createNewSession.get()));
            return map;
        }
        CombatProfileStorage.ProfileData data = CombatProfileStorage.profileSpecific();
        // With no current profile every caller returns early and nothing is recorded or drawn.
        if (data == null) {
            return null;
        }
        // LinkedHashMap keeps TOTAL before SESSION, so consumers always see the total first.
        Map<DisplayMode, D> map = new LinkedHashMap<>();
        map.put(DisplayMode.TOTAL, getStorage.apply(data));
        map.put(DisplayMode.SESSION, currentSessions.computeIfAbsent(data, v -> createNewSession.get()));
        return map;
    }

    /**
     * Applies one change to both total and session so they record the same events; it also counts
     * as activity, restarting uptime and the AFK timer.
     */
    public void modify(Consumer<D> consumer) {
        Map<DisplayMode, D> trackers = getSharedTracker();
        if (trackers == null) return;

        trackers.values().forEach(consumer);
        startSessionUptime();
        CombatProfileStorage.markDirty();

        update();
    }

    public void addCoins(int count, boolean hidden) {
        // Coins are stored as the item "SKYBLOCK_COIN", which drawItems prices at 1 coin each.
        modify(track -> track.addItem("SKYBLOCK_COIN", count, hidden));
    }

    public void addItem(String itemId, int amount, boolean hidden) {
        modify(track -> track.addItem(itemId, amount, hidden));
        // The rare-drop alert runs even when modify recorded nothing because no profile was
        // available.
        handlePossibleRareDrop(itemId, amount);
    }

    /**
     * Only raises the flag; the rebuild happens on the next getDisplay call.
     */
    public void update() {
        dirty = true;
    }

    //--RESETTING--

    /**
     * Shared reset path for both total and session data: resets the data of the given mode
     * and shows the given message in chat.
     */
    private void reset(DisplayMode mode, String label) {
        Map<DisplayMode, D> trackers = getSharedTracker();
        if (trackers == null) return;

        // Only the chosen mode is cleared; a cleared set may stay in running until checkAfk drops
        // it, since it now reads as paused.
        trackers.get(mode).reset();
        CombatProfileStorage.markDirty();
        SkyMe.message(Component.literal("§e" + label));

        update();
    }

    public void resetCommand(String command) {
        // Only prints a prompt; clicking it runs the given command with a leading slash, and
        // nothing is reset here.
        MutableComponent message = Component.literal("§eAre you sure you want to reset your total " + name + "? Click here to confirm.");
        message.withStyle(style -> style.withClickEvent(CommandLinks.click("/" + command)).withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to confirm."))));
        SkyMe.message(message);
    }

    public void resetTotal() {
        reset(DisplayMode.TOTAL, "Reset total " + name + "!");
    }

    //--UPTIME / AFK DETECTION--

    private void startSessionUptime() {
        Map<DisplayMode, D> trackers = getSharedTracker();
        if (trackers == null) return;

        long now = System.currentTimeMillis();
        trackers.values().forEach(tracker -> {
            // startUptime keeps an existing start time but refreshes lastActivity, so repeated
            // calls from modify extend the AFK window without splitting the segment.
            tracker.startUptime(now);
            if (!running.contains(tracker)) running.add(tracker);
        });
        // Registering here is what makes the tick handler start checking this tracker.
        if (!UNPAUSED.contains(this)) UNPAUSED.add(this);
        update();
    }

    private void pauseSessionUptime() {
        Map<DisplayMode, D> trackers = getSharedTracker();
        if (trackers == null) return;

        long now = System.currentTimeMillis();
        trackers.values().forEach(tracker -> {
            tracker.pauseUptime(now);
            running.remove(tracker);
        });
        // Stays registered while data of another profile is still running.
        if (running.isEmpty()) UNPAUSED.remove(this);
        update();
    }

    private boolean isPaused() {
        TrackerData data = currentData();
        // Looks only at the displayed mode; with no profile the result is true, so the button
        // offers Resume.
        return data == null || data.isPaused();
    }

    /**
     * Pauses uptime once the wall-clock activity gap exceeds {@code afkTimeout} seconds.
     */
    private void checkAfk() {
        // Example: afkTimeout 120 and a last activity 121000 ms ago gives 121000 > 120000, so
        // uptime pauses; pauseUptime adds up to now, so the idle gap is still counted.
        long now = System.currentTimeMillis();
        // Checks every running tracker, including those of profiles that are not current.
        // The timeout is in seconds, so afkTimeout 120 means a gap of 120000 ms.
        running.removeIf(tracker -> {
            // Sets already paused by the button or by a reset simply leave the list.
            if (tracker.isPaused()) return true;
            if (now - tracker.lastActivity <= config().afkTimeout * 1000L) return false;
            tracker.pauseUptime(now);
            return true;
        });
        if (running.isEmpty()) UNPAUSED.remove(this);
        update();
    }

    //--DISPLAY MGMT--

    public DisplayMode getDisplayMode() {
        if (displayMode != null) return displayMode;
        DisplayMode mode = switch (config().defaultDisplayMode) {
            case TOTAL -> DisplayMode.TOTAL;
            case SESSION -> DisplayMode.SESSION;
            // Anything other than the saved string "SESSION", including no entry, yields TOTAL.
            case REMEMBER_LAST -> {
                String saved = CombatProfileStorage.trackerDisplayModes().get(name);
                yield saved != null && saved.equals("SESSION") ? DisplayMode.SESSION : DisplayMode.TOTAL;
            }
        };
        // Cached, so a later change of defaultDisplayMode is not picked up until
        // setTotalForTesting clears the cache.
        displayMode = mode;
        return mode;
    }

    private @Nullable D currentData() {
        Map<DisplayMode, D> trackers = getSharedTracker();
        if (trackers == null) return null;
        return trackers.get(getDisplayMode());
    }

    //--BUILDING--

    public List<CombatHud.Line> getDisplay() {
        boolean open = isInventoryOpen();
        long now = System.currentTimeMillis();
        // Also rebuilds when the inventory opens or closes and at most every 1000 ms, so uptime
        // and recent-drop highlights refresh without new events.
        if (open != lastInventoryOpen || now - lastRefresh > 1000) {
            lastInventoryOpen = open;
            dirty = true;
        }
        if (dirty) {
            dirty = false;
            lastRefresh = now;
            display = buildDisplay();
        }
        
        return display;
    }

    private List<CombatHud.Line> buildDisplay() {
        // Returning an empty list here also makes summary() return null.
        if (config().hideOutsideInventory && !isInventoryOpen()) return List.of();

        D track = currentData();
        if (track == null) return List.of();

        List<CombatHud.Line> lines = new ArrayList<>(drawDisplay.apply(track));
        // An empty formatter result means nothing to show, so no uptime line or buttons are added.
        if (lines.isEmpty()) return lines;

        if (showSessionUptime())
            lines.add(buildSessionUptime(track));
        if (isInventoryOpen()) {
            lines.add(buildDisplayModeView());
            if (getDisplayMode() == DisplayMode.SESSION) {
                lines.add(CombatHud.Line.clickable("§cReset session!", List.of("§cThis will reset your", "§ccurrent session of", "§c" + name), () -> {
                    // Ignores clicks within 3000 ms of the last reset.
                    if (System.currentTimeMillis() - sessionResetTime > 3000) {
                        reset(DisplayMode.SESSION, "Reset this session of " + name + "!");
                        sessionResetTime = System.currentTimeMillis();
                    }
                }));
                // The label reflects the state at build time; the click action checks isPaused
                // again because the cached display can be up to a second old.
                boolean paused = isPaused();
                lines.add(CombatHud.Line.clickable(paused ? "§aResume session!" : "§cPause session!", paused ?
                        List.of("§aThis will resume your", "§acurrent session of", "§a" + name) :
                        List.of("§cThis will pause your", "§ccurrent session of", "§c" + name), () -> {
                            if (isPaused())
                                startSessionUptime();
                            else
                                pauseSessionUptime();
                }));
            }
        }
        return lines;
    }

    private boolean showSessionUptime() {
        // Shown when showUptime is on and either onlyShowSession is off or the session mode is
        // displayed.
        return config().showUptime && (!config().onlyShowSession || getDisplayMode() != DisplayMode.TOTAL);
    }

    private CombatHud.Line buildSessionUptime(D track) {
        String title = track.isPaused() ? " §c(Paused!)" : "";
        long trueUT = track.totalUptime(System.currentTimeMillis());
        List<String> tooltip = new ArrayList<>();
        // A zero uptime gives an empty tooltip.
        if (trueUT > 0)
            tooltip.add("Normal Uptime: " + CombatUtils.formatDuration(trueUT));
        return CombatHud.Line.hover("§eTotal Uptime: §b" + CombatUtils.formatDuration(trueUT) + title, tooltip);
    }

    private CombatHud.Line buildDisplayModeView() {
        DisplayMode displayMode = getDisplayMode();
        StringBuilder sb = new StringBuilder("§7Display Mode: ");
        for (DisplayMode mode : DisplayMode.values()) {
            sb.append(mode == displayMode ? "§a[" + mode + "] " : "§e" + mode + " ");
        }
        return CombatHud.Line.clickable(sb.toString().trim(), List.of("§eClick to switch!"), () -> {
            // Cycles TOTAL to SESSION and back, and saves the name that REMEMBER_LAST reads in
            // getDisplayMode.
            DisplayMode next = DisplayMode.values()[(displayMode.ordinal() + 1) % DisplayMode.values().length];
            this.displayMode = next;
            CombatProfileStorage.trackerDisplayModes().put(name, next.name());
            CombatProfileStorage.markDirty();
            update();
        });
    }

    //--ITEMS--

    public double drawItems(D track, Predicate<String> include, List<CombatHud.Line> lines) {
        double total = 0;
        boolean realHover = isInventoryOpen();

        Map<String, Long> prices = new LinkedHashMap<>();
        for (Map.Entry<String, TrackerData.TrackedItem> entry : track.items.entrySet()) {
            String id = entry.getKey();
            if (!include.test(id)) continue;

            TrackerData.TrackedItem item = entry.getValue();
            long amount = item.totalAmount;
            // Coins skip the custom price; subclasses get a lookup that uses the configured price
            // source.
            Double customPrice = id.equals("SKYBLOCK_COIN") ? null : track.getCustomPricePer(id, item2 -> CombatUtils.price(item2, config().priceSource));
            double pricePer = id.equals("SKYBLOCK_COIN") ? 1 : customPrice != null ? customPrice : CombatUtils.price(id, config().priceSource);
            // The cast truncates: 12.7 per item times 3 gives 38.1, stored as 38.
            long price = (long) (pricePer * amount);
            boolean hidden = item.hidden;
            // Hidden items are listed only in the inventory, where they can be un-hidden; they
            // still count towards the total unless excludeHiddenItemsInPrice is set.
            if (realHover || !hidden)
                prices.put(id, price);
            if (!hidden || !config().excludeHiddenItemsInPrice)
                total += price;
        }

        List<Map.Entry<String, Long>> sorted = new ArrayList<>(prices.entrySet());
        // Highest value first; List.sort is stable, so items with equal prices keep their
        // insertion order.
        sorted.sort(Map.Entry.<String, Long>comparingByValue().reversed());

        int shown = 0;

        for (Map.Entry<String, Long> entry : sorted) {
            // With itemsShown 5 the sixth entry breaks the loop; 0 shows no items.
            if (++shown > config().itemsShown) break;
            String id = entry.getKey();
            long price = entry.getValue();

            TrackerData.TrackedItem item = track.items.get(id);
            long amount = item.totalAmount;
            // For coins the count shown is how many times they were gained, since the amount
            // already appears as the price.
            if (id.equals("SKYBLOCK_COIN")) amount = item.timesGained;

            String name = id.equals("SKYBLOCK_COIN") ? track.getCoinName(item) : track.getItemName(id);

            boolean hidden = item.hidden;
            String priceS = CombatUtils.formatCoin(price, hidden);
            // Drops updated within the last 10 seconds are highlighted when showRecentDrops is on.
            boolean ignore = System.currentTimeMillis() - item.lastTimeUpdated < 10000 && config().showRecentDrops;
            String recent = ignore ? "§a§l" : "§7";
            String visibleName = hidden ? "§8§m" + MiscText.removeColor(name) : name;

            List<String> desc = id.equals("SKYBLOCK_COIN") ? track.getCoinDescription(item) :
                    track.getDescription(item.timesGained);
            List<String> hover = new ArrayList<>();
            hover.add(id.equals("SKYBLOCK_COIN") ? name : track.getItemName(id));
            hover.add("");
            hover.addAll(desc);
            hover.add("");
            if (ignore) {
                hover.add("§aYou obtained this item recently.");
                hover.add("");
            }
            hover.add("§eClick to " + (hidden ? "show" : "hide") + "!");
            hover.add("§eControl + Click to remove this item!");

            String line = " " + recent + MiscText.addSeparators(amount) + "x " + visibleName + " " + priceS;
            if (realHover)
                lines.add(CombatHud.Line.clickable(line, hover, () -> {
                    // Control-click removes the item from both total and session; a plain click
                    // flips the hidden flag captured at build time. Both go through modify, so
                    // they also count as activity.
                    if (Minecraft.getInstance().hasControlDown()) {
                        modify(track2 -> track2.items.remove(id));
                        SkyMe.message(Component.literal("§eRemoved " + name + " §efrom " + this.name + "."));
                    } else {
                        modify(track2 -> track2.toggleItemHide(id, hidden));
                    }
                    update();
                }));
            else lines.add(CombatHud.Line.of(line));
        }

        return total;
    }

    /**
     * Stores the numbers for summary() and builds the profit line plus an optional profit-per-hour
     * line. Example: profit 1500000 over 1800000 ms is 0.5 hours, giving 3000000 per hour.
     */
    public List<CombatHud.Line> addTotalProfit(double profit, long amount, String amountThingy, long uptimeMillis, String extraDesc) {
        lastProfit = profit;
        lastDuration = uptimeMillis;
        lastAmount = amount;
        hasSummary = true;

        String priceS = MiscText.addSeparators((long) profit);
        String color = profit < 0 ? "§c" : "§6";
        double currentHours = uptimeMillis / 3600000.0;

        List<String> hover = new ArrayList<>();
        // The amount and uptime checks keep these rates from dividing by zero.
        if (amount > 0) hover.add("§7Profit per " + amountThingy + ": " + color + MiscText.shortFormat(profit / amount));
        if (uptimeMillis > 0) hover.add("§7Profit per hour: " + color + MiscText.shortFormat(profit / currentHours));
        if (amount > 0 && uptimeMillis > 0 && !extraDesc.isEmpty())
            hover.add("§7" + extraDesc + " per hour: §e" + MiscText.shortFormat(amount / currentHours));
        // hover keeps only the stat lines for copying, while hover2 adds the click instructions
        // shown in the tooltip.
        List<String> hover2 = new ArrayList<>(hover);
        hover2.add("");
        hover2.add("§eClick to copy line!");
        hover2.add("§eShift Click to include stats in this tooltip!");
        String coin = MiscText.pluralize((long) profit, "coin");
        String mainLine = "§e" + getDisplayMode() + " Profit: " + color + priceS + " " + coin;

        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.clickable(mainLine, hover2, () -> {
            String plain = name + ": " + MiscText.removeColor(mainLine);
            StringBuilder full = new StringBuilder(plain).append("\n ");
            // Shift-click copies at most the first two stat lines, whichever of them the
            // conditions above produced.
            int statsToInclude = Math.min(2, hover.size());
            for (int i = 0; i < statsToInclude; i++) {
                full.append(i > 0 ? " \n" : "").append(MiscText.removeColor(hover.get(i)));
            }
            copyOnClick(plain, full.toString(), "profit");
        }));

        if (shouldShowProfitPerHour() && uptimeMillis > 0) {
            double profitPerHour = profit / currentHours;
            color = profitPerHour < 0 ? "§c" : "§6";
            // The amount is rounded while the pluralization uses a truncated value.
            String pphLine = "§eProfit Per Hour: " + color + MiscText.addSeparators(Math.round(profitPerHour)) + " " + MiscText.pluralize((long) profitPerHour, "coin");
            List<String> pphHover = List.of("§7Uptime: §b" + CombatUtils.formatDuration(uptimeMillis), "", "§eClick to copy line!", "§eShift Click to include stats in this tooltip!");
            lines.add(CombatHud.Line.clickable(pphLine, pphHover, () -> {
                String plain = name + ": " + MiscText.removeColor(pphLine);
                // The first tooltip entry is the uptime line.
                copyOnClick(plain, plain + "\n" + MiscText.removeColor(pphHover.getFirst()), "profit per hour");
            }));
        }

        return lines;
    }

    private boolean shouldShowProfitPerHour() {
        return config().profitPerHour && (getDisplayMode() != DisplayMode.TOTAL || !config().onlyShowSession);
    }

    /**
     * Returns the raw numbers behind the {@code Profit: N coins} line as of the last
     * {@link #addTotalProfit} call, or {@code null} if the display is empty or no profit
     * line has been built yet.
     */
    public @Nullable Summary summary() {
        // getDisplay may rebuild here, which refreshes the stored numbers if the formatter calls
        // addTotalProfit.
        if (getDisplay().isEmpty() || !hasSummary) return null;
        return new Summary(lastProfit, lastDuration, lastAmount, getDisplayMode());
    }

    /**
     * The numeric portion of the profit line, captured when it was last built.
     * All fields are raw primitives with no formatting applied.
     *
     * @param profit raw coin profit.
     * @param uptimeMillis the uptime used to compute the per-hour rates.
     * @param amount the amount gained, used for the {@code Profit per {amountThingy}} and {@code
     *     {extraDesc} per hour} tooltip lines.
     * @param mode the display mode that was active when this summary was taken.
     */
    public record Summary(double profit, long uptimeMillis, long amount, DisplayMode mode) {}

    public long uptimeMillis(D track) {
        return track.totalUptime(System.currentTimeMillis());
    }

    private void copyOnClick(String ctrlclick, String shiftClick, String what) {
        Minecraft client = Minecraft.getInstance();
        // With Shift held the longer text is copied, otherwise the first one.
        client.keyboardHandler.setClipboard(client.hasShiftDown() ? shiftClick : ctrlclick);
        SkyMe.message(Component.literal("§eCopied " + name + " " + what + " to clipboard!"));
    }

    public void addPriceFromButton(List<CombatHud.Line> lines) {
        // The price-source switch is only offered while the inventory is open.
        if (!isInventoryOpen()) return;

        CombatConfig.PriceSource priceSource = config().priceSource;
        StringBuilder sb = new StringBuilder("§7Price Source: ");
        for (CombatConfig.PriceSource source : CombatConfig.PriceSource.values()) {
            String s = switch (source) {
                case BAZAAR_INSTANT_BUY -> "Instant Buy";
                case BAZAAR_INSTANT_SELL -> "Instant Sell";
                case NPC_SELL -> "NPC Sell";
            };
            sb.append(source == priceSource ? "§a[" + s + "] " : "§e" + s + " ");
        }
        lines.add(CombatHud.Line.clickable(sb.toString().trim(), List.of("§eClick to switch!"), () -> {
            // Cycles from the source captured at build time and saves the config at once.
            config().priceSource = CombatConfig.PriceSource.values()[(priceSource.ordinal() + 1) % CombatConfig.PriceSource.values().length];
            SkyMeConfigManager.save();
            update();
        }));
    }

    //--MISC--

    private void handlePossibleRareDrop(String itemId, int amount) {
        // Alerts ignore the configured source and use the greater of the NPC and bazaar
        // instant-buy unit prices. Example: NPC 2, bazaar 50000 and amount 2 give 100000, which
        // passes a minimumChat of 50000.
        double price = Math.max(CombatUtils.npcPrice(itemId), CombatUtils.price(itemId, CombatConfig.PriceSource.BAZAAR_INSTANT_BUY));
        String dropName = CombatUtils.priceName(itemId, amount, price);
        double totalP = price * amount;
        // Chat and title alerts have separate switches and thresholds.
        if (config().warningChat && totalP >= config().minimumChat) {
            MutableComponent mainLine = Component.literal("+Tracker Drop").withStyle(ChatFormatting.GREEN);
            mainLine.append(Component.literal(": ").withStyle(ChatFormatting.GRAY));
            mainLine.append(Component.literal("§r" + dropName));
            SkyMe.message(mainLine);
        }
        if (config().warningTitle && totalP >= config().minimumTitle) {
            TitleContainer.addTitle(new Title(Component.literal("§a+ " + dropName)), 60);
        }
    }

    /**
     * Null returns to profile storage; the null-key session is dropped so each test starts fresh,
     * and the cached mode is cleared so config is read again.
     */
    public void setTotalForTesting(@Nullable D test) {
        testTotal = test;
        currentSessions.remove(null);
        displayMode = null;
        update();
    }
}
