/*
 * Handles intents one at a time on the IntentService worker thread. Only the logout action does
 * anything; other actions are just logged. Logout clears the stored token, profile and search
 * data, then calls the account API's logout.
 */
package com.zalrito.joujou.service

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.zalrito.joujou.Constant
import com.zalrito.joujou.models.TokenKeeper
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.net.AccountApi
import com.zalrito.joujou.page.SearchAct

class AccountService : IntentService(TAG) {

    override fun onHandleIntent(intent: Intent?) {
        val action = intent!!.action
        Log.d(TAG, "action: $action")
        if (action == Constant.INTENT_ACTION.LOGOUT) {
            logout()
        }
    }

    private fun logout() {
        TokenKeeper.clear(applicationContext)
        UserProfile.clear(applicationContext)
        SearchAct.clear(applicationContext)
        AccountApi.getInstance().logout()
    }

    companion object {
        private val TAG = AccountService::class.java.simpleName
    }

}
