/*
 * A process-wide event bus: a PublishSubject wrapped in a SerializedSubject, so send may be called
 * from several threads. Subscribers get only the events sent after they subscribe.
 */
package com.solvelia.helper;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * App-wide event bus: "KEY_REFRESH_LIST" strings and updated UserModel objects.
 */
public class RxBus {
    private static final RxBus INSTANCE = new RxBus();

    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void send(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObserverable() {
        return bus;
    }
}
