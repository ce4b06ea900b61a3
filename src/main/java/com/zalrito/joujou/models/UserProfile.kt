/*
 * Keeps one user profile in a private SharedPreferences file and rebuilds it from there, with a
 * UserProfile instance as the in-memory carrier. keep writes every field under its own key, read
 * builds a fresh instance from the stored values or per-key defaults, and clear empties the whole
 * file. isVip and isParent each do a full read, so they reflect whatever was last kept or cleared.
 * keep and read open the file through the application instance, while clear uses the context it is
 * given.
 */
package com.zalrito.joujou.models

import android.app.Activity
import android.content.Context

import com.zalrito.joujou.Constant
import com.zalrito.joujou.MyApp

class UserProfile {

    companion object {
        /**
         * Every key below lives in this one file, so clear removes all of them together rather
         * than single fields.
         */
        private var SP_FILE = Constant.SPFILENAME.MY_PROFILE
        private var SP_KEY_USER_ID="userID"
        private var SP_KEY_OPENID="openid"
        private var SP_KEY_UNIONID="unionid"
        private var SP_KEY_CARD_CODE="cardCode"
        private var SP_KEY_FAMILY_MEMBER="familyMember"
        private var SP_KEY_IS_VIP="isVip"
        private var SP_KEY_IS_PARENT="isParent"
        private var SP_KEY_PARENT_ID="parentID"
        private var SP_KEY_SCORE="score"
        private var SP_KEY_GROWTH="growth"
        private var SP_KEY_BALANCE="balance"
        private var SP_KEY_MOBILE_NUMBER="mobileNumber"
        private var SP_KEY_NICKNAME="nickname"
        private var SP_KEY_GENDER="gender"
        private var SP_KEY_AVATAR="avatar"
        private var SP_KEY_LABEL="label"
        private var SP_KEY_REAL_NAME="realName"
        private var SP_KEY_BIRTHDAY="birthday"
        private var SP_KEY_PARAM1="param1"
        private var SP_KEY_IS_AGENT="isAgent"
        private var SP_KEY_IS_AGENT_PAY="isAgentPay"

        // 判断当前用户是否会员账号
        fun isVip(): Boolean = read().isVip

        // 判断当前用户是否家长账号
        fun isParent(): Boolean = read().isParent

        /**
         * All fields go through one editor, so a stored profile is always replaced as a whole.
         * apply updates the in-memory preferences at once and writes to disk in the background, so
         * a read straight after keep already sees the new values.
         */
        fun keep(profile: UserProfile) {

            val sp = MyApp.getInstance().getSharedPreferences(SP_FILE, Activity.MODE_PRIVATE)
            val editor = sp.edit()

            editor.putLong(SP_KEY_USER_ID,profile.userID)
            editor.putString(SP_KEY_OPENID,profile.openid)
            editor.putString(SP_KEY_UNIONID,profile.unionid)
            editor.putString(SP_KEY_CARD_CODE,profile.cardCode)
            editor.putInt(SP_KEY_FAMILY_MEMBER,profile.familyMember)
            editor.putBoolean(SP_KEY_IS_VIP,profile.isVip)
            editor.putBoolean(SP_KEY_IS_PARENT,profile.isParent)
            editor.putInt(SP_KEY_PARENT_ID,profile.parentID)
            editor.putInt(SP_KEY_SCORE,profile.score)
            editor.putInt(SP_KEY_GROWTH,profile.growth)
            editor.putInt(SP_KEY_BALANCE,profile.balance)
            editor.putString(SP_KEY_MOBILE_NUMBER,profile.mobileNumber)
            editor.putString(SP_KEY_NICKNAME,profile.nickname)
            editor.putString(SP_KEY_GENDER,profile.gender)
            editor.putString(SP_KEY_AVATAR,profile.avatar)
            editor.putString(SP_KEY_LABEL,profile.label)
            editor.putString(SP_KEY_REAL_NAME,profile.realName)
            editor.putString(SP_KEY_BIRTHDAY,profile.birthday)
            editor.putString(SP_KEY_PARAM1,profile.param1)
            editor.putBoolean(SP_KEY_IS_AGENT,profile.isAgent)
            editor.putBoolean(SP_KEY_IS_AGENT_PAY,profile.isAgentPay)


            editor.apply()
        }

        /**
         * Each call returns a new instance, so changing it has no effect until it is passed to
         * keep. The !! holds because every getString gets a non-null default. Some defaults differ
         * from the field initialisers: a profile that was never kept reads userID as -1 (not 0)
         * and gender as "" (not "UNKNOWN").
         */
        fun read(): UserProfile {
            val userProfile = UserProfile()

            val sp = MyApp.getInstance().getSharedPreferences(SP_FILE, Activity.MODE_PRIVATE)
            userProfile.userID = sp.getLong(SP_KEY_USER_ID, -1)
            userProfile.openid = sp.getString(SP_KEY_OPENID, "")!!
            userProfile.unionid = sp.getString(SP_KEY_UNIONID, "")!!
            userProfile.cardCode = sp.getString(SP_KEY_CARD_CODE, "")!!
            userProfile.familyMember = sp.getInt(SP_KEY_FAMILY_MEMBER, 0)
            userProfile.isVip = sp.getBoolean(SP_KEY_IS_VIP, false)
            userProfile.isParent = sp.getBoolean(SP_KEY_IS_PARENT, false)
            userProfile.parentID = sp.getInt(SP_KEY_PARENT_ID, -1)
            userProfile.score = sp.getInt(SP_KEY_SCORE, 0)
            userProfile.growth = sp.getInt(SP_KEY_GROWTH, 0)
            userProfile.balance = sp.getInt(SP_KEY_BALANCE, 0)
            userProfile.mobileNumber = sp.getString(SP_KEY_MOBILE_NUMBER,"")!!
            userProfile.nickname = sp.getString(SP_KEY_NICKNAME,"")!!
            userProfile.gender = sp.getString(SP_KEY_GENDER,"")!!
            userProfile.avatar = sp.getString(SP_KEY_AVATAR,"")!!
            userProfile.label = sp.getString(SP_KEY_LABEL,"")!!
            userProfile.realName = sp.getString(SP_KEY_REAL_NAME,"")!!
            userProfile.birthday = sp.getString(SP_KEY_BIRTHDAY,"")!!
            userProfile.param1 = sp.getString(SP_KEY_PARAM1,"")!!
            userProfile.isAgent = sp.getBoolean(SP_KEY_IS_AGENT, false)
            userProfile.isAgentPay = sp.getBoolean(SP_KEY_IS_AGENT_PAY, false)

            return userProfile
        }

        /**
         * After this, read returns only defaults: userID -1, parentID -1, zero counters, empty
         * strings and false flags.
         */
        fun clear(context: Context) {

            val profile = context.getSharedPreferences(SP_FILE, Activity.MODE_PRIVATE)
            val editor = profile.edit()
            editor.clear()
            editor.apply()
        }

    }

    /**
     * A new instance starts at 0, but read gives -1 when nothing is stored, so an "unset" test
     * depends on where the instance came from.
     */
    var userID: Long = 0// 用户ID
    var openid=""// 微信openid
    var unionid=""// 微信用户unionid
    var cardCode =""// 当前用户绑定的会员卡号
    var familyMember = 0 // 当前家庭会员的人数
    var isVip = false// 当前用户是否具有vip属性
    var isParent = false// 当前用户是否是parent用户
    var parentID = -1//上级用户ID，没有时为-1
    var score = 0//用户积分
    var growth = 0//用户成长值
    var balance = 0// 用户余额
    var mobileNumber=""// 用户手机号
    var nickname=""// 微信用户昵称
    var gender="UNKNOWN"// 微信用户性别，FEMALE，女生，MALE，男孩
    var avatar=""// 微信用户头像
    var label=""
    var realName=""
    var birthday=""
    var param1=""
    var isAgent = false
    var isAgentPay = false

    /**
     * The match is exact and case-sensitive: "FEMALE" gives 女 and "MALE" gives 男. Anything else,
     * including the initial "UNKNOWN" and the "" that read returns when nothing is stored, gives
     * 未设置.
     */
    val genderStr: String
        get() = if (gender == "FEMALE") {
            "女"
        } else if (gender == "MALE") {
            "男"
        } else {
            "未设置"
        }
}
