package br.com.fenrofen.rbt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.help.TutorialActivity;
import br.com.fenrofen.rbt.register.views.RegisterActivity;
import br.com.fenrofen.rbt.tone.ToneListItem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests look at on screen and do there as the user, and the device's network. */
public final class Ui {

    private static final long WAIT = 30000;

    private Ui() {
    }

    /** A returning user's app started and showing Home with its tone rows. */
    public static AppHost home(String msisdn, boolean freemium) {
        AppHost.returningUser(msisdn, freemium);
        AppHost host = AppHost.launch();
        home(host);
        return host;
    }

    /** Runs the app until MainActivity shows the Home with its tone rows; returns the activity. */
    public static MainActivity home(AppHost host) {
        host.waitFor("the Home rows", WAIT, () -> host.top(MainActivity.class) != null
                && "HomeFragment".equals(AppHost.currentFragment(host.top()))
                && !views(host.top().findViewById(R.id.rbt_mainActivity_contentFrag), ToneListItem.class).isEmpty());
        return host.top(MainActivity.class);
    }

    /** A visitor's app (the tutorial seen before) started, the sign-up screen skipped, on Home. */
    public static AppHost visitor() {
        RbtPreferences.savePreference(AppHost.app(), "KEY_SEEN_TUTORIAL", true);
        AppHost host = AppHost.launch();
        on(host, "RegisterWifiFragment");
        tap(host, R.id.rbt_registerFragmentWifi_lkSkip);
        home(host);
        return host;
    }

    /** The user closes the tutorial a first start shows with its skip button. */
    public static void skipTutorial(AppHost host) {
        host.waitFor("the tutorial", WAIT, () -> host.top(TutorialActivity.class) != null);
        tap(host, R.id.rbt_tutorialActivity_btSkip);
        host.waitFor("the tutorial closed", WAIT, () -> host.find(TutorialActivity.class) == null);
    }

    /** A new user's first start: the user closes the tutorial, then the sign-up screen; Home shows. */
    public static void closeTutorialAndSignUp(AppHost host) {
        skipTutorial(host);
        host.waitFor("the sign-up", WAIT, () -> host.top(RegisterActivity.class) != null);
        host.top().onBackPressed();
        home(host);
    }

    /** The shown views of that class under the view (itself included), in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view == null || !view.isShown()) {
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

    /** The first shown view of that class under the view, or null. */
    public static <T extends View> T child(View root, Class<T> type) {
        List<T> found = views(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first shown text view with exactly this text under the view, or null. */
    public static TextView withText(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** The texts the view shows, as AppHost.describe lists them. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        AppHost.collectTexts(view, out);
        return out.toString();
    }

    public static String texts(DialogFragment dialog) {
        return texts(dialog.getDialog().getWindow().getDecorView());
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String string(int id) {
        return AppHost.app().getString(id);
    }

    public static View root(AppHost host) {
        return host.top().getWindow().getDecorView();
    }

    /** The view of the screen's top fragment (the one the user sees over those below), or the window's. */
    public static View topView(AppHost host) {
        View top = root(host);
        if (host.top() instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible() && f.getView() != null && !(f instanceof DialogFragment)) {
                    top = f.getView();
                }
            }
        }
        return top;
    }

    /** The view of the top activity, or of a dialog shown on it. */
    public static View view(AppHost host, int id) {
        View view = host.top().findViewById(id);
        for (Fragment f : fragments(host)) {
            if (view == null && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                view = ((DialogFragment) f).getDialog().findViewById(id);
            }
        }
        return view;
    }

    public static boolean shown(AppHost host, int id) {
        View view = host.top() == null ? null : view(host, id);
        return view != null && view.isShown();
    }

    public static String text(AppHost host, int id) {
        return text(view(host, id));
    }

    /** Waits for a shown text view with exactly this text in the top activity. */
    public static TextView waitText(AppHost host, String text) {
        AtomicReference<TextView> found = new AtomicReference<>();
        host.waitFor("\"" + text + "\"", WAIT, () -> {
            found.set(host.top() == null ? null : withText(root(host), text));
            return found.get() != null;
        });
        return found.get();
    }

    /** The fragments of the top activity, each followed by those inside it. */
    private static List<Fragment> fragments(AppHost host) {
        List<Fragment> out = new ArrayList<>();
        if (host.top() instanceof FragmentActivity) {
            addFragments(((FragmentActivity) host.top()).getSupportFragmentManager().getFragments(), out);
        }
        return out;
    }

    private static void addFragments(List<Fragment> fragments, List<Fragment> out) {
        for (Fragment f : fragments) {
            if (f != null) {
                out.add(f);
                if (f.isAdded()) {
                    addFragments(f.getChildFragmentManager().getFragments(), out);
                }
            }
        }
    }

    /** The fragment of that class with a view in the top activity (or inside one of its fragments), or null. */
    public static <T extends Fragment> T fragment(AppHost host, Class<T> type) {
        for (Fragment f : fragments(host)) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Waits for the fragment to be the one on screen in the top activity. */
    public static void on(AppHost host, String fragment) {
        host.waitFor(fragment, WAIT, () -> host.top() != null && fragment.equals(AppHost.currentFragment(host.top())));
    }

    /** The dialog of that class showing over the top activity (shown by it or one of its fragments), or null. */
    public static <T extends DialogFragment> T showing(AppHost host, Class<T> type) {
        for (Fragment f : fragments(host)) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Waits for the dialog of that class to show over the top activity. */
    public static <T extends DialogFragment> T dialog(AppHost host, Class<T> type) {
        AtomicReference<T> found = new AtomicReference<>();
        host.waitFor(type.getSimpleName(), WAIT, () -> {
            found.set(showing(host, type));
            return found.get() != null;
        });
        return found.get();
    }

    /** The shown tone row (not a banner) with that title on the screen's top fragment, or null. */
    public static ToneListItem findRow(AppHost host, String title) {
        for (ToneListItem item : views(topView(host), ToneListItem.class)) {
            if (title.equals(text(item.findViewById(R.id.rbt_toneListItem_title)))) {
                return item;
            }
        }
        return null;
    }

    /** Waits for the shown tone row with that title. */
    public static ToneListItem row(AppHost host, String title) {
        AtomicReference<ToneListItem> found = new AtomicReference<>();
        host.waitFor("the row " + title, WAIT, () -> {
            found.set(host.top() == null ? null : findRow(host, title));
            return found.get() != null;
        });
        return found.get();
    }

    /** Taps activate on the tone's row and waits for the tone's edit screen. */
    public static void openEdit(AppHost host, String tone) {
        row(host, tone).findViewById(R.id.rbt_toneListItem_btActivate).performClick();
        host.waitFor("the edit screen of " + tone, WAIT, () -> shown(host, R.id.rbt_toneEditFragment_tvTone)
                && tone.equals(text(host, R.id.rbt_toneEditFragment_tvTone)));
    }

    /** A user's tap on the view, or on the nearest ancestor that takes taps, shown and enabled; then a turn of the host. */
    public static void tap(AppHost host, View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        assertTrue("shown and enabled: " + target, target.isShown() && target.isEnabled());
        target.performClick();
        host.step();
    }

    /** Taps the view of the top activity (or its dialog) once it shows. */
    public static void tap(AppHost host, int id) {
        host.waitFor("view " + AppHost.app().getResources().getResourceEntryName(id), WAIT, () -> shown(host, id));
        tap(host, view(host, id));
    }

    /** Taps the text once it shows in the top activity. */
    public static void tap(AppHost host, String text) {
        tap(host, waitText(host, text));
    }

    public static void waitToast(AppHost host, String text) {
        host.waitFor("the toast " + text, WAIT, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The toolbar's navigation button: the start drawer's toggle, or up. */
    public static void tapNavigation(AppHost host) {
        for (ImageButton button : views(host.top().<Toolbar>findViewById(R.id.rbt_mainActivity_toolbar), ImageButton.class)) {
            tap(host, button);
            return;
        }
        throw new AssertionError("no navigation button");
    }

    public static DrawerLayout drawers(AppHost host) {
        return host.top().findViewById(R.id.rbt_mainActivity_drawerLayout);
    }

    /** Opens a side drawer with its toolbar button (the start drawer's toggle, or Catálogos) and waits for it to slide in. */
    public static void openDrawer(AppHost host, int gravity) {
        if (gravity == GravityCompat.START) {
            tapNavigation(host);
        } else {
            tap(host, R.id.rbt_mainActivity_catalog);
        }
        host.waitFor("the drawer open", WAIT, () -> drawers(host).isDrawerOpen(gravity));
    }

    /** Opens the start drawer and taps its row; the drawer slides away. */
    public static void menu(AppHost host, int row) {
        openDrawer(host, GravityCompat.START);
        tap(host, row);
        host.waitFor("the drawer closed", WAIT, () -> !drawers(host).isDrawerOpen(GravityCompat.START));
    }

    /** Pulls the list down from its top and lets go, as the user asks for a refresh. */
    public static void pullToRefresh(AppHost host, View list) {
        View swipe = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, 810, 0));
        host.step();
    }

    /** The device loses its network, or has it back (the mobile data Robolectric's device starts with). */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 2, true, true) : null);
    }
}
