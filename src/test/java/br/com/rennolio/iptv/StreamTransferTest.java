/*
 * Checks that StreamTransfer.start copies a plain file, an HLS master playlist and a live playlist
 * into a temp file, and that cancelling stops the copy without calling onDone or onError. Each
 * case serves pages from a local server built by serve. A Recorder catches the listener calls, and
 * copy waits on its latch before reading the file.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import org.junit.Test;

public class StreamTransferTest extends TestSupport {
    /** Records what the copy reports; done counts down on onDone or onError. */
    private static class Recorder implements StreamTransfer.Listener {
        final CountDownLatch done = new CountDownLatch(1);
        final CountDownLatch progressed = new CountDownLatch(1);
        volatile long bytes, total;
        volatile Exception error;
        /**
         * The progressed latch opens at the first two-argument report, while bytes and total keep
         * only the latest values, which copy appends to its result.
         */
        public void onProgress(long bytes, long totalBytes) { this.bytes = bytes; total = totalBytes; progressed.countDown(); }
        /**
         * Reports through the one-argument form are dropped, so they never change bytes or open
         * progressed.
         */
        public void onProgress(long bytes) {}
        public void onDone(File output) { done.countDown(); }
        public void onError(Exception error) { this.error = error; done.countDown(); }
    }

    private static String copy(String url, boolean continuous) throws Exception {
        File output = File.createTempFile("copy", ".ts");
        Recorder recorder = new Recorder();
        StreamTransfer.start(url, output, continuous, recorder);
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
        assertNull(recorder.error);
        // The result reads content|bytes|total; for example, the 10-byte file gives
        // "0123456789|10|10".
        return new String(Files.readAllBytes(output.toPath()), "UTF-8") + "|" + recorder.bytes + "|" + recorder.total;
    }

    @Test
    public void copiesProgressiveAndHlsStreams() throws Exception {
        Map<String, IntFunction<String>> pages = new HashMap<>();
        pages.put("/filme.mp4", hit -> "0123456789");
        pages.put("/master.m3u8", hit -> "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv/media.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nw/media.m3u8\n");
        pages.put("/v/media.m3u8", hit -> "#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n#EXT-X-ENDLIST\n");
        pages.put("/plain.m3u8", hit -> "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv/media\n#EXT-X-STREAM-INF:BANDWIDTH=2\nw/media\n");
        // The extensionless variant path returns the same media playlist, so plain.m3u8 must play
        // without a .m3u8 suffix.
        pages.put("/v/media", hit -> pages.get("/v/media.m3u8").apply(hit));
        pages.put("/v/a.ts", hit -> "AAA");
        pages.put("/v/b.ts", hit -> "BB");
        // The first fetch (hit 0) lists only x1 and has no ENDLIST; the second adds x2 and
        // ENDLIST. The expected "L1L2" shows that x1 is written once, not again.
        pages.put("/live.m3u8", hit -> hit == 0 ? "#EXTINF:1,\nx1.ts\n" : "#EXTINF:1,\nx1.ts\n#EXTINF:1,\nx2.ts\n#EXT-X-ENDLIST\n");
        pages.put("/x1.ts", hit -> "L1");
        pages.put("/x2.ts", hit -> "L2");
        String server = serve(pages);
        assertEquals("0123456789|10|10", copy(server + "/filme.mp4", false));
        // Only the v/ variant is served, and its segment names resolve under /v/. A total of -1
        // marks an unknown length for HLS.
        assertEquals("AAABB|5|-1", copy(server + "/master.m3u8", false));
        assertEquals("AAABB|5|-1", copy(server + "/plain.m3u8", false));
        assertEquals("L1L2|4|-1", copy(server + "/live.m3u8", true));
    }

    @Test
    public void cancelEndsWithoutDoneOrError() throws Exception {
        Map<String, IntFunction<String>> pages = new HashMap<>();
        pages.put("/live.m3u8", hit -> "#EXTINF:1,\nseg.ts\n");
        pages.put("/seg.ts", hit -> "S");
        String server = serve(pages);
        Recorder recorder = new Recorder();
        StreamTransfer.Task task = StreamTransfer.start(server + "/live.m3u8", File.createTempFile("live", ".ts"), true, recorder);
        assertTrue(recorder.progressed.await(10, TimeUnit.SECONDS));
        task.cancel();
        // Waiting the full 5 seconds with the latch still at 1 shows that cancel led to neither
        // onDone nor onError.
        assertFalse(recorder.done.await(5, TimeUnit.SECONDS));
    }
}
