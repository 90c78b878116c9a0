/*
 * Passes stream-info results for one audio item back to the radio object: metadata is shown
 * against that item, and some error codes store the reported line in lastBadHtml.
 */
package com.galravik.unitedstatesradio;

final class Radio97270$15 implements StreamInfoTask.PlaybackListener
{
    final Radio97270 radio;
    final AudioItem audioItem;
    
    Radio97270$15(Radio97270 radio97270, AudioItem audioItem) {
        radio = radio97270;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onError(String line, int code) {
        // Only error codes -3 and -1 keep the offending line.
        if ((code == -3) || (code == -1)) {
            radio.lastBadHtml = line;
        }
    }

    @Override
    public final void onMetadataReceived(StreamMetadata trackInfo) {
        // Uses the captured item, so the metadata is shown against the item this listener was
        // created for.
        radio.showTrackInfo(audioItem, trackInfo);
    }
    
}
