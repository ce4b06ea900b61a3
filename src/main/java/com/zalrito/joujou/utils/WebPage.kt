/*
 * Opens a URL in a FinestWebView page with the share, copy-link, find, refresh and open-with menu
 * items hidden.
 */
package com.zalrito.joujou.utils

import android.content.Context
import com.thefinestartist.finestwebview.FinestWebView

class WebPage {

    companion object {
        fun launch(context: Context, url: String) {
            FinestWebView.Builder(context)
                    .showMenuShareVia(false)
                    .showMenuCopyLink(false)
                    .showMenuFind(false)
                    .showMenuRefresh(false)
                    .showMenuOpenWith(false)
                    .show(url)
        }
    }

}
