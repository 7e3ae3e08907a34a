/*
 * Tracks downloaded items as a JSON array of IptvItem in private SharedPreferences, keyed by url.
 * It also provides the folders under the app's external files directory where their files are
 * kept. save and removeFromRegistry each load the whole list, change it and write it back with
 * apply. remove also deletes the file whose path the registry held.
 */
package br.com.rennolio.iptv;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class OfflineStore {
    private static final String PREFS = "offline_store";
    private static final String KEY_ITEMS = "items";

    /**
     * Creates the "offline" folder on first use; recordingsDir does the same for "recordings".
     */
    public static File downloadsDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "offline");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File recordingsDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "recordings");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * A failure on one entry stops the loop, but items read before it are still returned.
     * Unparseable stored text yields an empty list.
     */
    public static ArrayList<IptvItem> load(Context context) {
        ArrayList<IptvItem> out = new ArrayList<IptvItem>();
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) out.add(IptvItem.fromJson(array.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * When urls repeat, the later entry wins.
     */
    public static HashMap<String, IptvItem> byUrl(Context context) {
        HashMap<String, IptvItem> map = new HashMap<String, IptvItem>();
        for (IptvItem item : load(context)) map.put(item.url, item);
        return map;
    }

    /**
     * Replaces the first entry with the same url in place, keeping its position, or appends the
     * item. A toJson exception propagates before anything is written.
     */
    public static void save(Context context, IptvItem item) throws Exception {
        ArrayList<IptvItem> items = load(context);
        boolean updated = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(item.url)) {
                items.set(i, item);
                updated = true;
                break;
            }
        }
        if (!updated) items.add(item);
        JSONArray array = new JSONArray();
        for (IptvItem current : items) array.put(current.toJson());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    // Drops the entry for url and returns its local file path, if any
    public static String removeFromRegistry(Context context, String url) {
        ArrayList<IptvItem> items = load(context);
        JSONArray filtered = new JSONArray();
        String path = null;
        try {
            for (IptvItem item : items) {
                // Every entry with this url is dropped and the path of the last one is returned.
                // null is returned when none matches or url is null.
                if (url != null && url.equals(item.url)) path = item.localPath;
                else filtered.put(item.toJson());
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, filtered.toString()).apply();
        } catch (Exception ignored) {}
        return path;
    }

    /**
     * Null or empty paths are ignored, and any exception while deleting is swallowed.
     */
    public static void deleteFile(String path) {
        try {
            if (path != null && !path.isEmpty()) {
                File file = new File(path);
                if (file.exists()) file.delete();
            }
        } catch (Exception ignored) {}
    }

    public static void remove(Context context, String url) {
        deleteFile(removeFromRegistry(context, url));
    }

    /**
     * Each run of \ / : * ? " < > | becomes one space and the result is capped at 80 characters,
     * so "Filmes: Ação/HD" gives "Filmes  Ação HD". Null or blank input gives "iptv".
     */
    public static String safeFileName(String value) {
        String base = value == null ? "iptv" : value.replaceAll("[\\\\/:*?\"<>|]+", " ").trim();
        if (base.length() > 80) base = base.substring(0, 80).trim();
        return base.isEmpty() ? "iptv" : base;
    }
}
