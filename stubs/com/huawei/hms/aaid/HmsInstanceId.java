// Stand-in for HMS's HmsInstanceId: the push token, answered from the app id it is given.
package com.huawei.hms.aaid;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    /**
     * A token derived from the package, app id and scope; fails when the app id is missing.
     */
    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) {
            throw new ApiException("appId is empty");
        }
        return UUID.nameUUIDFromBytes((context.getPackageName() + appId + scope).getBytes()).toString();
    }
}
