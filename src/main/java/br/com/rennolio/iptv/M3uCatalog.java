/*
 * Downloads an M3U playlist over HTTP and turns each #EXTINF line plus the URL line after it into
 * an IptvItem. parse walks the lines holding one pending item, filled with the title and
 * attributes of the #EXTINF line. applyWebCategoryRules then derives type, group and name from
 * "Type: Name" prefixes and episode markers, and kindFor picks a playback kind from the URL. Ids
 * run from 1 in #EXTINF order within one load.
 */
package br.com.rennolio.iptv;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3uCatalog {
    /**
     * Captures key="value" pairs from an #EXTINF line; a value cannot contain a double quote.
     */
    private static final Pattern ATTR = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    private static class Split {
        final String type;
        final String name;
        Split(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /**
     * Connecting waits up to 20 s and reading up to 45 s. The stream and connection are released
     * even when parsing throws.
     */
    public static ArrayList<IptvItem> load(String playlistUrl) throws Exception {
        URL url = new URL(playlistUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("User-Agent", "IPTVAndroid/1.0");
        connection.setRequestProperty("Accept", "*/*");
        InputStream stream = null;
        try {
            stream = connection.getInputStream();
            return parse(stream);
        } finally {
            if (stream != null) stream.close();
            connection.disconnect();
        }
    }

    private static ArrayList<IptvItem> parse(InputStream stream) throws Exception {
        ArrayList<IptvItem> out = new ArrayList<IptvItem>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        IptvItem pending = null;
        int nextId = 1;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // A second #EXTINF before any URL replaces the pending item, so the earlier one is
            // lost and its id skipped.
            if (line.startsWith("#EXTINF")) {
                pending = new IptvItem();
                pending.id = nextId++;
                // The title is the text after the last comma, and a non-empty tvg-name replaces
                // it.
                pending.name = nameFromExtinf(line);
                pending.group = attr(line, "group-title");
                pending.logo = attr(line, "tvg-logo");
                String tvgName = attr(line, "tvg-name");
                if (!tvgName.isEmpty()) pending.name = tvgName;
                continue;
            }
            // First non-comment line after #EXTINF is the stream URL
            if (pending != null && !line.isEmpty() && !line.startsWith("#")) {
                pending.url = line;
                applyWebCategoryRules(pending);
                pending.kind = kindFor(line, pending.name, pending.type);
                pending.contentType = "";
                out.add(pending);
                // URL lines with no pending #EXTINF are ignored, and clearing pending gives each
                // item exactly one URL.
                pending = null;
            }
        }
        return out;
    }

    /**
     * Returns the first attribute whose key matches case-insensitively, trimmed, or "" when it is
     * absent.
     */
    private static String attr(String line, String key) {
        Matcher matcher = ATTR.matcher(line);
        while (matcher.find()) {
            if (key.equalsIgnoreCase(matcher.group(1))) return matcher.group(2).trim();
        }
        return "";
    }

    private static String nameFromExtinf(String line) {
        int comma = line.lastIndexOf(',');
        if (comma >= 0 && comma + 1 < line.length()) return line.substring(comma + 1).trim();
        return "IPTV";
    }

    /**
     * Example: group-title "Filmes: Ação" with title "Matrix" splits into type "Filmes" and group
     * "Ação". Since the title has no colon, the name stays "Matrix". When neither value has a
     * prefix, the type becomes "Outros" and blanks become "Sem grupo" or "Sem nome".
     */
    private static void applyWebCategoryRules(IptvItem item) {
        Split rawCategory = splitCategory(item.group);
        Split rawName = splitCategory(item.name);
        String originalGroup = item.group == null ? "" : item.group.trim();
        String originalName = item.name == null ? "" : item.name.trim();

        if (rawCategory != null) {
            item.type = rawCategory.type;
            item.group = rawCategory.name.isEmpty() ? "Sem grupo" : rawCategory.name;
            item.name = rawName != null ? (rawName.name.isEmpty() ? originalName : rawName.name) : (originalName.isEmpty() ? item.group : originalName);
        } else if (rawName != null) {
            item.type = rawName.type;
            item.group = rawName.name.isEmpty() ? (originalGroup.isEmpty() ? "Sem grupo" : originalGroup) : rawName.name;
            item.name = rawName.name.isEmpty() ? (originalName.isEmpty() ? "Sem nome" : originalName) : rawName.name;
        } else {
            item.type = "Outros";
            item.group = originalGroup.isEmpty() ? "Sem grupo" : originalGroup;
            item.name = originalName.isEmpty() ? "Sem nome" : originalName;
        }

        // Episode markers such as "S01E02" or "1x05" promote "Outros" to "Séries". A series group
        // such as "Lost S01E02" is then cut to "Lost", so its episodes share one group.
        boolean looksLikeEpisode = hasEpisodePattern(item.name) || hasEpisodePattern(item.group);
        if ("Outros".equals(item.type) && looksLikeEpisode) {
            item.type = "Séries";
        }
        if ("Séries".equals(item.type) && hasEpisodePattern(item.group)) {
            item.group = episodeTitle(item.group);
        }
    }

    // Splits "Type: Name" values; returns null when there is no type prefix
    private static Split splitCategory(String value) {
        String clean = value == null ? "" : value.trim();
        int idx = clean.indexOf(':');
        // An index of 0 means the value starts with ':' and is not treated as prefixed. Only the
        // first colon splits, so "Canais: HD: Globo" gives the name "HD: Globo".
        if (idx <= 0) return null;
        String type = canonicalType(clean.substring(0, idx));
        String name = clean.substring(idx + 1).trim();
        return new Split(type, name);
    }

    /**
     * Matching runs on the normalized text, so "Séries", "SERIES" and "serie" all map to "Séries".
     * Any unknown prefix yields "Outros".
     */
    private static String canonicalType(String value) {
        String normalized = normalize(value);
        if ("canal".equals(normalized) || "canais".equals(normalized) || "tv".equals(normalized) || "live".equals(normalized) || "lives".equals(normalized)) return "Canais";
        if ("filme".equals(normalized) || "filmes".equals(normalized) || "movie".equals(normalized) || "movies".equals(normalized) || "vod".equals(normalized)) return "Filmes";
        if ("serie".equals(normalized) || "series".equals(normalized) || "seriado".equals(normalized) || "seriados".equals(normalized)) return "Séries";
        return "Outros";
    }

    /**
     * The marker must start the string or follow a space, dot, underscore or hyphen, and must end
     * the same way. So "Show.S02E10.mkv" matches while "S02E10x" does not.
     */
    private static boolean hasEpisodePattern(String value) {
        String s = value == null ? "" : value;
        return Pattern.compile("(^|[\\s._-])S\\d{1,2}[\\s._-]*E\\d{1,3}($|[\\s._-])", Pattern.CASE_INSENSITIVE).matcher(s).find() ||
                Pattern.compile("(^|[\\s._-])\\d{1,2}x\\d{1,3}($|[\\s._-])", Pattern.CASE_INSENSITIVE).matcher(s).find();
    }

    /**
     * The lazy group takes the text before the marker and trailing separators are stripped, so
     * "Lost.S01E02" gives "Lost". If that leaves nothing, as with "S01E02", the whole value is
     * kept.
     */
    private static String episodeTitle(String value) {
        String clean = value == null ? "" : value.trim();
        String[] patterns = {
            "^(.*?)[\\s._-]*S\\d{1,2}[\\s._-]*E\\d{1,3}(?:\\D|$)",
            "^(.*?)[\\s._-]+\\d{1,2}x\\d{1,3}(?:\\D|$)"
        };
        for (String pattern : patterns) {
            Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(clean);
            if (!matcher.find()) continue;
            String title = matcher.group(1).replaceAll("[\\s._-]+$", "").trim();
            return title.isEmpty() ? clean : title;
        }
        return clean;
    }

    /**
     * Lower-cases with Locale.US, decomposes to NFD and drops the combining marks, so "Séries"
     * becomes "series".
     */
    private static String normalize(String value) {
        String clean = value == null ? "" : value.toLowerCase(Locale.US).trim();
        return Normalizer.normalize(clean, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * Checks run in order. ".m3u8" gives "hls", then ".mp4", ".mkv" or ".avi" give "file". ".ts",
     * "/live/", a title containing "canais:" or a type normalizing to "canais" give "mpegts", and
     * anything else is "auto".
     */
    private static String kindFor(String url, String name, String type) {
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        String title = name == null ? "" : name.toLowerCase(Locale.US);
        String detected = normalize(type);
        if (lower.contains(".m3u8")) return "hls";
        if (lower.contains(".mp4") || lower.contains(".mkv") || lower.contains(".avi")) return "file";
        if (lower.contains(".ts") || lower.contains("/live/") || title.contains("canais:") || "canais".equals(detected)) return "mpegts";
        return "auto";
    }
}
