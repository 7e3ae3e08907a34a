/*
 * Plays one catalog item full screen in a VideoView built in code and records where playback
 * stopped. onCreate reads the item to play, the item to record in history and a start offset in
 * seconds from the intent extras. Any failure there shows a toast and closes the screen. onPause
 * converts position and duration from milliseconds to whole seconds and hands them to
 * PlaybackHistoryStore on a background thread.
 */
package br.com.rennolio.iptv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import org.json.JSONObject;

public class PlayerActivity extends Activity {
    private VideoView video;
    private IptvItem historyItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppTheme already gives no title bar and full screen.
        video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        setContentView(video);
        try {
            // A missing or malformed extra throws here and lands in the catch below; historyItem
            // then stays null, so onPause records nothing.
            IptvItem item = IptvItem.fromJson(new JSONObject(getIntent().getStringExtra("item_json")));
            historyItem = IptvItem.fromJson(new JSONObject(getIntent().getStringExtra("history_item_json")));
            long start = getIntent().getLongExtra("start_position_seconds", 0L);
            video.setVideoURI(Uri.parse(item.url));
            // The offset arrives in seconds, so 42 becomes seekTo(42000).
            if (start > 0) video.seekTo((int) (start * 1000L));
            video.start();
        } catch (Exception ex) {
            Toast.makeText(this, "Erro ao abrir: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // finish() after a failed onCreate still runs onPause, and this guard keeps that case from
        // writing history.
        if (historyItem == null) return;
        // Integer division truncates, so 42999 ms is stored as 42 s.
        final long position = video.getCurrentPosition() / 1000L;
        final long duration = video.getDuration() / 1000L;
        // upsert also sends the entry to the server, so it runs off the UI thread.
        new Thread(new Runnable() { public void run() {
            try { PlaybackHistoryStore.upsert(PlayerActivity.this, historyItem, position, duration); } catch (Exception ignored) {}
        }}).start();
    }
}
