package com.galravik.unitedstatesradio;

/**
 * Told by an AudioCacheMap each time one of its items is given a state.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
