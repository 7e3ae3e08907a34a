// Stand-in for the catalog API server (api.php), which can't be had here. It runs in the tests'
// and the start command's own JVM on 127.0.0.1 and a free port, keeps users, tokens, favorites and
// history in memory, builds its catalog from stubs/catalogapi/sample.m3u with the app's own
// M3uCatalog and CatalogDatabase rules, and serves that playlist (get.php) and generated media.
package catalogapi;

import br.com.rennolio.iptv.CatalogDatabase;
import br.com.rennolio.iptv.IptvItem;
import br.com.rennolio.iptv.M3uCatalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogApiServer {
    private static final String PLAYLIST_USER = "lista";
    private static final String PLAYLIST_PASS = "lista123";
    private static final int PAGE_SIZE = 80;
    private static final int SEARCH_LIMIT = 120;
    private static final Comparator<String> BY_NAME = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

    private final String base;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONArray> history = new HashMap<>();
    private final Map<String, JSONArray> favorites = new HashMap<>();
    private List<Entry> catalog;
    private JSONObject source;

    private CatalogApiServer(HttpServer server) throws Exception {
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        source = new JSONObject().put("m3u_url", base).put("user_m3u", PLAYLIST_USER).put("pass_m3u", PLAYLIST_PASS);
        addUser("admin", "admin123", "admin");
        addUser("usuario", "usuario123", "user");
        server.createContext("/api.php", this::api);
        server.createContext("/get.php", this::playlist);
        server.createContext("/media/", this::media);
        server.createContext("/live/", this::media);
    }

    /** Starts a server on 127.0.0.1 and a free port, on daemon threads. */
    public static CatalogApiServer start() throws Exception {
        // Without it, each small answer waits on Nagle's algorithm (about 40 ms).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CatalogApiServer api = new CatalogApiServer(server);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return api;
    }

    public String apiUrl() { return base + "/api.php"; }

    /** Sets the playlist source that "source" hands out, as the admin does on the server. */
    public synchronized void setSource(JSONObject source) { this.source = source; }

    private static class ApiError extends Exception {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    /** One playlist row with what CatalogDatabase.replaceAll derives from it. */
    private static class Entry {
        IptvItem item;
        String type, group, visual, series, season, search;
    }

    private void api(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            out = answer(exchange).put("ok", true);
        } catch (ApiError e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error("Erro interno: " + e.getMessage());
        }
        send(exchange, status, "application/json; charset=UTF-8", out.toString().getBytes("UTF-8"));
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws Exception {
        Map<String, String> q = query(exchange);
        String action = param(q, "action");
        String method = exchange.getRequestMethod();
        JSONObject body = body(exchange);
        if ("login".equals(action)) return login(body);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String username = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7).trim() : "");
        if (username == null) throw new ApiError(401, "Sessao invalida ou expirada.");
        JSONObject user = users.get(username);
        String type = param(q, "type"), group = param(q, "group"), series = param(q, "series"), season = param(q, "season"), text = param(q, "q");
        switch (action) {
            case "me": return new JSONObject().put("user", publicUser(user));
            case "source": return new JSONObject().put("source", source);
            case "catalog_types": return list(countRows(select("", "", "", "", ""), e -> e.type, typeOrder()));
            case "catalog_groups": return list(countRows(select(type, "", "", "", ""), e -> e.visual, Comparator.comparing((String name) -> "Outros".equals(name)).thenComparing(BY_NAME)));
            case "catalog_series": return list(seriesRows(select(type, group, "", "", "")));
            case "catalog_seasons": return list(countRows(select(type, group, series, "", ""), e -> e.season, BY_NAME));
            case "catalog_items": return page(select(type, group, series, season, text), number(q, "offset", 0), number(q, "limit", PAGE_SIZE));
            case "catalog_search_all": return list(join(searchItems(flat(select("", "", "", "", text))), seriesRows(grouped(select("", "", "", "", text)))));
            case "catalog_search_type": return list(searchItems(select(type, "", "", "", text)));
            case "catalog_search_series": return list(seriesRows(grouped(select(type, "", "", "", text))));
            case "catalog_item": return new JSONObject().put("item", find(param(q, "url")).item.toJson());
            case "catalog_locate": return new JSONObject().put("item", locate(find(param(q, "url"))));
            case "history": return personal(history, username, method, body);
            case "favorites": return personal(favorites, username, method, body);
            case "users":
                requireAdmin(user);
                if ("POST".equals(method)) return createUser(body);
                JSONArray rows = new JSONArray();
                for (JSONObject row : users.values()) rows.put(publicUser(row));
                return new JSONObject().put("users", rows);
            case "user":
                requireAdmin(user);
                return changeUser(param(q, "username"), method, body);
            default: throw new ApiError(400, "Acao invalida: " + action);
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        JSONObject user = users.get(body.optString("username", ""));
        if (user == null || !user.optString("password").equals(body.optString("password", ""))) throw new ApiError(401, "Usuario ou senha invalidos.");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.optString("username"));
        return new JSONObject().put("token", token).put("user", publicUser(user));
    }

    private void requireAdmin(JSONObject user) throws ApiError {
        if (!"admin".equals(user.optString("role"))) throw new ApiError(403, "Acesso restrito ao admin.");
    }

    private JSONObject createUser(JSONObject body) throws Exception {
        String username = body.optString("username", "").trim();
        String password = body.optString("password", "");
        if (username.isEmpty() || password.isEmpty()) throw new ApiError(400, "Informe usuario e senha.");
        if (users.containsKey(username)) throw new ApiError(409, "Usuario ja existe.");
        addUser(username, password, body.optString("role", "user"));
        return new JSONObject().put("user", publicUser(users.get(username)));
    }

    private JSONObject changeUser(String username, String method, JSONObject body) throws Exception {
        JSONObject user = users.get(username);
        if (user == null) throw new ApiError(404, "Usuario nao encontrado.");
        if ("DELETE".equals(method)) {
            users.remove(username);
            tokens.values().removeIf(username::equals);
            return new JSONObject();
        }
        if (!body.optString("password", "").isEmpty()) user.put("password", body.optString("password"));
        user.put("role", "admin".equals(body.optString("role")) ? "admin" : "user");
        return new JSONObject().put("user", publicUser(user));
    }

    private void addUser(String username, String password, String role) throws Exception {
        users.put(username, new JSONObject().put("username", username).put("password", password).put("role", "admin".equals(role) ? "admin" : "user"));
    }

    private static JSONObject publicUser(JSONObject user) throws Exception {
        return new JSONObject().put("username", user.optString("username")).put("role", user.optString("role"));
    }

    /** History and favorites: one entry per key, as FavoriteStore keys them, the newest first. */
    private JSONObject personal(Map<String, JSONArray> store, String username, String method, JSONObject body) throws Exception {
        JSONArray old = store.containsKey(username) ? store.get(username) : new JSONArray();
        if (!"GET".equals(method)) {
            JSONArray next = new JSONArray();
            if (!"DELETE".equals(method)) next.put(body);
            for (int i = 0; i < old.length(); i++) if (!key(body).equals(key(old.getJSONObject(i)))) next.put(old.getJSONObject(i));
            store.put(username, next);
            old = next;
        }
        return new JSONObject().put("items", old);
    }

    private static String key(JSONObject item) {
        String url = item.optString("url", "");
        if (!url.isEmpty()) return "item:" + url;
        return item.optString("kind", "") + ":" + item.optString("type", "") + "\n" + item.optString("group", "") + "\n" + item.optString("series", "") + "\n" + item.optString("season", "");
    }

    private synchronized List<Entry> catalog() throws Exception {
        if (catalog != null) return catalog;
        ArrayList<IptvItem> items = M3uCatalog.load(base + "/get.php?username=" + PLAYLIST_USER + "&password=" + PLAYLIST_PASS + "&type=m3u_plus&output=m3u8");
        // Groups whose items all share one series title are shown under "Outros", as CatalogDatabase does.
        Map<String, Set<String>> titles = new HashMap<>();
        for (IptvItem item : items) titles.computeIfAbsent(CatalogDatabase.labelType(item.type) + "\n" + item.group, k -> new HashSet<>()).add(CatalogDatabase.episodeTitle(item.name));
        List<Entry> entries = new ArrayList<>();
        for (IptvItem item : items) {
            Entry e = new Entry();
            e.item = item;
            e.type = CatalogDatabase.labelType(item.type);
            e.group = item.group;
            e.visual = CatalogDatabase.supportsSeriesGrouping(e.type) && titles.get(e.type + "\n" + item.group).size() <= 1 ? "Outros" : item.group;
            e.series = CatalogDatabase.episodeTitle(item.name);
            e.season = CatalogDatabase.seasonLabel(item.name);
            e.search = CatalogDatabase.normalize(item.name + " " + e.group + " " + e.type + " " + e.visual);
            entries.add(e);
        }
        entries.sort((a, b) -> BY_NAME.compare(a.item.name, b.item.name));
        catalog = entries;
        return catalog;
    }

    /** An empty filter matches everything. */
    private List<Entry> select(String type, String group, String series, String season, String text) throws Exception {
        String term = CatalogDatabase.normalize(text);
        List<Entry> out = new ArrayList<>();
        for (Entry e : catalog()) {
            if (matches(type, e.type) && matches(group, e.visual) && matches(series, e.series) && matches(season, e.season) && e.search.contains(term)) out.add(e);
        }
        return out;
    }

    private static boolean matches(String wanted, String value) { return wanted.isEmpty() || wanted.equals(value); }

    private static List<Entry> flat(List<Entry> entries) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) if (!CatalogDatabase.supportsSeriesGrouping(e.type)) out.add(e);
        return out;
    }

    private static List<Entry> grouped(List<Entry> entries) {
        List<Entry> out = new ArrayList<>(entries);
        out.removeAll(flat(entries));
        return out;
    }

    private Entry find(String url) throws Exception {
        for (Entry e : catalog()) if (e.item.url.equals(url)) return e;
        throw new ApiError(404, "Item nao encontrado.");
    }

    private static JSONObject locate(Entry e) throws Exception {
        JSONObject out = new JSONObject().put("url", e.item.url).put("type", e.type).put("group", e.visual);
        if (CatalogDatabase.supportsSeriesGrouping(e.type)) out.put("series", e.series).put("season", e.season);
        return out;
    }

    private static Comparator<String> typeOrder() {
        List<String> fixed = Arrays.asList("Canais", "Filmes", "Séries", "Outros");
        return Comparator.comparing((String name) -> fixed.contains(name) ? fixed.indexOf(name) : fixed.size()).thenComparing(BY_NAME);
    }

    private static JSONArray countRows(List<Entry> entries, Function<Entry, String> name, Comparator<String> order) throws Exception {
        TreeMap<String, Integer> counts = new TreeMap<>(order);
        for (Entry e : entries) counts.merge(name.apply(e), 1, Integer::sum);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> row : counts.entrySet()) out.put(new JSONObject().put("name", row.getKey()).put("count", row.getValue()).put("icon", icon(row.getKey())));
        return out;
    }

    /** Rows as MainActivity.seriesJson builds them, one per type, visual group and series title. */
    private static JSONArray seriesRows(List<Entry> entries) throws Exception {
        TreeMap<String, List<Entry>> bySeries = new TreeMap<>(BY_NAME);
        for (Entry e : entries) bySeries.computeIfAbsent(e.series + "\n" + e.type + "\n" + e.visual, k -> new ArrayList<>()).add(e);
        JSONArray out = new JSONArray();
        for (List<Entry> rows : bySeries.values()) {
            if (out.length() >= SEARCH_LIMIT) break;
            Entry first = rows.get(0);
            String logo = "";
            Set<String> seasons = new HashSet<>();
            for (Entry e : rows) {
                if (e.item.logo.compareTo(logo) > 0) logo = e.item.logo;
                seasons.add(e.season);
            }
            out.put(new JSONObject().put("kind", "series").put("type", first.type).put("group", first.visual).put("series", first.series)
                    .put("name", first.series).put("logo", logo).put("count", rows.size()).put("seasons", seasons.size()).put("icon", icon("Series"))
                    .put("detail", first.visual + " / " + seasons.size() + " temporada(s) - " + rows.size() + " episodio(s)"));
        }
        return out;
    }

    private static JSONArray searchItems(List<Entry> entries) throws Exception {
        JSONArray out = new JSONArray();
        for (Entry e : entries) {
            if (out.length() >= SEARCH_LIMIT) break;
            out.put(e.item.toJson().put("kind", "item").put("detail", e.type + " / " + e.group).put("icon", icon(e.type)));
        }
        return out;
    }

    private static JSONObject page(List<Entry> entries, int offset, int limit) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = Math.max(0, offset); i < entries.size() && items.length() < limit; i++) items.put(entries.get(i).item.toJson());
        int next = Math.max(0, offset) + items.length();
        return new JSONObject().put("items", items).put("next", next).put("hasMore", next < entries.size()).put("total", entries.size());
    }

    private static String icon(String name) {
        String n = CatalogDatabase.normalize(name);
        if (n.contains("canal") || n.contains("tv")) return "fa-tv";
        if (n.contains("filme") || n.contains("movie")) return "fa-film";
        if (n.contains("serie")) return "fa-clapperboard";
        return "fa-folder-open";
    }

    private static JSONArray join(JSONArray first, JSONArray second) {
        for (int i = 0; i < second.length(); i++) first.put(second.opt(i));
        return first;
    }

    private static JSONObject list(JSONArray items) throws Exception { return new JSONObject().put("items", items); }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("ok", false).put("error", message); } catch (Exception e) { return new JSONObject(); }
    }

    /** get.php: the sample playlist, with its media at this server's address, for the source's user and password. */
    private void playlist(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        if (!PLAYLIST_USER.equals(param(q, "username")) || !PLAYLIST_PASS.equals(param(q, "password"))) {
            send(exchange, 403, "text/plain", "Acesso negado.".getBytes("UTF-8"));
            return;
        }
        String text = new String(Files.readAllBytes(new File("stubs/catalogapi/sample.m3u").toPath()), "UTF-8");
        send(exchange, 200, "audio/x-mpegurl", text.replace("{server}", base).getBytes("UTF-8"));
    }

    /** Generated media: .mp4 and .ts files with their length, and HLS as master playlist, media playlist and segments. */
    private void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/master.m3u8")) {
            send(exchange, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nvideo.m3u8\n".getBytes("UTF-8"));
        } else if (path.endsWith(".m3u8")) {
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
            for (int i = 0; i < 3; i++) list.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", list.append("#EXT-X-ENDLIST\n").toString().getBytes("UTF-8"));
        } else if (path.endsWith(".mp4") || path.endsWith(".ts")) {
            byte[] data = new byte[path.endsWith(".mp4") ? 300000 : 50000];
            for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + path.length());
            send(exchange, 200, path.endsWith(".mp4") ? "video/mp4" : "video/mp2t", data);
        } else {
            send(exchange, 404, "text/plain", "Nao encontrado.".getBytes("UTF-8"));
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static String param(Map<String, String> q, String name) { return q.containsKey(name) ? q.get(name) : ""; }

    private static int number(Map<String, String> q, String name, int fallback) {
        try { return Integer.parseInt(param(q, name)); } catch (NumberFormatException e) { return fallback; }
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        InputStream input = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        String text = out.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
