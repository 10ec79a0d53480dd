/*
 * Process-wide event bus: send pushes any object into a PublishSubject that getEvents exposes, so
 * a subscriber gets only events sent after it subscribed. getInstance lazily hands out one shared
 * bus held by InstanceHolder.
 */
package com.synoria.datemyfriend.common.eventbus

import rx.Observable
import rx.subjects.PublishSubject

class RxBus {
    private val subject = PublishSubject.create<Any>()

    fun send(event: Any) {
        subject.onNext(event)
    }

    fun getEvents(): Observable<Any> {
        return subject
    }

    private object InstanceHolder {
        private val bus = RxBus()

        fun getBus(): RxBus {
            return bus
        }
    }

    companion object {

        private val lazyInstance = lazy { InstanceHolder.getBus() }

        fun getInstance(): RxBus {
            return lazyInstance.value
        }
    }
}
