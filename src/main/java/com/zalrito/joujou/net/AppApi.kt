/*
 * Gets the newest app version from the server, passing along the installed versionCode. When the
 * server's version is not higher than the installed one, its url is blanked.
 */
package com.zalrito.joujou.net

import com.zalrito.joujou.Constant
import com.zalrito.joujou.MyApp
import com.zalrito.joujou.models.AppVersion
import com.zalrito.joujou.net.api.AbstractApi
import com.zalrito.joujou.net.api.ApiClient

class AppApi private constructor() : AbstractApi() {
    private object Holder {
        val INSTANCE = AppApi()
    }

    companion object {
        val instance: AppApi by lazy { Holder.INSTANCE }
    }

    fun latestVersion(): AppVersion {
        val versionCode = MyApp.instance.getPackageManager()
                .getPackageInfo(MyApp.instance.getPackageName(), 0)
                .versionCode
        // The installed versionCode is appended directly to the end of the endpoint path.
        val resp = ApiClient.instance.get(Constant.API.LATEST_VERSION + versionCode)

        val version = fromJson(resp, "version", AppVersion::class.java)
        // With 5 installed, a server value of 5 clears url to "", while 6 keeps the url.
        if (version.versionCode <= versionCode) {
            version.url = ""
        }
        return version
    }
}
