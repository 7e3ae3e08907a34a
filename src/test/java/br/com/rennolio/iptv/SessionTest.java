/*
 * Covers sign-in and the session screens of MainActivity: the login dialog and its errors, reuse
 * of a stored token, a rejected token, sign-out, the back key, the source button and the
 * admin-only user management dialogs. Each test starts its own activity and reads dialogs and
 * toasts through Robolectric shadows. Server answers arrive asynchronously, so those checks poll
 * with waitFor.
 */
package br.com.rennolio.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends TestSupport {
    @Test
    public void signsInThroughTheLoginDialog() throws Exception {
        MainActivity activity = start();
        assertEquals("IPTV", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        assertEquals("Entrar", title(dialog()));
        // An empty password is rejected with a toast that is already there when fill returns.
        fill(dialog(), "admin", "");
        assertEquals("Informe usuario e senha.", ShadowToast.getTextOfLatestToast());
        fill(dialog(), "admin", "errada");
        // A wrong password is rejected by the server, so the error toast arrives later.
        waitFor("login error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login falhou: "));
        assertEquals("Login falhou: Usuario ou senha invalidos.", ShadowToast.getTextOfLatestToast());
        fill(dialog(), "admin", "admin123");
        waitFor("dialog closed", () -> !dialog().isShowing());
        assertTrue(CloudSession.hasLogin(activity));
        // currentUser returns the name used to sign in.
        assertEquals("admin", bridge(activity, "currentUser"));
    }

    @Test
    public void storedSessionSkipsTheDialog() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        // With a stored session there is no dialog; once the session check finishes, the page is
        // told through catalogReady or refreshRecent.
        waitFor("session checked", () -> String.valueOf(shadowOf(webView(activity)).getLastEvaluatedJavascript()).matches("window\\.(catalogReady|refreshRecent).*"));
        assertNull(dialog());
    }

    @Test
    public void rejectedTokenBringsTheLoginDialogBack() throws Exception {
        // A token the server rejects is expected to be dropped and the login dialog shown again.
        context().getSharedPreferences("cloud_session", 0).edit().putString("token", "expirado").commit();
        start();
        waitFor("login dialog", () -> dialog() != null);
        assertEquals("Entrar", title(dialog()));
        assertFalse(CloudSession.hasLogin(context()));
    }

    @Test
    public void signOutClearsSessionAndHistory() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        bridge(activity, "logout");
        assertEquals("Sair", title(dialog()));
        // A history entry written while the Sair dialog is open must also be gone once sign-out is
        // confirmed.
        PlaybackHistoryStore.upsert(activity, IptvItem.fromJson(new JSONObject("{\"name\":\"Filme\",\"url\":\"http://h/f.mp4\"}")), 10, 100);
        press(dialog());
        assertFalse(CloudSession.hasLogin(activity));
        assertEquals("[]", bridge(activity, "getRecent"));
        // After sign-out the login dialog opens again.
        assertEquals("Entrar", title(dialog()));
    }

    @Test
    public void backGoesToThePageAndFinishesAtItsRoot() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is first handed to the page's androidBack, and its reply decides what the activity
        // does.
        assertEquals("window.androidBack&&androidBack();", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        // The reply "ok" means the page went back itself, so the activity stays.
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertFalse(activity.isFinishing());
        // The reply "exit" means the page is at its root, so the activity finishes.
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sourceButtonSaysTheServerManagesIt() throws Exception {
        bridge(startSignedIn("usuario", "usuario123"), "configure");
        // A plain user's source button only shows a toast saying the source is managed on the
        // server.
        assertEquals("A fonte da lista e gerenciada no servidor pelo admin.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminCreatesEditsAndDeletesUsers() throws Exception {
        MainActivity activity = startSignedIn("admin", "admin123");
        bridge(activity, "manageUsers");
        AlertDialog users = dialog();
        assertEquals("Usuarios", title(users));
        ViewGroup box = (ViewGroup) shadowOf(users).getView();
        // Each user row shows "name - role" in its first TextView.
        waitFor("user list", () -> rows(box).contains("usuario - user"));
        // The users dialog's button opens the create form.
        press(users);
        assertEquals("Criar usuario", title(dialog()));
        // The third field of the form is the role.
        fill(dialog(), "maria", "senha1", "user");
        waitFor("created", () -> rows(box).contains("maria - user"));
        // Child 1 of a row is its edit button and child 2 its delete button.
        row(box, "maria - user").getChildAt(1).performClick();
        assertEquals("Editar usuario", title(dialog()));
        // Editing changes the role of maria to admin.
        fill(dialog(), "maria", "", "admin");
        waitFor("edited", () -> rows(box).contains("maria - admin"));
        row(box, "maria - admin").getChildAt(2).performClick();
        press(dialog());
        // The list reloads after the confirmed delete and still holds the admin account.
        waitFor("deleted", () -> rows(box).contains("admin - admin") && !rows(box).toString().contains("maria"));
    }

    @Test
    public void plainUserGetsNoUserAdmin() throws Exception {
        MainActivity activity = startSignedIn("usuario", "usuario123");
        // isAdmin is false for a plain user, and manageUsers then opens no dialog.
        assertFalse((Boolean) bridge(activity, "isAdmin"));
        bridge(activity, "manageUsers");
        assertNull(dialog());
    }

    private static ArrayList<String> rows(ViewGroup box) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            // Only ViewGroup children count as user rows; other children are skipped.
            if (box.getChildAt(i) instanceof ViewGroup) out.add(((TextView) ((ViewGroup) box.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return out;
    }

    private static ViewGroup row(ViewGroup box, String text) {
        // The index comes from the filtered list but is applied to all children, so no non-row
        // child may come before the matching row.
        return (ViewGroup) box.getChildAt(rows(box).indexOf(text));
    }
}
