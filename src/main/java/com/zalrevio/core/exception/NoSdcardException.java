package com.zalrevio.core.exception;

/**
 * External storage is not mounted, so nothing can be written there.
 */
public class NoSdcardException extends Exception {

    public NoSdcardException(String message) {
        super(message);
    }

}
