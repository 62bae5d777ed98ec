/*
 * Checked exception built only from a message.
 */
package com.dalsaria.euthenia.core.view.exception;

/**
 * 视图绑定失败
 */
public class BindException extends Exception {
    public BindException(String message) {
        super(message);
    }
}
