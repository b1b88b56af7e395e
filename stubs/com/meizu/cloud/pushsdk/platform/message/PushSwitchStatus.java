// Stand-in for Meizu push's PushSwitchStatus: a push service answer the app does not read.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
