package com.garrilia.mp3.lagu.sunda.offline;

/**
 * The ad network behind an ad helper.
 */
final class AdType {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdType() {
    }
}
