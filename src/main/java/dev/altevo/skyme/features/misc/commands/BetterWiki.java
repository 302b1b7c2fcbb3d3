/*
 * Sends the player to the SkyBlock wiki from four entry points. Typed commands are caught before
 * sending: "/wiki", "/wiki <text>" and "/wikithis" are answered locally and cancelled. Clicks in
 * the SkyBlock Menu or in Guide menus, and a bindable key over a hovered slot, are handled too.
 * All of them go through open(), which either launches the browser or posts a clickable chat link,
 * depending on autoOpenWiki. Everything except the key check is gated on the enabled switch; the
 * command and click paths also require being on SkyBlock.
 */
package dev.altevo.skyme.features.misc.commands;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.SkyblockState;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Opens the official SkyBlock wiki: "/wiki [search]" and "/wikithis" are answered with the wiki
 * page (opened at once with auto open, else as a chat link), a key over a hovered item opens that
 * item's page, a click in a SkyBlock Guide menu opens the clicked entry's page, and the wiki item of
 * the SkyBlock Menu opens the wiki itself.
 */
public final class BetterWiki {
    static final String WIKI_URL = "https://wiki.hypixel.net/";
    /**
     * Search query base; searchUrl appends the encoded term and a scope parameter.
     */
    private static final String SEARCH_URL = WIKI_URL + "index.php?search=";
    /** Menu buttons that are never wiki entries. */
    private static final Set<String> NAVIGATION = Set.of("Go Back", "Close", "Next Page", "Previous Page");

    /**
     * Null until init() registers it; each key handler returns early while it is null.
     */
    private static @Nullable KeyMapping wikiKey = null;

    private BetterWiki() {}

    static CommandsConfig.BetterWiki config() {
        return SkyMeConfigManager.get().misc.commands.betterWiki;
    }

    public static void init() {
        wikiKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.wiki", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), SkyMe.KEYBINDING_CATEGORY));
        ClientSendMessageEvents.ALLOW_COMMAND.register(BetterWiki::onCommand);
    }

    /** Takes over "/wiki", "/wiki search" and "/wikithis"; false cancels sending them. */
    static boolean onCommand(String command) {
        // Returning true lets the command go to the server unchanged, so with the feature off
        // "/wiki" behaves as it normally would.
        if (!config().enabled || !SkyblockState.isOnSkyblock()) return true;
        String lower = command.trim().toLowerCase(Locale.ROOT);
        // Matched after trimming and lowercasing, so "/WIKI  " counts as the bare command.
        if (lower.equals("wiki")) {
            open(WIKI_URL, "the wiki");
            return false;
        }
        if (lower.startsWith("wiki ")) {
            // The search text is cut from the original command, not the lowercased one, so its
            // case is kept: "wiki Hyperion" searches "Hyperion".
            String search = command.trim().substring(5).trim();
            open(searchUrl(search), search);
            return false;
        }
        if (lower.equals("wikithis")) {
            var player = Minecraft.getInstance().player;
            ItemStack held = player == null ? ItemStack.EMPTY : player.getMainHandItem();
            // With an empty hand the command is sent to the server as typed.
            if (held.isEmpty()) return true;
            String name = MiscItems.cleanName(held);
            open(searchUrl(name), name);
            return false;
        }
        return true;
    }

    /** Container click hook; true when the click opened the wiki and must not reach the server. */
    public static boolean onSlotClick(AbstractContainerScreen<?> screen, @Nullable Slot slot, int slotId) {
        if (!config().enabled || slot == null || !slot.hasItem() || !SkyblockState.isOnSkyblock()) return false;
        String title = screen.getTitle().getString();
        String name = MiscItems.cleanName(slot.getItem());
        // The SkyBlock Menu check comes first, so a wiki item there opens the wiki's main page
        // rather than a search.
        if (config().menuOpenWiki && title.equals("SkyBlock Menu") && name.contains("Wiki")) {
            open(WIKI_URL, "the wiki");
            return true;
        }
        // Any non-blank entry in a menu whose title contains "Guide" becomes a search, except the
        // navigation buttons.
        if (config().skyblockGuide && title.contains("Guide") && !name.isBlank() && !NAVIGATION.contains(name)) {
            open(searchUrl(name), name);
            return true;
        }
        return false;
    }

    /** Key hook over a container: the wiki key opens the hovered item's page. */
    public static void onGuiKeyPress(@Nullable Slot hovered, KeyEvent event) {
        if (wikiKey == null || wikiKey.isUnbound() || !wikiKey.matches(event)) return;
        if (!config().enabled || hovered == null || !hovered.hasItem()) return;
        String name = MiscItems.cleanName(hovered.getItem());
        // Items whose cleaned name is blank open nothing.
        if (!name.isBlank()) open(searchUrl(name), name);
    }

    /** Opens a web page in the system browser. */
    public static void openUrl(String url) {
        Util.getPlatform().openUri(URI.create(url));
    }

    /** Sets the wiki key from another mod's key code (-1 or below: leave it). */
    public static void importKey(int keyCode) {
        // Negative codes mean the other mod had no key, and the current binding is kept.
        if (wikiKey == null || keyCode < 0) return;
        wikiKey.setKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        // The mapping table is rebuilt so that the new key takes effect, and the options are saved
        // so that it persists.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    static String searchUrl(String search) {
        // URLEncoder turns spaces into "+", so "Aspect of the End" is sent as "Aspect+of+the+End".
        return SEARCH_URL + URLEncoder.encode(search, StandardCharsets.UTF_8) + "&scope=internal";
    }

    /** Opens at once with auto open; otherwise posts a clickable link. */
    private static void open(String url, String what) {
        if (config().autoOpenWiki) {
            openUrl(url);
            return;
        }
        // The bare wiki address reads "Click to open the wiki."; a search reads "Click to open
        // <term> on the wiki."
        SkyMe.message(Component.literal("§7Click to open §e" + what + (url.equals(WIKI_URL) ? "§7." : " §7on the wiki."))
                .withStyle(style -> style.withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))));
    }
}
