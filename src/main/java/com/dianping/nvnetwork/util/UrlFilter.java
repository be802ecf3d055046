/*
 * URL checks for the tunnel: whether the scheme is https, and whether the path ends with any
 * suffix in NetworkConfig's preset content-type blacklist.
 */
package com.dianping.nvnetwork.util;

import android.net.Uri;

import com.dianping.nvnetwork.NetworkConfig;

import java.util.List;

/**
 * 长连通道的地址规则
 */
public class UrlFilter {

    public static boolean isHttps(String url) {
        return url != null && "https".equalsIgnoreCase(Uri.parse(url).getScheme());
    }

    /**
     * 路径以预置黑名单里的类型结尾（图片、压缩包）的请求不走长连
     */
    public static boolean isBlocked(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        List<String> types = NetworkConfig.getInstance().getPreBlacklistContentType();
        if (path != null && types != null) {
            for (String type : types) {
                // This is a plain suffix match on the path, with the query ignored: with types
                // [".jpg"], "/a/b.jpg?x=1" is blocked. A null url, path or list gives false.
                if (path.endsWith(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
