package com.mivonia.velnonor.client.services.tracking.event

/**
 * Represents the possible events to track.
 */
enum class TrackerEventEnum {
    /**
     * New item has been discovered.
     */
    NEW_ITEM,
    /**
     * An event has happened to this item.
     */
    UPDATE,
    /**
     * Given id from the item of discovered, doesn't exists at the current list.
     */
    MISSING,
}
