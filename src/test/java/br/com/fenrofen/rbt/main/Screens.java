package br.com.fenrofen.rbt.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.util.ReflectionHelpers;

import br.com.fenrofen.rbt.AppHost;
import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.home.HomeFragment;
import br.com.fenrofen.rbt.main.home.HomeTabFragment;
import rbtserver.RbtServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the main screens share: finding what the user sees and doing what the user does. */
final class Screens {

    private static NetworkInfo network;
    private static Bitmap screen;

    private Screens() {
    }

    /**
     * Starts the app as the launcher does, in a process of its own: the receivers earlier tests'
     * activities left in the static LocalBroadcastManager are dropped first, as a new process has none.
     */
    static AppHost launch() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        return AppHost.launch();
    }

    /**
     * The display's part: draws a frame of the activity's window at the current time, which runs the
     * animations drawing drives (drawers sliding, the refresh spinner).
     */
    static void frame(Activity activity) {
        View decor = activity == null ? null : activity.getWindow().getDecorView();
        if (decor == null || decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        if (screen == null || screen.getWidth() != decor.getWidth() || screen.getHeight() != decor.getHeight()) {
            screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        decor.draw(new Canvas(screen));
    }

    /** Runs the app, drawing its frames, until the condition holds. */
    static void waitFor(AppHost host, String what, Callable<Boolean> condition) {
        host.waitFor(what, 30000, () -> {
            frame(host.top());
            return condition.call();
        });
    }

    /** Runs the app until MainActivity shows the Home with its tabs, and returns the activity. */
    static MainActivity home(AppHost host) {
        waitFor(host, "the Home tabs", () -> host.top(MainActivity.class) != null
                && "HomeFragment".equals(AppHost.currentFragment(host.top()))
                && tabs(host.top(MainActivity.class)).size() > 0 && tab(host.top(MainActivity.class)) != null
                && rows(list(tab(host.top(MainActivity.class)))).size() > 0);
        return host.top(MainActivity.class);
    }

    /** The titles of the Home's tabs. */
    static List<String> tabs(MainActivity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.rbt_homeFragment_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; tabLayout != null && tabLayout.isShown() && i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The selected tab's title. */
    static String selectedTab(MainActivity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.rbt_homeFragment_tabs);
        return String.valueOf(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText());
    }

    /** The tab page the user sees (a Home that comes back also keeps its former pages, with no room). */
    static HomeTabFragment tab(MainActivity activity) {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.rbt_mainActivity_contentFrag);
        if (!(home instanceof HomeFragment) || home.getView() == null) {
            return null;
        }
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof HomeTabFragment && f.getUserVisibleHint() && f.getView() != null && f.getView().getWidth() > 0) {
                return (HomeTabFragment) f;
            }
        }
        return null;
    }

    /** The list of a list screen (Home tab, catalog). */
    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.genericStatusListView_recyclerView);
    }

    /** The texts of each row the list shows, top to bottom. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The texts the view shows, as AppHost.describe lists them. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        AppHost.collectTexts(view, out);
        return out.toString();
    }

    /** The shown view with exactly this text under the root, or null. */
    static TextView withText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with this text, failing when there is none. */
    static void tap(View root, String text) {
        TextView view = withText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(root));
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" is not clickable");
    }

    /** Scrolls the list to its last row, as the user's fling would. */
    static void scrollToEnd(AppHost host, RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        run(host, 300);
    }

    /** Runs the app, drawing its frames, for the time given. */
    static void run(AppHost host, long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(host, "time", () -> System.currentTimeMillis() >= end);
    }

    /** The toolbar's navigation button: the drawer toggle, or up. */
    static void tapNavigation(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.rbt_mainActivity_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Pulls the list down from its top and lets go, as the user asks for a refresh. */
    static void pullToRefresh(AppHost host, RecyclerView list) {
        View swipe = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, 810, 0));
        run(host, 1000);
    }

    /** Takes the device off the network, or puts it back. */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /** A POST of another client of the user (another phone of the same account), with its token. */
    static int post(String token, String path, String json) throws IOException {
        AppHost.server();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + RbtServer.DEFAULT_PORT + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("UserToken", token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }
}
