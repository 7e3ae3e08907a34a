/*
 * Keeps the favorites list as a JSON array in private SharedPreferences, mirrored from
 * CloudSession. Every public method goes through load, which first asks CloudSession and
 * overwrites the local copy with its answer, falling back to the stored copy when that call
 * throws. Entries are matched by key, so an entry with a url stands for one stream, while one
 * without a url describes a group, series or season. isParent lets such an entry cover matching
 * items, and an entry with "exclude" true opts one item back out. Writes go to CloudSession first,
 * with failures ignored, and then rewrite the local array.
 */
package br.com.rennolio.iptv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteStore {
    private static final String PREFS = "favorite_store";
    private static final String KEY_ITEMS = "items";

    /**
     * If the CloudSession call throws, this falls back to the last saved array, and to an empty
     * one when nothing parses.
     */
    public static JSONArray load(Context context) {
        try {
            JSONArray remote = CloudSession.getFavorites(context);
            save(context, remote);
            return remote;
        } catch (Exception ignored) {}
        try {
            return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public static int count(Context context) { return load(context).length(); }

    /**
     * The new item goes first and any older entry with the same key is dropped, so adding an item
     * again moves it to the front without duplicating it. Removing "exclude" changes the caller's
     * object, so a passed exclusion marker is stored as a real favorite.
     */
    public static void add(Context context, JSONObject item) {
        if (item == null) return;
        item.remove("exclude");
        try { CloudSession.putFavorite(context, item); } catch (Exception ignored) {}
        String key = key(item);
        JSONArray old = load(context);
        JSONArray saved = new JSONArray();
        saved.put(item);
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.optJSONObject(i);
            if (entry != null && !key.equals(key(entry))) saved.put(entry);
        }
        save(context, saved);
    }

    /**
     * The first entry whose key equals the item's decides the result: an exclusion marker gives
     * false and a normal entry gives true. Only when no entry has that key does a covering parent
     * count. For example, {kind "group", type "Séries", group ""} covers every item of type
     * "Séries".
     */
    public static boolean contains(Context context, JSONObject item) {
        if (item == null) return false;
        String key = key(item);
        JSONArray old = load(context);
        boolean inherited = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.optJSONObject(i);
            if (entry == null) continue;
            if (entry.optBoolean("exclude", false) && key.equals(key(entry))) return false;
            if (!entry.optBoolean("exclude", false) && key.equals(key(entry))) return true;
            if (!entry.optBoolean("exclude", false) && isParent(entry, item)) inherited = true;
        }
        return inherited;
    }

    public static void remove(Context context, JSONObject item) {
        if (item == null) return;
        if (isInheritedOnly(context, item)) {
            // Favorited only through a parent: store an exclusion marker instead of deleting
            try {
                JSONObject exclusion = new JSONObject(item.toString());
                exclusion.put("exclude", true);
                CloudSession.putFavorite(context, exclusion);
            } catch (Exception ignored) {}
        } else {
            try { CloudSession.deleteFavorite(context, item); } catch (Exception ignored) {}
        }
        // The local pass drops every entry with this key, whichever branch ran above.
        String key = key(item);
        JSONArray old = load(context);
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.optJSONObject(i);
            if (entry != null && !key.equals(key(entry))) next.put(entry);
        }
        save(context, next);
    }

    private static void save(Context context, JSONArray items) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, items.toString()).apply(); }
    /**
     * A non-empty url makes the key "item:" plus the url and ignores every other field. Otherwise
     * kind, type, group, series and season are joined, with missing fields as "". A series entry
     * therefore keys as "series:Séries\nDrama\nLost\n".
     */
    private static String key(JSONObject item) {
        String kind = item.optString("kind", "");
        String url = item.optString("url", "");
        if (!url.isEmpty()) return "item:" + url;
        return kind + ":" + item.optString("type", "") + "\n" + item.optString("group", "") + "\n" + item.optString("series", "") + "\n" + item.optString("season", "");
    }

    /**
     * Unlike contains, this skips exclusion markers. remove writes a marker only when no normal
     * entry has this exact key and some normal entry is a parent.
     */
    private static boolean isInheritedOnly(Context context, JSONObject item) {
        String key = key(item);
        JSONArray old = load(context);
        boolean inherited = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.optJSONObject(i);
            if (entry == null || entry.optBoolean("exclude", false)) continue;
            if (key.equals(key(entry))) return false;
            if (isParent(entry, item)) inherited = true;
        }
        return inherited;
    }

    /**
     * The types must match first. A "group" parent with an empty group covers the whole type,
     * "series" needs an equal group and series, and "season" also needs an equal season. Any other
     * kind covers nothing.
     */
    private static boolean isParent(JSONObject parent, JSONObject child) {
        String kind = parent.optString("kind", "");
        String type = parent.optString("type", "");
        String group = parent.optString("group", "");
        String series = parent.optString("series", "");
        String season = parent.optString("season", "");
        if (!type.equals(child.optString("type", ""))) return false;
        if ("group".equals(kind)) return group.isEmpty() || group.equals(child.optString("group", ""));
        if ("series".equals(kind)) return group.equals(child.optString("group", "")) && series.equals(child.optString("series", ""));
        if ("season".equals(kind)) return group.equals(child.optString("group", "")) && series.equals(child.optString("series", "")) && season.equals(child.optString("season", ""));
        return false;
    }
}
