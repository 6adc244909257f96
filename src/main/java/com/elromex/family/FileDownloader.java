/*
 * onStartCommand runs on the main thread as each intent arrives, and onHandleIntent then runs the
 * queued intents one at a time on the worker thread. The synchronized set of cancelled URIs is the
 * only state the two share. A cancel marks its URI at once; the worker checks for the mark before
 * connecting and before each read, and clears it when the request is finished. Every reply is a
 * local broadcast built from the request, and the target file is removed unless the whole body was
 * written.
 */
package com.elromex.family;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on the worker thread, sending the
 * Accept header given and refusing the MIME types listed. Each reply carries the request's
 * extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED, or ERROR
 * (ERROR_MESSAGE). A CANCEL for a URI is taken at once in onStartCommand: a running
 * transfer of it stops within a second, a queued one is answered CANCELLED.
 */
public class FileDownloader extends IntentService {

    /**
     * Any intent with another action, or with none, is handled as a download request.
     */
    private static final String ACTION_CANCEL = "com.elromex.family.FileDownloader.action.CANCEL";
    /**
     * A reply's action is this prefix followed by the state, for example BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.elromex.family.FileDownloader.broadcast.";
    private static final String EXTRA = "com.elromex.family.extra.";

    /**
     * Holds URIs marked for cancelling. Being a set, two cancels for one URI that arrive before it
     * is handled count as one.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, before it is queued, so it takes effect while the worker is still
     * busy with the transfer it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // Clearing the mark here keeps it from cancelling a later request for the same URI.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the download it was meant for has been handled before it
            cancelled.remove(from);
            return;
        }
        // A mark found here means the cancel arrived while this request was still queued, so it is
        // answered without connecting.
        if (cancelled.remove(from)) {
            reply(intent, "CANCELLED");
            return;
        }
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Becomes true only after a complete transfer; the finally block deletes the file in every
        // other case, including the early returns below.
        boolean done = false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(from).openConnection();
            c.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // reads wake up this often to see whether the transfer is cancelled
            c.setReadTimeout(1000);
            // Sends the request. HTTP status codes are checked before the MIME type, so a 404 page
            // served as HTML is reported as an HTTP error.
            int code = c.getResponseCode();
            String type = c.getContentType() == null ? "" : c.getContentType().split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code >= 400) {
                error(intent, getString(R.string.download_http_error, code, c.getResponseMessage()));
                return;
            }
            if (refused != null && refused.contains(type)) {
                error(intent, getString(R.string.download_refused_type, type));
                return;
            }
            reply(intent, "DOWNLOADING");
            // getContentLengthLong gives -1 when the length is unknown; bytes == total then never
            // holds, and progress comes only every 64 KiB.
            long total = c.getContentLengthLong(), bytes = 0, reported = 0;
            file.getParentFile().mkdirs();
            // Opening the FileOutputStream truncates any file that is already at TO_PATH.
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Stops at end of stream (n == -1) or once the URI is marked; the mark is checked
                // before every read.
                for (int n = 0; !cancelled.contains(from) && n >= 0; ) {
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException ex) {
                        // A second without data ends in this exception, and the loop condition is
                        // checked again without writing.
                        continue;
                    }
                    if (n <= 0) {
                        continue;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With full 8192-byte reads, a broadcast goes out every eighth read. When
                    // total is 100000, broadcasts come at 65536 and at 100000, because the final
                    // byte count equals total.
                    if (bytes - reported >= 65536 || bytes == total) {
                        reported = bytes;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A cancel only ends the loop normally, so it must be told apart here. done stays
            // false, and the partial file is deleted.
            if (cancelled.contains(from)) {
                reply(intent, "CANCELLED");
            } else {
                done = true;
                reply(intent, "DOWNLOADED");
            }
        } catch (IOException ex) {
            // A read or stream failure that comes after a cancel is answered CANCELLED, not ERROR.
            if (cancelled.contains(from)) {
                reply(intent, "CANCELLED");
            } else {
                error(intent, ex.toString());
            }
        } finally {
            // Clears the mark so that a later request for the same URI goes ahead. When the CANCEL
            // intent is handled later, it finds nothing to remove.
            cancelled.remove(from);
            if (c != null) {
                c.disconnect();
            }
            if (!done) {
                file.delete();
            }
        }
    }

    /**
     * The reply carries all of the request's extras, so receivers can match it by FROM_URI.
     */
    private Intent answer(Intent request, String reply) {
        return new Intent(BROADCAST + reply).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void reply(Intent request, String reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, reply));
    }

    private void error(Intent request, String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
