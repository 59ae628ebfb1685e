// Stand-in for MPAndroidChart's chart components: axes, legend and description.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true

    @JvmName("enable")
    fun setEnabled(enabled: Boolean) { isEnabled = enabled }
}

class Description : ComponentBase()

class Legend : ComponentBase() {
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    enum class LegendOrientation { HORIZONTAL, VERTICAL }

    var verticalAlignment = LegendVerticalAlignment.BOTTOM
    var horizontalAlignment = LegendHorizontalAlignment.LEFT
    var orientation = LegendOrientation.HORIZONTAL
    var xEntrySpace = 6f
    var yEntrySpace = 0f
    var yOffset = 3f

    /**
     * Both setters are ignored here; MPAndroidChart's Legend stores the word wrap and draw-inside
     * flags.
     */
    fun setWordWrapEnabled(enabled: Boolean) {}
    fun setDrawInside(enabled: Boolean) {}
}

open class AxisBase : ComponentBase() {
    var labelCount = 6
    /**
     * Setting granularity here leaves isGranularityEnabled false; MPAndroidChart's setter also
     * turns it on.
     */
    var granularity = 1f
    var isGranularityEnabled = false
    var axisMinimum = Float.NaN
    var axisMaximum = Float.NaN
    var spaceMin = 0f
    var spaceMax = 0f
    var textSize = 10f
    var valueFormatter: ValueFormatter? = null
    var isDrawLabelsEnabled = true
    var isCenterAxisLabelsEnabled = false

    @JvmName("labelCount")
    fun setLabelCount(count: Int) { labelCount = count }
    fun setDrawLabels(enabled: Boolean) { isDrawLabelsEnabled = enabled }
    fun setCenterAxisLabels(enabled: Boolean) { isCenterAxisLabelsEnabled = enabled }
    fun setDrawGridLines(enabled: Boolean) {}
    fun setDrawZeroLine(enabled: Boolean) {}
    fun enableGridDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {}
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var labelRotationAngle = 0f

    fun setYOffset(offset: Float) {}
}

class YAxis : AxisBase()
