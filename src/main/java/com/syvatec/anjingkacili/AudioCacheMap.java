package com.syvatec.anjingkacili;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache itself: a map from URI to CacheItem. It is Parcelable, so the saver, the loader and
 * their replies carry it whole; the status listener is not carried.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** The shared sentinel for "no cache yet", replaced in AudioCacheService.onCreate. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener statusListener = null;

    public AudioCacheMap() {
    }

    // The item of from_uri, created on the first set call.
    private CacheItem item(String from_uri) {
        CacheItem item = items.get(from_uri);
        if (item == null) {
            item = new CacheItem();
            items.put(from_uri, item);
        }
        return item;
    }

    @Override
    public void setStatusListener(StatusListener listener) { statusListener = listener; }

    @Override
    public void setPriority(String from_uri, int priority) { item(from_uri).priority = priority; }
    @Override
    public void setStatusWithPriority(String from_uri, int priority, CacheItem.Status status) {
        setPriority(from_uri, priority);
        setStatus(from_uri, status);
    }
    @Override
    public void setStatus(String from_uri, CacheItem.Status status) {
        item(from_uri).status = status;
        if (statusListener != null) statusListener.onStatusChanged(from_uri, status);
    }
    @Override
    public void setPath(String from_uri, String to_path) { item(from_uri).path = to_path; }
    @Override
    public void setFlag(String from_uri, boolean flag) { item(from_uri).cached = flag; }

    @Override
    public CacheItem getItem(String from_uri) {
        CacheItem item = items.get(from_uri);
        return (item != null) ? item : CacheItem.empty();
    }
    @Override
    public boolean isLoaded(String from_uri) { return items.containsKey(from_uri); }
    @Override
    public boolean isCached(String from_uri) { return getItem(from_uri).cached; }
    @Override
    public CacheItem.Status getStatus(String from_uri) { return getItem(from_uri).status; }
    @Override
    public String getPath(String from_uri) { return getItem(from_uri).path; }

    /** The URI's last path segment. */
    @Override
    public String getFileName(String from_uri) {
        String name = Uri.parse(from_uri).getLastPathSegment();
        return (name != null) ? name : "";
    }

    /** The file name in the cache directory, numbered when a file already holds that path. */
    @Override
    public String getTempPath(String from_uri) {
        String name = getFileName(from_uri);
        File dir = new File(getCacheDirectory());
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) file = new File(dir, i + "_" + name);
        return file.getPath();
    }

    /** audio/ under java.io.tmpdir, which Android points at the app's cache folder. */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.priority);
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.priority = in.readInt();
                item.path = in.readString();
                item.cached = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
