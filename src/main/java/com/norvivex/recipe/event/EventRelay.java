package com.norvivex.recipe.event;

import io.reactivex.a_2;

public class EventRelay {

    private io.reactivex.e.a<Object> subject = io.reactivex.e.a.b();

    public void publish(Object event) {
        subject.a(event);
    }

    public a_2<Object> observe() {
        return subject;
    }

}
