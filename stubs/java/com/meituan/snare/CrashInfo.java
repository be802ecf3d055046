package com.meituan.snare;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * Stand-in for the crash SDK's crash record (outside code): the crash's stack trace and an id.
 */
public class CrashInfo {
    private final String log;
    private final String guid = UUID.randomUUID().toString();

    public CrashInfo(Throwable crash) {
        StringWriter writer = new StringWriter();
        crash.printStackTrace(new PrintWriter(writer));
        log = writer.toString();
    }

    public String getLog() {
        return log;
    }

    public String getGuid() {
        return guid;
    }
}
