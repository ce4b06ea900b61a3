/*
 * Checks form input by shape only: a mobile of 11 characters starting with 1, a password of at
 * least 6 characters, and a code of exactly 6 characters. The confirmation overload needs both
 * passwords valid and equal.
 */
package com.zalrito.joujou.utils

import android.text.TextUtils

object RegularHelper {

    fun verifyMobile(mobile: String): Boolean {
        return !TextUtils.isEmpty(mobile) and (mobile.length == 11) and mobile.startsWith("1")
    }

    fun verifyPassword(password: String): Boolean {
        return !TextUtils.isEmpty(password) and (password.length >= 6)
    }

    fun verifyPassword(password: String, passwordConfirm: String): Boolean {
        return verifyPassword(password) and verifyPassword(passwordConfirm) and (password == passwordConfirm)
    }

    fun verifyCode(verifyCode: String): Boolean {
        return !TextUtils.isEmpty(verifyCode) and (verifyCode.length == 6)
    }
}
