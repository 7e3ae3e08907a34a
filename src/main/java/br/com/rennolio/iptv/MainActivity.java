/*
 * Hosts a full-screen WebView that runs an embedded HTML page for browsing an IPTV catalog, and
 * exposes CatalogBridge to that page as the JavaScript object AndroidCatalog. The page calls the
 * bridge for categories, groups, series, seasons, item pages, search, favorites and recent
 * history; the bridge answers from remote catalog endpoints (mostly through a per-user, per-day
 * SharedPreferences response cache) and from local offline and download stores. Actions such as
 * playing, favoriting, downloading, logging in or managing users run on the UI thread through
 * runOnUiThread, with network work on plain threads. Results reach the page by evaluating global
 * JavaScript functions such as catalogReady, refreshCurrent or updateDownloadState. A single
 * download runs at a time, and later requests wait in a FIFO queue.
 */
package br.com.rennolio.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Page size sent as the limit parameter when the bridge requests item pages, and when it
     * prefetches them, from the remote catalog.
     */
    private static final int PAGE_SIZE = 80;
    /**
     * Name of the SharedPreferences file that holds cached catalog API responses; loadCatalog
     * clears the whole file on a forced refresh, so every user's and every day's entries go at
     * once.
     */
    private static final String CATALOG_API_CACHE_PREFS = "catalog_api_cache_v1";
    private WebView webView;
    private CatalogDatabase catalogDb;
    /**
     * Besides holding in-memory items, this list is the lock object that guards the cached index
     * maps below, so any code touching those maps synchronizes on it.
     */
    private final ArrayList<IptvItem> catalog = new ArrayList<>();
    /**
     * Not final because it is swapped for a fresh OfflineStore.byUrl map after a download
     * finishes, after an offline copy is deleted and on every resume; readers see whichever map
     * was last assigned.
     */
    private HashMap<String, IptvItem> offlineByUrl = new HashMap<>();
    /**
     * Type labels in display order, filled by buildCatalogIndexes or loadCatalogSnapshot and read
     * by buildNavigationJson; guarded by the catalog lock.
     */
    private final ArrayList<String> cachedTypeOrder = new ArrayList<>();
    private final HashMap<String, Integer> cachedTypeCounts = new HashMap<>();
    /**
     * Groups per type label; for series types these are the merged visual groups from
     * buildCatalogIndexes rather than the raw playlist groups.
     */
    private final HashMap<String, ArrayList<GroupEntry>> cachedGroupsByType = new HashMap<>();
    /**
     * Sorted items per group, keyed by groupKey(type, group), which joins the two names with a
     * newline.
     */
    private final HashMap<String, ArrayList<IptvItem>> cachedItemsByGroup = new HashMap<>();
    /**
     * JSON array text of type cards, including the trailing Offline entry; it is replaced only
     * when buildNavigationJson finishes without error.
     */
    private String cachedTypesJson = "[]";
    private final HashMap<String, String> cachedGroupsJsonByType = new HashMap<>();
    /**
     * A non-null value means a download is running; processNextDownload and startDownload use it
     * as the gate that allows only one transfer at a time.
     */
    private StreamTransfer.Task downloadTask;
    /**
     * URL of the running download, or empty when idle; shouldDownload and enqueueDownloads use it
     * to avoid starting the same URL twice.
     */
    private String currentDownloadUrl = "";
    /**
     * FIFO queue of items waiting for the single download slot; it is only changed on the UI
     * thread, so it needs no lock.
     */
    private final ArrayList<IptvItem> downloadQueue = new ArrayList<>();
    /**
     * Elapsed-realtime timestamp of the last long-press event sent to the page, used to throttle
     * repeats while the center key is held.
     */
    private long lastCenterLongPressMs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which buildWebView calls,
        // or the request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Removes the old cache files and the old database before the new CatalogDatabase is
        // opened.
        cleanupLegacyCatalogCache();
        catalogDb = new CatalogDatabase(this);

        buildWebView();
        registerSystemBackHandler();
        // With a stored login, only the playback history sync runs and the page is told to render
        // its home view once that finishes; without one the blocking login dialog is shown and the
        // page stays on its loading text.
        if (CloudSession.hasLogin(this)) {
            syncRecentInBackground(true);
        } else {
            showLoginDialog();
        }
    }

    /**
     * Creates the WebView, enables the settings the embedded page needs, installs the bridge and
     * navigation handling, and loads the page HTML built by html().
     */
    private void buildWebView() {
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(7, 11, 20));
        WebSettings settings = webView.getSettings();
        // The whole interface is JavaScript in html(), so nothing renders without this setting.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets media in the page start without a tap, which matters on remote-control devices.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Compatibility mode lets the page load http logos and resources while it runs from a file
        // base URL.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The name AndroidCatalog must match the identifier the page script calls, such as
        // AndroidCatalog.getTypes().
        webView.addJavascriptInterface(new CatalogBridge(), "AndroidCatalog");
        // Both shouldOverrideUrlLoading overloads, the request-based one and the older
        // string-based one, send navigation to openOutsideApp, so the page cannot be replaced by a
        // link target.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openOutsideApp(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openOutsideApp(Uri.parse(url));
            }
        });
        setContentView(webView);
        // The asset base URL gives the page a file origin under /android_asset/, which is the only
        // place openOutsideApp lets the WebView navigate itself.
        webView.loadDataWithBaseURL("file:///android_asset/", html(), "text/html", "UTF-8", null);
    }

    /**
     * Returns false, which lets the WebView load the URI, only for file: URIs whose path starts
     * with /android_asset/. Every other URI is handed to ACTION_VIEW, and failures such as no
     * matching app are swallowed. The method still returns true so the WebView never leaves the
     * page.
     */
    private boolean openOutsideApp(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/")) return false;
        try { if (uri != null) startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
        return true;
    }

    /**
     * Without forceRefresh and with data already in the database, it only tells the page it is
     * ready. Otherwise, on a worker thread, it loads items from the line cache (non-forced only)
     * or downloads the M3U playlist and rewrites that cache, replaces the database contents,
     * clears the in-memory catalog and reloads the offline map, then calls catalogReady on the UI
     * thread.
     */
    private void loadCatalog(boolean forceRefresh) {
        if (!forceRefresh && catalogDb != null && catalogDb.hasData()) {
            if (webView != null) webView.evaluateJavascript("window.catalogReady&&catalogReady();", null);
            return;
        }
        // A forced refresh over existing data keeps the current screen and shows only a toast; a
        // first load replaces the page grid with a status message through setStatus.
        if (forceRefresh && catalogDb != null && catalogDb.hasData()) {
            Toast.makeText(this, "Atualizando lista em segundo plano...", Toast.LENGTH_SHORT).show();
        } else setStatus("Preparando primeira lista...");
        new Thread(new Runnable() { public void run() {
            try {
                ArrayList<IptvItem> rebuilt = null;
                // A forced refresh skips the line cache so the playlist is fetched again;
                // loadCatalogCache returning null also falls through to the download.
                if (!forceRefresh) rebuilt = loadCatalogCache();
                if (rebuilt == null) {
                    rebuilt = M3uCatalog.load(playlistUrl());
                    saveCatalogCache(rebuilt);
                }
                catalogDb.replaceAll(rebuilt);
                // After the new playlist is stored, cached API responses are dropped so the next
                // bridge calls fetch fresh server data instead of the same-day cached data.
                if (forceRefresh) getSharedPreferences(CATALOG_API_CACHE_PREFS, MODE_PRIVATE).edit().clear().apply();
                // Only the in-memory list is cleared; queries go through catalogDb from here on.
                synchronized (catalog) {
                    catalog.clear();
                }
                offlineByUrl = OfflineStore.byUrl(MainActivity.this);
                runOnUiThread(new Runnable() { public void run() {
                    webView.evaluateJavascript("window.catalogReady&&catalogReady();", null);
                    if (forceRefresh) Toast.makeText(MainActivity.this, "Lista atualizada.", Toast.LENGTH_SHORT).show();
                }});
            } catch (final Exception ex) { runOnUiThread(new Runnable() { public void run() {
                if (!CloudSession.hasLogin(MainActivity.this)) {
                    setStatus("Sessao expirada.");
                    showLoginDialog();
                    return;
                }
                setStatus("Erro ao carregar lista: " + ex.getMessage());
            }}); }
        }}).start();
    }

    /**
     * JSONObject.quote produces a quoted, escaped JavaScript string literal, so quotes or newlines
     * in the text cannot break the evaluated script. The window.setStatus&& guard skips the call
     * if the page script has not defined the function yet.
     */
    private void setStatus(String text) {
        if (webView == null) return;
        webView.evaluateJavascript("window.setStatus&&setStatus(" + JSONObject.quote(text) + ");", null);
    }

    /**
     * Deletes three fixed file names from the files directory and the catalog.sqlite database on
     * every launch; each failure is ignored, and a missing file is a no-op.
     */
    private void cleanupLegacyCatalogCache() {
        String[] legacy = {"catalog-cache-v2.jsonl", "catalog-index-cache-v3.bin", "catalog-nav-cache-v1.json"};
        for (String name : legacy) {
            try { File file = new File(getFilesDir(), name); if (file.exists()) file.delete(); } catch (Exception ignored) {}
        }
        try { deleteDatabase("catalog.sqlite"); } catch (Exception ignored) {}
    }

    /**
     * CloudSession.me acts as the session check: any exception marks the sync failed. On success
     * it pulls playback history and, on the UI thread, either re-renders the page home (showHome
     * true, used at startup) or calls refreshRecent, which re-renders only when the page is on its
     * home view.
     */
    private void syncRecentInBackground(final boolean showHome) {
        new Thread(new Runnable() { public void run() {
            boolean ok = true;
            try { CloudSession.me(MainActivity.this); } catch (Exception ignored) { ok = false; }
            if (ok && CloudSession.hasLogin(MainActivity.this)) {
                PlaybackHistoryStore.syncFromCloud(MainActivity.this);
                runOnUiThread(new Runnable() { public void run() {
                    if (webView == null) return;
                    webView.evaluateJavascript(showHome ? "window.catalogReady&&catalogReady();" : "window.refreshRecent&&refreshRecent();", null);
                }});
                return;
            }
            // When the check fails but a login is still stored, the local list stays in place with
            // a warning toast; when the login is gone, the login dialog is shown.
            runOnUiThread(new Runnable() { public void run() {
                if (CloudSession.hasLogin(MainActivity.this)) Toast.makeText(MainActivity.this, "Sem conexao com o servidor. Mantendo a lista local.", Toast.LENGTH_LONG).show();
                else showLoginDialog();
            }});
        }}).start();
    }

    /**
     * Reads one JSON object per line into IptvItem values. A file of two bytes or fewer counts as
     * absent. A blank line, a line starting with "[" (a JSON array layout), or any parse or IO
     * error makes the whole cache return null, so the caller downloads the playlist again. The
     * reader is closed in finally even on the early returns.
     */
    private ArrayList<IptvItem> loadCatalogCache() {
        File file = cacheFile();
        if (!file.exists() || file.length() <= 2) return null;
        ArrayList<IptvItem> result = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("[")) return null;
                    result.add(IptvItem.fromJson(new JSONObject(line)));
                }
                return result;
            } finally { reader.close(); }
        } catch (Exception ex) { return null; }
    }

    /**
     * Writes each item as one JSON line in list order, the layout loadCatalogCache expects; any IO
     * error is swallowed.
     */
    private void saveCatalogCache(ArrayList<IptvItem> source) {
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cacheFile()), "UTF-8"));
            try {
                for (IptvItem item : source) {
                    writer.write(item.toJson().toString());
                    writer.newLine();
                }
            } finally { writer.close(); }
        } catch (Exception ignored) {}
    }

    private File cacheFile() { return new File(getFilesDir(), "catalog-cache-v2.jsonl"); }
    private File snapshotFile() { return new File(getFilesDir(), "catalog-index-cache-v3.bin"); }

    /**
     * Restores the catalog and all index maps from a Java-serialized CatalogSnapshot, then
     * rebuilds the navigation JSON. It returns true only when at least one type label was
     * restored, and false for a missing or empty file, an empty catalog or any read or cast
     * failure.
     */
    private boolean loadCatalogSnapshot() {
        File file = snapshotFile();
        if (!file.exists() || file.length() <= 0) return false;
        try {
            ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
            CatalogSnapshot snapshot;
            try { snapshot = (CatalogSnapshot) input.readObject(); }
            finally { input.close(); }
            if (snapshot == null || snapshot.catalog == null || snapshot.catalog.isEmpty()) return false;
            // The list and every index map are replaced inside one lock section, so readers never
            // see the new catalog paired with old indexes.
            synchronized (catalog) {
                catalog.clear();
                catalog.addAll(snapshot.catalog);
                cachedTypeOrder.clear();
                cachedTypeOrder.addAll(snapshot.typeOrder == null ? new ArrayList<String>() : snapshot.typeOrder);
                cachedTypeCounts.clear();
                if (snapshot.typeCounts != null) cachedTypeCounts.putAll(snapshot.typeCounts);
                cachedGroupsByType.clear();
                if (snapshot.groupsByType != null) cachedGroupsByType.putAll(snapshot.groupsByType);
                cachedItemsByGroup.clear();
                if (snapshot.itemsByGroup != null) cachedItemsByGroup.putAll(snapshot.itemsByGroup);
            }
            buildNavigationJson();
            return !cachedTypeOrder.isEmpty();
        } catch (Exception ex) { return false; }
    }

    /**
     * The top-level containers are copied under the lock and serialized after the lock is
     * released. The copies are shallow, so inner group lists and items are shared with the live
     * maps while they are written.
     */
    private void saveCatalogSnapshot() {
        try {
            CatalogSnapshot snapshot = new CatalogSnapshot();
            synchronized (catalog) {
                snapshot.catalog = new ArrayList<>(catalog);
                snapshot.typeOrder = new ArrayList<>(cachedTypeOrder);
                snapshot.typeCounts = new HashMap<>(cachedTypeCounts);
                snapshot.groupsByType = new HashMap<>(cachedGroupsByType);
                snapshot.itemsByGroup = new HashMap<>(cachedItemsByGroup);
            }
            ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(snapshotFile()));
            try { output.writeObject(snapshot); }
            finally { output.close(); }
        } catch (Exception ignored) {}
    }

    private File navCacheFile() { return new File(getFilesDir(), "catalog-nav-cache-v1.json"); }

    /**
     * Reads the whole file, joining lines without separators, which is harmless for JSON because
     * strings cannot hold raw line breaks. It restores cachedTypesJson and the per-type group
     * JSON. It returns true only when the stored types text is something other than "[]"; a file
     * of two bytes or fewer, or any error, returns false.
     */
    private boolean loadNavCache() {
        File file = navCacheFile();
        if (!file.exists() || file.length() <= 2) return false;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder raw = new StringBuilder();
            try { String line; while ((line = reader.readLine()) != null) raw.append(line); }
            finally { reader.close(); }
            JSONObject obj = new JSONObject(raw.toString());
            // Types are stored as a JSON string holding array text, not as a nested array,
            // matching what saveNavCache writes with put("types", cachedTypesJson).
            cachedTypesJson = obj.optString("types", "[]");
            cachedGroupsJsonByType.clear();
            JSONObject groups = obj.optJSONObject("groups");
            if (groups != null) {
                JSONArray names = groups.names();
                if (names != null) for (int i = 0; i < names.length(); i++) {
                    String name = names.optString(i);
                    cachedGroupsJsonByType.put(name, groups.optString(name, "[]"));
                }
            }
            return !"[]".equals(cachedTypesJson);
        } catch (Exception ex) { return false; }
    }

    /**
     * Rebuilds the navigation JSON from the current indexes first, so the file always reflects the
     * latest maps. It then writes types as array text and groups as an object mapping each type to
     * its array text.
     */
    private void saveNavCache() {
        try {
            buildNavigationJson();
            JSONObject obj = new JSONObject();
            obj.put("types", cachedTypesJson);
            JSONObject groups = new JSONObject();
            for (String type : cachedGroupsJsonByType.keySet()) groups.put(type, cachedGroupsJsonByType.get(type));
            obj.put("groups", groups);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(navCacheFile()), "UTF-8"));
            try { writer.write(obj.toString()); }
            finally { writer.close(); }
        } catch (Exception ignored) {}
    }

    /**
     * Produces the type-card array in cachedTypeOrder order with counts and icons, plus a final
     * Offline card whose count comes from the files that exist on disk. It also produces one
     * group-card array per type. Everything is read under the catalog lock, so the counts and
     * groups match one index build.
     */
    private void buildNavigationJson() {
        try {
            JSONArray types = new JSONArray();
            synchronized (catalog) {
                for (String name : cachedTypeOrder) {
                    JSONObject item = new JSONObject();
                    item.put("name", name);
                    item.put("count", cachedCount(name));
                    item.put("icon", iconFor(name));
                    types.put(item);
                }
                JSONObject offline = new JSONObject();
                offline.put("name", "Offline");
                offline.put("count", offlineCount());
                offline.put("icon", iconFor("Offline"));
                types.put(offline);
                // The per-type map is cleared before refilling, so types that vanished from
                // cachedGroupsByType lose their cached group JSON.
                cachedGroupsJsonByType.clear();
                for (String type : cachedGroupsByType.keySet()) {
                    JSONArray groups = new JSONArray();
                    ArrayList<GroupEntry> values = cachedGroupsByType.get(type);
                    if (values == null) continue;
                    for (GroupEntry group : values) {
                        JSONObject item = new JSONObject();
                        item.put("name", group.name);
                        item.put("count", group.items.size());
                        item.put("icon", iconFor(group.name));
                        groups.put(item);
                    }
                    cachedGroupsJsonByType.put(type, groups.toString());
                }
            }
            cachedTypesJson = types.toString();
        } catch (Exception ignored) {}
    }

    /**
     * Copies an offline local path onto each catalog item only when the registry entry has a path
     * and that file still exists, so deleted files do not mark items as offline.
     */
    private void mergeOfflineFlags() {
        synchronized (catalog) {
            for (IptvItem item : catalog) {
                IptvItem offline = offlineByUrl.get(item.url);
                if (offline != null && offline.localPath != null && new File(offline.localPath).exists()) item.localPath = offline.localPath;
            }
        }
    }

    /**
     * Rebuilds every index from the catalog under its lock. Items are bucketed by labelType, types
     * are ordered by the preferred list, and each type's groups are built and sorted. Items in
     * each group are sorted by name ignoring case and stored under groupKey. For example, a
     * catalog whose first types are movie and then a live channel ends up ordered Canais, Filmes.
     */
    private void buildCatalogIndexes() {
        synchronized (catalog) {
            cachedTypeOrder.clear();
            cachedTypeCounts.clear();
            cachedGroupsByType.clear();
            cachedItemsByGroup.clear();
            LinkedHashMap<String, ArrayList<IptvItem>> typeMap = new LinkedHashMap<>();
            for (IptvItem item : catalog) {
                String label = labelType(item.type);
                if (!typeMap.containsKey(label)) typeMap.put(label, new ArrayList<IptvItem>());
                typeMap.get(label).add(item);
            }
            String[] preferred = {"Canais", "Filmes", "S\u00e9ries", "Outros"};
            LinkedHashSet<String> existing = new LinkedHashSet<>(typeMap.keySet());
            // labelType only returns one of the four preferred labels, so the types that remain
            // here come from those labels; each one is appended in first-seen order.
            for (String type : preferred) if (existing.remove(type)) cachedTypeOrder.add(type);
            cachedTypeOrder.addAll(existing);
            for (String type : cachedTypeOrder) {
                ArrayList<IptvItem> typeItems = typeMap.containsKey(type) ? typeMap.get(type) : new ArrayList<IptvItem>();
                cachedTypeCounts.put(type, typeItems.size());
                ArrayList<GroupEntry> groups;
                // For series types, raw groups that hold a single show (at most one distinct
                // parsed title) are pooled into "Outros", while groups with several shows keep
                // their own name. A group holding only episodes of one show therefore moves into
                // "Outros", and a group mixing two shows stays as it is.
                if (isSeriesType(type)) {
                    LinkedHashMap<String, ArrayList<IptvItem>> grouped = new LinkedHashMap<>();
                    for (GroupEntry original : groupBy(typeItems, new KeyFn() { public String key(IptvItem item) { return emptyAs(item.group, "Sem grupo"); } })) {
                        String key = visualGroupForSeries(original.items);
                        if (!grouped.containsKey(key)) grouped.put(key, new ArrayList<IptvItem>());
                        grouped.get(key).addAll(original.items);
                    }
                    groups = entriesFromMap(grouped);
                } else groups = groupBy(typeItems, new KeyFn() { public String key(IptvItem item) { return emptyAs(item.group, "Sem grupo"); } });
                cachedGroupsByType.put(type, groups);
                for (GroupEntry group : groups) {
                    // Sorting happens in place on the same list object that cachedItemsByGroup
                    // stores, so both maps share the sorted order.
                    Collections.sort(group.items, new Comparator<IptvItem>() { public int compare(IptvItem a, IptvItem b) { return a.name.compareToIgnoreCase(b.name); } });
                    cachedItemsByGroup.put(groupKey(type, group.name), group.items);
                }
            }
            buildNavigationJson();
        }
    }

    private JSONObject toListJson(IptvItem item) throws Exception { return toListJson(item, null, null); }
    /**
     * Builds one list row for the page. As a side effect it copies a non-empty offline path from
     * the registry onto the item without checking that the file exists. Progress is looked up by
     * stream URL first and then by the file URL of the local copy. The page reads pct as a
     * percentage: position 1800 with duration 3600 gives 50, it is clamped to 0–100, and a zero
     * duration gives 0.
     */
    private JSONObject toListJson(IptvItem item, HashMap<String, JSONObject> progress, HashMap<String, JSONObject> downloads) throws Exception {
        JSONObject row = new JSONObject();
        IptvItem offline = offlineByUrl.get(item.url);
        if (offline != null && offline.localPath != null && !offline.localPath.isEmpty()) item.localPath = offline.localPath;
        row.put("name", item.name);
        row.put("type", labelType(item.type));
        row.put("group", item.group);
        row.put("logo", item.logo);
        row.put("url", item.url);
        row.put("live", item.isLive());
        row.put("offline", item.isOffline());
        // With null maps, the per-item store lookups are used instead; enrichList passes prebuilt
        // maps so a page of rows reads each store only once.
        JSONObject rec = progress == null ? PlaybackHistoryStore.progressFor(this, item.url) : progress.get(item.url);
        if (rec == null && item.localPath != null && !item.localPath.isEmpty()) {
            String fileUrl = Uri.fromFile(new File(item.localPath)).toString();
            rec = progress == null ? PlaybackHistoryStore.progressFor(this, fileUrl) : progress.get(fileUrl);
        }
        if (rec != null) {
            long position = rec.optLong("position", 0);
            long duration = rec.optLong("duration", 0);
            row.put("position", position);
            row.put("duration", duration);
            row.put("pct", duration > 0 ? Math.min(100, Math.max(0, position * 100 / duration)) : 0);
        }
        JSONObject download = downloads == null ? downloadStateFor(item.url) : downloads.get(item.url);
        if (download != null) {
            row.put("downloading", true);
            row.put("bytes", download.optLong("bytes", 0));
            // A missing total is reported as -1, which the page treats as unknown size and shows
            // only the downloaded megabytes.
            row.put("total", download.optLong("total", -1));
        }
        return row;
    }

    /**
     * Rows of kind "series" pass through untouched. Every other row is rebuilt through IptvItem
     * and toListJson so local progress, offline and download state are added, and the server's
     * kind, detail and icon fields are carried over. A null source gives an empty array.
     */
    private JSONArray enrichList(JSONArray source) throws Exception {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        HashMap<String, JSONObject> progress = progressMap();
        HashMap<String, JSONObject> downloads = downloadMap();
        for (int i = 0; i < source.length(); i++) {
            JSONObject original = source.optJSONObject(i);
            if (original == null) continue;
            if ("series".equals(original.optString("kind"))) result.put(original);
            else {
                JSONObject row = toListJson(IptvItem.fromJson(original), progress, downloads);
                if (original.has("kind")) row.put("kind", original.optString("kind"));
                if (original.has("detail")) row.put("detail", original.optString("detail"));
                if (original.has("icon")) row.put("icon", original.optString("icon"));
                result.put(row);
            }
        }
        return result;
    }

    /**
     * Maps stream or file URL to a history row, reading up to 10000 recent entries. Rows without a
     * url are skipped, and a later row with the same url overwrites an earlier one.
     */
    private HashMap<String, JSONObject> progressMap() {
        HashMap<String, JSONObject> map = new HashMap<>();
        JSONArray rows = PlaybackHistoryStore.recent(this, 10000);
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null && !row.optString("url", "").isEmpty()) map.put(row.optString("url"), row); }
        return map;
    }

    /**
     * Same URL-keyed map for the active download rows, so toListJson can mark rows as downloading
     * with bytes and total.
     */
    private HashMap<String, JSONObject> downloadMap() {
        HashMap<String, JSONObject> map = new HashMap<>();
        JSONArray rows = DownloadStateStore.active(this);
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row != null && !row.optString("url", "").isEmpty()) map.put(row.optString("url"), row); }
        return map;
    }

    /**
     * Builds a series card row; for example a series with 2 seasons and 20 episodes in group Drama
     * gets the detail "Drama / 2 temporada(s) - 20 episodio(s)".
     */
    private JSONObject seriesJson(CatalogDatabase.SeriesRow series) throws Exception {
        JSONObject row = new JSONObject();
        row.put("kind", "series"); row.put("type", series.type); row.put("group", series.group); row.put("series", series.name);
        row.put("name", series.name); row.put("logo", series.logo); row.put("count", series.count); row.put("seasons", series.seasons);
        row.put("icon", iconFor("Series")); row.put("detail", series.group + " / " + series.seasons + " temporada(s) - " + series.count + " episodio(s)");
        return row;
    }

    /**
     * Checks local offline and download records first, with no network, and only then asks the
     * server through the catalog_item action. Any remote failure or a missing "item" object
     * returns null, which the callers treat as nothing to open or download.
     */
    private IptvItem findByUrl(String url) {
        IptvItem local = findLocalByUrl(url);
        if (local != null) return local;
        try {
            JSONObject item = CloudSession.catalogJson(this, "catalog_item", "&url=" + enc(url)).optJSONObject("item");
            return item == null ? null : IptvItem.fromJson(item);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Matches an offline entry by its stream URL or by the file URL of its local copy, so links
     * built from either form resolve. It then falls back to active download rows.
     */
    private IptvItem findLocalByUrl(String url) {
        for (IptvItem item : offlineItems()) {
            if (item.url.equals(url)) return item;
            if (item.localPath != null && !item.localPath.isEmpty()) {
                String localFileUrl = Uri.fromFile(new File(item.localPath)).toString();
                if (localFileUrl.equals(url)) return item;
            }
        }
        JSONArray active = DownloadStateStore.active(this);
        for (int i = 0; i < active.length(); i++) {
            JSONObject row = active.optJSONObject(i);
            if (row != null && url != null && url.equals(row.optString("url"))) return IptvItem.fromJson(row);
        }
        return null;
    }

    /**
     * When an offline copy exists on disk, a JSON round-trip copy gets the file URL so the player
     * reads the local file while the original item keeps its stream URL. The player receives the
     * item to play, the original item under history_item_json, and a resume position looked up by
     * the stream URL, so progress stays keyed to the stream either way.
     */
    private void openPlayer(IptvItem item) {
        try {
            IptvItem playerItem = item;
            if (item.isOffline() && item.localPath != null && new File(item.localPath).exists()) {
                playerItem = IptvItem.fromJson(item.toJson());
                playerItem.url = Uri.fromFile(new File(item.localPath)).toString();
            }
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("item_json", playerItem.toJson().toString());
            intent.putExtra("history_item_json", item.toJson().toString());
            intent.putExtra("start_position_seconds", PlaybackHistoryStore.resumePosition(this, item.url));
            startActivity(intent);
        } catch (Exception ex) { Toast.makeText(this, "Erro ao abrir: " + ex.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    /**
     * Shows the long-press menu for a page card whose data-action JSON is passed as raw. Entry 0
     * always toggles the favorite; a second entry, Baixar, exists only when the payload says
     * downloadable, so any other index means download. The favorite write runs on a worker thread
     * and then refreshes the current page view. Malformed JSON only shows a toast.
     */
    private void showCardAction(String raw) {
        try {
            final JSONObject payload = new JSONObject(raw);
            ArrayList<String> actions = new ArrayList<>();
            final boolean favorite = FavoriteStore.contains(this, payload);
            actions.add(favorite ? "Desfavoritar" : "Favoritar");
            final boolean canDownload = payload.optBoolean("downloadable", false);
            if (canDownload) actions.add("Baixar");
            String[] labels = actions.toArray(new String[0]);
            new AlertDialog.Builder(this)
                    .setTitle(payload.optString("name", "Opcoes"))
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (which == 0) new Thread(new Runnable() { public void run() {
                                    if (favorite) FavoriteStore.remove(MainActivity.this, payload);
                                    else FavoriteStore.add(MainActivity.this, payload);
                                    runOnUiThread(new Runnable() { public void run() {
                                        if (webView != null) webView.evaluateJavascript("window.refreshCurrent&&refreshCurrent();", null);
                                        Toast.makeText(MainActivity.this, favorite ? "Removido dos favoritos." : "Adicionado aos favoritos.", Toast.LENGTH_SHORT).show();
                                    }});
                                }}).start();
                                else downloadPayload(payload);
                            } catch (Exception ex) { Toast.makeText(MainActivity.this, "Erro: " + ex.getMessage(), Toast.LENGTH_LONG).show(); }
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
        } catch (Exception ex) { Toast.makeText(this, "Acao invalida.", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * An "item" payload downloads directly unless it is live. Group, series and season payloads
     * first collect every matching remote item on a worker thread, then queue them on the UI
     * thread, because enqueueDownloads touches the queue and shows toasts.
     */
    private void downloadPayload(JSONObject payload) throws Exception {
        if ("item".equals(payload.optString("kind"))) {
            IptvItem item = IptvItem.fromJson(payload);
            if (!item.isLive()) startDownload(item);
            return;
        }
        final String type = payload.optString("type", "");
        final String group = payload.optString("group", "");
        final String series = payload.optString("series", "");
        final String season = payload.optString("season", "");
        new Thread(new Runnable() { public void run() {
            try {
                final ArrayList<IptvItem> items = remoteItemsForScope(type, group, series, season);
                runOnUiThread(new Runnable() { public void run() { enqueueDownloads(items); }});
            } catch (final Exception ex) {
                runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "Erro ao preparar downloads: " + ex.getMessage(), Toast.LENGTH_LONG).show(); }});
            }
        }}).start();
    }

    /**
     * Pages through the catalog_items action, starting at offset 0. It stops on an empty page or
     * when hasMore is false. The next offset comes from the server's "next" field, or the offset
     * plus the page length if that field is absent; three full pages of 80 would use offsets 0, 80
     * and 160. Live items and items shouldDownload rejects are left out.
     */
    private ArrayList<IptvItem> remoteItemsForScope(String type, String group, String series, String season) throws Exception {
        ArrayList<IptvItem> result = new ArrayList<>();
        int offset = 0;
        while (true) {
            JSONObject data = CloudSession.catalogJson(this, "catalog_items",
                    "&type=" + enc(type)
                            + "&group=" + enc(group)
                            + "&series=" + enc(series)
                            + "&season=" + enc(season)
                            + "&offset=" + offset);
            JSONArray rows = data.optJSONArray("items");
            if (rows == null || rows.length() == 0) break;
            for (int i = 0; i < rows.length(); i++) {
                IptvItem item = IptvItem.fromJson(rows.getJSONObject(i));
                if (!item.isLive() && shouldDownload(item)) result.add(item);
            }
            if (!data.optBoolean("hasMore", false)) break;
            offset = data.optInt("next", offset + rows.length());
        }
        return result;
    }

    /**
     * Adds only new items to the queue, skipping the running URL, URLs already queued and
     * duplicates inside source; the first occurrence wins. When nothing is accepted it shows a
     * toast and queues nothing; otherwise it tries to start the next download.
     */
    private void enqueueDownloads(ArrayList<IptvItem> source) {
        ArrayList<IptvItem> accepted = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (currentDownloadUrl != null && !currentDownloadUrl.isEmpty()) seen.add(currentDownloadUrl);
        for (IptvItem item : downloadQueue) if (item.url != null) seen.add(item.url);
        for (IptvItem item : source) {
            if (item == null || item.url == null || seen.contains(item.url)) continue;
            if (!shouldDownload(item)) continue;
            accepted.add(item);
            seen.add(item.url);
        }
        if (accepted.isEmpty()) {
            Toast.makeText(this, "Todos os itens ja foram baixados.", Toast.LENGTH_SHORT).show();
            return;
        }
        downloadQueue.addAll(accepted);
        Toast.makeText(this, accepted.size() + " item(ns) adicionados a fila.", Toast.LENGTH_SHORT).show();
        processNextDownload();
    }

    /**
     * Starts the head of the queue only when the slot is free; if a download is running, its
     * onDone or onError calls this again.
     */
    private void processNextDownload() {
        if (downloadTask != null || downloadQueue.isEmpty()) return;
        IptvItem item = downloadQueue.remove(0);
        startDownload(item);
    }

    /**
     * Skips items that need no download but still advances the queue, so items behind them are not
     * stalled. When a transfer is running it appends the item instead. Otherwise it picks the
     * target file, records the download as active with 0 bytes and unknown total so the page can
     * show it, and starts the transfer.
     */
    private void startDownload(final IptvItem item) {
        if (!shouldDownload(item)) {
            Toast.makeText(this, "Item ja baixado.", Toast.LENGTH_SHORT).show();
            processNextDownload();
            return;
        }
        if (downloadTask != null) {
            downloadQueue.add(item);
            Toast.makeText(this, "Adicionado a fila de download.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The extension is .mp4 when the lowercased URL contains ".mp4" anywhere, query string
        // included; any other URL, such as one ending in ".m3u8", gets .ts.
        final File file = new File(OfflineStore.downloadsDir(this), OfflineStore.safeFileName(item.name) + (item.url.toLowerCase().contains(".mp4") ? ".mp4" : ".ts"));
        currentDownloadUrl = item.url;
        Toast.makeText(this, "Baixando em segundo plano...", Toast.LENGTH_SHORT).show();
        DownloadStateStore.upsert(this, item, 0, -1, false);
        webView.evaluateJavascript("window.refreshDownloadState&&refreshDownloadState();", null);
        // A one-element array so the anonymous listener can update the timestamp; it starts at 0,
        // so the first progress callback always gets through.
        final long[] lastUiUpdate = {0L};
        downloadTask = StreamTransfer.start(item.url, file, false, new StreamTransfer.Listener() {
            public void onProgress(final long bytes) {}
            public void onProgress(final long bytes, final long total) {
                final long now = System.currentTimeMillis();
                // Limits the state-store write and the page update to one per second; callbacks
                // every 200 ms would produce about one update per second.
                if (now - lastUiUpdate[0] < 1000) return;
                lastUiUpdate[0] = now;
                DownloadStateStore.upsert(MainActivity.this, item, bytes, total, false);
                runOnUiThread(new Runnable() { public void run() {
                    webView.evaluateJavascript("window.updateDownloadState&&updateDownloadState(" + JSONObject.quote(downloadStateJson(item, bytes, total)) + ");", null);
                }});
            }
            // Runs on the UI thread: it records the file path, registers the offline copy, removes
            // the active-state row, reloads the offline map and refreshes the page. The task
            // fields are reset after the try block, so even a failed registration frees the slot
            // and starts the next queued item.
            public void onDone(File writtenFile) { runOnUiThread(new Runnable() { public void run() {
                try {
                    item.localPath = file.getAbsolutePath();
                    OfflineStore.save(MainActivity.this, item);
                    DownloadStateStore.remove(MainActivity.this, item.url);
                    offlineByUrl = OfflineStore.byUrl(MainActivity.this);
                    webView.evaluateJavascript("window.refreshDownloadState&&refreshDownloadState();", null);
                    Toast.makeText(MainActivity.this, "Download concluido.", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}
                // downloadTask must be null before processNextDownload, which returns at once
                // while a task is set.
                downloadTask = null;
                currentDownloadUrl = "";
                processNextDownload();
            }}); }
            // On failure the active-state row is removed, the slot is freed and the queue moves
            // on, so one bad URL does not block the rest.
            public void onError(final Exception ex) { runOnUiThread(new Runnable() { public void run() {
                downloadTask = null;
                currentDownloadUrl = "";
                DownloadStateStore.remove(MainActivity.this, item.url);
                Toast.makeText(MainActivity.this, "Erro no download: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                processNextDownload();
            }}); }
        });
    }

    /**
     * Returns false for null or empty URLs, live items, the URL being downloaded now, and items
     * whose registered offline file exists. An active-state row allows a new download while its
     * total is unknown or incomplete: bytes 500 with total 500 is rejected, while total -1 or
     * bytes 200 of 500 is allowed.
     */
    private boolean shouldDownload(IptvItem item) {
        if (item == null || item.url == null || item.url.isEmpty() || item.isLive()) return false;
        if (item.url.equals(currentDownloadUrl)) return false;
        IptvItem offline = offlineByUrl.get(item.url);
        if (offline != null && offline.localPath != null && !offline.localPath.isEmpty() && new File(offline.localPath).exists()) return false;
        JSONArray active = DownloadStateStore.active(this);
        for (int i = 0; i < active.length(); i++) {
            JSONObject row = active.optJSONObject(i);
            if (row == null || !item.url.equals(row.optString("url"))) continue;
            long bytes = row.optLong("bytes", 0);
            long total = row.optLong("total", -1);
            return total <= 0 || bytes < total;
        }
        return true;
    }

    /**
     * Builds the payload for the page's updateDownloadState, which replaces the matching row in
     * place; on a JSON error it returns "{}".
     */
    private String downloadStateJson(IptvItem item, long bytes, long total) {
        try {
            JSONObject row = item.toJson();
            row.put("bytes", bytes);
            row.put("total", total);
            row.put("downloading", true);
            return row.toString();
        } catch (Exception ignored) { return "{}"; }
    }

    /**
     * After confirmation it removes the registry entry and download state, clears the path on the
     * item found, reloads the offline map and refreshes the page. The file itself is deleted on a
     * worker thread, using the path removeFromRegistry returned.
     */
    private void confirmDeleteOffline(final String url) {
        final IptvItem item = findByUrl(url);
        new AlertDialog.Builder(this).setTitle("Excluir download").setMessage("Excluir este arquivo offline?")
                .setPositiveButton("Excluir", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    final String localPath = OfflineStore.removeFromRegistry(MainActivity.this, url);
                    DownloadStateStore.remove(MainActivity.this, url);
                    if (item != null && item.localPath != null) item.localPath = "";
                    offlineByUrl = OfflineStore.byUrl(MainActivity.this);
                    if (webView != null) webView.evaluateJavascript("window.refreshCurrent&&refreshCurrent();", null);
                    Toast.makeText(MainActivity.this, "Download removido da lista.", Toast.LENGTH_SHORT).show();
                    new Thread(new Runnable() { public void run() { OfflineStore.deleteFile(localPath); } }).start();
                }})
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Both accessors read under the catalog lock; cachedGroups returns a copy of the list so
     * callers can iterate without holding the lock.
     */
    private int cachedCount(String type) { synchronized (catalog) { Integer count = cachedTypeCounts.get(type); return count == null ? 0 : count; } }
    private ArrayList<GroupEntry> cachedGroups(String type) { synchronized (catalog) { ArrayList<GroupEntry> values = cachedGroupsByType.get(type); return values == null ? new ArrayList<GroupEntry>() : new ArrayList<>(values); } }

    /**
     * The Offline pseudo-type is served from local offline and in-progress items, matched on their
     * group name with blank names read as "Sem grupo"; every other type is read from the catalog
     * database.
     */
    private ArrayList<IptvItem> selectedGroupItems(String type, String group) {
        if ("Offline".equals(type)) {
            ArrayList<IptvItem> result = new ArrayList<>();
            for (IptvItem item : offlineAndDownloadingItems()) if (emptyAs(item.group, "Sem grupo").equals(group)) result.add(item);
            return result;
        }
        return catalogDb.groupItems(type, group);
    }

    /**
     * Narrows a group to one season only when the type allows series grouping and both series and
     * season are non-empty. Items match when episodeInfo yields the same title and season label;
     * for example "Show S01E02" has title "Show" and label "Show S01". In every other case the
     * whole group is returned.
     */
    private ArrayList<IptvItem> itemSource(String type, String group, String series, String season) {
        ArrayList<IptvItem> source = selectedGroupItems(type, group);
        ArrayList<IptvItem> result = new ArrayList<>();
        if (supportsSeriesGrouping(type) && series != null && !series.isEmpty() && season != null && !season.isEmpty()) {
            for (IptvItem item : source) if (episodeTitle(item.name).equals(series) && seasonLabel(item.name).equals(season)) result.add(item);
        } else result.addAll(source);
        return result;
    }

    /**
     * Expects q already normalized; each item is matched on its normalized name, group and type
     * joined by spaces, and an empty or null q counts every item.
     */
    private int filteredCount(ArrayList<IptvItem> source, String q) {
        if (q == null || q.isEmpty()) return source.size();
        int count = 0;
        for (IptvItem item : source) if (normalize(item.name + " " + item.group + " " + item.type).contains(q)) count++;
        return count;
    }

    private ArrayList<IptvItem> filterType(String type) { return catalogDb.typeItems(type); }

    /**
     * Keeps only registry entries whose local file exists right now, so the disk is checked on
     * every call.
     */
    private ArrayList<IptvItem> offlineItems() {
        ArrayList<IptvItem> result = new ArrayList<>();
        for (IptvItem item : OfflineStore.load(this)) if (item.localPath != null && new File(item.localPath).exists()) result.add(item);
        return result;
    }

    /**
     * Adds active download rows whose URL is not already among the existing offline items, so an
     * item is listed once even while it is re-downloaded.
     */
    private ArrayList<IptvItem> offlineAndDownloadingItems() {
        ArrayList<IptvItem> result = offlineItems();
        JSONArray active = DownloadStateStore.active(this);
        for (int i = 0; i < active.length(); i++) {
            JSONObject row = active.optJSONObject(i);
            if (row == null) continue;
            IptvItem item = IptvItem.fromJson(row);
            boolean found = false;
            for (IptvItem saved : result) if (saved.url.equals(item.url)) { found = true; break; }
            if (!found) result.add(item);
        }
        return result;
    }

    private JSONObject downloadStateFor(String url) {
        JSONArray active = DownloadStateStore.active(this);
        for (int i = 0; i < active.length(); i++) {
            JSONObject row = active.optJSONObject(i);
            if (row != null && url != null && url.equals(row.optString("url"))) return row;
        }
        return null;
    }

    private int countType(String type) { return cachedCount(type); }
    /**
     * Counts with the same existence rule as offlineItems, so the Offline card count matches the
     * Offline list.
     */
    private int offlineCount() { int count = 0; for (IptvItem item : OfflineStore.load(this)) if (item.localPath != null && new File(item.localPath).exists()) count++; return count; }

    /**
     * Buckets items by the key function in first-seen order, then hands them to entriesFromMap for
     * sorting.
     */
    private ArrayList<GroupEntry> groupBy(ArrayList<IptvItem> source, KeyFn keyFn) {
        LinkedHashMap<String, ArrayList<IptvItem>> grouped = new LinkedHashMap<>();
        for (IptvItem item : source) {
            String key = keyFn.key(item);
            if (!grouped.containsKey(key)) grouped.put(key, new ArrayList<IptvItem>());
            grouped.get(key).add(item);
        }
        return entriesFromMap(grouped);
    }

    /**
     * Sorts group names alphabetically ignoring case and always puts "Outros" last; for example
     * Zeta, Outros, alpha becomes alpha, Zeta, Outros.
     */
    private ArrayList<GroupEntry> entriesFromMap(LinkedHashMap<String, ArrayList<IptvItem>> map) {
        ArrayList<GroupEntry> entries = new ArrayList<>();
        for (String key : map.keySet()) entries.add(new GroupEntry(key, map.get(key)));
        Collections.sort(entries, new Comparator<GroupEntry>() { public int compare(GroupEntry a, GroupEntry b) {
            if ("Outros".equals(a.name)) return 1;
            if ("Outros".equals(b.name)) return -1;
            return a.name.compareToIgnoreCase(b.name);
        }});
        return entries;
    }

    /**
     * Returns "Outros" when the items yield at most one distinct episode title, which includes an
     * empty list, so get(0) is reached only when there are items. Otherwise it returns the first
     * item's group name, or "Sem grupo" when that name is blank.
     */
    private String visualGroupForSeries(ArrayList<IptvItem> source) {
        LinkedHashSet<String> titles = new LinkedHashSet<>();
        for (IptvItem item : source) titles.add(episodeTitle(item.name));
        if (titles.size() <= 1) return "Outros";
        return emptyAs(source.get(0).group, "Sem grupo");
    }

    private boolean supportsSeriesGrouping(String type) { return isSeriesType(type) || "Outros".equals(type); }
    private boolean isSeriesType(String type) { return "series".equals(normalize(type)); }
    private String episodeTitle(String name) { return episodeInfo(name).title; }
    private String seasonLabel(String name) { return episodeInfo(name).seasonLabel; }

    /**
     * Tries an SxxEyy pattern with optional separators, then an NxM pattern that needs a separator
     * before it. The title is the text before the match with trailing separators trimmed, or the
     * whole name if that text is empty, and the season is padded to two digits.
     * "Show.Name.S1E05.720p" gives "Show.Name" and "Show.Name S01"; "Show 2x10" gives "Show" and
     * "Show S02".
     */
    private Episode episodeInfo(String name) {
        String value = name == null ? "" : name.trim();
        Pattern[] patterns = {
                Pattern.compile("^(.*?)[\\s._-]*S(\\d{1,2})[\\s._-]*E(\\d{1,3})(?:\\D|$)", Pattern.CASE_INSENSITIVE),
                Pattern.compile("^(.*?)[\\s._-]+(\\d{1,2})x(\\d{1,3})(?:\\D|$)", Pattern.CASE_INSENSITIVE)
        };
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                String title = matcher.group(1).replaceAll("[\\s._-]+$", "").trim();
                if (title.isEmpty()) title = value;
                int season = parseInt(matcher.group(2));
                return new Episode(title, title + " S" + (season < 10 ? "0" + season : String.valueOf(season)));
            }
        }
        // Names that match neither pattern keep their full text as title, or "Sem nome" when
        // blank, and share the season label "Sem temporada".
        return new Episode(value.isEmpty() ? "Sem nome" : value, "Sem temporada");
    }

    /**
     * Checks normalized substrings in a fixed order, so a type mentioning both a channel and a
     * film is labelled Canais; null, blank or unknown types become Outros.
     */
    private String labelType(String type) {
        String n = normalize(type);
        if ("canais".equals(n) || n.contains("canal")) return "Canais";
        if ("filmes".equals(n) || n.contains("filme") || n.contains("movie")) return "Filmes";
        if ("series".equals(n) || n.contains("serie")) return "S\u00e9ries";
        return "Outros";
    }

    /**
     * Returns an icon class name used by the page's icon stylesheet; the first matching keyword
     * wins, so a name containing "tv" gets the TV icon even if it also mentions kids or sport.
     */
    private String iconFor(String name) {
        String n = normalize(name);
        if (n.contains("canal") || n.contains("tv")) return "fa-tv";
        if (n.contains("filme") || n.contains("movie")) return "fa-film";
        if (n.contains("serie")) return "fa-clapperboard";
        if (n.contains("temporada")) return "fa-layer-group";
        if (n.contains("offline")) return "fa-download";
        if (n.contains("infantil") || n.contains("kids")) return "fa-star";
        if (n.contains("esporte") || n.contains("sport")) return "fa-futbol";
        if (n.contains("adult")) return "fa-lock";
        return "fa-folder-open";
    }

    private String normalize(String text) {
        String value = text == null ? "" : text.toLowerCase(Locale.US);
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * Blank or null values take the fallback, and non-blank values come back trimmed.
     */
    private String emptyAs(String value, String fallback) { return value == null || value.trim().isEmpty() ? fallback : value.trim(); }
    private String groupKey(String type, String group) { return type + "\n" + group; }

    private interface KeyFn { String key(IptvItem item); }
    /**
     * Serializable so it can be stored inside CatalogSnapshot; its items list is shared, not
     * copied, with the index maps.
     */
    private static class GroupEntry implements Serializable { private static final long serialVersionUID = 1L; final String name; final ArrayList<IptvItem> items; GroupEntry(String name, ArrayList<IptvItem> items) { this.name = name; this.items = items; } }
    /**
     * Fields mirror the catalog and its index maps; a fixed serialVersionUID keeps stored
     * snapshots readable as long as these fields stay compatible.
     */
    private static class CatalogSnapshot implements Serializable { private static final long serialVersionUID = 1L; ArrayList<IptvItem> catalog; ArrayList<String> typeOrder; HashMap<String, Integer> typeCounts; HashMap<String, ArrayList<GroupEntry>> groupsByType; HashMap<String, ArrayList<IptvItem>> itemsByGroup; }
    private static class Episode { final String title; final String seasonLabel; Episode(String title, String seasonLabel) { this.title = title; this.seasonLabel = seasonLabel; } }

    /**
     * Methods marked JavascriptInterface are called by the WebView on a background thread, not the
     * UI thread. Returning methods block the page's JavaScript until they finish, network calls
     * included, and any UI work is posted with runOnUiThread.
     */
    private class CatalogBridge {
        @android.webkit.JavascriptInterface
        public String apiUrl() { return CloudSession.apiUrl(); }

        @android.webkit.JavascriptInterface
        public String token() { return CloudSession.authToken(MainActivity.this); }

        /**
         * Takes the cached server type list and appends a local Offline entry counted from disk;
         * any failure returns "[]", so the page shows no categories instead of erroring.
         */
        @android.webkit.JavascriptInterface
        public String getTypes() {
            try {
                JSONArray types = cachedCatalogJson("catalog_types", "").optJSONArray("items");
                if (types == null) types = new JSONArray();
                JSONObject offline = new JSONObject();
                offline.put("name", "Offline");
                offline.put("count", offlineCount());
                offline.put("icon", iconFor("Offline"));
                types.put(offline);
                return types.toString();
            } catch (Exception ex) { return "[]"; }
        }

        /**
         * The Offline type is grouped locally, including in-progress downloads, with the same JSON
         * shape the server returns for other types; those other types come from the day's cached
         * catalog_groups response.
         */
        @android.webkit.JavascriptInterface
        public String getGroups(String type) {
            try {
                if ("Offline".equals(type)) {
                    JSONArray result = new JSONArray();
                    for (GroupEntry group : groupBy(offlineAndDownloadingItems(), new KeyFn() { public String key(IptvItem item) { return emptyAs(item.group, "Sem grupo"); } })) {
                        JSONObject row = new JSONObject();
                        row.put("name", group.name);
                        row.put("count", group.items.size());
                        row.put("icon", iconFor(group.name));
                        result.put(row);
                    }
                    return result.toString();
                }
                return cachedCatalogRaw("catalog_groups", "&type=" + enc(type));
            } catch (Exception ex) { return "[]"; }
        }

        @android.webkit.JavascriptInterface
        public String getRecent() { return PlaybackHistoryStore.recent(MainActivity.this, 8).toString(); }

        /**
         * Returns an empty array when the query is blank after normalizing. Otherwise it sends the
         * raw query to the server, not the normalized one, and enriches the rows. Search results
         * are not cached.
         */
        @android.webkit.JavascriptInterface
        public String searchAll(String query) {
            try {
                String q = normalize(query);
                if (q.isEmpty()) return "[]";
                JSONArray rows = CloudSession.catalogJson(MainActivity.this, "catalog_search_all", "&q=" + enc(query)).optJSONArray("items");
                if (rows == null) return "[]";
                return enrichList(rows).toString();
            } catch (Exception ex) { return "[]"; }
        }

        @android.webkit.JavascriptInterface
        public String searchSeries(String type, String query) {
            try {
                return CloudSession.catalogRaw(MainActivity.this, "catalog_search_series", "&type=" + enc(type) + "&q=" + enc(query));
            } catch (Exception ex) { return "[]"; }
        }

        /**
         * Offline searches scan local items and stop at 120 results; other types use the remote
         * type search. Both paths return rows with kind, detail and icon so the page can render
         * them as list rows.
         */
        @android.webkit.JavascriptInterface
        public String searchTypeItems(String type, String query) {
            try {
                String q = normalize(query);
                JSONArray result = new JSONArray();
                if (q.isEmpty()) return "[]";
                if ("Offline".equals(type)) {
                    ArrayList<IptvItem> offline = offlineAndDownloadingItems();
                    for (IptvItem item : offline) {
                        if (result.length() >= 120) break;
                        if (!normalize(item.name + " " + item.group + " " + item.type).contains(q)) continue;
                        JSONObject row = toListJson(item);
                        row.put("kind", "item");
                        row.put("detail", labelType(item.type) + " / " + emptyAs(item.group, "Sem grupo"));
                        row.put("icon", iconFor(item.type));
                        result.put(row);
                    }
                    return result.toString();
                }
                JSONObject data = CloudSession.catalogJson(MainActivity.this, "catalog_search_type", "&type=" + enc(type) + "&q=" + enc(query));
                return enrichList(data.optJSONArray("items")).toString();
            } catch (Exception ex) { return "[]"; }
        }

        @android.webkit.JavascriptInterface
        public boolean isAdmin() { return CloudSession.isAdmin(MainActivity.this); }

        @android.webkit.JavascriptInterface
        public String currentUser() { return CloudSession.username(MainActivity.this); }

        /**
         * The admin check is repeated on the UI thread, so the page button alone cannot open the
         * user manager for a non-admin session.
         */
        @android.webkit.JavascriptInterface
        public void manageUsers() { runOnUiThread(new Runnable() { public void run() { if (CloudSession.isAdmin(MainActivity.this)) showUsersDialog(); }}); }

        @android.webkit.JavascriptInterface
        public String getSeries(String type, String group) {
            try { return cachedCatalogRaw("catalog_series", "&type=" + enc(type) + "&group=" + enc(group)); }
            catch (Exception ex) { return "[]"; }
        }

        @android.webkit.JavascriptInterface
        public String getSeasons(String type, String group, String series) {
            try { return cachedCatalogRaw("catalog_seasons", "&type=" + enc(type) + "&group=" + enc(group) + "&series=" + enc(series)); }
            catch (Exception ex) { return "[]"; }
        }

        /**
         * Non-Offline pages come from the response cache, keyed by every filter, the query and the
         * offset with a limit of 80. The rows are re-enriched on each call, so progress and
         * download state stay current even when the response is cached. Offline results are a
         * single page with next equal to the count and hasMore false, so the page's loadMore shows
         * no further button. Any error returns an empty page with the same fields.
         */
        @android.webkit.JavascriptInterface
        public String getItems(String type, String group, String series, String season, String query, int offset) {
            try {
                String q = normalize(query);
                if (!"Offline".equals(type)) {
                    JSONObject data = cachedCatalogJson("catalog_items",
                            "&type=" + enc(type)
                                    + "&group=" + enc(group)
                                    + "&series=" + enc(series)
                                    + "&season=" + enc(season)
                                    + "&q=" + enc(query)
                                    + "&offset=" + offset
                                    + "&limit=" + PAGE_SIZE);
                    data.put("items", enrichList(data.optJSONArray("items")));
                    return data.toString();
                }
                // Offline items are returned in a single page.
                ArrayList<IptvItem> source = itemSource(type, group, series, season);
                JSONArray page = new JSONArray();
                HashMap<String, JSONObject> progress = progressMap();
                HashMap<String, JSONObject> downloads = downloadMap();
                for (IptvItem item : source) {
                    boolean ok = q.isEmpty() || normalize(item.name + " " + item.group + " " + item.type).contains(q);
                    if (!ok) continue;
                    page.put(toListJson(item, progress, downloads));
                }
                JSONObject out = new JSONObject();
                out.put("items", page);
                out.put("next", page.length());
                out.put("hasMore", false);
                out.put("total", page.length());
                return out.toString();
            } catch (Exception ex) { return "{\"items\":[],\"next\":0,\"hasMore\":false,\"total\":0}"; }
        }

        /**
         * Warms the response cache on a worker thread using the same parameter order and values
         * getItems sends for an empty query at offset 0, so both produce the same cache key.
         */
        @android.webkit.JavascriptInterface
        public void prefetchItems(final String type, final String group, final String series, final String season) {
            if ("Offline".equals(type)) return;
            new Thread(new Runnable() { public void run() {
                try {
                    cachedCatalogJson("catalog_items", "&type=" + enc(type) + "&group=" + enc(group) + "&series=" + enc(series) + "&season=" + enc(season) + "&q=&offset=0&limit=" + PAGE_SIZE);
                } catch (Exception ignored) {}
            }}).start();
        }

        @android.webkit.JavascriptInterface
        public void prefetchGroups(final String type) {
            if ("Offline".equals(type)) return;
            new Thread(new Runnable() { public void run() {
                try { cachedCatalogJson("catalog_groups", "&type=" + enc(type)); }
                catch (Exception ignored) {}
            }}).start();
        }

        /**
         * Prefetches the call the page will make next: the series list for series and Outros
         * types, otherwise the first item page, with empty series, season and query to match
         * getItems' key.
         */
        @android.webkit.JavascriptInterface
        public void prefetchGroupContents(final String type, final String group) {
            if ("Offline".equals(type)) return;
            new Thread(new Runnable() { public void run() {
                try {
                    if (isSeriesType(type) || "Outros".equals(type)) {
                        cachedCatalogJson("catalog_series", "&type=" + enc(type) + "&group=" + enc(group));
                    } else {
                        cachedCatalogJson("catalog_items", "&type=" + enc(type) + "&group=" + enc(group) + "&series=&season=&q=&offset=0&limit=" + PAGE_SIZE);
                    }
                } catch (Exception ignored) {}
            }}).start();
        }

        @android.webkit.JavascriptInterface
        public void prefetchSeasons(final String type, final String group, final String series) {
            new Thread(new Runnable() { public void run() {
                try {
                    cachedCatalogJson("catalog_seasons", "&type=" + enc(type) + "&group=" + enc(group) + "&series=" + enc(series));
                } catch (Exception ignored) {}
            }}).start();
        }

        /**
         * Runs getItems on a worker thread and delivers the JSON through receiveItems along with
         * the caller's requestId, so the page can tell which request a response belongs to.
         */
        @android.webkit.JavascriptInterface
        public void getItemsAsync(final int requestId, final String type, final String group, final String series, final String season, final String query, final int offset) {
            new Thread(new Runnable() { public void run() {
                final String json = getItems(type, group, series, season, query, offset);
                runOnUiThread(new Runnable() { public void run() {
                    if (webView != null) webView.evaluateJavascript("window.receiveItems&&receiveItems(" + requestId + "," + JSONObject.quote(json) + ");", null);
                }});
            }}).start();
        }

        /**
         * The lookup may hit the network, so it runs off the UI thread; the player opens only when
         * an item was found.
         */
        @android.webkit.JavascriptInterface
        public void openItem(final String url) { new Thread(new Runnable() { public void run() {
            final IptvItem found = findByUrl(url);
            if (found != null) runOnUiThread(new Runnable() { public void run() { openPlayer(found); }});
        }}).start(); }

        @android.webkit.JavascriptInterface
        public void openItemJson(final String raw) { runOnUiThread(new Runnable() { public void run() {
            try { openPlayer(IptvItem.fromJson(new JSONObject(raw))); }
            catch (Exception ex) { Toast.makeText(MainActivity.this, "Erro ao abrir item.", Toast.LENGTH_SHORT).show(); }
        }}); }

        /**
         * For items not known locally, asks the server where the item lives. For local ones it
         * builds the location: type label, group with "Sem grupo" fallback, and for series or
         * Outros the parsed series and season. The page's openLocated uses this to show the item's
         * list before opening it.
         */
        @android.webkit.JavascriptInterface
        public String locateItem(String url) {
            try {
                IptvItem local = findLocalByUrl(url);
                if (local == null) return CloudSession.catalogRaw(MainActivity.this, "catalog_locate", "&url=" + enc(url));
                IptvItem found = findByUrl(url);
                if (found == null) return "{}";
                JSONObject object = new JSONObject();
                String type = labelType(found.type);
                object.put("url", found.url); object.put("type", type); object.put("group", emptyAs(found.group, "Sem grupo"));
                if (isSeriesType(type) || "Outros".equals(type)) { object.put("series", episodeTitle(found.name)); object.put("season", seasonLabel(found.name)); }
                return object.toString();
            } catch (Exception ex) { return "{}"; }
        }

        /**
         * Both download entry points look the item up off the UI thread and then call
         * startDownload, which queues the item if a transfer is running and skips it if nothing is
         * left to fetch.
         */
        @android.webkit.JavascriptInterface
        public void downloadItem(final String url) { new Thread(new Runnable() { public void run() {
            final IptvItem item = findByUrl(url);
            if (item != null) runOnUiThread(new Runnable() { public void run() { startDownload(item); }});
        }}).start(); }

        @android.webkit.JavascriptInterface
        public void resumeDownloadItem(final String url) { new Thread(new Runnable() { public void run() {
            final IptvItem item = findByUrl(url);
            if (item != null) runOnUiThread(new Runnable() { public void run() { startDownload(item); }});
        }}).start(); }

        @android.webkit.JavascriptInterface
        public void deleteOfflineItem(final String url) { runOnUiThread(new Runnable() { public void run() { confirmDeleteOffline(url); }}); }

        @android.webkit.JavascriptInterface
        public int getFavoriteCount() { return FavoriteStore.count(MainActivity.this); }

        /**
         * Favorite rows flagged exclude are hidden from the page; rows that are not objects are
         * skipped.
         */
        @android.webkit.JavascriptInterface
        public String getFavorites() {
            JSONArray source = FavoriteStore.load(MainActivity.this);
            JSONArray visible = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject row = source.optJSONObject(i);
                if (row != null && !row.optBoolean("exclude", false)) visible.put(row);
            }
            return visible.toString();
        }

        @android.webkit.JavascriptInterface
        public void cardAction(final String raw) { runOnUiThread(new Runnable() { public void run() { showCardAction(raw); }}); }

        @android.webkit.JavascriptInterface
        public void refresh() { runOnUiThread(new Runnable() { public void run() { loadCatalog(true); }}); }

        @android.webkit.JavascriptInterface
        public void configure() { runOnUiThread(new Runnable() { public void run() { showSourceDialog(); }}); }

        @android.webkit.JavascriptInterface
        public void logout() { runOnUiThread(new Runnable() { public void run() { confirmLogout(); }}); }
    }

    private void showSourceDialog() {
        Toast.makeText(this, "A fonte da lista e gerenciada no servidor pelo admin.", Toast.LENGTH_LONG).show();
    }

    /**
     * After confirmation it clears the session and local playback history, shows a status in the
     * page and reopens the login dialog.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("Sair")
                .setMessage("Deseja sair desta conta?")
                .setPositiveButton("Sair", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CloudSession.logout(MainActivity.this);
                        PlaybackHistoryStore.clear(MainActivity.this);
                        if (webView != null) webView.evaluateJavascript("window.setStatus&&setStatus('Entre para carregar a lista.');", null);
                        showLoginDialog();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Builds a non-cancelable login dialog. Its positive button starts with a null listener and
     * gets the real one in the show listener, because a listener passed to the builder would
     * dismiss the dialog on every click, failed logins included.
     */
    private void showLoginDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        final EditText user = field("Usuario", "");
        final EditText pass = field("Senha", "");
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(user);
        box.addView(pass);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Entrar")
                .setView(box)
                .setCancelable(false)
                .setPositiveButton("Entrar", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    final String username = user.getText().toString().trim();
                    final String password = pass.getText().toString();
                    if (username.isEmpty() || password.isEmpty()) {
                        Toast.makeText(MainActivity.this, "Informe usuario e senha.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The button stays disabled while the request runs so repeated taps do not
                    // send parallel logins; it is re-enabled only on failure.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    new Thread(new Runnable() { public void run() {
                        try {
                            CloudSession.login(MainActivity.this, username, password);
                            // History is synced before the dialog closes, so the home view
                            // rendered by catalogReady already shows recent items.
                            PlaybackHistoryStore.syncFromCloud(MainActivity.this);
                            runOnUiThread(new Runnable() { public void run() {
                                dialog.dismiss();
                                if (webView != null) webView.evaluateJavascript("window.catalogReady&&catalogReady();", null);
                            }});
                        } catch (Exception ex) { runOnUiThread(new Runnable() { public void run() {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            Toast.makeText(MainActivity.this, "Login falhou: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }}); }
                    }}).start();
                });
            }
        });
        dialog.show();
    }

    /**
     * Uses the same late-listener approach so "Criar" opens the create form without closing the
     * user list; the list reloads after each create, edit or delete.
     */
    private void showUsersDialog() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Usuarios").setView(box).setPositiveButton("Criar", null).setNegativeButton("Fechar", null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() { public void onShow(DialogInterface d) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> showUserEditDialog(null, "user", true, new Runnable() { public void run() { loadUsersInto(box); } }));
            loadUsersInto(box);
        }});
        dialog.show();
    }

    /**
     * Shows a loading line, fetches users on a worker thread and rebuilds the rows on the UI
     * thread. On failure the box shows the error text instead.
     */
    private void loadUsersInto(final LinearLayout box) {
        box.removeAllViews();
        TextView loading = new TextView(this); loading.setText("Carregando usuarios..."); loading.setPadding(0, dp(8), 0, dp(8)); box.addView(loading);
        new Thread(new Runnable() { public void run() {
            try {
                final JSONArray users = CloudSession.users(MainActivity.this);
                runOnUiThread(new Runnable() { public void run() {
                    box.removeAllViews();
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject row = users.optJSONObject(i);
                        if (row != null) addUserRow(box, row.optString("username"), row.optString("role", "user"));
                    }
                }});
            } catch (final Exception ex) { runOnUiThread(new Runnable() { public void run() {
                box.removeAllViews(); TextView error = new TextView(MainActivity.this); error.setText("Erro: " + ex.getMessage()); box.addView(error);
            }}); }
        }}).start();
    }

    /**
     * Each row shows "username - role" with edit and delete actions, and both reload the same box
     * when they succeed.
     */
    private void addUserRow(LinearLayout box, final String username, final String role) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, dp(6), 0, dp(6));
        TextView name = new TextView(this); name.setText(username + " - " + role); name.setTextSize(16); row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView edit = new TextView(this); edit.setText("Editar"); edit.setPadding(dp(10), dp(8), dp(10), dp(8)); edit.setOnClickListener(v -> showUserEditDialog(username, role, false, new Runnable() { public void run() { loadUsersInto(box); } })); row.addView(edit);
        TextView del = new TextView(this); del.setText("Excluir"); del.setPadding(dp(10), dp(8), 0, dp(8)); del.setOnClickListener(v -> confirmDeleteUser(username, new Runnable() { public void run() { loadUsersInto(box); } })); row.addView(del);
        box.addView(row);
    }

    /**
     * In edit mode the username field is disabled, and the password may be left empty. The role
     * becomes admin only for the exact trimmed text "admin"; anything else, including "Admin",
     * becomes user. On success done runs on the UI thread; errors show a toast.
     */
    private void showUserEditDialog(final String username, final String role, final boolean create, final Runnable done) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        final EditText user = field("Usuario", username == null ? "" : username); user.setEnabled(create);
        final EditText pass = field(create ? "Senha" : "Nova senha (opcional)", ""); pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText roleField = field("Perfil: user ou admin", role);
        box.addView(user); box.addView(pass); box.addView(roleField);
        new AlertDialog.Builder(this).setTitle(create ? "Criar usuario" : "Editar usuario").setView(box).setPositiveButton("Salvar", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int p) {
            final String u = user.getText().toString().trim(); final String pw = pass.getText().toString(); final String r = roleField.getText().toString().trim().equals("admin") ? "admin" : "user";
            new Thread(new Runnable() { public void run() { try { if (create) CloudSession.createUser(MainActivity.this, u, pw, r); else CloudSession.updateUser(MainActivity.this, u, pw, r); runOnUiThread(done); } catch (final Exception ex) { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "Erro: " + ex.getMessage(), Toast.LENGTH_LONG).show(); } }); } }}).start();
        }}).setNegativeButton("Cancelar", null).show();
    }

    private void confirmDeleteUser(final String username, final Runnable done) {
        new AlertDialog.Builder(this).setTitle("Excluir usuario").setMessage("Excluir " + username + "?").setPositiveButton("Excluir", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
            new Thread(new Runnable() { public void run() { try { CloudSession.deleteUser(MainActivity.this, username); runOnUiThread(done); } catch (final Exception ex) { runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "Erro: " + ex.getMessage(), Toast.LENGTH_LONG).show(); } }); } }}).start();
        }}).setNegativeButton("Cancelar", null).show();
    }

    private EditText field(String label, String value) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(label);
        input.setText(value);
        return input;
    }

    private String playlistUrl() throws Exception {
        return CloudSession.playlistUrl(this);
    }

    /**
     * A null value is treated as empty; URLEncoder form-encodes, so "a b&c" becomes "a+b%26c".
     */
    private String enc(String value) throws Exception { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }

    /**
     * Returns the stored response when one exists for this user, day, action and query, so
     * repeated page calls avoid the network. A stored value that fails to parse falls through to a
     * fresh fetch that overwrites it. A network failure throws before anything is written.
     */
    private JSONObject cachedCatalogJson(String action, String query) throws Exception {
        String key = catalogApiCacheKey(action, query);
        SharedPreferences prefs = getSharedPreferences(CATALOG_API_CACHE_PREFS, MODE_PRIVATE);
        String cached = prefs.getString(key, "");
        if (cached != null && !cached.isEmpty()) {
            try { return new JSONObject(cached); } catch (Exception ignored) {}
        }
        JSONObject fresh = CloudSession.catalogJson(this, action, query);
        prefs.edit().putString(key, fresh.toString()).apply();
        return fresh;
    }

    /**
     * Unwraps the "items" array of a cached response, returning "[]" when the array is missing.
     */
    private String cachedCatalogRaw(String action, String query) throws Exception {
        JSONObject object = cachedCatalogJson(action, query);
        JSONArray items = object.optJSONArray("items");
        return items == null ? "[]" : items.toString();
    }

    // Cache entries are per user and per day; the day is shifted back three hours.
    private String catalogApiCacheKey(String action, String query) {
        // SimpleDateFormat uses the default time zone, so at 02:00 device time the key still
        // carries the previous day's date, and from 03:00 it uses the current date. Keys look like
        // user|yyyy-MM-dd|action|query.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = format.format(new Date(System.currentTimeMillis() - 3 * 60 * 60 * 1000L));
        return CloudSession.username(this) + "|" + date + "|" + action + "|" + (query == null ? "" : query);
    }

    /**
     * Non-numeric text or null gives 0, which episodeInfo would show as season "S00".
     */
    private int parseInt(String text) { try { return Integer.parseInt(text); } catch (Exception ex) { return 0; } }

    /**
     * The page's androidBack returns 'exit' when its navigation stack is empty. evaluateJavascript
     * hands back the result JSON-encoded, as a quoted string, so contains("exit") is used instead
     * of equals; any other result means the page went back one view.
     */
    private void handleBack() { webView.evaluateJavascript("window.androidBack&&androidBack();", value -> {
        if (value != null && value.contains("exit")) finish();
    }); }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * Refreshes history in the background (which calls refreshRecent), reloads the offline map in
     * case files changed while away, and redraws the current page view.
     */
    @Override protected void onResume() {
        super.onResume();
        if (CloudSession.hasLogin(this)) syncRecentInBackground(false);
        offlineByUrl = OfflineStore.byUrl(this);
        if (webView != null) webView.evaluateJavascript("window.refreshCurrent&&refreshCurrent();", null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on at key release and the event is consumed, so one press triggers one
        // page back step.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            handleBack();
            return true;
        }
        // A repeated ACTION_DOWN of a center key means it is being held. The first repeat sends a
        // long press to the page, later repeats within 900 ms are consumed silently, and the first
        // press (repeat count 0) still reaches normal handling as a click.
        if (isCenterKey(event.getKeyCode()) && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastCenterLongPressMs > 900L) {
                lastCenterLongPressMs = now;
                if (webView != null) webView.evaluateJavascript("window.androidLongPress&&androidLongPress();", null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isCenterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * On API 33 and later, back gestures go through the OnBackInvokedDispatcher callback; older
     * versions rely on onBackPressed and dispatchKeyEvent.
     */
    private void registerSystemBackHandler() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { handleBack(); }
            });
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.0, dp(8) is 16.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Builds the whole page as one string, loaded with the asset base URL. The page loads an
     * external icon stylesheet, styles its cards and lists, and its script drives navigation
     * through views named home, groups, series, seasons and items, keeping previous states on a
     * stack.
     */
    private String html() {
        // The script calls AndroidCatalog synchronously and parses the returned JSON. Cards carry
        // a data-action JSON payload that a long press or context menu passes to cardAction.
        // goBack returns 'exit' or 'ok' for handleBack, and typing in the search field re-renders
        // the current view through refreshCurrent.
        return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<link rel='stylesheet' href='https://cdnjs.cloudflare.com/ajax/libs/font-awesome/6.5.2/css/all.min.css'>"
                + "<style>"
                + "*{box-sizing:border-box}body{margin:0;min-height:100vh;font-family:Arial,Helvetica,sans-serif;background:#070b14;color:#fff}.hidden{display:none!important}"
                + ".topbar{min-height:78px;padding:14px 22px;background:#0d1422;border-bottom:1px solid rgba(255,255,255,.08);display:flex;align-items:center;justify-content:space-between;gap:14px}"
                + ".topbar h1{margin:0;font-size:24px}.topbar span{display:block;color:#9ca8ba;font-size:13px;margin-top:5px}.actions{display:flex;align-items:center;gap:8px;flex-wrap:wrap}"
                + ".search,.main-search{height:42px;min-width:260px;padding:0 12px;border-radius:12px;border:1px solid rgba(255,255,255,.12);background:#111b2c;color:#fff;outline:none}.main-search{width:100%;margin:0 0 14px;display:block}"
                + "button{border:0;border-radius:12px;background:#1c2940;color:#fff;padding:11px 15px;font-weight:700}button:focus{outline:3px solid #60a5fa;background:#263a5e}"
                + ".home{padding:26px;max-width:1180px;margin:0 auto}.home h2{font-size:30px;margin:10px 0 22px}.section-title{margin-top:34px!important}"
                + ".grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(210px,1fr));gap:16px}.grid.compact{grid-template-columns:repeat(auto-fill,minmax(230px,1fr))}"
                + ".big{min-height:135px;text-align:left;padding:22px;background:linear-gradient(135deg,#132039,#182d50);border:1px solid rgba(255,255,255,.08);box-shadow:0 10px 28px rgba(0,0,0,.2);display:flex;flex-direction:column;justify-content:center}"
                + ".compact .big{min-height:112px;background:#111d31}.big i{font-size:34px;margin-bottom:18px}.compact .big i{font-size:24px;margin-bottom:10px}.big .cover{width:54px;height:54px;border-radius:10px;background:#0b111d;position:relative;display:flex;align-items:center;justify-content:center;overflow:hidden;margin-bottom:14px;color:#8aa4cf}.big .cover img{position:absolute;inset:0;width:100%;height:100%;object-fit:cover}.big .cover i{font-size:24px;margin:0}.big strong{display:block;font-size:20px;line-height:1.15;overflow-wrap:anywhere}.compact .big strong{font-size:16px}.big span{display:block;color:#9ca8ba;margin-top:8px}"
                + ".list{display:flex;flex-direction:column;gap:8px}.item{width:100%;min-height:84px;display:flex;align-items:center;gap:12px;text-align:left;background:#121c2d;padding:10px;border:1px solid rgba(255,255,255,.06);border-radius:10px}"
                + ".item .logo{width:54px;height:54px;border-radius:10px;background:#0b111d;display:flex;align-items:center;justify-content:center;flex:none;color:#8aa4cf;overflow:hidden;position:relative}.item .logo img{position:absolute;inset:0;width:100%;height:100%;object-fit:cover;display:block}.item .info{min-width:0;flex:1}.item strong{display:block;font-size:clamp(12px,3.4vw,15px);line-height:1.2;overflow-wrap:anywhere}.item small{display:block;color:#9ca8ba;margin-top:4px;font-size:12px;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}.progress{height:4px;background:#26364f;border-radius:999px;overflow:hidden;margin-top:8px}.progress b{display:block;height:100%;background:#ef4444;border-radius:999px}.download{flex:none}.loading{padding:18px;color:#cbd5e1}.error{padding:18px;background:#3b1119;border:1px solid #7f1d1d;border-radius:14px;color:#fecaca}"
                + "@media(max-width:700px){.topbar{align-items:stretch;flex-direction:column}.actions{width:100%;display:grid;grid-template-columns:1fr auto auto auto auto auto}.search{min-width:0;width:100%}.home{padding:14px}.home h2{font-size:22px}.grid,.grid.compact{grid-template-columns:repeat(2,minmax(0,1fr));gap:10px}.big{min-height:122px;padding:14px}.big i{font-size:26px;margin-bottom:10px}.big strong{font-size:clamp(12px,4vw,16px)}button{padding:10px 11px}.item{min-height:96px}.download{padding:9px 10px}}"
                + "@media(orientation:landscape) and (max-height:520px){.topbar{min-height:60px;padding:8px 14px;flex-direction:row}.home{padding:12px}.grid{grid-template-columns:repeat(auto-fill,minmax(180px,1fr))}.big{min-height:105px}}"
                + "</style></head><body>"
                + "<header class='topbar'><div><h1><i class='fa-solid fa-tv'></i> IPTV Web</h1><span id='crumb'>Carregando...</span></div><div class='actions'><input id='search' class='search hidden' placeholder='Pesquisar...'><button id='back' class='hidden'><i class='fa-solid fa-arrow-left'></i> Voltar</button><button id='usersBtn' class='hidden' onclick='AndroidCatalog.manageUsers()'><i class='fa-solid fa-users'></i> Usuarios</button><button onclick='AndroidCatalog.refresh()'><i class='fa-solid fa-rotate'></i> Atualizar</button><button onclick='AndroidCatalog.configure()'><i class='fa-solid fa-sliders'></i> Fonte</button><button onclick='AndroidCatalog.logout()'><i class='fa-solid fa-right-from-bracket'></i> Sair</button></div></header>"
                + "<main class='home'><section id='catalogSection'><input id='mainSearch' class='main-search' placeholder='Pesquisar canais, filmes e series...'><h2 id='heading'>Escolha a categoria</h2><div id='grid' class='grid'></div></section><section id='recentSection' class='hidden'><h2 class='section-title'>Assistidos recentemente</h2><div id='recentGrid' class='grid compact'></div></section><section id='favSection' class='hidden'><h2 class='section-title'>Favoritos</h2><div id='favGrid' class='grid compact'></div></section></main>"
                + "<script>"
                + "let stack=[],state={view:'home'},offset=0;const grid=document.getElementById('grid'),recentGrid=document.getElementById('recentGrid'),recentSection=document.getElementById('recentSection'),heading=document.getElementById('heading'),crumb=document.getElementById('crumb'),back=document.getElementById('back'),search=document.getElementById('mainSearch'),usersBtn=document.getElementById('usersBtn'),favGrid=document.getElementById('favGrid'),favSection=document.getElementById('favSection');"
                + "function esc(s){return String(s||'').replace(/[&<>\"']/g,m=>({'&':'&amp;','<':'&lt;','>':'&gt;','\"':'&quot;',\"'\":'&#39;'}[m]))}"
                + "function norm(s){return String(s||'').normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').toLowerCase()}"
                + "function fmt(s){s=Math.max(0,Math.floor(Number(s)||0));let h=Math.floor(s/3600),m=Math.floor((s%3600)/60),x=s%60;return h?h+':'+String(m).padStart(2,'0')+':'+String(x).padStart(2,'0'):m+':'+String(x).padStart(2,'0')}"
                + "function mb(b){return Math.max(0,Math.floor((Number(b)||0)/1048576))+' MB'}"
                + "function bar(p){p=Math.max(0,Math.min(100,Number(p)||0));return '<div class=\"progress\"><b style=\"width:'+p+'%\"></b></div>'}"
                + "function itemMeta(it){if(it.downloading){return it.total>0?'Baixando '+mb(it.bytes)+' / '+mb(it.total):'Baixando '+mb(it.bytes)}if(it.duration>0)return fmt(it.position)+' / '+fmt(it.duration);return esc(it.type)+' / '+esc(it.group)}"
                + "function itemProgress(it){if(it.downloading&&it.total>0)return bar((it.bytes*100)/it.total);if(it.duration>0)return bar(it.pct);return ''}"
                + "function setStatus(t){recentSection.classList.add('hidden');favSection.classList.add('hidden');crumb.textContent=t;grid.innerHTML='<div class=\"loading\">'+esc(t)+'</div>'}"
                + "function showNav(){back.classList.toggle('hidden',state.view==='home');usersBtn.classList.toggle('hidden',!AndroidCatalog.isAdmin());recentSection.classList.toggle('hidden',state.view!=='home'||!recentGrid.children.length);favSection.classList.toggle('hidden',state.view!=='home'||!favGrid.children.length);search.placeholder=state.view==='home'?'Pesquisar canais, filmes e series...':'Pesquisar nesta tela...'}"
                + "function media(icon,logo){let fallback='<i class=\"fa-solid '+esc(icon)+'\"></i>';return logo?'<span class=\"cover\"><img src=\"'+esc(logo)+'\" loading=\"lazy\" onerror=\"this.remove()\">'+fallback+'</span>':fallback}"
                + "function card(icon,name,detail,fn,progress,logo){let b=document.createElement('button');b.className='big';b.innerHTML=media(icon,logo)+'<strong>'+esc(name)+'</strong><span>'+esc(detail)+'</span>'+(progress||'');b.onclick=fn;return b}"
                + "function searchCard(r){return act(card(r.icon||'fa-play',r.name,r.detail||itemMeta(r),()=>{if(r.kind==='series')renderSeasons(r.type,r.group,r.series);else AndroidCatalog.openItem(r.url)},r.duration>0?bar((r.position*100)/r.duration):''),r.kind==='series'?{kind:'series',type:r.type,group:r.group,series:r.series,name:r.name,downloadable:canDownload(r.type)}:itemAction(r))}"
                + "function renderHome(){state={view:'home'};stack=[];let q=search.value.trim();heading.textContent=q?'Resultados da pesquisa':'Escolha a categoria';crumb.textContent=q?'Pesquisa':'Categorias';grid.className='grid';grid.innerHTML='';recentGrid.innerHTML='';favGrid.innerHTML='';if(q){JSON.parse(AndroidCatalog.searchAll(q)).forEach(r=>grid.appendChild(searchCard(r)));if(!grid.children.length)grid.innerHTML='<div class=\"loading\">Nenhum resultado encontrado.</div>';showNav();return}JSON.parse(AndroidCatalog.getTypes()).forEach(t=>grid.appendChild(card(t.icon,t.name,t.count+' itens',()=>renderGroups(t.name))));JSON.parse(AndroidCatalog.getRecent()).forEach(r=>recentGrid.appendChild(act(card('fa-clock-rotate-left',r.name,r.live?'Assistido recentemente':fmt(r.position)+' / '+fmt(r.duration),()=>openLocated(r.url),r.duration>0?bar((r.position*100)/r.duration):'',r.logo),itemAction(r))));renderFavorites();showNav()}"
                + "function renderGroups(type,push=true){if(push)stack.push({...state});state={view:'groups',type};showNav();let q=norm(search.value);heading.textContent=type==='Offline'?'Offline':(q&&['series','outros'].indexOf(norm(type))<0?'Resultados em '+type:'Grupos de '+type);crumb.textContent=type;grid.className=q&&['series','outros'].indexOf(norm(type))<0?'list':'grid';grid.innerHTML='';if(q&&['series','outros'].indexOf(norm(type))<0){JSON.parse(AndroidCatalog.searchTypeItems(type,search.value)).forEach(it=>grid.appendChild(row(it)));if(!grid.children.length)grid.innerHTML='<div class=\"loading\">Nenhum item encontrado.</div>';return}JSON.parse(AndroidCatalog.getGroups(type)).filter(g=>!q||norm(g.name).indexOf(q)>=0).forEach(g=>grid.appendChild(act(card(g.icon,g.name,g.count+' itens',()=>{if(norm(type)==='series'||type==='Outros')renderSeries(type,g.name);else renderItems(type,g.name,'','')}),{kind:'group',type,group:g.name,name:g.name,downloadable:canDownload(type)})));if(!grid.children.length)grid.innerHTML='<div class=\"loading\">Nenhum grupo encontrado.</div>'}"
                + "function renderSeries(type,group,push=true){if(push)stack.push({...state});state={view:'series',type,group};showNav();heading.textContent='S\\u00e9ries em '+group;crumb.textContent=type+' / '+group;grid.className='grid';grid.innerHTML='';let q=norm(search.value);JSON.parse(AndroidCatalog.getSeries(type,group)).filter(s=>!q||norm(s.name).indexOf(q)>=0).forEach(s=>grid.appendChild(act(card(s.icon,s.name,s.seasons+' temporada(s) - '+s.count+' epis\\u00f3dio(s)',()=>renderSeasons(type,group,s.name)),{kind:'series',type,group,series:s.name,name:s.name,downloadable:canDownload(type)})));if(!grid.children.length)grid.innerHTML='<div class=\"loading\">Nenhuma s\\u00e9rie encontrada.</div>'}"
                + "function renderSeasons(type,group,series,push=true){if(push)stack.push({...state});state={view:'seasons',type,group,series};showNav();heading.textContent=series;crumb.textContent=type+' / '+group+' / '+series;grid.className='grid';grid.innerHTML='';let q=norm(search.value);JSON.parse(AndroidCatalog.getSeasons(type,group,series)).filter(s=>!q||norm(s.name).indexOf(q)>=0).forEach(s=>grid.appendChild(act(card(s.icon,s.name,s.count+' epis\\u00f3dio(s)',()=>renderItems(type,group,series,s.name)),{kind:'season',type,group,series,season:s.name,name:s.name,downloadable:canDownload(type)})));if(!grid.children.length)grid.innerHTML='<div class=\"loading\">Nenhuma temporada encontrada.</div>'}"
                + "function renderItems(type,group,series,season,push=true){if(push)stack.push({...state});state={view:'items',type,group,series,season};offset=0;showNav();heading.textContent=season||group;crumb.textContent=[type,group,series,season].filter(Boolean).join(' / ');grid.className='list';grid.innerHTML='';loadMore()}"
                + "function loadMore(){let r=JSON.parse(AndroidCatalog.getItems(state.type,state.group,state.series||'',state.season||'',search.value,offset));offset=r.next;r.items.forEach(it=>grid.appendChild(row(it)));document.getElementById('more')?.remove();if(r.hasMore){let b=document.createElement('button');b.id='more';b.textContent='Carregar mais';b.onclick=loadMore;grid.appendChild(b)}if(!grid.children.length)grid.innerHTML='<div class=\"loading\">Nenhum item encontrado.</div>';crumb.textContent=[state.type,state.group,state.series,state.season].filter(Boolean).join(' / ')+' - '+Math.min(offset,r.total)+'/'+r.total}"
                + "function openLocated(url){let l={};try{l=JSON.parse(AndroidCatalog.locateItem(url))}catch(e){}if(l&&l.type){if(l.series&&l.season)renderItems(l.type,l.group,l.series,l.season);else renderItems(l.type,l.group,'','');setTimeout(()=>AndroidCatalog.openItem(url),220)}else AndroidCatalog.openItem(url)}"
                + "function row(it){let b=document.createElement('button');b.className='item';b.dataset.url=it.url;act(b,{...itemAction(it),group:state.group||it.group,series:state.series||'',season:state.season||''});let u=encodeURIComponent(it.url);let dl='';if(it.downloading){dl='<button class=\"download\" onclick=\"event.stopPropagation();AndroidCatalog.resumeDownloadItem(decodeURIComponent(\\''+u+'\\'))\"><i class=\"fa-solid fa-rotate-right\"></i></button><button class=\"download\" onclick=\"event.stopPropagation();AndroidCatalog.deleteOfflineItem(decodeURIComponent(\\''+u+'\\'))\"><i class=\"fa-solid fa-trash\"></i></button>'}else if(it.offline)dl='<button class=\"download\" onclick=\"event.stopPropagation();AndroidCatalog.deleteOfflineItem(decodeURIComponent(\\''+u+'\\'))\"><i class=\"fa-solid fa-trash\"></i></button>';else if(!it.live)dl='<button class=\"download\" onclick=\"event.stopPropagation();AndroidCatalog.downloadItem(decodeURIComponent(\\''+u+'\\'))\"><i class=\"fa-solid fa-download\"></i></button>';let fallback='<i class=\"fa-solid '+(it.offline?'fa-check':it.downloading?'fa-download':'fa-play')+'\"></i>';let thumb=it.logo?'<img src=\"'+esc(it.logo)+'\" loading=\"lazy\" onerror=\"this.remove()\">'+fallback:fallback;b.innerHTML='<div class=\"logo\">'+thumb+'</div><div class=\"info\"><strong>'+(it.offline?'[OFF] ':'')+esc(it.name)+'</strong><small>'+itemMeta(it)+'</small>'+itemProgress(it)+'</div>'+dl;b.onclick=()=>{if(!it.downloading)AndroidCatalog.openItem(it.url)};return b}"
                + "function goBack(){if(!stack.length)return 'exit';state=stack.pop();if(state.view==='home')renderHome();else if(state.view==='groups')renderGroups(state.type,false);else if(state.view==='series')renderSeries(state.type,state.group,false);else if(state.view==='seasons')renderSeasons(state.type,state.group,state.series,false);else renderHome();return 'ok'}"
                + "function androidBack(){return goBack()}"
                + "function canDownload(type){return type!=='Offline'&&norm(type)!=='canais'}"
                + "function itemAction(it){return {kind:'item',type:it.type,group:it.group,series:'',season:'',name:it.name,url:it.url,logo:it.logo,downloadable:!it.live}}"
                + "function act(b,p){b.dataset.action=JSON.stringify(p);return b}"
                + "function androidLongPress(){let b=document.activeElement;b=b&&b.closest('[data-action]');if(b)AndroidCatalog.cardAction(b.dataset.action)}"
                + "document.addEventListener('contextmenu',e=>{let b=e.target.closest('[data-action]');if(b){e.preventDefault();AndroidCatalog.cardAction(b.dataset.action)}});"
                + "function renderFavorites(){if(AndroidCatalog.getFavoriteCount()>0)JSON.parse(AndroidCatalog.getFavorites()).forEach(f=>favGrid.appendChild(act(card(f.kind==='item'?'fa-play':'fa-star',f.name,[f.type,f.group,f.series,f.season].filter(Boolean).join(' / '),()=>openFavorite(f),'',f.logo),f)))}"
                + "function openFavorite(f){if(f.kind==='item')openLocated(f.url);else if(f.kind==='season')renderItems(f.type,f.group,f.series,f.season);else if(f.kind==='series')renderSeasons(f.type,f.group,f.series);else if(norm(f.type)==='series'||f.type==='Outros')renderSeries(f.type,f.group);else renderItems(f.type,f.group,'','')}"
                + "function refreshRecent(){if(state.view==='home')renderHome()}"
                + "function refreshDownloadState(){refreshCurrent()}"
                + "function updateDownloadState(j){let it=JSON.parse(j),old=[...grid.querySelectorAll('.item')].find(b=>b.dataset.url===it.url);if(old)old.replaceWith(row(it))}"
                + "function catalogReady(){renderHome()}"
                + "function refreshCurrent(){if(state.view==='home')renderHome();else if(state.view==='groups')renderGroups(state.type,false);else if(state.view==='series')renderSeries(state.type,state.group,false);else if(state.view==='seasons')renderSeasons(state.type,state.group,state.series,false);else if(state.view==='items'){grid.innerHTML='';offset=0;loadMore()}}"
                + "search.oninput=refreshCurrent;back.onclick=goBack;"
                + "</script></body></html>";
    }
}
