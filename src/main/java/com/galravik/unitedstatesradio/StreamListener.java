package com.galravik.unitedstatesradio;

/**
 * Forwards stream metadata to the owner. It records the stream URL only for web results -3 and -1.
 */
final class StreamListener implements MetadataReader.Listener
{
    final Radio97269 owner;
    final AudioItem item;

    StreamListener(Radio97269 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        Radio97269.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onStatus(String streamURL, int webResult)
    {
        switch (webResult) {
            case -3:
            case -1:
                owner.lastBadHtml = streamURL;
                break;
        }
    }
}
