package com.garrilia.mp3.lagu.sunda.offline;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
    /** Tracks are played by AudioService as they arrive, without saving them first. */
    STREAM
}
