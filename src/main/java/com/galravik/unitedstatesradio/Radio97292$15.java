package com.galravik.unitedstatesradio;

/**
 * Receives the stream metadata for an audio item, or the error that occurred.
 */
final class Radio97292$15 implements StreamInfoTask.PlaybackListener
{
    final Radio97292 owner;

    final AudioItem item;

    Radio97292$15(Radio97292 arg0, AudioItem arg1)
    {
        this.owner = arg0;
        this.item = arg1;
    }

    @Override
    public final void onMetadataReceived(final StreamMetadata metadata)
    {
        // The metadata is forwarded to the owner together with the item it was requested for.
        this.owner.showTrackInfo(this.item, metadata);
    }

    /**
     * Called when getting the metadata failed. For statuses -3 and -1 the error message is kept.
     *
     * @param errorMessage the error message.
     * @param status       the error status.
     */
    @Override
    public final void onError(final String errorMessage, final int status)
    {
        // The message is kept only for statuses -3 and -1. Any other error is dropped without
        // changing the owner.
        if ((status == -3) || (status == -1)) {
            this.owner.lastBad7Html = errorMessage;
        }
    }
}
