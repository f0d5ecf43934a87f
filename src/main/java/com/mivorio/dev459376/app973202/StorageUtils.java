/*
 * Reports external storage usable only when it is mounted read-write; read-only and every other
 * state count as unavailable.
 */
package com.mivorio.dev459376.app973202;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    /** True while the external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
