/*
 * Fills Radio97278's track fields for one AudioItem from the delivered tags and then shows the
 * track dialog. Title and description always come from the item, while artist, album and year come
 * from the tags when there are any.
 */
package com.galravik.unitedstatesradio;

final class Radio97278$16
        implements TrackInfoCallback
{
    private final Radio97278 radio;
    private final AudioItem item;

    Radio97278$16(Radio97278 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioTags trackInfo)
    {
        this.radio.removeDialog(3);

        this.radio.resetTrackInfo();

        this.radio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;

        this.radio.refreshTrackInfo();

        // The flag is set and other track dialogs are dismissed before dialog 2 is shown, which is
        // the last step.
        this.radio.showingTrackInfo = true;

        this.radio.dismissTrackInfoDialogs();

        this.radio.showDialog(2);
    }
}
