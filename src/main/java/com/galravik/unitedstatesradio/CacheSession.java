package com.galravik.unitedstatesradio;

/**
 * The audio cache as a station holds it while it is bound to AudioCacheService.
 */
public interface CacheSession {
}
