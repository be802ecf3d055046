/*
 * Holds fixed int constants named after string resources, grouped in a nested class for reference
 * by name.
 */
package com.meituan.android.uptodate;

public final class UptodateResources {

    public static final class StringResources {
        public static final int update_success = 2131231091;
        public static final int update_download_failed = 2131231087;
        public static final int update_download_timeout = 2131231089;
        public static final int app_name = 2131230753;
    }
}
