package com.syvatec.anjingkacili;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's file FILENAME in its Parcel form, off the main thread,
 * and replies SAVED once written, ERROR when writing fails, or CANCELLED when there is no map.
 */
public class AudioCacheSaver extends IntentService {

    private static final String FILENAME = "com.syvatec.anjingkacili.extra.FILENAME";
    private static final String AUDIO_CACHE = "com.syvatec.anjingkacili.extra.AUDIO_CACHE";

    private static final String SAVER_SAVED = "com.syvatec.anjingkacili.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.syvatec.anjingkacili.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.syvatec.anjingkacili.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AUDIO_CACHE);
        String action = SAVER_CANCELLED;
        if (cache != null) {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                action = SAVER_SAVED;
            } catch (IOException e) {
                action = SAVER_ERROR;
            } finally {
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
