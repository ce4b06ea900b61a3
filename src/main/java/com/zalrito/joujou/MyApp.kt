/*
 * Installs MultiDex, publishes the application as a process-wide instance and starts Bugtags
 * tracking.
 */
package com.zalrito.joujou

import android.app.Application
import android.support.multidex.MultiDex

import com.bugtags.library.Bugtags
import com.bugtags.library.BugtagsOptions

class MyApp : Application(){

    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this);
        instance = this
        val options = BugtagsOptions.Builder()
                .trackingLocation(true)
                .trackingCrashLog(true)
                .trackingConsoleLog(true)
                .trackingUserSteps(true)
                .trackingNetworkURLFilter("(.*)")
                .build();

        Bugtags.start("YOUR_BUGTAGS_APP_KEY", this, 0, options)

    }

    companion object {
        lateinit var instance :MyApp
            private set
        /**
         * Given the JVM name instanceCall because the property's getter already uses getInstance.
         */
        @JvmName("instanceCall") fun getInstance() = instance
    }
}
