/*
 * Fabric client entry point for the SkyMe mod. On client start-up it initializes shared
 * infrastructure, then each feature group, then the price and repository services with the Kuudra
 * price wiring, and finally commands, update watchers and the patch-notes popup, all in one fixed
 * sequence. Static fields hold the mod id, the logger, the version read from loader metadata and
 * the key-mapping category. Static helpers build namespaced identifiers and a coloured "[SkyMe]"
 * prefix, and use that prefix to show messages to the local player.
 */
package dev.altevo.skyme;

import dev.altevo.skyme.api.ApiKeys;
import dev.altevo.skyme.command.SkyMeCommand;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.AuctionFeatures;
import dev.altevo.skyme.features.capes.Capes;
import dev.altevo.skyme.features.chat.ChatFilters;
import dev.altevo.skyme.features.chat.ChatHeads;
import dev.altevo.skyme.features.chat.ChatPing;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.chat.SackWorth;
import dev.altevo.skyme.features.chat.customrank.CustomRank;
import dev.altevo.skyme.features.chat.extras.ChatExtras;
import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.clientvisuals.ClientVisuals;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.containers.ContainersFeatures;
import dev.altevo.skyme.features.crimson.CrimsonStorage;
import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.features.dungeon.DungeonState;
import dev.altevo.skyme.features.dungeon.PartyQueueCommands;
import dev.altevo.skyme.features.dungeonmap.DungeonMapFeatures;
import dev.altevo.skyme.features.dungeons.DungeonsFeatures;
import dev.altevo.skyme.features.events.ShEvents;
import dev.altevo.skyme.features.fancybars.FancyStatusBars;
import dev.altevo.skyme.features.fancybars.StatusBarTracker;
import dev.altevo.skyme.features.fancybars.VanillaStyleManaBar;
import dev.altevo.skyme.features.fishing.FishingHelper;
import dev.altevo.skyme.features.fishing.FishingHookDisplayHelper;
import dev.altevo.skyme.features.fishing.FishingHud;
import dev.altevo.skyme.features.fishing.HotspotCircles;
import dev.altevo.skyme.features.fishing.LavaReplacement;
import dev.altevo.skyme.features.fishing.PetTracker;
import dev.altevo.skyme.features.fishing.SeaCreatureTracker;
import dev.altevo.skyme.features.fishing.SkyHanniHookDisplay;
import dev.altevo.skyme.features.fishing.TrophyFishNumbers;
import dev.altevo.skyme.features.fishing.extras.FishingExtras;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingCrimson;
import dev.altevo.skyme.features.fliptracker.FlipTracker;
import dev.altevo.skyme.features.fonts.SkyMeFonts;
import dev.altevo.skyme.features.foraging.ForagingFeatures;
import dev.altevo.skyme.features.garden.GardenFeatures;
import dev.altevo.skyme.features.garden.extras.GardenExtras;
import dev.altevo.skyme.features.helpers.HelpersFeatures;
import dev.altevo.skyme.features.hudkit.HudKit;
import dev.altevo.skyme.features.hunting.HuntingFeatures;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.islandhud.IslandHuds;
import dev.altevo.skyme.features.itemlist.ItemList;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.items.cooldowns.ItemCooldownsFeature;
import dev.altevo.skyme.features.items.dungeonprofit.DungeonProfit;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.items.qol.SbaTooltipFeatures;
import dev.altevo.skyme.features.items.salvage.SalvageHelper;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.features.items.tooltip.MuseumDonations;
import dev.altevo.skyme.features.items.tooltip.PriceTooltips;
import dev.altevo.skyme.features.items.tooltipscroll.TooltipScroll;
import dev.altevo.skyme.features.kuudra.KuudraFeatures;
import dev.altevo.skyme.features.kuudra.profit.KuudraPrices;
import dev.altevo.skyme.features.locations.LocationsFeatures;
import dev.altevo.skyme.features.materials.MaterialsFeatures;
import dev.altevo.skyme.features.mining.MiningFeatures;
import dev.altevo.skyme.features.misc.BetterHurtCam;
import dev.altevo.skyme.features.misc.MiscImport;
import dev.altevo.skyme.features.misc.SbaLocation;
import dev.altevo.skyme.features.misc.TpsCounter;
import dev.altevo.skyme.features.misc.attribute.Attributes;
import dev.altevo.skyme.features.misc.backpacksound.BackpackOpeningSound;
import dev.altevo.skyme.features.misc.bait.RemainingBaitsDisplay;
import dev.altevo.skyme.features.misc.bits.BitsApi;
import dev.altevo.skyme.features.misc.bits.BitsPerCookieVisual;
import dev.altevo.skyme.features.misc.bits.NoBitsWarning;
import dev.altevo.skyme.features.misc.buffs.BuffAlerts;
import dev.altevo.skyme.features.misc.commands.BetterWiki;
import dev.altevo.skyme.features.misc.commands.OpenLastStorage;
import dev.altevo.skyme.features.misc.discord.DiscordRPC;
import dev.altevo.skyme.features.misc.effects.BuffStatusOverlay;
import dev.altevo.skyme.features.misc.effects.NonGodPotEffectDisplay;
import dev.altevo.skyme.features.misc.effects.PotionToggleTint;
import dev.altevo.skyme.features.misc.equipment.SkyblockEquipment;
import dev.altevo.skyme.features.misc.events.MiscEvents;
import dev.altevo.skyme.features.misc.hannimisc.HanniMisc;
import dev.altevo.skyme.features.misc.hide.EntityHiding;
import dev.altevo.skyme.features.misc.hudqol.HudQol;
import dev.altevo.skyme.features.misc.menus.MenusFeatures;
import dev.altevo.skyme.features.misc.minion.Minions;
import dev.altevo.skyme.features.misc.party.PartyCommands;
import dev.altevo.skyme.features.misc.pathfind.NavigationHelper;
import dev.altevo.skyme.features.misc.pet.PetCandyUsedDisplay;
import dev.altevo.skyme.features.misc.pet.PetDisplay;
import dev.altevo.skyme.features.misc.pickuplog.PickupLog;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profit.ActivityProfitHud;
import dev.altevo.skyme.features.misc.quiver.Quiver;
import dev.altevo.skyme.features.misc.reminders.Reminders;
import dev.altevo.skyme.features.misc.sbachat.SbaChat;
import dev.altevo.skyme.features.misc.seacreature.RareCatches;
import dev.altevo.skyme.features.misc.spotify.SpotifyController;
import dev.altevo.skyme.features.misc.tabcomplete.CallTabComplete;
import dev.altevo.skyme.features.misc.tabcomplete.ShowItemTabComplete;
import dev.altevo.skyme.features.misc.tabcomplete.WarpTabComplete;
import dev.altevo.skyme.features.misc.totem.TotemOfCorruption;
import dev.altevo.skyme.features.misc.trevor.Trevor;
import dev.altevo.skyme.features.misc.warnings.Warnings;
import dev.altevo.skyme.features.records.RecordSync;
import dev.altevo.skyme.features.rift.RiftFeatures;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shinventory.ShInventory;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.superanimations.SuperAnimations;
import dev.altevo.skyme.features.tools.ToolsFeatures;
import dev.altevo.skyme.features.visuals.BuiltinPacks;
import dev.altevo.skyme.features.visuals.GyroOverlay;
import dev.altevo.skyme.features.visuals.teleport.PredictiveSmoothAOTE;
import dev.altevo.skyme.features.waypointer.SkyMeWaypoints;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.ui.SkyMeUiPack;
import dev.altevo.skyme.ui.patchnotes.WhatsNewPopup;
import dev.altevo.skyme.update.SelfUpdater;
import dev.altevo.skyme.update.UpstreamWatcher;
import dev.altevo.skyme.util.AsyncFileWriter;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.ItemsNetworth;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.price.SbaLowestBinPrices;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a ClientModInitializer, Fabric calls onInitializeClient during client start-up. Every other
 * member is static, so the rest of the mod reaches these helpers without an instance.
 */
public class SkyMe implements ClientModInitializer {
    /**
     * Used both as the identifier namespace in id() and as the key for the mod-container lookup
     * that sets VERSION. It must match the id in the mod's metadata, or class initialization
     * fails.
     */
    public static final String MOD_ID = "skyme";
    public static final Logger LOGGER = LoggerFactory.getLogger("SkyMe");
    /**
     * Assigned once in the static block below, not inline, because its value comes from a chain of
     * loader calls.
     */
    public static final String VERSION;
    /**
     * Static initializers run in source order, so this category is registered before VERSION is
     * resolved. Registration happens once per class load, under the identifier built by
     * id("main"), which is skyme:main.
     */
    public static final KeyMapping.Category KEYBINDING_CATEGORY = KeyMapping.Category.register(SkyMe.id("main"));

    static {
        // orElseThrow throws NoSuchElementException if no container is found for MOD_ID. Inside a
        // static initializer that becomes an ExceptionInInitializerError, and this class cannot be
        // used at all. getFriendlyString gives the human-readable version text.
        VERSION = FabricLoader.getInstance()
                .getModContainer(MOD_ID)
                .orElseThrow()
                .getMetadata()
                .getVersion()
                .getFriendlyString();
    }


    /**
     * Initialization order matters here: each group below runs only after the groups above it have
     * finished their init. Reordering calls can let a feature run before a service it uses has
     * been set up.
     */
    @Override
    public void onInitializeClient() {
        // Core services come first, so any later feature init that uses config, API keys, the
        // scheduler or SkyBlock state runs after these are set up.
        AsyncFileWriter.init();
        SkyMeConfigManager.init();
        ApiKeys.load();
        Scheduler.init();
        SkyblockState.init();

        // HUD and title handling start before any feature group below.
        HudManager.init();
        TitleContainer.init();

        // PetTracker is set up ahead of the fishing helpers and HUDs that follow.
        PetTracker.init();

        FishingHelper.init();
        FishingHookDisplayHelper.init();
        SkyHanniHookDisplay.init();
        SeaCreatureTracker.init();
        FishingHud.init();

        // DungeonState is initialized before PartyQueueCommands and DungeonsFeatures, which come
        // right after it in the sequence.
        DungeonState.init();
        PartyQueueCommands.init();
        DungeonsFeatures.init();

        // Chat-related features are initialized together as a block.
        ChatHeads.init();
        CustomRank.init();
        ChatPing.init();
        ChatFilters.init();
        CopyBigDrops.init();
        SackWorth.init();
        ChatPatches.init();
        ChatExtras.init();

        // Sound, resource-pack, UI-pack, font, cape and record features.
        SoundControl.init();
        BetterHurtCam.init();
        BuiltinPacks.init();
        SkyMeUiPack.init();
        SkyMeFonts.init();
        Capes.init();
        RecordSync.init();

        SkyMeWaypoints.init();
        GyroOverlay.init();
        ClientVisuals.init();

        LavaReplacement.init();
        TrophyFishNumbers.init();
        HotspotCircles.init();
        PredictiveSmoothAOTE.init();



        // Container features start before the large miscellaneous block below.
        ContainersFeatures.init();

        // Miscellaneous features; most of them initialize independently, as single init calls in
        // sequence.
        SbaLocation.init();
        MiscImport.init();
        PetDisplay.init();
        SkyblockEquipment.init();

        BackpackOpeningSound.init();
        RemainingBaitsDisplay.init();
        RareCatches.init();
        PickupLog.init();
        Warnings.init();
        DiscordRPC.init();
        SpotifyController.init();
        TotemOfCorruption.init();
        PartyCommands.init();
        TpsCounter.init();
        HudQol.init();
        HudKit.init();
        WarpTabComplete.init();
        HanniMisc.init();
        NavigationHelper.init();
        ItemList.init();
        MenusFeatures.init();
        Quiver.init();
        Attributes.init();
        ShowItemTabComplete.init();
        CallTabComplete.init();
        BetterWiki.init();
        OpenLastStorage.init();
        BitsApi.init();
        NoBitsWarning.init();
        BuffAlerts.init();
        NonGodPotEffectDisplay.init();
        BuffStatusOverlay.init();
        PotionToggleTint.init();
        Reminders.init();
        ActivityProfitHud.init();
        BitsPerCookieVisual.init();
        PetCandyUsedDisplay.init();
        Trevor.init();
        Minions.init();
        MiscEvents.init();
        ProfileViewer.init();
        ShEvents.init();
        RiftFeatures.init();
        EntityHiding.init();

        // Repository and price services start before the tooltip, networth and profit features in
        // this block. They also start before the Kuudra wiring further down, which refers to
        // PriceService.
        NeuRepoManager.init();
        PriceService.init();
        SbaLowestBinPrices.init();
        ItemsChatState.init();
        ItemProtection.init();
        TooltipScroll.init();
        MuseumDonations.init();
        AccessoriesHelper.init();
        ItemsNetworth.init();
        PriceTooltips.init();
        SalvageHelper.init();
        DungeonProfit.init();
        SbaTooltipFeatures.init();
        ItemCooldownsFeature.init();

        DungeonMapFeatures.init();
        KuudraFeatures.init();
        // Gives KuudraPrices its price lookup as a method reference, so each lookup goes through
        // PriceService.getItemPrice at call time rather than using a snapshot of prices.
        KuudraPrices.setSource(PriceService::getItemPrice);
        // The demand condition is a supplier, so it reads enableProfitCalculator from the current
        // config each time it is called instead of capturing the value now. A later config change
        // is then seen without registering again.
        PriceService.addDemand(PriceService.Source.BAZAAR,
                () -> SkyMeConfigManager.get().kuudra.chestProfit.enableProfitCalculator);
        // Lowest-BIN prices use the same flag, so both price sources follow the Kuudra chest
        // profit calculator setting together.
        PriceService.addDemand(PriceService.Source.LOWEST_BINS,
                () -> SkyMeConfigManager.get().kuudra.chestProfit.enableProfitCalculator);

        Slayers.init();
        Combat.init();
        CrimsonStorage.init();
        ShFishingCrimson.init();
        FishingExtras.init();
        AuctionFeatures.init();
        ToolsFeatures.init();
        FlipTracker.init();
        MaterialsFeatures.init();
        IslandHuds.init();
        ArmorCustomization.init();

        MiningFeatures.init();
        ForagingFeatures.init();
        HuntingFeatures.init();
        HelpersFeatures.init();
        GardenFeatures.init();
        GardenExtras.init();

        LocationsFeatures.init();
        InventoryFeatures.init();
        ShInventory.init();
        ShDungeonChat.init();

        // The fancy status bars use initStatic rather than init; the vanilla-style mana bar and
        // the bar tracker follow it.
        FancyStatusBars.initStatic();
        VanillaStyleManaBar.init();
        StatusBarTracker.init();
        SbaChat.init();

        SuperAnimations.init();

        // The command tree, upstream and self-update watchers, and the what's-new popup run last,
        // after every feature has been initialized.
        SkyMeCommand.init();
        UpstreamWatcher.init();
        SelfUpdater.init();
        WhatsNewPopup.init();
    }


    /**
     * Builds an identifier in this mod's namespace. For example, id("main") gives skyme:main, the
     * key-mapping category registered above.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * A new component is built on each call, so a caller appending to the result never changes the
     * prefix another caller receives. The text reads "[SkyMe] ": dark-gray brackets, "Sky" and
     * "Me" in two fixed RGB colours, and a trailing space that separates the prefix from the
     * message.
     */
    public static MutableComponent prefix() {
        return Component.empty()
                .append(Component.literal("[").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Sky").withColor(0x55CDFC))
                .append(Component.literal("Me").withColor(0xF7A8B8))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Shows text in the local chat behind the mod prefix; nothing is sent to the server. With no
     * player present, for example on the title screen, the message is dropped without error.
     */
    public static void message(Component text) {
        Minecraft client = Minecraft.getInstance();
        // client.player is null whenever no world is loaded, so the call is skipped rather than
        // dereferencing null.
        if (client.player != null) {
            client.player.sendSystemMessage(prefix().append(text));
        }
    }
}
