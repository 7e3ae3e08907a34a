package br.com.rennolio.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import catalogapi.CatalogApiServer;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the catalog API stand-in once, before CloudSession reads iptv.api.url, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    @BeforeClass
    public static synchronized void startApi() throws Exception {
        if (System.getProperty("iptv.api.url") == null) System.setProperty("iptv.api.url", CatalogApiServer.start().apiUrl());
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** MainActivity with a stored session, as after an earlier sign-in. */
    static MainActivity startSignedIn(String user, String password) throws Exception {
        CloudSession.login(context(), user, password);
        return start();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a method of the AndroidCatalog bridge that MainActivity registers, as the page does. */
    static Object bridge(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("AndroidCatalog");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void waitForToast(String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String title(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getTitle()); }

    /** Types into the dialog's text fields in order, then presses its positive button. */
    static void fill(AlertDialog dialog, String... values) {
        ViewGroup box = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) ((EditText) box.getChildAt(i)).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
