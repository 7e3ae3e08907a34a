/*
 * Downloads a URL into a file on a background thread, copying the received bytes unchanged. A URL
 * containing ".m3u8" is handled as an HLS playlist whose segments are appended in order; any other
 * URL is copied directly. start returns a Task whose flag every copy loop polls. The Listener gets
 * progress updates, then onDone or onError, both skipped once the task is cancelled. For HLS,
 * mediaPlaylistUrl first descends through variant playlists, then copyHls reads the result,
 * refetching it when continuous.
 */
package br.com.rennolio.iptv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/** Copia fluxos progressivos ou HLS para um arquivo sem alterar os bytes recebidos. */
public class StreamTransfer {
    /**
     * The two-argument onProgress forwards to the one-argument form by default. totalBytes is -1
     * for HLS, and for direct copies is the server's Content-Length, which is also -1 when
     * unknown.
     */
    public interface Listener {
        default void onProgress(long bytes, long totalBytes) { onProgress(bytes); }
        void onDone(File output);
        void onError(Exception error);
        void onProgress(long bytes);
    }

    public static class Task {
        /**
         * Volatile so the worker thread sees a cancel() made from another thread.
         */
        private volatile boolean cancelled;
        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    /**
     * Returns at once with one new thread per call. The ".m3u8" test is a case-insensitive
     * substring match on the whole URL, query string included.
     */
    public static Task start(final String url, final File output, final boolean continuous, final Listener listener) {
        final Task task = new Task();
        new Thread(new Runnable() { public void run() {
            try {
                if (url.toLowerCase().contains(".m3u8")) copyHls(url, output, continuous, task, listener);
                else copyDirect(url, output, task, listener);
                // Cancelling ends the loops without an exception, so a partial file remains and no
                // callback fires.
                if (!task.isCancelled()) listener.onDone(output);
            } catch (Exception e) {
                if (!task.isCancelled()) listener.onError(e);
            }
        }}).start();
        return task;
    }

    private static void copyDirect(String url, File output, Task task, Listener listener) throws Exception {
        HttpURLConnection connection = open(url);
        long total = connection.getContentLengthLong();
        InputStream input = connection.getInputStream();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(output);
            byte[] buffer = new byte[65536];
            int read; long written = 0;
            // Cancel is checked before each read, so stopping waits for at most one read, which
            // can block up to the 30 s read timeout.
            while (!task.isCancelled() && (read = input.read(buffer)) != -1) {
                // written is cumulative; after two full reads it is 131072.
                out.write(buffer, 0, read); written += read; listener.onProgress(written, total);
            }
        } finally { if (out != null) out.close(); input.close(); connection.disconnect(); }
    }

    private static void copyHls(String url, File output, boolean continuous, Task task, Listener listener) throws Exception {
        String playlist = mediaPlaylistUrl(url);
        FileOutputStream out = new FileOutputStream(output);
        Set<String> done = new HashSet<String>();
        long written = 0;
        try {
            while (true) {
                String source = text(playlist);
                String[] lines = source.split("\\r?\\n");
                // End of stream is detected anywhere in the text, not per line.
                boolean ended = source.contains("#EXT-X-ENDLIST");
                for (String raw : lines) {
                    String line = raw.trim();
                    if (task.isCancelled()) return;
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String resolved = resolve(playlist, line);
                    // A nested playlist entry replaces the current one, clears the fetched set
                    // because its segment URLs are new, and drops the remaining lines of this
                    // pass.
                    if (resolved.toLowerCase().contains(".m3u8")) {
                        playlist = mediaPlaylistUrl(resolved);
                        done.clear();
                        break;
                    }
                    // Live playlists keep re-listing recent segments; the set makes each URL
                    // download only once across refreshes.
                    if (done.contains(resolved)) continue;
                    done.add(resolved);
                    written += append(resolved, out, task);
                    listener.onProgress(written, -1);
                }
                // A non-continuous copy makes a single pass. A continuous copy polls every 3.5 s
                // until #EXT-X-ENDLIST or cancel.
                if (!continuous || ended) break;
                Thread.sleep(3500);
                if (task.isCancelled()) break;
            }
        } finally { out.close(); }
    }

    /**
     * Follows at most five levels, taking the first URI after an #EXT-X-STREAM-INF tag. A playlist
     * is returned once it has a non-playlist entry or lists no variant. Example: a master listing
     * two variants yields the first; if that lists "a.ts", it is returned.
     */
    private static String mediaPlaylistUrl(String url) throws Exception {
        String current = url;
        for (int depth = 0; depth < 5; depth++) {
            String[] lines = text(current).split("\\r?\\n");
            boolean nextIsVariant = false;
            String next = "";
            boolean hasSegments = false;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) nextIsVariant = true;
                else if (!line.isEmpty() && !line.startsWith("#")) {
                    if (nextIsVariant) {
                        if (next.isEmpty()) next = resolve(current, line);
                        nextIsVariant = false;
                    } else if (!line.toLowerCase().contains(".m3u8")) hasSegments = true;
                }
            }
            if (hasSegments || next.isEmpty()) return current;
            current = next;
        }
        return current;
    }

    /**
     * Returns this segment's byte count. It writes to the caller's stream, which the caller
     * closes.
     */
    private static long append(String url, FileOutputStream out, Task task) throws Exception {
        HttpURLConnection connection = open(url); InputStream input = connection.getInputStream(); long total = 0;
        try { byte[] buffer = new byte[65536]; int read;
            while (!task.isCancelled() && (read = input.read(buffer)) != -1) { out.write(buffer, 0, read); total += read; }
        } finally { input.close(); connection.disconnect(); }
        return total;
    }

    private static String text(String url) throws Exception {
        HttpURLConnection connection = open(url);
        // Playlists are decoded as UTF-8 and rejoined with '\n', so CRLF input splits the same
        // way.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try { StringBuilder out = new StringBuilder(); String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
            return out.toString();
        } finally { reader.close(); connection.disconnect(); }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "IPTVAndroid/1.0");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Connection", "keep-alive");
        return connection;
    }

    private static String resolve(String base, String value) throws Exception {
        URI uri = new URI(value); if (uri.isAbsolute()) return value;
        return new URI(base).resolve(value).toString();
    }
}
