package com.meituan.android.common.babel;

import pnf.this_.object.does.not.Exist;

public abstract class BabelUserProvider {

    public abstract String getAppKey();

    public abstract String getAppSecret();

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
