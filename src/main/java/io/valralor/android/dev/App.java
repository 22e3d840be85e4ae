/*
 * Application subclass that runs once per process before any activity. It saves the application
 * context for static access through getContext and builds the screen-size query string. It also
 * creates analytics trackers on demand and caches them per key.
 */
package io.valralor.android.dev;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.valralor.android.svet.R;

import java.util.HashMap;

public class App extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private static Context context;

    /**
     * The screen's size as a query string, appended by the screens to backend URLs.
     */
    public static String screenURLparams;

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // CommError and ProtectedRequest read this through getContext, so they work only after
        // this line has run.
        context = getApplicationContext();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A 1080 by 1920 pixel display gives "screenWidth=1080&screenHeight=1920", with no leading
        // ? or &.
        screenURLparams = "screenWidth=" + metrics.widthPixels + "&screenHeight=" + metrics.heightPixels;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Synchronized so that two threads asking at once cannot each create a tracker for the same
     * key. Each enum key gets one tracker, and all of them use the same tracking id resource.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id));
            trackers.put(trackerId, tracker);
        }
        return trackers.get(trackerId);
    }
}
