/*
 * Wraps the account and family endpoints: each method builds a JSON body with Gson, sends it
 * through the shared ApiClient, then stores the returned profile or announces a change on the
 * default EventBus. Calls that return a profile go through saveMyProfile, which parses
 * "myProfile", keeps it in UserProfile and posts a UserProfileEvent. Family changes post a
 * FamilyEvent, after which the list can be read again with myFamily. The class is a process-wide
 * singleton reached through instance.
 */
package com.zalrito.joujou.net

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.zalrito.joujou.Constant
import com.zalrito.joujou.models.TokenKeeper
import com.zalrito.joujou.models.UserProfile
import com.zalrito.joujou.models.event.FamilyEvent
import com.zalrito.joujou.models.event.UserProfileEvent
import com.zalrito.joujou.net.api.AbstractApi
import com.zalrito.joujou.net.api.ApiAliyun
import com.zalrito.joujou.net.api.ApiClient

import org.greenrobot.eventbus.EventBus

class AccountApi private constructor(): AbstractApi() {

    /**
     * The lazy delegate reads Holder only on the first access of instance, so the single
     * AccountApi is created at that point.
     */
    private object Holder {
        val instance = AccountApi()
    }

    companion object {
        val instance: AccountApi by lazy { Holder.instance }
        /**
         * The companion property instance already compiles to a JVM getter named getInstance, so
         * this function needs another JVM name to avoid a signature clash; Java callers reach it
         * as instanceCall().
         */
        @JvmName("instanceCall") fun getInstance() = instance
    }

    /**
     * 发送验证码到用户手机
     * @param mobile 用户手机号
     */
    fun sendVerifyCode(mobile: String) {
        val params = JsonObject().apply { add("mobile", JsonPrimitive(mobile)) }
        ApiClient.instance.post(Constant.API.SEND_SMS, params.toString())
    }

    /**
     * 验证验证码
     * @param mobile 手机号
     * @param code 验证码
     */
    fun doLogin(mobile: String, code: String) {
        val params = JsonObject().apply {
            add("mobile", JsonPrimitive(mobile))
            add("code", JsonPrimitive(code))
        }
        // One login response carries both the profile, which saveMyProfile reads under
        // "myProfile", and the token object under "token", which TokenKeeper keeps.
        val resp = ApiClient.instance.post(Constant.API.LOGIN, params.toString())
        saveMyProfile(resp)
        TokenKeeper.keep(fromJson(resp, "token", TokenKeeper::class.java))
    }

    fun saveBabyInfo(baby: String) {
        val params = JsonObject().apply { add("baby", JsonPrimitive(baby)) }
        ApiClient.instance.post(Constant.API.MY_BABY, params.toString())
    }

    fun upgradeFamily() {
        // Posts with no body, then fetches the profile again so the stored UserProfile reflects
        // the upgrade before FamilyEvent is sent.
        ApiClient.instance.post(Constant.API.MY_FAMILY)
        myProfile()
        EventBus.getDefault().post(FamilyEvent())
    }

    fun myFamily(): List<UserProfile> {
        val resp = ApiClient.instance.get(Constant.API.MY_FAMILY)
        // A null "members" (no family) yields an empty list without parsing.
        return if (getJsonElement(resp, "members").isJsonNull) {
            arrayListOf()
        } else {
            // The anonymous TypeToken subclass keeps the generic List<UserProfile> type, which
            // erasure would otherwise lose.
            fromJsonList(resp, "members", object : TypeToken<List<UserProfile>>(){}.type)
        }
    }

    fun addMember(label: String, nickname: String, avatar: String) {
        val params = JsonObject().apply {
            add("label", JsonPrimitive(label))
            add("nickname", JsonPrimitive(nickname))
            // The local avatar is uploaded first, and the value uploadAvatar returns is what the
            // server receives, so the upload finishes before the member is created.
            add("avatar", JsonPrimitive(ApiAliyun.instance.uploadAvatar(avatar)))
        }
        ApiClient.instance.post(Constant.API.FAMILY_MEMBER_ADD, params.toString())
        EventBus.getDefault().post(FamilyEvent())
    }

    /**
     * 删除家庭成员
     * @param memberID 用户 ID
     */
    fun deleteMember(memberID: Long) {
        val params = JsonObject().apply { add("memberID", JsonPrimitive(memberID)) }
        ApiClient.instance.post(Constant.API.FAMILY_MEMBER_DELETE, params.toString())
        EventBus.getDefault().post(FamilyEvent())
    }

    /**
     * @param mobile 绑定用户手机号
     */
    fun bindMember(memberID: Long, mobile: String, code: String, score: Boolean, balance: Boolean, coupon: Boolean) {
        val params = JsonObject().apply {
            add("memberID", JsonPrimitive(memberID))
            add("mobile", JsonPrimitive(mobile))
            add("code", JsonPrimitive(code))
            // The three flags go out as JSON booleans, e.g. score=true, balance=false, coupon=true
            // becomes "score":true,"balance":false,"coupon":true.
            add("score", JsonPrimitive(score))
            add("balance", JsonPrimitive(balance))
            add("coupon", JsonPrimitive(coupon))
        }
        ApiClient.instance.post(Constant.API.FAMILY_MEMBER_BIND, params.toString())
        EventBus.getDefault().post(FamilyEvent())
    }

    /**
     * 获取用户面板信息
     */
    fun myProfile() {
        saveMyProfile(ApiClient.instance.get(Constant.API.MY_PROFILE))
    }

    /**
     * 编辑昵称
     * @param nickname 昵称
     */
    fun editNickname(nickname: String) {
        val params = JsonObject().apply { add("nickname", JsonPrimitive(nickname)) }
        // Each edit call expects the reply to hold the updated "myProfile", which replaces the
        // stored profile and notifies listeners.
        saveMyProfile(ApiClient.instance.post(Constant.API.EDIT_NICKNAME, params.toString()))
    }

    /**
     * 编辑性别
     * @param gender 性别
     */
    fun editGender(gender: String) {
        val params = JsonObject().apply { add("gender", JsonPrimitive(gender)) }
        saveMyProfile(ApiClient.instance.post(Constant.API.EDIT_GENDER, params.toString()))
    }

    /**
     * 编辑头像
     * @param avatar 本地 uri
     */
    fun editAvatar(avatar: String) {
        val params = JsonObject().apply {
            add("avatar", JsonPrimitive(ApiAliyun.instance.uploadAvatar(avatar)))
        }
        saveMyProfile(ApiClient.instance.post(Constant.API.EDIT_AVATAR, params.toString()))
    }

    /**
     * 更新生日
     * @param birthday 生日
     */
    fun editBirthday(birthday: String) {
        val params = JsonObject().apply { add("birthday", JsonPrimitive(birthday)) }
        saveMyProfile(ApiClient.instance.post(Constant.API.EDIT_BIRTHDAY, params.toString()))
    }

    fun logout() {
    }

    /**
     * The profile is kept before the event is posted, so anything reading UserProfile when the
     * event arrives finds the same profile the event carries.
     */
    private fun saveMyProfile(resp: String) {
        val user = fromJson(resp, "myProfile", UserProfile::class.java)
        UserProfile.keep(user)
        EventBus.getDefault().post(UserProfileEvent(user))
    }

}
