/*
 * Checks CloudSession against the test API in two ways. The first is how the playlist URL is built
 * from each shape of source record. The second is how server errors surface and how a rejected
 * token ends the session. The source is swapped on the API and restored in finally, so later tests
 * see the original.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class CloudSessionTest extends TestSupport {
    @Test
    public void buildsThePlaylistUrlFromTheSource() throws Exception {
        CloudSession.login(context(), "usuario", "usuario123");
        JSONObject own = CloudSession.source(context());
        try {
            // A playlist_url is used exactly as given.
            api.setSource(new JSONObject().put("playlist_url", "http://lista/direta.m3u"));
            assertEquals("http://lista/direta.m3u", CloudSession.playlistUrl(context()));
            api.setSource(new JSONObject().put("M3U_URL", "painel:8080//").put("user_m3u", "ana maria").put("pass_m3u", "a&b"));
            assertEquals("http://painel:8080/get.php?username=ana+maria&password=a%26b&type=m3u_plus&output=m3u8", CloudSession.playlistUrl(context()));
            // Without pass_m3u the source is incomplete, and playlistUrl throws with the message
            // checked below.
            api.setSource(new JSONObject().put("m3u_url", "http://painel").put("user_m3u", "ana"));
            try {
                CloudSession.playlistUrl(context());
                fail("an incomplete source gave a playlist");
            } catch (Exception expected) {
                assertEquals("Fonte M3U incompleta.", expected.getMessage());
            }
        } finally {
            api.setSource(own);
        }
    }

    @Test
    public void serverErrorsCarryTheirTextAndA401SignsOut() throws Exception {
        CloudSession.login(context(), "usuario", "usuario123");
        try {
            CloudSession.users(context());
            fail("a plain user listed the users");
        } catch (Exception expected) {
            // The exception message is the server's own error text, and the login survives this
            // error.
            assertEquals("Acesso restrito ao admin.", expected.getMessage());
        }
        assertTrue(CloudSession.hasLogin(context()));
        // A token the server doesn't know makes the next call fail with a 401, which is expected
        // to clear the stored login and user name.
        context().getSharedPreferences("cloud_session", 0).edit().putString("token", "velho").commit();
        try {
            CloudSession.me(context());
            fail("an unknown token was accepted");
        } catch (Exception expected) {
            assertFalse(CloudSession.hasLogin(context()));
            assertEquals("", CloudSession.username(context()));
        }
    }
}
