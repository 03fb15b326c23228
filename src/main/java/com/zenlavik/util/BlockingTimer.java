/*
 * Blocks on this object's monitor; released is never reset, so once release has run, every later
 * block returns at once.
 */
package com.zenlavik.util;

/**
 * Lets one thread wait until another releases it, or until a time has passed. A release that
 * comes before the wait ends it at once.
 */
public class BlockingTimer {
    private boolean released;

    public synchronized void block(long ms) {
        long end = System.currentTimeMillis() + ms;
        long left = ms;
        // Loops because wait can return early, recomputing what is left of ms; an ms of 0 or less
        // returns at once.
        while (!released && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, with no sign to the caller.
                return;
            }
            left = end - System.currentTimeMillis();
        }
    }

    public synchronized void release() {
        released = true;
        notifyAll();
    }
}
