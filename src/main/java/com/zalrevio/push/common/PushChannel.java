/*
 * Identifies which push service a token or error came from.
 */
package com.zalrevio.push.common;

public enum PushChannel {

    xiaomi,
    huawei,
    meizu,
    oppo,
    vivo,
    jiguang,
    unknown

}
