package com.syvatec.anjingkacili;

/**
 * The cache of downloaded audio files, keyed by their URI. AudioCacheMap holds it; AudioCacheService
 * forwards every call to one.
 */
public interface AudioCacheStore {

    /** Told of every status set on an item. */
    interface StatusListener {
        void onStatusChanged(String from_uri, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    // A set call on an unknown URI creates its entry.
    void setPriority(String from_uri, int priority);
    void setStatusWithPriority(String from_uri, int priority, CacheItem.Status status);
    void setStatus(String from_uri, CacheItem.Status status);
    void setPath(String from_uri, String to_path);
    void setFlag(String from_uri, boolean flag);

    CacheItem getItem(String from_uri);
    /** True when the URI has an entry. */
    boolean isLoaded(String from_uri);
    /** True when the URI's cached flag is set. */
    boolean isCached(String from_uri);
    CacheItem.Status getStatus(String from_uri);
    String getPath(String from_uri);
    /** The name the URI's file is stored under. */
    String getFileName(String from_uri);
    /** A path for the URI's file in the cache directory that no file holds yet. */
    String getTempPath(String from_uri);
    String getCacheDirectory();
}
