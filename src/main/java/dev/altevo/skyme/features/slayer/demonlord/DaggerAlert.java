package dev.altevo.skyme.features.slayer.demonlord;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Tells the player which dagger and attunement the Demonlord fight needs, with titles and a
 * sound, and tracks the current attunement for the hotbar highlight.
 */
public final class DaggerAlert {

    /** Attunement names in blaze tells and the wrong-dagger message. */
    private static final Pattern ATTUNEMENT = Pattern.compile("\\b(ASHEN|SPIRIT|CRYSTAL|AURIC)\\b");
    /** How far around the boss (or the player) attunement sources are collected. */
    private static final double RANGE = 16;

    /** Range around the scan origin for Wither Skeleton and Zombified Piglin tells. */
    private static final double DEMON_RANGE = 8;

    /** The striker is told their dagger isn't attuned to that element. */
    private static final Pattern WRONG_DAGGER = Pattern.compile(
            "Strike using the (ASHEN|SPIRIT|CRYSTAL|AURIC) attunement on your dagger!");

    /** Ticks a candidate must hold before it is announced. */
    private static final int STABLE_TICKS = 3;
    /** Ticks each title stays on screen. */
    private static final int TITLE_TICKS = 40;
    /** Ticks without a fight before the state resets. */
    private static final int GRACE_TICKS = 60;

    /** Wrong dagger family in the main hand: red. */
    public static final int WRONG_DAGGER_COLOR = 0x90FF3030;
    /** Matching dagger outside the main hand: green. */
    public static final int RIGHT_DAGGER_COLOR = 0x8030FF30;
    /** Right dagger, wrong attunement: yellow. */
    public static final int WRONG_MODE_COLOR = 0x90FFD030;

    /**
     * Hover names are matched by substring against names; pitch sets the alert sound and family is
     * the fallback title text.
     */
    public enum Dagger {
        TWILIGHT("Twilight", ChatFormatting.LIGHT_PURPLE, 1.5f,
                List.of("Deathripper Dagger", "Mawdredge Dagger", "Twilight Dagger")),
        FIREDUST("Firedust", ChatFormatting.GOLD, 0.75f,
                List.of("Pyrochaos Dagger", "Kindlebane Dagger", "Firedust Dagger"));

        final String family;
        final ChatFormatting color;
        final float pitch;
        final List<String> names;

        Dagger(String family, ChatFormatting color, float pitch, List<String> names) {
            this.family = family;
            this.color = color;
            this.pitch = pitch;
            this.names = names;
        }
    }

    /**
     * Constant names must equal the regex capture groups, because valueOf is applied to them. Each
     * attunement belongs to exactly one dagger family.
     */
    public enum Attunement {
        ASHEN(ChatFormatting.GRAY, Dagger.FIREDUST),
        AURIC(ChatFormatting.YELLOW, Dagger.FIREDUST),
        SPIRIT(ChatFormatting.WHITE, Dagger.TWILIGHT),
        CRYSTAL(ChatFormatting.AQUA, Dagger.TWILIGHT);

        public final ChatFormatting color;
        public final Dagger dagger;

        Attunement(ChatFormatting color, Dagger dagger) {
            this.color = color;
            this.dagger = dagger;
        }
    }

    /**
     * A candidate must be seen for enough consecutive ticks before it is announced.
     */
    private static @Nullable Attunement candidate;
    private static int candidateTicks;
    /**
     * The last announced attunement, so the same one is not announced again every tick.
     */
    private static @Nullable Attunement announced;
    /** The attunement the current fight needs, or null when unknown. */
    private static @Nullable Attunement current;
    private static int ticksWithoutFight;
    private static long lastChatAlert;
    /**
     * The titles now on screen, kept so the next announcement can remove them.
     */
    private static List<Title> shown = List.of();

    private DaggerAlert() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client ->
                Slayers.safe("blaze dagger alert", () -> tick(client)));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) Slayers.safe("blaze dagger alert chat", () -> onChat(message.getString()));
        });
    }

    /**
     * Chat fallback: the wrong-dagger message announces the attunement it names, at most once a second.
     */
    static void onChat(String message) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!Slayers.config().blazeSlayer.daggerAlert
                || !Slayers.active() || player == null || !chatAlertAllowed(player)) return;
        String clean = ChatFormatting.stripFormatting(message);
        // stripFormatting may return null, so an empty string is matched instead.
        Matcher warn = WRONG_DAGGER.matcher(clean == null ? "" : clean);
        if (!warn.find()) return;
        long now = System.currentTimeMillis();
        // At most one chat alert per 1000 ms. lastChatAlert starts at 0, so the first message
        // always passes.
        if (now - lastChatAlert < 1000) return;
        lastChatAlert = now;
        Attunement attunement = Attunement.valueOf(warn.group(1));
        // Marking the candidate as already stable stops the tick loop from restarting the count
        // for the same attunement.
        candidate = attunement;
        candidateTicks = STABLE_TICKS;
        announce(attunement, player);
    }

    private static SlayerConfig.AlertScope scope() {
        return Slayers.config().alertFilter.daggerTitles;
    }

    /**
     * Whether a chat warning may raise the alert under the configured scope.
     */
    private static boolean chatAlertAllowed(LocalPlayer player) {
        if (scope() == SlayerConfig.AlertScope.EVERYONE) return true;
        // In the non-everyone scopes, a fight owned by someone else never raises the alert.
        if (SlayerOwnership.fightIsSomeoneElses()) return false;
        // Otherwise only your own Demonlord boss allows it.
        return ownBoss(player) != null
                || SlayerOwnership.yourBossIsUp(SlayerType.DEMONLORD);
    }

    private static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        BlazeSlayerConfigView gates = new BlazeSlayerConfigView();
        // Tracking continues while either the alert or the highlight is on; with both off the
        // state is cleared every tick.
        if ((!gates.alert() && !gates.hotbar())
                || !Slayers.active() || player == null) {
            reset();
            return;
        }
        Entity boss = targetBoss(player);
        if (boss == null) {
            // Reset only after the whole grace window, so a brief detection miss
            // keeps the current attunement.
            if (++ticksWithoutFight >= GRACE_TICKS) reset();
            return;
        }
        ticksWithoutFight = 0;
        Nearest found = nearestAttunement(player, boss);
        // With no tell in range, current and candidate keep their last values.
        if (found == null) return;
        current = found.attunement();
        // A different attunement restarts the stability count.
        if (found.attunement() != candidate) {
            candidate = found.attunement();
            candidateTicks = 0;
        }
        // Only the alert debounces; the highlight tracks the live attunement
        // the instant it changes.
        int requiredStableTicks = found.fromBoss() ? 1 : STABLE_TICKS;
        // Example: a Wither Skeleton tell counts 1, 2, 3 and is announced on its third consecutive
        // tick. A boss or blaze tell is announced on its first tick. gates.alert() comes last, so
        // the candidate still counts while only the highlight is on.
        if (++candidateTicks >= requiredStableTicks
                && found.attunement() != announced && gates.alert()) announce(found.attunement(), player);
    }

    /**
     * Reads the config on every call, so changes take effect on the next tick.
     */
    private record BlazeSlayerConfigView() {
        boolean alert() {
            return Slayers.config().blazeSlayer.daggerAlert;
        }
        boolean hotbar() {
            return Slayers.config().blazeSlayer.daggerHotbarHighlight;
        }
    }

    /**
     * Your own Demonlord boss, or in everyone mode the nearest Demonlord boss tag.
     */
    private static @Nullable Entity targetBoss(LocalPlayer player) {
        Entity boss = ownBoss(player);
        // Everyone mode has no ownership to scope by: the nearest Demonlord is the fight.
        if (boss == null && scope() == SlayerConfig.AlertScope.EVERYONE) {
            return SlayerOwnership.nearestBossTag(player.level(), player.position(),
                    SlayerType.DEMONLORD, RANGE);
        }
        return boss;
    }

    /**
     * Your Demonlord boss: the tracked boss fight if it is yours, otherwise, during a Demonlord
     * quest, a nearby armor stand carrying your own owner line.
     */
    static @Nullable Entity ownBoss(LocalPlayer player) {
        if (!SlayerManager.isInSlayerQuest()) return null;
        SlayerManager.BossFight boss = SlayerManager.getBossFight();
        if (boss != null && boss.playerBoss && boss.slayerType == SlayerType.DEMONLORD) {
            // Once the boss entity dies, its armor stand is returned so the fight is still found.
            return boss.boss.isAlive() ? boss.boss : boss.armorStand;
        }
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        if (quest != null && quest.slayerType == SlayerType.DEMONLORD) {
            // No tracked fight yet: the first armor stand within 32 blocks with your owner line.
            for (ArmorStand stand : player.level().getEntitiesOfClass(ArmorStand.class,
                    player.getBoundingBox().inflate(32),
                    s -> s.hasCustomName()
                            && SlayerOwnership.parseOwner(s.getName().getString()) != null
                            && SlayerOwnership.isOwnLine(s.getName().getString()))) return stand;
        }
        return null;
    }

    /** Nearest attunement tell and whether it came from the boss or a blaze rather than a Wither Skeleton or Zombified Piglin. */
    record Nearest(Attunement attunement, boolean fromBoss) {
    }

    /**
     * The attunement tell nearest to the player among the boss, blazes within 3 blocks of the scan
     * origin and Wither Skeletons or Zombified Piglins within 8 blocks, skipping other players' mobs
     * unless the scope is everyone.
     */
    static @Nullable Nearest nearestAttunement(LocalPlayer player, Entity boss) {
        // A dead boss leaves the player as the scan origin.
        Entity anchor = boss.isAlive() ? boss : player;
        Nearest nearest = null;
        double nearestDistSqr = Double.MAX_VALUE;
        // The 16-block box is only a prefilter: blazes must be within 3 blocks of the anchor and
        // Wither Skeletons or Zombified Piglins within 8. The boss counts anywhere inside the box.
        for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class,
                anchor.getBoundingBox().inflate(RANGE),
                e -> e.isAlive() && !(e instanceof ArmorStand)
                        && (e == boss
                                || e.getType() == EntityTypes.BLAZE && e.distanceTo(anchor) <= 3
                                || (e instanceof WitherSkeleton || e instanceof ZombifiedPiglin)
                                        && e.distanceTo(anchor) <= DEMON_RANGE))) {
            Attunement attunement = attunementOf(entity);
            if (attunement == null) continue;
            // Outside everyone mode, tells on mobs owned by other players are ignored.
            if (scope() != SlayerConfig.AlertScope.EVERYONE
                    && SlayerOwnership.ownerOf(entity) == SlayerOwnership.Owner.SOMEONE_ELSE) continue;
            // Tells are ranked by distance to the player, not to the anchor. Squared distance
            // gives the same order without a square root.
            double distanceSqr = entity.distanceToSqr(player);
            // Strict comparison means that of two equally distant tells, the first found wins.
            if (distanceSqr < nearestDistSqr) {
                nearestDistSqr = distanceSqr;
                nearest = new Nearest(attunement,
                        !(entity instanceof WitherSkeleton
                                || entity instanceof ZombifiedPiglin));
            }
        }
        return nearest;
    }

    /**
     * The attunement of a dagger: from its item type, otherwise from its "Attuned: " lore line.
     */
    public static @Nullable Attunement attunementOfDagger(ItemStack dagger) {
        // The item type decides before any lore: a golden sword is always AURIC.
        if (dagger.is(Items.GOLDEN_SWORD)) return Attunement.AURIC;
        if (dagger.is(Items.STONE_SWORD)) return Attunement.ASHEN;
        if (dagger.is(Items.DIAMOND_SWORD)) return Attunement.CRYSTAL;
        if (dagger.is(Items.IRON_SWORD)) return Attunement.SPIRIT;
        for (String line : ItemUtils.getLoreStrings(dagger)) {
            String clean = ChatFormatting.stripFormatting(line);
            // The first "Attuned: " line decides, even when it names no known attunement.
            if (clean != null && clean.startsWith("Attuned: ")) return parse(clean);
        }
        return null;
    }

    /** The dagger family named in the item's hover name. */
    public static @Nullable Dagger daggerOf(ItemStack item) {
        if (item.isEmpty()) return null;
        String name = item.getHoverName().getString();
        for (Dagger dagger : Dagger.values()) {
            for (String namePart : dagger.names) {
                // Families are checked in declaration order, so Twilight names win over Firedust
                // names.
                if (name.contains(namePart)) return dagger;
            }
        }
        return null;
    }

    /**
     * Hotbar highlight colour for a slot against the current fight's attunement, or 0.
     */
    public static int hotbarHighlight(int slot, ItemStack item) {
        Attunement attunement = current;
        LocalPlayer player = Minecraft.getInstance().player;
        if (attunement == null || player == null || !Slayers.config().blazeSlayer.daggerHotbarHighlight
                || !Slayers.active()) return 0;
        return hotbarHighlight(attunement, slot, item, player.getInventory().getSelectedSlot(),
                player.getInventory().getSelectedItem());
    }

    /**
     * The selected slot shows whether the held dagger is wrong; while it is the wrong family,
     * other slots holding the right family are marked.
     */
    public static int hotbarHighlight(Attunement attunement, int slot, ItemStack item,
                                      int selectedSlot, ItemStack selectedItem) {
        // With no dagger held, no slot is highlighted.
        Dagger dagger = daggerOf(selectedItem);
        if (dagger == null) return 0;
        boolean wrongFamily = dagger != attunement.dagger;
        if (slot == selectedSlot) {
            if (wrongFamily) return WRONG_DAGGER_COLOR;
            // A held dagger of the right family is unmarked if its attunement matches, yellow
            // otherwise.
            return attunementOfDagger(selectedItem) == attunement ? 0 : WRONG_MODE_COLOR;
        }
        // Other slots are marked only while the held dagger is the wrong family. Example: ASHEN is
        // needed and a Twilight dagger is held. The held slot is red. A Firedust slot is green if
        // it is a stone sword or attuned ASHEN, yellow otherwise.
        if (!wrongFamily || daggerOf(item) != attunement.dagger) return 0;
        return attunementOfDagger(item) == attunement ? RIGHT_DAGGER_COLOR : WRONG_MODE_COLOR;
    }

    /**
     * The attunement named on the armor-stand tags attached to an entity
     * ({@link SlayerManager#getEntityArmorStands}).
     */
    public static @Nullable Attunement attunementOf(LivingEntity entity) {
        // Tags within 2.5 are read; the first one naming an attunement wins.
        for (ArmorStand tag : SlayerManager.getEntityArmorStands(entity, 2.5f)) {
            Attunement attunement = parse(tag.getName().getString());
            if (attunement != null) return attunement;
        }
        return null;
    }

    public static @Nullable Attunement parse(String line) {
        String clean = ChatFormatting.stripFormatting(line);
        Matcher found = ATTUNEMENT.matcher(clean == null ? "" : clean);
        // The word boundaries reject names embedded in longer words, so valueOf only ever sees one
        // of the four constants.
        return found.find() ? Attunement.valueOf(found.group(1)) : null;
    }

    private static void announce(Attunement attunement, LocalPlayer player) {
        announced = attunement;
        // The previous pair is removed first, so only the newest two titles are on screen.
        shown.forEach(TitleContainer::removeTitle);
        // One title names the dagger, the other the attunement.
        String weapon = daggerName(player, attunement.dagger);
        shown = List.of(
                new Title(daggerText(attunement, weapon)),
                new Title(attunementText(attunement)));
        shown.forEach(title -> TitleContainer.addTitle(title, TITLE_TICKS));
        SkyMeSounds.play(SkyMeSound.BLAZE_DAGGER,
                () -> player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.25f, attunement.dagger.pitch));
    }

    /** The dagger title in the family's colour. */
    public static MutableComponent daggerText(Attunement attunement, String dagger) {
        return Component.literal(dagger).withStyle(attunement.dagger.color, ChatFormatting.BOLD);
    }

    /** The attunement title in the attunement's colour. */
    public static MutableComponent attunementText(Attunement attunement) {
        return Component.literal(attunement.name()).withStyle(attunement.color, ChatFormatting.BOLD);
    }

    /** The name of a family dagger in the player's inventory without " Dagger", otherwise the bare family. */
    static String daggerName(LocalPlayer player, Dagger dagger) {
        // Names are the outer loop, so an earlier-listed name wins regardless of slot. Example: a
        // Deathripper Dagger anywhere beats a Twilight Dagger in slot 0 and gives "Deathripper".
        for (String name : dagger.names) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack item = player.getInventory().getItem(slot);
                if (!item.isEmpty() && item.getHoverName().getString().contains(name)) {
                    return name.replace(" Dagger", "");
                }
            }
        }
        return dagger.family;
    }

    /**
     * Clearing announced lets the same attunement be announced again in the next fight.
     * lastChatAlert and the shown titles are kept.
     */
    private static void reset() {
        candidate = null;
        candidateTicks = 0;
        announced = null;
        current = null;
        ticksWithoutFight = 0;
    }

    // For tests
    public static @Nullable Attunement currentForTesting() {
        return current;
    }

    public static void resetForTesting() {
        reset();
    }

    public static void chatForTesting(String message) {
        // Clears the one-second throttle so each test message is processed.
        lastChatAlert = 0;
        onChat(message);
    }

    public static @Nullable Attunement announcedForTesting() {
        return announced;
    }
}
