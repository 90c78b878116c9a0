package com.galravik.unitedstatesradio;

/**
 * Fills the owner's track fields from the fetched details, or blanks when none came back. The
 * views are updated before dialog 2 is shown.
 */
final class TrackInfoLoadedCallback implements TrackInfoListener
{
    final Radio97269 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio97269 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackInfo)
    {
        owner.removeDialog(3);
        Radio97269.resetTrackViews(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio97269.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        Radio97269.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
