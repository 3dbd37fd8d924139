package com.quaviren.rezpectordev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each pending intent is a distinct one.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    /**
     * Gets a new id.
     *
     * @return An id not handed out before in this process.
     */
    static int next() {
        return nextId.getAndIncrement();
    }
}
