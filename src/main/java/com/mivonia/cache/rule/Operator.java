package com.mivonia.cache.rule;

/** Filter Operator.
 */
public enum Operator {
    /**
     * Reordering these constants changes their ordinal() values and natural ordering.
     */
    OR, AND
}
