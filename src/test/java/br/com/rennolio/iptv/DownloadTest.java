/*
 * Exercises downloads through the MainActivity bridge against the test server. It covers resuming
 * a half-finished file, fetching an HLS film, and the card-action dialog that favorites an item or
 * queues a season. While a download runs, its progress sits in DownloadStateStore; the finished
 * copy is registered in OfflineStore. The tests check one store or both.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class DownloadTest extends TestSupport {
    @Test
    public void resumesAnInterruptedDownloadPlaysAndDeletesTheCopy() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        String url = server() + "/media/riso-solto.mp4";
        // A row of 1000 out of 300000 bytes makes the film show as an unfinished download in the
        // Offline listing, with its total.
        DownloadStateStore.upsert(activity, IptvItem.fromJson(new JSONObject().put("name", "Riso Solto").put("type", "Filmes").put("group", "Comedia").put("url", url)), 1000, 300000, false);
        JSONObject row = new JSONObject((String) bridge(activity, "getItems", "Offline", "Comedia", "", "", "", 0)).getJSONArray("items").getJSONObject(0);
        assertTrue(row.getBoolean("downloading"));
        assertEquals(300000, row.getLong("total"));

        // Resuming must end with the full 300000 bytes in the downloads folder and the progress
        // row removed.
        bridge(activity, "resumeDownloadItem", url);
        waitFor("download saved", () -> OfflineStore.byUrl(activity).containsKey(url));
        File copy = new File(OfflineStore.byUrl(activity).get(url).localPath);
        assertEquals(OfflineStore.downloadsDir(activity), copy.getParentFile());
        assertEquals(300000, copy.length());
        assertEquals(0, DownloadStateStore.active(activity).length());

        bridge(activity, "openItem", url);
        // Once a local copy exists, opening the url plays the file, so item_json carries a file:
        // url.
        assertTrue(new JSONObject(nextStarted(activity).getStringExtra("item_json")).getString("url").startsWith("file:"));

        bridge(activity, "deleteOfflineItem", url);
        // Deletion asks for confirmation. After the press the registry entry is gone at once, but
        // the file goes later, hence the wait.
        press(dialog());
        assertTrue(OfflineStore.load(activity).isEmpty());
        waitFor("file deleted", () -> !copy.exists());
    }

    @Test
    public void downloadsAnHlsFilmFromTheCatalog() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        String url = server() + "/media/noite-estrelada/master.m3u8";
        onDevice(() -> { bridge(activity, "downloadItem", url); waitForToast("Download concluido."); });
        // The saved file is expected to be 3 × 50000 = 150000 bytes long.
        assertEquals(3 * 50000, new File(OfflineStore.byUrl(activity).get(url).localPath).length());
        // Index 4 is Offline, which now counts the one saved film.
        assertEquals("1", String.valueOf(array(bridge(activity, "getTypes")).getJSONObject(4).getInt("count")));
    }

    @Test
    public void cardActionFavoritesAndUnfavoritesAnItem() throws Exception {
        MainActivity activity = startAsNewUser();
        // The page is loaded from data with the asset folder as base URL and must define
        // androidLongPress.
        assertEquals("file:///android_asset/", shadowOf(webView(activity)).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data.contains("function androidLongPress()"));
        JSONObject item = new JSONObject().put("kind", "item").put("type", "Filmes").put("group", "Acao").put("name", "Corrida Final")
                .put("url", server() + "/media/corrida-final.mp4").put("downloadable", true);
        onDevice(() -> {
            bridge(activity, "cardAction", item.toString());
            // A downloadable item that isn't a favorite offers Favoritar then Baixar.
            assertEquals("[Favoritar, Baixar]", Arrays.toString(shadowOf(dialog()).getItems()));
            shadowOf(dialog()).clickOnItem(0);
            waitForToast("Adicionado aos favoritos.");
        });
        assertTrue(FavoriteStore.contains(activity, item));
        // getFavoriteCount returns a number, not a JSON string.
        assertEquals(1, bridge(activity, "getFavoriteCount"));
        assertEquals("[Corrida Final]", names(array(bridge(activity, "getFavorites"))));

        bridge(activity, "cardAction", item.toString());
        // For an item that is already a favorite, the first action reads Desfavoritar.
        assertEquals("Desfavoritar", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        waitForToast("Removido dos favoritos.");
        assertFalse(FavoriteStore.contains(activity, item));
        assertEquals("[]", bridge(activity, "getFavorites"));
    }

    @Test
    public void cardActionDownloadsAWholeSeason() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        JSONObject season = new JSONObject().put("kind", "season").put("type", "Séries").put("group", "Drama").put("series", "Casa Azul")
                .put("season", "Casa Azul S02").put("name", "Casa Azul S02").put("downloadable", true);
        bridge(activity, "cardAction", season.toString());
        AlertDialog actions = dialog();
        // Item 1 is the download action; both episodes of Casa Azul S02 are queued and end up
        // saved offline.
        shadowOf(actions).clickOnItem(1);
        waitForToast("2 item(ns) adicionados a fila.");
        waitFor("season downloaded", () -> OfflineStore.load(activity).size() == 2);
        assertEquals("[Casa Azul S02E01, Casa Azul S02E02]", names(array(bridge(activity, "searchTypeItems", "Offline", "casa"))));
    }
}
