/*
 * Watches incoming chat for lines spoken by three NPCs and, when the item they ask for is not
 * already in the player's inventory, posts a clickable chat prompt that runs a sack-retrieval
 * command for it. init registers a game-message listener that strips colour codes and passes the
 * plain text to onChat. onChat always tries Pablo, and tries Sirih and Avorius only on the Crimson
 * Isle. Each helper checks its config toggle, then a faction gate (Sirih and Avorius only), then
 * its cooldown, patterns and inventory before scheduling the prompt. The three static timestamps
 * are shared state that only resetForTesting clears.
 */
package dev.altevo.skyme.features.crimson.nether;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationApi;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationHelper;
import dev.altevo.skyme.features.crimson.reputationhelper.FactionType;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.item.ItemStack;

public final class SackNpcHelpers {
    /**
     * Each pattern captures the requested item in the named group "flower". The optional ✆ marker
     * is tolerated, and matches() requires the whole line to fit.
     */
    static final List<Pattern> PABLO = List.of(
            Pattern.compile("\\[NPC] Pablo: (?:✆ )?Are you available\\? I desperately need an? (?<flower>[\\w ]+) today\\."),
            Pattern.compile("\\[NPC] Pablo: (?:✆ )?Bring me that (?<flower>[\\w ]+) as soon as you can!"),
            Pattern.compile("\\[NPC] Pablo: (?:✆ )?Could you bring me an? (?<flower>[\\w ]+)\\?"),
            Pattern.compile("\\[NPC] Pablo: (?:✆ )?I really need an? (?<flower>[\\w ]+) today, do you have one you could spare\\?")
    );
    static final Pattern SIRIH = Pattern.compile("\\[NPC] Sirih:(?: ✆)? Oink.");
    static final List<Pattern> AVORIUS = List.of(
            Pattern.compile("\\[NPC] Avorius: I am quite thirsty all the time, it's a rare condition\\."),
            Pattern.compile("\\[NPC] Avorius: There is no sunlight either, it would be quite accommodating for a Vampire\\."),
            Pattern.compile("\\[NPC] Avorius: Why are you looking at me that way\\? I am not a Vampire, you are!")
    );

    private static final String SULPHUR_ORE = "SULPHUR_ORE";
    private static final String CUP_OF_BLOOD = "CUP_OF_BLOOD";
    /**
     * These hold epoch milliseconds of the last scheduled prompt. At 0, the current time minus 0
     * always exceeds the cooldown, so the first match is never blocked.
     */
    private static long pabloLastSent = 0;
    private static long sirihLastSent = 0;
    private static long avoriusLastSent = 0;

    private SackNpcHelpers() {
    }

    private static ShFishingCrimsonConfig config() {
        return SkyMeConfigManager.get().shFishingCrimson;
    }

    public static void init() {
        // The listener always returns true, so no message is ever suppressed. Overlay messages are
        // skipped, and exceptions are logged rather than thrown into the event.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay && SkyblockState.skyblockFeaturesActive()) {
                try {
                    onChat(MiscText.chatMessage(message));
                } catch (Exception exception) {
                    SkyMe.LOGGER.error("[SkyMe] NPC sack helper failed", exception);
                }
            }
            return true;
        });
    }

    public static void onChat(String message) {
        String plain = MiscText.removeColor(message);
        pablo(plain);
        if (CrimsonIsleReputationHelper.inCrimsonIsle()) {
            sirih(plain);
            avorius(plain);
        }
    }

    private static void pablo(String message) {
        if (!config().pabloHelper) {
            return;
        }
        // 300_000 ms is five minutes. The timestamp is set only after a prompt is scheduled, so a
        // request ignored because the item is already held starts no cooldown.
        if (System.currentTimeMillis() - pabloLastSent < 300_000L) {
            return;
        }
        String flower = null;
        for (Pattern pattern : PABLO) {
            Matcher matcher = pattern.matcher(message);
            if (matcher.matches()) {
                flower = matcher.group("flower");
                break;
            }
        }
        if (flower == null) {
            return;
        }

        final String flowerName = flower;
        // Pablo's item is found by a substring of the display name, while the other two helpers
        // compare internal names.
        if (containsInLowerInventory(stack -> stack.getHoverName().getString().contains(flowerName))) {
            return;
        }

        // Converts the captured name into a sack ID. For example, "Wild Rose" becomes "WILD_ROSE".
        final String sackName = flowerName.toUpperCase(Locale.ROOT).replace(" ", "_");
        Scheduler.schedule(() -> sackChat(sackName, "Click here to grab an " + flowerName + " from sacks!"), 1);

        pabloLastSent = System.currentTimeMillis();
    }

    private static void sirih(String message) {
        if (!config().sirihHelper) {
            return;
        }
        // Only Barbarian-faction players get the Sulphur prompt, with a 60-second cooldown.
        if (CrimsonIsleReputationApi.factionType() != FactionType.BARBARIAN) {
            return;
        }
        if (System.currentTimeMillis() - sirihLastSent < 60_000L) {
            return;
        }
        if (!SIRIH.matcher(message).matches()) {
            return;
        }

        if (containsInLowerInventory(stack -> SULPHUR_ORE.equals(MiscItems.internalName(stack)))) {
            return;
        }

        Scheduler.schedule(() -> sackChat(SULPHUR_ORE, "Click here to grab Sulphur from sacks!"), 1);

        sirihLastSent = System.currentTimeMillis();
    }

    private static void avorius(String message) {
        if (!config().avoriusHelper) {
            return;
        }
        // Only Mage-faction players get this prompt. Any of the three lines triggers it, throttled
        // to once per 15 seconds.
        if (CrimsonIsleReputationApi.factionType() != FactionType.MAGE) {
            return;
        }
        if (System.currentTimeMillis() - avoriusLastSent < 15_000L) {
            return;
        }

        boolean matched = false;
        for (Pattern pattern : AVORIUS) {
            if (pattern.matcher(message).matches()) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            return;
        }

        if (containsInLowerInventory(stack -> CUP_OF_BLOOD.equals(MiscItems.internalName(stack)))) {
            return;
        }

        Scheduler.schedule(() -> sackChat(CUP_OF_BLOOD, "Click here to grab a Cup of Blood from sacks!"), 1);

        avoriusLastSent = System.currentTimeMillis();
    }

    private static boolean containsInLowerInventory(Predicate<ItemStack> predicate) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player, this returns false, so the prompt is still shown. Empty stacks are
        // skipped before the predicate runs.
        if (minecraft.player == null) {
            return false;
        }
        for (ItemStack stack : minecraft.player.getInventory()) {
            if (!stack.isEmpty() && predicate.test(stack)) {
                return true;
            }
        }
        return false;
    }

    private static void sackChat(String internalName, String label) {
        // Hyphens become colons, and the trailing 1 requests a single item. For example,
        // CUP_OF_BLOOD gives "/gfs CUP_OF_BLOOD 1".
        String command = "/gfs " + internalName.replace('-', ':') + " 1";
        // The label is shown in yellow. Clicking it runs the command, and hovering shows a short
        // hint.
        SkyMe.message(Component.literal("§e" + label).withStyle(style -> style
                .withClickEvent(CommandLinks.click(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to get from sacks!")))
        ));
    }

    /**
     * Tests only. Resets the cooldown timers.
     */
    public static void resetForTesting() {
        // Zeroing the timestamps lets the next matching message pass every cooldown at once.
        pabloLastSent = 0L;
        sirihLastSent = 0L;
        avoriusLastSent = 0L;
    }
}
