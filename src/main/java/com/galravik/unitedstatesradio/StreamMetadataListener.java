/*
 * Passes stream metadata for one audio item to the radio for display, and on some errors keeps the
 * returned HTML.
 */
package com.galravik.unitedstatesradio;

final class StreamMetadataListener implements StreamInfoTask.PlaybackListener {
    final Radio97291 radio;
    final AudioItem item;
    StreamMetadataListener(Radio97291 radio, AudioItem item) { this.radio = radio; this.item = item;   }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }


    @Override
    public final void onError(String lastHTML, int responseCode) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if ((responseCode == -3) || (responseCode == -1))
            radio.lastBadHtml = lastHTML;
    }

}
