// Stand-in for MPAndroidChart's entries, data sets and chart data.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.MPPointF

open class Entry(var x: Float, var y: Float, var data: Any? = null)

class BarEntry(x: Float, y: Float, data: Any? = null) : Entry(x, y, data)

class PieEntry(value: Float, val label: String?, data: Any? = null) : Entry(0f, value, data)

open class DataSet<T : Entry>(var values: List<T>, val label: String) {
    var colors: List<Int> = listOf(Color.rgb(90, 150, 220))
    var valueFormatter = ValueFormatter()
    var valueTextSize = 9f
    var valueTextColor = Color.BLACK
    var valueTypeface: Typeface? = null
    var isDrawValuesEnabled = true

    fun setColors(vararg c: Int) { colors = c.toList() }
    fun setDrawValues(enabled: Boolean) { isDrawValuesEnabled = enabled }
    fun getColor(i: Int) = colors[i % colors.size]
}

class BarDataSet(values: List<BarEntry>, label: String) : DataSet<BarEntry>(values, label), IBarDataSet

class LineDataSet(values: List<Entry>, label: String) : DataSet<Entry>(values, label), ILineDataSet {
    var circleColors: List<Int> = colors
    var lineWidth = 1f
    var circleRadius = 4f

    fun setCircleColors(vararg c: Int) { circleColors = c.toList() }
    /**
     * Both are ignored here; MPAndroidChart's LineDataSet stores these flags.
     */
    fun setDrawCircleHole(enabled: Boolean) {}
    fun setDrawFilled(enabled: Boolean) {}
}

class PieDataSet(values: List<PieEntry>, label: String) : DataSet<PieEntry>(values, label) {
    var sliceSpace = 0f
    var selectionShift = 0f
    var iconsOffset = MPPointF(0f, 0f)

    fun setDrawIcons(enabled: Boolean) {}
}

open class ChartData<T>(val dataSets: List<T>) {
    internal val sets get() = dataSets.map { it as DataSet<*> }
    val dataSetCount get() = dataSets.size

    fun getDataSetByIndex(i: Int) = dataSets[i]
    /**
     * Does nothing here; MPAndroidChart's ChartData recalculates its minimum and maximum values on
     * this call.
     */
    fun notifyDataChanged() {}
    fun setDrawValues(enabled: Boolean) = sets.forEach { it.setDrawValues(enabled) }
    fun setValueFormatter(f: ValueFormatter) = sets.forEach { it.valueFormatter = f }
    fun setValueTextSize(size: Float) = sets.forEach { it.valueTextSize = size }
    fun setValueTextColor(color: Int) = sets.forEach { it.valueTextColor = color }
    fun setValueTypeface(tf: Typeface?) = sets.forEach { it.valueTypeface = tf }
}

class BarData(dataSets: List<IBarDataSet>) : ChartData<IBarDataSet>(dataSets) {
    constructor(vararg dataSets: IBarDataSet) : this(dataSets.toList())

    var barWidth = 0.85f

    /** Places the sets' bars side by side: entry i of every set goes into group i, starting at fromX. */
    fun groupBars(fromX: Float, groupSpace: Float, barSpace: Float) {
        // Runs with any number of sets; MPAndroidChart's groupBars throws when the data holds
        // fewer than two bar sets.
        val step = barWidth + barSpace
        sets.forEachIndexed { j, s ->
            s.values.forEachIndexed { i, e -> e.x = fromX + i * (step * sets.size + groupSpace) + groupSpace / 2 + step * (j + 0.5f) }
        }
    }
}

class LineData(dataSets: List<ILineDataSet>) : ChartData<ILineDataSet>(dataSets)

class PieData(dataSet: PieDataSet) : ChartData<PieDataSet>(listOf(dataSet))
