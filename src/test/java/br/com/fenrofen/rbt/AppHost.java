package br.com.fenrofen.rbt;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.download.DownloadDbController;
import br.com.fenrofen.rbt.download.RbtDownloadManagerService;
import br.com.fenrofen.rbt.player.RbtMediaPlayer;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.views.SplashActivity;
import br.com.fenrofen.rbt.ui.ImageDownloader;
import rbtserver.RbtServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would do it for the app under Robolectric: starts the launcher activity
 * in a new process, answers the permission prompt, runs the main looper while the app's background
 * work goes on, draws the top window's frames, starts each activity the app starts (delivering results
 * back to the one that asked) and destroys those it finishes, and runs the services the app starts.
 */
public class AppHost {

    /** How the user answers the permission prompt (DENY_FIRST: refuses the first it asks, allows the rest). */
    public enum Answer { ALLOW, DENY, DENY_DONT_ASK_AGAIN, DENY_FIRST }

    private static RbtServer server;
    /** The hosts launched in the current process. */
    private static final List<AppHost> launched = new ArrayList<>();

    private final Application application = app();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<Activity> callers = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Bitmap frame;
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

    /** Subscribes the number (to the free plan if asked), as done earlier on another phone; returns its token. */
    public static String subscriber(String msisdn, boolean freemium) {
        post("/api/user/validate", "{\"msisdn\":\"" + msisdn + "\"}");
        String reply = post("/api/user/subscribe", "{\"msisdn\":\"" + msisdn + "\",\"validateCode\":\"" + smsCode(msisdn) + "\""
                + (freemium ? ",\"plan\":{\"brand\":30}" : "") + "}");
        return JsonParser.parseString(reply).getAsJsonObject().get("userToken").getAsString();
    }

    /**
     * A user who signed up earlier and whose token the app kept, as a returning user's phone has it:
     * the number subscribes (freemium when asked), and the app's preferences hold the number and token
     * (and the tutorial seen). Returns the token.
     */
    public static String returningUser(String msisdn, boolean freemium) {
        String token = subscriber(msisdn, freemium);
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

    /** A plain JSON POST to the server, as another client of it would make; the reply, error or not. */
    public static String post(String path, String json) {
        return request("POST", path, null, json, false);
    }

    /** A call of another client of the user (the web, another phone) with the user's token; fails when refused. */
    public static String call(String method, String path, String token, String json) {
        return request(method, path, token, json, true);
    }

    private static String request(String method, String path, String token, String json, boolean mustSucceed) {
        server();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + RbtServer.DEFAULT_PORT + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("UserToken", token);
            }
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String reply = in == null ? "" : new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
            if (mustSucceed && status >= 400) {
                throw new IllegalStateException(method + " " + path + ": " + status + " " + reply);
            }
            return reply;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids of the tones the server holds in the user's box for everyone. */
    public static List<String> activeTones(String token) {
        List<String> ids = new ArrayList<>();
        for (JsonElement box : JsonParser.parseString(call("GET", "/api/user/info", token, null)).getAsJsonObject()
                .getAsJsonArray("toneBoxes")) {
            if ("DEFAULT".equals(box.getAsJsonObject().get("toneBoxType").getAsString())) {
                for (JsonElement tone : box.getAsJsonObject().getAsJsonArray("tones")) {
                    ids.add(tone.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        return ids;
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

    /** Starts the app in a new process with the intent (the launcher's, a link's, a notification's). */
    public static AppHost launch(Intent intent, Answer answer) {
        server();
        newProcess();
        AppHost host = new AppHost();
        launched.add(host);
        host.answer = answer;
        host.open(intent);
        return host;
    }

    /**
     * The user leaves the app and its process ends, then starts again: RbtApplication.onCreate runs as
     * at a process start (no activity yet).
     */
    public static void restart() {
        newProcess();
        app().onCreate();
    }

    /**
     * The activity as Android makes it again, with its fragments, from the state it saved, when the user
     * comes back to it after its process ended.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rebuilt(T activity) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        return Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).setup(state).get();
    }

    /**
     * The user leaves the app (its screen on top pauses, as when the launcher comes up) and its process
     * ends, as at a test's end: its activities and services get no further calls.
     */
    public static void end() {
        for (AppHost host : launched) {
            Activity top = host.top();
            if (host.application == app() && top != null && !top.isFinishing()) { // an earlier test's went with its environment
                host.controllers.get(host.controllers.size() - 1).pause();
            }
        }
        launched.clear();
    }

    /**
     * Waits (at most 10 s) for the app's AsyncTasks to finish, as at a test's end: their replies then
     * land on this test's main looper, which Robolectric empties, and not on the next test's.
     */
    public static void awaitBackgroundTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                        && ((Collection<?>) ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks")).isEmpty()) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * A new process: the former one ends, and the process-wide state a fresh process would not have is
     * dropped (RbtApplication.onCreate rebuilds the rest).
     */
    private static void newProcess() {
        end();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(RbtMediaPlayer.class, "rbtMediaPlayer", null);
        ReflectionHelpers.setStaticField(DownloadDbController.class, "instance", null);
        ReflectionHelpers.setStaticField(RbtDownloadManagerService.class, "running", false);
        ReflectionHelpers.setStaticField(ImageDownloader.class, "instance", null);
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

    /**
     * One turn of the host: runs due work on the main looper, starts the activities the app started
     * (in the order it started them, so the last one ends on top) and ends those it finished, draws a
     * frame of the top window (which runs the animations drawing drives: drawers sliding, the refresh
     * spinner), and runs the services the app started.
     */
    public void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<Intent> started;
        while (!(started = startedActivities()).isEmpty()) {
            Activity caller = top();
            Map<Intent, Integer> forResult = new IdentityHashMap<>();
            ShadowActivity.IntentForResult request;
            while (caller != null && (request = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                forResult.put(request.intent, request.requestCode);
            }
            for (Intent intent : started) {
                Integer requestCode = forResult.get(intent);
                startFromApp(intent, requestCode == null || requestCode < 0 ? null : caller, requestCode == null ? -1 : requestCode);
            }
        }
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                end(i);
            }
        }
        drawFrames();
        runStartedServices();
        reportScreen(false);
    }

    /** The activities the app started since the last turn, first started first. */
    private static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        return started;
    }

    private void startFromApp(Intent intent, Activity caller, int requestCode) {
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

    /**
     * The display's part: draws a frame of each window shown (activities, dialogs) at the current
     * time. View animations run as they draw, as on a device (not on Robolectric's own timer, which
     * ends them without the view hearing of it).
     */
    private void drawFrames() {
        ShadowView.setUseRealViewAnimations(true);
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View window : new ArrayList<>(windows)) {
            if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0 || window.getHeight() == 0) {
                continue;
            }
            if (frame == null || frame.getWidth() < window.getWidth() || frame.getHeight() < window.getHeight()) {
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
            if (attachInfo != null) {
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
                window.draw(new Canvas(frame));
            }
        }
    }

    /** Starts each service the app started (once per class, as a running service is one) with its intent. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app().getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * The device's JobScheduler runs the job the app scheduled, its constraints being met: the job's
     * service starts it with the work enqueued for it (the services that starts run on the next turns).
     */
    @SuppressWarnings("unchecked")
    public void runJob(int jobId) {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(jobId);
        scheduler.cancel(jobId);
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, DeviceJobs.run(scheduler, jobId)), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        try {
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            Robolectric.buildService(type).create().get().onStartJob(params);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
            boolean allow = answer == Answer.ALLOW || answer == Answer.DENY_FIRST && i > 0;
            // Android gives a reason again only for a permission refused, and not for good.
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i],
                    !allow && answer != Answer.DENY_DONT_ASK_AGAIN);
            if (allow) {
                shadowOf(app()).grantPermissions(permissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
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
        return describe(top());
    }

    /** The activities the host runs, bottom first. */
    public List<Activity> stack() {
        List<Activity> stack = new ArrayList<>();
        for (ActivityController<? extends Activity> c : controllers) {
            stack.add(c.get());
        }
        return stack;
    }

    private static String describe(Activity top) {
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
        save("SCREEN", top);
    }

    /** Prints the activity's screen after the label and saves it in the screens folder. */
    public void save(String label, Activity activity) {
        System.out.println(label + " " + describe(activity));
        screenshot(activity, new File(screens, activity.getClass().getSimpleName() + "-" + currentFragment(activity) + ".png"));
    }

    /** Draws the activity's window into a PNG file. */
    private static void screenshot(Activity activity, File file) {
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
