package com.galravik.unitedstatesradio;

    /**
     * Bound to one AudioItem. A successful lookup is handed to the activity together with that
     * item.
     */
    final class Radio97290$15 implements DownloadListenerHost.ResultListener {
        @Override
        public final void onSuccess(TrackInfo2 parmTrackInfo2) {
            radio.onTrackInfoReceived(item
                ,parmTrackInfo2
            );
        }

        Radio97290$15(
            Radio97290 radio
            ,AudioItem item
        ) {
            this.radio = radio;
            this.item = item;
        }

        final Radio97290 radio;
        final AudioItem item;

        @Override
        public final void onError(
            String parmHtml
            ,int parmResultCode
        ) {
            // Only result codes -3 and -1 keep the returned HTML. Any other error is dropped
            // without further action.
            if (parmResultCode == -3
                ||parmResultCode == -1
            ) {
                radio.lastBadHtml = parmHtml;
            }
        }

}
