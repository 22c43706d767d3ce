package com.syvatec.anjingkacili;

import static com.syvatec.anjingkacili.AudioCacheServiceTest.BROADCAST;
import static com.syvatec.anjingkacili.AudioCacheServiceTest.EXTRA;
import static com.syvatec.anjingkacili.AudioCacheServiceTest.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/** Deleting a cached file. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = controller.get();

    private String cache(String uri, File file) {
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        service.setPath(uri, file.getPath());
        service.setFlag(uri, true);
        return uri;
    }

    @Test
    public void deletesOneCachedFile() throws Exception {
        File first = File.createTempFile("first", ".mp3");
        File second = File.createTempFile("second", ".mp3");
        String uri = cache("http://127.0.0.1/first.mp3", first);
        String other = cache("http://127.0.0.1/second.mp3", second);
        controller.withIntent(new Intent(AudioCacheService.DELETE).putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
        RunAudioCacheService.runStartedServices();

        assertFalse(first.exists());
        Intent deleted = lastBroadcast(BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(first.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        assertTrue(second.exists());
        assertTrue(service.isCached(other));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(other));

        // A delete that ends after onDestroy finds no cache and must not crash.
        assertTrue(service.deleteCachedFile(other));
        controller.destroy();
        RunAudioCacheService.runStartedServices();
        assertFalse(second.exists());
    }

    @Test
    public void undeletableOrUncachedFilesStay() throws Exception {
        File folder = Files.createTempDirectory("folder").toFile();
        File inside = new File(folder, "inside.mp3");
        assertTrue(inside.createNewFile());
        String uri = cache("http://127.0.0.1/folder", folder);
        assertTrue(service.deleteCachedFile(uri));
        RunAudioCacheService.runStartedServices();
        String message = RuntimeEnvironment.getApplication().getString(R.string.unable_to_delete_file, folder.getPath());
        assertEquals(message, lastBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(uri));

        String uncached = "http://127.0.0.1/inside.mp3";
        service.setPath(uncached, inside.getPath());
        assertFalse(service.deleteCachedFile(uncached));
        RunAudioCacheService.runStartedServices();
        assertTrue(inside.exists());
        inside.delete();
        folder.delete();
    }
}
