package com.galravik.unitedstatesradio;

/**
 * Receives the stream lookup result for the audio item captured at creation.
 */
final class Radio97297$15 implements StreamInfoTask.PlaybackListener, StreamInfoListener {
    final Radio97297 this$0;
    final AudioItem val$currentAudioItem;
    
    Radio97297$15(Radio97297 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$currentAudioItem = item;
    }
    
    @Override
    public final void onError(String text_md5, int error) {
        // Only errors -3 and -1 record the key in lastBadHtml. Other error codes leave the
        // previous key.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = text_md5;
        }
    }
    
    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$currentAudioItem, metadata);
    }

    /**
     * The task's result: a status page that could not be read (error -1) gives empty metadata.
     */
    @Override
    public final void infoReady(StreamMetadata metadata) {
        if (metadata == StreamMetadata.empty()) {
            onError(this.val$currentAudioItem.uri, -1);
        }
        onMetadataReceived(metadata);
    }
}
