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
        Radio97270.resetTrackInfo(radio);
        Radio97270.dismissTrackInfoDialogs(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio97270.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
