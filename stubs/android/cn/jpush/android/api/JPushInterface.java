// Stand-in for the push SDK (no push service exists here): keeps a registration id, device id and
// alias in SharedPreferences. A push on this machine is a broadcast of the ACTION_* intents below.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String PREFS = "local_push";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_UDID = "udid";
    private static final String KEY_ALIAS = "alias";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getOrCreate(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }

    /** Registers this install: creates the registration id once. */
    public static void init(Context context) {
        getOrCreate(context, KEY_REGISTRATION_ID);
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        prefs(context).edit().putString(KEY_ALIAS, alias).commit();
        if (callback != null) {
            callback.gotResult(0, alias, Collections.<String>emptySet());
        }
    }

    /** Stable for the install. */
    public static String getUdid(Context context) {
        return getOrCreate(context, KEY_UDID);
    }

    /** The id created by init, "" before it. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }
}
