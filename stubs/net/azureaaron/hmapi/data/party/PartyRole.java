// Stand-in for the Hypixel mod API (library not available here): a member's role in a party.
package net.azureaaron.hmapi.data.party;

public enum PartyRole {
    LEADER,
    MOD,
    MEMBER
}
