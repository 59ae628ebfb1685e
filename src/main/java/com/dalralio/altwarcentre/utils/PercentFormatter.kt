/*
 * Chart value formatter that prints one decimal place with grouping and a spaced percent sign; for
 * example, 1234.56f becomes "1,234.6 %" under an English default locale.
 */
package com.dalralio.altwarcentre.utils

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

class PercentFormatter(chart: PieChart) : ValueFormatter() {
    private val format = DecimalFormat("###,###,##0.0")

    override fun getFormattedValue(value: Float): String = format.format(value.toDouble()) + " %"
}
