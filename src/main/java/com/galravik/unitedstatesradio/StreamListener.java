/*
 * Passes stream metadata for one item to the owner's track-info display. When an error has code -3
 * or -1 it records the stream URL in lastBadHtml and ignores other codes.
 */
package com.galravik.unitedstatesradio;

final class StreamListener implements StreamInfoTask.PlaybackListener
{
    final Radio97269 owner;
    final AudioItem item;

    StreamListener(Radio97269 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamURL, int webResult)
    {
        switch (webResult) {
            case -3:
            case -1:
                owner.lastBadHtml = streamURL;
                break;
        }
    }
}
