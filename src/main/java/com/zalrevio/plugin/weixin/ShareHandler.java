/*
 * Builds WeChat share requests for text, images, web pages, music, video and mini programs, and
 * sends them through one IWXAPI created for the configured app id. Each share method fills a media
 * object, wraps it in a WXMediaMessage and passes it to shareToWeixin, which picks the scene,
 * checks the request and sends it. Images and thumbnails go through bitmap2Bytes, which loads the
 * URI with Glide and falls back to the "icon" mipmap on any failure. It then re-encodes the result
 * as JPEG under a size cap that differs per kind of share.
 */
package com.zalrevio.plugin.weixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.Glide;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.WeixinPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class ShareHandler {
    /**
     * Created once in the constructor and reused by every share call.
     */
    private IWXAPI wxapi;
    private Activity activity;

    public ShareHandler(Activity activity) {
        this.activity = activity;
        wxapi = WXAPIFactory.createWXAPI(activity, WeixinPlugin.appId());
    }

    /**
     * maxSize is in kilobytes, so the limit is 1024 * maxSize bytes. Glide's get() blocks the
     * calling thread until the image is loaded. Quality steps through 100, 95, … 0, which is at
     * most 21 encodings. If even quality 0 is too large, quality reaches -5 and the next pass
     * throws, and the exception propagates to the share method. The method returns null only when
     * neither the load nor the fallback yields a bitmap.
     */
    private byte[] bitmap2Bytes(String uri, long maxSize) {
        Bitmap bitmap;
        try {
            bitmap = Glide.with(activity)
                    .asBitmap()
                    .load(uri)
                    .submit()
                    .get();
        } catch (Exception e) {
            // Any load failure falls back to the bundled icon; decodeResource can itself yield
            // null, which the next check handles.
            bitmap = BitmapFactory.decodeResource(activity.getResources(), ResFinder.mipmapId(activity, "icon"));
        }
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Lower the JPEG quality step by step until the result is below maxSize KB
        int quality = 100;
        do {
            // Clears the previous attempt so output.size() measures only the current encoding.
            output.reset();

            // Checked before compressing, so quality 0 is still tried once before giving up.
            if (quality < 0) {
                throw new IllegalArgumentException("不支持图片过大");
            }

            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 5;
        } while (output.size() >= 1024 * maxSize);

        return output.toByteArray();
    }


    /**
     * A scene of true posts to the timeline and false to a chat session. The method returns false
     * without sending when checkArgs rejects the request. A return of true only means the request
     * was handed to the SDK.
     */
    public boolean shareToWeixin(boolean scene, WXMediaMessage message) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // Each request gets a fresh random transaction id.
        req.transaction = UUID.randomUUID().toString();
        req.message = message;
        req.scene = scene ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        if (req.checkArgs()) {
            wxapi.sendReq(req);
            return true;
        } else {
            return false;
        }


    }

    public boolean shareText(boolean scene, String text) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;

        WXMediaMessage message = new WXMediaMessage(textObject);
        message.description = text;
        return shareToWeixin(scene, message);
    }

    public boolean shareImage(boolean scene, String uri) {
        WXImageObject imageObject = new WXImageObject();
        // Full images get a 500 KB cap, which is 512000 bytes.
        imageObject.imageData = bitmap2Bytes(uri, 500);
        WXMediaMessage message = new WXMediaMessage(imageObject);
        return shareToWeixin(scene, message);
    }

    public boolean shareWebPage(boolean scene, String title, String desc, String imageUrl, String url) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;

        WXMediaMessage message = new WXMediaMessage(webpageObject);
        message.title = title;
        message.description = desc;
        // Thumbnails are capped at 32 KB: encoding continues until the output is below 32768
        // bytes.
        message.thumbData = bitmap2Bytes(imageUrl, 32);
        return shareToWeixin(scene, message);
    }

    public boolean shareMusic(boolean scene, String title, String desc, String uri, String music, String music_low) {
        WXMusicObject musicObject = new WXMusicObject();
        musicObject.musicUrl = music;
        musicObject.musicDataUrl = music_low;
        WXMediaMessage message = new WXMediaMessage(musicObject);
        message.title = title;
        message.description = desc;
        message.thumbData = bitmap2Bytes(uri, 32);
        return shareToWeixin(scene, message);
    }

    public boolean shareVideo(boolean scene, String title, String desc, String uri, String video, String video_band) {
        WXVideoObject videoObject = new WXVideoObject();
        videoObject.videoUrl = video;
        videoObject.videoLowBandUrl = video_band;
        WXMediaMessage message = new WXMediaMessage(videoObject);
        message.title = title;
        message.description = desc;
        message.thumbData = bitmap2Bytes(uri, 32);
        return shareToWeixin(scene, message);
    }

    /**
     * Takes no scene argument and always shares to a chat session. The thumbnail cap is larger
     * here, at 128 KB.
     */
    public boolean shareMiniProgram(String title, String desc, String uri, String username, String url, String path, int type) {
        WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
        miniProgramObject.userName = username;
        miniProgramObject.path = path;
        miniProgramObject.webpageUrl = url;
        miniProgramObject.miniprogramType = type;
        WXMediaMessage message = new WXMediaMessage(miniProgramObject);
        message.title = title;
        message.description = desc;
        message.thumbData = bitmap2Bytes(uri, 128);
        return shareToWeixin(false, message);
    }
}
