package com.meituan.android.common.babel;

import pnf.this_.object.does.not.Exist;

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
        Exist.b(Exist.a() ? 1 : 0);
        return "";
    }

    public String getDefaultSubTag() {
        Exist.b(Exist.a() ? 1 : 0);
        return "";
    }
}
