// Stand-in for the Instabug library (not served here): keeps the app token and invocation events, gives the
// app's locale; no report service.
package com.instabug.library;

import android.app.Application;
import android.content.Context;

import com.instabug.library.invocation.InstabugInvocationEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Instabug {
    private static volatile String appToken;
    private final List<InstabugInvocationEvent> invocationEvents;

    private Instabug(List<InstabugInvocationEvent> invocationEvents) {
        this.invocationEvents = invocationEvents;
    }

    /** The token given to the last Builder.build(), or null before it. */
    public static String getAppToken() {
        return appToken;
    }

    /** The locale of the given context (no other locale can be set here). */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public List<InstabugInvocationEvent> getInvocationEvents() {
        return invocationEvents;
    }

    public static class Builder {
        private final String token;
        private InstabugInvocationEvent[] events = new InstabugInvocationEvent[0];

        public Builder(Application application, String token) {
            this.token = token;
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            this.events = events.clone();
            return this;
        }

        public Instabug build() {
            appToken = token;
            return new Instabug(Collections.unmodifiableList(Arrays.asList(events)));
        }
    }
}
