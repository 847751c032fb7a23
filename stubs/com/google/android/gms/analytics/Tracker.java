// Stand-in for the analytics service's tracker: its switches change nothing, as nothing is sent.
package com.google.android.gms.analytics;

/**
 * Keeps no values, unlike the library's Tracker, which stores the fields set on it.
 */
public class Tracker {

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    public void c(boolean enabled) {
    }
}
