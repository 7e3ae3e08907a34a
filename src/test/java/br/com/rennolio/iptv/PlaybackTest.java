/*
 * Plays catalog items through PlayerActivity. It checks that a paused position is saved locally
 * and on the server, then offered as the resume point on the next open. It also checks that an
 * episode url can be located in the catalog and that openItemJson passes the given item along.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PlaybackTest extends TestSupport {
    @Test
    public void playsResumesAndListsRecent() throws Exception {
        MainActivity activity = startAsNewUser();
        String url = server() + "/media/corrida-final.mp4";
        onDevice(() -> bridge(activity, "openItem", url));
        Intent first = nextStarted(activity);
        assertEquals(PlayerActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(url, new JSONObject(first.getStringExtra("item_json")).getString("url"));
        // A url never played starts at 0.
        assertEquals(0L, first.getLongExtra("start_position_seconds", -1));
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, first).setup();
        video(player).seekTo(42000);
        shadowOf(video(player)).setDuration(600000);
        // Pausing records 42 s and a 600 s duration on a background thread, so the test polls for
        // the result.
        player.pause();
        waitFor("position saved", () -> PlaybackHistoryStore.resumePosition(activity, url) == 42L);
        JSONObject recent = array(bridge(activity, "getRecent")).getJSONObject(0);
        assertEquals(600, recent.getLong("duration"));
        // The server copy of the history arrives on its own, hence a separate wait that treats
        // errors as not yet done.
        waitFor("history on the server", () -> { try { return CloudSession.getHistory(activity).length() == 1; } catch (Exception e) { return false; } });

        bridge(activity, "openItem", url);
        Intent again = nextStarted(activity);
        // The second open resumes at the saved 42 s, which PlayerActivity turns back into 42000
        // ms.
        assertEquals(42L, again.getLongExtra("start_position_seconds", -1));
        assertEquals(42000, video(Robolectric.buildActivity(PlayerActivity.class, again).setup()).getCurrentPosition());
    }

    @Test
    public void locatesAnEpisodeAndOpensAnItemFromJson() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        String url = server() + "/media/vale-sombrio-s02e01.mp4";
        // locateItem finds the group and the season label for an episode url.
        JSONObject where = new JSONObject((String) bridge(activity, "locateItem", url));
        assertEquals("Drama", where.getString("group"));
        assertEquals("Vale Sombrio S02", where.getString("season"));
        bridge(activity, "openItemJson", new JSONObject().put("name", "Vale Sombrio S02E01").put("url", url).toString());
        assertEquals(url, new JSONObject(shadowOf(activity).getNextStartedActivity().getStringExtra("history_item_json")).getString("url"));
    }

    private static VideoView video(ActivityController<PlayerActivity> player) {
        // PlayerActivity sets the VideoView as its only content view, so it is child 0 of
        // android.R.id.content.
        return (VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
    }
}
