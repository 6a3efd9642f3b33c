/*
 * Converts timestamp strings to java.util.Date and Joda-Time values, and renders dates as "today",
 * "yesterday", a day count or a formatted date. showDaysAgo and showDate count calendar days
 * between the date and now. Counts of 0 and 1 map to string resources. Other counts format through
 * dateFormat, which builds a Joda pattern with an English ordinal suffix from getDaySuffix and
 * leaves out the year for dates in the current year.
 */
package co.uk.valbera.extension

import android.content.Context
import co.uk.valbera.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

fun String.toDate(): Date? {
    // The pattern has no zone or fraction, so the text is read in the device's default time zone,
    // and DateFormat.parse ignores trailing text such as milliseconds.
    val ft = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    var parsed: Date? = null
    try {
        parsed = ft.parse(this)
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return parsed
}

fun Date.toJoda(): DateTime {
    return DateTime(this)
}

fun Date.showDaysAgo(context: Context): String {
    // Comparing LocalDates counts calendar-day boundaries, so 23:59 yesterday gives 1; future
    // dates give negative counts and fall through to the days_ago branch.
    val days = Days.daysBetween(DateTime(this).toLocalDate(), DateTime(Date()).toLocalDate()).days
    return when (days) {
        0 -> context.getString(R.string.today)
        1 -> context.getString(R.string.yesterday)
        else -> context.getString(R.string.days_ago, days)
    }
}

fun Date.showDate(context: Context): String {
    val date = DateTime(this).toLocalDate()
    val dateNow = DateTime(Date()).toLocalDate()
    val days = Days.daysBetween(date, dateNow).days
    val isThisYear = date.yearOfEra == dateNow.yearOfEra
    // For 2 March of another year, the pattern is "EEEE d'nd' MMMM yyyy", so the year is printed.
    return when (days) {
        0 -> context.getString(R.string.today)
        1 -> context.getString(R.string.yesterday)
        else -> date.format(dateFormat(date.dayOfMonth, !isThisYear))
    }
}

fun LocalDate.format(format: String): String {
    return DateTimeFormat.forPattern(format).print(this)
}

fun Date.dayOfYear(): Int {
    val day = DateTime(this)
    return day.toLocalDate().dayOfYear
}

// English ordinal suffix for a day of month; empty outside 1..31
private fun getDaySuffix(n: Int): String {
    if (n < 1 || n > 31) return ""
    // 11, 12 and 13 end in 1, 2 and 3 but take "th", so they are checked before the last-digit
    // rule; 22 gives 22 % 10 = 2, so "nd".
    if (n in 11..13) {
        return "th"
    }
    return when (n % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
}

fun dateFormat(dayOfMonth: Int, withYear: Boolean = true): String {
    // The suffix sits inside quotes so Joda prints it as literal text; day 1 without a year gives
    // "EEEE d'st' MMMM".
    return "EEEE d" + "'" + getDaySuffix(dayOfMonth) + if (withYear) "' MMMM yyyy" else "' MMMM"
}
