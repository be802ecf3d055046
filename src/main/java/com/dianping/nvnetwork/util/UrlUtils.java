/*
 * Decides whether a URL skips the UDP fallback, judged by its scheme and by NetworkConfig's
 * special https host list.
 */
package com.dianping.nvnetwork.util;

import android.net.Uri;

import com.dianping.nvnetwork.NetworkConfig;

/**
 * 地址规则
 */
public class UrlUtils {

    /**
     * https 地址与配置的 https 特殊列表里的主机不走 UDP 兜底
     */
    public static boolean skipFallback(String url) {
        // A null URL is treated as skipping.
        if (url == null) {
            return true;
        }
        Uri uri = Uri.parse(url);
        // An https scheme skips whatever the list holds; otherwise the host must be in the list,
        // and a null list means no skip.
        return "https".equalsIgnoreCase(uri.getScheme())
                || (NetworkConfig.getInstance().getSpecialHttpsList() != null
                        && NetworkConfig.getInstance().getSpecialHttpsList().contains(uri.getHost()));
    }
}
