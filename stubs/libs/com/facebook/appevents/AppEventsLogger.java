// Stand-in for Facebook App Events (not served here): logs each event and its parameters.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Writes only to logcat; the library queues events for upload to Facebook.
        Log.i("AppEventsLogger", "event " + eventName + " " + parameters);
    }
}
