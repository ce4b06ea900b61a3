/*
 * Wraps the agent endpoints: each method sends a GET or POST through the shared ApiClient
 * instance, then reads one named field of the response into a model or a typed list using
 * AbstractApi's fromJson or fromJsonList. One lazily created instance is reached through instance
 * or getInstance. Paging and the son or grandson choice are filled into URL templates from
 * Constant.API. Saving bank details posts an AgentEvent on the default EventBus once the request
 * call has returned.
 */
package com.zalrito.joujou.net

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.zalrito.joujou.Constant
import com.zalrito.joujou.models.Agent
import com.zalrito.joujou.models.AgentBank
import com.zalrito.joujou.models.AgentIncome
import com.zalrito.joujou.models.AgentIncomeDetail
import com.zalrito.joujou.models.AgentUser
import com.zalrito.joujou.models.Goods
import com.zalrito.joujou.models.event.AgentEvent
import com.zalrito.joujou.net.api.AbstractApi
import com.zalrito.joujou.net.api.ApiClient
import org.greenrobot.eventbus.EventBus

class AgentApi private constructor() : AbstractApi() {
    private object Holder {
        val INSTANCE = AgentApi()
    }

    companion object {
        val instance: AgentApi by lazy { Holder.INSTANCE }
        /**
         * Kotlin callers use getInstance(), but Java sees it as instanceCall, because the instance
         * property's getter already holds the JVM name getInstance.
         */
        @JvmName("instanceCall") fun getInstance() = instance
    }

    fun info(): Agent {
        val resp = ApiClient.instance
                .get(Constant.API.AGENT_INFO)
        return fromJson(resp, "agent", Agent::class.java)
    }
    
    fun agentGoods(page: Int): List<Goods> {
        // Goods come from one full info() request, so only the first page has data. For example,
        // page equal to PAGE_FIRST returns info().goods, while PAGE_FIRST + 1 returns an empty
        // list without a request.
        return if (page > Constant.DATA.PAGE_FIRST) ArrayList() else info().goods
    }

    fun center(): AgentUser {
        val resp = ApiClient.instance
                .get(Constant.API.AGENT_CENTER)
        return fromJson(resp, "agent", AgentUser::class.java)
    }

    fun banks(): List<AgentBank> {
        val resp = ApiClient.instance
                .get(Constant.API.AGENT_BANK)
        // The anonymous TypeToken subclass keeps the List<AgentBank> element type, so Gson can
        // build AgentBank items rather than untyped maps.
        return fromJsonList(resp, "banks", object : TypeToken<List<AgentBank>>() {

        }.type)
    }

    fun saveBankInfo(bankName: String, branchName: String, bankCode: String, bankUser: String, alipay: String) {
        // The fields go into one JSON object, which is sent as the POST body string.
        val params = JsonObject()
        params.add("bankName", JsonPrimitive(bankName))
        params.add("branchName", JsonPrimitive(branchName))
        params.add("bankCode", JsonPrimitive(bankCode))
        params.add("bankUser", JsonPrimitive(bankUser))
        params.add("alipay", JsonPrimitive(alipay))
        ApiClient.instance
                .post(Constant.API.AGENT_BANK, params.toString())
        // If the POST throws, this line is not reached and no AgentEvent is posted.
        EventBus.getDefault().post(AgentEvent())
    }

    fun listChildUsers(isSon: Boolean, page: Int): List<AgentUser> {
        val resp = ApiClient.instance
                .get(String.format(Constant.API.AGENT_CHILD,
                        if (isSon) "son" else "grandson", page, Constant.DATA.PAGE_SIZE))
        return fromJsonList(resp, "users", object : TypeToken<List<AgentUser>>() {

        }.type)
    }

    fun listIncomes(): List<AgentIncome> {
        val resp = ApiClient.instance
                .get(Constant.API.AGENT_INCOME)
        return fromJsonList(resp, "incomes", object : TypeToken<List<AgentIncome>>() {

        }.type)
    }

    fun listIncomeMonthDetails(month: String, isSale: Boolean, isSon: Boolean, page: Int): List<AgentIncomeDetail> {
        val resp = ApiClient.instance
                .get(String.format(Constant.API.AGENT_INCOME_MONTH_DETAIL,
                        if (isSale) "sale" else "income", month.replace("/", ""),
                        if (isSon) "son" else "grandson", page, Constant.DATA.PAGE_SIZE))
        return fromJsonList(resp, "details", object : TypeToken<List<AgentIncomeDetail>>() {

        }.type)
    }

    fun listIncomeDailyDetails(day: String, isSale: Boolean, isSon: Boolean, page: Int): List<AgentIncomeDetail> {
        val resp = ApiClient.instance
                .get(String.format(Constant.API.AGENT_INCOME_DAILY_DETAIL,
                        if (isSale) "sale" else "income", day.replace("/", ""),
                        if (isSon) "son" else "grandson", page, Constant.DATA.PAGE_SIZE))
        return fromJsonList(resp, "details", object : TypeToken<List<AgentIncomeDetail>>() {

        }.type)
    }
}
