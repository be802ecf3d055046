/*
 * Decides whether cached logs for a tag should be uploaded now.
 */
package com.meituan.android.common.babel.cache;

public interface UploadChecker {
    boolean needsUpload(String tag);
}
