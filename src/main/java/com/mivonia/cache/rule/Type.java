package com.mivonia.cache.rule;

/** Filter Type.
 */
public enum Type {
    /**
     * Reordering these constants changes their ordinal() values and natural ordering.
     */
    HOST, PATH, FILE
}
