/*
 * Unchecked request failure.
 */
package com.dalsaria.euthenia.core.common.exception;

/**
 * 请求异常
 */
public class RequestException extends RuntimeException {
    /**
     * Stays -1 because no constructor or setter changes it.
     */
    private int code = -1;

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }
}
