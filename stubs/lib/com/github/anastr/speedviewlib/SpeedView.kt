// Stand-in for SpeedView's speedometer gauge: an arc up to the speed and the speed with its unit.
package com.github.anastr.speedviewlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SpeedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Kept but never read: this stub draws no needle tremble, unlike SpeedView, where tremble is
     * on by default.
     */
    var withTremble = true
    var speedometerWidth = 30f
    var maxSpeed = 100f
    var unit = "Km/h"
    var speed = 0f
        private set
    val speedText get() = "${speed.toInt()}$unit"
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Shows the speed at once (no animation). */
    fun speedTo(speed: Float, moveDuration: Long) {
        this.speed = speed
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = speedometerWidth
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = w
        paint.color = Color.LTGRAY
        c.drawArc(w, w, width - w, height - w, 135f, 270f, false, paint)
        paint.color = Color.rgb(0, 150, 136)
        c.drawArc(w, w, width - w, height - w, 135f, 270f * (speed / maxSpeed).coerceIn(0f, 1f), false, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        paint.textSize = height / 6f
        paint.textAlign = Paint.Align.CENTER
        c.drawText(speedText, width / 2f, height * 0.8f, paint)
    }
}
