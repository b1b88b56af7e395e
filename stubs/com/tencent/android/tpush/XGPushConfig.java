// Stand-in for XG push's XGPushConfig: the device token, derived from the manifest's access id and
// key.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

public class XGPushConfig {

    /**
     * Null when XG_V2_ACCESS_ID or XG_V2_ACCESS_KEY is missing.
     */
    public static String getToken(Context context) {
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object accessId = data == null ? null : data.get("XG_V2_ACCESS_ID");
            Object accessKey = data == null ? null : data.get("XG_V2_ACCESS_KEY");
            if (accessId == null || accessKey == null || accessId.toString().isEmpty() || accessKey.toString().isEmpty()) {
                return null;
            }
            return UUID.nameUUIDFromBytes((context.getPackageName() + accessId + accessKey).getBytes()).toString().replace("-", "");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
