/*
 * Turns ISO-8601 timestamp strings into display strings, and builds relative-time and countdown
 * text, using Joda-Time. Every string formatter goes through parseToISODateTime. That method first
 * rewrites a few known input shapes into one the strict ISO parser accepts. The remaining helpers
 * read the current time to give today's date, weekday and week of the month.
 */
package com.zalrito.joujou.utils

import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat
import java.util.Locale

object TimeHelper {
    private val FORMAT_DAYS_AGO = "%d天前"
    private val FORMAT_HOURS_AGO = "%d小时前"
    private val FORMAT_MINUTES_AGO = "%d分钟前"

    private val FORMAT_ISO = ISODateTimeFormat.dateTime()
    private val FORMAT_MM_DD = DateTimeFormat.forPattern("MM月dd日")
    private val FORMAT_YYYYMM = DateTimeFormat.forPattern("yyyy/MM")
    private val FORMAT_YYYYMMDD = DateTimeFormat.forPattern("yyyy/MM/dd")
    private val FORMAT_MMDD_HHMM = DateTimeFormat.forPattern("MM-dd HH:mm")
    private val FORMAT_YYYY_MM_DD_HH_MM = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm")
    private val FORMAT_HH_MM = DateTimeFormat.forPattern("HH:mm")

    /**
     * Each parseTo* formatter returns an empty string for empty input. Any other unparseable text
     * makes the Joda parser throw.
     */
    fun parseToISODateTimeStr(isoDateTime: String): String {
        return if (isoDateTime.isEmpty()) "" else parseToISODateTime(isoDateTime).toString(FORMAT_YYYY_MM_DD_HH_MM)
    }

    fun parseToHHMM(isoDateTime: String): String {
        return if (isoDateTime.isEmpty()) "" else parseToISODateTime(isoDateTime).toString(FORMAT_HH_MM)
    }

    fun parseToMonth(isoDateTime: String): String {
        return if (isoDateTime.isEmpty()) "" else parseToISODateTime(isoDateTime).toString(FORMAT_YYYYMM)
    }

    fun parseToDate(isoDateTime: String): String {
        return if (isoDateTime.isEmpty()) "" else parseToISODateTime(isoDateTime).toString(FORMAT_YYYYMMDD)
    }

    /**
     * Both ends use MM-dd HH:mm and are joined by " - ". If either end is empty, the whole result
     * is empty.
     */
    fun parseToPeriod(startTime: String, endTime: String): String {
        return if (startTime.isEmpty() || endTime.isEmpty())
            ""
        else
            parseToISODateTime(startTime).toString(FORMAT_MMDD_HHMM) + " - " + parseToISODateTime(endTime).toString(FORMAT_MMDD_HHMM)
    }

    fun parseToISODateTime(isoDateTime: String): DateTime {
        var isoDateTime = isoDateTime
        // A 10-character yyyy-MM-dd value gains midnight at +0800.
        if (isoDateTime.length == 10) {
            isoDateTime = isoDateTime + "T00:00:00.000+0800"
        }
        // This zero timestamp is mapped to the start of the 1970 epoch at +0800.
        if (isoDateTime == "0001-01-01T00:00:00Z") {
            isoDateTime = "1970-01-01T00:00:00.000+0800"
        }
        // A 25-character value shaped yyyy-MM-ddTHH:mm:ss+08:00 gains milliseconds and a
        // colon-free offset, becoming yyyy-MM-ddTHH:mm:ss.000+0800.
        if (isoDateTime.length == 25 && isoDateTime.endsWith("+08:00")) {
            isoDateTime = isoDateTime.replace("+08:00", ".000+0800")
        }
        return FORMAT_ISO.parseDateTime(isoDateTime)
    }

    private fun buildTimeAgo(dateTime: DateTime): String {
        val now = DateTime.now()
        // The largest nonzero unit wins: 1 day 5 hours ago gives 1天前. A month or more shows the
        // month and day, and a year or more shows the full date. A time in the future has no
        // positive fields, so it falls through to 刚刚.
        val period = Period(dateTime, now, PeriodType.yearMonthDayTime())
        val minute = period.minutes
        val hour = period.hours
        val day = period.days
        val month = period.months
        val year = period.years

        return if (year >= 1) {
            dateTime.toString(FORMAT_YYYYMMDD)
        } else if (month >= 1) {
            dateTime.toString(FORMAT_MM_DD)
        } else if (day >= 1) {
            String.format(Locale.ENGLISH, FORMAT_DAYS_AGO, day)
        } else if (hour >= 1) {
            String.format(Locale.ENGLISH, FORMAT_HOURS_AGO, hour)
        } else if (minute >= 1) {
            String.format(Locale.ENGLISH, FORMAT_MINUTES_AGO, minute)
        } else {
            "刚刚"
        }
    }

    /**
     * Counts down from createTime to expiredTime and returns empty unless createTime is strictly
     * earlier. dayTime has no months, so days keep counting: 1 day 2:03:04 gives 1天02:03:04, and
     * anything under a day gives 02:03:04.
     */
    fun buildOrderTimeAgo(createTime: DateTime, expiredTime: DateTime): String {
        if (!createTime.isBefore(expiredTime)) {
            return ""
        }

        val period = Period(createTime, expiredTime, PeriodType.dayTime())
        val day = period.days
        val hour = period.hours
        val minute = period.minutes
        val second = period.seconds

        return if (day > 0) {
            String.format("%d天%02d:%02d:%02d", day, hour, minute, second)
        } else String.format("%02d:%02d:%02d", hour, minute, second)
    }


    /**
     * 取当前日期：04月28日
     */
    fun getNow(): String {
        return DateTime.now().toString(FORMAT_MM_DD)
    }

    /**
     * 获得今天是星期几
     */
    fun getDayOfWeek(): Int {
        // Uses Joda's ISO numbering, 1 for Monday through 7 for Sunday, which the Chinese mapping
        // below relies on.
        return DateTime.now().getDayOfWeek()
    }

    /**
     * 获得今天是星期几（中文）
     */
    fun getDayOfWeekChinese(): String {
        when (getDayOfWeek()) {
            1 -> return "星期一"
            2 -> return "星期二"
            3 -> return "星期三"
            4 -> return "星期四"
            5 -> return "星期五"
            6 -> return "星期六"
            else -> return "星期天"
        }
    }

    /**
     * 获得当前月份本周是第几周
     */
    fun getWeekOfMonth(): Int {
        val now = DateTime.now()
        // Stepping back dayOfMonth - 1 days lands on the 1st of this month.
        val firstDayOfMonth = now.minusDays(now.dayOfMonth - 1)

        // Weeks start on Monday and the week holding the 1st is week 1. For example, a Friday 1st
        // and today the 5th (a Tuesday) gives 2.
        return (now.dayOfMonth - 1 + firstDayOfMonth.dayOfWeek - 1) / 7 + 1
    }

}
