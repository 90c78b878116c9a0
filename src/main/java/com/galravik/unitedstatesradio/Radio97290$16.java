/*
 * Callback that fills the track-info fields of a Radio97290 from one AudioItem and its tags, then
 * shows the track-info dialog with its timer restarted.
 */
package com.galravik.unitedstatesradio;

    final class Radio97290$16 implements TrackInfoCallback {
        @Override
        public final void onTrackInfo(AudioTags parmTrackInfo) {
            // Dialog 3 is removed and the timer stopped before the fields change. The timer is
            // restarted just before dialog 2 is shown.
            radio.removeDialog(3);
            radio.stopDialogTimer();
            radio.trackInfoTitle = item.title;
            // Null tags set artist, album and year to empty strings rather than null.
            if (parmTrackInfo != null) {
                radio.trackInfoArtist = parmTrackInfo.artist;
                radio.trackInfoAlbum = parmTrackInfo.album;
                radio.trackInfoYear = parmTrackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // Cleared whether or not tags arrived; the title and description always come from the
            // item.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoDlg();
            radio.showingTrackInfo = true;
            radio.startDialogTimer();
            radio.showDialog(2);
        }

        Radio97290$16(
            Radio97290 radio
            ,AudioItem item
        ) {
            this.radio = radio;
            this.item = item;
        }

        final Radio97290 radio;
        final AudioItem item;

}
