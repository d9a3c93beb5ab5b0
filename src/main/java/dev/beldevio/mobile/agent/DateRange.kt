package dev.beldevio.mobile.agent

import java.time.LocalDate

/**
 * A calendar-day range from [start] to [end]. [said] is its human label
 * ("Tuesday", "this week").
 */
data class DateRange(val start: LocalDate, val end: LocalDate, val said: String)
