/*
 * Serves a six-entry playlist over HTTP and checks how M3uCatalog.load turns each EXTINF entry
 * into an item with name, type, group, logo and kind.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class M3uCatalogTest extends TestSupport {
    @Test
    public void readsAPlaylistOverHttp() throws Exception {
        String playlist = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"Nome TVG\" tvg-logo=\"http://l/x.png\" group-title=\"Filmes: Acao\",Titulo\nhttp://h/filme.mp4\n"
                + "#EXTINF:-1 group-title=\"Noticias\",Canais: Jornal\nhttp://h/live/jornal\n"
                + "#EXTINF:-1 group-title=\"Variedades\",Show S01E02\nhttp://h/show.m3u8\n"
                + "#EXTINF:-1 group-title=\"Show.Antigo.S01E01\",Episodio\nhttp://h/ep.ts\n"
                + "#EXTINF:-1,Sem url\n"
                + "#EXTINF:-1 group-title=\"Outro\",Qualquer\nhttp://h/stream\n";
        ArrayList<IptvItem> items = M3uCatalog.load(serve(Collections.singletonMap("/lista.m3u", hit -> playlist)) + "/lista.m3u");
        assertEquals(5, items.size());
        IptvItem film = items.get(0);
        // tvg-name wins over the display title, and a group-title of the form "Filmes: Acao"
        // splits into type and group. A .mp4 url gives kind file.
        assertEquals("Nome TVG|Filmes|Acao|http://l/x.png|file", film.name + "|" + film.type + "|" + film.group + "|" + film.logo + "|" + film.kind);
        IptvItem channel = items.get(1);
        // With no type in the group-title, the "Canais: Jornal" title is split instead: the type
        // becomes Canais, and both name and group are expected to be Jornal. The /live url is
        // expected as mpegts.
        assertEquals("Jornal|Canais|Jornal|mpegts", channel.name + "|" + channel.type + "|" + channel.group + "|" + channel.kind);
        IptvItem episode = items.get(2);
        // An SxxEyy code in the name marks a series, and a .m3u8 url gives hls.
        assertEquals("Séries|Variedades|hls", episode.type + "|" + episode.group + "|" + episode.kind);
        // An episode code in the group-title also marks a series, with the group cut before the
        // code; a .ts url gives mpegts.
        assertEquals("Séries|Show.Antigo|mpegts", items.get(3).type + "|" + items.get(3).group + "|" + items.get(3).kind);
        IptvItem other = items.get(4);
        // An entry matching no rule falls to type Outros with kind auto.
        assertEquals("Qualquer|Outros|auto|6", other.name + "|" + other.type + "|" + other.kind + "|" + other.id);
    }
}
