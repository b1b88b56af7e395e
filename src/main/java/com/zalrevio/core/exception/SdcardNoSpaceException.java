package com.zalrevio.core.exception;

/**
 * External storage is mounted but has too little free space left.
 */
public class SdcardNoSpaceException extends Exception {

    public SdcardNoSpaceException(String message) {
        super(message);
    }

}
