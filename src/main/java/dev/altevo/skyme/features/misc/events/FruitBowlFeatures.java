/*
 * Tracks whose Fruit Bowls the player has eaten from in the current world and shows this two ways.
 * onChat records each owner from the eating message into two insertion-ordered sets: one
 * lower-cased for lookups, one keeping the name as written for the HUD. onWorldChange empties
 * both. The Highlighter makes remote players holding a bowl glow, picking the colour from the
 * lower-cased set, and the Display HUD lists the names while any are recorded.
 */
package dev.altevo.skyme.features.misc.events;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Fruit Bowls: a player holding one can be eaten from once. Players holding a bowl glow in the
 * "can" colour until the player has eaten from theirs (read from chat), then in the "can not"
 * colour; a HUD lists the bowls eaten from in this world.
 */
public final class FruitBowlFeatures {
    public static final String HUD_ID = "misc_fruit_bowl";
    private static final String FRUIT_BOWL = "FRUIT_BOWL";
    /**
     * An optional "a fruit " and an optional bracketed rank before the name are skipped. The name
     * is a run of word characters, and anything may follow the possessive.
     */
    private static final Pattern ATE = Pattern.compile("You ate (?:a fruit )?from (?:\\[[^]]+] )?(?<name>\\w+)'s Fruit Bowl!?.*");

    /** Owners of the bowls eaten from, lower case. */
    private static final Set<String> EATEN = new LinkedHashSet<>();
    /**
     * Keeps the spelling first seen in chat; a name is added only when its lower-case form was
     * new, so each owner appears once.
     */
    private static final Set<String> EATEN_NAMES = new LinkedHashSet<>();

    private FruitBowlFeatures() {}

    static MiscEventsConfig.FruitBowl config() {
        return MiscEvents.config().fruitBowl;
    }

    static void init() {
        new Highlighter();
        HudManager.register(new Display());
    }

    static void tick(Minecraft client) {
        // Nothing to poll: holders are checked when the glow is computed.
    }

    static void onChat(String message) {
        Matcher matcher = ATE.matcher(message.trim());
        if (!matcher.matches()) return;
        String name = matcher.group("name");
        // For a repeat owner in any case, add returns false; "Steve" after "steve" keeps only the
        // first spelling for display.
        if (EATEN.add(name.toLowerCase(Locale.ROOT))) EATEN_NAMES.add(name);
    }

    static void onWorldChange() {
        EATEN.clear();
        EATEN_NAMES.clear();
    }

    static boolean holdsFruitBowl(Entity entity) {
        // Only other players count, and only by the internal name of their main-hand item.
        return entity instanceof RemotePlayer player && FRUIT_BOWL.equals(MiscItems.internalName(player.getMainHandItem()));
    }

    /** Glow for players holding a bowl. */
    private static final class Highlighter extends MobGlowAdder {
        @Override
        public int computeColour(Entity entity) {
            // Entities not holding a bowl get 0.
            if (!holdsFruitBowl(entity)) return 0;
            // The player's display name is lower-cased to look up EATEN, matching how onChat
            // stores it.
            return EATEN.contains(entity.getName().getString().toLowerCase(Locale.ROOT)) ? config().canNotColor : config().canColor;
        }

        @Override
        public boolean isEnabled() {
            return config().playerHighlighter && SkyblockState.skyblockFeaturesActive();
        }
    }

    /** HUD: the bowls eaten from in this world. */
    private static final class Display extends HudElement {
        Display() {
            super(HUD_ID, Component.translatable("skyme.misc.hud.fruitBowl"));
        }

        private static String text(boolean preview) {
            // The preview falls back to sample names when nothing has been eaten yet, so the
            // element still has text to size.
            if (preview && EATEN_NAMES.isEmpty()) return "§aFruit Bowls eaten: §f2 §7(Steve, Alex)";
            return "§aFruit Bowls eaten: §f" + EATEN_NAMES.size() + " §7(" + String.join(", ", EATEN_NAMES) + ")";
        }

        @Override
        public boolean isEnabled() {
            return config().display;
        }

        @Override
        public boolean shouldRender() {
            // With no names recorded the HUD stays hidden, even on SkyBlock.
            return SkyblockState.skyblockFeaturesActive() && !EATEN_NAMES.isEmpty();
        }

        @Override
        public int width(boolean preview) {
            // The width follows the current text, so the box grows with each name added.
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
            // The default position is x 10, y 120, whatever the screen size.
            return 10;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return 120;
        }
    }
}
