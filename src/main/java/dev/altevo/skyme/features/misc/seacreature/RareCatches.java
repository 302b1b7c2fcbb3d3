/*
 * Detects sea creature catches from plain-text game chat by matching each whole message against a
 * fixed table of catch lines, and reacts to the ones flagged rare. init registers a chat listener
 * that strips formatting and hands the text to parse, which either records a double-hook timestamp
 * or maps the line to a creature name. onSeaCreatureFish looks that name up again and, depending
 * on the config, shows a title, plays a sound and sends a party chat announcement. The double-hook
 * timestamp is shared static state between consecutive parse calls, so a double-hook line must
 * arrive just before the creature line to count.
 */
package dev.altevo.skyme.features.misc.seacreature;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.party.PartyApi;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/** Warns when the player catches a rare sea creature and announces it in party chat. */
public final class RareCatches {

    /**
     * Cached client instance, used only to reach the local player when playing the alert sound.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Must match the whole stripped message; the trailing " Woot woot!" part is optional, so both
     * forms of the line count.
     */
    static final Pattern DOUBLE_HOOK_PATTERN = Pattern.compile("It's a Double Hook!(?: Woot woot!)?");

    /**
     * Keys are exact stripped chat lines, so any difference in wording or punctuation means no
     * match.
     */
    private static final Map<String, Info> BY_MESSAGE = new HashMap<>();
    /**
     * Keyed by display name; onSeaCreatureFish and isRare use it to recover rarity and the two
     * formatting prefixes from a name alone.
     */
    private static final Map<String, Info> BY_NAME = new HashMap<>();

    /**
     * Time in milliseconds of the last double-hook line; 0 means none pending, and parse resets it
     * to 0 after every recognised creature line.
     */
    private static long lastDoubleHookTime = 0L;
    /**
     * Set after the first failure so only one stack trace is logged; every later exception from
     * onChat is swallowed without output.
     */
    private static boolean loggedError = false;

    static {
        // Each entry gives the display name, whether the catch is rare, the formatting prefix used
        // for the name title, the prefix used for the generic title, and the exact catch line;
        // only entries with true trigger alerts or announcements.
        creature("Night Squid", false, "§b", "§f", "Pitch darkness reveals a Night Squid.");
        creature("Agarimoo", false, "§b", "§9", "Your Chumcap Bucket trembles, it's an Agarimoo.");
        creature("Carrot King", true, "§b", "§9", "Is this even a fish? It's the Carrot King!");
        creature("Squid", false, "§b", "§f", "A Squid appeared.");
        creature("Sea Walker", false, "§b", "§f", "You caught a Sea Walker.");
        creature("Sea Guardian", false, "§b", "§f", "You stumbled upon a Sea Guardian.");
        creature("Sea Archer", false, "§b", "§a", "You reeled in a Sea Archer.");
        creature("Rider of the Deep", false, "§b", "§a", "The Rider of the Deep has emerged.");
        creature("Sea Witch", false, "§b", "§a", "It looks like you've disrupted the Sea Witch's brewing session. Watch out, she's furious!");
        creature("Catfish", false, "§b", "§9", "Huh? A Catfish!");
        creature("Sea Leech", false, "§b", "§9", "Gross! A Sea Leech!");
        creature("Guardian Defender", false, "§b", "§5", "You've discovered a Guardian Defender of the sea.");
        creature("Deep Sea Protector", false, "§b", "§5", "You have awoken the Deep Sea Protector, prepare for a battle!");
        creature("Water Hydra", true, "§b", "§6", "The Water Hydra has come to test your strength.");
        creature("Frozen Steve", false, "§f", "§f", "Frozen Steve fell into the pond long ago, never to resurface...until now!");
        creature("Frosty", false, "§f", "§f", "It's a snowman! He looks harmless.");
        creature("Grinch", false, "§f", "§a", "The Grinch stole Jerry's Gifts...get them back!");
        creature("Nutcracker", false, "§f", "§5", "You found a forgotten Nutcracker laying beneath the ice.");
        creature("Yeti", true, "§f", "§6", "What is this creature!?");
        creature("Reindrake", true, "§f", "§d", "A Reindrake forms from the depths.");
        creature("Scarecrow", false, "§5", "§f", "Phew! It's only a Scarecrow.");
        creature("Nightmare", false, "§5", "§9", "You hear trotting from beneath the waves, you caught a Nightmare.");
        creature("Werewolf", false, "§5", "§5", "It must be a full moon, a Werewolf appears.");
        creature("Phantom Fisher", true, "§5", "§6", "The spirit of a long lost Phantom Fisher has come to haunt you.");
        creature("Grim Reaper", true, "§5", "§6", "This can't be! The manifestation of death himself!");
        creature("Jumpin' Jack", false, "§5", "§f", "Watch out! It's Jumpin' Jack.");
        creature("Nurse Shark", false, "§3", "§f", "A tiny fin emerges from the water, you've caught a Nurse Shark.");
        creature("Blue Shark", false, "§3", "§a", "You spot a fin as blue as the water it came from, it's a Blue Shark.");
        creature("Tiger Shark", false, "§3", "§5", "A striped beast bounds from the depths, the wild Tiger Shark!");
        creature("Great White Shark", true, "§3", "§6", "Hide no longer, a Great White Shark has tracked your scent and thirsts for your blood!");
        creature("Oasis Sheep", false, "§a", "§a", "An Oasis Sheep appears from the water.");
        creature("Oasis Rabbit", false, "§a", "§a", "An Oasis Rabbit appears from the water.");
        creature("Small Mithril Grubber", false, "§a", "§a", "A leech of the mines surfaces... you've caught a Mithril Grubber.");
        creature("Medium Mithril Grubber", false, "§a", "§a", "A leech of the mines surfaces... you've caught a Medium Mithril Grubber.");
        creature("Large Mithril Grubber", false, "§a", "§a", "A leech of the mines surfaces... you've caught a Large Mithril Grubber.");
        creature("Bloated Mithril Grubber", false, "§a", "§a", "A leech of the mines surfaces... you've caught a Bloated Mithril Grubber.");
        creature("Lava Blaze", false, "§c", "§9", "A Lava Blaze has surfaced from the depths!");
        creature("Lava Pigman", false, "§c", "§9", "A Lava Pigman arose from the depths!");
        creature("Flaming Worm", false, "§c", "§9", "A Flaming Worm surfaces from the depths!");
        creature("Water Worm", false, "§b", "§9", "A Water Worm surfaces!");
        creature("Poisoned Water Worm", false, "§b", "§9", "A Poisoned Water Worm surfaces!");
        creature("Abyssal Miner", true, "§b", "§6", "An Abyssal Miner breaks out of the water!");
        creature("Moogma", false, "§c", "§9", "You hear a faint Moo from the lava... A Moogma appears.");
        creature("Magma Slug", false, "§c", "§9", "From beneath the lava appears a Magma Slug.");
        creature("Pyroclastic Worm", false, "§c", "§9", "You feel the heat radiating as a Pyroclastic Worm surfaces.");
        creature("Lava Flame", false, "§c", "§9", "A Lava Flame flies out from beneath the lava.");
        creature("Fire Eel", false, "§c", "§9", "A Fire Eel slithers out from the depths.");
        creature("Lava Leech", false, "§c", "§9", "A small but fearsome Lava Leech emerges.");
        creature("Taurus", false, "§c", "§9", "Taurus and his steed emerge.");
        creature("Thunder", true, "§c", "§d", "You hear a massive rumble as Thunder emerges.");
        creature("Lord Jawbus", true, "§c", "§d", "You have angered a legendary creature... Lord Jawbus has arrived.");
        creature("Plhlegblast", true, "§c", "§d", "WOAH! A Plhlegblast appeared.");
        creature("Trash Gobbler", false, "§2", "§f", "The Trash Gobbler is hungry for you!");
        creature("Banshee", false, "§2", "§9", "The desolate wail of a Banshee breaks the silence.");
        creature("Alligator", true, "§2", "§6", "A long snout breaks the surface of the water. It's an Alligator!");
        creature("Dumpster Diver", false, "§2", "§a", "A Dumpster Diver has emerged from the swamp!");
        creature("Bayou Sludge", false, "§2", "§5", "A swampy mass of slime emerges, the Bayou Sludge!");
        creature("Titanoboa", true, "§2", "§d", "A massive Titanoboa surfaces. Its body stretches as far as the eye can see.");
        creature("Ragnarok", true, "§d", "§d", "The sky darkens and the air thickens. The end times are upon us: Ragnarok is here.");
        creature("Volcanic Snail", false, "§d", "§a", "You feel a burning sensation as you reel in a Volcanic Snail!");
        creature("Fireproof Witch", false, "§d", "§9", "Trouble's brewing, it's a Fireproof Witch!");
        creature("Fried Chicken", false, "§d", "§f", "Smells of burning. Must be a Fried Chicken.");
        creature("Magma Pillar", false, "§d", "§5", "A Magma Pillar rises from the lava.");
        creature("Fiery Scuttler", true, "§d", "§6", "A Fiery Scuttler inconspicuously waddles up to you, friends in tow.");
        creature("Wiki Tiki", true, "§d", "§d", "The water bubbles and froths. A massive form emerges- you have disturbed the Wiki Tiki! You shall pay the price.");
        creature("Blue Ringed Octopus", true, "§d", "§6", "A garish set of tentacles arise. It's a Blue Ringed Octopus!");
        creature("Snapping Turtle", false, "§d", "§9", "A Snapping Turtle is coming your way, and it's ANGRY!");
        creature("Frog Man", false, "§d", "§f", "Is it a frog? Is it a man? Well, yes, sorta, IT'S FROG MAN!!!!!!");
        creature("Inkling", false, "§d", "§a", "You get an inkling that you've caught... an Inkling!");
        creature("Manta Ray", false, "§d", "§5", "A majestic creature rises from the water. It's a Manta Ray.");
        creature("Wetwing", false, "§2", "§a", "Look! A Wetwing emerges!");
        creature("Ent", false, "§2", "§5", "You've hooked an Ent, as ancient as the forest itself.");
        creature("Tadgang", false, "§2", "§9", "A gang of Liltads!");
        creature("Bogged", false, "§2", "§f", "You've hooked a Bogged!");
        creature("Stridersurfer", false, "§2", "§9", "You caught a Stridersurfer.");
        creature("The Loch Emperor", true, "§2", "§6", "The Loch Emperor arises from the depths.");
        creature("Nessie", true, "§2", "§d", "You've caused a disturbance in the loch. Could it be... Nessie?");
        creature("Atoll Croaker", false, "§3", "§f", "An inquisitive Atoll Croaker takes the bait!");
        creature("Lotus Guardian", false, "§3", "§a", "A Lotus Guardian emerges, ready to protect the Atoll.");
        creature("gorF", false, "§3", "§9", "What even is that?! A... gorF?");
        creature("Drowned Captain", false, "§3", "§5", "A Drowned Captain takes hold of your bobber!");
        creature("Puddle Jumper", true, "§3", "§6", "A Puddle Jumper is preparing for liftoff—cast your rod into it and hold on tight!");
        creature("Frog Prince", true, "§3", "§d", "Bow down before the Frog Prince... or pay the hefty price!");
        creature("Haggard", false, "§6", "§f", "A Haggard stumbles to the shore, ready for a fight!");
        creature("Brineling", false, "§6", "§a", "A Brineling interrupts you with a stream of bubbles!");
        creature("Sprawl", false, "§6", "§9", "A Sprawl emerges from the blue, and it's looking for you!");
        creature("Torrid", false, "§6", "§5", "The laughter of a Torrid echoes through the air.");
        creature("Silkbreeze", true, "§6", "§6", "Something zips through the air - it's a Silkbreeze!");
        creature("Giant Isopod", true, "§6", "§d", "A Giant Isopod was dredged up from the depths!");
    }

    /**
     * A later call with the same name or message overwrites the earlier map entry, and each
     * message maps to the same Info as its name.
     */
    private static void creature(String name, boolean rare, String chatColor, String rarityColor, String... messages) {
        Info info = new Info(name, rare, chatColor, rarityColor);
        BY_NAME.put(name, info);
        for (String message : messages) {
            BY_MESSAGE.put(message, info);
        }
    }

    private RareCatches() {}

    /**
     * Returning true from ALLOW_GAME lets every message through unchanged; overlay messages are
     * skipped before any parsing.
     */
    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay) {
                try {
                    onChat(message);
                } catch (Exception e) {
                    if (!loggedError) {
                        loggedError = true;
                        SkyMe.LOGGER.error("[SkyMe] Rare catch detection failed", e);
                    }
                }
            }
            return true;
        });
    }

    private static MiscConfig.RareCatches config() {
        return SkyMeConfigManager.get().misc.rareCatches;
    }

    /**
     * Nothing is parsed unless both SkyblockState checks pass, so catches outside Skyblock or with
     * features inactive produce no alert.
     */
    private static void onChat(Component message) {
        if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        // Formatting codes are removed first because the table keys are plain text; a null result
        // ends processing.
        String msg = ChatFormatting.stripFormatting(message.getString());
        if (msg == null) return;

        Catch parsed = parse(msg, System.currentTimeMillis());
        if (parsed != null) {
            onSeaCreatureFish(parsed.name(), parsed.doubleHook());
        }
    }

    /**
     * Returns null for a double-hook line or an unknown line; a known line yields a Catch whether
     * or not the creature is rare, and rarity is filtered later.
     */
    private static @Nullable Catch parse(String msg, long now) {
        if (DOUBLE_HOOK_PATTERN.matcher(msg).matches()) {
            lastDoubleHookTime = now;
            return null;
        }
        Info info = BY_MESSAGE.get(msg);
        if (info == null) {
            return null;
        }
        // The creature line counts as a double hook only if it comes within 100 ms of the
        // double-hook line: a hook at 5000 and a catch at 5040 gives 40, which is true, while with
        // no pending hook the difference equals now, which is far above 100.
        boolean doubleHook = now - lastDoubleHookTime <= 100L;
        lastDoubleHookTime = 0L;
        return new Catch(info.name(), doubleHook);
    }

    /**
     * Unknown or non-rare names return here, so common catches cause no title, sound or message.
     */
    static void onSeaCreatureFish(String mobName, boolean doubleHook) {
        Info info = BY_NAME.get(mobName);
        if (info == null || !info.rare()) {
            return;
        }

        MiscConfig.RareCatches cfg = config();
        if (cfg.alertOwnCatches) {
            // With creatureName on, Water Hydra gives "§b§lWater Hydra!"; with it off, the same
            // catch gives "§6RARE CATCH!", using the other prefix.
            String title = cfg.creatureName ? info.chatColor() + "§l" + mobName + "!" : info.rarityColor() + "RARE CATCH!";
            TitleContainer.addTitle(new Title(Component.literal(title)), 100);
            if (cfg.playSound && CLIENT.player != null) {
                // SkyMeSounds.play is given a runnable that plays the experience orb pickup sound
                // at volume 1 and pitch 1 on the local player; the null check above covers the
                // time before a player exists.
                SkyMeSounds.play(SkyMeSound.RARE_CATCH, () -> CLIENT.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1f, 1f));
            }
        }

        // The party announcement is checked on its own and does not depend on alertOwnCatches, so
        // it can be sent even when local alerts are off.
        if (cfg.announceRareInParty && PartyApi.isInParty()) {
            Scheduler.sendAutomaticCommand("pc " + announceMessage(mobName, doubleHook), System.currentTimeMillis());
        }
    }

    /**
     * For example, ("Abyssal Miner", true) gives "Double hook! Reeled in an Abyssal Miner!", and
     * ("Thunder", false) gives "Reeled in a Thunder!".
     */
    static String announceMessage(String mobName, boolean doubleHook) {
        StringBuilder builder = new StringBuilder();
        if (doubleHook) {
            builder.append("Double hook! ");
        }
        builder.append("Reeled in ").append(optionalAn(mobName)).append(' ').append(mobName).append('!');
        return builder.toString();
    }

    /**
     * Only the first character is checked against the vowel list, so "Alligator" gets "an" and
     * "Yeti" gets "a"; an empty word returns an empty string to avoid charAt on index 0.
     */
    static String optionalAn(String word) {
        if (word.isEmpty()) {
            return "";
        }
        return "aeiouAEIOU".indexOf(word.charAt(0)) >= 0 ? "an" : "a";
    }

    /**
     * Returns false for names missing from the table as well as for common ones.
     */
    static boolean isRare(String mobName) {
        Info info = BY_NAME.get(mobName);
        return info != null && info.rare();
    }

    /**
     * Matches the exact message and uses the caller's doubleHook flag, leaving the shared
     * double-hook timestamp unread and untouched.
     */
    public static @Nullable String announceForTesting(String chatMessage, boolean doubleHook) {
        Info info = BY_MESSAGE.get(chatMessage);
        if (info == null || !info.rare()) {
            return null;
        }
        return announceMessage(info.name(), doubleHook);
    }

    /**
     * Every message is parsed with the same timestamp, so a double-hook line followed by a rare
     * catch line in one call always counts: ("It's a Double Hook!", "A Reindrake forms from the
     * depths.") gives ["Double hook! Reeled in a Reindrake!"].
     */
    public static List<String> announcementsForTesting(String... messages) {
        List<String> announcements = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String message : messages) {
            Catch parsed = parse(message, now);
            if (parsed != null && isRare(parsed.name())) {
                announcements.add(announceMessage(parsed.name(), parsed.doubleHook()));
            }
        }
        // Clears any double-hook left by the last argument so it cannot mark a later live catch as
        // a double hook.
        lastDoubleHookTime = 0L;
        return announcements;
    }

    /**
     * Holds the static table data for one creature, shared by both lookup maps.
     */
    private record Info(String name, boolean rare, String chatColor, String rarityColor) {}

    /**
     * Result of parse: the creature's display name and whether a double-hook line came just before
     * it.
     */
    private record Catch(String name, boolean doubleHook) {}
}
