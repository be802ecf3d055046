/*
 * Measures frame pacing per page and per session from Choreographer timestamps and reports lag
 * statistics. Frame times, page events and window changes all arrive as messages on a handler
 * bound to BootstrapHelper's looper, so state updates driven by messages run on that one thread in
 * queue order. start registers for frames and opens a page. recordFrame counts frames and slow
 * frames, and finds lag periods with a sliding window. isAvailable ends the page: the page entity
 * is queued to the uploader and a session snapshot is saved to FpsStorage. Through the ReportItem
 * interface, getBody returns the session data and getUrl returns stored entries.
 */
package com.meituan.android.common.performance.fps;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meituan.android.common.performance.config.PerformanceConfig;
import com.meituan.android.common.performance.config.PerformanceManager;
import com.meituan.android.common.performance.config.ReleaseListener;
import com.meituan.android.common.performance.monitor.BaseModule;
import com.meituan.android.common.performance.report.BootstrapHelper;
import com.meituan.android.common.performance.report.FpsStorage;
import com.meituan.android.common.performance.report.ReportItem;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * 统计每个页面及整个 session 的帧率与卡顿情况。
 * </p>
 */
public class FpsMonitor extends BaseModule implements ReleaseListener, ReportItem, FrameCallbackManager.FrameListener {

    // 状态：1 空闲，2 统计中
    private int status;
    // 是否在滚动
    private boolean scrolling;
    // 滑动窗口时长（纳秒），默认500ms
    private long windowNanos;
    // 滑动窗口内期望的最少帧数，默认15帧，少于这个值代表出现卡顿
    private int windowFrameCount;
    // 记录帧时间
    private LinkedList<Long> frameTimes = new LinkedList<>();
    // 当前页 页名、帧数、时长
    private String activity;
    /**
     * Per-page fields are reset by resetPage at the first frame after each start. Session fields
     * are reset only in getBody. All durations are in nanoseconds.
     */
    private String fragment;
    private int pageBadFrameCount;
    private int pageTotalFrameCount;
    private long pageBadPeriod;
    /**
     * Timestamp of the previous frame. Zero means the next frame is the first of a new page.
     */
    private long lastFrameTime;
    private long pageTotalPeriod;
    /**
     * Timestamp where the current lag began, or 0 when no lag is open. pageScrollBadStartTime
     * follows the same rule.
     */
    private long pageBadStartTime;
    /**
     * Top-ten lists kept in descending order by updateTopList.
     */
    private long[] pageTopBadFrame = new long[10];
    private long[] pageTopBadPeriod = new long[10];
    private int pageScrollBadFrameCount;
    private int pageScrollTotalFrameCount;
    private long pageScrollBadPeriod;
    private long pageScrollTotalPeriod;
    private long pageScrollBadStartTime;
    private long[] pageScrollTopBadFrame = new long[10];
    private long[] pageScrollTopBadPeriod = new long[10];
    // 本次session所有页面次数、帧数、时长
    private int sessionBadFrameCount;
    private int sessionTotalFrameCount;
    private long sessionBadPeriod;
    private long sessionTotalPeriod;
    private long[] sessionTopBadFrame = new long[10];
    private long[] sessionTopBadPeriod = new long[10];
    private int sessionScrollBadFrameCount;
    private int sessionScrollTotalFrameCount;
    private long sessionScrollBadPeriod;
    private long sessionScrollTotalPeriod;
    private long[] sessionScrollTopBadFrame = new long[10];
    private long[] sessionScrollTopBadPeriod = new long[10];
    /**
     * Stays null when BootstrapHelper offers no looper. Then every public entry point does nothing
     * and no statistics are collected.
     */
    private Handler handler;

    @Override
    public void init() {
        super.init();
        PerformanceManager.addReleaseCallback(this);
        // bootstrap
        BootstrapHelper.getInstance().register(this);
        uploader.setType("fps");
        uploader.setEnabled(true);
        status = 1;
        Looper looper = BootstrapHelper.getInstance().getLooper();
        if (null != looper) {
            // 创建子线程looper MessageQueue
            handler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg != null) {
                        switch (msg.what) {
                            // Message codes: 2 starts counting, 3 ends the page, 4 is a frame, 5
                            // is a window length in ms, 6 an activity name, 7 and 8 start and stop
                            // scrolling, 9 a fragment. Callers can post the payload-free codes,
                            // such as 7 and 8, through sendEvent.
                            case 3: // 结束页面
                                finishPage();
                                break;
                            case 2: // 开始统计
                                // A repeated start while counting keeps the current page.
                                // Otherwise lastFrameTime is set to 0, so the next frame calls
                                // resetPage.
                                if (status != 2) {
                                    status = 2;
                                    lastFrameTime = 0;
                                }
                                break;
                            case 5: // 更新滑动窗口时长
                                if (msg.obj instanceof Long) {
                                    updateWindow((Long) msg.obj);
                                }
                                break;
                            case 6: // 更新页面名
                                if (msg.obj instanceof String) {
                                    activity = (String) msg.obj;
                                }
                                break;
                            case 7: // 开始滚动
                                scrolling = true;
                                break;
                            case 8: // 停止滚动
                                scrolling = false;
                                break;
                            case 9: // 更新 Fragment
                                if (msg.obj instanceof String) {
                                    fragment = (String) msg.obj;
                                }
                                break;
                            case 4: // 帧回调
                                // msg.obj is the Long boxed by doFrame.
                                recordFrame((Long) msg.obj);
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
            // Queues the default window of 500 ms (15 frames) at init.
            Message message = Message.obtain();
            message.what = 5;
            message.obj = 500L;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onRelease() {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 5;
            // Applies the configured threshold as the window length in ms. The handler ignores it
            // unless it arrives as a Long, and updateWindow ignores it unless it is positive.
            message.obj = PerformanceConfig.getInstance().getSwitches().getFpsThreshold();
            handler.sendMessage(message);
        }
    }

    public void sendEvent(int what) {
        if (null != handler) {
            handler.sendEmptyMessage(what);
        }
    }

    private void updateWindow(long milli) {
        // Converts a window length in ms to nanoseconds and to the least frame count expected at
        // 30 fps. 500 gives 500,000,000 ns and 500*30/1000 = 15 frames; 100 gives 3. A
        // non-positive value leaves the previous window in place.
        if (milli > 0) {
            windowNanos = TimeUnit.NANOSECONDS.convert(milli, TimeUnit.MILLISECONDS);
            windowFrameCount = (int) (milli * 30 / 1000);
        }
    }

    @Override
    public boolean start() {
        // Registers as the frame listener, which FrameCallbackManager keeps only if none is set
        // yet, and asks the handler thread to begin counting. Returns true even without a handler.
        FrameCallbackManager.getInstance().addListener(this);
        if (null != handler) {
            handler.sendEmptyMessage(2);
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        if (null != handler) {
            // Serves as the page-end hook: it queues finishPage and returns true.
            handler.sendEmptyMessage(3);
        }
        return true;
    }

    public void setActivity(String activity) {
        if (null != handler) {
            Message message = Message.obtain();
            message.what = 6;
            message.obj = activity;
            handler.sendMessage(message);
        }
    }

    public void setFragment(String fragment) {
        if (null != handler) {
            Message message = Message.obtain();
            message.what = 9;
            message.obj = fragment;
            handler.sendMessage(message);
        }
    }

    @Override
    public void doFrame(long l) {
        // Runs on the Choreographer's thread and only forwards the frame time in ns, so state
        // changes happen on the handler thread.
        if (null != handler) {
            Message message = Message.obtain();
            message.what = 4;
            message.obj = l;
            handler.sendMessage(message);
        }
    }

    /**
     * 业务处理
     */
    private void recordFrame(long l) {
        // Frames that arrive while idle (status 1) are dropped, so nothing is counted between
        // finishPage and the next start.
        if (status == 2) {
            if (lastFrameTime == 0) {
                // 第一次记录
                lastFrameTime = l;
                resetPage();
            } else {
                // The first frame only sets the baseline. Intervals are measured from the next
                // frame on.
                long t = l - lastFrameTime;
                lastFrameTime = l;
                // An interval under 15 ms is skipped: it is neither counted nor added to any
                // period. lastFrameTime still advances, so the next interval is measured from this
                // frame.
                if (t >= 15000000) {
                    // 1/60s = 16.7ms = 16 666 666 ns
                    // 1/30s = 33.3ms = 33 333 333 ns
                    pageTotalPeriod += t;
                    sessionTotalPeriod += t;
                    if (scrolling) {
                        pageScrollTotalPeriod += t;
                        ++pageScrollTotalFrameCount;
                        sessionScrollTotalPeriod += t;
                        ++sessionScrollTotalFrameCount;
                    }

                    // frameTimes holds the timestamps in the current window. The number of
                    // intervals in the window is size minus one.
                    frameTimes.add(l);

                    // Once the window spans at least windowNanos it is judged. With the 500 ms
                    // window, 16 or more intervals means a normal pace, and 15 or fewer means lag.
                    if (frameTimes.getLast() - frameTimes.getFirst() >= windowNanos) {
                        // 满足一个滑动窗口条件
                        if (((frameTimes.size() - 1) > windowFrameCount) && pageBadStartTime > 0) {
                            // 帧率恢复正常
                            if (pageBadStartTime > 0) {
                                // 上个窗口出现卡顿
                                long dt = frameTimes.getLast() - pageBadStartTime;
                                // A lag runs from the end of the first short window to the end of
                                // the first full window after it. For example, a start at 1,000 ms
                                // and a recovery at 1,700 ms add 700 ms (in ns) to the bad period
                                // and offer it to both top lists.
                                updateTopList(dt, pageTopBadPeriod);
                                updateTopList(dt, sessionTopBadPeriod);
                                pageBadPeriod += dt;
                                sessionBadPeriod += dt;
                                pageBadStartTime = 0;
                            }
                            // A scroll lag ends with the page lag, whether or not scrolling
                            // stopped first.
                            if (pageScrollBadStartTime > 0) {
                                // 上个窗口出现卡顿
                                long scrollDt = frameTimes.getLast() - pageScrollBadStartTime;
                                updateTopList(scrollDt, pageScrollTopBadPeriod);
                                updateTopList(scrollDt, sessionScrollTopBadPeriod);
                                pageScrollBadPeriod += scrollDt;
                                sessionScrollBadPeriod += scrollDt;
                                pageScrollBadStartTime = 0;
                            }
                        } else if ((frameTimes.size() - 1) <= windowFrameCount) {
                            // 窗口内帧数不足，记录卡顿开始时间
                            if (pageBadStartTime == 0) {
                                // The start is kept across further short windows, so one long lag
                                // is recorded as one period, not several.
                                pageBadStartTime = frameTimes.getLast();
                            }

                            // 滚动中 未记录开始时间
                            if (scrolling && pageScrollBadStartTime == 0) {
                                // A scroll lag opens only if scrolling is on when a short window
                                // is judged. If scrolling begins in the middle of a lag, the
                                // scroll lag starts at the next short window.
                                pageScrollBadStartTime = frameTimes.getLast();
                            }
                        }
                        // Slides the window by dropping the oldest timestamps until the span falls
                        // below windowNanos. The newest frame stays.
                        do {
                            frameTimes.removeFirst();
                        } while (frameTimes.getLast() - frameTimes.getFirst() >= windowNanos);
                    }

                    // Each interval of 15 ms or more counts as a frame, whether or not a window
                    // was judged.
                    ++pageTotalFrameCount;
                    ++sessionTotalFrameCount;
                    // An interval of 33 ms or more is a bad frame, and its length goes into the
                    // top-ten lists. For example, 50,000,000 ns counts and 30,000,000 ns does not.
                    if (t >= 33000000) {
                        // 掉帧了
                        ++pageBadFrameCount;
                        ++sessionBadFrameCount;
                        // 记录topN
                        updateTopList(t, pageTopBadFrame);
                        updateTopList(t, sessionTopBadFrame);
                        if (scrolling) {
                            ++pageScrollBadFrameCount;
                            ++sessionScrollBadFrameCount;
                            updateTopList(t, pageScrollTopBadFrame);
                            updateTopList(t, sessionScrollTopBadFrame);
                        }
                    }
                }
            }
        }
    }

    private void resetPage() {
        // Starts a new page: per-page counters go to zero, the top arrays are replaced rather than
        // cleared, and the window is emptied. Session fields are untouched.
        pageBadFrameCount = 0;
        pageTotalFrameCount = 0;
        pageBadPeriod = 0;
        pageTotalPeriod = 0;
        pageBadStartTime = 0;
        pageTopBadFrame = new long[10];
        pageTopBadPeriod = new long[10];

        pageScrollBadFrameCount = 0;
        pageScrollTotalFrameCount = 0;
        pageScrollBadPeriod = 0;
        pageScrollTotalPeriod = 0;
        pageScrollBadStartTime = 0;
        pageScrollTopBadFrame = new long[10];
        pageScrollTopBadPeriod = new long[10];

        frameTimes.clear();
    }

    private void updateTopList(long target, long[] topList) {
        // Inserts target into a descending array by swapping it with each smaller entry, so the
        // smallest value falls off the end. For example, [50,30,0] with 40 becomes [50,40,30]. A
        // target no larger than every slot changes nothing.
        for (int i = 0; i < topList.length; ++i) {
            if (target > topList[i]) {
                long temp = topList[i];
                topList[i] = target;
                target = temp;
            }
        }
    }

    /**
     * 结束页面
     */
    private void finishPage() {
        // The status goes idle first, so frames still queued behind this message are ignored. A
        // page with no counted frames reports nothing.
        status = 1;
        if (pageTotalFrameCount != 0) {
            // 有帧数据才上报
            reportPage();
            // Saves the session totals so far to FpsStorage each time a page ends. The session
            // counters keep growing until getBody resets them.
            reportSession();
        }
    }

    private void reportSession() {
        if (sessionTotalFrameCount != 0) {
            FpsEntity bodyEntity = new FpsEntity();
            bodyEntity.setName("session");
            bodyEntity.setBadFrameCount(sessionBadFrameCount);
            bodyEntity.setTotalFrameCount(sessionTotalFrameCount);
            bodyEntity.setBadPeriod(sessionBadPeriod);
            bodyEntity.setTotalPeriod(sessionTotalPeriod);
            bodyEntity.setTopBadPeriod(sessionTopBadPeriod);
            bodyEntity.setTopBadFrame(sessionTopBadFrame);
            bodyEntity.setScrollBadFrameCount(sessionScrollBadFrameCount);
            bodyEntity.setScrollTotalFrameCount(sessionScrollTotalFrameCount);
            bodyEntity.setScrollBadPeriod(sessionScrollBadPeriod);
            bodyEntity.setScrollTotalPeriod(sessionScrollTotalPeriod);
            bodyEntity.setScrollTopBadPeriod(sessionScrollTopBadPeriod);
            bodyEntity.setScrollTopBadFrame(sessionScrollTopBadFrame);
            FpsStorage.save(bodyEntity.toJson().toString());
        }
    }

    private void reportPage() {
        // The page entity goes straight to the uploader, while session data goes through
        // FpsStorage.
        FpsEntity bodyEntity = new FpsEntity();
        bodyEntity.setName(activity);
        bodyEntity.setFragment(fragment);
        bodyEntity.setBadFrameCount(pageBadFrameCount);
        bodyEntity.setTotalFrameCount(pageTotalFrameCount);
        bodyEntity.setBadPeriod(pageBadPeriod);
        bodyEntity.setTotalPeriod(pageTotalPeriod);
        bodyEntity.setTopBadPeriod(pageTopBadPeriod);
        bodyEntity.setTopBadFrame(pageTopBadFrame);
        bodyEntity.setScrollBadFrameCount(pageScrollBadFrameCount);
        bodyEntity.setScrollTotalFrameCount(pageScrollTotalFrameCount);
        bodyEntity.setScrollBadPeriod(pageScrollBadPeriod);
        bodyEntity.setScrollTotalPeriod(pageScrollTotalPeriod);
        bodyEntity.setScrollTopBadPeriod(pageScrollTopBadPeriod);
        bodyEntity.setScrollTopBadFrame(pageScrollTopBadFrame);
        // The entity holds the current top arrays. resetPage later replaces these arrays instead
        // of zeroing them, so the queued entity keeps this page's values.
        uploader.offer(bodyEntity);
    }

    @Override
    public String getBody() {
        // Returns "" when the session has no frames. Otherwise it serializes the session and then
        // zeroes every session field, so the next body starts from zero.
        if (sessionTotalFrameCount == 0) {
            return "";
        } else {
            FpsEntity bodyEntity = new FpsEntity();
            bodyEntity.setName("session");
            bodyEntity.setBadFrameCount(sessionBadFrameCount);
            bodyEntity.setTotalFrameCount(sessionTotalFrameCount);
            bodyEntity.setBadPeriod(sessionBadPeriod);
            bodyEntity.setTotalPeriod(sessionTotalPeriod);
            bodyEntity.setTopBadPeriod(sessionTopBadPeriod);
            bodyEntity.setTopBadFrame(sessionTopBadFrame);
            bodyEntity.setScrollBadFrameCount(sessionScrollBadFrameCount);
            bodyEntity.setScrollTotalFrameCount(sessionScrollTotalFrameCount);
            bodyEntity.setScrollBadPeriod(sessionScrollBadPeriod);
            bodyEntity.setScrollTotalPeriod(sessionScrollTotalPeriod);
            bodyEntity.setScrollTopBadPeriod(sessionScrollTopBadPeriod);
            bodyEntity.setScrollTopBadFrame(sessionScrollTopBadFrame);
            sessionBadFrameCount = 0;
            sessionTotalFrameCount = 0;
            sessionBadPeriod = 0;
            sessionTotalPeriod = 0;
            sessionTopBadFrame = new long[10];
            sessionTopBadPeriod = new long[10];
            sessionScrollBadFrameCount = 0;
            sessionScrollTotalFrameCount = 0;
            sessionScrollBadPeriod = 0;
            sessionScrollTotalPeriod = 0;
            sessionScrollTopBadFrame = new long[10];
            sessionScrollTopBadPeriod = new long[10];
            return bodyEntity.toJson().toString();
        }
    }

    @Override
    public String getType() {
        return "logs";
    }

    @Override
    public void send() {
        // Clears all stored entries. getUrl hands them out one at a time before that.
        FpsStorage.clear();
    }

    @Override
    public String getUrl() {
        // Returns the first stored entry, or null when storage is empty.
        List<String> list = FpsStorage.loadAll();
        if (list.size() > 0) {
            // 一条一条上报
            return list.get(0);
        }
        return null;
    }


    @Override
    public void release() {
        // Stops frame delivery by releasing the shared FrameCallbackManager, which also drops that
        // singleton, and unregisters from the bootstrap helper.
        super.release();
        FrameCallbackManager.getInstance().release();
        BootstrapHelper.getInstance().unregister(this);
    }

}
