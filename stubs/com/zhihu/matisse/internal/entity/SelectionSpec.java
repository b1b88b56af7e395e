// Stand-in for Matisse's SelectionSpec (with the project fork's isEdit, editConfig and maxVPSize): the album's settings.
package com.zhihu.matisse.internal.entity;

import android.content.pm.ActivityInfo;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.Set;

import me.alnerix.imaging.EditConfig;

public final class SelectionSpec {

    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypeSet;
    public int themeId;
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public boolean autoHideToolbar;
    public boolean countable;
    public int spanCount = 3;
    public float thumbnailScale = 0.5f;
    /**
     * A shared limit, or -1 where maxImageSelectable and maxVideoSelectable apply.
     */
    public int maxSelectable = 1;
    public int maxImageSelectable;
    public int maxVideoSelectable;
    public int maxVPSize;
    public boolean isEdit;
    public EditConfig editConfig;
    public ImageEngine imageEngine = GlideEngine.getInstance();
    /**
     * True once a SelectionCreator has filled the spec.
     */
    public boolean hasInited;

    public static SelectionSpec getInstance() {
        return instance;
    }

    public static SelectionSpec getCleanInstance() {
        instance = new SelectionSpec();
        instance.hasInited = true;
        return instance;
    }
}
