/*
 * Client for the catalog web API, plus the login session it needs. login stores the returned
 * token, username and role in a private SharedPreferences file. Every other call goes through
 * request, which sends the stored token as a Bearer header, sends JSON bodies, and turns any
 * status outside 2xx/3xx, or a reply without "ok": true, into an exception. A 401 reply erases the
 * stored session, so hasLogin turns false afterwards. All network calls are synchronous and
 * blocking, so callers must run them off the Android main thread.
 */
package br.com.rennolio.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSession {
    /**
     * The endpoint can be replaced through the iptv.api.url system property, which is read once
     * when the class loads.
     */
    private static final String API_URL = System.getProperty("iptv.api.url", "https://catalog-api.example/api.php");
    private static final String PREFS = "cloud_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "username";
    private static final String KEY_ROLE = "role";

    public static boolean hasLogin(Context context) {
        return !token(context).isEmpty();
    }

    /**
     * Only a stored role of exactly "admin" counts; with no session, the default "user" is used.
     */
    public static boolean isAdmin(Context context) {
        return "admin".equals(prefs(context).getString(KEY_ROLE, "user"));
    }

    public static String username(Context context) {
        return prefs(context).getString(KEY_USER, "");
    }

    public static String authToken(Context context) {
        return token(context);
    }

    public static String apiUrl() {
        return API_URL;
    }

    /**
     * Sent without the Authorization header. The session is saved only when the reply has both a
     * non-empty token and a user object; otherwise nothing is stored and an exception is thrown. A
     * missing username or role in the reply falls back to the typed username and "user".
     */
    public static JSONObject login(Context context, String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        JSONObject response = request(context, "login", "POST", body, false);
        String token = response.optString("token", "");
        JSONObject user = response.optJSONObject("user");
        if (token.isEmpty() || user == null) throw new Exception("Resposta de login invalida.");
        prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER, user.optString("username", username))
                .putString(KEY_ROLE, user.optString("role", "user"))
                .apply();
        return user;
    }

    public static void logout(Context context) {
        // Clears every key in the session preferences file, which removes all three session
        // values.
        prefs(context).edit().clear().apply();
    }

    public static JSONObject me(Context context) throws Exception {
        JSONObject response = request(context, "me", "GET", null, true);
        JSONObject user = response.optJSONObject("user");
        return user == null ? new JSONObject() : user;
    }

    public static JSONObject source(Context context) throws Exception {
        JSONObject response = request(context, "source", "GET", null, true);
        JSONObject source = response.optJSONObject("source");
        if (source == null) throw new Exception("Fonte M3U nao configurada.");
        return source;
    }

    public static String playlistUrl(Context context) throws Exception {
        JSONObject source = source(context);
        String direct = source.optString("playlist_url", "");
        if (!direct.isEmpty()) return direct;
        String server = normalizeBase(source.optString("m3u_url", source.optString("M3U_URL", "")));
        String user = source.optString("user_m3u", "");
        String pass = source.optString("pass_m3u", "");
        if (server.isEmpty() || user.isEmpty() || pass.isEmpty()) throw new Exception("Fonte M3U incompleta.");
        return server + "/get.php?username=" + enc(user) + "&password=" + enc(pass) + "&type=m3u_plus&output=m3u8";
    }

    /**
     * query is appended right after the action, so it must carry its own leading "&". A reply with
     * "items" but no "next" yields just the items array as JSON text, or "[]" when items is not an
     * array. A reply with "item" yields that value's text, and anything else, such as a paged
     * reply with "next", yields the whole object.
     */
    public static String catalogRaw(Context context, String action, String query) throws Exception {
        JSONObject response = request(context, action + (query == null ? "" : query), "GET", null, true);
        if (response.has("items") && !response.has("next")) {
            return response.optJSONArray("items") == null ? "[]" : response.optJSONArray("items").toString();
        }
        if (response.has("item")) {
            return response.opt("item").toString();
        }
        return response.toString();
    }

    public static JSONObject catalogJson(Context context, String action, String query) throws Exception {
        return request(context, action + (query == null ? "" : query), "GET", null, true);
    }

    public static JSONArray getHistory(Context context) throws Exception {
        JSONObject response = request(context, "history", "GET", null, true);
        JSONArray items = response.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    public static void putHistory(Context context, JSONObject item) throws Exception {
        request(context, "history", "PUT", item, true);
    }

    public static JSONArray getFavorites(Context context) throws Exception {
        JSONObject response = request(context, "favorites", "GET", null, true);
        JSONArray items = response.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    public static void putFavorite(Context context, JSONObject item) throws Exception {
        request(context, "favorites", "POST", item, true);
    }

    public static void deleteFavorite(Context context, JSONObject item) throws Exception {
        request(context, "favorites", "DELETE", item, true);
    }

    public static JSONArray users(Context context) throws Exception {
        JSONObject response = request(context, "users", "GET", null, true);
        JSONArray users = response.optJSONArray("users");
        return users == null ? new JSONArray() : users;
    }

    public static void createUser(Context context, String username, String password, String role) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        body.put("role", role);
        request(context, "users", "POST", body, true);
    }

    public static void updateUser(Context context, String username, String password, String role) throws Exception {
        JSONObject body = new JSONObject();
        body.put("password", password == null ? "" : password);
        body.put("role", role);
        // The username goes into the query string URL-encoded, and a null password is sent as an
        // empty string.
        request(context, "user&username=" + enc(username), "PUT", body, true);
    }

    public static void deleteUser(Context context, String username) throws Exception {
        request(context, "user&username=" + enc(username), "DELETE", null, true);
    }

    private static JSONObject request(Context context, String action, String method, JSONObject body, boolean auth) throws Exception {
        // action is appended unencoded after "?action=", which is how callers pass extra
        // parameters such as "&username=".
        URL url = new URL(API_URL + "?action=" + action);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "IPTVAndroid/1.0");
            if (auth) conn.setRequestProperty("Authorization", "Bearer " + token(context));
            if (body != null) {
                // Content-Length uses the byte count of the UTF-8 encoding, which differs from the
                // character count for accented text.
                byte[] payload = body.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
                OutputStream out = conn.getOutputStream();
                out.write(payload);
                out.close();
            }
            int code = conn.getResponseCode();
            // Error statuses are read from the error stream, so the server's JSON error message
            // can still be reported.
            InputStream stream = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = readAll(stream);
            // An empty body becomes an empty object, which lacks "ok" and so fails the check
            // below.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // An expired or rejected token clears the stored session.
            if (code == 401) logout(context);
            // Success needs both a 2xx or 3xx status and "ok": true. The thrown message is the
            // server's "error" field or, if that is absent, "HTTP " plus the status, e.g. "HTTP
            // 500".
            if (code < 200 || code >= 400 || !json.optBoolean("ok", false)) {
                throw new Exception(json.optString("error", "HTTP " + code));
            }
            return json;
        } finally {
            // disconnect runs even when reading or parsing throws.
            conn.disconnect();
        }
    }

    private static String token(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads to the end in 4 KB chunks and decodes the whole body as UTF-8 at once, so multibyte
     * characters split across chunks stay intact. A null stream yields "".
     */
    private static String readAll(InputStream input) throws Exception {
        if (input == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int n;
        while ((n = input.read(data)) != -1) out.write(data, 0, n);
        input.close();
        return out.toString("UTF-8");
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String normalizeBase(String url) {
        String u = url == null ? "" : url.trim();
        if (u.isEmpty()) return "";
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }
}
