package com.mivonia.cache;

/**
 * Checked failure of a cache step (bad URL or path, uninitialized element, root directory).
 */
public class CacheException extends Exception {

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
