/*
 * Starts an app-update check through the update library's UpdateManager singleton and hands any
 * version record that comes back on for handling, with a UI listener attached. checkUpdate passes
 * the fields of an UpdateInfo together with a callback chain. The internal UpdateCallback then
 * registers the listener and forwards the record together with signMd5. dismissUpdate calls the
 * manager's installApk, and UpdateListener calls dismissUpdate when a dismissal result arrives.
 */
package com.sankuai.erp.platform.component.upgrade.update;

import com.meituan.android.uptodate.model.VersionInfo;
import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.util.ObservableHelper;

import lombok.Builder;

public class AppUpdateManager {
    /**
     * 应用升级
     *
     * @param info the AppUpdateManager#UpdateInfo
     */
    public static void checkUpdate(UpdateInfo info) {
        // The caller's own callBack and a new UpdateCallback bound to the same info are joined
        // with ObservableHelper.merge, so the callback handed to checkUpdate is what later leads
        // to handleVersionInfo.
        com.meituan.android.uptodate.UpdateManager.getInstance(AppContext.getContext()).checkUpdate(info.versionCode, info.channel, info.evaAppName, info.userId, info.cityId, info.useDiff, ObservableHelper.merge(info.callBack, new UpdateCallback(info)));
    }

    public static void dismissUpdate() {
        com.meituan.android.uptodate.UpdateManager.getInstance(AppContext.getContext()).installApk(AppContext.getContext());
    }

    @Builder(builderClassName = "UpdateInfoBuilder")
    public static class UpdateInfo {
        // 当前安装包版本号
        private int versionCode;
        // 分渠道的信息，不同的渠道会有相应的版本号,例如 xiaomi, leshi , kuchuan
        private String channel;
        //当前安装包的应用名称
        private String evaAppName;
        // 当前用户id，如果非授权用户传 -1
        private int userId = -1;
        // 城市id,非授权用户传 -1
        private int cityId = -1;
        private boolean useDiff;
        private String signMd5 = "638c81261479c2104ede3f2518e91725";
        private com.meituan.android.uptodate.listener.VersionCallback callBack;
        private com.meituan.android.uptodate.listener.UpdateListener onViewStateChangeListener;

        UpdateInfo(int versionCode, String channel, String evaAppName, int userId, int cityId, boolean useDiff, String signMd5, com.meituan.android.uptodate.listener.VersionCallback callBack, com.meituan.android.uptodate.listener.UpdateListener onViewStateChangeListener) {
            this.versionCode = versionCode;
            this.channel = channel;
            this.evaAppName = evaAppName;
            this.userId = userId;
            this.cityId = cityId;
            this.useDiff = useDiff;
            this.signMd5 = signMd5;
            this.callBack = callBack;
            this.onViewStateChangeListener = onViewStateChangeListener;
        }

        public static UpdateInfoBuilder builder() {
            return new UpdateInfoBuilder();
        }
    }

    /**
     * Keeps the UpdateInfo so that the listener and signMd5 chosen when the check started are
     * still at hand when the version result comes in.
     */
    private static class UpdateCallback implements com.meituan.android.uptodate.listener.VersionCallback {
        private final UpdateInfo updateInfo;

        UpdateCallback(UpdateInfo updateInfo) {
            this.updateInfo = updateInfo;
        }

        @Override
        public void onVersionInfo(VersionInfo versionInfo) {
            // A null record ends the flow here: no listener is set and handleVersionInfo is not
            // called.
            if (versionInfo != null) {
                // The listener is registered before handleVersionInfo runs. It joins the caller's
                // onViewStateChangeListener with a default UpdateListener, whose dismissal case
                // calls dismissUpdate.
                com.meituan.android.uptodate.UpdateManager.getInstance(AppContext.getContext()).setListener(ObservableHelper.merge(updateInfo.onViewStateChangeListener, new UpdateListener()));
                com.meituan.android.uptodate.UpdateManager.getInstance(AppContext.getContext()).handleVersionInfo(versionInfo, updateInfo.signMd5);
            }
        }
    }
}
