/*
 * Holds an access token with its expiry string and persists both in a private SharedPreferences
 * file. keep stores a TokenKeeper, read rebuilds one from the stored values, and clear empties the
 * file; isSessionValid checks the token against the current time.
 */
package com.zalrito.joujou.models

import android.content.Context
import android.text.TextUtils
import com.zalrito.joujou.Constant
import com.zalrito.joujou.MyApp
import com.zalrito.joujou.utils.TimeHelper
import org.joda.time.DateTime

class TokenKeeper {
    var token:String = ""
    var expireAt:String = ""

    /**
     * Convert expireAt string to DateTime
     */
    val expireAtDateTime:DateTime get() = TimeHelper.parseToISODateTime(expireAt)

    /**
     * Check if the session is valid
     *
     * @return boolean
     */
    val isSessionValid: Boolean get() {
        // The empty-token check short-circuits, so expireAt is parsed only when a token exists.
        return !TextUtils.isEmpty(token) && !expireAtDateTime.isBeforeNow
    }

    companion object {
        private var SP_FILE = Constant.SPFILENAME.TOKEN
        private var SP_KEY_TOKEN = "token"
        private var SP_KEY_EXPIRE_AT = "expire_at"

        /**
         * Keeping access token and expireAt to SharedPreferences
         */
        fun keep(token: TokenKeeper) {
            val sp =  MyApp.getInstance()
                .getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString(SP_KEY_TOKEN, token.token)
            editor.putString(SP_KEY_EXPIRE_AT, token.expireAt)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()
        }

        /**
         * Read access token and expireAt from SharedPreferences
         *
         * @return TokenKeeper
         */
        fun read(): TokenKeeper {
            val token = TokenKeeper()
            val sp =  MyApp.getInstance()
                .getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            // Missing keys default to empty, so when nothing is stored, isSessionValid returns
            // false.
            token.token = sp.getString(SP_KEY_TOKEN, "")!!
            token.expireAt = sp.getString(SP_KEY_EXPIRE_AT, "")!!
            return token
        }

        /**
         *
         * Clear token from SharedPreferences
         */
        fun clear(context: Context) {
            val pref =  context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
            val editor = pref.edit()
            // Removes every key in the token file, not only the two that keep writes.
            editor.clear()
            editor.apply()
        }
    }
}
