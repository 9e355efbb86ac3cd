// Stand-in for the Flurry analytics SDK: no server is reached; each session, event and error is
// logged (tag FlurryAgent) as the analytics server would receive it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static boolean logEnabled = true, logEvents = true;
    private static int logLevel = Log.WARN;

    public static void onStartSession(Context context, String apiKey) {
        send("session started for " + apiKey);
    }

    public static void onEndSession(Context context) {
        send("session ended");
    }

    public static void logEvent(String event) {
        logEvent(event, null, false);
    }

    public static void logEvent(String event, Map<String, String> params) {
        logEvent(event, params, false);
    }

    public static void logEvent(String event, boolean timed) {
        logEvent(event, null, timed);
    }

    /**
     * Here timed only adds the word timed to the log line, while Flurry measures a timed event
     * until endTimedEvent is called, which this stub lacks.
     */
    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        if (logEvents)
            send("event " + event + " " + params + (timed ? " timed" : ""));
    }

    public static void onError(String errorId, String message, String errorClass) {
        send("error " + errorId + " " + message + " " + errorClass);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static void send(String what) {
        if (logEnabled)
            Log.println(logLevel, "FlurryAgent", what);
    }
}
