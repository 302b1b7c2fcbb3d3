/*
 * Turns the current game data and the Discord settings into the texts and image keys shown as
 * Discord rich presence. The details and state lines come from the chosen DiscordStatus values,
 * the large image from the location mode, and the small image is always the logo with the mod
 * version.
 */
package dev.altevo.skyme.features.misc.discord;

import dev.altevo.skyme.SkyMe;

import org.jspecify.annotations.Nullable;

public record DiscordPresence(
        @Nullable String details,
        @Nullable String state,
        String largeImageKey,
        String largeImageText,
        String smallImageKey,
        String smallImageText
) {


    public static DiscordPresence build(DiscordData DATA, DiscordConfig CONFIG) {
        String location = DATA.location;
        String date = DATA.currentDate != null ? DATA.currentDate.toString() : "";
        // With no date the label begins with the separator, e.g. " - Hub".
        String islandLabel = String.format("%s - %s", date, location);
        String skymeVer = String.format("Using SkyMe v%s", version());

        // A null setting is treated as NONE, so display can always be called on it.
        DiscordStatus stateStatus   = (CONFIG.state   != null) ? CONFIG.state   : DiscordStatus.NONE;
        DiscordStatus detailsStatus = (CONFIG.details != null) ? CONFIG.details : DiscordStatus.NONE;

        return new DiscordPresence(
                detailsStatus.display(DATA, CONFIG, CONFIG.customDetails),
                stateStatus.display(DATA, CONFIG, CONFIG.customState),
                DiscordAssets.largeImageKey(DATA.mode),
                islandLabel,
                DiscordAssets.LOGO,
                skymeVer
        );
    }


    /**
     * Any failure while reading the version, errors included, yields ? instead of stopping the
     * presence from being built.
     */
    private static String version() {
        try {
            return SkyMe.VERSION;
        } catch (Throwable ignored) {
            return "?";
        }
    }
}
