/*
 * Receives the results of a stream info lookup for one AudioItem and passes the metadata to the
 * outer screen's showTrackInfo.
 */
package com.galravik.unitedstatesradio;

final class Radio97288$15 implements StreamInfoTask.PlaybackListener {
    final Radio97288 outer;
    final AudioItem item;

    Radio97288$15(Radio97288 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(final StreamMetadata trackInfo) 
    {
        outer.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String htmlResult, int responseCode) 
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
        // ignored.
        if ((responseCode == -3) || (responseCode == -1))
        {
            outer.lastBadHtml = htmlResult;
        }

    }
}
