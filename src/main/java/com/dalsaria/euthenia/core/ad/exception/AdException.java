/*
 * Checked exception built only from a message, with no cause.
 */
package com.dalsaria.euthenia.core.ad.exception;

/**
 * 广告异常
 */
public class AdException extends Exception {
    public AdException(String message) {
        super(message);
    }
}
