package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Chooses the ad helpers when the application starts.
 */
final class AdManager {
    private AdManager() {
    }

    static void initialize() {
    }
}
