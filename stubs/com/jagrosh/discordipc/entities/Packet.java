// Stand-in for Discord IPC (library not available here): one message of the IPC connection.
package com.jagrosh.discordipc.entities;

import com.google.gson.JsonObject;

/**
 * Holds only JSON, without the library's op code.
 */
public record Packet(JsonObject json) {
}
