/*
 * Carries either a success value or the exception of a failed call. Its helpers turn any exception
 * into an error code and a message.
 */
package com.evrevia.app;

public class AppResult<T> {
    private final boolean mSuccess;
    private final T mResult;
    private final Exception mException;

    /**
     * Sets only the flag and leaves the result null.
     */
    public AppResult(boolean success) {
        this(success, null, null);
    }

    public AppResult(T result) {
        this(true, result, null);
    }

    public AppResult(Exception exception) {
        this(false, null, exception);
    }

    private AppResult(boolean success, T result, Exception exception) {
        mSuccess = success;
        mResult = result;
        mException = exception;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }

    public T getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * An AppException, or null, is returned as is. Any other exception is wrapped with its class's
     * simple name as the code, so an IOException gets the code IOException.
     */
    public AppException getAppException() {
        if (mException == null || mException instanceof AppException) {
            return (AppException) mException;
        }
        return new AppException(mException.getMessage(), getErrorCode());
    }

    public String getErrorCode() {
        if (mException == null) {
            return null;
        }
        return mException instanceof AppException ? ((AppException) mException).getCode() : mException.getClass().getSimpleName();
    }

    public String getErrorMessage() {
        return mException == null ? null : mException.getMessage();
    }
}
