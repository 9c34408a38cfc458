/*
 * Stand-in for the app's backend server, which can't be had: its users. Keeps, in memory, the
 * validation codes it "sends by SMS" (it stands for the SMS gateway too: the text is printed on
 * stdout), the tokens it issues, and each user with its subscription, tone boxes and version.
 */
package rbtserver;

import com.google.gson.JsonElement;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Users {

    /** As the app's Subscription model reads it. */
    static class Subscription {
        Data.Plan plan;
        String status;
        String dateBegin;
        String dateEnd;
    }

    /** As the app's ToneBox model reads and writes it. */
    static class ToneBox {
        String id;
        String msisdn;
        String name;
        JsonElement caller;
        JsonElement callerGroup;
        String toneBoxType;
        String description;
        String albumImageUrl;
        List<Data.Tone> tones;
    }

    /** As the app's UserDataResponse model reads it. */
    static class User {
        String msisdn;
        Subscription subscription;
        List<ToneBox> toneBoxes = new ArrayList<>();
        int version;
    }

    static final String SMS_TEXT = "Tu codigo de validacion RBT: ";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private int lastBoxId = 5000;

    /** A fresh code for the line; it replaces the one before. */
    synchronized String newCode(String msisdn) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(msisdn, code);
        return code;
    }

    synchronized void sendSms(String msisdn) {
        String text = SMS_TEXT + newCode(msisdn);
        outbox.put(msisdn, text);
        System.out.println("SMS to " + msisdn + ": " + text);
    }

    synchronized String lastSms(String msisdn) {
        return outbox.get(msisdn);
    }

    synchronized boolean checkCode(String msisdn, String code) {
        return code != null && code.equals(codes.get(msisdn));
    }

    synchronized User user(String msisdn) {
        return users.get(msisdn);
    }

    synchronized User userOrNew(String msisdn) {
        User user = users.get(msisdn);
        if (user == null) {
            user = new User();
            user.msisdn = msisdn;
            user.subscription = new Subscription();
            user.subscription.status = "NOT_CREATED";
            users.put(msisdn, user);
        }
        return user;
    }

    synchronized String newToken(User user) {
        String token = new java.math.BigInteger(130, random).toString(32);
        tokens.put(token, user);
        return token;
    }

    synchronized User byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    synchronized String newBoxId() {
        return String.valueOf(++lastBoxId);
    }

    static boolean isActive(User user) {
        return "CREATED".equals(user.subscription.status) || "BEING_CREATED".equals(user.subscription.status);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
