// Stand-in for the game's CloudStatus (game not available here): the clouds setting.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY;
}
