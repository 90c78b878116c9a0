/*
 * Passes stream-info results for one AudioItem to the given Radio97276: metadata goes to
 * showTrackInfo, and some error texts are kept.
 */
package com.galravik.unitedstatesradio;

final class Radio97276ResultListener implements StreamInfoTask.PlaybackListener {
    final Radio97276 radio;
    final AudioItem item;

    Radio97276ResultListener(Radio97276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int statusCode) {
        // Only status codes -3 and -1 store the result in lastBadHtml.
        if (statusCode == -3 || statusCode == -1)
            this.radio.lastBadHtml = result;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata streamMetadata) {
        this.radio.showTrackInfo(this.item, streamMetadata);
    }
}
