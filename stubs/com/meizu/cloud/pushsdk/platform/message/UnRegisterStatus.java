// Stand-in for Meizu push's UnRegisterStatus: a push service answer the app does not read.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
