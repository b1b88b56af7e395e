package com.zalrevio.library_photo.event;

/**
 * The result is the path of the photo or video taken.
 */
public class OpenCameraEvent extends BaseEvent<String> {
}
