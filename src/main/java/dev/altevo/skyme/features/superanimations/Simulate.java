package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Plays a single reward animation on demand, optionally echoing sample chat lines for it
 * ({@code simulateChat}).
 */
public final class Simulate {

    /** All the simulatable animations, in menu order. */
    public static final List<String> IDS = List.of(
            "nucleus", "nucleus_small", "raredrop",
            "corpse", "corpse_bust", "scatha", "scatha_bust", "ghost", "ghost_bust",
            "lava", "lava_bust", "diana", "diana_wool", "diana_dye", "diana_bust",
            "fishfest","fishfest_mega", "fishfest_bust", "titanoboa", "titanoboa_dye", "titanoboa_bust",
            "tiki", "tiki_bust", "ledger",
            "slayer", "slayer_bust",
            "dice", "dice_bust",
            "vault", "vault_bust",
            "chest_bedrock", "chest_bedrock_small", "chest_obsidian", "chest_obsidian_small",
            "chest_kuudra", "chest_kuudra_small"
    );

    // Separator bar framing the bundle messages
    private static final String BAR = "▬".repeat(64);
    /**
     * Indexed by drop tier 0 to 3 and kept parallel with TIER_COLOR. A tier outside that range
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TIER_TEXT = {"RARE DROP!", "VERY RARE DROP!", "CRAZY RARE DROP!", "INSANE DROP!"};
    private static final ChatFormatting[] TIER_COLOR = {
            ChatFormatting.GOLD, ChatFormatting.DARK_PURPLE, ChatFormatting.LIGHT_PURPLE, ChatFormatting.RED
    };

    /**
     * Only static members, so it is never instantiated.
     */
    private Simulate() {
    }

    /**
     * The {@code (+N% Magic Find)} suffix of a drop line. The glyph before "Magic Find" is optional and skipped.
     */
    private static final Pattern MAGIC_FIND = Pattern.compile("\\(\\+([0-9,]+)%?\\s*\\S?\\s*Magic Find\\)");

    /**
     * The most recent Magic Find number seen in a "DROP!" chat line, read off live chat by {@link #init()} - 0
     * until one comes along, so {@link #magicFind()} falls back to a random value.
     *
     * <p>{@code volatile} because it is written from chat handling and read when simulating.</p>
     */
    private static volatile int lastMagicFind = 0;

    static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action bar overlay messages are ignored, so only chat lines can set the Magic Find
            // number.
            if (!overlay) {
                rememberMagicFind(message.getString());
            }
        });
    }

    /** Remembers the Magic Find number of a drop line, if the line has a plausible one. */
    public static void rememberMagicFind(String plain) {
        Matcher matcher = MAGIC_FIND.matcher(plain);
        // Only drop lines are considered.
        if (!plain.contains("DROP!") || !matcher.find()) {
            return;
        }
        try {
            // Commas are thousands separators, so "1,250" parses as 1250. A run of only commas
            // leaves nothing to parse and also lands in the catch.
            int magicFind = Integer.parseInt(matcher.group(1).replace(",", ""));
            // Only remember plausible percentages, below 10,000.
            if (magicFind > 0 && magicFind < 10000) {
                lastMagicFind = magicFind;
            }
        } catch (NumberFormatException ignored) {
            // A number too long for int isn't a Magic Find percentage - skip it.
        }
    }

    /** A Magic Find number for the simulated chat lines - the last real one seen, else a random one. */
    public static int magicFind() {
        // Read the volatile field once so the check and the returned value agree.
        int magicFind = lastMagicFind;
        // The upper bound is exclusive, so this gives 120 to 240 inclusive.
        return magicFind > 0 ? magicFind : ThreadLocalRandom.current().nextInt(120, 241);
    }

    /** Test-only seam: pretend a "+N% Magic Find" chat line was just seen. */
    public static void setMagicFindForTesting(int magicFind) {
        // Zero or a negative value brings back the random fallback.
        lastMagicFind = magicFind;
    }

    /**
     * Play one animation by id.
     * @return false for an unknown id.
     */
    public static boolean run(String id) {
        // Every id in IDS needs a case here, or run() reports it as unknown. "chest" and
        // "chest_small" are extra aliases that IDS does not list.
        switch (id) {
            case "nucleus" -> nucleus(true);
            case "nucleus_small" -> nucleus(false);
            case "raredrop" -> rareDrop();
            case "corpse" -> corpse(true);
            case "corpse_bust" -> corpse(false);
            case "scatha" -> scatha(true);
            case "scatha_bust" -> scatha(false);
            case "ghost" -> ghost(true);
            case "ghost_bust" -> ghost(false);
            case "lava" -> lava(true);
            case "lava_bust" -> lava(false);
            // The scene families are simulated by SceneSimulate.
            case "diana", "diana_wool", "diana_dye", "diana_bust",
                    "fishfest", "fishfest_mega", "fishfest_bust", "titanoboa", "titanoboa_dye", "titanoboa_bust",
                    "tiki", "tiki_bust", "ledger" -> SceneSimulate.run(id);
            case "slayer" -> slayer(true);
            case "slayer_bust" -> slayer(false);
            case "dice" -> dice(true);
            case "dice_bust" -> dice(false);
            case "vault" -> vault(true);
            case "vault_bust" -> vault(false);
            // "chest" is accepted as an alias for "chest_bedrock".
            case "chest", "chest_bedrock" -> chest(false, true, true);
            case "chest_bedrock_small" -> chest(false, true, false);
            case "chest_obsidian" -> chest(false, false, true);
            // "chest_small" is accepted as an alias for "chest_obsidian_small".
            case "chest_small", "chest_obsidian_small" -> chest(false, false, false);
            case "chest_kuudra" -> chest(true, false,  true);
            case "chest_kuudra_small" -> chest(true, false, false);
            // An unknown id plays nothing and shows nothing.
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * A Crystal Nucleus loot bundle: the bundle message with the mithril powder line and the sampled items,
     * then the nucleus wheel, won or bust.
     */
    public static void nucleus(boolean deluxe) {
        List<DropItem> drops = Samples.nucleusLoot(deluxe);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(BAR).withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
        lines.add(Component.literal("  CRYSTAL NUCLEUS LOOT BUNDLE")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        lines.add(Component.empty());
        lines.add(Component.literal(" REWARDS").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
        lines.add(Component.literal("    ")
                .append(Component.literal("Mithril Powder").withStyle(ChatFormatting.DARK_GREEN))
                .append(Component.literal(" x2,450").withStyle(ChatFormatting.DARK_GRAY)));
        for (DropItem drop : drops) {
            lines.add(Component.literal("    ").append(itemName(drop)));
        }
        lines.add(Component.literal(BAR).withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
        show(lines);
        // The deluxe bundle runs the wheel to a win, the plain one to a bust.
        SuperAnimations.play(new NucleusWheel(drops, deluxe ? Cutscene.Outcome.WIN : Cutscene.Outcome.BUST), true);
    }

    /** A rare drop of a sampled tier. */
    public static void rareDrop() {
        int tier = Samples.nextTier();
        DropItem drop = Samples.rareDropItem(tier);
        // Rare drops use the plain form, without parentheses or a percent sign.
        show(List.of(dropLine(TIER_TEXT[tier], TIER_COLOR[tier], itemName(drop), false)));
        SuperAnimations.play(new RareDropFinale(drop, tier), true);
    }

    /** The Vanguard corpse loot message and its animation. */
    public static void corpse(boolean vibrant) {
        List<SceneArt.SceneDrop> drops = Samples.corpseLoot(vibrant);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(BAR).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        lines.add(Component.literal("  ")
                .append(Component.literal("VANGUARD ").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append(Component.literal("CORPSE LOOT! ").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)));
        lines.add(Component.empty());
        lines.add(Component.literal("  REWARDS").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        for (SceneArt.SceneDrop drop : drops) {
            lines.add(Component.literal("    ").append(itemName(drop.item())));
        }
        lines.add(Component.literal(BAR).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        show(lines);
        SuperAnimations.play(Samples.corpse(vibrant), true);
    }

    /** A Scatha: the pet drop line on a win, a "no line" notice on a bust. */
    public static void scatha(boolean pet) {
        if (pet) {
            show(List.of(dropLine("PET DROP!", ChatFormatting.GOLD,
                    Component.literal("Scatha").withStyle(ChatFormatting.GOLD), false)));
        } else {
            show(List.of(Component.translatable("skyme.superAnimations.simulate.noLine")
                    .withStyle(ChatFormatting.DARK_GRAY)));
        }
        SuperAnimations.play(Samples.scatha(pet), true);
    }

    /** A ghost: a rare drop line on a payout, the expired kill combo line on a bust. */
    public static void ghost(boolean payout) {
        if (payout) {
            show(List.of(dropLine("RARE DROP!", ChatFormatting.GOLD, itemName(Samples.ghostDrop().item()), false)));
        } else {
            show(List.of(Component.literal("Your Kill Combo has expired! You reached a 32 Kill Combo!")
                    .withStyle(ChatFormatting.RED)));
        }
        SuperAnimations.play(Samples.ghost(payout), true);
    }

    /**
     * A lava sea creature: Lord Jawbus with a CRAZY RARE drop on a payout, Thunder with a RARE drop otherwise.
     */
    public static void lava(boolean payout) {
        SceneArt.SceneDrop rain = Samples.lavaDrop(payout);
        show(List.of(
                Component.literal(payout
                                ? "You have angered a legendary creature... Lord Jawbus has arrived."
                                : "You hear a massive rumble as Thunder emerges.")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                dropLine(payout ? "CRAZY RARE DROP!" : "RARE DROP!",
                        payout ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD, itemName(rain.item()), false)));
        SuperAnimations.play(Samples.lava(payout), true);
    }

    /**
     * A drop chat line with the {@code (+N% ✯ Magic Find)} suffix, using the last real Magic Find number seen
     * or a random one. {@code priceless} puts the item in parentheses and a percent sign after the number.
     */
    public static MutableComponent dropLine(String prefix, ChatFormatting prefixColor, Component item,
            boolean priceless) {
        // With a Magic Find of 150 this gives "(+150% ✯ Magic Find)" when priceless and "(+150 ✯
        // Magic Find)" otherwise. MAGIC_FIND accepts both shapes.
        return dropLine(prefix, prefixColor, item, priceless, "+" + magicFind() + (priceless ? "%" : ""));
    }

    /** Like {@link #dropLine}, but with the Magic Find text given directly. */
    public static MutableComponent dropLine(String prefix, ChatFormatting prefixColor, Component item,
            boolean priceless, String magicFind) {
        MutableComponent line = Component.empty()
                .append(Component.literal(prefix).withStyle(prefixColor, ChatFormatting.BOLD))
                .append(Component.literal(" "));
        if (priceless) {
            line.append(Component.literal("(").withStyle(ChatFormatting.GRAY)).append(item)
                    .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
        } else {
            line.append(item);
        }
        return line.append(Component.literal(" (" + magicFind + " ✯ Magic Find)").withStyle(ChatFormatting.AQUA));
    }

    /** An item name in its rarity colour, with a trailing {@code xN} stack count in dark gray. */
    private static MutableComponent itemName(DropItem item) {
        String name = item.name();
        int mark = name.lastIndexOf(" x");
        // Only a trailing " x" followed by digits and commas counts as a stack size, and only when
        // it is not at index 0. "Gemstone x2,450" splits into "Gemstone" and " x2,450", while "Box
        // xylo" stays whole.
        String count = mark > 0 && name.substring(mark + 2).matches("[\\d,]+")
                ? name.substring(mark) : "";
        MutableComponent line = Component.literal(count.isEmpty() ? name : name.substring(0, mark))
                .withColor(item.rarityColor() & 0xFFFFFF);
        return count.isEmpty() ? line : line.append(Component.literal(count).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * A slayer quest completion: the header, the level progress line, and on a win the rare drop line.
     */
    public static void slayer(boolean drop) {
        SlayerFinale.Boss boss = Samples.nextBoss();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("  SLAYER QUEST COMPLETE!").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        lines.add(Component.literal("   ")
                .append(Component.literal(Samples.slayerType(boss) + " Slayer LVL 7").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal("Next LVL in ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("145,320 XP").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("!").withStyle(ChatFormatting.GRAY)));
        if (drop) {
            int tier = Samples.slayerDropTier(boss);
            DropItem item = Samples.slayerDrop(boss);
            // Slayer drops use the priceless form, with the item in parentheses and a percent sign
            // after the number.
            lines.add(dropLine(TIER_TEXT[tier], TIER_COLOR[tier], itemName(item), true));
        }
        show(lines);
        SuperAnimations.play(Samples.slayer(boss, drop), true);
    }

    /** A High Class Archfiend Dice roll and its bonus line. */
    public static void dice(boolean plusPlus) {
        DiceSlots cube = Samples.dice(plusPlus);
        show(List.of(Component.literal("Your ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("High Class Archfiend Dice").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" rolled a ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(String.valueOf(cube.number())).withStyle(ChatFormatting.RED))
                .append(Component.literal("! Bonus: ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal((plusPlus ? "+240" : "+80") + "❤").withStyle(ChatFormatting.RED))));
        SuperAnimations.play(cube, true);
    }

    /**
     * Superpairs rewards: the claim line, then the prize and the enchanting exp, plus an extra book on a win.
     */
    public static void vault(boolean peak) {
        DropItem prize = Samples.vaultReward(peak);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("You claimed the ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("Superpairs").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" rewards!").withStyle(ChatFormatting.YELLOW)));
        lines.add(rewardLine(itemName(prize)));
        lines.add(rewardLine(Component.literal(peak ? "141k Enchanting Exp" : "62k Enchanting Exp")
                .withStyle(ChatFormatting.DARK_AQUA)));
        if (peak) {
            lines.add(rewardLine(Component.literal("Smite VII").withStyle(ChatFormatting.BLUE)));
        }
        show(lines);
        SuperAnimations.play(Samples.vault(peak), true);
    }

    /** One dark-gray {@code +}-prefixed reward line. */
    private static Component rewardLine(Component blurb) {
        return Component.literal(" ").append(Component.literal("+").withStyle(ChatFormatting.DARK_GRAY)).append(blurb);
    }

    /**
     * An end-of-run chest: Kuudra, bedrock or obsidian, big or small. Kuudra chests echo no chat lines; the
     * others list their loot, marking items worth 100m or more as a rare reward.
     */
    public static void chest(boolean kuudra, boolean bedrock, boolean big) {
        ChestReel reel = Samples.chest(kuudra, bedrock, big);
        List<Component> lines = new ArrayList<>();
        if (!kuudra) {
            // kuudra is always false here, because Kuudra chests skip this loop.
            for (DropItem drop : Samples.chestLoot(false, bedrock, big)) {
                MutableComponent line = Component.literal("   ");
                // 1.0E8 is 100,000,000 coins, and exactly 100m already counts as a rare reward.
                if (drop.price() >= 1.0E8) {
                    line.append(Component.literal("RARE REWARD! ")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                }
                lines.add(line.append(itemName(drop)));
            }
        }
        // This runs even with no lines, so a Kuudra chest still prints the "simulated" notice when
        // chat echo is on.
        show(lines);
        SuperAnimations.play(reel, true);
    }

    /** Sends the simulated chat lines to the player when the config asks to, after a "simulated" notice. */
    static void show(List<Component> lines) {
        Minecraft client = Minecraft.getInstance();
        // With no player there is no chat to write to. The caller still plays the animation
        // afterwards.
        if (client.player == null || !SkyMeConfigManager.get().superAnimations.simulateChat) {
            return;
        }
        SkyMe.message(Component.translatable("skyme.superAnimations.simulated").withStyle(ChatFormatting.GRAY));
        // The lines go in as client system messages, after the notice and in list order.
        for (Component line : lines) {
            client.gui.hud.getChat().addClientSystemMessage(line);
        }
    }
}
