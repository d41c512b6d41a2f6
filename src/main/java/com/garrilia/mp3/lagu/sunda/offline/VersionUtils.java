/*
 * Looks up the versionName that the package manager holds for the app's own package, returning an
 * empty string when that package cannot be found.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the package manager reports it.
 */
final class VersionUtils {
    private VersionUtils() {
    }

    static String getVersionName(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
