package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 * App-wide event on EventBus: 100 closes the splash, 1200 a refused permission, 1300 a report.
 */
public class CoreEvent {

    public final int code;
    public final String[] args;

    public CoreEvent(int code, String... args) {
        this.code = code;
        this.args = args;
    }

    public String firstArg() {
        return args != null && args.length > 0 ? args[0] : null;
    }

    public static void post(int code, String... args) {
        EventBus.getDefault().post(new CoreEvent(code, args));
    }

}
