/*
 * Mutable settings read through Reminders.config(): which reminder center lines show, which chat
 * and title alerts fire, and the event alert lead time, which is clamped to 1–10 minutes when
 * used.
 */
package dev.altevo.skyme.features.misc.reminders;

public class RemindersConfig {

    public boolean center = true;

    public boolean showForge = true;
    public boolean showKat = true;
    public boolean showGodPotion = true;
    public boolean showCookie = true;
    public boolean showDarkAuction = true;
    public boolean showJacob = true;
    public boolean showMinions = true;

    public boolean katReminder = true;

    public boolean forgeReminder = true;

    public boolean darkAuctionAlert = false;
    public boolean jacobAlert = false;

    // minutes of warning before Dark Auction / Jacob's Contest start
    public int eventAlertMinutes = 1;
}
