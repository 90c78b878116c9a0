package com.galravik.unitedstatesradio;

    /**
     * Shows dialog 2 using only the item's own title and description.
     */
    final class Radio97289$17 implements Runnable {
        private final Radio97289 radio;
        private final AudioItem item;

        Radio97289$17(Radio97289 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(3);

            // Start with a fresh slate.
            radio.clearTrackInfo();
            // Views are refreshed right after clearing, before the fields below are set.
            radio.refreshTrackInfoViews();

            // Only the item's own title and description are known.
            radio.trackTitle = item.title;
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;

            radio.updateNowPlaying();

            radio.showingTrackInfo = true;

            // Show the track info dialog.
            radio.showDialog(2);
        }
    }
