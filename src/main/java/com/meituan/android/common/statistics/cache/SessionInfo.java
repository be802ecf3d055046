/*
 * Holds five page-session strings, but only uuid has a setter, so this class leaves cid, ref,
 * reqId and referReqId null.
 */
package com.meituan.android.common.statistics.cache;

/**
 * 页面会话的策略信息
 */
public class SessionInfo {
    private String uuid;
    private String cid;
    private String ref;
    private String reqId;
    private String referReqId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCid() {
        return cid;
    }

    public String getRef() {
        return ref;
    }

    public String getReqId() {
        return reqId;
    }

    public String getReferReqId() {
        return referReqId;
    }
}
