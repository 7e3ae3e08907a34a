package br.com.rennolio.iptv;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command, not a test (surefire runs it only when named with -Dtest=AppLauncher): the
 * catalog API stand-in and MainActivity under Robolectric, signed in through the login dialog with
 * -Diptv.user and -Diptv.password, printing what the home screen is given.
 */
public class AppLauncher extends TestSupport {
    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        fill(dialog(), System.getProperty("iptv.user", "admin"), System.getProperty("iptv.password", "admin123"));
        waitFor("sign-in", () -> !dialog().isShowing() || ShadowToast.getTextOfLatestToast() != null);
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()), dialog().isShowing());
        System.out.println("API: " + CloudSession.apiUrl() + " - usuario " + CloudSession.username(activity));
        System.out.println("getTypes: " + bridge(activity, "getTypes"));
        System.out.println("getRecent: " + bridge(activity, "getRecent"));
    }
}
