/*
 * Finds the current area name by scanning the client's listed tab-list entries for display text of
 * the form "Area: <name>". The public overload walks the connection's players and passes each
 * entry's text to the string overload, returning the first non-null result; both return null when
 * no entry matches.
 */
package dev.altevo.skyme.features.waypointer.location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public final class TabListTexts {
    private static final Pattern AREA = Pattern.compile("^\\s*Area:\\s*(.+?)\\s*$");
    /**
     * Strips § formatting codes (the section sign plus one character) so that AREA matches plain
     * text.
     */
    private static final Pattern FORMATTING = Pattern.compile("§.");

    private TabListTexts() {
    }

    public static String areaName(final Minecraft minecraft) {
        final ClientPacketListener connection = minecraft == null ? null : minecraft.getConnection();
        if (connection == null) {
            return null;
        }
        for (final PlayerInfo player : connection.getListedOnlinePlayers()) {
            final Component name = player.getTabListDisplayName();
            if (name == null) {
                continue;
            }
            final String area = areaName(name.getString());
            if (area != null) {
                return area;
            }
        }
        return null;
    }

    static String areaName(final String raw) {
        if (raw == null || raw.indexOf("Area:") < 0) {
            return null;
        }
        final String plain = FORMATTING.matcher(raw).replaceAll("");
        final Matcher matcher = AREA.matcher(plain);
        if (!matcher.matches()) {
            return null;
        }
        // For "Area: " the regex backtracks so that group 1 is a single space, which trimming
        // turns into an empty string, so null is returned.
        final String value = matcher.group(1).trim();
        return value.isEmpty() ? null : value;
    }

}
