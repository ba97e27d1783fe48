/*
 * Hands out one analytics Tracker per application process, created on the first getTracker call
 * from the ga_trackingId string resource; the method is synchronized so concurrent first calls
 * still create just one.
 */
package jp.co.jalmelin.mugenhr;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
