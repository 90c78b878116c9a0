/*
 * Receives stream results for one AudioItem on behalf of Radio97278, passing received metadata
 * with that item to showTrackInfo and keeping the raw response for some errors.
 */
package com.galravik.unitedstatesradio;

final class Radio97278$15
        implements StreamInfoTask.PlaybackListener
{
    private final Radio97278 radio;
    private final AudioItem item;

    Radio97278$15(Radio97278 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata)
    {
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 store the response in lastBadHtml; every other code has no effect.
        if ((code == -3) || (code == -1)) this.radio.lastBadHtml = response;
    }
}
