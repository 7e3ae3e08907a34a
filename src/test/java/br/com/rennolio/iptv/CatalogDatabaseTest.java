/*
 * Checks CatalogDatabase against a small catalog built in memory. One test covers how replaceAll
 * loads it and what the type, group, series and search queries return. It also checks that a
 * failed replaceAll leaves the previous catalog in place. The other test covers the static helpers
 * that derive episode titles, season labels and type names from free text.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CatalogDatabaseTest extends TestSupport {
    private static IptvItem item(String name, String type, String group, String url) {
        IptvItem item = new IptvItem();
        // The id comes from the url hash, so the same url always gets the same id.
        item.id = url.hashCode();
        item.name = name;
        item.type = type;
        item.group = group;
        item.url = url;
        return item;
    }

    @Test
    public void storesAndListsTheCatalog() throws Exception {
        CatalogDatabase db = new CatalogDatabase(context());
        db.replaceAll(new ArrayList<>(Arrays.asList(
                item("Serie X S01E02", "Séries", "Drama", "u1"), item("Serie X S01E01", "Séries", "Drama", "u2"),
                item("Serie Y S02E01", "Séries", "Drama", "u3"), item("Solo 1x01", "Séries", "Unico", "u4"),
                item("Ação Total", "Filmes", "Acao", "u5"), item("Jornal", "Canais", "Noticias", "u6"))));
        // Types come back sorted by name, not in insertion order.
        assertEquals("[Canais, Filmes, Séries]", rowNames(db.types()));
        // The single item of group Unico is listed under Outros, while Drama keeps its own row
        // with its three items.
        assertEquals("[Drama, Outros]", rowNames(db.groups("Séries")));
        assertEquals(3, db.groups("Séries").get(0).count);
        ArrayList<IptvItem> drama = db.groupItems("Séries", "Drama");
        // Episodes are ordered by name, so S01E01 comes before S01E02 even though it was inserted
        // after it.
        assertEquals("Serie X S01E01", drama.get(0).name);
        assertEquals("Unico", db.groupItems("Séries", "Outros").get(0).group);
        // Search ignores case and accents: ACAO matches Ação Total.
        assertEquals("u5", db.searchItems("ACAO", 0).get(0).url);
        assertEquals(1, db.searchTypeItems("Canais", "jornal", 0).size());
        // Only Ação Total and Jornal contain an a once accents are folded.
        assertEquals(2, db.searchFlatItems("a", 0).size());
        // serie x matches the two Serie X episodes, which come back as one row with count 2 and
        // one season.
        ArrayList<CatalogDatabase.SeriesRow> series = db.searchSeries("Séries", "serie x", 0);
        assertEquals(1, series.size());
        assertEquals(2, series.get(0).count);
        assertEquals(1, series.get(0).seasons);
        assertEquals("Serie Y S02E01", db.findByUrl("u3").name);
        assertNull(db.findByUrl("nada"));

        // The null entry makes replaceAll throw partway. The test expects the six earlier items to
        // remain, so the replacement must be all-or-nothing.
        ArrayList<IptvItem> broken = new ArrayList<>(Arrays.asList(item("Novo", "Filmes", "G", "n1"), null));
        try {
            db.replaceAll(broken);
            fail("replaceAll accepted a broken list");
        } catch (NullPointerException expected) {
            assertEquals(6, db.typeItems("Séries").size() + db.typeItems("Filmes").size() + db.typeItems("Canais").size());
        }
    }

    @Test
    public void derivesSeriesSeasonsAndTypeLabels() {
        // Both the S2E05 and the 10x03 forms are recognised. Season numbers are padded to two
        // digits, and the dot before the code is dropped from the title.
        assertEquals("Show.Name", CatalogDatabase.episodeTitle("Show.Name.S2E05"));
        assertEquals("Show.Name S02", CatalogDatabase.seasonLabel("Show.Name.S2E05"));
        assertEquals("Casa S10", CatalogDatabase.seasonLabel("Casa 10x03"));
        // A name that is only an episode code keeps that code as its title instead of becoming
        // empty.
        assertEquals("S01E01", CatalogDatabase.episodeTitle("S01E01"));
        assertEquals("Sem temporada", CatalogDatabase.seasonLabel("Filme"));
        // Canal Filmes is expected to map to Canais, not Filmes; a null type falls back to Outros.
        assertEquals("Canais", CatalogDatabase.labelType("Canal Filmes"));
        assertEquals("Séries", CatalogDatabase.labelType("SERIES"));
        assertEquals("Outros", CatalogDatabase.labelType(null));
        assertTrue(CatalogDatabase.supportsSeriesGrouping("Outros"));
        assertFalse(CatalogDatabase.supportsSeriesGrouping("Filmes"));
    }

    private static String rowNames(ArrayList<CatalogDatabase.CountRow> rows) {
        ArrayList<String> out = new ArrayList<>();
        for (CatalogDatabase.CountRow row : rows) out.add(row.name);
        return out.toString();
    }
}
