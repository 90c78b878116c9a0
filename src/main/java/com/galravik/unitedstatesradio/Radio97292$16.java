package com.galravik.unitedstatesradio;

final class Radio97292$16 implements TrackInfoCallback
{
    final Radio97292 owner;

    final AudioItem item;

    Radio97292$16(Radio97292 arg0, AudioItem arg1)
    {
        this.owner = arg0;
        this.item = arg1;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.owner.removeDialog(3);
        Radio97292.resetTrackInfo(owner);
        owner.radioTitle = item.title;
        // A null trackInfo leaves artist, album and year empty. The title and description always
        // come from the item.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio97292.clearTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Radio97292.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
