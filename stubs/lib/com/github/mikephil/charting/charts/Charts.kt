// Stand-in for MPAndroidChart's chart views: they keep the data and settings given and draw them plainly.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider
import com.github.mikephil.charting.renderer.BarChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val dataRef = AtomicReference<T>()
    private var noDataText = "No chart data available"
    val description = Description()
    val legend = Legend()
    val animator = ChartAnimator()
    val viewPortHandler = ViewPortHandler()
    var extraBottomOffset = 0f
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val text = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Null until data is set (typed like the Java original, so callers may test it for null). */
    var data
        get() = dataRef.get()
        set(value) { dataRef.set(value); invalidate() }

    @JvmName("setChartData")
    fun setData(value: T?) { data = value }
    @JvmName("description")
    fun getDescription() = description
    @JvmName("legend")
    fun getLegend() = legend
    fun setNoDataText(value: String) { noDataText = value }
    /**
     * The colour is dropped here, while MPAndroidChart paints the no-data text in it.
     */
    fun setNoDataTextColor(color: Int) {}
    /**
     * Ignored here, while the library adds these offsets around the chart.
     */
    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {}
    /**
     * These redraw at once, while the library animates the values in over the given milliseconds.
     */
    fun animateX(durationMillis: Int) = invalidate()
    fun animateY(durationMillis: Int) = invalidate()
    fun notifyDataSetChanged() = invalidate()

    protected fun dp(v: Float) = v * resources.displayMetrics.density

    override fun onDraw(c: Canvas) {
        val d: T? = data
        text.color = Color.DKGRAY
        text.textSize = dp(12f)
        text.textAlign = Paint.Align.LEFT
        if (d == null) return c.drawText(noDataText, dp(8f), height / 2f, text)
        if (legend.isEnabled) {
            var x = dp(8f)
            val y = height - dp(6f)
            for ((color, label) in legendItems(d)) {
                paint.color = color
                c.drawRect(x, y - dp(10f), x + dp(10f), y, paint)
                c.drawText(label, x + dp(14f), y, text)
                x += dp(14f + legend.xEntrySpace) + text.measureText(label)
            }
        }
        drawChart(c, d)
    }

    protected abstract fun drawChart(c: Canvas, d: T)
    protected open fun legendItems(d: T) = d.sets.map { it.getColor(0) to it.label }

    protected fun valueText(s: DataSet<*>): Paint {
        text.textSize = dp(s.valueTextSize)
        text.color = s.valueTextColor
        text.typeface = s.valueTypeface
        text.textAlign = Paint.Align.CENTER
        return text
    }
}

abstract class BarLineChartBase<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : Chart<T>(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()

    @JvmName("xAxis")
    fun getXAxis() = xAxis
    @JvmName("axisLeft")
    fun getAxisLeft() = axisLeft
    @JvmName("axisRight")
    fun getAxisRight() = axisRight
    /**
     * These four settings are dropped, while the library uses them for pinch zoom, the grid
     * background, the value-label limit and the visible x range.
     */
    fun setPinchZoom(enabled: Boolean) {}
    fun setDrawGridBackground(enabled: Boolean) {}
    fun setMaxVisibleValueCount(count: Int) {}
    fun setVisibleXRangeMaximum(range: Float) {}

    protected abstract fun drawData(c: Canvas, d: T)

    override fun drawChart(c: Canvas, d: T) {
        val vp = viewPortHandler
        val entries = d.sets.flatMap { it.values }
        val top = xAxis.position == XAxis.XAxisPosition.TOP
        vp.contentRect.set(dp(40f), dp(if (top) 40f else 12f), width - dp(12f), height - dp(if (top) 30f else 60f) - extraBottomOffset)
        vp.xMin = if (xAxis.axisMinimum.isNaN()) (entries.minOfOrNull { it.x } ?: 0f) - maxOf(xAxis.spaceMin, 0.5f) else xAxis.axisMinimum
        vp.xMax = if (xAxis.axisMaximum.isNaN()) (entries.maxOfOrNull { it.x } ?: 0f) + maxOf(xAxis.spaceMax, 0.5f) else xAxis.axisMaximum
        vp.yMin = if (axisLeft.axisMinimum.isNaN()) minOf(0f, entries.minOfOrNull { it.y } ?: 0f) else axisLeft.axisMinimum
        vp.yMax = maxOf(entries.maxOfOrNull { it.y } ?: 0f, vp.yMin) * 1.1f + 0.1f
        if (vp.xMax <= vp.xMin) vp.xMax = vp.xMin + 1
        if (vp.yMax <= vp.yMin) vp.yMax = vp.yMin + 1

        paint.color = Color.GRAY
        paint.strokeWidth = 1f
        paint.style = Paint.Style.STROKE
        c.drawRect(vp.contentRect, paint)
        paint.style = Paint.Style.FILL
        drawData(c, d)
        for (s in d.sets) if (s.isDrawValuesEnabled) for (e in s.values)
            c.drawText(s.valueFormatter.getFormattedValue(e.y), vp.px(e.x), vp.py(e.y) - dp(3f), valueText(s))

        text.color = Color.DKGRAY
        text.typeface = null
        if (xAxis.isEnabled && xAxis.isDrawLabelsEnabled) {
            text.textSize = dp(xAxis.textSize)
            text.textAlign = Paint.Align.CENTER
            val y = if (top) vp.contentRect.top - dp(6f) else vp.contentRect.bottom + dp(xAxis.textSize + 6f)
            val shift = if (xAxis.isCenterAxisLabelsEnabled) 0.5f else 0f
            var i = floor(vp.xMin)
            while (i + shift <= vp.xMax) {
                if (i + shift >= vp.xMin) {
                    val x = vp.px(i + shift)
                    c.save()
                    c.rotate(xAxis.labelRotationAngle, x, y)
                    c.drawText((xAxis.valueFormatter ?: ValueFormatter()).getFormattedValue(i), x, y, text)
                    c.restore()
                }
                i += 1f
            }
        }
        if (axisLeft.isEnabled && axisLeft.isDrawLabelsEnabled) {
            text.textSize = dp(axisLeft.textSize)
            text.textAlign = Paint.Align.RIGHT
            for (k in 0..4) {
                val v = vp.yMin + (vp.yMax - vp.yMin) * k / 4
                c.drawText((axisLeft.valueFormatter ?: ValueFormatter()).getFormattedValue(v), vp.contentRect.left - dp(4f), vp.py(v), text)
            }
        }
    }
}

class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarLineChartBase<BarData>(context, attrs), BarDataProvider {
    var renderer = BarChartRenderer(this, animator, viewPortHandler)
    override val barData get() = data

    /**
     * Dropped too, while the library uses them to draw bar shadows, place value labels and pad the
     * x range to fit the bars.
     */
    fun setDrawBarShadow(enabled: Boolean) {}
    fun setDrawValueAboveBar(enabled: Boolean) {}
    fun setFitBars(enabled: Boolean) {}
    fun groupBars(fromX: Float, groupSpace: Float, barSpace: Float) = barData?.groupBars(fromX, groupSpace, barSpace)

    override fun drawData(c: Canvas, d: BarData) = renderer.drawData(c)
}

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarLineChartBase<LineData>(context, attrs) {
    override fun drawData(c: Canvas, d: LineData) {
        val vp = viewPortHandler
        for (s in d.sets) {
            val line = Path()
            s.values.forEachIndexed { i, e -> if (i == 0) line.moveTo(vp.px(e.x), vp.py(e.y)) else line.lineTo(vp.px(e.x), vp.py(e.y)) }
            paint.style = Paint.Style.STROKE
            paint.color = s.getColor(0)
            paint.strokeWidth = dp((s as? LineDataSet)?.lineWidth ?: 1f)
            c.drawPath(line, paint)
            paint.style = Paint.Style.FILL
            s.values.forEachIndexed { i, e ->
                val circles = (s as? LineDataSet)?.circleColors ?: s.colors
                paint.color = circles[i % circles.size]
                c.drawCircle(vp.px(e.x), vp.py(e.y), dp((s as? LineDataSet)?.circleRadius ?: 4f), paint)
            }
        }
    }
}

class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Chart<PieData>(context, attrs) {
    var isUsePercentValuesEnabled = false
    var isDrawEntryLabelsEnabled = true

    fun setUsePercentValues(enabled: Boolean) { isUsePercentValuesEnabled = enabled }
    fun setDrawEntryLabels(enabled: Boolean) { isDrawEntryLabelsEnabled = enabled }
    fun setDragDecelerationFrictionCoef(coef: Float) {}
    /**
     * The hole and transparent-circle settings are dropped, so the pie is drawn as a full disc,
     * while the library draws a hole by default.
     */
    fun setDrawHoleEnabled(enabled: Boolean) {}
    fun setHoleColor(color: Int) {}
    fun setHoleRadius(percent: Float) {}
    fun setTransparentCircleColor(color: Int) {}
    fun setTransparentCircleAlpha(alpha: Int) {}
    fun setTransparentCircleRadius(percent: Float) {}
    fun setDrawCenterText(enabled: Boolean) {}
    /**
     * Rotation is dropped: the first slice starts at 0 degrees (three o'clock), while the library
     * starts at 270 and lets the user spin the pie.
     */
    fun setRotationAngle(angle: Float) {}
    fun setRotationEnabled(enabled: Boolean) {}
    fun setHighlightPerTapEnabled(enabled: Boolean) {}
    /**
     * Highlights are ignored here, while the library marks the given slices.
     */
    fun highlightValues(highlights: Array<Any>?) {}

    override fun legendItems(d: PieData): List<Pair<Int, String>> {
        val s = d.getDataSetByIndex(0)
        return s.values.mapIndexed { i, e -> s.getColor(i) to e.label.orEmpty() }
    }

    override fun drawChart(c: Canvas, d: PieData) {
        val s = d.getDataSetByIndex(0)
        val sum = s.values.sumOf { it.y.toDouble() }.toFloat()
        val r = minOf(width, height) / 2f - dp(24f)
        val cx = width / 2f
        val cy = height / 2f - dp(10f)
        var angle = 0f
        s.values.forEachIndexed { i, e ->
            val sweep = if (sum > 0) e.y / sum * 360 else 0f
            paint.color = s.getColor(i)
            c.drawArc(cx - r, cy - r, cx + r, cy + r, angle, sweep, true, paint)
            val mid = Math.toRadians((angle + sweep / 2).toDouble())
            val value = if (isUsePercentValuesEnabled && sum > 0) e.y / sum * 100 else e.y
            val label = listOfNotNull(
                e.label.takeIf { isDrawEntryLabelsEnabled },
                s.valueFormatter.getPieLabel(value, e).takeIf { s.isDrawValuesEnabled }
            ).joinToString(" ")
            c.drawText(label, cx + r * 0.65f * cos(mid).toFloat(), cy + r * 0.65f * sin(mid).toFloat(), valueText(s))
            angle += sweep
        }
    }
}
