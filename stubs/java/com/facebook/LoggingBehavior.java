// Stand-in for the Facebook SDK (a sign-in service: not rebuilt), only what the app calls.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS,
    APP_EVENTS
}
