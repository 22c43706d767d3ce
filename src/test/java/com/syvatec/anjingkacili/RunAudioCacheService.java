package com.syvatec.anjingkacili;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The start: does the host's part for AudioCacheService, as Android would, and prints what it
 * says. mvn -B test -Dtest=RunAudioCacheService -Dintents="DOWNLOAD=http://... SAVE_CACHE="
 */
@RunWith(RobolectricTestRunner.class)
public class RunAudioCacheService {

    @Test
    public void run() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        @SuppressWarnings("unchecked")
        CacheBinder<AudioCacheStore> binder = (CacheBinder<AudioCacheStore>) service.onBind(new Intent());
        int printed = 0;
        binder.getStore().setStatusListener((from_uri, status) -> System.out.println("status " + status + " " + from_uri));

        for (String item : System.getProperty("intents", "").trim().split("\\s+")) {
            if (item.isEmpty()) continue;
            String action = item.contains("=") ? item.substring(0, item.indexOf('=')) : item;
            String value = item.substring(action.length()).replaceFirst("^=", "");
            Intent intent = new Intent((String) AudioCacheService.class.getField(action).get(null));
            String extra = action.endsWith("_CACHE") ? "FILENAME" : "FROM_URI";
            intent.putExtra("com.syvatec.anjingkacili.extra." + extra, value);
            System.out.println("intent " + item);
            controller.withIntent(intent).startCommand(0, 1);
            runStartedServices();
            printed = printBroadcasts(printed);
        }
        System.out.println("destroy");
        controller.destroy();
        runStartedServices();
        printBroadcasts(printed);
    }

    /**
     * Runs every service that was asked to start, as Android runs an IntentService, until none is
     * left, waits for the AsyncTasks, and idles the main looper so that the replies arrive.
     */
    static void runStartedServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Class<? extends Service> worker = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(worker, intent).create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        FutureTask<Void> tasksDone = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone);
        tasksDone.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints each broadcast after the first `printed`, its action and extras; returns the count. */
    private static int printBroadcasts(int printed) {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; printed < broadcasts.size(); printed++) {
            Intent broadcast = broadcasts.get(printed);
            Bundle extras = broadcast.getExtras();
            StringBuilder line = new StringBuilder("broadcast " + broadcast.getAction());
            for (String key : (extras != null) ? extras.keySet() : new HashSet<String>()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        return printed;
    }
}
