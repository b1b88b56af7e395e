package com.zalrevio.plugin.app_availability;

/**
 * openApp's JSON argument: the package, an optional activity, and the extras handed to it.
 */
public class OpenAppRequest {

    private String pkgName;
    private String atyName;
    private String token;
    private String extra;

    public String getPkgName() {
        return pkgName;
    }

    public String getAtyName() {
        return atyName;
    }

    public String getToken() {
        return token;
    }

    public String getExtra() {
        return extra;
    }

}
