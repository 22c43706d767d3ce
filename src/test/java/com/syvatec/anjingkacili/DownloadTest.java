package com.syvatec.anjingkacili;

import static com.syvatec.anjingkacili.AudioCacheServiceTest.BROADCAST;
import static com.syvatec.anjingkacili.AudioCacheServiceTest.EXTRA;
import static com.syvatec.anjingkacili.AudioCacheServiceTest.lastBroadcast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Downloading a URI into the cache, through a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final byte[] first = "first audio".getBytes();
    private final byte[] second = "second, longer audio".getBytes();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/first.mp3", "audio/mpeg", first);
        serve("/second.ogg", "audio/ogg", second);
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void download(String uri) throws Exception {
        controller.withIntent(new Intent(AudioCacheService.DOWNLOAD).putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
        RunAudioCacheService.runStartedServices();
    }

    @Test
    public void downloadsEachUriOnceIntoTheCache() throws Exception {
        AudioCacheService service = controller.get();
        download(base + "/first.mp3");
        download(base + "/second.ogg");
        assertTrue(service.isCached(base + "/first.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(base + "/second.ogg"));
        assertArrayEquals(first, Files.readAllBytes(new File(service.getPath(base + "/first.mp3")).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(service.getPath(base + "/second.ogg")).toPath()));
        assertEquals(base + "/second.ogg", lastBroadcast(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getPath(base + "/second.ogg"), lastBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        controller.withIntent(new Intent(AudioCacheService.DOWNLOAD).putExtra(EXTRA + "FROM_URI", base + "/first.mp3")).startCommand(0, 1);
        assertNotNull(lastBroadcast(BROADCAST + "ALREADY_IN_CACHE"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void failuresEndInErrorOrCancelled() throws Exception {
        AudioCacheService service = controller.get();
        download(base + "/missing.mp3");
        assertEquals(CacheItem.Status.ERROR, service.getStatus(base + "/missing.mp3"));
        assertTrue(lastBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        download(base + "/page.mp3");
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(base + "/page.mp3"));
        assertFalse(new File(service.getPath(base + "/page.mp3")).exists());

        assertFalse(service.download("", false, false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
