package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Slayer finales. A boss kill arms a pending bust finale that plays after {@link #BUST_DELAY_MILLIS}; a rare drop
 * worth at least {@code minDropValue} arriving first cancels it and plays a winning {@link SlayerFinale} instead.
 * The slayer level/XP line seen in chat is remembered and shown on the bust.
 */
public final class SlayerTrigger {
    /**
     * Anchored at the start, so the prefix must open the stripped line.
     */
    private static final Pattern PREFIX =
            Pattern.compile("^(?<prefix>RNGESUS INCARNATE|PRAY TO RNGESUS|PRAY RNGESUS|INSANE|CRAZY RARE|VERY RARE|RARE) DROP!");
    /** The level-up line, e.g. "LVL UP! ➜ Wolf Slayer LVL 5". */
    static final Pattern LVL_UP = Pattern.compile(
            "^\\s*LVL UP! ➜ (?<type>Wolf|Zombie|Spider|Enderman|Blaze|Vampire) Slayer LVL (?<level>\\d+)!?\\s*$");

    /** How long after a kill rare drops still count as slayer drops. */
    private static final long WINDOW_MILLIS = 12000;
    /** How long after a kill the bust finale waits for a drop. */
    private static final long BUST_DELAY_MILLIS = 2500;

    private static @Nullable Pending pending;

    /** A bust finale for the given boss and tier, due at {@code at}. */
    private record Pending(SlayerFinale.Boss boss, String tier, long at) {
    }

    /** The latest slayer level/XP line from chat, shown on the bust finale. */
    private static String levelLine = "";
    /** When the last boss died and when the last winning drop arrived; far in the past until then. */
    private static long slainAt = Long.MIN_VALUE / 2, winAt = Long.MIN_VALUE / 2;
    /** Boss and tier of the last quest seen, for when the quest is already gone. */
    private static SlayerFinale.@Nullable Boss lastBoss;
    private static String lastTier = "";

    private SlayerTrigger() {
    }

    public static void init() {
        // Always returns true, so this listener never hides a chat line.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay && SkyblockState.skyblockFeaturesActive()) {
                try {
                    onChat(message, System.currentTimeMillis());
                } catch (Exception e) {
                    // A failure here must never swallow the chat line.
                    SkyMe.LOGGER.error("[SkyMe] Slayer Finale trigger failed", e);
                }
            }
            return true;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick(System.currentTimeMillis()));
    }

    private static SuperAnimationsConfig config() {
        return SkyMeConfigManager.get().superAnimations;
    }

    /** The slayer type's finale boss. */
    public static SlayerFinale.Boss boss(SlayerType type) {
        // There is no default branch, so a new SlayerType constant fails to compile until it is
        // mapped here.
        return switch (type) {
            case REVENANT -> SlayerFinale.Boss.REVENANT;
            case TARANTULA -> SlayerFinale.Boss.TARANTULA;
            case SVEN -> SlayerFinale.Boss.SVEN;
            case VOIDGLOOM -> SlayerFinale.Boss.VOIDGLOOM;
            case VAMPIRE -> SlayerFinale.Boss.VAMPIRE;
            case DEMONLORD -> SlayerFinale.Boss.BLAZE;
        };
    }

    /** Whether slayer finales are enabled and a slayer is in progress or just ended. */
    public static boolean takesOver() {
        SuperAnimationsConfig config = config();
        return config.enabled && config.slayer.enabled && inSlayer(System.currentTimeMillis());
    }

    /** In a slayer quest, or within {@link #WINDOW_MILLIS} of the last kill. */
    private static boolean inSlayer(long now) {
        // Stays true for 12 seconds after the last kill, even after the quest has ended.
        return SlayerManager.isInSlayerQuest() || now - slainAt < WINDOW_MILLIS;
    }

    /** Handles one chat line. */
    static void onChat(Component message, long now) {
        // The patterns match the unstripped text, while the exact kill lines are compared after
        // trimming.
        String raw = ChatFormatting.stripFormatting(message.getString());
        String plain = raw.strip();
        if (plain.equals("NICE! SLAYER BOSS SLAIN!") || plain.equals("SLAYER QUEST COMPLETE!")) {
            onSlain(now);
            return;
        }
        // The XP progress line, remembered for the bust finale.
        Matcher progress = SlayerManager.XP_NEEDED_PATTERN.matcher(raw);
        if (progress.matches()) {
            // A missing third group means no XP remains, shown as maxed out.
            levelLine = progress.group(3) == null
                    ? progress.group(1) + " Slayer LVL " + progress.group(2) + " · maxed out"
                    : progress.group(1) + " Slayer LVL " + progress.group(2) + " · " + progress.group(3) + " XP to go";
            return;
        }
        Matcher lvlUp = LVL_UP.matcher(raw);
        if (lvlUp.matches()) {
            levelLine = lvlUp.group("type") + " Slayer LVL " + lvlUp.group("level") + " · level up!";
            return;
        }
        // Lines with a colon are player chat, not drop lines.
        if (plain.contains(":")) {
            return;
        }
        Matcher drop = PREFIX.matcher(plain);
        if (drop.find() && inSlayer(now)) {
            onRareDrop(message, raw, drop.group("prefix"), now);
        }
    }

    /** A boss died: remember the quest's boss and arm the bust finale, unless a drop just won. */
    private static void onSlain(long now) {
        if (now - slainAt < 3000) {
            return; // Repeated kill lines within 3 seconds count once.
        }
        slainAt = now;
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        if (quest != null) {
            lastBoss = boss(quest.slayerType);
            lastTier = quest.slayerTier.name;
        }
        // lastBoss stays null until some quest has been seen, leaving no boss to show.
        if (lastBoss == null || now - winAt < 8000) {
            return; // No bust right after a winning drop.
        }
        // Cleared so the bust shows only a level line that arrives after this kill, within the
        // 2,500 ms delay.
        levelLine = "";
        // A kill at 10,000 ms makes the bust due at 12,500 ms, unless a qualifying drop arrives
        // first.
        pending = new Pending(lastBoss, lastTier, now + BUST_DELAY_MILLIS);
    }

    /** The tier index of an upper-case drop prefix: 0 for RARE up to 3 for INSANE and the RNGesus lines. */
    static int tier(String prefix) {
        return switch (prefix) {
            case "VERY RARE" -> 1;
            case "CRAZY RARE" -> 2;
            case "INSANE", "RNGESUS INCARNATE", "PRAY TO RNGESUS", "PRAY RNGESUS" -> 3;
            default -> 0;
        };
    }

    /**
     * A rare drop during a slayer: priced drops worth at least {@code minDropValue} are recorded, cancel the
     * pending bust and play the winning finale.
     *
     * @param whole the untouched message, for the hover-icon id.
     */
    private static void onRareDrop(Component whole, String plain, String prefix, long at) {
        CopyBigDrops.Drop drop = CopyBigDrops.parse(plain);
        if (drop == null || drop.pet()) {
            return; // Not a drop line, or a pet
        }
        // The first candidate id with a known price identifies the item.
        String itemId = null;
        double price = 0;
        for (String id : CopyBigDrops.candidateIds(whole, drop)) {
            double priced = Drops.price(id);
            if (priced > 0) {
                itemId = id;
                price = priced;
                break;
            }
        }
        if (itemId == null) {
            return;
        }
        // The value is unit price times count, so 2,000,000 each for 3 items gives 6,000,000.
        double value = price * drop.count();
        SuperAnimationsConfig config = config();
        if (value < config.minDropValue.coins) {
            return;
        }
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        // Once the quest is gone, the boss and tier from the last kill are used.
        SlayerFinale.Boss boss = quest != null ? boss(quest.slayerType) : lastBoss;
        if (boss == null) {
            return;
        }
        String tier = quest != null ? quest.slayerTier.name : lastTier;
        // A count of 3 gives "Name x3", while a single item keeps the bare name.
        String name = drop.count() > 1 ? drop.name() + " x" + drop.count() : drop.name();
        ItemStack stack = Drops.stack(itemId, drop.name());
        int color = Drops.colorOf(stack.getHoverName(), -1);
        // -1 marks "no colour found". Plain white counts as none too, and gold 0xFFAA00 is the
        // last resort.
        if (color == -1 || color == 0xFFFFFF) {
            // No rarity colour on the item name: take the chat line's.
            color = Drops.colorOf(whole, 0xFFAA00);
        }
        // winAt and pending change before the config check, so a winning drop cancels the bust and
        // is recorded even when finales are off.
        winAt = at;
        pending = null;
        Ledger.record("slayer", true, name, value);
        if (config.enabled && config.slayer.enabled) {
            SuperAnimations.play(new SlayerFinale(boss, tier, new DropItem(name, color, stack, value),
                    tier(prefix.toUpperCase(Locale.ROOT)), ""), false);
        }
    }

    /** Plays the pending bust finale once it is due. */
    static void tick(long now) {
        Pending settled = pending;
        if (settled != null && now >= settled.at()) {
            // Cleared before playing, so each armed bust fires at most once.
            pending = null;
            // The bust is recorded in the ledger even when finales are off or set to wins only.
            Ledger.record("slayer", false, null, 0.0);
            SuperAnimationsConfig config = config();
            if (!config.enabled || !config.slayer.enabled || config.slayer.playOn == SuperAnimationsConfig.PlayOn.WINS_ONLY) {
                return;
            }
            String tease = levelLine.isEmpty() ? "No rare drop this time" : levelLine;
            SuperAnimations.play(new SlayerFinale(settled.boss(), settled.tier(), null, 0, tease), false);
        }
    }

    /** Resets all state for tests. */
    public static void resetForTesting() {
        pending = null;
        levelLine = "";
        // Half of Long.MIN_VALUE keeps "now - slainAt" from overflowing. With Long.MIN_VALUE
        // itself the difference would wrap negative and read as a kill just now, opening the
        // slayer window and dropping the next kill line.
        slainAt = winAt = Long.MIN_VALUE / 2;
        lastBoss = null;
        lastTier = "";
    }

    /** Plays a pending bust finale now, for tests. */
    public static void flushPendingForTesting() {
        if (pending != null) {
            // Passing the due time makes tick() treat the bust as due at once.
            tick(pending.at);
        }
    }
}
