package dev.altevo.skyme.features.items.fancytooltips;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.features.items.enchants.EnchantManager;
import dev.altevo.skyme.features.items.enchants.GemstoneSlots;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Converts an item's tooltip lines into a {@link FancyTooltipModel}: header chips are lifted out of
 * the body, recognised lines become stat, gem, part, bar and ability rows, and the upgrade group
 * (applied skin / runes / dye) is gathered into one block. Anything it does not recognise is kept
 * as a plain text row.
 */
final class FancyTooltipParser {

    /** Gem frame colours by quality, lowest first. */
    private static final List<Integer> QUALITY_COLORS = List.of(0xFFFFFF, 0x55FF55, 0x5555FF, 0xAA00AA, 0xFFAA00);

    private static final Pattern RARITY = Pattern.compile(
        "^(?<rarity>VERY SPECIAL|COMMON|UNCOMMON|RARE|EPIC|LEGENDARY|MYTHIC|DIVINE|SPECIAL|ULTIMATE|ADMIN)"
            + "(?: (?<category>[A-Z][A-Z0-9 \\-]*))?$");
    private static final Pattern PET_NAME = Pattern.compile("^\\[Lvl \\d+] ");
    private static final Pattern PET_TYPE = Pattern.compile("^(?<type>[A-Z][a-z]+) (?:Pet|Morph)(?:, .+)?$");
    private static final Pattern BREAKING_POWER = Pattern.compile("^Breaking Power (?<power>\\d+)$");
    private static final Pattern PET_CANDY = Pattern.compile("^\\((?<used>\\d+)/10\\) Pet Candy Used$");
    /** A stat line: capitalised name, a signed value, and whatever follows it. */
    private static final Pattern STAT = Pattern.compile(
        "^(?<name>[A-Z][A-Za-z' ]{1,30}?): (?<value>[+-][\\d,.]+(?:%|x|s)?)(?<rest>.*)$");
    /** What may follow a stat value: an optional leading piece of punctuation plus any number of parenthesised edits. */
    private static final Pattern STAT_REST = Pattern.compile("^[^A-Za-z0-9\\s]?(?:\\s+[(\\[][^)\\]]*[)\\]])*\\s*$");
    private static final Pattern DRILL_PART = Pattern.compile(
        "^(?<label>Fuel Tank|Drill Engine|Upgrade Module): (?<value>.+)$");
    private static final Pattern ROD_PART = Pattern.compile("^\\S{1,2} (?<label>Hook|Line|Sinker) (?<value>.+)$");
    private static final Pattern FUEL = Pattern.compile(
        "^Fuel: (?<current>[\\d,.]+[kKmMbB]?)/(?<max>[\\d,.]+[kKmMbB]?)$");
    private static final Pattern PROGRESS = Pattern.compile("^Progress to (?<target>.+?): (?<percent>[\\d.,]+)%$");
    /** The decorative continuation under a progress line: `▬▬▬▬▬▬▬▬▬▬ 1.4k/5k`. */
    private static final Pattern BAR_LINE = Pattern.compile("^[\\s\\-▬=]*?(?<current>[\\d,.]+[kKmMbB]?) ?/ ?(?<max>[\\d,.]+[kKmMbB]?)(?: XP)?$");
    /** The value under a maxed bar: `▸ 25,353,230 XP`. */
    private static final Pattern MAX_XP = Pattern.compile("^(?:▸ )?(?<xp>[\\d,.]+) XP$");
    /** An ability line: its name followed by the key that triggers it. */
    private static final Pattern ABILITY = Pattern.compile(
        "^(?<name>(?:Item )?Ability: .+?)\\s+(?<key>(?:(?:SNEAK|DOUBLE) )?(?:RIGHT|LEFT) CLICK|SNEAK)$");
    /** A gold-headed set bonus: `Set Bonus: X (3/20)` / `Full Set Bonus: X (8/8)` / `Piece Bonus: X`. */
    private static final Pattern BONUS = Pattern.compile(
        "^(?<name>(?:Full Set Bonus|Piece Bonus|Set Bonus|Tiered Bonus): .+?)(?: \\((?<count>\\d+/\\d+)\\))?$");
    /** A rune line: `♦ Mining Rune III`. */
    private static final Pattern RUNE_LINE = Pattern.compile("^\\S{1,2} .+ Rune(?: \\S+)?$");
    /** A dye line: `☠ Reaper Dyed`. */
    private static final Pattern DYE_LINE = Pattern.compile("^\\S{1,2} .+ Dyed$");
    /** An accessory line: `Accessory: ✪✪✪✪✪ MAXED`. */
    private static final Pattern ACCESSORY = Pattern.compile("^Accessory: \\S+ (?<state>[A-Za-z]+)(?: .*)?$");
    private static final String STAR_CHARS = "✪➊➋➌➍➎";

    /** Height of the spacer a blank line becomes. */
    static final int SPACER = 6;

    /** Muted grey of the plain tags and bar labels. */
    static final int TAG_GRAY = 0xA8A8B8;
    /** Tag green - the breaking-power chip. */
    private static final int TAG_GREEN = 0x55FF55;
    /** Soft pink - the pet-candy chip. */
    private static final int TAG_PINK = 0xFF55FF;
    /** Soft red - missing enrichment. */
    private static final int TAG_RED = 0xFF5555;
    /** Aqua of an applied enrichment. */
    private static final int TAG_AQUA = 0x55FFFF;
    /** The green of the drill fuel bar. */
    private static final int FUEL_GREEN = 0x00AA00;
    /** Fill of a skill progress bar, and the label colour of a white max-level line. */
    private static final int SKILL_AQUA = 0x55FFFF;
    /** Shown for an ability key that is plain white. */
    private static final int YELLOW = 0xFFFF55;
    /** The applied-skin colour. */
    private static final int SKIN_COLOR = 0xD7A6FF;
    /** Colour of the `Accessory:` label. */
    private static final int ACCESSORY_LABEL = 0xF57542;

    private FancyTooltipParser() {
    }

    /**
     * @param source the tooltip lines, name first.
     * @return the model, or {@code null} when the tooltip is empty, or the stack has no item id and
     *         nothing was recognised (leave vanilla as is).
     */
    static @Nullable FancyTooltipModel parse(ItemStack stack, List<Component> source, ItemsConfig.FancyTooltips config) {
        if (source.isEmpty()) {
            return null;
        }
        String itemId = ItemUtils.getItemId(stack);
        StyledLine header = StyledLine.of(source.getFirst());
        List<StyledLine> body = new ArrayList<>(source.size() - 1);
        for (int i = 1; i < source.size(); i++) {
            body.add(StyledLine.of(source.get(i)));
        }
        int consumed = 0;
        String title = header.plain();
        int titleStart = 0;
        int titleEnd = title.length();
        boolean favorite = false;
        if (config.favouriteStar && title.startsWith("⭐ ")) {
            favorite = true;
            titleStart = 2;
        }
        Component stars = null;
        int titleRight = titleEnd;
        // Trailing star characters are peeled off, but never past titleStart, so a title made only
        // of stars is not cut to nothing.
        while (titleRight > titleStart && STAR_CHARS.indexOf(title.charAt(titleRight - 1)) >= 0) {
            titleRight--;
        }
        // The stars are split off only when the tag is on, some exist, and some title text remains
        // before them.
        if (config.starsTag && titleRight < titleEnd && titleRight > titleStart) {
            stars = header.slice(titleRight, titleEnd);
            titleEnd = titleRight;
        }
        // When nothing was trimmed, the original component is kept whole instead of a slice.
        Component titleComponent = titleStart == 0 && titleEnd == title.length()
            ? header.component()
            : header.sliceTrimmed(titleStart, titleEnd);
        // The pet check runs on the title after the favourite star, so `⭐ [Lvl 100] ...` is still
        // a pet.
        boolean isPet = PET_NAME.matcher(title.substring(titleStart)).find();

        List<FancyTooltipModel.Chip> modifiers = new ArrayList<>();
        // The second chip group: stars, enrichment, breaking power, pet candy and accessory state.
        List<FancyTooltipModel.Chip> postTags = new ArrayList<>();
        int titleTint = -1;
        String category = null;
        FancyTooltipModel.Chip rarityTag = null;
        FancyTooltipModel.Chip recombTag = null;
        FancyTooltipModel.Chip enrichmentTag = null;

        // Find the rarity line, searching from the bottom of the body.
        for (int i = body.size() - 1; i >= 0; i--) {
            StyledLine line = body.get(i);
            if (line.isBlank() || !line.anyBold()) {
                continue;
            }
            StyledLine unobfuscated = line.withoutObfuscated();
            Matcher matcher = RARITY.matcher(unobfuscated.trimmed());
            if (matcher.matches()) {
                // The tint is the colour at the rarity word itself. For example, in `LEGENDARY
                // ACCESSORY` it is the colour at `L`.
                titleTint = unobfuscated.colorAt(unobfuscated.plain().indexOf(matcher.group("rarity")));
                if (config.rarityTag) {
                    // With the category tag off but a category present, the chip carries the whole
                    // line, e.g. `LEGENDARY ACCESSORY`. Otherwise it carries only the rarity.
                    String label = !config.categoryTag && matcher.group("category") != null
                        ? unobfuscated.trimmed() : matcher.group("rarity");
                    rarityTag = new FancyTooltipModel.Chip(Component.literal(label), titleTint, line.anyObfuscated());
                    category = config.categoryTag ? matcher.group("category") : null;
                    if (config.recombTag && line.anyObfuscated()) {
                        recombTag = new FancyTooltipModel.Chip(Component.literal("RECOMB"), titleTint, false);
                    }
                    // The rarity line leaves the body only when it became a chip. With the rarity
                    // tag off it is kept and rendered as text.
                    body.remove(i);
                }
                // The enrichment chip does not depend on the rarity tag, only on a rarity line
                // having matched.
                if (config.enrichmentTag) {
                    enrichmentTag = enrichmentChip(stack, matcher.group("rarity"), matcher.group("category"));
                }
                break;
            }
        }
        if (rarityTag != null) modifiers.add(rarityTag);
        if (recombTag != null) modifiers.add(recombTag);
        if (enrichmentTag != null) postTags.add(enrichmentTag);

        // A pet's first body line names its type.
        String petModel = null;
        if (isPet && !body.isEmpty()) {
            StyledLine firstBody = body.getFirst();
            Matcher matcher = PET_TYPE.matcher(firstBody.trimmed());
            if (matcher.matches()) {
                petModel = matcher.group("type");
            }
            // petModel is set whenever the type line matches. The line itself is removed only when
            // it becomes the category chip.
            if (config.categoryTag && matcher.matches()) {
                modifiers.add(new FancyTooltipModel.Chip(Component.literal(matcher.group("type").toUpperCase(Locale.ROOT)),
                    TAG_GRAY, false));
                body.removeFirst();
            }
        }

        // Enchanted books carry the enchant as a plain title line above their lore. Promote it to
        // the header and use the book's own name as the category instead.
        if (config.enchantedBooks && "ENCHANTED_BOOK".equals(itemId) && body.size() >= 2) {
            StyledLine first = body.getFirst();
            StyledLine second = body.get(1);
            String firstPlain = first.trimmed();
            // The promoted line must be non-gray, contain no colon or comma, be at most 40
            // characters, and sit above a blank or gray line.
            boolean enchantTitle = !first.isBlank()
                && first.firstColor() != 0xAAAAAA
                && !firstPlain.contains(":")
                && !firstPlain.contains(",")
                && firstPlain.length() <= 40
                // The line under the title is blank or gray lore.
                && (second.isBlank() || second.firstColor() == 0xAAAAAA);
            if (enchantTitle) {
                if (config.categoryTag && category == null) {
                    // The book's own name becomes the category only when the rarity line supplied
                    // none.
                    category = title.strip().toUpperCase(Locale.ROOT);
                }
                titleComponent = first.component();
                body.removeFirst();
                consumed++;
            }
        }

        // The category chip follows the rarity, recomb and pet-type chips.
        if (category != null) modifiers.add(new FancyTooltipModel.Chip(Component.literal(category), TAG_GRAY, false));

        // Standalone rows the parser lifts out of the body and surfaces as header chips.
        for (int i = 0; i < body.size(); i++) {
            StyledLine line = body.get(i);
            String text = line.trimmed();
            Matcher matcher = BREAKING_POWER.matcher(text);
            if (config.breakingPowerTag && matcher.matches()) {
                postTags.add(new FancyTooltipModel.Chip(
                    Component.translatable("skyme.items.config.fancyTooltips.label.breakingPower", matcher.group("power")),
                    TAG_GREEN, false));
                // Stepping i back makes the next pass look at the line that moved into this index.
                body.remove(i--);
                continue;
            }
            matcher = PET_CANDY.matcher(text);
            if (config.petCandyTag && matcher.matches()) {
                postTags.add(new FancyTooltipModel.Chip(
                    Component.translatable("skyme.items.config.fancyTooltips.label.petCandy", matcher.group("used")),
                    TAG_PINK, false));
                body.remove(i--);
            } else if (config.furnitureTag && text.equals("Furniture") && line.firstColor() == 0x555555) {
                // Only the dark gray `Furniture` line becomes a chip.
                modifiers.add(new FancyTooltipModel.Chip(Component.literal("FURNITURE"), TAG_GRAY, false));
                body.remove(i--);
            } else {
                matcher = ACCESSORY.matcher(text);
                if (matcher.matches() && line.firstColor() == ACCESSORY_LABEL) {
                    String tier = AccessoriesHelper.familyTier(itemId);
                    String state = matcher.group("state").toUpperCase(Locale.ROOT);
                    // The tint is taken two characters past the colon, at the first star after
                    // `Accessory: `. The pattern guarantees that text is there.
                    int tint = line.colorAt(line.plain().indexOf(':') + 2);
                    postTags.add(new FancyTooltipModel.Chip(
                        Component.literal(tier.isEmpty() ? state : state + " " + tier),
                        tint, false));
                    body.remove(i--);
                }
            }
        }

        if (stars != null) {
            // The stars are added after the loop but put first, so they always lead the second
            // chip group.
            postTags.addFirst(new FancyTooltipModel.Chip(stars, 0xFFAA00, false));
        }
        // This must run after the header chips are lifted out, so the anchor is found in the final
        // body. It must run before the row loop, so the inserted upgrade lines become rows. Every
        // chip, the favourite star, the promoted book title and each upgrade line counts as
        // recognised.
        int provider = consumed + (modifiers.size() + postTags.size() + (favorite ? 1 : 0))
            + upgradeGroup(stack, body, petModel);

        List<FancyRow> rows = new ArrayList<>();
        // Without a rarity line, stats and pet bars fall back to gold.
        int statTint = titleTint == -1 ? 0xFFAA00 : titleTint;
        for (int i = 0; i < body.size(); i++) {
            StyledLine line = body.get(i);
            String text = line.trimmed();
            if (line.isBlank()) {
                rows.add(new FancyRow.Spacer(SPACER));
                continue;
            }
            if (config.statLines) {
                int used = stats(body, i, rows, config.statBonuses);
                if (used > 0) {
                    // stats returned a line count. One less is added because the loop's own
                    // increment takes the last step.
                    i += used - 1;
                    provider++;
                    continue;
                }
            }
            if (config.gemstones && text.startsWith("Gemstones:")) {
                List<FancyRow.Gem> gems = withItemData(gems(line), stack);
                // A `Gemstones:` line with no non-empty slots falls through and is rendered as
                // plain text.
                if (!gems.isEmpty()) {
                    int colon = line.plain().indexOf(':');
                    rows.add(new FancyRow.Titled(line.sliceTrimmed(0, colon), 0xAAAAAA));
                    rows.add(new FancyRow.Gems(gems));
                    rows.add(new FancyRow.Separator());
                    provider++;
                    continue;
                }
            }
            Matcher matcher = DRILL_PART.matcher(line.plain());
            if (config.drillParts && matcher.matches()) {
                List<Component> description = new ArrayList<>();
                // description returns the index of the line that stopped it. Stepping one back
                // lets the loop handle that blank line or next part itself.
                i = description(body, i + 1, description) - 1;
                String value = matcher.group("value").strip();
                // The value's start index is what part uses both to cut the drill value and to
                // read its colour.
                rows.add(part(line, matcher.start("value"), value, value.equals("Not Installed"), true, description));
                provider++;
                continue;
            }
            matcher = ROD_PART.matcher(line.plain());
            if (config.rodParts && matcher.matches()) {
                List<Component> description = new ArrayList<>();
                i = description(body, i + 1, description) - 1;
                String value = matcher.group("value").strip();
                rows.add(part(line, matcher.start("value"), value, value.equals("NONE"), false, description));
                provider++;
                continue;
            }
            matcher = FUEL.matcher(text);
            if (config.drillFuel && matcher.matches()) {
                double max = number(matcher.group("max"));
                // A zero or unreadable maximum gives an empty bar instead of a division by zero.
                // For example, `Fuel: 1,400/3k` gives 1400 / 3000 ≈ 0.47.
                double ratio = max <= 0 ? 0 : number(matcher.group("current")) / max;
                rows.add(new FancyRow.Separator());
                rows.add(new FancyRow.Bar(
                    Component.translatable("skyme.items.config.fancyTooltips.label.drillFuel"),
                    FUEL_GREEN, ratio, FUEL_GREEN,
                    Component.literal(matcher.group("current") + "/" + matcher.group("max").toUpperCase(Locale.ROOT))));
                rows.add(new FancyRow.Separator());
                provider++;
                continue;
            }
            matcher = PROGRESS.matcher(text);
            if (config.progressBars && matcher.matches()) {
                // The percent is passed to the bar as a 0-to-1 ratio, so `45.5%` becomes 0.455.
                double percent = number(matcher.group("percent"));
                String target = matcher.group("target").toUpperCase(Locale.ROOT);
                Component value = Component.literal(matcher.group("percent") + "%");
                // Pet bars fill in the rarity tint and skill bars in aqua, unless the line below
                // supplies its own colour.
                int fill = isPet ? statTint : SKILL_AQUA;
                int span = 1;
                // The decorative line under it (`▬▬▬`) usually repeats the figures as a real amount.
                if (i + 1 < body.size()) {
                    StyledLine next = body.get(i + 1);
                    Matcher nextMatcher = BAR_LINE.matcher(next.trimmed());
                    if (nextMatcher.matches()) {
                        value = Component.literal(nextMatcher.group("current") + "/" + nextMatcher.group("max"));
                        int tint = next.colorAt(0);
                        // White, gray and dark gray on the bar line are treated as neutral and do
                        // not replace the fill.
                        if (tint != 0xFFFFFF && tint != 0xAAAAAA && tint != 0x555555) fill = tint;
                        span = 2;
                    }
                }
                rows.add(new FancyRow.Separator());
                rows.add(new FancyRow.Bar(Component.literal(target), TAG_GRAY, percent / 100, fill, value));
                rows.add(new FancyRow.Separator());
                i += span - 1;
                provider++;
                continue;
            }
            // A maxed pet shows a full bar, labelled with the XP from the next line when it
            // matches.
            if (config.progressBars && isPet && text.equals("MAX LEVEL")) {
                Component value = Component.literal(text);
                int span = 1;
                if (i + 1 < body.size()) {
                    Matcher two = MAX_XP.matcher(body.get(i + 1).trimmed());
                    if (two.matches()) {
                        value = Component.literal(two.group("xp"));
                        span = 2;
                    }
                }
                int labelColor = line.firstColor();
                rows.add(new FancyRow.Separator());
                rows.add(new FancyRow.Bar(Component.literal(text), labelColor == 0xFFFFFF ? SKILL_AQUA : labelColor, 1, statTint, value));
                rows.add(new FancyRow.Separator());
                i += span - 1;
                provider++;
                continue;
            }
            // A pet's held item becomes a part row with its description beneath.
            if (config.heldItem && isPet && text.startsWith("Held Item: ")) {
                List<Component> description = new ArrayList<>();
                int i2 = description(body, i + 1, description);
                int start = line.plain().indexOf("Held Item: ") + "Held Item: ".length();
                String name = line.plain().substring(start).strip();
                // The row colour is the colour at the start of the held item's name.
                rows.add(new FancyRow.Part(RepoIcons.byName(name), line.colorAt(start), line.component(), description));
                i = i2 - 1;
                provider++;
                continue;
            }
            // A pet ability: a gold title after a blank line, with its description lines centred
            // beneath it up to the next blank line.
            if (config.petAbilities && isPet && isPetAbilityTitle(body, i)) {
                rows.add(new FancyRow.Titled(line.sliceTrimmed(0, line.plain().length()), 0xFFAA00));
                // Every line up to the next blank one belongs to the ability. That blank line is
                // then handled by the loop as a spacer.
                while (i + 1 < body.size() && !body.get(i + 1).isBlank()) {
                    i++;
                    rows.add(new FancyRow.Centered(body.get(i).sliceTrimmed(0, body.get(i).plain().length())));
                }
                provider++;
                continue;
            }
            if (config.itemAbilities) {
                // The match runs on the untrimmed line so that name and key offsets line up with
                // the styled text.
                matcher = ABILITY.matcher(line.plain());
                if (matcher.matches()) {
                    rows.add(new FancyRow.Ability(
                        line.sliceTrimmed(0, matcher.end("name")),
                        Component.literal(matcher.group("key")),
                        keyColor(line, matcher.start("key"))));
                    provider++;
                    continue;
                }
                matcher = BONUS.matcher(line.plain());
                // Only a line that starts in gold counts as a bonus, so gray lore that happens to
                // match the shape stays plain text.
                if (matcher.matches() && line.firstColor() == 0xFFAA00) {
                    rows.add(new FancyRow.Ability(
                        line.sliceTrimmed(0, matcher.end("name")),
                        matcher.group("count") == null ? null : Component.literal(matcher.group("count")),
                        TAG_GRAY));
                    provider++;
                    continue;
                }
            }
            if (config.boosters && text.startsWith("Boosters:")) {
                int colon = line.plain().indexOf(':');
                List<Component> chips = new ArrayList<>();
                List<Integer> tints = new ArrayList<>();
                boosters(line, colon + 1, chips, tints);
                if (!chips.isEmpty()) {
                    rows.add(new FancyRow.Titled(line.sliceTrimmed(0, colon), 0xAAAAAA));
                    rows.add(new FancyRow.Chips(chips, tints));
                    rows.add(new FancyRow.Separator());
                    provider++;
                    continue;
                }
            }
            // Any line no rule claimed keeps its original component.
            rows.add(new FancyRow.Text(line.component()));
        }

        // No item id and nothing recognised: leave the vanilla tooltip alone.
        if (itemId.isEmpty() && provider == 0) {
            return null;
        }
        return new FancyTooltipModel(
            new FancyTooltipModel.Header(titleComponent, modifiers, postTags, favorite, titleTint),
            tidy(rows), config.headerIcon, config.spinningItem, config.rarityFrame);
    }

    // Upgrade group

    /**
     * Hoist the upgrades (applied skin / runes / dye) from the body into one block framed by blank
     * lines, placed after the block holding the first enchantment line, otherwise after the first
     * stat or gemstone block, otherwise at the top.
     *
     * @param petModel the pet's type (`Sheep`, ...) when the item is a pet
     * @return the number of upgrade lines in the block
     */
    private static int upgradeGroup(ItemStack stack, List<StyledLine> lines, @Nullable String petModel) {
        CompoundTag data = ItemUtils.getCustomData(stack);
        List<StyledLine> pull = new ArrayList<>();

        String skinId = data.getStringOr("skin", "");
        String petSkin = petSkin(data);
        if (!skinId.isEmpty() || !petSkin.isEmpty()) {
            // A pet skin is looked up in the repo under a `PET_SKIN_` prefix. An item skin is
            // looked up by its bare id.
            String name = skinId.isEmpty() ? repoName("PET_SKIN_" + petSkin) : repoName(skinId);
            // The body's own skin line is removed here so it does not appear twice.
            String present = takeSkinLine(lines, name);
            // Prefer the body's own skin line, then the repo's name, then one built from the id.
            String title = present != null ? present
                : name != null ? name : prettySkinName(skinId.isEmpty() ? petSkin : skinId);
            if (petSkin.isEmpty()) {
                // An item skin gets a single `✦` line.
                pull.add(StyledLine.of(Component.literal("✦ " + title).withColor(SKIN_COLOR)));
            } else {
                if (petModel != null) {
                    pull.add(StyledLine.of(Component.literal("Pet Type: ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(petModel).withStyle(ChatFormatting.WHITE))));
                }
                pull.add(StyledLine.of(Component.literal("Applied Skin: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(title).withColor(SKIN_COLOR))));
            }
        }
        // Runes are pulled before dyes, which fixes their order inside the block.
        takeLines(lines, RUNE_LINE, pull);
        takeLines(lines, DYE_LINE, pull);
        if (pull.isEmpty()) {
            return 0;
        }
        // This is computed after the pulled lines were removed, so the index points into the list
        // as it now stands.
        int anchor = upgradeGroupIndex(stack, lines);
        List<StyledLine> block = new ArrayList<>(pull.size() + 2);
        block.add(StyledLine.of(Component.empty()));
        block.addAll(pull);
        block.add(StyledLine.of(Component.empty()));
        // The anchor is the index of a block's closing blank line, or the end of the list. The
        // block goes in before it, and tidy later collapses the resulting double blank into one
        // spacer.
        lines.addAll(anchor, block);
        // The count includes the `Pet Type` line when one was added.
        return pull.size();
    }

    /** A key for the applied skin: item skin, pet info and the repo generation. */
    static String skinKey(ItemStack stack) {
        CompoundTag data = ItemUtils.getCustomData(stack);
        return data.getStringOr("skin", "") + "|" + data.getStringOr("petInfo", "") + "|"
            + NeuItemStacks.generation();
    }

    /** A pet's applied skin id from `petInfo.skin`, or empty when there is none. */
    private static String petSkin(CompoundTag data) {
        String petInfo = data.getStringOr("petInfo", "");
        if (petInfo.isEmpty()) {
            return "";
        }
        try {
            // A non-object petInfo or malformed JSON throws, which is caught below. A skin that is
            // missing or not a primitive gives an empty id.
            JsonElement skin = JsonParser.parseString(petInfo).getAsJsonObject().get("skin");
            return skin == null || !skin.isJsonPrimitive() ? "" : skin.getAsString();
        } catch (RuntimeException unreadable) {
            // A petInfo we cannot read only costs the pet-skin line.
            return "";
        }
    }

    /** The repo's own name for `id`, formatting codes stripped. */
    private static @Nullable String repoName(String id) {
        ItemStack stack = NeuItemStacks.getItemStack(id);
        // This is null when the repo has no item for the id.
        return stack == null ? null : ChatFormatting.stripFormatting(stack.getHoverName().getString()).strip();
    }

    /** `HOLOGRAPHIC` -> `Holographic Skin`. */
    private static String prettySkinName(String id) {
        StringBuilder out = new StringBuilder();
        // Empty pieces from doubled or edge underscores are skipped. The first letter of each word
        // is kept as given.
        for (String word : id.split("_")) {
            if (!word.isEmpty()) {
                out.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT)).append(' ');
            }
        }
        return out.append("Skin").toString();
    }

    /**
     * Remove and return the body's skin-name line: a line equal to the repo name if there is one,
     * otherwise a gray or dark gray line ending in ` Skin` within the first block of the body.
     */
    private static @Nullable String takeSkinLine(List<StyledLine> lines, @Nullable String repoName) {
        for (int i = 0; i < lines.size(); i++) {
            // A null repo name never equals a line, so this pass only finds something when the
            // repo knows the skin.
            if (lines.get(i).trimmed().equals(repoName)) {
                return lines.remove(i).trimmed();
            }
        }
        boolean leading = true;
        for (int i = 0; i < lines.size(); i++) {
            StyledLine line = lines.get(i);
            if (line.isBlank()) {
                // Blank lines before the first block are skipped. The first blank after content
                // ends the search.
                if (leading) {
                    continue;
                }
                break;
            }
            leading = false;
            int tint = line.firstColor();
            if (line.trimmed().endsWith(" Skin") && (tint == 0xAAAAAA || tint == 0x555555)) {
                return lines.remove(i).trimmed();
            }
        }
        return null;
    }

    /** Move every line matching {@code pattern} out of {@code lines} into {@code into}. */
    private static void takeLines(List<StyledLine> lines, Pattern pattern, List<StyledLine> into) {
        for (int i = 0; i < lines.size(); i++) {
            if (pattern.matcher(lines.get(i).trimmed()).matches()) {
                // Stepping i back keeps the shifted line from being skipped.
                into.add(lines.remove(i--));
            }
        }
    }

    /**
     * Where the upgrade group goes: after the block holding the first enchantment line, otherwise
     * after the first gray stat or `Gemstones:` block, otherwise at the top.
     */
    private static int upgradeGroupIndex(ItemStack stack, List<StyledLine> lines) {
        for (int i = 0; i < lines.size(); i++) {
            if (EnchantManager.isEnchantLine(stack, lines.get(i).plain())) {
                return blockEnd(lines, i);
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            StyledLine line = lines.get(i);
            // Only a gray stat line anchors the group, the same colour rule stats applies.
            if ((STAT.matcher(line.plain()).matches() && line.colorAt(0) == 0xAAAAAA)
                || line.trimmed().startsWith("Gemstones:")) {
                return blockEnd(lines, i);
            }
        }
        return 0; // nowhere sensible: leave the modifiers on top
    }

    /** The first blank line at or after {@code from} (a block ends at its blank line). */
    private static int blockEnd(List<StyledLine> lines, int from) {
        int end = from;
        while (end < lines.size() && !lines.get(end).isBlank()) {
            end++;
        }
        return end;
    }

    // Stats and gems

    /**
     * Turn the run of gray `Name: value` stat lines starting at {@code from} into stat rows.
     *
     * @param cards whether a value keeps the bonuses that follow it
     * @return the number of lines consumed, or 0 when there is no stat line at {@code from}.
     */
    private static int stats(List<StyledLine> lines, int from, List<FancyRow> out, boolean cards) {
        List<StatGlyphs.Glyph> glyphs = new ArrayList<>();
        List<Component> names = new ArrayList<>();
        List<Component> values = new ArrayList<>();
        int i = from;
        while (i < lines.size()) {
            StyledLine candidate = lines.get(i);
            Matcher matcher = STAT.matcher(candidate.plain());
            // A run ends at the first line that is not a gray stat, or whose text after the value
            // is more than punctuation plus bracketed edits.
            if (!matcher.matches() || candidate.colorAt(0) != 0xAAAAAA
                || !STAT_REST.matcher(matcher.group("rest")).matches()) {
                break;
            }
            glyphs.add(StatGlyphs.forStat(matcher.group("name")));
            names.add(candidate.slice(0, matcher.end("name")));
            // With bonuses on, the value keeps the rest of the line, e.g. `+120 (+20)`. Otherwise
            // it is the signed value alone.
            values.add(cards
                ? candidate.sliceTrimmed(matcher.start("value"), candidate.plain().length())
                : candidate.slice(matcher.start("value"), matcher.end("value")));
            i++;
        }
        int count = i - from;
        // Every row of the block shares the block's glyph list.
        List<StatGlyphs.Glyph> group = Collections.unmodifiableList(glyphs);
        for (int j = 0; j < count; j++) {
            out.add(new FancyRow.Stat(glyphs.get(j), names.get(j), values.get(j), group));
        }
        return count;
    }

    /** One cell per non-empty bracketed slot of a `Gemstones:` line, its state guessed from the colours. */
    private static List<FancyRow.Gem> gems(StyledLine line) {
        List<FancyRow.Gem> cells = new ArrayList<>();
        String plain = line.plain();
        int cursor = plain.indexOf(':') + 1;
        // Without a colon the cursor is 0 and no slots are read.
        while (cursor > 0 && cursor < plain.length()) {
            int open = plain.indexOf('[', cursor);
            if (open < 0) {
                break;
            }
            int close = plain.indexOf(']', open);
            if (close < 0) {
                break;
            }
            String symbol = plain.substring(open + 1, close).strip();
            cursor = close + 1;
            if (symbol.isEmpty()) {
                continue;
            }
            // The symbol's colour is read at its first character after the opening bracket,
            // skipping any padding.
            int gem = plain.indexOf(symbol.charAt(0), open + 1);
            int frame = line.colorAt(open);
            int inside = line.colorAt(gem);
            // A slot is locked only when both the bracket and the symbol are dark gray. Otherwise
            // it is empty when the symbol is gray, and filled for any other colour.
            boolean locked = inside == 0x555555 && frame == 0x555555;
            boolean filled = !locked && inside != 0xAAAAAA;
            // An empty slot with a dark gray frame is lifted to a lighter grey. Any other empty or
            // filled slot keeps the frame colour from the line.
            int frameRgb = locked ? 0x4A4A55 : filled ? frame : frame == 0x555555 ? 0x77778A : frame;
            GemstoneSlots.State state = locked ? GemstoneSlots.State.LOCKED
                : filled ? GemstoneSlots.State.RIGHT : GemstoneSlots.State.EMPTY;
            // A filled slot's frame colour gives its quality level.
            int quality = filled ? QUALITY_COLORS.indexOf(frame) + 1 : 0;
            cells.add(new FancyRow.Gem(frameRgb, inside, StatGlyphs.classic(symbol), state, quality));
        }
        return cells;
    }

    /**
     * Refine the filled gem cells from the item's gemstone data: its slot state and, when known, its
     * quality level. Leaves the cells as they are when the data is unavailable or does not line up
     * with the lore.
     */
    private static List<FancyRow.Gem> withItemData(List<FancyRow.Gem> cells, ItemStack stack) {
        List<GemstoneSlots.Slot> slots = GemstoneSlots.of(stack);
        // Data and lore are paired by position, so a count mismatch leaves the lore-derived cells
        // untouched rather than risk mismatching slots.
        if (slots == null || slots.size() != cells.size()) {
            return cells;
        }
        List<FancyRow.Gem> refined = new ArrayList<>(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            FancyRow.Gem cell = cells.get(i);
            GemstoneSlots.Slot slot = slots.get(i);
            boolean filledAtAll = slot.state() == GemstoneSlots.State.RIGHT || slot.state() == GemstoneSlots.State.WRONG;
            // Only slots that are filled in both the lore and the data are refined. A quality
            // level of 0 or below in the data keeps the quality read from the frame colour.
            if (!cell.filled() || !filledAtAll) {
                refined.add(cell);
                continue;
            }
            int quality = slot.qualityLevel() > 0 ? slot.qualityLevel() : cell.quality();
            refined.add(new FancyRow.Gem(cell.frameRgb(), cell.gemRgb(), cell.symbol(), slot.state(), quality));
        }
        return refined;
    }

    /** The rarities whose accessories get an enrichment chip. */
    private static final Set<String> ENRICHABLE = Set.of("LEGENDARY", "MYTHIC", "DIVINE");

    /**
     * The enrichment chip for an enrichable accessory: its applied enrichment, or a red
     * `NO ENRICHMENT`; {@code null} for anything else.
     */
    static FancyTooltipModel.@Nullable Chip enrichmentChip(ItemStack stack, @Nullable String rarity, @Nullable String category) {
        // Only legendary, mythic or divine accessories qualify. Anything else, including a missing
        // category, gets no chip.
        if (rarity == null || !ENRICHABLE.contains(rarity) || !"ACCESSORY".equals(category)) {
            return null;
        }
        String enrichment = ItemUtils.getCustomData(stack).getStringOr("talisman_enrichment", "");
        if (enrichment.isEmpty()) {
            return new FancyTooltipModel.Chip(Component.literal("NO ENRICHMENT"), TAG_RED, false);
        }
        // An enrichment id such as `magic_find` becomes `✦ MAGIC FIND`.
        return new FancyTooltipModel.Chip(Component.literal("✦ " + enrichment.replace('_', ' ').toUpperCase(Locale.ROOT)),
            TAG_AQUA, false);
    }

    /** The ability key's colour on the line, with plain white shown as yellow. */
    private static int keyColor(StyledLine line, int keyStart) {
        int baked = line.colorAt(keyStart);
        return baked == 0xFFFFFF ? YELLOW : baked;
    }

    /**
     * Split the line after {@code from} on spaces, slashes and commas into booster chips, each with
     * the colour it starts in.
     */
    private static void boosters(StyledLine line, int from, List<Component> names, List<Integer> tints) {
        String plain = line.plain();
        int cursor = from;
        // Runs of spaces, slashes and commas separate chips. Each chip takes the colour of its
        // first character.
        while (cursor < plain.length()) {
            while (cursor < plain.length() && (plain.charAt(cursor) == ' ' || plain.charAt(cursor) == '/'
                || plain.charAt(cursor) == ',')) {
                cursor++;
            }
            int end = cursor;
            while (end < plain.length() && plain.charAt(end) != ' ' && plain.charAt(end) != '/'
                && plain.charAt(end) != ',') {
                end++;
            }
            if (end > cursor) {
                names.add(line.slice(cursor, end));
                tints.add(line.colorAt(cursor));
            }
            cursor = end;
        }
    }

    /**
     * A drill or rod part row: the part's icon and colour, its line (only the value for a drill
     * part), and the description beneath. A missing part gets no icon and a muted colour.
     */
    private static FancyRow part(StyledLine line, int colon, String name, boolean defaultPart, boolean merge,
                                 List<Component> lines) {
        // A missing part shows its whole line in a muted colour with no icon.
        if (defaultPart) {
            return new FancyRow.Part(null, 0x5A5A6A, line.component(), lines);
        }
        ItemStack icon = RepoIcons.byName(name);
        // A drill part shows only the text from its value onwards. A rod part keeps its whole
        // line.
        Component value = merge
            ? line.sliceTrimmed(colon, line.plain().length())
            : line.sliceTrimmed(0, line.plain().length());
        return new FancyRow.Part(icon, line.colorAt(colon), value, lines);
    }

    /** Gather the lines under a part until a blank line or the next part; returns the index it stopped at. */
    private static int description(List<StyledLine> lines, int from, List<Component> out) {
        int i = from;
        while (i < lines.size()) {
            StyledLine line = lines.get(i);
            // Stopping at the next part line gives each of several adjacent parts its own
            // description.
            if (line.isBlank() || DRILL_PART.matcher(line.plain()).matches()
                || ROD_PART.matcher(line.plain()).matches()) {
                break;
            }
            out.add(line.component());
            i++;
        }
        return i;
    }

    /**
     * The pet-ability title shape: an all-gold line with no colon, first or after a blank line, and
     * followed by a non-blank line.
     */
    private static boolean isPetAbilityTitle(List<StyledLine> lines, int i) {
        StyledLine line = lines.get(i);
        if (!line.allColored(0xFFAA00) || line.trimmed().contains(":")) {
            return false;
        }
        // Index 0 counts as following a blank line, so the body's first line can be a title.
        if (i > 0 && !lines.get(i - 1).isBlank()) {
            return false;
        }
        return i + 1 < lines.size() && !lines.get(i + 1).isBlank();
    }

    // Spacing

    /**
     * Collapse the spacing we draw ourselves: no leading or trailing gap, no doubled ones, and a
     * {@link FancyRow.Separator} swallows the spacer before it and any spacer after it.
     */
    static List<FancyRow> tidy(List<FancyRow> rows) {
        List<FancyRow> out = new ArrayList<>(rows.size());
        for (FancyRow row : rows) {
            if (row instanceof FancyRow.Spacer) {
                // A spacer is dropped at the start, after another spacer or after a separator.
                if (out.isEmpty() || out.getLast() instanceof FancyRow.Spacer
                    || out.getLast() instanceof FancyRow.Separator) {
                    continue;
                }
            }
            if (row instanceof FancyRow.Separator) {
                // A separator takes the place of the spacer before it and is dropped at the start
                // or after another separator. For example, Spacer, Separator, Bar, Separator,
                // Spacer, Text becomes Bar, Separator, Text.
                if (!out.isEmpty() && out.getLast() instanceof FancyRow.Spacer) {
                    out.removeLast();
                }
                if (out.isEmpty() || out.getLast() instanceof FancyRow.Separator) {
                    continue;
                }
            }
            out.add(row);
        }
        // No spacer or separator is left trailing at the end.
        while (!out.isEmpty() && (out.getLast() instanceof FancyRow.Spacer || out.getLast() instanceof FancyRow.Separator)) {
            out.removeLast();
        }
        return out;
    }

    /**
     * A shorthand number: {@code 1.4k} -> 1400, {@code 5M} -> 5000000,
     * {@code 12.7b} -> 12700000000.
     */
    static double number(String text) {
        String clean = text.replace(",", "").strip();
        if (clean.isEmpty()) {
            return 0;
        }
        // The suffix check ignores case, so `5M` and `5m` both mean 5,000,000. Commas were already
        // stripped, so `1,400` reads as 1400.
        double multiplier = switch (Character.toLowerCase(clean.charAt(clean.length() - 1))) {
            case 'k' -> 1_000d;
            case 'm' -> 1_000_000d;
            case 'b' -> 1_000_000_000d;
            default -> 1d;
        };
        // The last character is cut only when it was a known suffix.
        if (multiplier != 1d) {
            clean = clean.substring(0, clean.length() - 1);
        }
        try {
            return Double.parseDouble(clean) * multiplier;
        } catch (NumberFormatException unreadable) {
            // Text that still is not a number reads as 0, the same as empty text.
            return 0;
        }
    }
}
