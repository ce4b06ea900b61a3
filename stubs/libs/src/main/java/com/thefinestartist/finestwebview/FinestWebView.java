/*
 * Stand-in for FinestWebView (com.thefinestartist.finestwebview), which no registry serves.
 * Written from its one caller (utils/WebPage.kt): Builder(context)...show(url) opens the url in
 * FinestWebViewActivity. That page has no menu, so the showMenu* switches, which the caller turns
 * all off, have nothing left to hide.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FinestWebView {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder showMenuShareVia(boolean show) {
            return this;
        }

        public Builder showMenuCopyLink(boolean show) {
            return this;
        }

        public Builder showMenuFind(boolean show) {
            return this;
        }

        public Builder showMenuRefresh(boolean show) {
            return this;
        }

        public Builder showMenuOpenWith(boolean show) {
            return this;
        }

        public void show(String url) {
            Intent intent = new Intent(context, FinestWebViewActivity.class)
                    .putExtra(FinestWebViewActivity.EXTRA_URL, url);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
