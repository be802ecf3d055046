/*
 * Wrapper whose only field, versioninfo, holds the result of a version check.
 */
package com.meituan.android.uptodate.model;

/**
 * 版本接口的返回
 */
public class VersionInfoBean {
    public VersionInfo versioninfo;
}
