/*
 * Tests that AudioCacheService writes its cache to a file on SAVE_CACHE and restores it on
 * LOAD_CACHE, announcing each result with a broadcast that carries the filename. Neither command
 * finishes inside onStartCommand: the SAVED, LOADED or CANCELLED broadcast appears only after
 * RunAudioCacheService.runStartedServices runs the started services. The helpers build services
 * under Robolectric and send them commands. The tests also cover the save that onDestroy starts, a
 * load issued while a save is still pending, and a load from a missing file.
 */
package com.syvatec.anjingkacili;

import static com.syvatec.anjingkacili.AudioCacheServiceTest.BROADCAST;
import static com.syvatec.anjingkacili.AudioCacheServiceTest.EXTRA;
import static com.syvatec.anjingkacili.AudioCacheServiceTest.assertItem;
import static com.syvatec.anjingkacili.AudioCacheServiceTest.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/** Saving the cache to a file and loading it back, also the save in onDestroy. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    private static final String QUEUED = "http://127.0.0.1/queued.mp3";
    private static final String CACHED = "http://127.0.0.1/cached.mp3";
    private static final String FAILED = "http://127.0.0.1/failed.mp3";
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Creates a service and sends it one command; the caller still has to run the started services
     * before any result broadcast appears.
     */
    private static ServiceController<AudioCacheService> start(String action, String filename) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        return command(controller, action, filename);
    }

    private static ServiceController<AudioCacheService> command(ServiceController<AudioCacheService> controller, String action, String filename) {
        // The filename travels as the FILENAME extra; startCommand passes flags 0 and start id 1.
        return controller.withIntent(new Intent(action).putExtra(EXTRA + "FILENAME", filename)).startCommand(0, 1);
    }

    /** A service whose cache holds three items, saved under filename, then a second one that loads it. */
    private AudioCacheService saveThenLoad(String filename) throws Exception {
        // Built with create only and given no command, so the three items are set directly on the
        // instance before it is told to save.
        AudioCacheService saved = Robolectric.buildService(AudioCacheService.class).create().get();
        saved.setStatusWithPriority(QUEUED, 1, CacheItem.Status.QUEUED);
        saved.setStatusWithPriority(CACHED, 2, CacheItem.Status.DOWNLOADED);
        saved.setPath(CACHED, "/cache/cached.mp3");
        saved.setFlag(CACHED, true);
        saved.setStatusWithPriority(FAILED, 3, CacheItem.Status.ERROR);
        // Calls onStartCommand on the instance itself, since this service has no controller.
        saved.onStartCommand(new Intent(AudioCacheService.SAVE_CACHE).putExtra(EXTRA + "FILENAME", filename), 0, 1);
        RunAudioCacheService.runStartedServices();
        assertEquals(filename, lastBroadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A second, fresh service, so any items it reports can only have come from the saved file.
        AudioCacheService loaded = start(AudioCacheService.LOAD_CACHE, filename).get();
        RunAudioCacheService.runStartedServices();
        assertEquals(filename, lastBroadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        return loaded;
    }

    @Test
    public void savesAndLoadsEveryItem() throws Exception {
        AudioCacheService loaded = saveThenLoad("saved.dat");
        // Only the downloaded item carries a path and a true flag; the others come back with an
        // empty path and false.
        assertItem(loaded, QUEUED, CacheItem.Status.QUEUED, 1, "", false);
        assertItem(loaded, CACHED, CacheItem.Status.DOWNLOADED, 2, "/cache/cached.mp3", true);
        assertItem(loaded, FAILED, CacheItem.Status.ERROR, 3, "", false);
        // Shows the loaded item still sends STATUS_CHANGE broadcasts through this service, not
        // just that it holds the right fields.
        loaded.setStatus(QUEUED, CacheItem.Status.READY);
        assertEquals("READY", lastBroadcast(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void destroySavesUnderTheLoadedName() throws Exception {
        AudioCacheService loaded = saveThenLoad("loaded.dat");
        // onDestroy starts AudioCacheSaver with the name of the file last loaded rather than the
        // default name.
        loaded.onDestroy();
        Intent save = shadowOf(application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("loaded.dat", save.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadWaitsForTheSaveInFlight() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.SAVE_CACHE, "pending.dat");
        command(controller, AudioCacheService.LOAD_CACHE, "pending.dat");
        // The load adds no started service of its own while the save is pending, and LOADED stays
        // absent until the started services are run.
        assertEquals(1, shadowOf(application).getAllStartedServices().size());
        assertNull(lastBroadcast(BROADCAST + "LOADED"));
        RunAudioCacheService.runStartedServices();
        assertNotNull(lastBroadcast(BROADCAST + "SAVED"));
        assertEquals("pending.dat", lastBroadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void missingFileCancelsAndDefaultNameIsUsed() throws Exception {
        ServiceController<AudioCacheService> controller = start(AudioCacheService.LOAD_CACHE, "never.dat");
        // The item is flagged before the load runs, and it is still cached after the load is
        // cancelled, so a missing file leaves the current cache in place.
        controller.get().setFlag(CACHED, true);
        RunAudioCacheService.runStartedServices();
        assertEquals("never.dat", lastBroadcast(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(controller.get().isCached(CACHED));

        // With no FILENAME extra, the save goes to the default file name in the app's files
        // directory.
        controller.withIntent(new Intent(AudioCacheService.SAVE_CACHE)).startCommand(0, 1);
        RunAudioCacheService.runStartedServices();
        assertTrue(new File(application.getFilesDir(), "com.syvatec.anjingkacili_cache.dat").exists());
    }
}
