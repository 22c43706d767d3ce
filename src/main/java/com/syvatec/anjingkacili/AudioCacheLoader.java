package com.syvatec.anjingkacili;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's file FILENAME, off the main thread, and
 * replies LOADED with it as AUDIO_CACHE, CANCELLED when no such file exists, or ERROR when it
 * can't be read.
 */
public class AudioCacheLoader extends IntentService {

    private static final String FILENAME = "com.syvatec.anjingkacili.extra.FILENAME";
    private static final String AUDIO_CACHE = "com.syvatec.anjingkacili.extra.AUDIO_CACHE";

    private static final String LOADER_LOADED = "com.syvatec.anjingkacili.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_CANCELLED = "com.syvatec.anjingkacili.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.syvatec.anjingkacili.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(FILENAME);
        Intent broadcast = new Intent(LOADER_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            byte[] data = in.readAllBytes();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            broadcast.putExtra(AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
            broadcast.setAction(LOADER_LOADED);
        } catch (FileNotFoundException e) {
            broadcast.setAction(LOADER_CANCELLED);
        } catch (IOException | RuntimeException e) {
            // a file that isn't a saved map ends in ERROR
        } finally {
            parcel.recycle();
        }
        sendBroadcast(broadcast);
    }
}
