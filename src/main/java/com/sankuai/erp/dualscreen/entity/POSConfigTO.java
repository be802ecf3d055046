/*
 * Read-only POS settings: a version code plus three integer ids, with getters only and no setters
 * in this class.
 */
package com.sankuai.erp.dualscreen.entity;

/**
 * POS 配置信息
 */
public class POSConfigTO {
    private int versionCode;
    private int poiId;
    private int tenantId;
    private int tenantNo;

    public int getVersionCode() {
        return versionCode;
    }

    public int getPoiId() {
        return poiId;
    }

    public int getTenantId() {
        return tenantId;
    }

    public int getTenantNo() {
        return tenantNo;
    }
}
