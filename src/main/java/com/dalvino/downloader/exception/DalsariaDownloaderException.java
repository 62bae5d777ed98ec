/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.dalvino.downloader.exception;

public class DalsariaDownloaderException extends RuntimeException {
    public DalsariaDownloaderException(String message) {
        super(message);
    }
}
