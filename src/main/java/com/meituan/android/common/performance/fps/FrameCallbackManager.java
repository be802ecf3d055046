/*
 * Bridges Choreographer frame callbacks to a single FrameListener. A FrameCallback that posts
 * itself again after each frame hands each frame's time in nanoseconds to the listener. Setup
 * happens on API 16 and above, and only when the singleton is first created on the main thread.
 * release stops the chain and drops the singleton, so a later getInstance builds a new one.
 */
package com.meituan.android.common.performance.fps;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;
import android.view.Choreographer;

import com.meituan.android.common.performance.util.Logger;

/**
 * <p>
 * 帧监听 ( ASOP Choreographer.FrameCallback )
 * </p>
 */
public class FrameCallbackManager {

    private Choreographer.FrameCallback frameCallback;
    /**
     * True only when init obtained both a Choreographer and a callback. addListener does nothing
     * otherwise.
     */
    private boolean started = false;
    private Choreographer choreographer;
    private static volatile FrameCallbackManager instance;

    private FrameCallbackManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            init();
        }
    }


    public static FrameCallbackManager getInstance() {
        if (instance == null) {
            synchronized (FrameCallbackManager.class) {
                if (instance == null) {
                    instance = new FrameCallbackManager();
                }
            }
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init() {
        // Choreographer.getInstance binds to the calling thread's looper, so setup is limited to
        // the main thread. An instance created on another thread keeps started false for its whole
        // life.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                choreographer = Choreographer.getInstance();
                frameCallback = new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long l) {
                        // The callback posts itself again only while a listener is set, so
                        // clearing the listener ends the chain at the next frame.
                        if (listener != null) {
                            listener.doFrame(l);
                            choreographer.postFrameCallback(frameCallback);
                        }
                    }
                };
            } catch (Throwable e) {
                Logger.error(FrameCallbackManager.class.getSimpleName(), e.toString());
            }
            if (null != choreographer && frameCallback != null) {
                started = true;
            }
        }
    }


    private FrameListener listener;

    public static interface FrameListener {
        /**
         * 每一帧回调一次
         *
         * @param l 帧时间（纳秒）
         */
        void doFrame(long l);
    }

    public void addListener(FrameListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postCallback(listener);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postCallback(FrameListener listener) {
        // Only the first listener is kept and later calls are ignored. Swapping listeners takes
        // release and a new instance.
        if (started && this.listener == null) {
            this.listener = listener;
            if (null != frameCallback) {
                choreographer.postFrameCallback(frameCallback);
            }
        }
    }

    public void release() {
        // Clearing the listener stops further reposting. With instance set to null, the next
        // getInstance runs init again, which has to happen on the main thread to succeed.
        listener = null;
        frameCallback = null;
        instance = null;
    }

}
