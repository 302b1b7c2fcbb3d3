/*
 * Holds the party-command settings as public mutable fields initialised to their defaults, plus a
 * trust-level enum whose display text comes from the translation table rather than the constant
 * name.
 */
package dev.altevo.skyme.features.misc.party;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

public class PartyCommandsConfig {

    public boolean shortCommands = true;
    public boolean acceptLastInvite = true;
    public boolean partyKickReason = false;
    public boolean joinShortcuts = true;
    public boolean reversePtCommand = true;
    public String reversePtMessage = "Nuh Uh";
    /**
     * Defaults to ANYONE.
     */
    public TrustedUser requiredTrustLevel = TrustedUser.ANYONE;
    public boolean selfTriggerCommands = false;
    public boolean transferCommand = false;
    public boolean warpCommand = false;
    public boolean showIgnoredReminder = true;
    public List<String> blacklistedUsers = new ArrayList<>();

    public enum TrustedUser {
        BEST_FRIENDS,
        FRIENDS,
        ANYONE,
        NO_ONE;

        @Override
        public String toString() {
            // Builds the key from the constant name, so FRIENDS looks up
            // "skyme.misc.party.trustLevel.FRIENDS" and renaming a constant breaks its
            // translation.
            return I18n.get("skyme.misc.party.trustLevel." + name());
        }
    }

}
