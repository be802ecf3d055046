/*
 * A process-wide event bus on RxJava: there is one shared instance, post pushes any object into a
 * subject, and toObservable filters that stream by class.
 */
package com.dianping.nvnetwork.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 进程内消息总线：post 的对象发给所有订阅了其类型的观察者
 */
public class MessageBus {

    private static final MessageBus INSTANCE = new MessageBus();

    /**
     * SerializedSubject lets several threads call post, and PublishSubject delivers only events
     * posted after a subscription, with no replay.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<Object, Object>(PublishSubject.create());

    public static MessageBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        return bus.ofType(type);
    }
}
