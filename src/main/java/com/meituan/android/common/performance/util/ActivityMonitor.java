/*
 * Hooks into every Activity's lifecycle once started. On create and resume it tells the memory
 * monitor, page tracker, scroll tracker and view monitor about the page, named by its class. It
 * also walks the view tree, attaching scroll listeners to list views and a timing WebViewClient
 * wrapper to web views. On pause the same monitors are told the page ended. init must receive the
 * Application before start, or start does nothing.
 */
package com.meituan.android.common.performance.util;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;

import com.meituan.android.common.performance.ListViewOnScrollerListener;
import com.meituan.android.common.performance.WebViewClientAnalyser;
import com.meituan.android.common.performance.collector.traffic.ViewMonitor;
import com.meituan.android.common.performance.fps.ScrollTracker;
import com.meituan.android.common.performance.monitor.page.ApiConfig;
import com.meituan.android.common.performance.monitor.page.MemoryMonitor;
import com.meituan.android.common.performance.tracker.ActivityTracker;

/**
 * The page hooks: while an Activity is shown its frames and traffic are counted and its load
 * timed and its views counted; its ListViews report scrolling and its WebViews their page loads.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    private static final ActivityMonitor INSTANCE = new ActivityMonitor();
    private Application application;
    private boolean started;

    public static ActivityMonitor getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public synchronized void start() {
        // Calling start before init does nothing and can be retried; the started flag keeps the
        // callbacks from being registered twice.
        if (!started && application != null) {
            started = true;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Uses the full class name, so activities with the same simple name in different packages stay
     * distinct.
     */
    private static String name(Activity activity) {
        return activity.getClass().getName();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MemoryMonitor.getInstance().onPageCreated(name(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        final String name = name(activity);
        ApiConfig.setPageName(name);
        ActivityTracker.getInstance().onPageShown(name);
        // Called twice per resume: once with false right away, then with true from a runnable
        // posted to the decor view, which runs later on the main thread.
        MemoryMonitor.getInstance().onPageShown(name, false);
        View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                MemoryMonitor.getInstance().onPageShown(name, true);
            }
        });
        ScrollTracker.getInstance().start();
        ViewMonitor.getInstance().onPageStart(name);
        // Runs on every resume, so views added since the last resume are reached too; the client
        // check below keeps wrappers from stacking.
        hook(decor);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String name = name(activity);
        ScrollTracker.getInstance().trackPage(name, null);
        ViewMonitor.getInstance().onPageStop();
        MemoryMonitor.getInstance().onPageEnd(name);
    }

    /**
     * Depth-first walk: a list view or web view is handled itself and its children are not
     * visited, since the ViewGroup branch is reached only for other groups.
     */
    private void hook(View view) {
        if (view instanceof AbsListView) {
            new ListViewOnScrollerListener().setOnScrollerListener(view);
        } else if (view instanceof WebView && Build.VERSION.SDK_INT >= 26) {
            WebView webView = (WebView) view;
            // An already wrapped client is left alone, so repeated resumes do not nest wrappers.
            if (!(webView.getWebViewClient() instanceof TimedClient)) {
                webView.setWebViewClient(new TimedClient(webView.getWebViewClient()));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hook(group.getChildAt(i));
            }
        }
    }

    /** Hands the page's load events to WebViewClientAnalyser, then to the page's own client. */
    private static class TimedClient extends WebViewClient {
        private final WebViewClient client;
        private final WebViewClientAnalyser analyser = new WebViewClientAnalyser();

        TimedClient(WebViewClient client) {
            // A WebView with no client gets a default WebViewClient as its delegate, so forwarding
            // never hits null.
            this.client = client == null ? new WebViewClient() : client;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            analyser.shouldOverrideUrlLoading(request.getUrl().toString());
            // The analyser sees the URL first; the wrapped client's answer decides whether loading
            // is overridden.
            return client.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            analyser.onPageStarted(url);
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            analyser.onPageFinished(url);
            client.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame errors are counted; subresource errors still reach the wrapped
            // client.
            if (request.isForMainFrame()) {
                analyser.onReceivedError(request.getUrl().toString(), error.getErrorCode());
            }
            client.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
