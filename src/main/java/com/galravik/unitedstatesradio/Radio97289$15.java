/*
 * Passes stream metadata for one AudioItem to radio.showTrackInfo; on an error it stores the
 * response text in radio.lastBadHtml only for codes -3 and -1, ignoring all others.
 */
package com.galravik.unitedstatesradio;

final class Radio97289$15 implements StreamInfoTask.PlaybackListener {
    private final Radio97289 radio;
    private final AudioItem item;

    Radio97289$15(Radio97289 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String responseData, final int responseCode)
    {
        if (responseCode == -3 || responseCode == -1) {
            // Keep the response text of a failed request.
            radio.lastBadHtml = responseData;
        }
    }
}
