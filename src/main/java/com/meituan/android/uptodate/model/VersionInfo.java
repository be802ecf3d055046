/*
 * Plain holder for one version-check result, filled field by field from the version response.
 * toString leaves out changeLog and diffInfo.
 */
package com.meituan.android.uptodate.model;

import java.util.Map;

/**
 * 版本检查结果
 */
public class VersionInfo {
    /** 有新版本 */
    public boolean isUpdated;
    public int currentVersion;
    public String versionname;
    public String changeLog;
    /** 1 为强制更新 */
    public int forceupdate;
    public String appHttpsUrl;
    /** 差分包信息，没有差分包时为 null */
    public DiffInfo diffInfo;

    @Override
    public String toString() {
        return "VersionInfo{isUpdated=" + isUpdated + ", currentVersion=" + currentVersion + ", versionname="
                + versionname + ", forceupdate=" + forceupdate + ", appHttpsUrl=" + appHttpsUrl + "}";
    }

    /**
     * Nested holder for the patch fields; like the outer class it has no logic, and any field may
     * be null.
     */
    public static class DiffInfo {
        public String diffHttpsUrl;
        public String md5Diff;
        public String md5New;
        /** 写入新安装包签名块的渠道与附加信息 */
        public String channel;
        public Map<String, String> extraInfo;
    }
}
