package com.syvatec.anjingkacili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Starting, binding and stopping the service, and the store's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String EXTRA = "com.syvatec.anjingkacili.extra.";
    static final String BROADCAST = "com.syvatec.anjingkacili.AudioCache.broadcast.";
    private static final String URI = "http://127.0.0.1/music/song.mp3";

    /** The last broadcast sent with this action. */
    static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (broadcast.getAction().equals(action)) last = broadcast;
        }
        return last;
    }

    @Test
    public void startRegistersReceiversAndBroadcastsStatusChanges() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        service.setStatus(URI, CacheItem.Status.READY);
        Intent change = lastBroadcast(BROADCAST + "STATUS_CHANGE");
        assertEquals("READY", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindHandsTheServiceAsStore() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheStore store = ((CacheBinder<AudioCacheStore>) service.onBind(new Intent())).getStore();
        assertSame(service, store);
        List<String> heard = new ArrayList<String>();
        store.setStatusListener((from_uri, status) -> heard.add(from_uri + " " + status));
        store.setStatusWithPriority(URI, 3, CacheItem.Status.QUEUED);
        store.setPath(URI, "/cache/song.mp3");
        assertEquals(List.of(URI + " QUEUED"), heard);
        CacheItem item = store.getItem(URI);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(3, item.priority);
        assertEquals("/cache/song.mp3", item.path);
    }

    @Test
    public void stopUnregistersAndAnswersSafeEmpties() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        service.setStatus(URI, CacheItem.Status.DOWNLOADED);
        service.setFlag(URI, true);
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        service.setStatus(URI, CacheItem.Status.READY);
        assertEquals(CacheItem.Status.NONE, service.getStatus(URI));
        assertEquals("", service.getPath(URI));
        assertFalse(service.isCached(URI));
        assertFalse(service.download(URI, true, false));
    }

    @Test
    public void setCreatesTheEntryAndIsCachedFollowsTheFlag() {
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.isLoaded(URI));
        map.setPath(URI, "/cache/song.mp3");
        assertTrue(map.isLoaded(URI));
        assertFalse(map.isCached(URI));
        map.setFlag(URI, true);
        assertTrue(map.isCached(URI));
        map.setFlag(URI, false);
        assertFalse(map.isCached(URI));
    }

    @Test
    public void tempPathNeverNamesAnExistingFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        new File(map.getCacheDirectory()).mkdirs();
        File taken = new File(map.getTempPath(URI));
        assertEquals("song.mp3", map.getFileName(URI));
        assertTrue(taken.getName().endsWith("song.mp3"));
        assertTrue(taken.createNewFile());
        String fresh = map.getTempPath(URI);
        taken.delete();
        assertNotEquals(taken.getPath(), fresh);
        assertFalse(new File(fresh).exists());
    }

    @Test
    public void mapSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatusWithPriority(URI, 2, CacheItem.Status.DOWNLOADED);
        map.setPath(URI, "/cache/song.mp3");
        map.setFlag(URI, true);
        map.setStatusWithPriority("http://127.0.0.1/other.ogg", 5, CacheItem.Status.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertItem(copy, URI, CacheItem.Status.DOWNLOADED, 2, "/cache/song.mp3", true);
        assertItem(copy, "http://127.0.0.1/other.ogg", CacheItem.Status.ERROR, 5, "", false);
    }

    static void assertItem(AudioCacheStore store, String uri, CacheItem.Status status, int priority, String path, boolean cached) {
        CacheItem item = store.getItem(uri);
        assertEquals(status, item.status);
        assertEquals(priority, item.priority);
        assertEquals(path, item.path);
        assertEquals(cached, item.cached);
    }
}
