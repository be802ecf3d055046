/*
 * The cache choices for a request; DISABLED is the only one defined.
 */
package com.dianping.nvnetwork.digest;

/**
 * 请求的缓存方式
 */
public enum CacheMode {
    DISABLED
}
