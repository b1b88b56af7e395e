/*
 * Builder that collects a source path, a destination path and an EditConfig through chained
 * setters, then puts them into an intent that opens IMGEditActivity.
 */
package me.alnerix.imaging;

import android.content.Context;
import android.content.Intent;

public class IMGEditIntent {

    private String srcPath;
    private String destPath;
    private EditConfig editConfig;

    public static final String EXTRA_SRC_PATH = "image_src_path";

    public static final String EXTRA_DEST_PATH = "extra_dest_path";

    public static final String EXTRA_EDIT_CONFIG = "extra_edit_config";

    public IMGEditIntent srcPath(String srcPath) {
        this.srcPath = srcPath;
        return this;
    }

    public IMGEditIntent destPath(String destPath) {
        this.destPath = destPath;
        return this;
    }

    public IMGEditIntent editConfig(EditConfig editConfig) {
        this.editConfig = editConfig;
        return this;
    }

    /**
     * Each value goes in under its EXTRA_ key and is null if it was never set; the receiving
     * activity must read the same keys.
     */
    public Intent build(Context context) {
        Intent intent = new Intent(context, IMGEditActivity.class);
        intent.putExtra(EXTRA_SRC_PATH, srcPath);
        intent.putExtra(EXTRA_DEST_PATH, destPath);
        intent.putExtra(EXTRA_EDIT_CONFIG, editConfig);
        return intent;
    }
}
