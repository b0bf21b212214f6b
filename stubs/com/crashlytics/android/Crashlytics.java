package com.crashlytics.android;

/**
 * Stand-in for the crash-report service's client, which is not served here. It holds only the
 * member the app calls, and keeps nothing: no crash report is ever sent from this build.
 */
public class Crashlytics {

    public static void setString(String key, String value) {
    }
}
