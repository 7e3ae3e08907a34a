package br.com.rennolio.iptv;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends TestSupport {
    @Test
    public void signsInThroughTheLoginDialog() throws Exception {
        MainActivity activity = start();
        assertEquals("IPTV", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        assertEquals("Entrar", title(dialog()));
        fill(dialog(), "admin", "");
        assertEquals("Informe usuario e senha.", ShadowToast.getTextOfLatestToast());
        fill(dialog(), "admin", "errada");
        waitFor("login error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login falhou: "));
        assertEquals("Login falhou: Usuario ou senha invalidos.", ShadowToast.getTextOfLatestToast());
        fill(dialog(), "admin", "admin123");
        waitFor("dialog closed", () -> !dialog().isShowing());
        assertTrue(CloudSession.hasLogin(activity));
        assertTrue((Boolean) bridge(activity, "isAdmin"));
        assertEquals("admin", bridge(activity, "currentUser"));
    }
}
