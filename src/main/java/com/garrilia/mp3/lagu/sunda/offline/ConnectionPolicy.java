package com.garrilia.mp3.lagu.sunda.offline;

import android.os.Environment;

/**
 * The state of the storage that downloaded tracks go to: whether cached tracks can be used and
 * whether new ones can be downloaded.
 */
final class ConnectionPolicy {
    private ConnectionPolicy() {
    }

    /** True when external storage is mounted for reading and writing, so files can be downloaded to it. */
    static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when external storage is mounted, even read-only, so cached files can be played. */
    static boolean isCachingAllowed() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
