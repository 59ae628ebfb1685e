// Stand-in for MPAndroidChart's utils: colour lists, MPPointF and the view-port (value to pixel mapping).
package com.github.mikephil.charting.utils

import android.graphics.Color
import android.graphics.RectF

object ColorTemplate {
    private fun colors(hex: String) = hex.split(' ').map { Color.parseColor("#$it") }.toIntArray()

    val COLORFUL_COLORS = colors("d6453d e8912e f2c12e 4caf50 2f80c8")
    val VORDIPLOM_COLORS = colors("b8e0a6 fff2a1 ffd3a1 a6d8f0 f5b1c4")
    val JOYFUL_COLORS = colors("e0457b f49a3c f6d743 6cc46c 4aa3df")
    val LIBERTY_COLORS = colors("cfe8e6 a9d6d2 86c3bd 5fa9a1 3d8c84")
    val PASTEL_COLORS = colors("7e6bbf 6b9ad0 d08b6b c7b25a 8fbf6b")

    /**
     * This stub gives rgb(50, 180, 230); MPAndroidChart's getHoloBlue gives rgb(51, 181, 229).
     */
    fun getHoloBlue() = Color.rgb(50, 180, 230)
}

class MPPointF(val x: Float, val y: Float)

class ViewPortHandler {
    val contentRect = RectF()
    var xMin = 0f
    var xMax = 1f
    var yMin = 0f
    var yMax = 1f

    fun px(x: Float) = contentRect.left + (x - xMin) / (xMax - xMin) * contentRect.width()
    fun py(y: Float) = contentRect.bottom - (y - yMin) / (yMax - yMin) * contentRect.height()
}
