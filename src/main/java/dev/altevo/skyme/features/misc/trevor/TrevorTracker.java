/*
 * Counts Trevor quests, pelts and animal outcomes from chat and shows them as HUD lines. onChat
 * matches each message against three patterns, updates the profile's trapper data plus the
 * in-memory session counters, marks storage dirty and calls update. update turns the stored counts
 * into coloured lines in the order of the configured entries and swaps them into the static lines
 * field. The Element HUD draws that list, or the entry names when previewing. The session counters
 * are static and shared; onWorldChange only rebuilds the lines and leaves them untouched.
 */
package dev.altevo.skyme.features.misc.trevor;

import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The Trevor data tracker: quests started, pelts (total and per hour), animals killed or dead on
 * their own, and how many of each rarity were hunted, counted from chat and kept per profile.
 */
public final class TrevorTracker {
    public static final String HUD_ID = "misc_trevor_tracker";
    /**
     * The rarity group takes capital letters only and is upper-cased again with the root locale
     * before storing, so the keys match the fixed names that rarity() looks up, such as
     * "TRACKABLE".
     */
    private static final Pattern QUEST_START = Pattern.compile("\\[NPC] Trevor: You can find your (?<rarity>[A-Z]+) animal near the .+");
    private static final Pattern KILLED = Pattern.compile("Killing the animal rewarded you (?<pelts>\\d+) pelts?\\.");
    private static final Pattern SELF_KILLED = Pattern.compile("Your mob died randomly, you are rewarded (?<pelts>\\d+) pelts?\\.");

    /** Pelts gained this session and when the session started, for the hourly rate. */
    private static int sessionPelts = 0;
    /**
     * Zero means no pelt has been counted yet; addPelts sets it at the first reward, so the hourly
     * rate runs from the first pelt, not from load.
     */
    private static long sessionStart = 0;
    /**
     * Always replaced as a whole and never changed in place, so the HUD reads either the old list
     * or the new one.
     */
    private static List<String> lines = List.of();

    private TrevorTracker() {}

    public static void onWorldChange() {
        update();
    }

    /** Chat with colour codes; counts quests, pelts and kills. */
    public static void onChat(String raw) {
        String message = MiscText.removeColor(raw).trim();
        var profile = MiscProfileStorage.profileSpecific();
        // With no profile loaded the message is dropped, so nothing is counted and nothing is
        // stored.
        if (profile == null) return;
        var data = profile.trapperData;
        Matcher matcher;
        // The branches exclude each other, so one message changes at most one counter.
        if ((matcher = QUEST_START.matcher(message)).matches()) {
            data.questsDone++;
            // merge starts a new rarity at 1 and adds 1 to an existing one.
            data.animalRarities.merge(matcher.group("rarity").toUpperCase(Locale.ROOT), 1, Integer::sum);
        } else if ((matcher = KILLED.matcher(message)).matches()) {
            data.killedAnimals++;
            addPelts(data, Integer.parseInt(matcher.group("pelts")));
        } else if ((matcher = SELF_KILLED.matcher(message)).matches()) {
            data.selfKillingAnimals++;
            addPelts(data, Integer.parseInt(matcher.group("pelts")));
        } else {
            // Messages that match nothing return before markDirty and update, so unrelated chat
            // neither flags storage nor rebuilds the lines.
            return;
        }
        MiscProfileStorage.markDirty();
        update();
    }

    private static void addPelts(MiscProfileStorage.TrapperData data, int pelts) {
        // The stored total persists with the profile; the session fields below only feed the
        // per-hour line.
        data.peltsGained += pelts;
        if (sessionStart == 0) sessionStart = System.currentTimeMillis();
        sessionPelts += pelts;
    }

    /** Rebuilds the shown lines from the stored data in the configured order. */
    public static void update() {
        var profile = MiscProfileStorage.profileSpecific();
        if (profile == null) {
            lines = List.of();
            return;
        }
        var data = profile.trapperData;
        long elapsed = sessionStart == 0 ? 0 : System.currentTimeMillis() - sessionStart;
        // Under a minute the rate reads 0, so one early pelt can't show a huge rate. The long
        // constant keeps the product from overflowing int. Example: 30 pelts over 1,800,000 ms
        // gives 30 × 3,600,000 / 1,800,000 = 60. The rate only changes when update runs.
        int perHour = elapsed < 60_000 ? 0 : (int) (sessionPelts * 3_600_000L / elapsed);
        List<String> out = new ArrayList<>();
        // Each configured entry adds exactly one line, so a repeated entry shows twice and
        // SPACER_1 gives a blank line.
        for (TrevorConfig.TrackerEntry entry : Trevor.config().textFormat) {
            out.add(switch (entry) {
                case TITLE -> "§b§lTrevor Data Tracker";
                case QUESTS_STARTED -> "§b" + MiscText.addSeparators(data.questsDone) + " §9Quests Started";
                case TOTAL_PELTS -> "§b" + MiscText.addSeparators(data.peltsGained) + " §5Total Pelts Gained";
                case PELTS_PER_HOUR -> "§b" + MiscText.addSeparators(perHour) + " §5Pelts Per Hour";
                case SPACER_1 -> "";
                case KILLED -> "§b" + MiscText.addSeparators(data.killedAnimals) + " §cKilled Animals";
                case SELF_KILLING -> "§b" + MiscText.addSeparators(data.selfKillingAnimals) + " §cSelf Killing Animals";
                case TRACKABLE -> rarity(data, "TRACKABLE", "§fTrackable");
                case UNTRACKABLE -> rarity(data, "UNTRACKABLE", "§aUntrackable");
                case UNDETECTED -> rarity(data, "UNDETECTED", "§9Undetected");
                case ENDANGERED -> rarity(data, "ENDANGERED", "§5Endangered");
                case ELUSIVE -> rarity(data, "ELUSIVE", "§6Elusive");
            });
        }
        lines = out;
    }

    /**
     * A rarity never hunted reads 0 through getOrDefault.
     */
    private static String rarity(MiscProfileStorage.TrapperData data, String key, String label) {
        return "§b" + MiscText.addSeparators(data.animalRarities.getOrDefault(key, 0)) + " " + label + " Animals";
    }

    /** The tracker HUD element. */
    public static final class Element extends HudElement {
        public Element() {
            super(HUD_ID, Component.translatable("skyme.misc.hud.trevorTracker"));
        }

        private static List<String> shown(boolean preview) {
            // Outside preview this returns the live list. Preview lists the entry names instead,
            // so the element can be placed with no data.
            if (!preview) return lines;
            List<String> sample = new ArrayList<>();
            for (TrevorConfig.TrackerEntry entry : Trevor.config().textFormat) sample.add(entry.toString());
            return sample;
        }

        @Override
        public boolean isEnabled() {
            return Trevor.config().dataTracker;
        }

        @Override
        public boolean shouldRender() {
            // lines is empty when no profile is loaded, so nothing is drawn then.
            return Trevor.isActive() && !lines.isEmpty();
        }

        @Override
        public int width(boolean preview) {
            int width = 0;
            // The width is the widest line in font pixels; colour codes don't add width.
            for (String line : shown(preview)) width = Math.max(width, Minecraft.getInstance().font.width(line));
            return width;
        }

        @Override
        public int height(boolean preview) {
            // Each line takes the font height plus one pixel, the same step render uses, so the
            // box fits the text. Example: a 9-pixel font and 12 entries give 120.
            return shown(preview).size() * (Minecraft.getInstance().font.lineHeight + 1);
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
            int y = 0;
            for (String line : shown(preview)) {
                // The white base colour only applies where a line's § codes don't set one.
                graphics.text(Minecraft.getInstance().font, line, 0, y, 0xFFFFFFFF, true);
                y += Minecraft.getInstance().font.lineHeight + 1;
            }
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return 10;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return 80;
        }
    }
}
