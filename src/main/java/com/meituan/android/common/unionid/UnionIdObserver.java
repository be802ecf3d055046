package com.meituan.android.common.unionid;

public interface UnionIdObserver {
    public abstract void onUnionIdUpdated(String unionID);
}
