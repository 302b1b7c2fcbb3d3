/*
 * Tracks the trapper quest cycle as a small state machine and feeds the HUD, titles and world
 * markers from it. Status becomes ACTIVE on the quest-start chat line and WAITING with a countdown
 * when a quest ends. It returns to READY when onSecondPassed runs the countdown out or the tab
 * list shows Ready, and checkTabList can overwrite the countdown with the server's value. Entity
 * load and unload hooks keep the Trevor entity and the animal name-tag stands, which onRenderWorld
 * marks with beacon beams during a quest.
 */
package dev.altevo.skyme.features.misc.trevor;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jspecify.annotations.Nullable;

/**
 * Trevor the Trapper: the trapper's state (ready, cooldown, quest running) from chat and the tab
 * list, a title when he is ready again, his glow colour, a HUD with the cooldown, and the solver
 * that marks the hunted animal once its name tag loads.
 */
public final class TrevorFeatures {
    public static final String COOLDOWN_HUD_ID = "misc_trevor_cooldown";
    /**
     * The whole message must match. For example, "... near the Desert Mountain." sets the location
     * to "Desert Mountain" without the final period.
     */
    private static final Pattern QUEST_START = Pattern.compile("\\[NPC] Trevor: You can find your (?<rarity>[A-Z]+) animal near the (?<location>.+?)\\.");
    /**
     * Covers both ways a quest can end; ANIMAL_DIED repeats the second form to single out the
     * mob-died title.
     */
    private static final Pattern QUEST_DONE = Pattern.compile("Killing the animal rewarded you \\d+ pelts?\\.|Your mob died randomly, you are rewarded \\d+ pelts?\\.");
    private static final Pattern ANIMAL_DIED = Pattern.compile("Your mob died randomly, you are rewarded (?<pelts>\\d+) pelts?\\.");
    /**
     * Accepts "Trapper: Ready" or "Trapper Cooldown: 15s" with leading spaces; seconds is null
     * exactly when the value is Ready.
     */
    private static final Pattern TAB_COOLDOWN = Pattern.compile("\\s*Trapper(?: Cooldown)?: (?<value>Ready|(?<seconds>\\d+)s)");
    /**
     * Matches any name that contains one of these whole words.
     */
    private static final Pattern ANIMAL_TAG = Pattern.compile(".*\\b(?:Trackable|Untrackable|Undetected|Endangered|Elusive)\\b.*");
    /** Seconds Trevor waits after a finished quest when the tab list gives no time. */
    private static final int DEFAULT_COOLDOWN = 20;

    /** Trevor's state, with the glow and HUD colour for it. */
    public enum Status {
        READY(0xFF55FF55, "§aReady"),
        WAITING(0xFFFFFF55, "§eWaiting"),
        ACTIVE(0xFFFF5555, "§cQuest active");

        public final int color;
        final String label;

        Status(int color, String label) {
            this.color = color;
            this.label = label;
        }
    }

    private static Status status = Status.READY;
    /**
     * Seconds left while WAITING, counted down by one per onSecondPassed call.
     */
    private static int cooldownLeft = 0;
    private static @Nullable Entity trevor = null;
    /**
     * Name-tag stands of the hunted animal, collected only while a quest is ACTIVE.
     */
    private static final List<Entity> TARGETS = new ArrayList<>();
    private static String questLocation = "";
    /**
     * The latest area from onAreaChange, compared with questLocation for the "(here)" marker.
     */
    private static String area = "";

    private TrevorFeatures() {}

    public static @Nullable Entity trevorEntity() {
        return trevor;
    }

    public static Status currentStatus() {
        return status;
    }

    public static void onEntityLoad(Entity entity) {
        if (entity.getCustomName() == null) return;
        String name = MiscText.removeColor(entity.getCustomName().getString()).trim();
        // Targets are captured only when they load during an ACTIVE quest, and the name is matched
        // after colour stripping and trimming.
        if (name.equals("Trevor")) trevor = entity;
        else if (entity instanceof ArmorStand && ANIMAL_TAG.matcher(name).matches() && status == Status.ACTIVE) TARGETS.add(entity);
    }

    public static void onEntityUnload(Entity entity) {
        if (entity == trevor) trevor = null;
        TARGETS.remove(entity);
    }

    public static void resetTrapper() {
        // Status, cooldown and quest location are kept; only entity references and circles are
        // dropped.
        trevor = null;
        TARGETS.clear();
        TalbotCircles.resetCircles();
    }

    public static void onChat(String message) {
        // Every chat line reaches TalbotCircles before the quest patterns are tested, so readings
        // are captured in any status.
        TalbotCircles.onChat(message);
        Matcher start = QUEST_START.matcher(message);
        // A new quest clears old targets and circles and returns early, so the done pattern is not
        // tested as well.
        if (start.matches()) {
            status = Status.ACTIVE;
            questLocation = start.group("location");
            TARGETS.clear();
            TalbotCircles.resetCircles();
            return;
        }
        if (QUEST_DONE.matcher(message).matches()) {
            status = Status.WAITING;
            // Starts the fallback 20 s countdown, which checkTabList replaces when the tab list
            // shows a time.
            cooldownLeft = DEFAULT_COOLDOWN;
            TARGETS.clear();
            Matcher died = ANIMAL_DIED.matcher(message);
            // The title appears only for the random-death message, not for a kill.
            if (died.matches() && Trevor.config().mobDiedMessage) {
                TitleContainer.addTitle(new Title(Component.literal("§cMob died!")), 40);
            }
        }
    }

    /** Reads Trevor's cooldown from the tab list when it shows one. */
    public static void checkTabList() {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        // Only the first entry that matches the cooldown pattern is used; the return below skips
        // the rest.
        for (PlayerInfo info : connection.getListedOnlinePlayers()) {
            if (info.getTabListDisplayName() == null) continue;
            String line = MiscText.removeColor(info.getTabListDisplayName().getString());
            Matcher matcher = TAB_COOLDOWN.matcher(line);
            if (!matcher.matches()) continue;
            // Ready ends only a WAITING state, so it never ends an ACTIVE quest.
            if (matcher.group("seconds") == null) {
                if (status == Status.WAITING) becomeReady();
            } else if (status != Status.ACTIVE) {
                // A shown time moves READY to WAITING as well; during a quest it is ignored.
                status = Status.WAITING;
                cooldownLeft = Integer.parseInt(matcher.group("seconds"));
            }
            return;
        }
    }

    public static void onAreaChange(String newArea) {
        area = newArea;
    }

    public static void onTick() {
        // Targets that died or despawned drop out of the solver.
        TARGETS.removeIf(Entity::isRemoved);
    }

    public static void onSecondPassed() {
        if (status != Status.WAITING) return;
        // Pre-decrement: a value of 1 reaches 0 on the next second and turns READY.
        if (--cooldownLeft <= 0) becomeReady();
    }

    private static void becomeReady() {
        status = Status.READY;
        cooldownLeft = 0;
        if (Trevor.config().readyTitle) {
            TitleContainer.addTitleAndPlaySound(new Title(Component.literal("§aTrapper Ready")), 40);
        }
    }

    public static void onRenderWorld(WorldRender render) {
        if (Trevor.config().talbotCircles) TalbotCircles.render(render);
        // Circles are drawn in any status when enabled; beams need the solver on and an ACTIVE
        // quest.
        if (!Trevor.config().solver || status != Status.ACTIVE) return;
        for (Entity target : TARGETS) {
            // The name tag floats over the animal; the beam marks the block below it.
            render.submitBeaconBeam(BlockPos.containing(target.getX(), target.getY() - 2, target.getZ()), WorldRender.rgb(0x55FF55));
        }
    }

    static String statusLine() {
        return switch (status) {
            case WAITING -> "§eTrapper: §f" + cooldownLeft + "s";
            // Shows the location, or "quest active" when it is empty, and adds " (here)" when it
            // equals the current area string exactly.
            case ACTIVE -> "§cTrapper: §f" + (questLocation.isEmpty() ? "quest active" : questLocation)
                    + (questLocation.equals(area) ? " §a(here)" : "");
            case READY -> "§aTrapper: Ready";
        };
    }

    /** HUD element showing Trevor's cooldown. */
    public static final class CooldownElement extends HudElement {
        public CooldownElement() {
            super(COOLDOWN_HUD_ID, Component.translatable("skyme.misc.hud.trevorCooldown"));
        }

        @Override
        public boolean isEnabled() {
            return Trevor.config().cooldownGui;
        }

        @Override
        public boolean shouldRender() {
            // Visibility follows Trevor.isActive(), separately from the cooldownGui toggle checked
            // in isEnabled.
            return Trevor.isActive();
        }

        @Override
        public int width(boolean preview) {
            // Width and render pick the same text, so the measured size matches what is drawn.
            return Minecraft.getInstance().font.width(preview ? "§eTrapper: §f15s" : statusLine());
        }

        @Override
        public int height(boolean preview) {
            return Minecraft.getInstance().font.lineHeight;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
            graphics.text(Minecraft.getInstance().font, preview ? "§eTrapper: §f15s" : statusLine(), 0, 0, 0xFFFFFFFF, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return 10;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return 60;
        }
    }
}
