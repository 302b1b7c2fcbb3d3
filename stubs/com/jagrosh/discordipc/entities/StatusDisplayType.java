// Stand-in for Discord IPC (library not available here): which field a presence shows in the status line.
package com.jagrosh.discordipc.entities;

public enum StatusDisplayType {
    Name,
    State,
    Details
}
