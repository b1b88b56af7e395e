package com.zalrevio.core.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts on the main thread.
 */
public class UIToast {

    public static void show(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

}
