package com.galravik.unitedstatesradio;

	final class ShowTrackInfoResultListener implements
			StreamInfoTask.PlaybackListener {

		private final Radio97279 activity;
		private final AudioItem audioItem;
		ShowTrackInfoResultListener(Radio97279 inActivity, AudioItem inItem) {
			super();
			activity = inActivity;
			audioItem = inItem;
		}

		// Show the track info once the stream metadata has been retrieved
		@Override
		public final void onMetadataReceived(final StreamMetadata metadata) {
			activity.setTrackInfoHelper(audioItem, metadata);
		}

		// Respond to the listener reporting an error in metadata retrieval
		@Override
		public final void onError(String lastBadHtml, int errorCode) {
			// Only these two error codes keep the returned HTML on the activity. Any other code is
			// ignored.
			if (errorCode == -3 ||
				errorCode == -1) {
				activity.lastBadHtml = lastBadHtml;				
			}
		}
	}
