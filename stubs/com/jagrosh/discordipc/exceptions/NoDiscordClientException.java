// Stand-in for Discord IPC (library not available here): thrown when no Discord program can be reached.
package com.jagrosh.discordipc.exceptions;

public class NoDiscordClientException extends Exception {
    public NoDiscordClientException() {
        super("No Discord client is running");
    }
}
