/*
 * Builds and draws the foraging overview page of the profile viewer as a scrolling column of
 * cards: skills, tree gifts, Starlyn, whispers, Galatea, Melody's Harp and the forest essence
 * shop. The card list is built from the fixed ForagingData and the current ForagingRepo on the
 * first render, then cached until ForagingRepo.get() returns a different instance. Each render
 * passes the cached cards to FCards.flow, which lays them out against the shared FScroll and
 * returns the hovered tooltip. Wheel and key input go to that same FScroll. The whispers, shop,
 * songName and raceTime helpers are static and take every input as a parameter.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * One page of the foraging viewer; it keeps only its data, its scroll state and the card cache, so
 * all drawing state outside scrolling is rebuilt from data.
 */
final class OverviewView implements FView {

    /**
     * Value colours for whisper rows: FOREST for the id "forest", DESERT for every other whisper
     * id.
     */
    static final int FOREST = 0xFF4FC97A;
    static final int DESERT = 0xFFFFB347;
    private final ForagingData data;
    private final FScroll scroll = new FScroll(11);
    /**
     * Card cache, null until the first render; build fills it and render reuses it on later
     * frames.
     */
    private @Nullable List<FCards.Card> cards;
    /**
     * The repo instance the cache was built from; compared by reference, so a null repo being
     * replaced by a loaded one forces a rebuild.
     */
    private @Nullable ForagingRepo builtWith;

    OverviewView(ForagingData data) {
        this.data = data;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        ForagingRepo repo = ForagingRepo.get();
        // Rebuild only when nothing is cached yet or the repo reference changed, so shop rows
        // switch from the loading note to real perks once the repo appears, without rebuilding
        // every frame.
        if (cards == null || repo != builtWith) {
            cards = build(repo);
            builtWith = repo;
        }
        // flow draws the cards and returns the hovered entry's tooltip lines, or null when nothing
        // is hovered.
        List<Component> tip = FCards.flow(g, cards, scroll, mx, my, x, y, w, h);
        if (tip != null) PvKit.tooltip(g, tip, mx, my);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        return scroll.wheel(mx, my, amount);
    }

    @Override
    public boolean keyPressed(int key) {
        return scroll.key(key);
    }

    /**
     * Null means the page has something to show; the message is returned only when the Skills API
     * flag and the foraging flag are both false.
     */
    @Override public @Nullable String missing() {
        return data.skillsApi || data.hasForaging ? null
                : "No Foraging data: the player's Skills API setting may be off";
    }

    /**
     * The fixed card titles, plus a "Foraging level/cap" line only when foraging skill data
     * exists.
     */
    @Override public java.util.List<String> texts() {
        java.util.List<String> t = new java.util.ArrayList<>(java.util.List.of(
                "Skills", "Tree gifts", "Starlyn", "Whispers", "Galatea", "Melody's Harp",
                "Forest essence shop"));
        if (data.foraging != null) t.add("Foraging " + data.foraging.level() + "/" + data.foraging.cap());
        return t;
    }

    /**
     * The order of the adds below is the order the cards appear. The repo may be null; hotf
     * receives it as is, and the shop gets null perks, which shows the loading or failed note.
     */
    private List<FCards.Card> build(@Nullable ForagingRepo repo) {
        List<FCards.Card> c = new ArrayList<>();
        c.add(new FCards.Card("Skills", FIcons.of(Items.JUNGLE_SAPLING))
                .add(FSkills.foraging(data)).add(FSkills.hunting(data)).add(FSkills.hotf(data, repo)));
        c.add(treeGifts());
        c.add(starlyn());
        // Uses the profile's selected slot as the preset, so "spent" and "left" describe the
        // preset in use.
        c.add(whispers(data, data.selectedSlot, "Whispers"));
        c.add(galatea());
        c.add(harp());
        c.add(shop("Forest essence shop", FIcons.FOREST_ESSENCE, data.forestEssence,
                repo == null ? null : repo.forestShop, data.essencePerks, "Forest"));
        return c;
    }

    /**
     * The three tree types share index positions across names, icons(), giftCounts and giftTiers,
     * so all four must stay in the same order.
     */
    private FCards.Card treeGifts() {
        FCards.Card card = new FCards.Card("Tree gifts", FIcons.FIG);
        java.util.function.Supplier<ItemStack>[] t = icons();
        String[] names = {"Fig", "Mangrove", "Helix"};
        long total = 0;
        for (int i = 0; i < 3; i++) {
            // Summed even when hasGifts is false, but the total is only shown in the header when
            // gifts exist.
            total += data.giftCounts[i];
            java.util.List<Component> tip = java.util.List.of(
                    FCards.line("§a" + names[i] + " tree gifts"),
                    FCards.line("§7Total gifts: §e" + PvKit.full(data.giftCounts[i])),
                    FCards.line("§7Milestone tier claimed: §b" + data.giftTiers[i]),
                    FCards.line("§8Gifts come from finishing a " + names[i] + " tree on Galatea"));
            card.add(FCards.stat(t[i], names[i],
                    data.hasGifts ? PvKit.full(data.giftCounts[i]) + " §8· §bT" + data.giftTiers[i] : "–",
                    0xFFE6EAF0, tip));
        }
        if (!data.hasGifts) card.add(FCards.note("No tree gifts on this profile", 0xFFA3ACB9));
        else card.right(PvKit.compact(total) + " total", 0xFFFFC857);
        return card;
    }

    /**
     * Java cannot create a generic array directly, so a raw Supplier array is created and the
     * unchecked warning suppressed.
     */
    @SuppressWarnings("unchecked")
    private static java.util.function.Supplier<ItemStack>[] icons() {
        return new java.util.function.Supplier[]{FIcons.FIG, FIcons.MANGROVE, FIcons.HELIX};
    }

    private FCards.Card starlyn() {
        FCards.Card card = new FCards.Card("Starlyn", FIcons.AGATHA);
        // With neither personal bests nor perks there is nothing to list, so the card shows only a
        // note.
        if (data.personalBests.isEmpty() && data.starlynPerks.isEmpty()) {
            card.add(FCards.note("No Starlyn contest data", 0xFFA3ACB9));
            return card;
        }
        if (!data.personalBests.isEmpty()) card.add(FCards.heading("Personal bests", "", 0));
        for (var e : data.personalBests.entrySet()) {
            // The three known log keys get short names and their tree icons; any other key is
            // pretty-printed and shown with a gold ingot.
            String name = switch (e.getKey()) {
                case "FIG_LOG" -> "Fig";
                case "MANGROVE_LOG" -> "Mangrove";
                case "HELIX_LOG" -> "Helix";
                default -> ForagingRepo.pretty(e.getKey());
            };
            java.util.function.Supplier<ItemStack> icon = switch (e.getKey()) {
                case "FIG_LOG" -> FIcons.FIG;
                case "MANGROVE_LOG" -> FIcons.MANGROVE;
                case "HELIX_LOG" -> FIcons.HELIX;
                default -> FIcons.of(Items.GOLD_INGOT);
            };
            card.add(FCards.stat(icon, name, PvKit.full(e.getValue()), 0xFFFFC857,
                    java.util.List.of(FCards.line("§6" + name + " personal best"),
                            FCards.line("§7Best Starlyn contest: §e" + PvKit.full(e.getValue())))));
        }
        if (!data.starlynPerks.isEmpty()) card.add(FCards.heading("Agatha / Miria perks", "", 0));
        for (var e : data.starlynPerks.entrySet()) {
            String key = e.getKey();
            // Any key without the "agatha_" prefix is attributed to Miria. The name is the text
            // after the first underscore, so "agatha_some_perk" becomes pretty("some_perk"); a key
            // with no underscore gives indexOf -1, so the whole key is used.
            String owner = key.startsWith("agatha_") ? "Agatha" : "Miria";
            String name = ForagingRepo.pretty(key.substring(key.indexOf('_') + 1));
            // Keys ending in "_personal_best" are unlocks, so a positive value reads Yes and zero
            // or less reads No, instead of a level.
            boolean pb = key.endsWith("_personal_best");
            card.add(FCards.stat(owner.equals("Agatha") ? FIcons.AGATHA : FIcons.of(Items.SKELETON_SKULL),
                    name, pb ? (e.getValue() > 0 ? "§aYes" : "§cNo") : "Lv " + e.getValue(), 0xFFE6EAF0,
                    java.util.List.of(FCards.line("§a" + name), FCards.line("§7From " + owner + "'s shop"),
                            FCards.line("§7" + (pb ? "Unlocked: " + (e.getValue() > 0 ? "§aYes" : "§cNo")
                                    : "Level: §e" + e.getValue())))));
        }
        return card;
    }

    /** Whispers card: earned in total, spent in the given preset, and what is left. */
    static FCards.Card whispers(ForagingData data, int preset, String title) {
        // The empty note is added first; with no whispers the loop then adds nothing else.
        FCards.Card card = new FCards.Card(title, FIcons.of(Items.FERN));
        if (data.whispers.isEmpty()) card.add(FCards.note("No whispers on this profile", 0xFFA3ACB9));
        for (ForagingData.Whisper w : data.whispers) {
            // Only the id "forest" gets the green title, fern icon and FOREST colour; every other
            // id uses the dead bush and DESERT.
            boolean forest = w.id().equals("forest");
            String name = ForagingRepo.pretty(w.id());
            List<Component> tip = new ArrayList<>();
            tip.add(FCards.line((forest ? "§2" : "§6") + name + " Whispers"));
            tip.add(FCards.line("§7Earned in total: §e" + PvKit.full(w.total())));
            tip.add(FCards.line("§7Spent in preset " + preset + ": §e" + PvKit.full(w.spent(preset))));
            tip.add(FCards.line("§7Left: §a" + PvKit.full(w.left(preset))));
            // The per-preset breakdown is listed only when spending is recorded for more than one
            // slot. The "(in use)" mark follows data.selectedSlot, not the preset argument.
            if (w.spentBySlot().size() > 1) {
                tip.add(Component.empty());
                for (var e : w.spentBySlot().entrySet())
                    tip.add(FCards.line("§8Preset " + e.getKey() + ": §7" + PvKit.full(e.getValue())
                            + " spent" + (e.getKey() == data.selectedSlot ? " §a(in use)" : "")));
            }
            // Value reads left over total, both compacted, for the requested preset.
            card.add(FCards.stat(FIcons.of(forest ? Items.FERN : Items.DEAD_BUSH), name,
                    PvKit.compact(w.left(preset)) + " §8/ " + PvKit.compact(w.total()),
                    forest ? FOREST : DESERT, tip));
        }
        return card;
    }

    private FCards.Card galatea() {
        FCards.Card card = new FCards.Card("Galatea", FIcons.HINA);
        // A race best of zero or less counts as no record and shows a dash; otherwise raceTime
        // formats it.
        card.add(FCards.stat(FIcons.of(Items.CLOCK), "Park race PB",
                data.raceBest > 0 ? raceTime(data.raceBest) : "–",
                data.raceBest > 0 ? 0xFFFFC857 : 0xFFA3ACB9,
                java.util.List.of(FCards.line("§aForaging race"),
                        FCards.line("§7Personal best: §e" + (data.raceBest > 0 ? raceTime(data.raceBest) : "none")))));
        // A negative tier means no chapter data: the value shows a dash and the tooltip clamps it
        // to 0.
        card.add(FCards.stat(FIcons.HINA, "Hina chapter",
                data.hinaTier >= 0 ? String.valueOf(data.hinaTier) : "–", 0xFFE6EAF0,
                java.util.List.of(FCards.line("§aHina's tasks"),
                        FCards.line("§7Chapter (tier) claimed: §e" + Math.max(0, data.hinaTier)),
                        FCards.line("§7Tasks completed: §e" + data.hinaTasksDone))));
        // The beacon row appears only for a level of zero or more, and turns the maxed colour at
        // 10 or above.
        if (data.beacon >= 0)
            card.add(FCards.stat(FIcons.of(Items.BEACON), "Galatea beacon", data.beacon + "/10",
                    data.beacon >= 10 ? PvKit.maxedColor() : 0xFFE6EAF0,
                    java.util.List.of(FCards.line("§aGalatea beacon"),
                            FCards.line("§7Level: §e" + data.beacon + "§7/10"))));
        java.util.List<Component> honeyTip = new java.util.ArrayList<>();
        honeyTip.add(FCards.line("§6Honey"));
        honeyTip.add(FCards.line("§7Trees smeared: §e" + data.honeyTrees));
        // Lists at most 12 tree names; with 20 names, 12 are shown followed by "…and 8 more".
        for (String t : data.honeyTreeNames.subList(0, Math.min(12, data.honeyTreeNames.size())))
            honeyTip.add(FCards.line("§8 • §7" + t));
        if (data.honeyTreeNames.size() > 12)
            honeyTip.add(FCards.line("§8 …and " + (data.honeyTreeNames.size() - 12) + " more"));
        card.add(FCards.stat(FIcons.of(Items.HONEY_BOTTLE), "Honey: smeared trees",
                String.valueOf(data.honeyTrees), 0xFFE6EAF0, honeyTip));
        card.add(FCards.stat(FIcons.of(Items.HONEYCOMB), "Honey: refills",
                String.valueOf(data.honeyRefills), 0xFFE6EAF0,
                java.util.List.of(FCards.line("§6Honey refills"),
                        FCards.line("§7Refills: §e" + data.honeyRefills))));
        java.util.List<Component> fishTip = new java.util.ArrayList<>();
        fishTip.add(FCards.line("§bCoral's fish family"));
        fishTip.add(FCards.line("§7Fish shown: §e" + data.fishFamily.size()));
        // Same capping as honey trees but at 14 entries.
        for (String f : data.fishFamily.subList(0, Math.min(14, data.fishFamily.size())))
            fishTip.add(FCards.line("§8 • §7" + ForagingRepo.pretty(f)));
        if (data.fishFamily.size() > 14) fishTip.add(FCards.line("§8 …and " + (data.fishFamily.size() - 14) + " more"));
        card.add(FCards.stat(FIcons.of(Items.TROPICAL_FISH), "Fish family",
                String.valueOf(data.fishFamily.size()), 0xFFE6EAF0, fishTip));
        return card;
    }

    private FCards.Card harp() {
        FCards.Card card = new FCards.Card("Melody's Harp", FIcons.HARP);
        // Without a harp record and without the talisman the card shows only a note.
        if (!data.harpPresent && !data.harpTalisman) {
            card.add(FCards.note("No harp data on this profile", 0xFFA3ACB9));
            return card;
        }
        card.add(FCards.stat(FIcons.MELODY, "Melody's Hair",
                data.harpTalisman ? "§aClaimed" : "§cNot claimed", 0xFFE6EAF0,
                java.util.List.of(FCards.line("§aMelody's Hair"),
                        FCards.line("§7The talisman Melody gives for the harp songs"),
                        FCards.line(data.harpTalisman ? "§aClaimed" : "§cNot claimed"))));
        if (!data.harpSelected.isEmpty())
            card.add(FCards.stat(FIcons.HARP, "Selected song", PvKit.fit(songName(data.harpSelected), 90),
                    0xFFE6EAF0,
                    java.util.List.of(FCards.line("§7Selected: §e" + songName(data.harpSelected)))));
        // The songs grid and its heading are skipped when no songs are recorded; the rows above
        // still show.
        if (data.songs.isEmpty()) return card;
        int perfect = 0;
        java.util.List<FCards.Cell> cells = new java.util.ArrayList<>();
        for (int i = 0; i < data.songs.size(); i++) {
            ForagingData.Song s = data.songs.get(i);
            // Stored bests may be a percentage or a fraction: values above 1 are divided by 100,
            // so 87 becomes 0.87, while 0.87 and exactly 1 are kept as fractions.
            double best = s.best() > 1 ? s.best() / 100.0 : s.best();
            if (s.perfects() > 0) perfect++;
            java.util.List<Component> tip = new java.util.ArrayList<>();
            tip.add(FCards.line("§d" + songName(s.id())));
            tip.add(FCards.line("§7Best: §e" + PvKit.percent(best)));
            tip.add(FCards.line("§7Completions: §e" + s.completions()));
            tip.add(FCards.line("§7Perfect completions: §e" + s.perfects()));
            if (s.id().equals(data.harpSelected)) tip.add(FCards.line("§aSelected"));
            // Disc icons cycle by index modulo 12. The label is the rounded percent, gold when
            // there is any perfect, green at 100% or more, else yellow. The selected song gets the
            // highlight colour, others 0, and the flag is set when completions are zero or less.
            cells.add(new FCards.Cell(FIcons.of(DISCS[i % DISCS.length]),
                    (s.perfects() > 0 ? "§6" : best >= 1 ? "§a" : "§e") + (int) Math.round(best * 100),
                    s.id().equals(data.harpSelected) ? 0xFFFFC857 : 0, s.completions() <= 0, tip));
        }
        // Added after the loop so the perfect count is known, and before the grid so the heading
        // sits above it.
        card.add(FCards.heading("Songs", perfect + " perfect", 0xFFFFC857));
        card.add(FCards.grid(cells));
        return card;
    }

    /** A shop card: title shows the essence balance; rows show perk level and the essence cost to max. */
    static FCards.Card shop(String title, java.util.function.Supplier<ItemStack> icon, long balance,
                            @Nullable List<ForagingRepo.ShopPerk> perks, Map<String, Integer> levels, String essenceName) {
        // A negative balance means unknown: the header shows a dash and the title tooltip says
        // "unknown".
        FCards.Card card = new FCards.Card(title, icon)
                .right(balance >= 0 ? PvKit.compact(balance) : "–", 0xFFFFC857)
                .titleTooltip(List.of(FCards.line("§a" + essenceName + " Essence"),
                        FCards.line("§7Balance: §e" + (balance >= 0 ? PvKit.full(balance) : "unknown"))));
        // Null perks means the repo is not ready; ForagingRepo.failed() picks between the
        // unavailable and loading notes.
        if (perks == null) {
            card.add(FCards.note(ForagingRepo.failed()
                    ? "The NEU repo's essence shops aren't available"
                    : "Loading the NEU repo…", 0xFFA3ACB9));
            return card;
        }
        // An empty list means the repo loaded but defines no shop for this essence.
        if (perks.isEmpty()) {
            card.add(FCards.note("The NEU repo has no " + essenceName.toLowerCase(java.util.Locale.ROOT) + " shop", 0xFFA3ACB9));
            return card;
        }
        for (ForagingRepo.ShopPerk perk : perks) {
            // The stored level is clamped to the number of cost steps, so a level above the table
            // cannot index past it. With costs {10, 20, 30} and level 1, the next level costs 20
            // and toMax sums 20 + 30 = 50.
            int lvl = Math.min(levels.getOrDefault(perk.id(), 0), perk.costs().length);
            int max = perk.costs().length;
            long toMax = 0;
            for (int i = lvl; i < max; i++) toMax += perk.costs()[i];
            java.util.List<Component> tip = new java.util.ArrayList<>();
            tip.add(FCards.line("§a" + perk.name()));
            tip.add(FCards.line("§7Level: §e" + lvl + "§7/" + max));
            if (lvl < max) {
                tip.add(FCards.line("§7Next level: §d" + PvKit.full(perk.costs()[lvl]) + " " + essenceName + " Essence"));
                tip.add(FCards.line("§7To max: §d" + PvKit.full(toMax) + " " + essenceName + " Essence"));
            } else tip.add(FCards.line("§6Maxed"));
            // Colour is the maxed colour at full level, normal text when partly levelled, and grey
            // at level 0.
            card.add(FCards.stat(null, perk.name(), lvl + "/" + max,
                    lvl >= max ? PvKit.maxedColor() : lvl > 0 ? 0xFFE6EAF0 : 0xFFA3ACB9, tip));
        }
        return card;
    }

    /**
     * Display names for known harp song ids; songName falls back to pretty() for any id missing
     * here.
     */
    private static final java.util.Map<String, String> SONGS = java.util.Map.ofEntries(
            java.util.Map.entry("hymn_joy", "Hymn to the Joy"),
            java.util.Map.entry("frere_jacques", "Frère Jacques"),
            java.util.Map.entry("amazing_grace", "Amazing Grace"),
            java.util.Map.entry("brahms", "Brahms' Lullaby"),
            java.util.Map.entry("happy_birthday", "Happy Birthday to You"),
            java.util.Map.entry("greensleeves", "Greensleeves"),
            java.util.Map.entry("jeopardy", "Geothermy?"),
            java.util.Map.entry("minuet", "Minuet"),
            java.util.Map.entry("joy_world", "Joy to the World"),
            java.util.Map.entry("pure_imagination", "Godly Imagination"),
            java.util.Map.entry("vie_en_rose", "La Vie en Rose"),
            java.util.Map.entry("fire_and_flames", "Through the Campfire"),
            java.util.Map.entry("pachelbel", "Pachelbel"));
    /**
     * Twelve disc icons handed out to song cells in order, repeating after the twelfth song.
     */
    private static final net.minecraft.world.item.Item[] DISCS = {
            net.minecraft.world.item.Items.MUSIC_DISC_CAT, net.minecraft.world.item.Items.MUSIC_DISC_BLOCKS,
            net.minecraft.world.item.Items.MUSIC_DISC_CHIRP, net.minecraft.world.item.Items.MUSIC_DISC_FAR,
            net.minecraft.world.item.Items.MUSIC_DISC_MALL, net.minecraft.world.item.Items.MUSIC_DISC_MELLOHI,
            net.minecraft.world.item.Items.MUSIC_DISC_STAL, net.minecraft.world.item.Items.MUSIC_DISC_STRAD,
            net.minecraft.world.item.Items.MUSIC_DISC_WARD, net.minecraft.world.item.Items.MUSIC_DISC_WAIT,
            net.minecraft.world.item.Items.MUSIC_DISC_13, net.minecraft.world.item.Items.MUSIC_DISC_11};

    static String songName(String id) {
        return SONGS.getOrDefault(id, ForagingRepo.pretty(id));
    }

    static String raceTime(long ms) {
        // Whole seconds are split into minutes and seconds while the milliseconds come from the
        // original value; 83450 ms gives s = 83 and "1:23.450". Locale.US keeps the digits ASCII.
        long s = ms / 1000;
        return String.format(java.util.Locale.US, "%d:%02d.%03d", s / 60, s % 60, ms % 1000);
    }
}
