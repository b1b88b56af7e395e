/*
 * Builds an OBS client for one request, taking temporary credentials either directly from the
 * stsParams object in options or from a blocking GET to federationAuthUrl that can carry
 * caller-supplied headers. It returns null when credentials are missing or any step throws, and
 * the plugin turns that null into its STS error.
 */
package com.zalrevio.plugin.mhuaweiobs;

import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;

import java.util.Iterator;

import okhttp3.Response;

import org.json.JSONObject;

public class OBSHelper {

    /**
     * synchronized serializes all calls, so concurrent requests wait for one another's credential
     * fetch; nothing is cached and each call builds a new client.
     */
    public static synchronized ObsClient getOSSClient(String federationAuthUrl, String endPoint, JSONObject options) {
        ObsConfiguration conf = new ObsConfiguration();
        conf.setEndPoint(endPoint);
        // Up to ten connections, 60000 ms connect and socket timeouts and one retry after an
        // error.
        conf.setMaxConnections(10);
        conf.setConnectionTimeout(60 * 1000);
        conf.setSocketTimeout(60 * 1000);
        conf.setMaxErrorRetry(1);
        try {
            JSONObject httpHeaderFields = null;
            JSONObject stsJSON = null;
            if (options != null) {
                httpHeaderFields = options.optJSONObject("httpHeaderFields");
                stsJSON = options.optJSONObject("stsParams");
            }
            String access, secret, securitytoken;
            // stsParams takes priority and avoids any network call; all three fields must be
            // non-empty or null is returned.
            if (stsJSON != null) {
                access = stsJSON.optString("access", null);
                secret = stsJSON.optString("secret", null);
                securitytoken = stsJSON.optString("securitytoken", null);
                if (TextUtils.isEmpty(access) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(securitytoken)) {
                    return null;
                }
                return new ObsClient(access, secret, securitytoken, conf);
            } else {
                GetRequest request = OkGo.get(federationAuthUrl);
                if (httpHeaderFields != null) {
                    Iterator<String> it = httpHeaderFields.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        // Each key of httpHeaderFields becomes a header of the credential request.
                        request.headers(key, httpHeaderFields.getString(key));
                    }
                }

                Response response = request.execute();
                if (response.isSuccessful() && response.body() != null) {
                    JSONObject result = new JSONObject(response.body().string());
                    // A response without a credential object throws here and ends in the catch,
                    // giving null.
                    JSONObject jsonObject = result.getJSONObject("credential");
                    access = jsonObject.optString("access", null);
                    secret = jsonObject.optString("secret", null);
                    securitytoken = jsonObject.optString("securitytoken", null);

                    // This client is created from endPoint alone, so the conf settings above apply
                    // only on the stsParams path.
                    return new ObsClient(access, secret, securitytoken, endPoint);
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
