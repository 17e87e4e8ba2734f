/*
 * Keeps one shared tracker whose matcher is replaced on every getInstance call, so the last
 * caller's matcher wins. track passes the activity held by a weak reference to that matcher, and
 * getInstance must have run first.
 */
package core.meta.metaapp.common.utils;

import android.app.Activity;

import com.tencent.ados.ActivityMatcher;

import java.lang.ref.WeakReference;

public class ActivityTracker {
    private static ActivityTracker instance = new ActivityTracker();
    private ActivityMatcher matcher;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance(ActivityMatcher activityMatcher) {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        instance.matcher = activityMatcher;
        return instance;
    }

    public void track(WeakReference<Activity> weakReference) {
        if (weakReference != null) {
            this.matcher.matches(weakReference.get());
        }
    }
}
