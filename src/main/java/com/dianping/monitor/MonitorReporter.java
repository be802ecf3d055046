/*
 * Contract for reporting one network request's measurements. Four report overloads add an optional
 * callsite and sample rate to the same nine values, and getFileName derives a name from a url or
 * path.
 */
package com.dianping.monitor;

public interface MonitorReporter {
	void report(long timestamp, String url, int networkType, int responseType, int errorCode, int responseSize, int costTime, int requestCount, String exception);

    void report(long timestamp, String url, int networkType, int responseType, int errorCode, int responseSize, int costTime, int requestCount, String exception, String callsite);

    void report(long timestamp, String url, int networkType, int responseType, int errorCode, int responseSize, int costTime, int requestCount, String exception, int sampleRate);

    void report(long timestamp, String url, int networkType, int responseType, int errorCode, int responseSize, int costTime, int requestCount, String exception, String callsite, int sampleRate);

    String getFileName(String path);
}
