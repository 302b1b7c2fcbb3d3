package dev.altevo.skyme.features.garden.extras;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.shinventory.ShSkyBlockTime;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The Garden dashboard: a HUD overview of the Garden — pending visitors, infested plots, the Jacob
 * contest countdown, and the Greenhouse growth stage.
 *
 * <p>Visitors come from the tab list, pests from {@link GardenPests} and {@link PestSpawnTimer},
 * the contest from {@link NextJacobContest}, and the Greenhouse timer is parsed from the item in
 * slot 20 of the Crop Diagnostics menu.
 *
 * <p>The Greenhouse "cycle ready alert" is kept as a profile-persisted epoch ms plus a
 * "hasNotified" guard. The wall-clock comparison is done once per second and pings the local
 * player once when the cycle is due (only if {@code GardenExtrasConfig.Dashboard.greenhouseReadyAlert}
 * AND {@code greenhouse} are enabled).
 */
public final class GardenDashboard {
    /** Widget slot id for the garden dashboard HUD. */
    public static final String HUD_ID = "garden_dashboard";

    /**
     * matches() is used, so the whole trimmed tab line must be exactly "Visitors: (3)" style.
     */
    static final Pattern VISITORS = Pattern.compile("Visitors: \\((?<count>\\d+)\\)");

    static final Pattern NEXT_VISITOR = Pattern.compile("Next Visitor: (?<info>.*)");

    /** Captures the h/m/s timer from the Crop Diagnostics lore. */
    static final Pattern NEXT_STAGE = Pattern.compile("Next Stage: (?<time>(?:\\d\\d?[hms] ?)+)");

    /**
     * matches() requires the menu title to be exactly "Crop Diagnostics".
     */
    static final Pattern CROP_DIAGNOSTICS = Pattern.compile("Crop Diagnostics");

    private static List<CombatHud.Line> display = List.of();

    /**
     * Assigned only in init; it stays null until then.
     */
    static CombatHud hud;

    /**
     * {@code true} once the alert has fired, so an old timer won't ping the user again. Cleared
     * whenever a new timer is read from Crop Diagnostics.
     */
    private static boolean hasNotified = true;

    /** Test override of the Greenhouse cycle completion (epoch millis), or {@code -1} to read the profile. */
    private static long nextCycleForTesting = -1;

    /** Client tick counter driving the once-per-second check. */
    private static int ticks = 0;

    private GardenDashboard() {
    }

    private static GardenExtrasConfig.Dashboard config() {
        return GardenExtras.config().dashboard;
    }

    public static void init() {
        CombatProfileStorage.init();
        hud = new CombatHud(HUD_ID, "skyme.gardenExtras.hud.dashboard", () -> display,
                GardenDashboard::preview, () -> config().enabled,
                () -> config().enabled && GardenExtras.inGarden(),
                false, true, 1f, 100_000, 2);
        // the Greenhouse timer arrives inside the Crop Diagnostics item in slot 20
        MiscInventory.onFullyOpened(minv -> GardenExtras.safe("garden dashboard",
                () -> onInventory(minv.title, minv.items(), System.currentTimeMillis())));
        // Updates are handled too, so the timer is read again while the menu stays open.
        MiscInventory.onUpdated(minv -> GardenExtras.safe("garden dashboard",
                () -> onInventory(minv.title, minv.items(), System.currentTimeMillis())));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // 20 client ticks is one second at the normal tick rate.
            if (++ticks % 20 != 0) {
                return;
            }
            GardenExtras.safe("garden dashboard", () -> onSecondPassed(System.currentTimeMillis()));
        });
    }

    /**
     * Reads only the first "Next Stage" line of the slot-20 item and stores now plus the remaining
     * time. Other menus, an empty slot 20 or a missing line leave the stored cycle untouched.
     */
    static void onInventory(final String title, final Map<Integer, ItemStack> items, final long now) {
        if (!CROP_DIAGNOSTICS.matcher(title).matches()) {
            return;
        }
        final ItemStack head = items.get(20);
        if (head == null) {
            return;
        }
        for (final String line : MiscItems.cleanLore(head)) {
            final Matcher m = NEXT_STAGE.matcher(line);
            if (!m.matches()) {
                continue;
            }
            // For example, "40m 3s" is 2,403,000 ms, so the cycle is stored as now + 2,403,000.
            final Long remainingMs = ShSkyBlockTime.durationMillis(m.group("time"));
            if (remainingMs == null) { // a token we do not recognise: skip the reading, do not re-arm a stale timer
                break;
            }
            setNextCycle(now + remainingMs);
            // A fresh reading re-arms the alert for the new cycle.
            GardenDashboard.hasNotified = false;
            break;
        }
    }

    /**
     * 0 means unknown: no profile is loaded, or no reading has been taken. A test value of 0 or
     * more bypasses the profile.
     */
    private static long nextCycle() {
        if (nextCycleForTesting >= 0) {
            return nextCycleForTesting;
        }
        final var pd = CombatProfileStorage.profileSpecific();
        return pd == null ? 0 : pd.greenhouseNextCycle;
    }

    /**
     * With no profile loaded, the reading is dropped. markDirty lets the storage know the new
     * value must be saved.
     */
    private static void setNextCycle(final long cycle) {
        if (nextCycleForTesting >= 0) {
            nextCycleForTesting = cycle;
            return;
        }
        final var pd = CombatProfileStorage.profileSpecific();
        if (pd == null) {
            return;
        }
        pd.greenhouseNextCycle = cycle;
        CombatProfileStorage.markDirty();
    }

    static void onSecondPassed(final long now) {
        if (!config().enabled) {
            return;
        }

        // Greenhouse ready alert: once per second compare the wall clock against the
        // persisted next-cycle epoch. Fires once per observed cycle, only with both the
        // greenhouse and greenhouseReadyAlert toggles on.
        final var nextCycle = nextCycle();
        // Runs before the garden check, so the alert can fire while the player is elsewhere.
        // hasNotified limits it to one ping per reading.
        if (config().greenhouse && config().greenhouseReadyAlert
                && nextCycle != 0 && nextCycle <= now && !GardenDashboard.hasNotified) {
            GardenDashboard.hasNotified = true;
            SkyMe.message(Component.literal("§aGreenhouse Growth Stage is ready in the Garden"));
            final var client = Minecraft.getInstance();
            SkyMeSounds.play(SkyMeSound.GREENHOUSE_GROWTH_STAGE,
                    () -> client.getSoundManager().play(SimpleSoundInstance.forUI(
                            SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 1.0f)));
        }

        // Outside the Garden the last drawn display is kept as it is.
        if (!GardenExtras.inGarden()) {
            return;
        }
        display = drawDisplay(GardenExtras.tabLines(), now);
    }

    static List<CombatHud.Line> drawDisplay(final List<String> tab, final long now) {
        final List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§a§lGarden"));
        if (config().visitors) {
            lines.add(CombatHud.Line.of(visitorsText(tab)));
        }
        if (config().pests) {
            final List<GardenPests.Plot> infested = GardenPests.getInfestedPlots();
            final StringBuilder plots = new StringBuilder("");
            for (final var p : infested) {
                if (!plots.isEmpty()) {
                    plots.append(", ");
                }
                plots.append(p.name());
            }
            // pest count with the infested plots, then the spawn cooldown
            lines.add(CombatHud.Line.of("§ePests: §c" + GardenPests.scoreboardPests() + "§7/§c8"
                    + (plots.isEmpty() ? "" : " §7in §b" + plots.toString())));
            // Shortens the label to fit the HUD, so "§ePest Cooldown:" becomes "§eCooldown:".
            lines.add(CombatHud.Line.of(PestSpawnTimer.cooldownText(now).replace("§ePest Cooldown:", "§eCooldown:")));
        }
        if (config().jacobContest) {
            final var next = NextJacobContest.nextContest(now);
            // Turns a leading "§aNext: " or "§eActive: " into a grey "Next: " or "Active: " after
            // "Jacob", as shown in the preview.
            lines.add(CombatHud.Line.of(next != null
                    ? ("§eJacob " + NextJacobContest.nextContestText(next, now).replaceFirst("^§[ae](Active|Next): ", "§7$1: "))
                    : "§eJacob: §7open the calendar"));
        }
        if (config().greenhouse) {
            final var nextCycle = nextCycle();
            final String growthText;
            if (nextCycle == 0) {
                growthText = "§7open Crop Diagnostics";
            } else if (nextCycle <= now) {
                // More than an hour (3,600,000 ms) past due is treated as a stale reading and asks
                // for a fresh one, instead of showing OVERDUE.
                growthText = now - nextCycle > 3_600_000L ? "§7open Crop Diagnostics" : "§cOVERDUE";
            } else {
                // Two units starting from years, so 2,403,000 ms shows as "40m 3s".
                growthText = "§a" + GardenExtras.formatDuration(nextCycle - now, 0, 2);
            }
            lines.add(CombatHud.Line.of("§6Growth Stage: " + growthText));
        }
        return lines;
    }

    static String visitorsText(final List<String> tab) {
        String visitors = null;
        String next = null;
        // If a line appears more than once, the last match wins. A count is shown as "?" when only
        // the next-visitor line is present.
        for (final String plain : tab) {
            final Matcher v = VISITORS.matcher(plain);
            if (v.matches()) {
                visitors = v.group("count");
            }
            final Matcher n = NEXT_VISITOR.matcher(plain);
            if (n.matches()) {
                next = n.group("info");
            }
        }
        if (visitors == null && next == null) {
            // Neither visitor line is in the tab list
            return "§eVisitors: §cenable the Visitors widget in /widget";
        }
        final StringBuilder text = new StringBuilder("§eVisitors: §b").append(visitors == null ? "?" : visitors);
        if (next != null) {
            // Any next-visitor text containing "Full" is shown as a full queue instead of a time.
            text.append(next.contains("Full") ? " §c(Queue Full!)" : (" §7(next in §b" + next + "§7)"));
        }
        return text.toString();
    }

    private static List<CombatHud.Line> preview() {
        return List.of(
                CombatHud.Line.of("§a§lGarden"),
                CombatHud.Line.of("§eVisitors: §b3 §7(next in §b4m§7)"),
                CombatHud.Line.of("§ePests: §c2§7/§c8 §7in §b4, 12"),
                CombatHud.Line.of("§eCooldown: §b1m 8s"),
                CombatHud.Line.of("§eJacob §7Next: §aWheat§7, §6Carrot§7, §aCactus §7(§b12m 3s§7)"),
                CombatHud.Line.of("§6Growth Stage: §a40m 3s")
        );
    }

    public static void setForTesting(final long nextCycle) {
        nextCycleForTesting = nextCycle;
        // Marks the alert as fired, so a past test value does not ping on the next second.
        hasNotified = true; // don't alert on the value just set
    }

    public static List<CombatHud.Line> drawForTesting(final List<String> tab, final long now) {
        display = drawDisplay(tab, now);
        return display;
    }

    public static void onInventoryForTesting(final String title, final Map<Integer, ItemStack> items, final long now) {
        onInventory(title, items, now);
    }

    public static void onSecondPassedForTesting(final long now) {
        onSecondPassed(now);
    }

    public static CombatHud hudForTesting() {
        return hud;
    }
}
