// Stand-in for Discord IPC (library not available here): a Discord user.
package com.jagrosh.discordipc.entities;

public record User(String name, long id) {
}
