/*
 * Forwards a stream-info request's callbacks to the Radio97274 it was created with: metadata is
 * shown for the captured AudioItem, and some errors keep their message in lastBadHtml.
 */
package com.galravik.unitedstatesradio;

final class Radio97274$15
    implements StreamInfoTask.PlaybackListener
{

    @Override
    public final void onMetadataReceived(StreamMetadata streammetadata)
    {
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are kept; other errors are dropped.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio97274 radio;
    final AudioItem item;

    Radio97274$15(Radio97274 radio97274, AudioItem audioitem)
    {
        radio = radio97274;
        item = audioitem;
    }
}
