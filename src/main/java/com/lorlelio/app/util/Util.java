package com.lorlelio.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.lorlelio.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Static helpers shared by the screens. Stored values (user id, sid, time offset, search history)
 * live in Config's "config" preferences.
 */
public class Util {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String getUserId() {
        return Config.getUserId();
    }

    public static boolean saveUserId(String userId) {
        return Config.saveUserId(userId);
    }

    public static String getSid() {
        return Config.getSid();
    }

    public static boolean saveSid(String sid) {
        return Config.saveSid(sid);
    }

    public static String getFixTS() {
        return Config.getFixTS();
    }

    public static boolean saveFixTS(String fixTS) {
        return Config.saveFixTS(fixTS);
    }

    public static String getString(String key) {
        return Config.getString(key);
    }

    public static boolean put(String key, String value) {
        return Config.put(key, value);
    }

    /**
     * Reads one setting from assets/app.properties; null if the key is absent.
     */
    public static String getProperty(String key, Context ctx) throws IOException {
        Properties properties = new Properties();
        InputStream in = ctx.getAssets().open("app.properties");
        try {
            properties.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        return properties.getProperty(key);
    }

    /**
     * Safe to call from any thread: the toast is posted to the main thread.
     */
    public static void showToast(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the text of the toolbar's title view (R.id.toolbar_title), if the layout has one.
     */
    public static void setTitle(Activity activity, String title) {
        TextView titleView = (TextView) activity.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows a push message's alert in a one-button dialog. Called from receivers and OkHttp
     * threads, so the dialog is built on the activity's UI thread. extraJson opens no screen.
     */
    public static void jpushAction(final String alert, String extraJson, final Activity activity) {
        if (alert == null || alert.isEmpty() || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 页面正在关闭时不再弹窗
                if (activity.isFinishing()) {
                    return;
                }
                final NormalDialog dialog = new NormalDialog(activity);
                dialog.title("提示").btnNum(1).btnText("知道了").content(alert).show();
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string. null also gives a ParseException.
     */
    public static Date parseDate(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("date is null", 0);
        }
        return new SimpleDateFormat(DATE_PATTERN, Locale.CHINA).parse(date);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * The date plus the given number of days, e.g. "2017-05-01 10:00:00" and 7 give 2017-05-08 10:00.
     */
    public static Date addDate(String date, int days) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Whole days from start to end (both "yyyy-MM-dd HH:mm:ss"); partial days are dropped, so
     * 2017-05-01 10:00:00 to 2017-05-03 09:00:00 gives 1. Negative when end is earlier.
     */
    public static int daysBetween(String start, String end) throws ParseException {
        long diff = parseDate(end).getTime() - parseDate(start).getTime();
        return (int) (diff / DAY_MILLIS);
    }

    /**
     * Rounds a money amount to one decimal, half up: 11.98 gives 12.0 and 47.92 gives 47.9, the
     * same one-decimal fanli fee MainActivity and FavorFragment compute (保一位小数).
     */
    public static float convertDecimal(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        // Float.toString keeps the decimal the float was meant to hold (11.95, not 11.9499998).
        return new BigDecimal(Float.toString(value)).setScale(1, RoundingMode.HALF_UP).floatValue();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * dp to px, rounded to the nearest pixel; negative dp give negative px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dpValue * scale);
    }

    /**
     * Margins in px. Views whose LayoutParams carry no margins are left unchanged.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static String join(String separator, Object[] array) {
        StringBuilder sb = new StringBuilder();
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a LinkedHashMap ordered by value, smallest first. Values that are whole numbers (the
     * search history's save times in seconds) compare as numbers, others as strings.
     */
    public static HashMap<String, String> sortHashMapByValues(HashMap<String, String> map) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                return compareValues(a.getValue(), b.getValue());
            }
        });
        LinkedHashMap<String, String> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    private static int compareValues(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            long la = Long.parseLong(a.trim());
            long lb = Long.parseLong(b.trim());
            return la < lb ? -1 : (la == lb ? 0 : 1);
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * Logs msg in pieces of at most 3000 characters, since logcat cuts long lines.
     */
    public static void longLog(String tag, String msg) {
        if (msg == null) {
            Log.i(tag, "null");
            return;
        }
        int chunk = 3000;
        for (int i = 0; i < msg.length(); i += chunk) {
            Log.i(tag, msg.substring(i, Math.min(msg.length(), i + chunk)));
        }
    }

    /**
     * Mainland China mobile number: 11 digits starting with 1.
     */
    public static boolean isTelephone(String telephone) {
        return telephone != null && telephone.matches("1\\d{10}");
    }

    /**
     * versionName from the package info, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
