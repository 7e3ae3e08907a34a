/*
 * Keeps a local SQLite copy of the IPTV catalog and answers the browsing and search queries
 * against it. replaceAll wipes the table and rewrites every item inside one transaction. For each
 * row it derives a label type, a display group, a series title, a season label and an accent-free
 * search string, and the read methods filter on those derived columns instead of reparsing names.
 * The static helpers labelType, normalize, supportsSeriesGrouping and the episode parsers serve
 * both the write path and the queries, so a query only matches when both sides pass through the
 * same normalization.
 */
package br.com.rennolio.iptv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "catalog.sqlite";
    /**
     * Raising this version runs onUpgrade, which drops the items table, so the catalog stays empty
     * until replaceAll runs again.
     */
    private static final int DB_VERSION = 1;

    public CatalogDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        create(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Old rows are discarded rather than migrated, and hasData reports false until the catalog
        // is reloaded.
        db.execSQL("DROP TABLE IF EXISTS items");
        create(db);
    }

    private void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS items (" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "type TEXT NOT NULL," +
                "label_type TEXT NOT NULL," +
                "grp TEXT NOT NULL," +
                "visual_group TEXT NOT NULL," +
                "logo TEXT," +
                "kind TEXT," +
                "content_type TEXT," +
                "url TEXT NOT NULL UNIQUE," +
                "series TEXT NOT NULL," +
                "season TEXT NOT NULL," +
                "search TEXT NOT NULL)");
        // These indexes follow the WHERE clauses used below: label type alone, label type with
        // display group, URL lookups, and the series grouping columns.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_type ON items(label_type)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_group ON items(label_type, visual_group)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_url ON items(url)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_items_series ON items(label_type, visual_group, series, season)");
    }

    /**
     * Reports whether at least one row exists by reading a single row instead of counting the
     * table.
     */
    public boolean hasData() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT 1 FROM items LIMIT 1", null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void replaceAll(ArrayList<IptvItem> items) {
        // Computed over the full list before the table is cleared, because whether a group
        // collapses into "Outros" depends on every item in that group.
        HashMap<String, String> visualGroups = visualGroups(items);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so a failure before
            // setTransactionSuccessful rolls back and the previous catalog stays intact.
            db.delete("items", null, null);
            for (IptvItem item : items) {
                String type = labelType(item.type);
                String group = emptyAs(item.group, "Sem grupo");
                // The lookup key must match the type, newline, group key built in visualGroups,
                // and types without series grouping keep their own group. For example, a Séries
                // item in group "Dramas" whose group holds a single title gets the display group
                // "Outros".
                String visual = supportsSeriesGrouping(type) ? emptyAs(visualGroups.get(type + "\n" + group), group) : group;
                ContentValues v = new ContentValues();
                v.put("id", item.id);
                v.put("name", emptyAs(item.name, "Sem nome"));
                v.put("type", emptyAs(item.type, type));
                v.put("label_type", type);
                v.put("grp", group);
                v.put("visual_group", visual);
                v.put("logo", item.logo == null ? "" : item.logo);
                v.put("kind", item.kind == null ? "" : item.kind);
                v.put("content_type", item.contentType == null ? "" : item.contentType);
                // A null url is stored as an empty string. Because url is UNIQUE and the insert
                // uses CONFLICT_REPLACE, a later item with the same url or the same id replaces
                // the earlier row, so only the last such item survives.
                v.put("url", item.url == null ? "" : item.url);
                v.put("series", episodeTitle(item.name));
                v.put("season", seasonLabel(item.name));
                // Name, group, label type and display group are joined, lowercased and stripped of
                // accents. "Séries" is therefore stored as "series" and matches a query typed
                // either way.
                v.put("search", normalize(item.name + " " + group + " " + type + " " + visual));
                db.insertWithOnConflict("items", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one row per label type with its item count. The four known labels come first in a
     * fixed order, and any other label follows in query order.
     */
    public ArrayList<CountRow> types() {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT label_type, COUNT(*) FROM items GROUP BY label_type", null);
        try {
            while (c.moveToNext()) counts.put(c.getString(0), c.getInt(1));
        } finally {
            c.close();
        }
        ArrayList<CountRow> out = new ArrayList<>();
        for (String name : new String[]{"Canais", "Filmes", "Séries", "Outros"}) {
            // remove takes each known label out of the map, so the final loop lists only labels
            // not already added.
            Integer count = counts.remove(name);
            if (count != null) out.add(new CountRow(name, count));
        }
        for (String name : counts.keySet()) out.add(new CountRow(name, counts.get(name)));
        return out;
    }

    public ArrayList<CountRow> groups(String type) {
        ArrayList<CountRow> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Sorts "Outros" after every other group, then sorts the rest alphabetically ignoring
        // case.
        Cursor c = db.rawQuery("SELECT visual_group, COUNT(*) FROM items WHERE label_type=? GROUP BY visual_group ORDER BY CASE WHEN visual_group='Outros' THEN 1 ELSE 0 END, visual_group COLLATE NOCASE", new String[]{type});
        try {
            while (c.moveToNext()) out.add(new CountRow(c.getString(0), c.getInt(1)));
        } finally {
            c.close();
        }
        return out;
    }

    public ArrayList<IptvItem> groupItems(String type, String group) {
        return queryItems("label_type=? AND visual_group=?", new String[]{type, group}, 0);
    }

    public ArrayList<IptvItem> typeItems(String type) {
        return queryItems("label_type=?", new String[]{type}, 0);
    }

    /**
     * The query is normalized like the stored search column and wrapped in % wildcards, so it
     * matches anywhere in the text. A limit of zero or less returns every match.
     */
    public ArrayList<IptvItem> searchItems(String query, int limit) {
        return queryItems("search LIKE ?", new String[]{"%" + normalize(query) + "%"}, limit);
    }

    public ArrayList<IptvItem> searchTypeItems(String type, String query, int limit) {
        return queryItems("label_type=? AND search LIKE ?", new String[]{type, "%" + normalize(query) + "%"}, limit);
    }

    public ArrayList<IptvItem> searchFlatItems(String query, int limit) {
        // Leaves out the two label types whose items are grouped by series; those are searched
        // through searchSeries.
        return queryItems("label_type NOT IN ('Séries','Outros') AND search LIKE ?", new String[]{"%" + normalize(query) + "%"}, limit);
    }

    /**
     * Collapses matching episodes into one row per label type, display group and series title,
     * with the episode count and the number of distinct season labels. A null or blank type
     * searches both series-grouping types. MAX(logo) picks one logo per series, and an empty logo
     * only wins when every episode's logo is empty.
     */
    public ArrayList<SeriesRow> searchSeries(String type, String query, int limit) {
        ArrayList<SeriesRow> out = new ArrayList<>();
        String pattern = "%" + normalize(query) + "%";
        ArrayList<String> args = new ArrayList<>();
        // The pattern is tested both on the normalized search text and on the stored series title.
        String sql = "SELECT label_type, visual_group, series, MAX(logo), COUNT(*), COUNT(DISTINCT season) FROM items WHERE label_type IN ('Séries','Outros') AND (search LIKE ? OR series LIKE ?)";
        args.add(pattern);
        args.add(pattern);
        if (type != null && !type.trim().isEmpty()) {
            sql += " AND label_type=?";
            args.add(type);
        }
        sql += " GROUP BY label_type, visual_group, series ORDER BY series COLLATE NOCASE";
        // Zero or less leaves the result unbounded.
        if (limit > 0) sql += " LIMIT " + limit;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        try {
            while (c.moveToNext()) out.add(new SeriesRow(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5)));
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Returns the first item, in name order, whose url matches exactly, or null when none does.
     */
    public IptvItem findByUrl(String url) {
        ArrayList<IptvItem> items = queryItems("url=?", new String[]{url}, 1);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Shared reader for the item queries: where is a SQL fragment with ? placeholders filled from
     * args, rows come back sorted by name ignoring case, and a limit of zero or less adds no LIMIT
     * clause. Only the stored source columns are read back, so derived columns never reach the
     * returned items. type holds the stored type, which is the original type, or its label when
     * the original was blank.
     */
    private ArrayList<IptvItem> queryItems(String where, String[] args, int limit) {
        ArrayList<IptvItem> out = new ArrayList<>();
        String sql = "SELECT id,name,type,grp,logo,kind,content_type,url FROM items";
        if (where != null && !where.isEmpty()) sql += " WHERE " + where;
        sql += " ORDER BY name COLLATE NOCASE";
        if (limit > 0) sql += " LIMIT " + limit;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                IptvItem item = new IptvItem();
                item.id = c.getInt(0);
                item.name = c.getString(1);
                item.type = c.getString(2);
                item.group = c.getString(3);
                item.logo = c.getString(4);
                item.kind = c.getString(5);
                item.contentType = c.getString(6);
                item.url = c.getString(7);
                out.add(item);
            }
        } finally {
            c.close();
        }
        return out;
    }

    // Groups whose items all share one series title are shown under "Outros".
    private HashMap<String, String> visualGroups(ArrayList<IptvItem> items) {
        LinkedHashMap<String, ArrayList<IptvItem>> groups = new LinkedHashMap<>();
        for (IptvItem item : items) {
            String type = labelType(item.type);
            if (!supportsSeriesGrouping(type)) continue;
            String key = type + "\n" + emptyAs(item.group, "Sem grupo");
            if (!groups.containsKey(key)) groups.put(key, new ArrayList<IptvItem>());
            groups.get(key).add(item);
        }
        HashMap<String, String> out = new HashMap<>();
        for (String key : groups.keySet()) {
            ArrayList<IptvItem> group = groups.get(key);
            LinkedHashSet<String> titles = new LinkedHashSet<>();
            // Titles come from episodeTitle, so "Show S01E01" and "Show S01E02" both count as
            // "Show"; a group holding only that show has one title and collapses.
            for (IptvItem item : group) titles.add(episodeTitle(item.name));
            // The original group name is recovered from the key after the newline.
            String originalGroup = key.substring(key.indexOf('\n') + 1);
            out.put(key, titles.size() <= 1 ? "Outros" : originalGroup);
        }
        return out;
    }

    /**
     * After normalization, both the "Séries" and "Outros" labels are accepted, as well as raw
     * "series" or "outros" in any case or with accents.
     */
    public static boolean supportsSeriesGrouping(String type) {
        return "series".equals(normalize(type)) || "outros".equals(normalize(type));
    }

    public static String episodeTitle(String value) {
        return episodeInfo(value).title;
    }

    public static String seasonLabel(String value) {
        return episodeInfo(value).seasonLabel;
    }

    /**
     * Tries the S01E02 form first, then the 1x02 form. The lazy title group stops at the first
     * match, so anything after the episode number is dropped: "Dark.S02E05.720p" gives the title
     * "Dark" and the season label "Dark S02". A name in neither form keeps the whole trimmed name
     * as its title with "Sem temporada", and a null or blank name becomes "Sem nome".
     */
    private static Episode episodeInfo(String value) {
        String raw = value == null ? "" : value.trim();
        Pattern[] patterns = new Pattern[]{
                Pattern.compile("^(.*?)[\\s._-]*S(\\d{1,2})[\\s._-]*E(\\d{1,3})(?:\\D|$)", Pattern.CASE_INSENSITIVE),
                Pattern.compile("^(.*?)[\\s._-]+(\\d{1,2})x(\\d{1,3})(?:\\D|$)", Pattern.CASE_INSENSITIVE)
        };
        for (Pattern pattern : patterns) {
            Matcher m = pattern.matcher(raw);
            if (m.find()) {
                String title = m.group(1).replaceAll("[\\s._-]+$", "").trim();
                // When nothing precedes the episode marker, the whole name serves as the title, so
                // "S01E03" is titled "S01E03".
                if (title.isEmpty()) title = raw;
                int season = parseInt(m.group(2));
                // Single-digit seasons are zero-padded, so season 3 gives "S03", while a two-digit
                // season keeps its digits.
                return new Episode(title, title + " S" + (season < 10 ? "0" + season : String.valueOf(season)));
            }
        }
        return new Episode(raw.isEmpty() ? "Sem nome" : raw, "Sem temporada");
    }

    /**
     * Maps a free-form type to one of four labels by normalized substring checks, tested in this
     * order: "canal", then "filme" or "movie", then "serie", falling back to "Outros". For
     * example, "Séries HD" becomes "series hd", contains "serie" and maps to "Séries"; null
     * normalizes to "" and maps to "Outros".
     */
    public static String labelType(String type) {
        String n = normalize(type);
        if ("canais".equals(n) || n.contains("canal")) return "Canais";
        if ("filmes".equals(n) || n.contains("filme") || n.contains("movie")) return "Filmes";
        if ("series".equals(n) || n.contains("serie")) return "Séries";
        return "Outros";
    }

    /**
     * Lowercases with a fixed locale, splits each accented letter into a base letter plus a
     * combining mark, and strips the marks. Null yields an empty string.
     */
    public static String normalize(String text) {
        String v = (text == null ? "" : text.toLowerCase(Locale.US));
        return Normalizer.normalize(v, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * Trims the value, and substitutes fallback when it is null or only whitespace.
     */
    private static String emptyAs(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Returns 0 when parsing fails; here the regex already limits the input to one or two digits.
     */
    private static int parseInt(String value) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; }
    }

    public static class CountRow {
        public final String name;
        public final int count;
        CountRow(String name, int count) { this.name = name; this.count = count; }
    }

    public static class SeriesRow {
        public final String type;
        public final String group;
        public final String name;
        public final String logo;
        public final int count;
        public final int seasons;
        SeriesRow(String type, String group, String name, String logo, int count, int seasons) {
            this.type = type; this.group = group; this.name = name; this.logo = logo; this.count = count; this.seasons = seasons;
        }
    }

    private static class Episode {
        final String title;
        final String seasonLabel;
        Episode(String title, String seasonLabel) { this.title = title; this.seasonLabel = seasonLabel; }
    }
}
