/*
 * Static access to one private SharedPreferences file named application_settings, plus the key
 * names stored in it. Initialize must run before values persist: until then every typed getter
 * returns its default and every put method does nothing. Writes go through synchronized put
 * methods that commit with apply. Helpers such as getCurrentCityId or
 * shouldOpenNewTableReservationPage wrap a getter with a fixed key and default. Interaction ids
 * are kept as one string set that setInteractionId rewrites in full.
 */
package com.zomato.commons.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class BasePreferencesManager {

    /**
     * These strings are the stored preference keys; changing one makes values saved under the old
     * name unreachable.
     */
    public static final String JUMBO_PREF_SESSION_ID_KEY = "jumbo_session_id";
    public static final String APP_ID = "app_id";
    public static final String CITY_ID = "city_id";
    public static final String CITY_DETAILS_IS_METRIC = "city_details_is_metric";

    public static final String PINNING_TAG_ENABLED = "pinning_tag_enabled";
    public static final String O2_CITY_ID = "o2_city_id";
    public static final String UID = "uid";
    public static final String USERNAME = "username";

    public static final String APP_FIRST_LOGIN = "FIRST_LOGIN";
    public static final String LOCATION_DEBOUNCE_DURATION = "LOCATION_DEBOUNCE_DURATION";
    public static final String LOCATION_DEBOUNCE_MIN_CHAR = "LOCATION_DEBOUNCE_MIN_CHAR";
    public static final String LOCATION_DEBOUNCE_THRESHOLD_CHAR_LENGTH =
            "LOCATION_DEBOUNCE_THRESHOLD_CHAR_LENGTH";
    public static final String LOCATION_DEBOUNCE_DELAY_BEFORE_THRESHOLD =
            "LOCATION_DEBOUNCE_DELAY_BEFORE_THRESHOLD";
    public static final String LOCATION_DEBOUNCE_DELAY_AFTER_THRESHOLD =
            "LOCATION_DEBOUNCE_DELAY_AFTER_THRESHOLD";
    public static final String SHOW_ADD_ADDRESS_HOME = "SHOW_ADD_ADDRESS_HOME";

    public static final String CRYSTAL_GOOGLE_ADS_ENABLED = "crystal_google_ads_enabled";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String ZOMATO_ACCESS_TOKEN = "zomato_access_token";
    public static final String ZOMATO_REFRESH_TOKEN = "zomato_refresh_token";
    public static final String TOKEN_EXPIRES_AT = "token_expires_at";
    public static final String ACCESS_TOKEN_TYPE = "access_token_type";
    public static final String LOGIN_BUTTON_OPTIONS = "login_buttons";
    public static final String OAUTH_ENABLED = "oauth_enabled";
    public static final String TOKEN_LAST_UPDATED_AT = "token_last_updated_at";
    public static final String DV_TOKEN = "dv_token";
    public static final String APP_START_COUNTRY_ID = "app_start_countryId";
    public static final String TABLE_RESERVATION_PAGE_VERSION = "table_reservation_page_version";
    public static final String X_LOCATION_TOKEN = "x-location-token";
    public static final String APP_START_COUNTRY_ISD_CODE = "app_start_countryISDCode";
    public static final String LOGIN_CHALLENGE = "login_challenge";
    public static final String REFRESH_COOKIE_STORE = "refresh cookie_store";
    public static final String CODE_VERIFIER = "code_verifier";
    public static final String OAUTH_STATE = "oauth_state";
    public static final String THUMB_URL = "thumbUrl";
    public static final String SHOULD_DISABLE_DEFAULT_PHONE_SELECTION =
            "should_disable_default_phone_selection";
    public static final String IS_TAB_DEFAULT_SELECTED = "is_tab_default_selected";

    public static final String MAX_SAVE_CART_TIME = "max_save_cart_time";
    public static final String CART_CONFIG_MODE = "cart_config_mode";
    public static final String ZDEV_GATEWAY_ROUTING_CONTEXT = "ZDEV_GATEWAY_ROUTING_CONTEXT";
    public static final String ZDEV_MQTT_BASE_URI = "ZDEV_MQTT_BASE_URI";

    public static final String FIREBASE_INSTANCE_ID = "firebase_instance_id";

    public static final String ID_SET_INTERACTION = "interaction_id";
    public static String MAP_CONFIG_VERSION = "map_config_version";

    /**
     * Null until Initialize runs. The typed getters fall back to their defaults and the put
     * methods do nothing while it is null; containsKey, contains and remove need it set.
     */
    public static SharedPreferences prefs;

    public static final String ACCESS_UUID = "access_uuid";

    public static final String VALIDITY = "app_rating_validity";
    public static final String ZDEV_API_END_POINT = "zdev_api_end_point";
    public static final String CRYSTAL_PAGE_VERSION = "CRYSTAL_PAGE_VERSION";
    public static final String VERSION_V2 = "v2";

    public static final String CHAT_TOTAL_UNREAD_MESSAGES = "chat_total_unread_messages";
    public static final String CHAT_LAST_TAPPED_DEEPLINK = "chat_last_tapped_deeplink";
    public static final String CHAT_LAST_SESSION_TIMESTAMP = "chat_last_session_timestamp";
    public static final String ZOMATO_CHAT_BROADCAST_COUNT = "zomato_chat_broadcast_count";

    /**
     * Creates prefs only on the first call; later calls keep the existing instance even with a
     * different context, so calling it more than once has no effect.
     */
    public static void Initialize(Context context) {
        if (prefs == null) {
            // Only this app can read the file.
            prefs = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
        }

    }

    /**
     * Each getter returns its default when prefs is null or the key is absent; a key stored with a
     * different type makes SharedPreferences throw ClassCastException.
     */
    public static String getString(String key, String defValue) {
        return prefs != null ? prefs.getString(key, defValue) : defValue;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs != null ? prefs.getBoolean(key, defValue) : defValue;
    }

    public static long getLong(String key, long defValue) {
        return prefs != null ? prefs.getLong(key, defValue) : defValue;
    }

    public static float getFloat(String key, float defValue) {
        return prefs != null ? prefs.getFloat(key, defValue) : defValue;
    }

    public static Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs != null ? prefs.getStringSet(key, defValue) : defValue;
    }

    /**
     * Writes are synchronized on the class and committed with apply, which updates the in-memory
     * values at once and writes to disk in the background, returning no success result.
     */
    public synchronized static void putStringSet(String key, Set<String> value) {
        if (prefs != null) {
            prefs.edit().putStringSet(key, value).apply();
        }
    }

    public synchronized static void putBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }

    }

    public synchronized static void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }

    }

    public synchronized static void putInt(String key, int value) {
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public synchronized static void putFloat(String key, float value) {
        if (prefs != null) {
            prefs.edit().putFloat(key, value).apply();
        }
    }

    public synchronized static void putLong(String key, long value) {
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public static boolean containsKey(String key) {
        return prefs.contains(key);
    }

    /**
     * Removal also goes through apply, so a following read already sees the key gone.
     */
    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * -1 signals no stored city, whether the key is missing or prefs is not initialized.
     */
    public static int getCurrentCityId() {
        return getInt(CITY_ID, -1);
    }

    public static int getInt(String key, int defaultValue) {
        if (prefs != null) {
            return prefs.getInt(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * True only when the stored version is exactly "v2"; a missing key reads as "" and gives
     * false, as do "V2" and "v3".
     */
    public static boolean shouldOpenNewTableReservationPage() {
        return Objects.equals(
                getString(TABLE_RESERVATION_PAGE_VERSION,""), VERSION_V2);
    }

    /**
     * 0 means no user id is stored or prefs is not initialized.
     */
    public static int getUserID() {
        return getInt(UID, 0);
    }

    public static String getJumboSessionID() {
        return getString(JUMBO_PREF_SESSION_ID_KEY, "");
    }

    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * The device id is read from the app_id key; empty when unset.
     */
    public static String getDeviceId() {
        return getString(APP_ID, "");
    }

    /**
     * Null before Initialize has run.
     */
    public static SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Reads a copy of the stored set, adds the id and writes the whole set back; with {"a"} stored
     * and id "b" the key then holds {"a","b"}, while an id already present leaves it unchanged.
     */
    public static void setInteractionId(String id) {
        Set<String> set = getInteractionIds();
        set.add(id);
        putStringSet(ID_SET_INTERACTION, set);
    }

    /**
     * Copies into a new HashSet so the caller can add to it without touching the set instance the
     * preferences returned; with no stored set, or prefs null, the result is empty.
     */
    public static Set<String> getInteractionIds() {
        Set<String> set = getStringSet(ID_SET_INTERACTION, new HashSet<>());
        return new HashSet<>(set);
    }


    /**
     * Stores the timestamp as a long under the app_rating_validity key; callers choose its unit.
     */
    public static void setAppRatingTimeStamp(long newTS) {
        putLong(VALIDITY, newTS);
    }
}
