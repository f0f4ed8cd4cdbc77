/*
 * Broadcasts any event object to current subscribers, who get only events published after they
 * subscribe.
 */
package com.norvivex.recipe.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class EventRelay {

    private PublishSubject<Object> subject = PublishSubject.create();

    public void publish(Object event) {
        subject.onNext(event);
    }

    public Observable<Object> observe() {
        return subject;
    }

}
