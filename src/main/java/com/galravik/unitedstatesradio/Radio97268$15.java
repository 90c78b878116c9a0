/*
 * Listener bound to one activity and one audio item for a stream-info request: metadata it
 * receives is passed to showTrackInfo for that item.
 */
package com.galravik.unitedstatesradio;

final class Radio97268$15 implements StreamInfoTask.PlaybackListener {
    final  Radio97268                    radio;
    final  AudioItem      item;

    Radio97268$15(Radio97268 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata streamMetadata) {
            radio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String responseString, int errorCode) {
            // Only error codes -3 and -1 keep the response text in lastBadHtml; other errors are
            // ignored.
            if ( (errorCode == -3) || (errorCode == -1) )
                radio.lastBadHtml = responseString;
    }
}
