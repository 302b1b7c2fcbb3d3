// Stand-in for the game's AttackIndicatorStatus (game not available here): the attack indicator setting.
package net.minecraft.client;

public enum AttackIndicatorStatus {
    OFF, CROSSHAIR, HOTBAR;
}
