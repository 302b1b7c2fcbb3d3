/*
 * Drives a reminder center HUD and chat/title alerts for forge slots, Kat upgrades, Dark Auction
 * and Jacob's Contest timing, buff timers and full minions. init builds a CombatHud that pulls its
 * lines from lines(clock), and registers a client tick hook that runs tick roughly once per second
 * inside safe. tick reads the current profile from RemindersStorage, announces forge slots and Kat
 * upgrades that have finished, fires event alerts when a countdown crosses the configured lead
 * time, and records how many minions are full. The static clock, the last-seen event countdowns
 * and FIRED are shared by all of these paths and are reset together by resetForTesting. Event
 * times repeat every hour, counted from SkyblockTime.SKYBLOCK_EPOCH plus a per-event offset.
 */
package dev.altevo.skyme.features.misc.reminders;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.inventory.tooltip.SkyblockTime;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.misc.buffs.BuffAlerts;
import dev.altevo.skyme.features.misc.warnings.MinionWarnings;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class Reminders {

    private Reminders() {
    }

    public static RemindersConfig config() {
        return SkyMeConfigManager.get().misc.reminders;
    }

    /**
     * Both events repeat each hour; the offsets place Jacob's Contest 20 minutes after the Dark
     * Auction, and each length is how long the HUD shows "now" after a start.
     */
    private static final long HOUR = 60 * 60_000L;
    private static final long DARK_AUCTION_OFFSET = 0;
    private static final long DARK_AUCTION_LENGTH = 5 * 60_000L;
    private static final long JACOB_OFFSET = 20 * 60_000L;
    private static final long JACOB_LENGTH = 20 * 60_000L;
    /**
     * 60 ticks, which is 3 seconds at 20 ticks per second.
     */
    private static final int TITLE_TICKS = 3 * 20;

    /**
     * All time math goes through this supplier rather than System.currentTimeMillis, so
     * resetForTesting can swap in a fixed clock.
     */
    static LongSupplier clock = System::currentTimeMillis;
    private static int ticks = 0;
    /**
     * -1 means no earlier reading, so the first check after startup or reset cannot fire: -1 is
     * never above the threshold, even if play starts inside the warning window.
     */
    private static long lastDarkAuctionUntil = -1;
    private static long lastJacobUntil = -1;
    /**
     * Gets one key per alert ("forge:<item>", "kat:<pet>", "da", "jacob"); only the testing
     * helpers read or clear it.
     */
    static final List<String> FIRED = new ArrayList<>();

    public static final String HUD_ID = "misc_reminder_center";

    static CombatHud hud;

    public static void init() {
        RemindersStorage.init();
        ForgeTimers.init();
        KatReminder.init();
        hud = new CombatHud(HUD_ID, "skyme.reminders.hud",
                () -> lines(clock.getAsLong()),
                Reminders::preview, () -> config().center,
                Reminders::shouldShow, true, true, 1f, 2, 2);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Only every 20th client tick does work, about once a second. Every check here works
            // in whole seconds or coarser.
            if (++ticks % 20 != 0) return;
            // Reads the clock once, so every check in this pass sees the same instant.
            safe(() -> tick(client, clock.getAsLong()));
        });
    }

    /**
     * Only Exception is caught, not Error. A failing pass is logged instead of reaching the tick
     * event, and the next pass runs again as normal.
     */
    static void safe(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Reminders failed", exception);
        }
    }

    private static boolean onSkyblock() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock();
    }

    /**
     * Hides the HUD in dungeons, in Kuudra and in the "rift" mode, even while on Skyblock.
     */
    private static boolean shouldShow() {
        return onSkyblock() && !SkyblockState.isInDungeon()
                && !KuudraUtil.isInKuudra()
                && !SkyblockState.mode().equals("rift");
    }

    /**
     * Nothing runs off Skyblock, without a player or without a profile, and the saved event
     * countdowns are not updated then. So an alert can still fire on return if the window was
     * crossed while away.
     */
    static void tick(Minecraft client, long now) {
        if (!onSkyblock() || client.player == null) return;
        RemindersStorage.ProfileData profile = RemindersStorage.profile();
        if (profile == null) return;
        checkDone(profile, now);
        checkEvents(now);
        // Minion counting runs only in "dynamic" mode and not as a guest. Elsewhere the stored
        // count is kept as it was.
        if (SkyblockState.mode().equals("dynamic") && !MinionWarnings.isGuest()) {
            countFullMinions(client, profile, now);
        }
    }

    /**
     * A finished slot is marked notified, and storage dirty, even when forgeReminder is off.
     * Turning the option on later does not replay old completions.
     */
    static void checkDone(RemindersStorage.ProfileData profile, long now) {
        RemindersConfig config = config();
        for (RemindersStorage.ForgeSlot slot : profile.forge) {
            // Only slots with status 2 and a positive finish time are considered, and each is
            // handled at most once through the notified flag.
            if (slot.status != 2 || slot.notified || slot.finish <= 0) continue;
            if (slot.finish > now) continue;
            slot.notified = true;
            RemindersStorage.markDirty();
            if (config.forgeReminder) forgeDone(slot);
        }
        // takeReady is called whether or not katReminder is set. The returned upgrades are only
        // announced when it is on.
        List<RemindersStorage.KatUpgrade> ready = KatReminder.takeReady(profile, now);
        if (config.katReminder) {
            for (RemindersStorage.KatUpgrade upgrade : ready) katDone(upgrade);
        }
    }

    private static void forgeDone(RemindersStorage.ForgeSlot slot) {
        // A slot with a null item is announced as "item".
        String name = slot.item == null ? "item" : slot.item;
        FIRED.add("forge:" + name);
        // slot.index is zero-based, so it is shown plus one.
        SkyMe.message(Component.literal("§3Forge " + (slot.index + 1) + ": §d" + name + " §ais done! §7Pick it up at the Forge."));
        alert(
                Component.literal("Forge Done!").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD),
                Component.literal(name).withStyle(ChatFormatting.LIGHT_PURPLE),
                SkyMeSound.FORGE_DONE
        );
    }

    private static void katDone(RemindersStorage.KatUpgrade upgrade) {
        FIRED.add("kat:" + upgrade.pet);
        MutableComponent callKat = Component.literal("[Call Kat]").withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withClickEvent(CommandLinks.click("/call kat"))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Runs /call kat (needs Kat in your Abiphone)"))));
        SkyMe.message(Component.literal("Your ")
                .append(Component.literal(upgrade.pet)
                        .withStyle(style -> style.withColor(rarityFormatting(upgrade.rarity))))
                .append(Component.literal(" is Ready to pick up! "))
                .append(callKat));
        alert(
                Component.literal("Kat is done!").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                Component.literal(upgrade.pet).withStyle(rarityFormatting(upgrade.rarity)),
                SkyMeSound.KAT_DONE
        );
    }

    private static ChatFormatting rarityFormatting(String rarity) {
        // The second character of the rarity color string is taken as the formatting code. A code
        // that getByCode does not know falls back to WHITE.
        ChatFormatting formatting = ChatFormatting.getByCode(KatReminder.rarityColor(rarity).charAt(1));
        return formatting == null ? ChatFormatting.WHITE : formatting;
    }

    static void checkEvents(long now) {
        RemindersConfig config = config();
        // The lead time is clamped to 1–10 minutes whatever the config holds. For example, 1 gives
        // a 60,000 ms threshold.
        long threshold = Math.clamp((long) config.eventAlertMinutes, 1, 10) * 60_000L;

        long dark = untilStart(now, DARK_AUCTION_OFFSET);
        // Fires only on the falling edge. With a 60,000 ms threshold, a previous reading of 61,000
        // and a current one of 60,000 fires once. The next second the previous value is 60,000,
        // which is not above the threshold, so nothing repeats until the countdown wraps back near
        // an hour after the start.
        if (config.darkAuctionAlert
                && lastDarkAuctionUntil > threshold && dark <= threshold) {
            FIRED.add("da");
            SkyMe.message(Component.literal("§5Dark Auction §estarts in " + format(dark) + "!"));
            alert(
                    Component.literal("Dark Auction").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD),
                    Component.literal("in " + format(dark)).withStyle(ChatFormatting.YELLOW),
                    SkyMeSound.EVENT_SOON
            );
        }
        // Updated even when the alert is disabled, so enabling it inside the window does not fire
        // at once.
        lastDarkAuctionUntil = dark;

        long jacob = untilStart(now, JACOB_OFFSET);
        if (config.jacobAlert
                && lastJacobUntil > threshold && jacob <= threshold) {
            FIRED.add("jacob");
            SkyMe.message(Component.literal("§eJacob's Contest §astarts in " + format(jacob) + "!"));
            alert(
                    Component.literal("Jacob's Contest").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD),
                    Component.literal("in " + format(jacob)).withStyle(ChatFormatting.GREEN),
                    SkyMeSound.EVENT_SOON
            );
        }
        lastJacobUntil = jacob;
    }

    private static void alert(Component title, Component subtitle, SkyMeSound sound) {
        // Title and subtitle are queued as two separate titles for the same duration, each built
        // from a copy of its component.
        TitleContainer.addTitle(new Title(title.copy()), TITLE_TICKS);
        TitleContainer.addTitle(new Title(subtitle.copy()), TITLE_TICKS);
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            // The pling at the sound's samplePitch is passed to SkyMeSounds.play as a callback.
            // Nothing plays when there is no player.
            SkyMeSounds.play(sound, () -> client.player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, sound.samplePitch));
        }
    }

    public static long untilStart(long now, long offset) {
        long pivot = SkyblockTime.SKYBLOCK_EPOCH.toEpochMilli() + offset;
        // floorMod keeps elapsed in [0, HOUR) even when now is before the pivot.
        long elapsed = Math.floorMod(now - pivot, HOUR);
        // The result is 0 exactly at a start and otherwise lies in (0, HOUR). For example, 15
        // minutes after a start gives 3,600,000 − 900,000 = 2,700,000 ms (45m).
        return elapsed == 0 ? 0 : HOUR - elapsed;
    }

    /**
     * Time since the most recent start, in [0, HOUR). lines compares it with an event's length to
     * decide whether the event is running.
     */
    static long sinceStart(long now, long offset) {
        long pivot = SkyblockTime.SKYBLOCK_EPOCH.toEpochMilli() + offset;
        return Math.floorMod(now - pivot, HOUR);
    }

    private static void countFullMinions(Minecraft client, RemindersStorage.ProfileData profile, long now) {
        if (client.level == null) return;
        // Stands are keyed by block position, so several full name tags at one block count as one
        // minion.
        Set<BlockPos> standingAt = new HashSet<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand stand)) continue;
            if (!stand.hasCustomName() || stand.getCustomName() == null) continue;
            if (MinionWarnings.isMinionFullNameTag(stand.getCustomName())) standingAt.add(stand.blockPosition());
        }
        setFullMinions(profile, standingAt.size(), now);
    }

    static void setFullMinions(RemindersStorage.ProfileData profile, int count, long now) {
        // Nothing is written when the count is unchanged and is either zero or was recorded under
        // 60 s ago. An unchanged nonzero count refreshes minionsFullSeen at most once a minute.
        // For example, 2 recorded at t=0 is skipped at t=30 s and rewritten at t=61 s.
        if (profile.minionsFull == count && (count == 0 || now - profile.minionsFullSeen < 60_000)) return;
        profile.minionsFull = count;
        profile.minionsFullSeen = now;
        RemindersStorage.markDirty();
    }

    /**
     * Lines come in a fixed order: forge, Kat, God Potion, cookie, Dark Auction, Jacob, minions.
     * The header is added only when at least one line exists, so an empty list stays empty.
     */
    static List<CombatHud.Line> lines(long now) {
        RemindersConfig config = config();
        List<CombatHud.Line> lines = new ArrayList<>();
        RemindersStorage.ProfileData profile = RemindersStorage.profile();
        if (profile != null && config.showForge) {
            for (RemindersStorage.ForgeSlot slot : profile.forge) {
                if (slot.status != 2 || slot.item == null) continue;
                // A finish time at or before now shows "Ready!" instead of a countdown.
                String time = slot.finish <= now ? "§aReady!" : "§b" + format(slot.finish - now);
                lines.add(CombatHud.Line.of("§3Forge " + (slot.index + 1) + ": §d" + slot.item + " " + time));
            }
        }
        if (profile != null && config.showKat) {
            for (RemindersStorage.KatUpgrade upgrade : profile.kat) {
                String time = upgrade.readyAt <= now ? "§aReady!" : "§b" + format(upgrade.readyAt - now);
                // Kat lines carry a tooltip and the callKat click action, unlike the plain text
                // lines.
                List<String> tooltip = List.of("§7Upgrading to " + KatReminder.rarityColor(upgrade.rarity) + upgrade.rarity,
                        "§eClick to call Kat (/call kat)");
                lines.add(new CombatHud.Line("§dKat: " + KatReminder.rarityColor(upgrade.rarity) + upgrade.pet + " " + time,
                        null, tooltip, Reminders::callKat));
            }
        }
        if (config.showGodPotion) {
            buffLine(lines, "§cGod Potion: ", BuffAlerts.godPotionLeft(now), BuffAlerts.godPotionWarnMinutes() * 60_000L);
        }
        if (config.showCookie) {
            buffLine(lines, "§6Booster Cookie: ", BuffAlerts.cookieLeft(now), BuffAlerts.cookieWarnMinutes() * 60_000L);
        }
        if (config.showDarkAuction) {
            // "now" is shown for the first 5 minutes after each start, and a countdown to the next
            // start after that.
            boolean now_active = sinceStart(now, DARK_AUCTION_OFFSET) < DARK_AUCTION_LENGTH;
            lines.add(CombatHud.Line.of("§5Dark Auction: " + (now_active ? "§anow" : "§f" + format(untilStart(now, DARK_AUCTION_OFFSET)))));
        }
        if (config.showJacob) {
            long since = sinceStart(now, JACOB_OFFSET);
            // During the 20-minute contest the time left is shown. For example, 8 minutes in,
            // JACOB_LENGTH − since gives "12m left".
            boolean contestNow = since < JACOB_LENGTH;
            lines.add(CombatHud.Line.of("§eJacob's Contest: " + (contestNow
                    ? "§anow §7(" + format(JACOB_LENGTH - since) + " left)"
                    : "§f" + format(untilStart(now, JACOB_OFFSET)))));
        }
        if (profile != null && config.showMinions && profile.minionsFull > 0) {
            // Outside dynamic mode tick does not refresh the count, so the time since it was last
            // recorded is added.
            String age = SkyblockState.mode().equals("dynamic") ? "" : " §7(" + format(now - profile.minionsFullSeen) + " ago)";
            lines.add(CombatHud.Line.of("§6Minions full: §c" + profile.minionsFull + age));
        }
        if (lines.isEmpty()) return lines;
        lines.addFirst(CombatHud.Line.of("§e§lReminders"));
        return lines;
    }

    private static void callKat() {
        Minecraft client = Minecraft.getInstance();
        // Does nothing without a player or a connection.
        if (client.player == null || client.getConnection() == null) return;
        CommandLinks.run("call kat");
    }

    private static void buffLine(List<CombatHud.Line> lines, String label, long left, long warnMillis) {
        // −2 leaves the line out, −1 shows "not active", and any other value shows a countdown
        // that turns yellow below the warning time.
        if (left == -2) return;
        if (left == -1) {
            lines.add(CombatHud.Line.of(label + "§cnot active"));
            return;
        }
        lines.add(CombatHud.Line.of(label + (left < warnMillis ? "§e" : "§f") + format(left)));
    }

    /**
     * Hardcoded sample so the editor overlay shows what a live HUD looks
     * like, regardless of what the user is tracking at the moment.
     */
    private static List<CombatHud.Line> preview() {
        return List.of(
                CombatHud.Line.of("§e§lReminders"),
                CombatHud.Line.of("§3Forge 1: §dDiamonite §b3h 12m"),
                CombatHud.Line.of("§3Forge 2: §dRefined Mithril §aReady!"),
                CombatHud.Line.of("§dKat: §5Ocelot §b1d 4h"),
                CombatHud.Line.of("§cGod Potion: §f2d 4h"),
                CombatHud.Line.of("§6Booster Cookie: §e20h 5m"),
                CombatHud.Line.of("§5Dark Auction: §f42m"),
                CombatHud.Line.of("§eJacob's Contest: §anow §7(12m left)"),
                CombatHud.Line.of("§6Minions full: §c2 §7(3h ago)")
        );
    }

    static String format(long millis) {
        // Truncates to whole seconds and clamps negative input to 0, then shows at most the two
        // largest units. For example, 90,061,000 ms gives "1d 1h", 3,723,000 gives "1h 2m", and
        // 59,999 gives "59s".
        long total = Math.max(0, millis / 1000);
        long days = total / 86_400;
        long hours = total % 86_400 / 3_600;
        long minutes = total % 3_600 / 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return total + "s";
    }

    /**
     * ticks and hud are not reset, and the storage and Kat helpers are reset through their own
     * hooks.
     */
    public static void resetForTesting(LongSupplier source) {
        clock = source;
        RemindersStorage.resetForTesting();
        KatReminder.resetForTesting();
        FIRED.clear();
        lastDarkAuctionUntil = -1;
        lastJacobUntil = -1;
    }

    /**
     * Skips the Skyblock, player and minion steps of tick, so checks can run without a live
     * client.
     */
    public static void tickForTesting(long now) {
        RemindersStorage.ProfileData profile = RemindersStorage.profile();
        if (profile != null) checkDone(profile, now);
        checkEvents(now);
    }

    public static List<String> firedForTesting() {
        return List.copyOf(FIRED);
    }

    public static List<String> linesForTesting(long now) {
        return lines(now).stream().map(CombatHud.Line::text).toList();
    }

    public static void fullMinionsForTesting(int count, long now) {
        RemindersStorage.ProfileData profile = RemindersStorage.profile();
        if (profile != null) setFullMinions(profile, count, now);
    }

    /**
     * Index 0 is the Dark Auction countdown and index 1 is Jacob's Contest.
     */
    public static long[] untilEventsForTesting(long now) {
        return new long[]{untilStart(now, DARK_AUCTION_OFFSET), untilStart(now, JACOB_OFFSET)};
    }

    public static CombatHud hudForTesting() {
        return hud;
    }
}
