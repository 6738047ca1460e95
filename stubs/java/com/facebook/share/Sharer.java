// Stand-in for the Facebook SDK (a sign-in service: not rebuilt), only what the app calls.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
