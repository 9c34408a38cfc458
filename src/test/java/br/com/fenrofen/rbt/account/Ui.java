package br.com.fenrofen.rbt.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.io.IOUtils;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainActivity;
import rbtserver.RbtServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What these tests do on screen as the user, and the device's and other clients' parts. */
final class Ui {

    private Ui() {
    }

    /** A returning user's app started and showing Home. */
    static AppHost home(String msisdn, boolean freemium) {
        AppHost.returningUser(msisdn, freemium);
        AppHost host = AppHost.launch();
        host.waitFor("home", 30000, () -> host.top(MainActivity.class) != null
                && "HomeFragment".equals(AppHost.currentFragment(host.top())));
        return host;
    }

    /** Subscribes the number (to the free plan if asked), as done earlier on another phone; returns its token. */
    static String subscriber(String msisdn, boolean freemium) {
        AppHost.post("/api/user/validate", "{\"msisdn\":\"" + msisdn + "\"}");
        String reply = AppHost.post("/api/user/subscribe", "{\"msisdn\":\"" + msisdn + "\",\"validateCode\":\""
                + AppHost.smsCode(msisdn) + "\"" + (freemium ? ",\"plan\":{\"brand\":30}" : "") + "}");
        return new com.google.gson.JsonParser().parse(reply).getAsJsonObject().get("userToken").getAsString();
    }

    /** A visitor's app (the tutorial seen before) started, the sign-up screen skipped, on Home. */
    static AppHost visitor() {
        RbtPreferences.savePreference(AppHost.app(), "KEY_SEEN_TUTORIAL", true);
        AppHost host = AppHost.launch();
        on(host, "RegisterWifiFragment");
        tap(host, R.id.rbt_registerFragmentWifi_lkSkip);
        host.waitFor("home", 30000, () -> host.top(MainActivity.class) != null
                && "HomeFragment".equals(AppHost.currentFragment(host.top())));
        return host;
    }

    /** From the sign-up prompt, the user signs in with a number already subscribed. */
    static void signIn(AppHost host, String msisdn) {
        assertEquals(string(R.string.rbt_go_to_register_dialog_msg), text(host, R.id.rbt_defaultDialog_tv));
        tap(host, R.id.rbt_defaultDialog_btOk);
        on(host, "RegisterWifiFragment");
        tap(host, R.id.rbt_registerFragmentWifi_lkLink);
        on(host, "RegisterWifiFragmentOldUser");
        ((EditText) view(host, R.id.rbt_registerFragmentWifiOldUser_etPhoneNumber)).setText(msisdn);
        tap(host, R.id.rbt_registerFragmentWifiOldUser_btNext);
        on(host, "RegisterValidateCodeFragment");
        ((EditText) view(host, R.id.rbt_registerValidateCode_etSMSCode)).setText(AppHost.smsCode(msisdn));
        tap(host, R.id.rbt_registerValidateCode_btNext);
        host.waitFor("the app again", 30000, () -> host.top(MainActivity.class) != null);
    }

    /** The view of the top activity, or of a dialog shown on it. */
    static View view(AppHost host, int id) {
        Activity top = host.top();
        View view = top.findViewById(id);
        if (view == null && top instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) top).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                    view = ((DialogFragment) f).getDialog().findViewById(id);
                    if (view != null) {
                        break;
                    }
                }
            }
        }
        return view;
    }

    static boolean shown(AppHost host, int id) {
        View view = view(host, id);
        return view != null && view.isShown();
    }

    static String text(AppHost host, int id) {
        return ((TextView) view(host, id)).getText().toString();
    }

    /** Taps the view once it is on screen. */
    static void tap(AppHost host, int id) {
        host.waitFor("view " + AppHost.app().getResources().getResourceEntryName(id), 20000, () -> shown(host, id));
        view(host, id).performClick();
        host.step();
    }

    /** Opens the start drawer, as the user swipes it in, and taps its row; the drawer slides away. */
    static void menu(AppHost host, int row) {
        ((DrawerLayout) host.top().findViewById(R.id.rbt_mainActivity_drawerLayout)).openDrawer(Gravity.START, false);
        tap(host, row);
        frames(host, 40);
    }

    /** Runs the app while the screen draws that many frames, as the device does for animations. */
    static void frames(AppHost host, int count) {
        View root = host.top().getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            host.step();
            root.draw(screen);
        }
    }

    /** The first view of that class inside the view, or null. */
    static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = child(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the fragment to be the one on screen in the top activity. */
    static void on(AppHost host, String fragment) {
        host.waitFor(fragment, 30000, () -> fragment.equals(AppHost.currentFragment(host.top())));
    }

    /** The fragment of that class added to the top activity (or inside one of its fragments), or null. */
    static <T extends Fragment> T fragment(AppHost host, Class<T> type) {
        return find(((FragmentActivity) host.top()).getSupportFragmentManager().getFragments(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.getView() != null) {
                return (T) f;
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * The user pulls the list inside the view down to refresh it: the layout shows its spinner and
     * tells its listener, as it does when the spinner's animation ends (nothing runs view
     * animations here, there being no display).
     */
    static void pull(AppHost host, View view) {
        SwipeRefreshLayout layout = child(view, SwipeRefreshLayout.class);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        host.step();
    }

    /** The dialog fragment of that class shown on the top activity, or null. */
    static DialogFragment dialog(AppHost host, Class<?> type) {
        List<Fragment> fragments = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /** The device loses or regains its network. */
    static void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    static String string(int id) {
        return AppHost.app().getString(id);
    }

    /** A JSON POST to the server as another client of the user's (with the user's token). */
    static String post(String token, String path, String json) {
        AppHost.server();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + RbtServer.DEFAULT_PORT + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("UserToken", token);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
