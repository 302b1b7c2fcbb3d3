package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiningConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.BazaarOrderTotals;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/**
 * Rewrites Professor Robot's missing-components list: every listed part name
 * becomes a Bazaar search link followed by its insta-buy price. Once the list
 * has ended, an offer compares the total of the missing parts with buying a
 * finished Precursor Apparatus.
 */
public final class ProfessorRobotHelper {
    private ProfessorRobotHelper() {
    }

    private static MiningConfig.CrystalHollows config() {
        return SkyMeConfigManager.get().mining.crystalHollows;
    }

    private static boolean enabled() {
        return config().professorRobotParts && SkyblockState.skyblockFeaturesActive();
    }

    private static final Pattern HEADER = Pattern.compile("^\\[NPC] Professor Robot: .*missing components");
    /** Part line text -> Bazaar id, for every component the robot can list. */
    static final Map<String, String> PARTS = new LinkedHashMap<>();

    static {
        PARTS.put("Electron Transmitter", "ELECTRON_TRANSMITTER");
        PARTS.put("FTX 3070", "FTX_3070");
        PARTS.put("Robotron Reflector", "ROBOTRON_REFLECTOR");
        PARTS.put("Superlite Motor", "SUPERLITE_MOTOR");
        PARTS.put("Control Switch", "CONTROL_SWITCH");
        PARTS.put("Synthetic Heart", "SYNTHETIC_HEART");
    }

    private static final String APPARATUS_NAME = "Precursor Apparatus";
    private static final String APPARATUS_ID = "PRECURSOR_APPARATUS";
    /** How long after a header part lines are still attributed to it. */
    private static final long LIST_MILLIS = 1_500L;

    private static long headerAt = 0L;
    private static final List<String> MISSING = new ArrayList<>();
    private static long lastPartAt = 0L;
    private static boolean offerScheduled = false;

    @Nullable
    private static Consumer<Component> sinkForTesting = null;

    public static void init() {
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) ->
                overlay || !enabled() ? message : onMessage(message));
        // Keep Bazaar prices loaded while the feature is on in the Crystal Hollows.
        PriceService.addDemand(PriceService.Source.BAZAAR,
                () -> config().professorRobotParts && MiningUtil.isInCrystalHollows());
    }

    /**
     * Rewrites the list header and the part lines that follow it: each part
     * name becomes a Bazaar search link, followed by its insta-buy price.
     */
    static Component onMessage(Component message) {
        // Formatting codes are removed first so the header pattern and the part names are matched
        // against plain text.
        String literal = ChatFormatting.stripFormatting(message.getString());
        long now = System.currentTimeMillis();
        // A header starts a new list and drops any parts gathered from an earlier one.
        if (HEADER.matcher(literal).find()) {
            headerAt = now;
            MISSING.clear();
        } else if (now - headerAt > LIST_MILLIS) {
            return message;
        }
        List<String> rewritten = new ArrayList<>();
        MutableComponent out = Component.empty();
        message.visit((style, text) -> {
            // The -1 limit keeps trailing empty strings, so "a\n" gives ["a", ""] and the newline
            // is appended back.
            String[] lines = text.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    out.append(Component.literal("\n").withStyle(style));
                }
                // Only the stripped text is looked up in PARTS. The output keeps the line as
                // received, with its leading spaces.
                String name = lines[i].strip();
                String id = PARTS.get(name);
                if (id == null) {
                    out.append(Component.literal(lines[i]).withStyle(style));
                    continue;
                }
                rewritten.add(name);
                out.append(Component.literal(lines[i]).withStyle(searchStyle(style, name)));
                OptionalDouble price = buyPrice(id);
                if (price.isPresent()) {
                    out.append(Component.literal(" (" + BazaarOrderTotals.compactCoins(price.getAsDouble()) + ")")
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
            }
            // Returning empty keeps the visit going through every styled segment.
            return Optional.empty();
        }, Style.EMPTY);
        // With no part line found, the original component is returned as is rather than the
        // rebuilt copy.
        if (rewritten.isEmpty()) {
            return message;
        }
        // Offer once the streamed list ends; debounced on the last streamed part.
        MISSING.addAll(rewritten);
        lastPartAt = now;
        // Only one check is pending at a time. Later parts just move lastPartAt forward.
        if (!offerScheduled) {
            offerScheduled = true;
            Scheduler.schedule(ProfessorRobotHelper::offerWhenListEnds, 2);
        }
        return out;
    }

    private static void offerWhenListEnds() {
        // This keeps polling until 100 ms pass with no new part line, so a list split over several
        // messages gives one offer.
        if (System.currentTimeMillis() - lastPartAt < 100L) {
            Scheduler.schedule(ProfessorRobotHelper::offerWhenListEnds, 2);
            return;
        }
        // The flag is cleared before the empty check so the next list can schedule again.
        offerScheduled = false;
        if (MISSING.isEmpty()) {
            return;
        }
        // The list is copied first, so clearing MISSING afterwards cannot change what the offer
        // was built from.
        send(apparatusOffer(List.copyOf(MISSING)));
        MISSING.clear();
    }

    /**
     * The finished Apparatus' insta-buy price, compared with the total of the
     * missing parts when every part has a price; the whole line is a Bazaar
     * search link for the Apparatus.
     */
    static Component apparatusOffer(List<String> missing) {
        OptionalDouble apparatus = buyPrice(APPARATUS_ID);
        double parts = 0.0;
        // This turns false if any part lacks a price. The parts total is then not shown, because a
        // partial sum would understate it.
        boolean known = true;
        for (String part : missing) {
            OptionalDouble price = buyPrice(PARTS.get(part));
            if (price.isPresent()) {
                parts += price.getAsDouble();
            } else {
                known = false;
            }
        }
        MutableComponent tail = Component.literal("Or buy a ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(APPARATUS_NAME).withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" instead").withStyle(ChatFormatting.GRAY));
        // Without an Apparatus price, the line gives no numbers at all.
        if (apparatus.isPresent()) {
            tail.append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(BazaarOrderTotals.compactCoins(apparatus.getAsDouble()))
                            .withStyle(ChatFormatting.GOLD));
            if (known) {
                // "part" for one missing part, "parts" otherwise, e.g. "the 3 missing parts".
                tail.append(Component.literal(" (the " + missing.size() + " missing part"
                                + (missing.size() == 1 ? "" : "s") + ": ").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(BazaarOrderTotals.compactCoins(parts)).withStyle(ChatFormatting.GOLD))
                        .append(Component.literal(")").withStyle(ChatFormatting.GRAY));
                // The tag appears only when the Apparatus costs strictly less. It does not appear
                // on a tie.
                if (apparatus.getAsDouble() < parts) {
                    tail.append(Component.literal(" - cheaper!").withStyle(ChatFormatting.GREEN));
                }
            }
        }
        // The click and hover go on the outer component, so the colored children inherit them
        // unless they set their own.
        return SkyMe.prefix().append(tail.withStyle(style -> searchStyle(style, APPARATUS_NAME)));
    }

    /** Keeps the given styling, adds the Bazaar search click and its hover hint. */
    private static Style searchStyle(Style style, String name) {
        return style.withClickEvent(CommandLinks.click("/bz " + name))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to search the Bazaar for " + name)
                        .withStyle(ChatFormatting.YELLOW)));
    }

    private static OptionalDouble buyPrice(String id) {
        PriceService.BazaarProduct product = PriceService.bazaar(id);
        // An id with no Bazaar product yields no price rather than failing.
        return product == null ? OptionalDouble.empty() : product.buyPrice();
    }

    private static void send(Component message) {
        if (sinkForTesting != null) {
            sinkForTesting.accept(message);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With no player, the offer is dropped.
        if (minecraft.player != null) {
            minecraft.gui.hud.getChat().addClientSystemMessage(message);
        }
    }

    /**
     * Test hook: captures sent messages instead of rendering them; pass null to
     * restore. Also clears any in-progress list state for a clean session.
     */
    public static void setSinkForTesting(@Nullable Consumer<Component> sink) {
        sinkForTesting = sink;
        headerAt = 0L;
        MISSING.clear();
    }
}
