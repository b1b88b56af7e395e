// Stand-in for OkGo's Progress: transfer progress of a download.
package com.lzy.okgo.model;

public class Progress {
    /** Minimum time between two reports, except for the final one. */
    private static final long REFRESH_INTERVAL_MS = 300;

    public long currentSize;
    /** -1 when the length is unknown. */
    public long totalSize = -1;
    private long lastRefreshTime;

    public interface Action {
        void call(Progress progress);
    }

    /**
     * Adds writeSize bytes and sets the total. Calls the action on the first change, then at most
     * once per interval, and always when currentSize reaches a known total.
     */
    public static void changeProgress(Progress progress, long writeSize, long totalSize, Action action) {
        progress.totalSize = totalSize;
        progress.currentSize += writeSize;
        long now = System.currentTimeMillis();
        boolean finished = totalSize > 0 && progress.currentSize >= totalSize;
        if (finished || progress.lastRefreshTime == 0 || now - progress.lastRefreshTime >= REFRESH_INTERVAL_MS) {
            progress.lastRefreshTime = now;
            if (action != null) {
                action.call(progress);
            }
        }
    }
}
