/*
 * Holds the six known log type names; ConfigFetcher stores one enable flag per name.
 */
package com.dianping.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogTypes {
    public final static List<String> types = Collections.unmodifiableList(new ArrayList<>(Arrays.asList("base", "crash", "codelog", "anr", "jni", "push")));
}
