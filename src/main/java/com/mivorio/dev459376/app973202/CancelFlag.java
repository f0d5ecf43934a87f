/*
 * A volatile flag, so cancel() on one thread is seen by isCancelled() on another; the flag is
 * never reset.
 */
package com.mivorio.dev459376.app973202;

public class CancelFlag implements CancelToken {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
