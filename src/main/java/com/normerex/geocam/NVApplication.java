/*
 * Runs once when the process starts. It keeps itself for the static getContext, loads AppManager
 * state, configures the global ImageLoader with memory and disk caching and a default drawable,
 * and builds FileManager's list of media paths before any activity reads it. It also registers for
 * every activity's lifecycle callbacks, saving AppManager on each pause and tracking whether an
 * activity is resumed.
 */
package com.normerex.geocam;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.normerex.geocam.utils.AppManager;
import com.normerex.geocam.utils.FileManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NVApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; getContext returns null if called before that.
     */
    private static NVApplication instance;

    /**
     * Action of the local broadcast that both activities send to ask for an ad.
     */
    public static String SHOW_AD = "showAd";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Loaded first, so fields such as currentScreenOriantation hold stored values when
        // activities read them.
        AppManager.getInstance().load();

        // The same drawable stands in while loading, for an empty uri and on failure. EXIF is
        // honored so photos taken in other orientations display upright.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_def)
                .showImageForEmptyUri(R.drawable.ic_def)
                .showImageOnFail(R.drawable.ic_def)
                .considerExifParams(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheSize(50 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(config);

        // Builds the shared media list here, so counts and paths exist before any adapter asks for
        // them.
        FileManager.getInstance().initPhotosPaths();

        registerActivityLifecycleCallbacks(this);
    }

    public static Context getContext(){
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }
    /**
     * Set true on every resume and false on every pause.
     */
    private static boolean isAnyActivityVisible = false;
    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        isAnyActivityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Persists AppManager state, such as the last screen angle, whenever any activity leaves
        // the foreground.
        AppManager.getInstance().save();
        isAnyActivityVisible = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public static boolean isAnyActivityVisible() {
        return isAnyActivityVisible;
    }
}
