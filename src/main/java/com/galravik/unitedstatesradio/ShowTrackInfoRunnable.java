package com.galravik.unitedstatesradio;

/**
 * Shows dialog 2 with only the item's title and description, leaving the detail fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Radio97269 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio97269 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio97269.resetTrackViews(owner);
        Radio97269.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio97269.updateTrackViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
