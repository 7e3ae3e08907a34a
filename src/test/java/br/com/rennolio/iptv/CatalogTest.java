/*
 * Drives the catalog through the MainActivity bridge methods, signed in as a plain user against
 * the test server. The first test walks from types through groups, series and seasons to a page of
 * items. The second covers the search calls, including a file registered with OfflineStore. The
 * third checks that refresh writes the fetched playlist into CatalogDatabase.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CatalogTest extends TestSupport {
    @Test
    public void browsesFromTypesThroughSeriesToAPageOfItems() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        JSONArray types = array(bridge(activity, "getTypes"));
        // Offline is listed after the catalog types.
        assertEquals("[Canais, Filmes, Séries, Outros, Offline]", names(types));
        // Index 2 is Séries, which the server catalog fills with 8 items.
        assertEquals(8, types.getJSONObject(2).getInt("count"));
        assertEquals("[Drama, Outros]", names(array(bridge(activity, "getGroups", "Séries"))));
        JSONArray series = array(bridge(activity, "getSeries", "Séries", "Drama"));
        assertEquals("[Casa Azul, Vale Sombrio]", names(series));
        assertEquals(2, series.getJSONObject(1).getInt("seasons"));
        assertEquals("[Vale Sombrio S01, Vale Sombrio S02]", names(array(bridge(activity, "getSeasons", "Séries", "Drama", "Vale Sombrio"))));
        JSONObject page = new JSONObject((String) bridge(activity, "getItems", "Séries", "Drama", "Vale Sombrio", "Vale Sombrio S01", "", 0));
        assertEquals("[Vale Sombrio S01E01, Vale Sombrio S01E02]", names(page.getJSONArray("items")));
        // hasMore is false because both episodes of the season fit in the first page.
        assertFalse(page.getBoolean("hasMore"));
        // API responses are cached in catalog_api_cache_v1 under keys prefixed with the signed-in
        // user name and a bar.
        assertTrue(activity.getSharedPreferences("catalog_api_cache_v1", 0).getAll().keySet().iterator().next().startsWith("usuario|"));
    }

    @Test
    public void searchesTheCatalogAndOfflineCopies() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        JSONArray all = array(bridge(activity, "searchAll", "vale"));
        // Matches inside a series are expected first as a series row, not as separate episodes.
        assertEquals("series", all.getJSONObject(0).getString("kind"));
        assertEquals("Vale Sombrio", all.getJSONObject(0).getString("series"));
        JSONObject film = array(bridge(activity, "searchAll", "CORRIDA")).getJSONObject(0);
        assertEquals("Corrida Final", film.getString("name"));
        // detail joins type and group with " / ".
        assertEquals("Filmes / Acao", film.getString("detail"));
        assertEquals("[Riso Solto]", names(array(bridge(activity, "searchTypeItems", "Filmes", "riso"))));
        assertEquals("[Casa Azul]", names(array(bridge(activity, "searchSeries", "Séries", "casa"))));
        // An empty query returns an empty array instead of the whole catalog.
        assertEquals("[]", bridge(activity, "searchAll", ""));
        File copy = new File(OfflineStore.downloadsDir(activity), "Oceano.mp4");
        // The copy is created as an empty file in the downloads folder before the item is
        // registered with that path.
        assertTrue(copy.createNewFile());
        OfflineStore.save(activity, IptvItem.fromJson(new JSONObject().put("name", "Oceano Profundo").put("type", "Outros").put("url", "http://h/o.mp4").put("localPath", copy.getPath())));
        JSONArray offline = array(bridge(activity, "searchTypeItems", "Offline", "oceano"));
        assertEquals("[Oceano Profundo]", names(offline));
        // Results from the Offline type carry an offline flag.
        assertTrue(offline.getJSONObject(0).getBoolean("offline"));
    }

    @Test
    public void refreshStoresThePlaylistInTheLocalCatalog() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        bridge(activity, "refresh");
        // refresh runs in the background and reports through a toast, so the test waits for the
        // toast before reading the database.
        waitForToast("Lista atualizada.");
        CatalogDatabase db = new CatalogDatabase(activity);
        assertEquals(4, db.types().size());
        assertEquals("Canais", db.types().get(0).name);
        // Playlist urls are stored whole, so a lookup by the full server url finds the episode.
        assertEquals("Vale Sombrio S02E01", db.findByUrl(server() + "/media/vale-sombrio-s02e01.mp4").name);
    }
}
