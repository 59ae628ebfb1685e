/*
 * Prints at most one decimal place, dropping a zero fraction, with no space before the sign: 12.0f
 * gives "12%" and 12.34f gives "12.3%".
 */
package com.dalralio.altwarcentre.utils

import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

class PercentageFormatter : ValueFormatter() {
    private val format = DecimalFormat("##0.#")

    override fun getFormattedValue(value: Float): String = format.format(value.toDouble()) + "%"
}
