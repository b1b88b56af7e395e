package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.DaemonAtyHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The splash over DaemonActivity while the page loads. It closes when the page shows
 * ("checkClose") or when the user skips it ("userClose"), and answers RESULT_OK.
 */
public class SplashActivity extends Activity {

    public static final String EXTRA_RELOAD = "reload";

    public static void start(Activity activity, boolean reload) {
        activity.startActivityForResult(new Intent(activity, SplashActivity.class)
                .putExtra(EXTRA_RELOAD, reload), DaemonAtyHelper.REQUEST_CODE);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_splash);
        findViewById(R.id.btn_skip).setOnClickListener(v -> CoreEvent.post(100, "userClose"));
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        if (event.code == 100 && ("userClose".equals(event.firstArg()) || "checkClose".equals(event.firstArg()))) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The splash closes only by the page or the skip button.
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
