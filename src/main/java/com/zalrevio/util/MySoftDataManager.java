package com.zalrevio.util;

import android.content.Context;

import com.zalrevio.ydgcxt.file.FileChooseBean;

import java.util.ArrayList;

/**
 * Holds the Application context for the legacy utilities; the Application sets it at start.
 */
public class MySoftDataManager {

    private static final MySoftDataManager INSTANCE = new MySoftDataManager();

    private volatile Context context;

    private final ArrayList<FileChooseBean> fileDatas = new ArrayList<FileChooseBean>();

    private MySoftDataManager() {
    }

    public static MySoftDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the given context's Application context.
     */
    public void setContext(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * The Application context, or null before setContext.
     */
    public Context getContext() {
        return context;
    }

    /**
     * The file picker's rows (category and file rows), filled by FileUtil.getSpecificTypeOfFile.
     */
    public ArrayList<FileChooseBean> getFileDatas() {
        return fileDatas;
    }

}
