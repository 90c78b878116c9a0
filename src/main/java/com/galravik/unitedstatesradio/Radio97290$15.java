/*
 * Listener for one AudioItem that passes each received stream metadata to its Radio97290 for
 * display. On result code -3 or -1, it keeps the returned HTML in radio.lastBadHtml.
 */
package com.galravik.unitedstatesradio;

    final class Radio97290$15 implements StreamInfoTask.PlaybackListener {
        @Override
        public final void onMetadataReceived(StreamMetadata parmTrackInfo2) {
            radio.showTrackInfo(item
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
            // Other result codes leave lastBadHtml unchanged.
            if (parmResultCode == -3
                ||parmResultCode == -1
            ) {
                radio.lastBadHtml = parmHtml;
            }
        }

}
