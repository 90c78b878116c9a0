/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3 and dismissing
 * the track-info dialogs. Artist, album, year and shoutcast are blanked, as in the no-tags case of
 * Radio97270$16.
 */
package com.galravik.unitedstatesradio;

final class Radio97270$17 implements Runnable
{
    final Radio97270 radio;
    final AudioItem audioItem;
    
    Radio97270$17(Radio97270 radio97270, AudioItem audioItem) {
        radio = radio97270;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.dismissTrackInfoDialogs();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
