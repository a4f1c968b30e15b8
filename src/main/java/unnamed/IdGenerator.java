package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents made with them stay
 * distinct.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
