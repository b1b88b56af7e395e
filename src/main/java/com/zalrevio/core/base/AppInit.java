package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

/**
 * A start-up hook listed in res/xml/app_init_items.xml; needs a public no-arg constructor.
 */
public interface AppInit {

    void attachBaseContext(Context context);

    void onCreate(Application application);

}
