/*
 * Builds and draws the Kuudra tab of the profile viewer, switching between a scrolling card layout
 * and a scrolling gear checklist by a two-button header toggle. The constructor reads run counts,
 * magical power, selected power and skill levels from the member JSON once, and hands gear
 * analysis to KuudraGear. Each render pass clears the pending tooltips, lets whichever drawing
 * method finds the mouse over it set one, then draws the item tooltip in preference to the text
 * tooltip. The checklist is flattened into a cached list of fixed-height lines, rebuilt when the
 * width or the repo state changes. Clicks, wheel and keys act on positions and scroll state left
 * by the last render.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerTextWidget;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeSkillCaps;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.jspecify.annotations.Nullable;

/**
 * The Kuudra tab: a "Card" view (5 tier tiles, the party card, important items and
 * two best-armour sets) and a gear "Checklist", switched by a header toggle.
 */
final class KuudraView {

    /**
     * Score weight per completion, indexed by tier from Basic to Infernal. The constructor indexes
     * it with each position of data.kuudraRuns, so that array must not be longer than five.
     */
    private static final double[] SCORE_WEIGHT = {0.5, 1.0, 2.0, 4.0, 8.0};
    /**
     * Pixel heights of the card sections, the gap between them, and one checklist chip row.
     */
    private static final int TIER_H = 34;
    private static final int COLLECTION_H = 34;
    private static final int PARTY_H = 62;
    private static final int ITEMS_H = 84;
    private static final int GAP = 3;
    private static final int CHIP_H = 10;
    /**
     * Short tier names used when a full name does not fit its tile, in the same order as
     * CrimsonData.KUUDRA_NAMES.
     */
    private static final String[] KUUDRA_SHORT = {"Basic", "Hot", "Burn", "Fiery", "Inf"};

    /** Base Intelligence per selected power, scaled by the Magical Power stat multiplier. */
    private static final Map<String, Double> POWER_INTELLIGENCE = Map.ofEntries(
            Map.entry("pretty", 10.8), Map.entry("simple", 5.4), Map.entry("inspired", 16.2),
            Map.entry("ominous", 6.1), Map.entry("bloody", 3.6), Map.entry("sighted", 36.0),
            Map.entry("adept", 3.6), Map.entry("mythical", 6.12), Map.entry("demonic", 27.725),
            Map.entry("slender", 7.2), Map.entry("bizarre", 43.2), Map.entry("crumbly", 5.4)
    );

    /**
     * Gear analysis built from the member data and rebuilt by render whenever repoState changes.
     */
    private final CrimsonData data;
    private final KuudraGear gear;
    /**
     * Separate scroll states, so switching views keeps each view's own position.
     */
    private final CrimsonScroll cardScroll;
    private final CrimsonScroll listScroll;
    /**
     * Weighted completion sum fixed at construction; kuudraLevel and the party card derive from
     * it.
     */
    private final double score;
    private final int magicalPower;
    private final String power;
    private final int cata;
    private final int combat;
    private final int foraging;
    private final int skyblockLevel;
    /**
     * True while the checklist view is shown; only mouseClicked changes it.
     */
    private boolean checklist;
    /**
     * Last seen value of repoState(); a change makes render rebuild gear and the checklist layout.
     */
    private long repoState;
    /**
     * Tooltip chosen during the current frame; cleared at the start of render, so the last hovered
     * element drawn wins.
     */
    private List<Component> tooltip;
    /**
     * Item whose own tooltip is drawn this frame; it takes precedence over the text tooltip.
     */
    private @Nullable ItemStack itemTooltip;
    /**
     * Flattened checklist rows and the width they were laid out for; -1 forces a new layout on the
     * next checklist draw.
     */
    private List<Line> lines = List.of();
    private int linesWidth = -1;
    /**
     * Toggle geometry written by render and read by mouseClicked, so clicks match the last drawn
     * frame.
     */
    private int toggleY;
    private int cardX;
    private int checklistX;
    private int toggleW;

    KuudraView(CrimsonData data, JsonObject profile, JsonObject member,
               ProfileViewerTextWidget widget) {
        // Score is the sum of runs times weight; for example 10 Basic and 20 Infernal runs give 10
        // × 0.5 + 20 × 8 = 165.
        this.cardScroll = new CrimsonScroll();
        this.listScroll = new CrimsonScroll();
        this.data = data;
        this.repoState = repoState();
        this.gear = new KuudraGear(member);
        double total = 0;
        for (int tier = 0; tier < data.kuudraRuns.length; tier++) {
            total += data.kuudraRuns[tier] * SCORE_WEIGHT[tier];
        }
        this.score = total;
        // Magical power prefers a positive value from the widget and otherwise falls back to the
        // stored highest value in the accessory bag.
        JsonObject bag = CrimsonUi.obj(member, "accessory_bag_storage");
        int widgetPower = widget != null ? widget.magicalPower() : 0;
        this.magicalPower = widgetPower > 0 ? widgetPower
                : (int) CrimsonUi.num(bag, "highest_magical_power");
        this.power = CrimsonUi.str(bag, "selected_power");
        // Combat is capped at 60 and Foraging at the cap HomeSkillCaps gives for this profile;
        // Catacombs has no cap here.
        JsonObject xp = CrimsonUi.obj(CrimsonUi.obj(member, "player_data"), "experience");
        this.combat = Math.min(60,
                LevelFinder.getLevelInfo("Combat", (long) CrimsonUi.num(xp, "SKILL_COMBAT")).level);
        this.foraging = Math.min(HomeSkillCaps.foraging(profile, member),
                LevelFinder.getLevelInfo("Foraging", (long) CrimsonUi.num(xp, "SKILL_FORAGING")).level);
        this.cata = LevelFinder.getLevelInfo("Catacombs",
                (long) CrimsonUi.num(CrimsonUi.obj(CrimsonUi.obj(CrimsonUi.obj(member, "dungeons"),
                        "dungeon_types"), "catacombs"), "experience")).level;
        // Without a widget the SkyBlock level is the leveling experience divided by 100,
        // truncated.
        this.skyblockLevel = widget != null ? widget.skyblockLevel()
                : (int) (CrimsonUi.num(CrimsonUi.obj(member, "leveling"), "experience") / 100);
    }

    /**
     * Packs the repo stamp and the loaded flag into one number, doubling the stamp and adding 1
     * when loaded, so a change in either gives a different value.
     */
    private static long repoState() {
        return CrimsonUi.repoStamp() * 2 + (NeuRepoManager.isLoaded() ? 1 : 0);
    }

    /** Kuudra score level: one level per 100 score. */
    int kuudraLevel() {
        // Floors score over 100; a score of 165 gives level 1, with 65 toward the next level.
        return (int) Math.floor(score / 100);
    }

    /**
     * Draws the header toggle and the active view, then the tooltip the view chose. Layout state
     * used by mouseClicked is refreshed here, so clicks before the first render compare against
     * zeros.
     */
    void render(GuiGraphicsExtractor context, int mouseX, int mouseY,
                int x, int y, int w, int h) {
        long repoState = repoState();
        // Rebuilding gear picks up new repo icons and estimates, and resetting linesWidth makes
        // the checklist lay itself out again from the new groups.
        if (repoState != this.repoState) { // keep icons and estimates fresh
            this.repoState = repoState;
            gear.build();
            linesWidth = -1;
        }
        tooltip = null;
        itemTooltip = null;
        Font font = PvKit.font();
        toggleY = y;
        // The two toggle buttons are right-aligned: the checklist button ends at the right edge
        // and the card button sits 2 pixels to its left, each padded 4 pixels on both sides of its
        // label.
        int gearW = font.width("Gear checklist") + 8;
        int cardW = font.width("Card") + 8;
        toggleW = gearW;
        checklistX = x + w - gearW;
        cardX = checklistX - 2 - cardW;
        String header = checklist ? "Kuudra gear checklist" : "Kuudra";
        // The header is measured in upper case and skipped when it plus 4 pixels would not fit
        // left of the card button.
        if (font.width(header.toUpperCase(Locale.ROOT)) + 4 < cardX - x) {
            PvKit.label(context, header, x, y + 2, false); // never overlapped by the toggle
        }
        toggle(context, "Card", cardX, y, cardW, !checklist, mouseX, mouseY);
        toggle(context, "Gear checklist", checklistX, y, gearW, checklist, mouseX, mouseY);
        // The hover area spans both buttons, including the 2-pixel gap between them.
        if (PvKit.hovered(mouseX, mouseY, cardX, y, checklistX + gearW - cardX, 11)) {
            tooltip = List.of(Component.literal("Click to switch").withStyle(ChatFormatting.WHITE),
                    CrimsonUi.note("Card: tiers, party card, items · Checklist: every gear check"));
        }
        // Content starts 14 pixels lower, below the 11-pixel toggle row.
        y += 14;
        h -= 14;
        if (checklist) {
            renderChecklist(context, mouseX, mouseY, x, y, w, h);
        } else {
            renderCard(context, mouseX, mouseY, x, y, w, h);
        }
        if (itemTooltip != null) {
            PvKit.itemTooltip(context, itemTooltip, mouseX, mouseY);
        } else if (tooltip != null) {
            PvKit.tooltip(context, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Draws one toggle button; the active one is filled with the accent colour and dark text,
     * otherwise the fill reflects hover.
     */
    private static void toggle(GuiGraphicsExtractor context, String label, int x, int y, int w,
                               boolean active, int mouseX, int mouseY) {
        boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, w, 11);
        SkyMeUi.roundedFill(context, x, y, w, 11, active ? SkyMeUi.ACCENT
                : hovered ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED);
        context.text(PvKit.font(), label, x + 4, y + 2, active ? 0xFF10141A : SkyMeUi.TEXT, false);
    }

    /**
     * Stacks the tier tiles, collection bar and party card, then puts important items and armour
     * side by side when at least 250 pixels wide or one below the other when narrower. The total
     * height drives the scroll offset, and content is clipped to the view.
     */
    private void renderCard(GuiGraphicsExtractor context, int mouseX, int mouseY,
                            int x, int y, int w, int h) {
        boolean side = w >= 250;
        // Side by side, the bottom row is as tall as the taller of the two cards; stacked, both
        // heights add up with a gap.
        int columnH = side ? Math.max(ITEMS_H, armourHeight()) : ITEMS_H + GAP + armourHeight();
        int total = TIER_H + GAP + COLLECTION_H + GAP + PARTY_H + GAP + columnH;
        int off = cardScroll.update(x, y, w, h, total);
        int top = y - off;
        // Leaves 5 pixels for the scrollbar only while the content is taller than the view.
        int cw = cardScroll.scrollable() ? w - 5 : w;
        // A mouse outside the scroll view is moved to Integer.MIN_VALUE so content clipped away
        // cannot report hover.
        int mx = cardScroll.inView(mouseX, mouseY) ? mouseX : Integer.MIN_VALUE;
        context.enableScissor(x, y, x + w, y + h);
        int cy = top;
        tiers(context, x, cy, cw, mx, mouseY);
        cy += TIER_H + GAP;
        collection(context, x, cy, cw, mx, mouseY);
        cy += COLLECTION_H + GAP;
        party(context, x, cy, cw, mx, mouseY);
        cy += PARTY_H + GAP;
        if (side) {
            int half = (cw - GAP) / 2;
            important(context, x, cy, half, Math.max(ITEMS_H, armourHeight()), mx, mouseY);
            armour(context, x + half + GAP, cy, cw - half - GAP,
                    Math.max(ITEMS_H, armourHeight()), mx, mouseY);
        } else {
            important(context, x, cy, cw, ITEMS_H, mx, mouseY);
            armour(context, x, cy + ITEMS_H + GAP, cw, armourHeight(), mx, mouseY);
        }
        context.disableScissor();
        cardScroll.drawBar(context);
    }

    /**
     * Title strip of 16 plus two rows of 30 pixels, 76 in total; armour places its rows at 16 and
     * 46 to match.
     */
    private static int armourHeight() {
        return 16 + 30 * 2; // title + two piece rows
    }

    /**
     * Draws five tiles in a row, each with name, completions and highest wave, and sets the
     * tooltip for a hovered tile.
     */
    private void tiers(GuiGraphicsExtractor context, int x, int y, int w, int mouseX, int mouseY) {
        Font font = PvKit.font();
        // Four 2-pixel gaps take 8 pixels; the last tile takes whatever is left, so for w = 207
        // four tiles are 39 wide and the last is 43.
        int tileW = (w - 8) / 5;
        for (int i = 0; i < 5; i++) {
            int tx = x + i * (tileW + 2);
            int width = i == 4 ? w - (tileW + 2) * 4 : tileW;
            boolean hovered = PvKit.hovered(mouseX, mouseY, tx, y, width, TIER_H);
            long runs = data.kuudraRuns[i];
            PvKit.card(context, tx, y, width, TIER_H, hovered);
            String name = CrimsonData.KUUDRA_NAMES[i];
            // With room for the 10-pixel key icon the full name and icon are shown; without icon
            // room but within the tile the full name is shown alone; otherwise the short name
            // replaces it.
            if (font.width(name) <= width - 20) {
                PvKit.icon(context, CrimsonUi.icon(CrimsonData.KUUDRA_KEY_ITEMS[i],
                        Items.TRIPWIRE_HOOK), tx + width - 14, y + 3, 10);
            } else if (font.width(name) > width - 8) {
                name = KUUDRA_SHORT[i]; // the full name doesn't fit the tile
            }
            context.text(font, name, tx + 4, y + 4, 0xFFA3ACB9, false);
            String runsLabel = PvKit.full(runs);
            // Falls back to the compact number when the full number is wider than the tile's text
            // area.
            if (font.width(runsLabel) > width - 8) {
                runsLabel = PvKit.compact(runs);
            }
            // Tiers with runs are drawn bright, Infernal in gold; tiers with none stay grey.
            PvKit.text(context, runsLabel, tx + 4, y + 14,
                    runs > 0 ? (i == 4 ? 0xFFFFC857 : 0xFFE6EAF0) : 0xFFA3ACB9);
            long wave = data.kuudraWaves[i];
            context.text(font, PvKit.fit(wave > 0 ? "Wave " + wave : "No wave", width - 8),
                    tx + 4, y + 24, 0xFFA3ACB9, false);
            if (hovered) {
                List<Component> lines = new ArrayList<>();
                lines.add(CrimsonUi.title(CrimsonData.KUUDRA_NAMES[i] + " Kuudra", ChatFormatting.RED));
                lines.add(CrimsonUi.pair("Completions", PvKit.full(runs)));
                lines.add(CrimsonUi.pair("Highest wave", wave > 0 ? String.valueOf(wave) : "N/A"));
                // Collection points weight each run by tier number, so 20 Infernal runs give 100
                // points.
                lines.add(CrimsonUi.pair("Collection points", PvKit.full(runs * (i + 1)) + " (×" + (i + 1) + ")"));
                lines.add(CrimsonUi.pair("Kuudra score",
                        trim(runs * SCORE_WEIGHT[i]) + " (×" + trim(SCORE_WEIGHT[i]) + ")"));
                lines.add(CrimsonUi.pair("Needs reputation", PvKit.full(CrimsonData.KUUDRA_REP[i])));
                if (wave <= 0) {
                    lines.add(CrimsonUi.note("N/A: no run since highest waves were recorded"));
                }
                tooltip = lines;
            }
        }
    }

    /**
     * Draws the collection card: tier of maximum, a progress bar inside the current tier, total
     * runs and highest unlocked tier, plus a hover tooltip.
     */
    private void collection(GuiGraphicsExtractor context, int x, int y, int w, int mouseX, int mouseY) {
        Font font = PvKit.font();
        boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, w, COLLECTION_H);
        PvKit.card(context, x, y, w, COLLECTION_H, hovered);
        long collection = data.kuudraCollection();
        int tier = data.collectionTier();
        int maxTier = CrimsonData.COLLECTION_TIERS.length;
        PvKit.iconWell(context, PvSkulls.KUUDRA, x + 5, y + 5, 16);
        int tx = x + 28;
        int rx = x + w - 5;
        // Tier 0 gets an extra "0" after the roman numeral; the colour turns gold once every
        // collection tier is reached.
        String tierText = "Tier " + CrimsonUi.roman(tier) + (tier == 0 ? "0" : "")
                + " / " + CrimsonUi.roman(maxTier);
        PvKit.textRight(context, tierText, rx, y + 5, tier >= maxTier ? 0xFFFFC857 : 0xFFE6EAF0);
        // The amount text gets the width left between the icon column and the tier text, minus a
        // 4-pixel margin.
        int head = rx - tx - font.width(tierText) - 4;
        PvKit.text(context, PvKit.fit("Collection " + PvKit.full(collection), head),
                tx, y + 5, 0xFFE6EAF0);
        // Progress runs from the previous threshold (0 for tier 0) to the next one; with
        // thresholds 100 and 250 at tier 1 and 175 collected the bar is (175 − 100) / (250 − 100)
        // = 0.5. At the maximum tier the bar is full and no threshold is read, which keeps the
        // index in range.
        PvKit.bar(context, tx, y + 16, rx - tx, 3,
                tier >= maxTier ? 1 : (collection - (tier == 0 ? 0 : CrimsonData.COLLECTION_TIERS[tier - 1]))
                        / (double) (CrimsonData.COLLECTION_TIERS[tier]
                        - (tier == 0 ? 0 : CrimsonData.COLLECTION_TIERS[tier - 1])),
                tier >= maxTier);
        // A negative highest tier means none is unlocked; any other value indexes KUUDRA_NAMES.
        int highestT = data.highestUnlockedTier();
        context.text(font, PvKit.fit(PvKit.full(data.kuudraTotal()) + " runs · unlocked: "
                + (highestT < 0 ? "none" : CrimsonData.KUUDRA_NAMES[highestT]), rx - tx), tx, y + 23,
                0xFFA3ACB9, false);
        if (hovered) {
            List<Component> lines = new ArrayList<>();
            lines.add(CrimsonUi.title("Kuudra collection", ChatFormatting.RED));
            lines.add(CrimsonUi.pair("Amount", PvKit.full(collection)));
            lines.add(CrimsonUi.pair("Tier", tier + " / " + maxTier));
            // The "next tier" line is only added below the maximum, where COLLECTION_TIERS[tier]
            // exists.
            if (tier < maxTier) {
                lines.add(CrimsonUi.pair("Next tier at",
                        PvKit.full(CrimsonData.COLLECTION_TIERS[tier]) + " ("
                                + PvKit.full(CrimsonData.COLLECTION_TIERS[tier] - collection) + " to go)"));
            }
            lines.add(CrimsonUi.note("Completions × tier: Basic 1, Hot 2 … Infernal 5"));
            lines.add(Component.empty());
            lines.add(CrimsonUi.pair("Total runs", PvKit.full(data.kuudraTotal())));
            lines.add(CrimsonUi.pair("Highest tier unlocked",
                    highestT < 0 ? "None" : CrimsonData.KUUDRA_NAMES[highestT], ChatFormatting.RED));
            lines.add(CrimsonUi.note("By the higher faction reputation ("
                    + PvKit.full(Math.max(data.mageRep, data.barbarianRep)) + ")"));
            tooltip = lines;
        }
    }

    /**
     * Draws the party card as four stat rows 11 pixels apart: score, magical power, skills and
     * vanquisher chance. Each row's statRow call reports hover, which selects that row's tooltip.
     */
    private void party(GuiGraphicsExtractor context, int x, int y, int w, int mouseX, int mouseY) {
        PvKit.card(context, x, y, w, PARTY_H);
        CrimsonUi.cardTitle(context, "Party card", x + 5, y + 4, 0xFFFF7744);
        int px = x + 5;
        int rowW = w - 10;
        int row = y + 17;
        int level = kuudraLevel();
        // Into is the progress inside the current level, such as 65 for a score of 165.
        double into = score - level * 100;
        String scoreValue = "Lv " + level + " · " + trim(score);
        if (PvKit.statRow(context, PvSkulls.KUUDRA, "Kuudra score", scoreValue, 0xFFFFC857,
                px, row, rowW, mouseX, mouseY)) {
            tooltip = List.of(CrimsonUi.title("Kuudra score", ChatFormatting.GOLD),
                    CrimsonUi.pair("Score", trim(score)),
                    CrimsonUi.pair("Level", level + " (" + trim(into) + " / 100)"),
                    CrimsonUi.note("1 level = 100 score; per completion:"),
                    CrimsonUi.note("Basic 0.5, Hot 1, Burning 2, Fiery 4, Infernal 8"),
                    CrimsonUi.note("BetterPV's own metric, not Hypixel's"));
        }
        row += 11;
        String powerName = power.isBlank() ? "No power" : CrimsonUi.pretty(power);
        // Without a known magical power the value shows a dash in place of the number.
        String powerValue = magicalPower > 0 ? PvKit.full(magicalPower) + " · " + powerName
                : "– · " + powerName;
        if (PvKit.statRow(context, CrimsonUi.icon("ACCESSORY_BAG", Items.BUNDLE), "Magical Power",
                powerValue, 0xFF55FFFF, px, row, rowW, mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(CrimsonUi.title("Magical Power", ChatFormatting.AQUA));
            lines.add(CrimsonUi.pair("Magical Power", magicalPower > 0 ? PvKit.full(magicalPower) : "Unknown"));
            lines.add(CrimsonUi.pair("Selected power", powerName));
            if (magicalPower > 0) {
                // Stat multiplier applied to the power's base stats from Magical Power.
                double multiplier = 29.97 * Math.pow(Math.log(1 + 0.0019 * magicalPower), 1.2);
                lines.add(CrimsonUi.pair("Stat multiplier", String.format(Locale.US, "×%.2f", multiplier)));
                // The power name is looked up in lower case; a name missing from the map adds
                // nothing, and sanguisuge adds a flat 100 on top. With "pretty" at 1000 magical
                // power the estimate is 10.8 × 32.3 ≈ 349.
                Double perIntel = POWER_INTELLIGENCE.get(power.toLowerCase(Locale.ROOT));
                double intelligence = (perIntel != null ? perIntel * multiplier : 0)
                        + (power.equalsIgnoreCase("sanguisuge") ? 100 : 0);
                // The intelligence line is skipped when the estimate comes out at zero.
                if (intelligence > 0) {
                    lines.add(CrimsonUi.pair("Power Intelligence",
                            "≈ " + Math.round(intelligence), ChatFormatting.AQUA));
                }
                lines.add(CrimsonUi.note("Estimate from the power's base stats"));
            }
            tooltip = lines;
        }
        row += 11;
        String skillsValue = "Cata " + cata + " · Combat " + combat
                + " · Foraging " + foraging + " · SB " + skyblockLevel;
        // Width left for the value after the 14-pixel icon, the label and a 4-pixel gap; when the
        // full text is wider, abbreviated skill names are fitted instead.
        int skillsW = rowW - 14 - PvKit.font().width("Skills") - 4;
        if (PvKit.font().width(skillsValue) > skillsW) {
            skillsValue = PvKit.fit("C" + cata + " · Co" + combat + " · F" + foraging + " · SB " + skyblockLevel,
                    skillsW);
        }
        if (PvKit.statRow(context, new ItemStack(Items.IRON_SWORD), "Skills", skillsValue,
                0xFFE6EAF0, px, row, rowW, mouseX, mouseY)) {
            tooltip = List.of(CrimsonUi.title("Skills", ChatFormatting.GREEN),
                    CrimsonUi.pair("Catacombs", String.valueOf(cata)),
                    CrimsonUi.pair("Combat", String.valueOf(combat)),
                    CrimsonUi.pair("Foraging", String.valueOf(foraging)),
                    CrimsonUi.pair("SkyBlock level", String.valueOf(skyblockLevel)));
        }
        row += 11;
        // The chance is shown as a percentage and as odds; 0.002 becomes "≈ 0.200% (1 in 500)".
        double chance = gear.vanquisherChance;
        String vanquisherValue = "≈ " + String.format(Locale.US, "%.3f%%", chance * 100)
                + " (1 in " + Math.round(1 / chance) + ")";
        if (PvKit.statRow(context, CrimsonUi.icon("WITHER_SKELETON_SKULL",
                Items.WITHER_SKELETON_SKULL), "Vanquisher", vanquisherValue, 0xFFD66BFF,
                px, row, rowW, mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(CrimsonUi.title("Vanquisher chance (estimate)", ChatFormatting.LIGHT_PURPLE));
            lines.addAll(gear.vanquisherLines);
            lines.add(CrimsonUi.pair("Result", String.format(Locale.US, "%.3f%%", chance * 100),
                    ChatFormatting.LIGHT_PURPLE));
            lines.add(CrimsonUi.note("BetterPV's multipliers, not official numbers."));
            lines.add(CrimsonUi.note("Item attributes may be stale since the 2025 attribute shards."));
            tooltip = lines;
        }
    }

    /**
     * Lists important items with owned marks and an owned count in the title, stopping at the
     * card's bottom edge.
     */
    private void important(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        Font font = PvKit.font();
        PvKit.card(context, x, y, w, h);
        // The count turns green only when every listed item is owned.
        long owned = gear.important.stream().filter(KuudraGear.Important::owned).count();
        CrimsonUi.cardTitle(context, "Important items", x + 5, y + 4, 0xFFFF7744);
        PvKit.textRight(context, owned + " / " + gear.important.size(), x + w - 5, y + 4,
                owned == gear.important.size() ? 0xFF5BE38A : 0xFFE6EAF0);
        int row = y + 17;
        // When inventories are unreadable a warning line takes the first row, leaving one fewer
        // row for items.
        if (!gear.inventoryKnown) {
            context.text(font, PvKit.fit("Inventory API off", w - 10), x + 5, row, 0xFFFFC857, false);
            row += 11;
        }
        for (KuudraGear.Important item : gear.important) {
            // A row is drawn only if all 11 pixels of it fit, so extra items are cut off instead
            // of spilling below the card.
            if (row + 11 > y + h) {
                break;
            }
            String mark = item.owned() ? "✔" : "✘";
            int rx = x + 5;
            int rw = w - 10;
            PvKit.icon(context, item.icon(), rx, row - 1, 10);
            PvKit.textRight(context, mark, rx + rw, row, item.owned() ? 0xFF5BE38A : 0xFFFF5C6C);
            context.text(font, PvKit.fit(item.label(), rw - 26), rx + 13, row,
                    item.owned() ? 0xFFE6EAF0 : 0xFFA3ACB9, false);
            if (PvKit.hovered(mouseX, mouseY, rx, row - 1, rw, 11)) {
                // Over the 12-pixel icon area an item with a stack shows its real item tooltip;
                // the rest of the row shows the summary.
                if (item.stack() != null && PvKit.hovered(mouseX, mouseY, rx, row - 1, 12, 11)) {
                    itemTooltip = item.stack();
                } else {
                    List<Component> lines = new ArrayList<>();
                    lines.add(item.stack() != null ? item.stack().getHoverName().copy()
                            : CrimsonUi.title(item.label(), ChatFormatting.WHITE));
                    // A stack that is present but not owned means the item was found below the
                    // goal, shown gold; no stack means not found, shown red.
                    lines.add(item.owned()
                            ? Component.literal("Owned").withStyle(ChatFormatting.GREEN)
                            : Component.literal(item.stack() != null ? "Owned, below the goal" : "Not found")
                            .withStyle(item.stack() != null ? ChatFormatting.GOLD : ChatFormatting.RED));
                    if (!item.detail().isEmpty()) {
                        lines.add(CrimsonUi.note(item.detail()));
                    }
                    if (item.stack() != null) {
                        lines.add(CrimsonUi.note("Hover the icon for the item"));
                    }
                    tooltip = lines;
                }
            }
            row += 11;
        }
    }

    /**
     * Draws the mage and archer rows 30 pixels apart below the 16-pixel title, matching
     * armourHeight.
     */
    private void armour(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        PvKit.card(context, x, y, w, h);
        CrimsonUi.cardTitle(context, "Best Kuudra armour", x + 5, y + 4, 0xFFFF7744);
        armourRow(context, "Mage", gear.mageArmor, x, y + 16, w, mouseX, mouseY);
        armourRow(context, "Archer", gear.archerArmor, x, y + 46, w, mouseX, mouseY);
    }

    /**
     * Draws one set's label, a worn count of four and a square slot per piece, with a tooltip for
     * the hovered slot.
     */
    private void armourRow(GuiGraphicsExtractor context, String label, List<KuudraGear.Piece> pieces,
                           int x, int y, int w, int mouseX, int mouseY) {
        context.text(PvKit.font(), label, x + 5, y + 1, 0xFFA3ACB9, false);
        long worn = pieces.stream().filter(p -> p.stack() != null).count();
        PvKit.textRight(context, worn + "/4", x + w - 5, y + 1,
                worn == 4 ? 0xFF5BE38A : 0xFFA3ACB9);
        // Slots share the width left after padding and three gaps but never exceed 20 pixels; w =
        // 150 gives 131 / 4 = 32, capped to 20.
        int slot = Math.min(20, (w - 10 - GAP * 3) / 4);
        int sx = x + 5;
        for (int i = 0; i < pieces.size(); i++) {
            KuudraGear.Piece piece = pieces.get(i);
            int ix = sx + i * (slot + GAP);
            int iy = y + 10;
            boolean hovered = PvKit.hovered(mouseX, mouseY, ix, iy, slot, slot);
            SkyMeUi.roundedFill(context, ix, iy, slot, slot,
                    hovered ? 0xFF262C37 : 0xFF181C23);
            // The icon is at most 16 pixels and centred inside the slot.
            int icon = Math.min(16, slot - 2);
            PvKit.icon(context, piece.icon(), ix + (slot - icon) / 2, iy + (slot - icon) / 2, icon);
            // A piece with no stack gets a translucent black overlay so it reads as missing.
            if (piece.stack() == null) {
                context.fill(ix, iy, ix + slot, iy + slot, 0x99000000);
            }
            if (hovered) {
                // A worn piece with a detail gets its full tooltip plus the detail; a worn piece
                // without one gets the plain item tooltip; a missing piece gets a "Not found"
                // label.
                if (piece.stack() != null && !piece.detail().isEmpty()) {
                    // The vanilla item tooltip, with the upgrade verdict tacked on.
                    List<Component> lines = new ArrayList<>(piece.stack().getTooltipLines(
                            Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL));
                    lines.add(Component.empty());
                    lines.add(CrimsonUi.note(piece.detail()));
                    tooltip = new PvKit.ItemLines(piece.stack(), lines);
                } else if (piece.stack() != null) {
                    itemTooltip = piece.stack();
                } else {
                    tooltip = List.of(CrimsonUi.title(piece.label(), ChatFormatting.WHITE),
                            Component.literal("Not found").withStyle(ChatFormatting.RED));
                }
            }
        }
    }

    // -- gear checklist as a line model ------------------------------------------------

    private record Line(int height, KuudraGear.@Nullable Group group, KuudraGear.@Nullable Entry entry,
                        List<Chip> chips, @Nullable String label) {
        /**
         * Builds a line without a section label; drawLine checks label, then group, then entry,
         * then chips, so each line is drawn as one of these kinds.
         */
        Line(int height, KuudraGear.@Nullable Group group, KuudraGear.@Nullable Entry entry, List<Chip> chips) {
            this(height, group, entry, chips, null);
        }
    }

    /**
     * A chip's x and y are offsets from the start of its line, set by addChips.
     */
    private record Chip(String text, int color, int x, int y, int width, KuudraGear.Check check) {
    }

    /**
     * Draws the status legend, then the cached line list scrolled and clipped, drawing only lines
     * that overlap the visible band.
     */
    private void renderChecklist(GuiGraphicsExtractor context, int mouseX, int mouseY,
                                 int x, int y, int w, int h) {
        Font font = PvKit.font();
        // Status legend strip.
        int lx = x;
        // Each legend entry is a label and its colour; the next entry starts after the swatch, the
        // text and an 8-pixel gap.
        for (Object[] entry : new Object[][]{
                {"Good", 0xFF5BE38A}, {"Upgrade", 0xFFFFC857},
                {"Missing", 0xFFFF5C6C}, {"Unknown", 0xFF8A93A0}}) {
            context.fill(lx, y + 3, lx + 5, y + 8, (int) entry[1]);
            context.text(font, (String) entry[0], lx + 7, y + 1, SkyMeUi.TEXT_MUTED, false);
            lx += 7 + font.width((String) entry[0]) + 8;
        }
        // The 13-pixel legend strip is taken off the top of the scroll area.
        y += 13;
        h -= 13;
        // The layout uses the width minus 5 pixels for the scrollbar and is recomputed only when
        // that width changes or was reset to -1.
        if (linesWidth != w - 5) {
            lines = layout(w - 5);
            linesWidth = w - 5;
        }
        int total = lines.stream().mapToInt(Line::height).sum();
        int off = listScroll.update(x, y, w, h, total);
        int mx = listScroll.inView(mouseX, mouseY) ? mouseX : Integer.MIN_VALUE;
        context.enableScissor(x, y, x + w, y + h);
        int ly = y - off;
        for (Line line : lines) {
            // Lines wholly above or below the view are skipped, though their height still advances
            // the position.
            if (ly + line.height() >= y && ly < y + h) {
                drawLine(context, line, x, ly, w - 5, mx, mouseY);
            }
            ly += line.height();
        }
        context.disableScissor();
        listScroll.drawBar(context);
    }

    /**
     * Flattens item groups and then armour groups into lines: a section label, a 19-pixel header
     * per group, its chips, its entries each followed by their chips, and a 4-pixel spacer.
     */
    private List<Line> layout(int w) {
        List<Line> lines = new ArrayList<>();
        List<KuudraGear.Group> groups = new ArrayList<>(gear.itemGroups);
        groups.addAll(gear.armourGroups);
        lines.add(new Line(12, null, null, List.of(), "Weapons, pets and tools"));
        for (int i = 0; i < groups.size(); i++) {
            KuudraGear.Group group = groups.get(i);
            // The "Armour sets" label goes in just before the first armour group, found by its
            // index equalling the item group count, so it is left out when there are no armour
            // groups.
            if (i == gear.itemGroups.size()) {
                lines.add(new Line(14, null, null, List.of(), "Armour sets"));
            }
            lines.add(new Line(19, group, null, List.of()));
            if (!group.checks().isEmpty()) {
                addChips(lines, group.checks(), w, 6);
            }
            // A missing group with no entries or checks gets a synthetic "Not found" entry so the
            // group does not look empty.
            if (group.entries().isEmpty() && group.checks().isEmpty()
                    && group.status() == KuudraGear.Status.MISSING) {
                lines.add(new Line(11, null,
                        new KuudraGear.Entry("Not found", null, ItemStack.EMPTY,
                                KuudraGear.Status.MISSING, List.of(), null, null), List.of()));
            }
            for (KuudraGear.Entry entry : group.entries()) {
                lines.add(new Line(12, null, entry, List.of()));
                if (entry.checks().isEmpty()) {
                    continue;
                }
                addChips(lines, entry.checks(), w, 20);
            }
            lines.add(new Line(4, null, null, List.of()));
        }
        return lines;
    }

    /**
     * Wraps checks into rows of chips starting at the indent and adds them as a single line tall
     * enough for every row.
     */
    private static void addChips(List<Line> lines, List<KuudraGear.Check> checks, int w, int indent) {
        Font font = PvKit.font();
        List<Chip> chips = new ArrayList<>();
        int cx = indent;
        int row = 0;
        for (KuudraGear.Check check : checks) {
            String text = (check.label().isEmpty() ? "" : check.label() + " ") + check.value()
                    + (check.upgradeTo() != null ? " → " + check.upgradeTo() : "");
            // A chip is never wider than the space after the indent, so even a long label fits on
            // a row of its own.
            int cw = Math.min(w - indent, font.width(text) + 6);
            if (cx + cw > w && cx > indent) {
                cx = indent;
                row += CHIP_H + 2;
            }
            chips.add(new Chip(text, stateColor(check.state()), cx, row, cw, check));
            cx += cw + 2;
        }
        lines.add(new Line(row + CHIP_H + 2, null, null, chips));
    }

    /**
     * Draws one line of its kind and sets the tooltip when hovered; label and group lines return
     * early, as do entry lines, so chips are drawn only for chip lines.
     */
    private void drawLine(GuiGraphicsExtractor context, Line line, int x, int y, int w, int mouseX, int mouseY) {
        Font font = PvKit.font();
        if (line.label() != null) {
            // The label is bottom-aligned in its line, so the taller "Armour sets" label keeps
            // extra space above it.
            PvKit.label(context, line.label(), x, y + line.height() - 10, false);
            return;
        }
        if (line.group() != null) {
            KuudraGear.Group group = line.group();
            boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, w, 18);
            PvKit.card(context, x, y, w, 18, hovered);
            PvKit.icon(context, group.icon(), x + 2, y + 1, 16);
            int color = statusColor(group.status());
            String status = statusText(group);
            // The status badge is right-aligned; the owned count sits to its left, and the title
            // gets whatever width remains.
            int badge = font.width(status) + 6;
            SkyMeUi.roundedFill(context, x + w - 4 - badge, y + 4, badge, 10,
                    SkyMeUi.withAlpha(color, 64));
            context.text(font, status, x + w - 4 - badge + 3, y + 5, color, false);
            String owned = group.owned() > 0 ? "×" + group.owned() : "";
            int ow = owned.isEmpty() ? 0 : font.width(owned) + 4;
            if (!owned.isEmpty()) {
                context.text(font, owned, x + w - 6 - badge - ow, y + 5, 0xFFA3ACB9, false);
            }
            PvKit.text(context, PvKit.fit(group.title() + (group.informational() ? " (info)" : ""),
                            w - 26 - badge - ow - 6), x + 21, y + 5, 0xFFE6EAF0);
            if (hovered) {
                List<Component> lines = new ArrayList<>();
                lines.add(CrimsonUi.title(group.title(), ChatFormatting.WHITE));
                lines.add(Component.literal(statusText(group)).withColor(color & 0xFFFFFF));
                lines.add(CrimsonUi.pair("Owned", String.valueOf(group.owned())));
                if (group.informational()) {
                    lines.add(CrimsonUi.note("Informational: doesn't count as missing"));
                }
                tooltip = lines;
            }
            return;
        }
        // Entry and chip lines get an inset background so they read as nested under their group
        // header.
        if (line.entry() != null || !line.chips().isEmpty()) {
            context.fill(x, y, x + w, y + line.height(), SkyMeUi.INSET);
        }
        if (line.entry() != null) {
            KuudraGear.Entry entry = line.entry();
            boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, w, 12);
            if (hovered) {
                SkyMeUi.roundedFill(context, x + 4, y, w - 4, 12, 0x18FFFFFF);
            }
            context.fill(x + 8, y + 3, x + 11, y + 3 + 6, statusColor(entry.status()));
            if (!entry.icon().isEmpty()) {
                PvKit.icon(context, entry.icon(), x + 14, y + 1, 10);
            }
            int vx = x + 27;
            int vr = x + w - 3;
            // The right-hand text is the value, else the source, else empty, and is cut to at most
            // half the text width.
            String value = entry.value() != null ? entry.value()
                    : entry.source() != null ? entry.source() : "";
            value = PvKit.fit(value, Math.min(font.width(value), (vr - vx) / 2));
            // A value with no stack is shown red; a value with a stack is bright; source text is
            // grey.
            context.text(font, value, vr - font.width(value), y + 2,
                    entry.value() != null ? (entry.stack() != null ? 0xFFE6EAF0 : 0xFFFF5C6C)
                            : 0xFFA3ACB9, false);
            int nameW = vr - vx - font.width(value) - 4;
            // Without a value, an entry that has a stack shows the stack's own styled name in
            // place of the entry name.
            if (entry.stack() != null && entry.value() == null) {
                context.text(font, CrimsonUi.fit(entry.stack().getHoverName(), nameW), vx, y + 2, 0xFFFFFFFF, true);
            } else {
                context.text(font, PvKit.fit(entry.name(), nameW), vx, y + 2, 0xFFE6EAF0, true);
            }
            if (hovered) {
                // Over the icon, roughly pixels 12 to 26, an entry with a stack shows its item
                // tooltip; elsewhere a summary with every check and the source.
                if (entry.stack() != null && PvKit.hovered(mouseX, mouseY, x + 12, y, 14, 12)) {
                    itemTooltip = entry.stack();
                } else {
                    List<Component> lines = new ArrayList<>();
                    lines.add(entry.stack() != null ? entry.stack().getHoverName().copy()
                            : CrimsonUi.title(entry.name(), ChatFormatting.WHITE));
                    if (entry.value() != null) {
                        lines.add(CrimsonUi.pair(entry.name(), entry.value()));
                    }
                    lines.add(Component.literal(statusName(entry.status()))
                            .withColor(statusColor(entry.status()) & 0xFFFFFF));
                    for (KuudraGear.Check check : entry.checks()) {
                        lines.add(checkLine(check));
                    }
                    if (entry.source() != null) {
                        lines.add(CrimsonUi.note("Found in: " + entry.source()));
                    }
                    if (entry.stack() != null) {
                        lines.add(CrimsonUi.note("Hover the icon for the item"));
                    }
                    tooltip = lines;
                }
            }
            return;
        }
        // Each chip's fill grows more opaque when hovered; its tooltip shows the check and its
        // state name.
        for (Chip chip : line.chips()) {
            int cx = x + chip.x();
            int cy = y + chip.y();
            boolean hovered = PvKit.hovered(mouseX, mouseY, cx, cy, chip.width(), CHIP_H);
            SkyMeUi.roundedFill(context, cx, cy, chip.width(), CHIP_H,
                    SkyMeUi.withAlpha(chip.color(), hovered ? 96 : 48));
            context.text(font, PvKit.fit(chip.text(), chip.width() - 6), cx + 3, cy + 1, chip.color(), false);
            if (hovered) {
                List<Component> lines = new ArrayList<>();
                lines.add(checkLine(chip.check()));
                lines.add(Component.literal(stateName(chip.check().state())).withColor(chip.color() & 0xFFFFFF));
                tooltip = lines;
            }
        }
    }

    /**
     * Formats a check as a grey label, its value in the state colour, and an optional dark-grey
     * upgrade target.
     */
    private static MutableComponent checkLine(KuudraGear.Check check) {
        MutableComponent line = Component.literal(check.label().isEmpty() ? "" : check.label() + ": ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(check.value()).withColor(stateColor(check.state()) & 0xFFFFFF));
        if (check.upgradeTo() != null) {
            line.append(Component.literal(" → " + check.upgradeTo()).withStyle(ChatFormatting.DARK_GRAY));
        }
        return line;
    }

    /**
     * The colour for each check state; the chips and checkLine use the same colours, and the
     * legend uses the same values.
     */
    private static int stateColor(KuudraGear.State state) {
        return switch (state) {
            case OK -> 0xFF5BE38A;
            case UPGRADE -> 0xFFFFC857;
            case MISSING -> 0xFFFF5C6C;
            case WARN -> 0xFFFF9F1C;
            case INFO -> 0xFFB8C0CC;
            case UNKNOWN -> 0xFF8A93A0;
        };
    }

    private static String stateName(KuudraGear.State state) {
        return switch (state) {
            case OK -> "Good";
            case UPGRADE -> "Upgrade recommended";
            case MISSING -> "Required, missing";
            case WARN -> "Warning";
            case INFO -> "Info";
            case UNKNOWN -> "Unknown (API off)";
        };
    }

    /**
     * Group and entry statuses share the green, gold, red and grey of the check states.
     */
    private static int statusColor(KuudraGear.Status status) {
        return switch (status) {
            case COMPLETE -> 0xFF5BE38A;
            case INCOMPLETE -> 0xFFFFC857;
            case MISSING -> 0xFFFF5C6C;
            case UNKNOWN -> 0xFF8A93A0;
        };
    }

    /**
     * INCOMPLETE is labelled "Upgrade", in line with the legend.
     */
    private static String statusName(KuudraGear.Status status) {
        return switch (status) {
            case COMPLETE -> "Complete";
            case INCOMPLETE -> "Upgrade";
            case MISSING -> "Missing";
            case UNKNOWN -> "Unknown";
        };
    }

    private static String statusText(KuudraGear.Group group) {
        return statusName(group.status());
    }

    /**
     * Whole numbers go through PvKit.full; others are shown with one decimal and grouping, so
     * 1234.56 becomes "1,234.6".
     */
    private static String trim(double value) {
        return value == Math.floor(value) ? PvKit.full(value)
                : String.format(Locale.US, "%,.1f", value);
    }

    // -- input ----------------------------------------------------------------------

    boolean mouseClicked(double mouseX, double mouseY) {
        // Hit areas use the toggle positions from the last render; the card button spans cardX up
        // to the 2-pixel gap before the checklist button.
        if (mouseY >= toggleY && mouseY < toggleY + 11) {
            if (mouseX >= cardX && mouseX < checklistX - 2) {
                checklist = false;
                return true;
            }
            if (mouseX >= checklistX && mouseX < checklistX + toggleW) {
                checklist = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Wheel and key input go only to the scroll state of the view on screen.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return checklist ? listScroll.wheel(mouseX, mouseY, amount)
                : cardScroll.wheel(mouseX, mouseY, amount);
    }

    boolean keyPressed(int keyCode) {
        return checklist ? listScroll.key(keyCode) : cardScroll.key(keyCode);
    }

    /**
     * One-line text of total runs, Infernal runs and score level.
     */
    String summary() {
        return "Kuudra " + PvKit.full(data.kuudraTotal()) + " runs (Infernal "
                + PvKit.full(data.kuudraRuns[4]) + "), score Lv " + kuudraLevel();
    }

    /**
     * Flat text of every figure the views show, in a fixed order; the collection line always
     * prints "/5" as its maximum.
     */
    List<String> textsForTesting() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            out.add(CrimsonData.KUUDRA_NAMES[i] + " " + data.kuudraRuns[i] + " wave " + data.kuudraWaves[i]);
        }
        out.add("Collection " + data.kuudraCollection() + " tier " + data.collectionTier() + "/5");
        int highestT = data.highestUnlockedTier();
        out.add("Highest unlocked " + (highestT < 0 ? "none" : CrimsonData.KUUDRA_NAMES[highestT]));
        out.add("Kuudra score " + trim(score) + " level " + kuudraLevel());
        out.add("Magical Power " + magicalPower + " " + power);
        out.add("Skills Cata " + cata + " Combat " + combat
                + " Foraging " + foraging + " SB " + skyblockLevel);
        out.add("Vanquisher " + String.format(Locale.US, "%.3f%%", gear.vanquisherChance * 100));
        for (KuudraGear.Important item : gear.important) {
            out.add(item.label() + (item.owned() ? " owned" : " missing"));
        }
        for (KuudraGear.Piece piece : gear.mageArmor) {
            out.add("Mage " + piece.label());
        }
        for (KuudraGear.Piece piece : gear.archerArmor) {
            out.add("Archer " + piece.label());
        }
        for (KuudraGear.Group group : gear.itemGroups) {
            out.add("Gear " + group.title() + " " + statusName(group.status()));
        }
        for (KuudraGear.Group group : gear.armourGroups) {
            out.add("Gear " + group.title() + " " + statusName(group.status()));
        }
        return out;
    }
}
