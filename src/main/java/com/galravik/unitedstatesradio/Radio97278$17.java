/*
 * Shows track info for one AudioItem without tags, filling the same fields as Radio97278$16 but
 * giving values only to title and description and leaving the rest empty.
 */
package com.galravik.unitedstatesradio;

final class Radio97278$17
        implements Runnable
{
    private final Radio97278 radio;
    private final AudioItem item;

    Radio97278$17(Radio97278 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);

        this.radio.resetTrackInfo();

        // Unlike Radio97278$16, other track dialogs are dismissed before the fields are written;
        // dialog 2 is still shown last.
        this.radio.dismissTrackInfoDialogs();

        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;

        this.radio.refreshTrackInfo();

        this.radio.showingTrackInfo = true;

        this.radio.showDialog(2);
    }
}
