package com.galravik.unitedstatesradio;

/**
 * Shows track info returned from the request that returned <code>item</code>
 */
final class Radio97281$15 implements StreamInfoTask.PlaybackListener {
	final Radio97281 owner;
	final AudioItem item;
    Radio97281$15(Radio97281 parent, AudioItem audioItem) {
    	owner = parent;
    	item = audioItem;
    }
    @Override
    public final void onMetadataReceived(StreamMetadata trackInfo) {
    	owner.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String report, int resultCode) {
        // Keep the report for these result codes
        if (resultCode == -3 || resultCode == -1) {
        	// Kept on the owner for later use. This callback does not display it.
        	owner.lastBadHtml = report;
        }
    }
}
