// Stand-in for Meizu push's RegisterStatus: the push service's answer to a registration.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {

    public String code;
    public String message;
    private final String pushId;

    public RegisterStatus(String code, String message, String pushId) {
        this.code = code;
        this.message = message;
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }

    @Override
    public String toString() {
        return "RegisterStatus{code='" + code + "', message='" + message + "', pushId='" + pushId + "'}";
    }
}
