/*
 * Values fall into groups for the load, save and expand steps, each with an in-progress state
 * followed by its outcomes.
 */
package com.mivorio.dev459376.app973202;

/**
 * Where the playlist manager is with a list: loading, saving or expanding it, and how that ended.
 */
public enum ExpandStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
