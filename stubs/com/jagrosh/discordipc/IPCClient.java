// Stand-in for Discord IPC (library not available here): no Discord program runs here, so connect() throws NoDiscordClientException.
package com.jagrosh.discordipc;

import com.jagrosh.discordipc.entities.RichPresence;
import com.jagrosh.discordipc.exceptions.NoDiscordClientException;

public class IPCClient {
    private final long clientId;
    private IPCListener listener;
    private RichPresence presence;

    public IPCClient(long clientId) {
        this.clientId = clientId;
    }

    public long getClientId() {
        return clientId;
    }

    public void setListener(IPCListener listener) {
        this.listener = listener;
    }

    public void connect() throws NoDiscordClientException {
        throw new NoDiscordClientException();
    }

    /**
     * This stub only keeps the presence for getRichPresence; the library's client sends it to
     * Discord.
     */
    public void sendRichPresence(RichPresence presence) {
        this.presence = presence;
    }

    public RichPresence getRichPresence() {
        return presence;
    }

    public void close() {
        if (listener != null) {
            listener.onClose(this, null);
        }
    }
}
