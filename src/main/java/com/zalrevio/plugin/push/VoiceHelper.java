/*
 * Registers notification channels with custom sounds on Huawei and Oppo devices and plays a
 * bundled sound once for a push attachment. Channel definitions come from a JSON config. The copy
 * under the files directory at www/voice/config.json is used when present; otherwise a raw
 * resource named config is used. Each sound is played through one static MediaPlayer. Starting a
 * new sound stops and releases the previous player first, and a finished sound releases the player
 * and clears the field.
 */
package com.zalrevio.plugin.push;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.push.common.PushUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VoiceHelper {

    /**
     * The one player shared by all calls. It is null when no sound is playing or after a sound has
     * completed.
     */
    private static MediaPlayer mPlayer;

    public static void initChannel(Context context) {
        // On other brands this returns at once without reading any config.
        if (!(isBrandHuawei() || isBrandOppo()))
            return;

        File file = new File(context.getFilesDir() + File.separator + "www/voice", "config.json");
        int rawResId = ResourceUtils.raw("config");
        // The file copy takes precedence over the raw resource. With neither present, there is
        // nothing to register.
        if(!file.exists() && rawResId==0) {
            return;
        }

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            if (file.exists()) {
                is = new FileInputStream(file);
            } else {
                is = context.getResources().openRawResource(rawResId);
            }
            isr = new InputStreamReader(is, Charset.forName("UTF-8"));
            br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // The config is expected to be an array of objects, each with channelName, channelId
            // and fileName, and an optional channelDescription.
            JSONArray jsonArray = new JSONArray(sb.toString());
            JSONObject json;
            for (int index = 0; index < jsonArray.length(); index++) {
                json = jsonArray.optJSONObject(index);
                String channelName = json.optString("channelName", null);
                String channelId = json.optString("channelId", null);
                String channelDescription = json.optString("channelDescription", null);
                String fileName = json.optString("fileName", null);

                // An entry missing any required field is logged and skipped, and the remaining
                // entries are still processed.
                if (TextUtils.isEmpty(channelName) || TextUtils.isEmpty(channelId) || TextUtils.isEmpty(fileName)) {
                    Timber.e("channelName & channelId & fileName 不能为空");
                    continue;
                }
                // fileName names a raw sound resource, which becomes the channel's sound.
                PushUtils.createNotificationChannel(context,
                        channelId,
                        channelName,
                        channelDescription,
                        PushUtils.wrapRawSoundUri(context, fileName));
            }
        } catch (Exception e) {
            // A read or parse failure ends registration; channels created before the failure
            // remain.
            e.printStackTrace();
        } finally {
            // The reader wrappers are closed outermost first, and the underlying stream is closed
            // last.
            IOUtils.closeQuietly(br);
            IOUtils.closeQuietly(isr);
            IOUtils.closeQuietly(is);
        }
    }

    public static void sendNotice(final Context context, String attachments) {
        try {
            // attachments must be a JSON object. Only its fileName field is used, as the name of a
            // raw resource.
            JSONObject json = new JSONObject(attachments);
            String fileName = json.optString("fileName", null);

            if (TextUtils.isEmpty(fileName)) {
                Timber.e("fileName 不能为空");
                return;
            }

            // Any sound still playing is cut off before the new one starts.
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
            }
            // A name with no raw resource (id 0), or one the player cannot open, plays nothing.
            int rawResId = ResourceUtils.raw(fileName);
            mPlayer = rawResId == 0 ? null : MediaPlayer.create(context, rawResId);
            if (mPlayer == null) {
                return;
            }
            mPlayer.setLooping(false);
            // create() has already prepared the player, so it starts at once.
            mPlayer.start();
            // When the sound ends, the player is released and the field is set to null, so the
            // next call starts from a clean state.
            mPlayer.setOnCompletionListener(mediaPlayer -> {
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
            });
        } catch (JSONException e) {
            // Malformed attachments are printed, and no sound plays.
            e.printStackTrace();
        }
    }

    /**
     * The match is made on either the brand or the manufacturer string, ignoring case.
     */
    public static boolean isBrandXiaoMi() {
        return "xiaomi".equalsIgnoreCase(Build.BRAND) ||
                "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isBrandHuawei() {
        return "huawei".equalsIgnoreCase(Build.BRAND) ||
                "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isBrandOppo() {
        return "oppo".equalsIgnoreCase(Build.BRAND) ||
                "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
