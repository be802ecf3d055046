package com.meituan.android.common.babel;

public abstract class BabelUserProvider {

    public abstract String getAppKey();

    /**
     * Subclasses that sign uploads override it; the default is an empty string.
     */
    public String getAppSecret() {
        return "";
    }

    /**
     * The device the events come from; the default is an empty string.
     */
    public String getUuid() {
        return "";
    }

    /**
     * Subclasses override to supply tags; the default is an empty string.
     */
    public String getDefaultTag() {
        return "";
    }

    public String getDefaultSubTag() {
        return "";
    }
}
