/*
 * Picks a glow colour for hunting mobs in three areas: Galatea, Torrhus Canyon and the Safari.
 * init builds one MobGlowAdder subclass per area. Each subclass takes its isEnabled from the
 * matching ForagingUtil area check and maps an entity to a colour from the hunting config,
 * returning 0 when nothing matches. The Safari adder also limits most of its matches to one biome,
 * found from the player's block position or, for the forest, from the sidebar.
 */
package dev.altevo.skyme.features.hunting;

import dev.altevo.skyme.config.HuntingConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.foraging.ForagingUtil;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.turtle.Turtle;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;

public final class HuntingGlowAdders {
    /**
     * Head texture value that the Safari adder compares with the texture read from an item
     * display's stack to pick out rockmite mounds.
     */
    static final String ROCKMITE_MOUND = "ewogICJ0aW1lc3RhbXAiIDogMTc4MjgzMjk3Nzg1MSwKICAicHJvZmlsZUlkIiA6ICI3MDYwMDk0OTgyZDc0MTczYTNjZjg1Zjc1NjQ3MGE5YiIsCiAgInByb2ZpbGVOYW1lIiA6ICJpbmV4YWN0b3N0ZW50YXQiLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNWRiYWFiNzRkMWFjZDBhYmU5ZDA0YWJlOTkyODcyNWRlNWQ0NDk1ZmNiNjNiNjQ3MjI4Y2FmNjk0NGMyMDgwMCIsCiAgICAgICJtZXRhZGF0YSIgOiB7CiAgICAgICAgIm1vZGVsIiA6ICJzbGltIgogICAgICB9CiAgICB9CiAgfQp9";
    private static final Identifier CAVERN = Identifier.fromNamespaceAndPath("hypixel", "cavern");
    private static final Identifier FOREST = Identifier.fromNamespaceAndPath("hypixel", "forest");
    private static final Identifier HAUNTED = Identifier.fromNamespaceAndPath("hypixel", "haunted");

    /**
     * Set only by init, so these stay null until it runs.
     */
    private static Galatea galatea;
    private static Torrhus torrhus;
    private static Safari safari;

    private HuntingGlowAdders() {
    }

    /**
     * Calling this again replaces each adder with a new instance.
     */
    public static void init() {
        galatea = new Galatea();
        torrhus = new Torrhus();
        safari = new Safari();
    }

    /**
     * Every computeColour call reads the config through here, so setting changes take effect on
     * the next colour check without rebuilding the adders.
     */
    private static HuntingConfig config() {
        return ForagingUtil.hunting();
    }

    /**
     * Returns false when no level or player is loaded, and for positions outside the build height,
     * where the biome lookup is skipped.
     */
    static boolean isInBiome(final Identifier biome) {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) return false;
        final BlockPos position = minecraft.player.blockPosition();
        return level.isInsideBuildHeight(position) && level.getBiome(position).is(biome);
    }

    static boolean isInCavernBiome() {
        return ForagingUtil.isInSafari() && isInBiome(CAVERN);
    }

    /**
     * The forest matches either by the biome at the player's block position or by the sidebar's
     * area line containing "forest".
     */
    static boolean isInForestBiome() {
        return ForagingUtil.isInSafari() && (isInBiome(FOREST) || sidebarArea("forest"));
    }

    // The sidebar's area line is marked with the "\u23e3" symbol
    static boolean sidebarArea(final String area) {
        // Only the line is lower-cased, so area must already be lower case; "Forest" would never
        // match. An empty scoreboard gives false.
        for (final String line : SkyblockState.scoreboard())
            if (line.contains("\u23e3") && line.toLowerCase(Locale.ROOT).contains(area)) return true;
        return false;
    }

    static boolean isInHauntedBiome() {
        return ForagingUtil.isInSafari() && isInBiome(HAUNTED);
    }

    static final class Galatea extends MobGlowAdder {
        @Override
        public int computeColour(final Entity entity) {
            final var moongladeMobs = config().moongladeMobs;
            // Only green shulkers count as hideonleaf. Any mob whose toggle is off falls through
            // to 0.
            return switch (entity) {
                case Shulker shulker when moongladeMobs.highlightHideonleaf && shulker.getColor() == DyeColor.GREEN ->
                        moongladeMobs.hideonleafGlowColor;
                case Turtle _ when moongladeMobs.highlightShellwise -> moongladeMobs.shellwiseGlowColor;
                case Axolotl _ when moongladeMobs.highlightCoralot -> moongladeMobs.coralotGlowColor;
                default -> 0;
            };
        }

        @Override
        public boolean isEnabled() {
            return ForagingUtil.isInGalatea();
        }
    }

    static final class Torrhus extends MobGlowAdder {
        @Override
        public int computeColour(final Entity entity) {
            final var torrhusMobs = config().torrhusMobs;
            // Yellow, orange or brown shulkers count as hideonsun, and a parrot matches only in
            // its blue variant.
            return switch (entity) {
                case Shulker shulker when torrhusMobs.highlightHideonsun &&
                        (shulker.getColor() == DyeColor.YELLOW ||
                                shulker.getColor() == DyeColor.ORANGE ||
                                shulker.getColor() == DyeColor.BROWN) ->
                        torrhusMobs.hideonsunHighlightColor;
                case Parrot parrot when torrhusMobs.highlightBlueJay &&
                        parrot.getVariant() == Parrot.Variant.BLUE ->
                        torrhusMobs.blueJayHighlightColor;
                default -> 0;
            };
        }

        @Override
        public boolean isEnabled() {
            return ForagingUtil.isInTorrhusCanyon();
        }
    }

    static final class Safari extends MobGlowAdder {
        @Override
        public int computeColour(final Entity entity) {
            final var huntingConfig = config();
            final var cavernBiome = huntingConfig.cavernBiome;
            final var forestBiome = huntingConfig.forestBiome;
            final var hauntedBiome = huntingConfig.hauntedBiome;
            // Cases are tried in order, and a failed guard passes on to the next case. An item
            // display is tried as a rockmite mound, then as a green shulker box, then as a
            // duplico, and gets 0 if all three fail.
            return switch (entity) {
                // Guards run cheapest first: the config toggle, then the biome, then the head
                // texture and interpolation checks.
                case Display.ItemDisplay display when cavernBiome.highlightRockmiteMounds &&
                        isInCavernBiome() &&
                        DungeonsUtil.getHeadTexture(display.getItemStack()).equals(ROCKMITE_MOUND) &&
                        display.getPosRotInterpolationDuration() == 0 ->
                        cavernBiome.rockmiteMoundHighlightColor;
                case Shulker shulker when forestBiome.highlightHideonfloor &&
                        isInForestBiome() &&
                        shulker.getColor() == DyeColor.GREEN ->
                        forestBiome.hideonfloorHighlightColor;
                case Display.ItemDisplay display when forestBiome.highlightHideonfloor &&
                        isInForestBiome() &&
                        display.getItemStack().is(Items.DYED_SHULKER_BOX.green()) ->
                        forestBiome.hideonfloorHighlightColor;
                // A display with interpolation duration 3 gets the duplico colour when
                // isNotDuplico holds. For example, duration 3 holding a player head gets no colour
                // from this case.
                case Display.ItemDisplay display when hauntedBiome.highlightDuplico &&
                        isInHauntedBiome() &&
                        display.getPosRotInterpolationDuration() == 3 &&
                        isNotDuplico(display) ->
                        hauntedBiome.duplicoHighlightColor;
                // Any bat in the haunted biome takes the bloodbat colour.
                case Bat _ when hauntedBiome.highlightBloodbat && isInHauntedBiome() ->
                        hauntedBiome.bloodbatHighlightColor;
                default -> 0;
            };
        }

        /**
         * True unless the stack is a player head or a purple dyed shulker box.
         */
        private static boolean isNotDuplico(final Display.ItemDisplay display) {
            final var itemStack = display.getItemStack();
            return !(itemStack.is(Items.PLAYER_HEAD) || itemStack.is(Items.DYED_SHULKER_BOX.purple()));
        }

        /**
         * Enabled across the whole Safari, while the biome limits are applied inside
         * computeColour.
         */
        @Override
        public boolean isEnabled() {
            return ForagingUtil.isInSafari();
        }
    }
}
