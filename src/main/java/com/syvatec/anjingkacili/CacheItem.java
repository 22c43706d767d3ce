package com.syvatec.anjingkacili;

/** One URI's state in the cache. */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.NONE;
    public int priority;
    public String path = "";
    public boolean cached;

    /** The item of a URI that the cache doesn't know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
