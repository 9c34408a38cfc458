/*
 * Stand-in for the app's backend server, which can't be had. A small working replacement that
 * serves the calls the app makes (every URL is R.string.rbt_config_host_url, http://localhost:8089,
 * plus a path), in the shapes the app's models read, from the data file /server/rbt-data.json and
 * an in-memory store of users. It also stands for the SMS gateway (the text is printed on stdout)
 * and for the carrier network that tells whose line a request comes from (GET /api/user/msisdn):
 * by default it sees no line, as on Wi-Fi; the system property rbt.server.line, the first main
 * argument or setLine names the line it sees, as on the carrier's network (3G); an empty name is a
 * network that answers without naming the line.
 */
package rbtserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RbtServer {
    public static final int DEFAULT_PORT = 8089;

    private static final Pattern CATALOG = Pattern.compile("/api/tone/catalog/id/([^/]+)/start/(-?\\d+)/end/(-?\\d+)");
    private static final Pattern TAB = Pattern.compile("/api/tone/catalog/editorial/([^/]+)/start/(-?\\d+)/end/(-?\\d+)");
    private static final Pattern PAGE = Pattern.compile("/api/user/(terms|terms_freemium|privacy)");
    private static final Pattern PRICE = Pattern.compile("/api/tone/detail/([^/]+)/ct/([^/]+)");
    private static final Pattern AUDIO = Pattern.compile("/media/(preview|full)/([^/]+)\\.mp3");
    private static final Pattern IMAGE = Pattern.compile("/img/(album|box|banner)/([\\w-]+)\\.png");

    /** A call that failed in a way the app handles: the status and the BaseResponse error. */
    static class Failure extends RuntimeException {
        final int status;
        final String error;

        Failure(int status, String error) {
            super(error);
            this.status = status;
            this.error = error;
        }
    }

    /** One request: the exchange, its body and, once known, the user of its UserToken. */
    static class Call {
        RecordedRequest request;
        MockResponse response = new MockResponse();
        String body;
        Users.User user;
    }

    /** The request bodies of the searches and of subscribe/login. */
    static class Request {
        String msisdn;
        String validateCode;
        Data.Plan plan;
        String term;
        Data.Tone tone;
        Data.Singer singer;
        Integer startRecordNum;
        Integer endRecordNum;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final Users users = new Users();
    private final Map<String, List<JsonObject>> stored = new HashMap<>();
    private final MockWebServer server = new MockWebServer();
    private volatile String line = System.getProperty("rbt.server.line");
    private volatile int minAppVersion;
    private final Map<String, Integer> requests = new HashMap<>();
    private final Set<String> held = new HashSet<>();

    private RbtServer() throws IOException {
        data = new Data("/server/rbt-data.json");
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    public static RbtServer start(int port) throws IOException {
        RbtServer rbtServer = new RbtServer();
        rbtServer.server.start(InetAddress.getByName("localhost"), port);
        return rbtServer;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The last SMS text "sent" to the number, with its code, or null. */
    public String lastSms(String msisdn) {
        return users.lastSms(msisdn);
    }

    /** The line the carrier network sees (3G), null for none (Wi-Fi), or "" for an unnamed one. */
    public void setLine(String msisdn) {
        line = msisdn;
    }

    /**
     * The lowest appVersion (the app's versionCode header) the API serves; older apps get
     * APP_UPGRADE_REQUIRED on every call. 0, the default, serves all.
     */
    public void setMinAppVersion(int versionCode) {
        minAppVersion = versionCode;
    }

    /** How many requests the server has had for the path. */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /**
     * Holds the replies to calls on the path until release(), as a slow network would (the other
     * calls go on).
     */
    public synchronized void hold(String path) {
        held.add(path);
    }

    public synchronized void release() {
        held.clear();
        notifyAll();
    }

    private synchronized void waitIfHeld(String path) throws InterruptedException {
        while (held.contains(path)) {
            wait();
        }
    }

    /**
     * The bodies received on /api/user/report, /api/tone/suggestion, /api/device/register and the
     * searches (/api/tone/search...).
     */
    public synchronized List<JsonObject> stored(String path) {
        return new ArrayList<>(stored.getOrDefault(path, new ArrayList<JsonObject>()));
    }

    public static void main(String[] args) throws IOException {
        RbtServer rbtServer = start(DEFAULT_PORT);
        if (args.length > 0) {
            rbtServer.setLine(args[0]);
        }
        System.out.println("RBT server on http://localhost:" + DEFAULT_PORT + ", "
                + (rbtServer.line == null ? "no line seen (Wi-Fi)" : "network line " + rbtServer.line + " (3G)"));
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private MockResponse handle(RecordedRequest request) {
        Call call = new Call();
        call.request = request;
        try {
            call.body = request.getBody().readUtf8();
            String path = request.getRequestUrl().encodedPath();
            waitIfHeld(path);
            if (request.getMethod().equals("GET") && (path.startsWith("/media/") || path.startsWith("/img/"))) {
                media(call, path);
            } else {
                synchronized (this) {
                    requests.merge(path, 1, Integer::sum);
                    String appVersion = request.getHeader("appVersion");
                    if (minAppVersion > 0 && (appVersion == null || !appVersion.matches("\\d+") || Integer.parseInt(appVersion) < minAppVersion)) {
                        throw new Failure(426, "APP_UPGRADE_REQUIRED");
                    }
                    if (path.startsWith("/api/tone/search")) {
                        stored.computeIfAbsent(path, k -> new ArrayList<JsonObject>()).add(JsonParser.parseString(call.body).getAsJsonObject());
                    }
                    route(call, request.getMethod(), path);
                }
            }
        } catch (Failure failure) {
            json(call, failure.status, obj("error", failure.error));
        } catch (JsonParseException | IllegalStateException e) {
            json(call, 400, obj("error", "INVALID_DATA"));
        } catch (Exception e) {
            e.printStackTrace();
            json(call, 500, obj("error", "DATA_PROVIDER_ERROR"));
        }
        return call.response;
    }

    private void route(Call c, String method, String path) throws IOException {
        Matcher m;
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (get && path.equals("/api/user/info")) {
            json(c, 200, user(c));
        } else if (post && path.equals("/api/tone/search/singer")) {
            Request r = body(c, Request.class);
            json(c, 200, obj("singers", Data.page(data.searchSingers(r.singer == null ? null : r.singer.name), r.startRecordNum, r.endRecordNum)));
        } else if (post && path.equals("/api/tone/search/single")) {
            Request r = body(c, Request.class);
            json(c, 200, obj("tones", Data.page(data.searchTones(r.term), r.startRecordNum, r.endRecordNum),
                    "singers", Data.page(data.searchSingers(r.term), r.startRecordNum, r.endRecordNum)));
        } else if (post && path.equals("/api/tone/search")) {
            searchTones(c, body(c, Request.class));
        } else if (get && path.equals("/api/tone/catalog/list")) {
            json(c, 200, obj("catalogs", data.catalogs()));
        } else if (get && path.equals("/api/user/faq")) {
            json(c, 200, obj("questions", data.content.faq));
        } else if (get && (m = CATALOG.matcher(path)).matches()) {
            Data.ToneList catalog = data.catalog(m.group(1));
            if (catalog == null) {
                throw new Failure(404, "INVALID_CATALOG");
            }
            json(c, 200, obj("tones", Data.page(data.tones(catalog.tones), Integer.valueOf(m.group(2)), Integer.valueOf(m.group(3)))));
        } else if (get && path.equals("/api/user/plan/list")) {
            json(c, 200, obj("plans", data.content.plans));
        } else if (post && path.equals("/api/user/validate")) {
            users.sendSms(msisdn(body(c, Request.class).msisdn));
            json(c, 200, obj());
        } else if (get && path.equals("/api/user/msisdn")) {
            tryNetwork(c);
        } else if (post && path.equals("/api/user/unsubscribe")) {
            Users.User user = activeUser(c);
            user.subscription.status = "DELETED";
            user.subscription.dateEnd = Users.today();
            user.version++;
            json(c, 200, obj());
        } else if (post && path.equals("/api/user/login")) {
            Request r = checkCode(c);
            Users.User user = users.user(r.msisdn);
            if (user == null || !Users.isActive(user)) {
                throw new Failure(412, "INVALID");
            }
            json(c, 200, obj("userToken", users.newToken(user), "user", user));
        } else if (post && path.equals("/api/user/loginWithoutSubscription")) {
            Request r = checkCode(c);
            Users.User user = users.userOrNew(r.msisdn);
            json(c, 200, obj("userToken", users.newToken(user), "user", user));
        } else if (post && path.equals("/api/user/subscribe")) {
            subscribe(c);
        } else if (post && path.equals("/api/user/subscription/info")) {
            Users.User user = users.user(body(c, Request.class).msisdn);
            if (user == null) {
                throw new Failure(404, "USER_NOT_FOUND");
            }
            json(c, 200, user.subscription);
        } else if (post && path.equals("/api/user/upgrade")) {
            Users.User user = activeUser(c);
            if (!"plan_freemium".equals(user.subscription.plan.name)) {
                throw new Failure(412, "INVALID_PLAN_TYPE");
            }
            user.subscription.plan = data.plan("plan_default");
            user.version++;
            json(c, 200, obj());
        } else if (get && path.equals("/api/user/about")) {
            json(c, 200, data.content.about);
        } else if (get && (m = PAGE.matcher(path)).matches()) {
            send(c, 200, "text/html; charset=utf-8", data.content.pages.get(m.group(1)).getBytes(StandardCharsets.UTF_8));
        } else if (post && path.equals("/api/tone/add")) {
            addTones(c);
        } else if (post && path.equals("/api/tone/del")) {
            deleteTones(c);
        } else if (post && (path.equals("/api/tone/suggestion") || path.equals("/api/device/register") || path.equals("/api/user/report"))) {
            store(c, path);
        } else if (get && path.equals("/api/tone/catalog/editorial")) {
            List<Map<String, Object>> tabs = new ArrayList<>();
            for (Data.ToneList tab : data.content.tabs) {
                tabs.add(data.tabReply(tab, 1, null));
            }
            json(c, 200, obj("catalogs", tabs));
        } else if (get && (m = TAB.matcher(path)).matches()) {
            Data.ToneList tab = data.tab(m.group(1));
            if (tab == null) {
                throw new Failure(404, "LIST_TYPE_NOT_FOUND");
            }
            json(c, 200, data.tabReply(tab, Integer.valueOf(m.group(2)), Integer.valueOf(m.group(3))));
        } else if (get && (m = PRICE.matcher(path)).matches()) {
            String price = data.content.downloadPrices.get(m.group(2));
            if (data.tone(m.group(1)) == null) {
                throw new Failure(404, "TONE_NOT_FOUND");
            }
            if (price == null) {
                throw new Failure(404, "INVALID_COUNTRY_CODE");
            }
            json(c, 200, obj("details", obj("price", price)));
        } else {
            throw new Failure(404, "NOT_FOUND");
        }
    }

    /** By tone id, by singer (the singer detail screen) or by a term in tone and singer names. */
    private void searchTones(Call c, Request r) throws IOException {
        List<Data.Tone> tones = new ArrayList<>();
        if (r.tone != null && r.tone.id != null) {
            Data.Tone tone = data.tone(r.tone.id);
            if (tone != null) {
                tones.add(tone);
            }
        } else if (r.tone != null && r.tone.singer != null) {
            tones = data.tonesOfSinger(r.tone.singer.name);
        } else if (r.tone != null) {
            tones = data.searchTones(r.tone.name);
        }
        json(c, 200, obj("tones", Data.page(tones, r.startRecordNum, r.endRecordNum)));
    }

    /**
     * What the carrier network tells about the line: none (Wi-Fi), no number (an unnamed line), or
     * its number with a fresh code.
     */
    private void tryNetwork(Call c) throws IOException {
        String msisdn = line;
        if (msisdn == null) {
            throw new Failure(412, "INVALID_MSISDN");
        }
        if (msisdn.isEmpty()) {
            json(c, 200, obj());
            return;
        }
        json(c, 200, obj("msisdn", msisdn, "validateCode", users.newCode(msisdn), "countryCode", data.content.countryCode));
    }

    /** A new subscription, on the plan of the brand sent (freemium) or the default plan. */
    private void subscribe(Call c) throws IOException {
        Request r = checkCode(c);
        Data.Plan plan = data.planByBrand(r.plan == null ? 0 : r.plan.brand);
        if (plan == null) {
            throw new Failure(412, "INVALID_PLAN_TYPE");
        }
        Users.User user = users.userOrNew(r.msisdn);
        if (Users.isActive(user)) {
            throw new Failure(412, "SUBSCRIPTION_ALREADY_ACTIVE");
        }
        user.subscription = new Users.Subscription();
        user.subscription.plan = plan;
        user.subscription.status = "CREATED";
        user.subscription.dateBegin = Users.today();
        user.version++;
        System.out.println("Subscribed " + user.msisdn + " to " + plan.name);
        json(c, 200, obj("userToken", users.newToken(user), "user", user));
    }

    /**
     * Adds the tones to the user's DEFAULT box, or to the PERSONAL box of the caller, made when
     * missing. The reply is the whole box with the tones sent first.
     */
    private void addTones(Call c) throws IOException {
        Users.User user = activeUser(c);
        Users.ToneBox request = body(c, Users.ToneBox.class);
        List<Data.Tone> tones = catalogTones(request);
        Users.ToneBox box = findBox(user, request);
        if (box == null) {
            box = new Users.ToneBox();
            box.id = users.newBoxId();
            box.msisdn = user.msisdn;
            box.toneBoxType = request.toneBoxType;
            box.caller = request.caller;
            box.callerGroup = request.callerGroup;
            box.tones = new ArrayList<>();
            user.toneBoxes.add(box);
        }
        List<Data.Tone> replyTones = new ArrayList<>(tones);
        for (Data.Tone tone : tones) {
            if (!box.tones.contains(tone)) {
                box.tones.add(tone);
            }
        }
        for (Data.Tone tone : box.tones) {
            if (!tones.contains(tone)) {
                replyTones.add(tone);
            }
        }
        user.version++;
        json(c, 200, copy(box, replyTones));
    }

    /**
     * Removes the tones from the box they were sent with; an emptied PERSONAL box goes. The reply
     * is the box with the tones removed.
     */
    private void deleteTones(Call c) throws IOException {
        Users.User user = activeUser(c);
        Users.ToneBox request = body(c, Users.ToneBox.class);
        List<Data.Tone> tones = catalogTones(request);
        Users.ToneBox box = findBox(user, request);
        if (box == null || !box.tones.containsAll(tones)) {
            throw new Failure(404, "TONE_NOT_FOUND");
        }
        box.tones.removeAll(tones);
        if ("PERSONAL".equals(box.toneBoxType) && box.tones.isEmpty()) {
            user.toneBoxes.remove(box);
        }
        user.version++;
        json(c, 200, copy(box, tones));
    }

    /** The catalog's tones for the tone ids of a box sent by the app. */
    private List<Data.Tone> catalogTones(Users.ToneBox request) {
        if (request.tones == null || request.tones.isEmpty()) {
            throw new Failure(400, "INVALID_DATA");
        }
        List<Data.Tone> tones = new ArrayList<>();
        for (Data.Tone sent : request.tones) {
            Data.Tone tone = data.tone(sent.id);
            if (tone == null) {
                throw new Failure(404, "TONE_NOT_FOUND");
            }
            tones.add(tone);
        }
        return tones;
    }

    /** The user's DEFAULT box, or the PERSONAL box of the caller sent; null when there is none. */
    private Users.ToneBox findBox(Users.User user, Users.ToneBox request) {
        String caller = null;
        if ("PERSONAL".equals(request.toneBoxType)) {
            JsonElement msisdn = request.caller == null ? null : request.caller.getAsJsonObject().get("msisdn");
            if (msisdn == null || msisdn.getAsString().isEmpty()) {
                throw new Failure(412, "INVALID_MSISDN");
            }
            caller = msisdn.getAsString();
        } else if (!"DEFAULT".equals(request.toneBoxType)) {
            throw new Failure(400, "INVALID_DATA");
        }
        for (Users.ToneBox box : user.toneBoxes) {
            if (caller == null ? "DEFAULT".equals(box.toneBoxType)
                    : "PERSONAL".equals(box.toneBoxType) && caller.equals(box.caller.getAsJsonObject().get("msisdn").getAsString())) {
                return box;
            }
        }
        return null;
    }

    private static Users.ToneBox copy(Users.ToneBox box, List<Data.Tone> tones) {
        Users.ToneBox copy = new Users.ToneBox();
        copy.id = box.id;
        copy.msisdn = box.msisdn;
        copy.name = box.name;
        copy.caller = box.caller;
        copy.callerGroup = box.callerGroup;
        copy.toneBoxType = box.toneBoxType;
        copy.description = box.description;
        copy.albumImageUrl = box.albumImageUrl;
        copy.tones = tones;
        return copy;
    }

    /** Reports, tone suggestions and push registrations: kept, and logged in one line. */
    private void store(Call c, String path) throws IOException {
        JsonObject body = JsonParser.parseString(c.body).getAsJsonObject();
        stored.computeIfAbsent(path, k -> new ArrayList<JsonObject>()).add(body);
        if (path.equals("/api/user/report")) {
            System.out.println("Report " + text(body, "commentType") + " from " + text(body, "userEmail") + ": " + text(body, "message"));
        } else if (path.equals("/api/tone/suggestion")) {
            System.out.println("Tone suggestion " + text(body, "type") + ": " + text(body, "term"));
        } else {
            System.out.println("Device " + text(body, "deviceId") + " registered: " + body.get("deviceInfo"));
        }
        json(c, 200, obj());
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private void media(Call c, String path) throws IOException {
        Matcher m;
        if ((m = AUDIO.matcher(path)).matches()) {
            if (data.tone(m.group(2)) == null) {
                throw new Failure(404, "TONE_NOT_FOUND");
            }
            send(c, 200, "audio/mpeg", Media.mp3(m.group(1).equals("preview") ? 40 : 120));
        } else if (path.equals("/media/tutorial.mp3")) {
            send(c, 200, "audio/mpeg", Media.mp3(120));
        } else if ((m = IMAGE.matcher(path)).matches()) {
            boolean banner = m.group(1).equals("banner");
            // The images headers show (music boxes, highlighted tones) in their opened ratio.
            boolean header = m.group(1).equals("box") || data.highlighted(m.group(2));
            send(c, 200, "image/png", Media.png(banner || header ? 720 : 300, banner ? 240 : header ? 278 : 300, path));
        } else {
            throw new Failure(404, "NOT_FOUND");
        }
    }

    /** The user of the UserToken header; an unknown token is the app's INVALID_TOKEN. */
    private Users.User user(Call c) {
        c.user = users.byToken(c.request.getHeader("UserToken"));
        if (c.user == null) {
            throw new Failure(401, "INVALID_TOKEN");
        }
        return c.user;
    }

    private Users.User activeUser(Call c) {
        Users.User user = user(c);
        if (!Users.isActive(user)) {
            throw new Failure(412, "SUBSCRIPTION_NOT_ACTIVE");
        }
        return user;
    }

    private Request checkCode(Call c) {
        Request r = body(c, Request.class);
        if (!users.checkCode(msisdn(r.msisdn), r.validateCode)) {
            throw new Failure(401, "INVALID_AUTHORIZATION_CODE");
        }
        return r;
    }

    private static String msisdn(String msisdn) {
        if (msisdn == null || !msisdn.matches("\\d{6,15}")) {
            throw new Failure(400, "INVALID_MSISDN");
        }
        return msisdn;
    }

    private <T> T body(Call c, Class<T> type) {
        T body = gson.fromJson(c.body, type);
        if (body == null) {
            throw new Failure(400, "INVALID_DATA");
        }
        return body;
    }

    /**
     * A JSON reply. A call made by a user also carries the LastVersion header with the user's
     * version.
     */
    private void json(Call c, int status, Object body) {
        if (c.user != null) {
            c.response.setHeader("LastVersion", String.valueOf(c.user.version));
        }
        send(c, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Call c, int status, String contentType, byte[] body) {
        c.response.setResponseCode(status).setHeader("Content-Type", contentType).setBody(new Buffer().write(body));
    }
}
