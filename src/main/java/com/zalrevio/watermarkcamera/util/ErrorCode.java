/*
 * Integer codes passed to onError. The private constructor prevents instances.
 */
package com.zalrevio.watermarkcamera.util;

public class ErrorCode {
    public final static int DEF_ERROR_CODE = -1;
    public final static int PARAMS_ERROR_CODE = 1001;

    private ErrorCode(){}
}
