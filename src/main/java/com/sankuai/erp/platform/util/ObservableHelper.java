/*
 * Combines two listener objects into one dynamic proxy that forwards each interface call to both
 * of them in turn.
 */
package com.sankuai.erp.platform.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 合并两个同类型的监听
 */
public class ObservableHelper {

    /**
     * 返回同时通知 first 与 second 的代理，返回值以 first 为准；任一为 null 时返回另一个
     */
    @SuppressWarnings("unchecked")
    public static <T> T merge(final T first, final T second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // Only first's class chain is scanned for interfaces. The LinkedHashSet drops an interface
        // repeated up the hierarchy, which Proxy would otherwise reject as a duplicate.
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> type = first.getClass(); type != null; type = type.getSuperclass()) {
            interfaces.addAll(Arrays.asList(type.getInterfaces()));
        }
        return (T) Proxy.newProxyInstance(first.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // First always runs before second, and its return value is the one the
                        // caller sees. If first throws, the exception propagates from here and
                        // second is not called. Object methods such as toString also pass through
                        // here.
                        Object result = method.invoke(first, args);
                        method.invoke(second, args);
                        return result;
                    }
                });
    }
}
