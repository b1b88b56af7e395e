/*
 * Three capture choices, declared in lowercase: all, photo and video.
 */
package com.zalrevio.watermarkcamera.bean;

public enum CaptureMode {
    all, photo, video
}
