// Stand-in for MPAndroidChart's BarChartRenderer: draws a bar chart's bars.
package com.github.mikephil.charting.renderer

import android.graphics.Canvas
import android.graphics.Paint
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider
import com.github.mikephil.charting.utils.ViewPortHandler

open class BarChartRenderer(private val provider: BarDataProvider?, animator: ChartAnimator?, private val viewPort: ViewPortHandler?) {
    private val paint = Paint()

    /**
     * Bars draw at full height; MPAndroidChart's renderer scales them by the animator's phase.
     */
    open fun drawData(c: Canvas) {
        val d = provider?.barData ?: return
        val vp = viewPort ?: return
        for (s in d.sets) s.values.forEachIndexed { i, e ->
            paint.color = s.getColor(i)
            c.drawRect(vp.px(e.x - d.barWidth / 2), vp.py(maxOf(e.y, 0f)), vp.px(e.x + d.barWidth / 2), vp.py(minOf(e.y, 0f)), paint)
        }
    }
}
