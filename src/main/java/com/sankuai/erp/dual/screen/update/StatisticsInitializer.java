/*
 * Initializes the statistics facade and gets a uuid to it. A uuid already held in AppInfo is
 * passed on at once. Otherwise a UnionIdObserver waits for one, then stores the delivered value in
 * the facade, in AppInfo and in default shared preferences under "uuid".
 */
package com.sankuai.erp.dual.screen.update;

import android.app.Application;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.meituan.android.common.statistics.StatisticsFacade;
import com.meituan.android.common.unionid.UnionIdObserver;
import com.sankuai.erp.platform.AppConfig;
import com.sankuai.erp.platform.AppInfo;
import com.sankuai.erp.platform.component.logging.Logger;

public class StatisticsInitializer {

    private static final String TAG = StatisticsInitializer.class.getSimpleName();

    public static void initStatistics(final Application application) {
        StatisticsFacade.initialize(application);
        // An empty or null uuid means none is cached yet, so the value arrives later through the
        // listener.
        if (TextUtils.isEmpty(AppInfo.uuid)) {
            StatisticsFacade.addUnionIdListener(new UnionIdObserver() {
                @Override
                public void onUnionIdUpdated(String uuid) {
                    Logger.trace(TAG, "[onCall] uuid:" + uuid);
                    StatisticsFacade.updateUuid(uuid);
                    AppInfo.uuid = uuid;
                    // apply() writes in the background, while AppInfo already holds the new value.
                    PreferenceManager
                            .getDefaultSharedPreferences(application)
                            .edit()
                            .putString("uuid", uuid)
                            .apply();
                }
            });
        } else {
            Logger.trace(TAG, "[init] uuid:" + AppInfo.uuid);
            StatisticsFacade.updateUuid(AppInfo.uuid);
        }
        // Runs on both paths, after the uuid handling; the argument depends only on the debug
        // flag.
        StatisticsFacade.setUuid(AppConfig.isDebug() ? "techportal" : "eco");
    }

}
