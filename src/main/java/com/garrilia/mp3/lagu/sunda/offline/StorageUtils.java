package com.garrilia.mp3.lagu.sunda.offline;

import android.os.Environment;

/**
 * The state of the storage that downloaded tracks go to.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing, so files can be downloaded to it. */
    static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
