/*
 * Keeps one process-wide FirebaseAnalytics instance: init must run with a Context first, or
 * getInstance returns null.
 */
package com.norroto.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    private static FirebaseAnalytics firebaseAnalytics;
    public static void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static FirebaseAnalytics getInstance() {
        return firebaseAnalytics;
    }
}
