/*
 * Puts cache downloads and deletions behind the state of external storage; both checks come down
 * to the same mounted-writable test.
 */
package com.Selbetix.Music.Lamastudio;

import android.os.Environment;

/**
 * Decides when the audio cache may fetch and remove files. The downloaded files live on
 * external storage, so nothing is downloaded or deleted while it isn't mounted writable.
 */
public final class ConnectionPolicy
{
    private ConnectionPolicy()
    {
    }

    /** @return True if a requested download or delete may run now.*/
    public static boolean isAllowed()
    {
        // MEDIA_MOUNTED means mounted with read and write access; the read-only, removed and
        // unmounted states all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** @return True if queued downloads may be started now.*/
    public static boolean isDownloadAllowed()
    {
        return isAllowed();
    }
}
