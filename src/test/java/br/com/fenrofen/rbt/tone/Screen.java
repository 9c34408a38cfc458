package br.com.fenrofen.rbt.tone;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.caller.ToneController;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.player.RbtMediaPlayer;
import br.com.fenrofen.rbt.register.models.UserDataResponse;

/** What the tone tests look at and do on screen, and what they ask the server. */
final class Screen {

    private Screen() {
    }

    /** The app starts in a new process: no shared player is left over from an earlier run. */
    static void newProcess() {
        try {
            Field player = RbtMediaPlayer.class.getDeclaredField("rbtMediaPlayer");
            player.setAccessible(true);
            player.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app for a signed-up user and waits for the home rows. */
    static AppHost home(String msisdn, boolean freemium) {
        AppHost.returningUser(msisdn, freemium);
        AppHost host = AppHost.launch();
        waitHome(host);
        return host;
    }

    static void waitHome(AppHost host) {
        host.waitFor("home rows", 30000, () -> host.top(MainActivity.class) != null
                && "HomeFragment".equals(AppHost.currentFragment(host.top())) && !views(host.top(), ToneListItem.class).isEmpty());
    }

    /** The device can play this preview: it lasts the given time. */
    static String playable(String toneId, int millis) {
        String url = "http://localhost:8089/media/preview/" + toneId + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(millis, 100));
        return url;
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    /** The titles of the shown tone rows under the view, in order. */
    static List<String> titles(View root) {
        List<String> out = new ArrayList<>();
        for (ToneListItem item : views(root, ToneListItem.class)) {
            out.add(label(item.findViewById(R.id.rbt_toneListItem_title)));
        }
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The shown tone row (not a banner) with that title, waiting for it. */
    static ToneListItem row(AppHost host, String title) {
        AtomicReference<ToneListItem> found = new AtomicReference<>();
        host.waitFor("row " + title, 20000, () -> {
            for (ToneListItem item : views(host.top(), ToneListItem.class)) {
                if (title.equals(((TextView) item.findViewById(R.id.rbt_toneListItem_title)).getText().toString())) {
                    found.set(item);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** The shown text view with exactly that text in the top activity, waiting for it. */
    static View text(AppHost host, String text) {
        AtomicReference<View> found = new AtomicReference<>();
        host.waitFor("text " + text, 20000, () -> {
            for (TextView view : views(host.top(), TextView.class)) {
                if (text.equals(view.getText().toString())) {
                    found.set(view);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** A tap as the user makes it, on the view or the nearest ancestor that takes taps. */
    static void tap(AppHost host, View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        host.step();
    }

    static String label(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The dialog of that type showing over the top activity, waiting for it. */
    static <T extends DialogFragment> T dialog(AppHost host, Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        host.waitFor(type.getSimpleName(), 20000, () -> {
            found.set(showing(host, type));
            return found.get() != null;
        });
        return found.get();
    }

    static <T extends DialogFragment> T showing(AppHost host, Class<T> type) {
        if (!(host.top() instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    static String texts(DialogFragment dialog) {
        StringBuilder out = new StringBuilder();
        AppHost.collectTexts(dialog.getDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** A call to the server as another client of it, with the user's token. */
    static JsonObject call(String method, String path, String token, String json) {
        AppHost.server();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("UserToken", token);
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            String reply = new String(IOUtils.toByteArray(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8);
            return JsonParser.parseString(reply).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids of the tones the server holds in the user's box for everyone. */
    static List<String> activeForEveryone(String token) {
        List<String> ids = new ArrayList<>();
        for (JsonElement box : call("GET", "/api/user/info", token, null).getAsJsonArray("toneBoxes")) {
            if ("DEFAULT".equals(box.getAsJsonObject().get("toneBoxType").getAsString())) {
                for (JsonElement tone : box.getAsJsonObject().getAsJsonArray("tones")) {
                    ids.add(tone.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        return ids;
    }

    /** The phone kept the user's tone boxes as the server had them when it last synced. */
    static void phoneKept(String token) {
        String info = call("GET", "/api/user/info", token, null).toString();
        ToneController.setToneBoxes(AppHost.app(), new Gson().fromJson(info, UserDataResponse.class).getToneBoxes());
    }

    /** Opens a side drawer as the user's swipe leaves it (the host draws no animation frames). */
    static void openDrawer(AppHost host, int gravity) {
        ((DrawerLayout) host.top().findViewById(R.id.rbt_mainActivity_drawerLayout)).openDrawer(gravity, false);
        host.step();
    }

    /** Sets tones for everyone, as the user did earlier from another phone. */
    static void activate(String token, String... ids) {
        JsonArray tones = new JsonArray();
        for (String id : ids) {
            JsonObject tone = new JsonObject();
            tone.addProperty("id", id);
            tones.add(tone);
        }
        JsonObject box = new JsonObject();
        box.addProperty("toneBoxType", "DEFAULT");
        box.add("tones", tones);
        call("POST", "/api/tone/add", token, box.toString());
    }
}
