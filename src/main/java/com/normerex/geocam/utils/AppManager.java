/*
 * Holds app-wide settings and state in one lazily created instance. load and save copy the user
 * preferences between these fields and a private SharedPreferences file under matching keys, so a
 * field changed in memory persists only once save runs. The compass reads isTrueNorth and
 * geomagneticField from here to add magnetic declination. showAToast keeps one Toast so that a new
 * message replaces the current one.
 */
package com.normerex.geocam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.widget.Toast;

import com.normerex.geocam.NVApplication;

import java.util.Calendar;
import java.util.UUID;

public class AppManager {
    private static AppManager instance = null;
    private static String sharedPrefName = "BinocularsLRS";

    public boolean isAdShowed = false;
    public GeomagneticField geomagneticField;

    public boolean isTrueNorth;
    public boolean isMetric;
    public int cordType;
    public boolean isAdsRemoved;
    public long rewardedAdWatchedTime;

    private Toast toast = null;

    private AppManager() {}

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * True while fewer than 24 hours (86,400,000 ms) have passed since rewardedAdWatchedTime. A
     * watch 23 hours ago gives true and 25 hours ago gives false. With the default of 0 the
     * difference is the whole epoch time, so it gives false.
     */
    public boolean isAdsRemovedWithRewardedVideo() {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long diff = currentTime - rewardedAdWatchedTime;

        return diff < 86400000L;
    }

    public int currentScreenOriantation = 270;

    /**
     * Defaults apply when a key is absent: true north, non-metric units, cordType 0, ads not
     * removed and a watch time of 0.
     */
    public void load() {
        SharedPreferences sharedPreferences = NVApplication.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        isTrueNorth = sharedPreferences.getBoolean("isTrueNorth", true);
        isMetric = sharedPreferences.getBoolean("isMetric", false);
        cordType = sharedPreferences.getInt("cordType", 0);
        isAdsRemoved = sharedPreferences.getBoolean("isAdsRemoved", false);
        rewardedAdWatchedTime = sharedPreferences.getLong("rewardedAdWatchedTime", 0);
    }

    public void save() {
        SharedPreferences.Editor editor = NVApplication.getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).edit();

        editor.putBoolean("isTrueNorth", isTrueNorth);
        editor.putBoolean("isMetric", isMetric);
        editor.putInt("cordType", cordType);
        editor.putBoolean("isAdsRemoved", isAdsRemoved);
        editor.putLong("rewardedAdWatchedTime", rewardedAdWatchedTime);

        // apply writes to disk in the background and returns at once.
        editor.apply();
    }

    /**
     * Null or empty text shows nothing and leaves the current toast alone.
     */
    public void showAToast(String str) {
        if (str == null || str.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = new Toast(NVApplication.getContext());
        }

        try {
            // throws when the toast has no view yet
            toast.getView().isShown();
            toast.setText(str);
        } catch (Exception e) {
            // The fallback builds a new text toast with the message, and that toast is the one
            // reused by later calls.
            toast = Toast.makeText(NVApplication.getContext(), str, Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
