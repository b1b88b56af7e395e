package com.zalrevio.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Stack;

/**
 * The stack of the app's open activities (each pushes itself in onCreate and pops itself in
 * onDestroy), and whether the app is in the foreground.
 */
public class ActivityUtil {

    private static final ActivityUtil INSTANCE = new ActivityUtil();

    private final Stack<Activity> activities = new ActivityStack();

    private ActivityUtil() {
    }

    public static ActivityUtil getActivityManager() {
        return INSTANCE;
    }

    public void pushActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            activities.push(activity);
        }
    }

    /**
     * Takes the activity off the stack, wherever it is.
     */
    public void popActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * The most recently pushed activity that is still open, or null.
     */
    public Activity getTopActivity() {
        return activities.peek();
    }

    /**
     * The live stack, newest on top. Its peek() gives null when it is empty.
     */
    public Stack<Activity> getActivities() {
        return activities;
    }

    /**
     * True when one of this app's processes is running in the foreground.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && (packageName.equals(process.processName)
                    || (process.processName != null && process.processName.startsWith(packageName + ":")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Stack whose peek() answers null instead of throwing when it is empty.
     */
    private static class ActivityStack extends Stack<Activity> {

        private static final long serialVersionUID = 1L;

        @Override
        public synchronized Activity peek() {
            return isEmpty() ? null : super.peek();
        }

    }

}
