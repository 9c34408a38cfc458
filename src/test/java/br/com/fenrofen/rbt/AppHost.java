package br.com.fenrofen.rbt;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.SplashActivity;
import rbtserver.RbtServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would do it for the app under Robolectric: starts the launcher activity,
 * answers the permission prompt, runs the main looper while the app's background work goes on, starts
 * each activity the app starts (delivering results back) and destroys those it finishes.
 */
public class AppHost {

    /** How the user answers the permission prompt. */
    public enum Answer { ALLOW, DENY, DENY_DONT_ASK_AGAIN }

    private static RbtServer server;

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Activity> callers = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    public Answer answer = Answer.ALLOW;
    /** When set, each screen reached is printed and saved as a PNG in this folder. */
    public File screens;
    private String lastScreen;
    private Object stableTop;
    private long stableSince;

    /** The backend stand-in, started once for the whole run. */
    public static synchronized RbtServer server() {
        if (server == null) {
            try {
                server = RbtServer.start(RbtServer.DEFAULT_PORT);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * A user who signed up earlier and whose token the app kept, as a returning user's phone has it:
     * the number gets the SMS code from the server, subscribes with it (freemium when asked), and the
     * app's preferences hold the number and token (and the tutorial seen). Returns the token.
     */
    public static String returningUser(String msisdn, boolean freemium) {
        post("/api/user/validate", "{\"msisdn\":\"" + msisdn + "\"}");
        String code = smsCode(msisdn);
        String reply = post("/api/user/subscribe", "{\"msisdn\":\"" + msisdn + "\",\"validateCode\":\"" + code + "\""
                + (freemium ? ",\"plan\":{\"brand\":30}" : "") + "}");
        String token = new com.google.gson.JsonParser().parse(reply).getAsJsonObject().get("userToken").getAsString();
        RbtPreferences.savePreference(app(), "KEY_USER_MSISDN", msisdn);
        RbtPreferences.savePreference(app(), "KEY_USER_TOKEN", token);
        RbtPreferences.savePreference(app(), "KEY_IS_FREEMIUM_SUBSCRIPTION", freemium);
        RbtPreferences.savePreference(app(), "KEY_SEEN_TUTORIAL", true);
        UserController.load(app());
        return token;
    }

    /** The code of the last SMS the server sent to the number, as the user reads it. */
    public static String smsCode(String msisdn) {
        String sms = server().lastSms(msisdn);
        return sms.substring(sms.indexOf(':') + 1).trim();
    }

    /** A plain JSON POST to the server, as another client of it would make. */
    public static String post(String path, String json) {
        server();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + RbtServer.DEFAULT_PORT + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent: MAIN/LAUNCHER on the activity the manifest names. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app(), SplashActivity.class));
    }

    /** Starts the app as the launcher does, the user allowing the permissions it asks for. */
    public static AppHost launch() {
        return launch(launcherIntent(), Answer.ALLOW);
    }

    public static AppHost launch(Intent intent, Answer answer) {
        AppHost host = new AppHost();
        host.answer = answer;
        host.open(intent);
        return host;
    }

    /** Starts the activity of the intent, as Android does for another app or the launcher. */
    public void open(Intent intent) {
        start(intent, null, -1);
    }

    /** The activity on top, or null once the app has finished them all. */
    public Activity top() {
        return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        return type.isInstance(top) ? (T) top : null;
    }

    /** The activity of that class the host runs, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (ActivityController<? extends Activity> c : controllers) {
            if (type.isInstance(c.get())) {
                return (T) c.get();
            }
        }
        return null;
    }

    /** Runs the app until the condition holds, or fails after the time given. */
    public void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + "; on screen: " + describe());
                }
                step();
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app for the time given. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the app until nothing has changed on screen for quietMillis, at most maxMillis. */
    public void settle(long quietMillis, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        String last = null;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            step();
            String now = describe();
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since >= quietMillis) {
                return;
            }
        }
    }

    /** One turn of the host: runs due work on the main looper, then starts and ends activities. */
    public void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            startFromApp(next);
        }
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                end(i);
            }
        }
        reportScreen(false);
    }

    private void startFromApp(Intent intent) {
        Activity caller = null;
        int requestCode = -1;
        for (ActivityController<? extends Activity> c : controllers) {
            ShadowActivity.IntentForResult forResult = shadowOf(c.get()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(c.get()).getNextStartedActivityForResult();
                caller = c.get();
                requestCode = forResult.requestCode;
            }
        }
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            return; // another app's screen (store, settings, share, player): not hosted here
        }
        Activity top = top();
        if (top != null && top.getClass().getName().equals(component.getClassName())
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            controllers.get(controllers.size() - 1).newIntent(intent);
            return;
        }
        start(intent, caller, requestCode);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!controllers.isEmpty()) {
            ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1);
            if (!below.get().isFinishing()) {
                reportScreen(true);
                below.pause();
            }
        }
        if (screens != null) {
            System.out.println("START " + intent);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        callers.add(caller);
        requestCodes.add(requestCode);
        controller.setup();
        answerPermissions(controller.get());
    }

    /** Answers the permission prompt the activity raised, as the user would. */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (answer == Answer.ALLOW) {
                shadowOf(app()).grantPermissions(permissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i],
                        answer == Answer.DENY);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    private void end(int index) {
        ActivityController<? extends Activity> controller = controllers.remove(index);
        Activity caller = callers.remove(index);
        int requestCode = requestCodes.remove(index);
        Activity activity = controller.get();
        boolean wasTop = index == controllers.size();
        if (screens != null) {
            System.out.println("FINISH " + activity.getClass().getSimpleName());
        }
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (caller != null && !caller.isDestroyed()) {
            shadowOf(caller).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        }
        if (wasTop && !controllers.isEmpty() && !top().isFinishing()) {
            controllers.get(controllers.size() - 1).resume();
        }
    }

    /** The top activity, its current fragment and its visible texts. */
    public String describe() {
        Activity top = top();
        if (top == null) {
            return "(no activity)";
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(top.getWindow().getDecorView(), texts);
        return top.getClass().getSimpleName() + " / " + currentFragment(top) + " / " + texts;
    }

    /** The visible fragment added last to the top activity, or "-". */
    public static String currentFragment(Activity activity) {
        String name = "-";
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) {
                    name = f.getClass().getSimpleName();
                }
            }
        }
        return name;
    }

    /** The texts of the view's shown TextViews, in layout order. */
    public static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Prints and saves each screen once it has been on top, unchanged, for a second, or now when
     * another activity is about to cover it.
     */
    private void reportScreen(boolean now) {
        if (screens == null) {
            return;
        }
        Activity top = top();
        Object key = top == null ? null : top.getClass().getName() + "/" + currentFragment(top);
        if (key == null || key.equals(lastScreen)) {
            return;
        }
        if (!now && !key.equals(stableTop)) {
            stableTop = key;
            stableSince = System.currentTimeMillis();
            return;
        }
        if (!now && System.currentTimeMillis() - stableSince < 1000) {
            return;
        }
        lastScreen = (String) key;
        String name = top.getClass().getSimpleName() + "-" + currentFragment(top);
        System.out.println("SCREEN " + describe());
        screenshot(top, new File(screens, name + ".png"));
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("  saved " + file);
    }
}
