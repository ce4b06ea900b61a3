/*
 * Stand-in for Bugtags (com.bugtags.library), a crash-report service no registry serves. Written
 * from its callers (MyApp, page/BaseAct): the app starts it and reports each resume, pause and
 * touch. This stand-in sends nothing anywhere; it only lets those calls run.
 */
package com.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

public class Bugtags {

    public static void start(String appKey, Application application, int invokeEvent, BugtagsOptions options) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
