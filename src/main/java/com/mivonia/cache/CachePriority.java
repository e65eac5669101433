package com.mivonia.cache;

/**
 * Download priority; a higher ordinal is downloaded first.
 */
public enum CachePriority {
    LOW, NORMAL, HIGH
}
