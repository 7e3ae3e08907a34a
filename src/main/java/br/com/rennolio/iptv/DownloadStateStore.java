/*
 * Keeps the in-progress downloads as one JSON array string in private shared preferences, so they
 * survive restarts. upsert and remove each read the whole array through active, build a new array
 * and write it back through save. Rows are told apart only by their url field. active falls back
 * to an empty array when nothing is stored or the text is not valid JSON.
 */
package br.com.rennolio.iptv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadStateStore {
    private static final String PREFS = "download_state";
    private static final String KEY_ITEMS = "items";

    /**
     * Keeps one row per url, the newest first. total is -1 when the size is unknown.
     */
    public static void upsert(Context context, IptvItem item, long bytes, long total, boolean paused) {
        // Rows are keyed by url, so an item without one can't be stored and is dropped without
        // notice.
        if (item == null || item.url == null || item.url.isEmpty()) return;
        try {
            JSONObject row = item.toJson();
            row.put("bytes", bytes);
            row.put("total", total);
            row.put("paused", paused);
            JSONArray next = new JSONArray();
            // The new row goes first and the old rows follow in stored order, minus any with the
            // same url; e.g. stored [B, A] plus an upsert of A gives [A, B].
            next.put(row);
            JSONArray old = active(context);
            for (int i = 0; i < old.length(); i++) {
                JSONObject current = old.optJSONObject(i);
                if (current != null && !item.url.equals(current.optString("url"))) next.put(current);
            }
            save(context, next);
        } catch (Exception ignored) {}
    }

    public static JSONArray active(Context context) {
        // A missing key defaults to "[]", so the first read gives an empty array.
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]");
        // Corrupt stored text yields an empty array instead of an exception, so callers never see
        // a parse failure.
        try { return new JSONArray(raw); } catch (Exception ignored) { return new JSONArray(); }
    }

    public static void remove(Context context, String url) {
        JSONArray old = active(context);
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject current = old.optJSONObject(i);
            // A null url removes nothing and keeps every object row; entries that aren't JSON
            // objects are dropped on rewrite.
            if (current != null && (url == null || !url.equals(current.optString("url")))) next.put(current);
        }
        save(context, next);
    }

    private static void save(Context context, JSONArray array) {
        // apply writes to disk later, but the in-memory preferences hold the new value at once, so
        // an immediate active call already sees it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, array.toString()).apply();
    }
}
