package com.galravik.unitedstatesradio;

final class Radio97288$15 implements DownloadListenerHost.ResultListener {
    final Radio97288 outer;
    final AudioItem item;

    Radio97288$15(Radio97288 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 trackInfo) 
    {
        outer.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onHtmlResult(String htmlResult, int responseCode) 
    {
        // Only response codes -3 and -1 keep the returned HTML. Any other code leaves lastBadHtml
        // unchanged.
        if ((responseCode == -3) || (responseCode == -1))
        {
            outer.lastBadHtml = htmlResult;
        }

    }
}
