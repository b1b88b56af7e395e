package com.zalrevio.push;

/**
 * Called while Push holds its lock, so do not add or remove listeners from inside onPassThrough.
 */
public interface OnPassThroughListener {
    /**
     * 透传消息
     *
     * @param message 透传消息内容
     */
    void onPassThrough(String message);
}
