/*
 * Callback for one AudioItem's tag lookup: it closes dialog 3, clears radio's track fields and
 * refills them from the item's title and description and from the tags, then updates the
 * now-playing state and track views and opens dialog 2.
 */
package com.galravik.unitedstatesradio;

    final class Radio97289$16 implements TrackInfoCallback {
        private final Radio97289 radio;
        private final AudioItem item;

        Radio97289$16(Radio97289 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(AudioTags trackInfo){
            radio.removeDialog(3);

            // Start with a fresh slate.
            radio.clearTrackInfo();

            // Populate the fields using the metadata we obtained.
            radio.trackTitle = item.title;
            // With null tags, artist, album and year become empty strings instead of keeping old
            // values.
            if (trackInfo != null) {
                radio.trackArtist = trackInfo.artist;
                radio.trackAlbum = trackInfo.album;
                radio.trackYear = trackInfo.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;

            radio.updateNowPlaying();

            // Update the views.
            radio.showingTrackInfo = true;
            radio.refreshTrackInfoViews();

            // Show the track info dialog.
            radio.showDialog(2);
        }
    }
