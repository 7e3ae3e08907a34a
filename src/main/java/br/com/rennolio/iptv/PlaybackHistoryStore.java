/*
 * Keeps a most-recent-first playback history in private SharedPreferences, each entry an IptvItem
 * JSON with live, position, duration and updatedAt. upsert writes locally, capped at LIMIT, and
 * then pushes the entry to CloudSession. syncFromCloud replaces the local array with the remote
 * one, and the readers only look at the local copy.
 */
package br.com.rennolio.iptv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackHistoryStore {
    private static final String PREFS = "playback_history";
    private static final String KEY_ITEMS = "items";
    private static final int LIMIT = 80;

    /**
     * Items without a url are skipped. Live items store 0 for position and duration, and negative
     * values are clamped to 0.
     */
    public static void upsert(Context context, IptvItem channel, long position, long duration) throws Exception {
        if (channel == null || channel.url == null || channel.url.isEmpty()) return;
        boolean live = channel.isLive();
        JSONArray old = loadArray(context);
        JSONArray next = new JSONArray();
        JSONObject item = channel.toJson();
        item.put("live", live);
        item.put("position", live ? 0L : Math.max(0L, position));
        item.put("duration", live ? 0L : Math.max(0L, duration));
        item.put("updatedAt", System.currentTimeMillis());
        next.put(item);
        // Most recent first, keeping at most LIMIT entries
        for (int i = 0; i < old.length() && next.length() < LIMIT; i++) {
            JSONObject current = old.optJSONObject(i);
            // Older entries with the same url are dropped, so replaying an item moves it to the
            // top instead of duplicating it.
            if (current != null && !channel.url.equals(current.optString("url"))) next.put(current);
        }
        saveArray(context, next);
        // The local write has already happened, so a cloud failure still leaves the history saved
        // on the device.
        try { CloudSession.putHistory(context, item); } catch (Exception ignored) {}
    }

    /**
     * A null answer leaves the local copy untouched. The remote array is stored as is, without
     * applying LIMIT.
     */
    public static void syncFromCloud(Context context) {
        try {
            JSONArray remote = CloudSession.getHistory(context);
            if (remote != null) saveArray(context, remote);
        } catch (Exception ignored) {}
    }

    /**
     * Each call starts a new thread, so a read right after it may still see the old local copy.
     */
    public static void syncFromCloudAsync(final Context context) {
        new Thread(new Runnable() {
            @Override public void run() { syncFromCloud(context); }
        }).start();
    }

    public static JSONObject progressFor(Context context, String url) {
        JSONArray array = loadArray(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && url != null && url.equals(item.optString("url"))) return item;
        }
        return null;
    }

    /**
     * Returns 0 for live or unknown items and when playback is within 10 units of the end. For
     * example, with duration 3600, position 3595 restarts at 0 while position 1200 resumes at
     * 1200.
     */
    public static long resumePosition(Context context, String url) {
        JSONObject item = progressFor(context, url);
        if (item == null || item.optBoolean("live")) return 0L;
        long position = item.optLong("position", 0L);
        long duration = item.optLong("duration", 0L);
        if (duration > 0 && position + 10L >= duration) return 0L;
        return Math.max(0L, position);
    }

    /**
     * Copies the first limit non-null entries; a limit of 0 or less gives an empty array.
     */
    public static JSONArray recent(Context context, int limit) {
        JSONArray array = loadArray(context);
        JSONArray out = new JSONArray();
        for (int i = 0; i < array.length() && out.length() < limit; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) out.put(item);
        }
        return out;
    }

    /**
     * Only the local copy is cleared; nothing is sent to CloudSession.
     */
    public static void clear(Context context) { saveArray(context, new JSONArray()); }

    private static JSONArray loadArray(Context context) {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]");
        // Malformed stored text yields an empty array.
        try { return new JSONArray(raw); } catch (Exception ignored) { return new JSONArray(); }
    }

    private static void saveArray(Context context, JSONArray array) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, array.toString()).apply();
    }
}
