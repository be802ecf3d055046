/*
 * Carries one lag summary, for a single page or for the whole session, and renders it as a JSON
 * object of type "lag" with every figure under "tags". Durations are stored in nanoseconds and
 * converted to milliseconds when read through the period getters or when serialized. The scroll
 * fields mirror the overall ones but cover only frames counted while scrolling.
 */
package com.meituan.android.common.performance.fps;

import android.text.TextUtils;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.util.Logger;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FpsEntity extends BaseEntity {

    private int badFrameCount;            // 单个页面 (Activity) 内掉帧数
    private int totalFrameCount;          // 单个页面 (Activity) 内总帧数
    /**
     * When filled by FpsMonitor these are ten-slot arrays sorted in descending order, with unused
     * slots left at zero and values in nanoseconds.
     */
    private long[] topBadFrame;    // Top N 卡顿帧
    private long badPeriod;               // 单个页面 (Activity) 内 掉帧周期
    private long totalPeriod;             // 单个页面 (Activity) 总时间

    private long[] topBadPeriod;   // Top N 卡顿周期

    private int scrollBadFrameCount;            // 单个页面 (Activity) 滚动掉帧数
    private int scrollTotalFrameCount;          // 单个页面 (Activity) 滚动总帧数
    private long[] scrollTopBadFrame;    // Top N 滚动卡顿帧
    private long scrollBadPeriod;               // 单个页面 (Activity) 内 滚动掉帧周期
    private long scrollTotalPeriod;             // 单个页面 (Activity) 滚动总时间

    private long[] scrollTopBadPeriod;   // Top N 滚动卡顿周期

    private String name;                  // 页面（Activity）名
    private String fragment;              // Top Fragment

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getBadFrameCount() {
        return badFrameCount;
    }

    public void setBadFrameCount(int badFrameCount) {
        this.badFrameCount = badFrameCount;
    }

    public int getTotalFrameCount() {
        return totalFrameCount;
    }

    public void setTotalFrameCount(int totalFrameCount) {
        this.totalFrameCount = totalFrameCount;
    }

    public long getBadPeriod() {
        // TimeUnit conversion truncates. 16,666,666 ns reads as 16 ms, and any value under
        // 1,000,000 ns reads as 0.
        return TimeUnit.MILLISECONDS.convert(badPeriod, TimeUnit.NANOSECONDS);
    }

    public void setBadPeriod(long badPeriod) {
        this.badPeriod = badPeriod;
    }

    public long getTotalPeriod() {
        return TimeUnit.MILLISECONDS.convert(totalPeriod, TimeUnit.NANOSECONDS);
    }

    public void setTotalPeriod(long totalPeriod) {
        this.totalPeriod = totalPeriod;
    }

    public long[] getTopBadFrame() {
        // Returns the raw nanosecond array, unlike the period getters, which convert to
        // milliseconds.
        return topBadFrame;
    }

    public void setTopBadFrame(long[] topBadFrame) {
        this.topBadFrame = topBadFrame;
    }

    public long[] getTopBadPeriod() {
        return topBadPeriod;
    }

    public int getScrollBadFrameCount() {
        return scrollBadFrameCount;
    }

    public void setScrollBadFrameCount(int scrollBadFrameCount) {
        this.scrollBadFrameCount = scrollBadFrameCount;
    }

    public int getScrollTotalFrameCount() {
        return scrollTotalFrameCount;
    }

    public void setScrollTotalFrameCount(int scrollTotalFrameCount) {
        this.scrollTotalFrameCount = scrollTotalFrameCount;
    }

    public long getScrollBadPeriod() {
        return TimeUnit.MILLISECONDS.convert(scrollBadPeriod, TimeUnit.NANOSECONDS);
    }

    public void setScrollBadPeriod(long scrollBadPeriod) {
        this.scrollBadPeriod = scrollBadPeriod;
    }

    public long getScrollTotalPeriod() {
        return TimeUnit.MILLISECONDS.convert(scrollTotalPeriod, TimeUnit.NANOSECONDS);
    }

    public void setScrollTotalPeriod(long scrollTotalPeriod) {
        this.scrollTotalPeriod = scrollTotalPeriod;
    }

    public long[] getScrollTopBadFrame() {
        return scrollTopBadFrame;
    }

    public void setScrollTopBadFrame(long[] scrollTopBadFrame) {
        this.scrollTopBadFrame = scrollTopBadFrame;
    }

    public long[] getScrollTopBadPeriod() {
        return scrollTopBadPeriod;
    }

    public void setScrollTopBadPeriod(long[] scrollTopBadPeriod) {
        this.scrollTopBadPeriod = scrollTopBadPeriod;
    }

    public void setTopBadPeriod(long[] topBadPeriod) {
        this.topBadPeriod = topBadPeriod;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    @Override
    public JSONObject toJson() {
        // Builds {"type":"lag","tags":{...}}. If a JSONException occurs it is logged, and the
        // object is returned as filled so far.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject tags = new JSONObject();
            jsonObject.put("type", "lag");

            long[] topFrames = getTopBadFrame();
            JSONArray frameArray = new JSONArray();
            // The arrays are iterated directly, so they must be non-null. Non-positive slots are
            // skipped, so a page with two slow frames yields a two-element array. Each kept value
            // is converted, for example 48,000,000 ns becomes 48.
            for (long l : topFrames) {
                if (l > 0) {
                    frameArray.put(TimeUnit.MILLISECONDS.convert(l, TimeUnit.NANOSECONDS));
                }
            }

            long[] topPeriods = getTopBadPeriod();
            JSONArray periodJson = new JSONArray();
            for (long l : topPeriods) {
                if (l > 0) {
                    periodJson.put(TimeUnit.MILLISECONDS.convert(l, TimeUnit.NANOSECONDS));
                }
            }

            // A name that was never set is null here. JSONObject.put with a null value removes the
            // key, so "pageName" is then absent.
            tags.put("pageName", getName());
            // Written only when non-empty. Session entities never set a fragment.
            if (!TextUtils.isEmpty(fragment)) {
                tags.put("fragment", fragment);
            }
            tags.put("badFrameCount", getBadFrameCount());
            tags.put("badPeriod", getBadPeriod());
            tags.put("totalFrameCount", getTotalFrameCount());
            tags.put("totalPeriod", getTotalPeriod());
            tags.put("topBadFrame", frameArray);
            tags.put("topBadPeriod", periodJson);

            // Scroll keys appear only when scroll time was accumulated, so a page that never
            // scrolled gets no scroll fields. The test uses the raw nanosecond field, so even
            // 500,000 ns of scroll time, which reads as 0 ms, still includes the block.
            if (scrollTotalPeriod > 0) {
                long[] scrollTopFrames = getScrollTopBadFrame();
                JSONArray scrollFrameArray = new JSONArray();
                for (long l : scrollTopFrames) {
                    if (l > 0) {
                        scrollFrameArray.put(TimeUnit.MILLISECONDS.convert(l, TimeUnit.NANOSECONDS));
                    }
                }

                long[] scrollTopPeriods = getScrollTopBadPeriod();
                JSONArray scrollPeriodJson = new JSONArray();
                for (long l : scrollTopPeriods) {
                    if (l > 0) {
                        scrollPeriodJson.put(TimeUnit.MILLISECONDS.convert(l, TimeUnit.NANOSECONDS));
                    }
                }

                tags.put("scrollBadFrameCount", getScrollBadFrameCount());
                tags.put("scrollBadPeriod", getScrollBadPeriod());
                tags.put("scrollTotalFrameCount", getScrollTotalFrameCount());
                tags.put("scrollTotalPeriod", getScrollTotalPeriod());
                tags.put("scrollTopBadFrame", scrollFrameArray);
                tags.put("scrollTopBadPeriod", scrollPeriodJson);
            }

            jsonObject.put("tags", tags);
        } catch (JSONException e) {
            Logger.error("FpsEntity", "FpsEntiry - toJson : " + e.getMessage(), e);
        }
        return jsonObject;
    }

}
