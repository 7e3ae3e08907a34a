package br.com.rennolio.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import catalogapi.CatalogApiServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import org.json.JSONArray;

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
    static CatalogApiServer api;
    private static int users;

    @BeforeClass
    public static synchronized void startApi() throws Exception {
        if (api != null) return;
        api = CatalogApiServer.start();
        System.setProperty("iptv.api.url", api.apiUrl());
    }

    /** The stand-in's own address, where its playlist and media are. */
    static String server() { return api.apiUrl().replace("/api.php", ""); }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** MainActivity with a stored session, as after an earlier sign-in. */
    static MainActivity startSignedIn(String user, String password) throws Exception {
        CloudSession.login(context(), user, password);
        return start();
    }

    /** MainActivity signed in as a user that the admin has just created, with no favorites or history. */
    static MainActivity startAsNewUser() throws Exception {
        CloudSession.login(context(), "admin", "admin123");
        String name = "teste" + (++users);
        CloudSession.createUser(context(), name, "senha", "user");
        return startSignedIn(name, "senha");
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

    static JSONArray array(Object json) throws Exception { return new JSONArray((String) json); }

    static String names(JSONArray rows) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(rows.optJSONObject(i).optString("name"));
        return out.toString();
    }

    /** Serves each path's text on 127.0.0.1; a path's function gets how many times it was asked before. */
    static String serve(Map<String, IntFunction<String>> pages) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            IntFunction<String> page = pages.get(path);
            byte[] data = page == null ? new byte[0] : page.apply(hits.computeIfAbsent(path, k -> new AtomicInteger()).getAndIncrement()).getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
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

    interface Steps { void run() throws Exception; }

    /** Runs the steps with network use on the main thread refused, as Android refuses it on a device; the JVM alone allows it. */
    static void onDevice(Steps steps) throws Exception {
        final ProxySelector jvm = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (Looper.myLooper() == Looper.getMainLooper()) throw new NetworkOnMainThreadException();
                return jvm.select(uri);
            }
            public void connectFailed(URI uri, SocketAddress address, IOException error) { jvm.connectFailed(uri, address, error); }
        });
        try { steps.run(); } finally { ProxySelector.setDefault(jvm); }
    }

    /** Waits until the activity starts another, as the player after a tap, and returns its intent. */
    static Intent nextStarted(Activity activity) throws Exception {
        waitFor("an activity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void waitForToast(String text) throws Exception {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String title(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getTitle()); }

    /** Types into the dialog's text fields in order, then presses its positive button. */
    static void fill(AlertDialog dialog, String... values) {
        ViewGroup box = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) ((EditText) box.getChildAt(i)).setText(values[i]);
        press(dialog);
    }

    static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
