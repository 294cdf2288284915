/*
 * A checked exception that carries a machine-readable code beside its message; AppResult reports
 * that code as the error code.
 */
package com.evrevia.app;

public class AppException extends Exception {
    private final String mCode;

    public AppException(String message, String code) {
        super(message);
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
