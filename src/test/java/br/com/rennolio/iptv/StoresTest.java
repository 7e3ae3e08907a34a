/*
 * Checks three stores directly. FavoriteStore covers series, per-episode exclusions and whole-type
 * favorites. PlaybackHistoryStore covers ordering, the entry limit, live items and when a resume
 * position applies. OfflineStore covers its url-keyed registry and file name cleaning.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StoresTest extends TestSupport {
    private static IptvItem item(String name, String type, String url) throws Exception {
        // Items carry only name, type and url; every other field keeps the default from fromJson.
        return IptvItem.fromJson(new JSONObject().put("name", name).put("type", type).put("url", url));
    }

    @Test
    public void favoritesFollowParentsAndExclusions() throws Exception {
        MainActivity activity = startAsNewUser();
        JSONObject series = new JSONObject().put("kind", "series").put("type", "Séries").put("group", "Drama").put("series", "Vale Sombrio");
        JSONObject episode = new JSONObject().put("kind", "item").put("type", "Séries").put("group", "Drama").put("series", "Vale Sombrio").put("url", "http://h/e1");
        JSONObject sibling = new JSONObject(episode.toString()).put("url", "http://h/e2");
        JSONObject otherSeries = new JSONObject(episode.toString()).put("series", "Casa Azul").put("url", "http://h/c1");
        // A series favorite covers each episode that names that series, and no episode of another
        // series.
        FavoriteStore.add(activity, series);
        assertTrue(FavoriteStore.contains(activity, episode));
        assertFalse(FavoriteStore.contains(activity, otherSeries));
        // Removing one covered episode is expected to keep the series favorite but exclude that
        // episode, so its sibling stays covered.
        FavoriteStore.remove(activity, episode);
        assertFalse(FavoriteStore.contains(activity, episode));
        assertTrue(FavoriteStore.contains(activity, sibling));
        assertEquals(1, array(bridge(activity, "getFavorites")).length());
        assertEquals(2, bridge(activity, "getFavoriteCount"));
        // Adding the episode again with exclude true is expected to make it a favorite once more.
        FavoriteStore.add(activity, new JSONObject(episode.toString()).put("exclude", true));
        assertTrue(FavoriteStore.contains(activity, episode));
        // A group favorite with an empty group covers every item of its type, whatever the item's
        // group.
        JSONObject wholeType = new JSONObject().put("kind", "group").put("type", "Filmes").put("group", "");
        FavoriteStore.add(activity, wholeType);
        assertTrue(FavoriteStore.contains(activity, new JSONObject().put("kind", "item").put("type", "Filmes").put("group", "Acao").put("url", "http://h/f")));
    }

    @Test
    public void historyKeepsNewestFirstOnePerUrlAndEighty() throws Exception {
        Context context = context();
        // 85 distinct urls exceed the 80-entry limit, so the oldest five, 0 to 4, are dropped and
        // 84 ends up newest.
        for (int i = 0; i < 85; i++) PlaybackHistoryStore.upsert(context, item("Filme " + i, "Filmes", "http://h/" + i), 10, 100);
        // Upserting an existing url moves it to the front and updates it instead of adding a row.
        PlaybackHistoryStore.upsert(context, item("Filme 50", "Filmes", "http://h/50"), 20, 100);
        JSONArray recent = PlaybackHistoryStore.recent(context, 200);
        assertEquals(80, recent.length());
        assertEquals("http://h/50", recent.getJSONObject(0).getString("url"));
        assertEquals("http://h/84", recent.getJSONObject(1).getString("url"));
        assertNull(PlaybackHistoryStore.progressFor(context, "http://h/0"));
        // A limit of 0 returns nothing.
        assertEquals(0, PlaybackHistoryStore.recent(context, 0).length());

        // Lower-case canais is still treated as live, so the stored position is 0 instead of 30.
        PlaybackHistoryStore.upsert(context, item("Canal", "canais", "http://h/live"), 30, 60);
        assertTrue(PlaybackHistoryStore.progressFor(context, "http://h/live").getBoolean("live"));
        assertEquals(0L, PlaybackHistoryStore.progressFor(context, "http://h/live").getLong("position"));
        // 4995 of 5000 s counts as finished, so playback resumes from 0, while Filme 50 keeps its
        // 20 s.
        PlaybackHistoryStore.upsert(context, item("Fim", "Filmes", "http://h/fim"), 4995, 5000);
        assertEquals(0L, PlaybackHistoryStore.resumePosition(context, "http://h/fim"));
        assertEquals(20L, PlaybackHistoryStore.resumePosition(context, "http://h/50"));
    }

    @Test
    public void offlineRegistryReplacesByUrlAndGivesBackThePath() throws Exception {
        Context context = context();
        IptvItem first = item("Um", "Filmes", "http://h/1");
        first.localPath = new File(OfflineStore.downloadsDir(context), "um.mp4").getPath();
        OfflineStore.save(context, first);
        OfflineStore.save(context, item("Dois", "Filmes", "http://h/2"));
        first.name = "Um de novo";
        // save replaces by url: saving first again updates its name and keeps two entries.
        OfflineStore.save(context, first);
        assertEquals(2, OfflineStore.load(context).size());
        // The updated entry is expected first in load.
        assertEquals("Um de novo", OfflineStore.load(context).get(0).name);
        // removeFromRegistry returns the stored local path of the removed entry; a null url
        // returns null and removes nothing.
        assertEquals(first.localPath, OfflineStore.removeFromRegistry(context, "http://h/1"));
        assertNull(OfflineStore.removeFromRegistry(context, null));
        assertEquals(1, OfflineStore.load(context).size());
        // A run of forbidden characters such as / : * becomes one space, so a/b:*c gives a b c.
        // Names are cut to 80 characters, and a name left blank falls back to iptv.
        assertEquals("a b c", OfflineStore.safeFileName("a/b:*c"));
        assertEquals(80, OfflineStore.safeFileName(new String(new char[100]).replace('\0', 'x')).length());
        assertEquals("iptv", OfflineStore.safeFileName(" ?? "));
    }
}
