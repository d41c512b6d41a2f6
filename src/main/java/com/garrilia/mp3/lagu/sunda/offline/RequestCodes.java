package com.garrilia.mp3.lagu.sunda.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one on each call, so no pending intent replaces
 * another that only differs in its extras.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
