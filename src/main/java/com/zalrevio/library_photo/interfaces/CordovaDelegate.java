package com.zalrevio.library_photo.interfaces;

import android.content.Intent;
import android.net.Uri;

/**
 * What the picker needs from its Cordova host: a shareable Uri for a path, and starting a screen
 * whose result comes back to the picker's onActivityResult.
 */
public interface CordovaDelegate {

    Uri parse(String filepath);

    void startActivityForResultImpl(Intent intent, int requestCode);
}
