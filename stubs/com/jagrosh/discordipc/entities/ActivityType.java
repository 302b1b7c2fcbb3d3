// Stand-in for Discord IPC (library not available here): the kind of activity a presence shows.
package com.jagrosh.discordipc.entities;

public enum ActivityType {
    Playing,
    Listening,
    Watching,
    Competing
}
