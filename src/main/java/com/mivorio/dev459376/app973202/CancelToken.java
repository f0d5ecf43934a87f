/*
 * Declares the cancel request and the check that a worker polls between its steps.
 */
package com.mivorio.dev459376.app973202;

/**
 * Lets one thread ask a background load or save on another to stop.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
