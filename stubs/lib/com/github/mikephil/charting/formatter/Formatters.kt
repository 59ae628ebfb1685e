// Stand-in for MPAndroidChart's value formatters.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.data.PieEntry
import java.text.DecimalFormat

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = DecimalFormat("0.#").format(value)
    open fun getPieLabel(value: Float, pieEntry: PieEntry?): String = getFormattedValue(value)
}

/** Names x = i by values[i] (rounded); "" outside the array. */
class IndexAxisValueFormatter(val values: Array<String>) : ValueFormatter() {
    constructor(values: Collection<String>) : this(values.toTypedArray())

    override fun getFormattedValue(value: Float) = values.getOrElse(Math.round(value)) { "" }
}
