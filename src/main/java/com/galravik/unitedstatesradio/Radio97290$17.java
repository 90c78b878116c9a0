/*
 * Runnable that shows the track-info dialog of a Radio97290 for one AudioItem using only its title
 * and description. It sets the artist, album, year and shoutcast fields to empty strings.
 */
package com.galravik.unitedstatesradio;

    final class Radio97290$17 implements Runnable {
        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.stopDialogTimer();
            // Unlike Radio97290$16, the timer restarts before the fields are set rather than just
            // before the dialog is shown.
            radio.startDialogTimer();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoDlg();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        Radio97290$17(
            Radio97290 radio
            ,AudioItem item
        ) {
            this.radio = radio;
            this.item = item;
        }

        final Radio97290 radio;
        final AudioItem item;

}
