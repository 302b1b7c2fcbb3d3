/*
 * Times stays in Limbo by watching server-name changes. onTick compares SkyblockState's server
 * name with the last one seen and passes any change to onServerChange. That method starts a stay
 * when the new name contains limbo and ends it when the name no longer does. Ending a stay adds
 * the whole seconds to stored playtime, raises the personal best if it was beaten and marks
 * storage dirty. The HUD element reads inLimbo and joinedAt on every frame, and record sync reads
 * or raises the stored best through the two public methods.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Time spent in Limbo: a HUD timer while the player sits in Limbo, the total Limbo playtime and the
 * longest single stay (personal best, in seconds), kept per player and shared with record sync.
 */
public final class LimboTimeTracker {
    public static final String HUD_ID = "misc_hanni_limbo_time";
    private static final String LIMBO = "limbo";

    /**
     * Together with joinedAt, this is the only record of an open stay, and it is held in memory
     * only.
     */
    private static boolean inLimbo = false;
    private static long joinedAt = 0;
    private static String lastServer = "";

    private LimboTimeTracker() {}

    static void init() {
        HudManager.register(new Element());
    }

    /** Notices server changes from the location updates. */
    static void onTick() {
        String server = SkyblockState.serverName();
        if (server.equals(lastServer)) return;
        String previous = lastServer;
        lastServer = server;
        // An empty previous name, as on the first change seen, is passed on as null.
        onServerChange(server, previous.isEmpty() ? null : previous);
    }

    static void onSecond() {
        // The HUD reads the clock itself; nothing accrues until the stay ends.
    }

    static void onServerChange(String newServer, @Nullable String previousServer) {
        // A case-insensitive substring test, so any server name containing limbo counts.
        boolean toLimbo = newServer.toLowerCase(Locale.ROOT).contains(LIMBO);
        // Moving between Limbo names keeps the first join time; only a move to a non-Limbo name
        // ends the stay.
        if (toLimbo && !inLimbo) {
            inLimbo = true;
            joinedAt = System.currentTimeMillis();
        } else if (!toLimbo && inLimbo) {
            leave();
        }
    }

    private static void leave() {
        inLimbo = false;
        // Whole seconds, truncated: a 2.9 s stay counts as 2, and anything under a second adds
        // nothing.
        int seconds = (int) ((System.currentTimeMillis() - joinedAt) / 1000);
        var data = HanniMiscStorage.player();
        // inLimbo is already false here, so a stay with no player data or no whole second is
        // dropped rather than kept open.
        if (data == null || seconds <= 0) return;
        data.limbo.playtime += seconds;
        if (seconds > data.limbo.personalBest) {
            // The first best ever recorded is set silently; only beating an earlier best sends the
            // chat message.
            boolean hadBest = data.limbo.personalBest > 0;
            data.limbo.personalBest = seconds;
            if (hadBest && HanniMisc.config().showTimeInLimbo) {
                HanniMisc.chat("New Limbo personal best: " + HanniMisc.formatDuration(seconds * 1000L) + "!");
            }
        }
        HanniMiscStorage.markDirty();
    }

    static boolean inLimbo() {
        return inLimbo;
    }

    /** Longest stay in seconds, for record sync. */
    public static long personalBestForSync() {
        var data = HanniMiscStorage.player();
        return data == null ? 0 : data.limbo.personalBest;
    }

    /** A synced personal best replaces a shorter local one. */
    public static void mergePersonalBestForSync(int seconds) {
        var data = HanniMiscStorage.player();
        // Equal or shorter values are ignored, so merging only ever raises the best, and storage
        // is marked dirty only when it changes.
        if (data == null || seconds <= data.limbo.personalBest) return;
        data.limbo.personalBest = seconds;
        HanniMiscStorage.markDirty();
    }

    static void setInLimboForTesting(boolean limbo, long storedPlaytimeMillis) {
        inLimbo = limbo;
        // Backdates joinedAt so the timer reads as if the stay began that many milliseconds ago.
        joinedAt = System.currentTimeMillis() - storedPlaytimeMillis;
    }

    private static final class Element extends HudElement {
        Element() {
            super(HUD_ID, Component.translatable("skyme.misc.hud.limboTime"));
        }

        private static String text(boolean preview) {
            // Elapsed time counts only while in Limbo; outside it, the preview shows a fixed
            // sample instead.
            long millis = inLimbo ? System.currentTimeMillis() - joinedAt : 0;
            var data = HanniMiscStorage.player();
            int best = data == null ? 0 : data.limbo.personalBest;
            String time = preview && !inLimbo ? "3m 12s" : HanniMisc.formatDuration(millis);
            // The best is kept in seconds and converted to milliseconds for formatDuration; the PB
            // suffix is left off while no best exists.
            return "§eIn Limbo since §b" + time + (best > 0 ? " §7(PB: " + HanniMisc.formatDuration(best * 1000L) + ")" : "");
        }

        @Override
        public boolean isEnabled() {
            return HanniMisc.config().showTimeInLimbo;
        }

        @Override
        public boolean shouldRender() {
            return inLimbo;
        }

        @Override
        public int width(boolean preview) {
            return Minecraft.getInstance().font.width(text(preview));
        }

        @Override
        public int height(boolean preview) {
            return Minecraft.getInstance().font.lineHeight;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
            graphics.text(Minecraft.getInstance().font, text(preview), 0, 0, 0xFFFFFFFF, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return screenWidth / 2 - width / 2;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            // Defaults to a third of the way down the screen, while defaultX centres it
            // horizontally.
            return screenHeight / 3;
        }
    }
}
