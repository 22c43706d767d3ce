package com.syvatec.anjingkacili;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH off the main thread, and replies by broadcast:
 * DOWNLOADING once the response is accepted, DOWNLOADED when the file is written, CANCELLED when
 * nothing is downloaded (an unacceptable content type, or TO_PATH exists and OVERWRITE is false),
 * ERROR on an HTTP error status or an I/O failure, leaving no partial file.
 */
public class FileDownloader extends IntentService {

    private static final String FROM_URI = "com.syvatec.anjingkacili.extra.FROM_URI";
    private static final String TO_PATH = "com.syvatec.anjingkacili.extra.TO_PATH";
    private static final String AUTOPLAY = "com.syvatec.anjingkacili.extra.AUTOPLAY";
    private static final String OVERWRITE = "com.syvatec.anjingkacili.extra.OVERWRITE";
    private static final String ACCEPT_HEADER = "com.syvatec.anjingkacili.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.syvatec.anjingkacili.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ERROR_MESSAGE = "com.syvatec.anjingkacili.extra.ERROR_MESSAGE";

    private static final String FD_DOWNLOADED = "com.syvatec.anjingkacili.FileDownloader.broadcast.DOWNLOADED";
    private static final String FD_DOWNLOADING = "com.syvatec.anjingkacili.FileDownloader.broadcast.DOWNLOADING";
    private static final String FD_CANCELLED = "com.syvatec.anjingkacili.FileDownloader.broadcast.CANCELLED";
    private static final String FD_ERROR = "com.syvatec.anjingkacili.FileDownloader.broadcast.ERROR";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String from_uri = intent.getStringExtra(FROM_URI);
        String to_path = intent.getStringExtra(TO_PATH);
        File file = new File(to_path);
        if (file.exists() && !intent.getBooleanExtra(OVERWRITE, false)) {
            sendBroadcast(reply(FD_CANCELLED, from_uri));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            String accept = intent.getStringExtra(ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from_uri);
            String type = connection.getContentType();
            String mime_type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mime_type)) {
                sendBroadcast(reply(FD_CANCELLED, from_uri));
                return;
            }
            sendBroadcast(reply(FD_DOWNLOADING, from_uri).putExtra(TO_PATH, to_path));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) out.write(buffer, 0, n);
            }
            sendBroadcast(reply(FD_DOWNLOADED, from_uri).putExtra(TO_PATH, to_path)
                    .putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false)));
        } catch (IOException e) {
            file.delete();
            sendBroadcast(reply(FD_ERROR, from_uri).putExtra(ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static Intent reply(String action, String from_uri) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast.putExtra(FROM_URI, from_uri);
    }
}
