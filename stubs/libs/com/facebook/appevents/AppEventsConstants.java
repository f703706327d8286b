// Stand-in for Facebook App Events (not served here): the event names the app reads.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_SUBSCRIBE = "Subscribe";
}
