/*
 * Wraps one private SharedPreferences file for the app. Each save or remove call opens the file by
 * PREF_NAME, changes one key and commits, and each getter reads one key with a fixed fallback.
 * Keys are the string constants below; ConfigController in this document reads, writes and removes
 * KEY_COUNTRY_CODE through these methods. No state is kept between calls, so they can run in any
 * order, and a value saved under one type must be read back with the getter of the same type.
 */
package br.com.fenrofen.rbt.configurations;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences manager of RBT app
 */
public class RbtPreferences {
    /**
     * Every key lives in this one file, opened with MODE_PRIVATE.
     */
    private final static String PREF_NAME = "RBT_PREFS";
    public final static String KEY_COUNTRY_CODE = "KEY_COUNTRY_CODE";
    public final static String KEY_SEARCH_HISTORY = "KEY_SEARCH_HISTORY";
    public final static String KEY_DISABLE_TUTORIAL = "KEY_DISABLE_TUTORIAL";
    public final static String KEY_SEEN_TUTORIAL = "KEY_SEEN_TUTORIAL";
    public final static String KEY_RECREATE_AFTER_SELECTED_COUNTRY = "KEY_RECREATE_AFTER_SELECTED_COUNTRY";
    public final static String KEY_FORCE_SELECT_COUNTRY = "KEY_FORCE_SELECT_COUNTRY";
    public final static String KEY_COMES_FROM_EXTERNAL_LINK = "KEY_COMES_FROM_EXTERNAL_LINK";
    public final static String KEY_TONE_ID_PARAM = "KEY_TONE_ID_PARAM";
    public final static String KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO = "KEY_MAIN_ACTIVITY_FRAGMENT_TO_GO";
    public final static String KEY_APP_FORCE_UPDATE = "KEY_APP_FORCE_UPDATE";
    public final static String KEY_LAST_UPDATE_VERSION = "KEY_LAST_UPDATE_VERSION";
    public final static String KEY_USER_SHOULD_UPDATE = "KEY_USER_SHOULD_UPDATE";
    public final static String KEY_USER_VALIDATION_CODE = "KEY_USER_VALIDATION_CODE";
    public final static String KEY_USER_TOKEN = "KEY_USER_TOKEN";
    public final static String KEY_USER_MSISDN = "KEY_USER_MSISDN";
    public final static String KEY_TUTORIAL_ONLINE = "KEY_TUTORIAL_ONLINE";
    /**
     * The stored key string is not the same as the field name, so callers must go through this
     * constant and not a literal copy of the name.
     */
    public final static String KEY_USER_SHOULD_ASK_SMS_PERMISSION = "KEY_USER_SHOULD_ASK_SMS_PERMISSION3";
    public final static String KEY_USER_CAN_READ_SMS = "KEY_USER_CAN_READ_SMS";
    public final static String KEY_PUSHING_GCM_ID = "KEY_PUSHING_GCM_ID";
    public final static String KEY_PUSHING_SENT_SUCCESSFULLY = "KEY_PUSHING_SENT_SUCCESSFULLY";
    public final static String KEY_IS_FREEMIUM_SUBSCRIPTION = "KEY_IS_FREEMIUM_SUBSCRIPTION";
    public final static String KEY_USER_DEFAULT_TONE_BOX_ID = "KEY_USER_DEFAULT_TONE_BOX_ID";

    /**
     * commit() writes the change before returning, so a read right after this call sees the new
     * value; a null value is accepted by putString and later read back as null.
     */
    public static void savePreference(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * An int saved here is read back by getPreferenceInt, whose -1 fallback cannot be told apart
     * from a stored -1.
     */
    public static void savePreference(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void savePreference(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Removing a key makes the getters return their fallback, for example null from getPreference,
     * which is how ConfigController falls back to its string resource.
     */
    public static void removePreference(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The value must be non-null: putLong takes a primitive long, so unboxing null throws a
     * NullPointerException before anything is written.
     */
    public static void savePreference(Context context, String key, Long value) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    
    /**
     * A key saved as a different type makes getBoolean throw a ClassCastException instead of
     * returning defValue.
     */
    public static boolean getPreferenceBoolean(Context context, String key, boolean defValue) {
    	SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }
    
    /**
     * Same as the three-argument form with false as the fallback, so an absent key and a stored
     * false look alike.
     */
    public static boolean getPreferenceBoolean(Context context, String key) {
    	SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    /**
     * Returns -1 when the key is absent, boxed into a Long, so the result is never null.
     */
    public static Long getPreferenceLong(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getLong(key, -1);
    }

    public static int getPreferenceInt(Context context, String key) {
    	SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return settings.getInt(key, -1);
    }
    
    /**
     * Returns null when the key is absent; getCountryString in ConfigController relies on that
     * null to pick its default.
     */
    public static String getPreference(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }
}
