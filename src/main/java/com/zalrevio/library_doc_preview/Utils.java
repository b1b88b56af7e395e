package com.zalrevio.library_doc_preview;

import com.lzy.okgo.utils.HttpUtils;
import com.zalrevio.core.utils.StrUtils;

/**
 * File names of downloads and error messages.
 */
class Utils {

    /**
     * The name from the response's Content-Disposition, else from the URL.
     */
    static String getFilename(okhttp3.Response response, String url) {
        return HttpUtils.getNetFileName(response, url);
    }

    static String transformException(Throwable t) {
        return StrUtils.transformThrowable(t);
    }

}
