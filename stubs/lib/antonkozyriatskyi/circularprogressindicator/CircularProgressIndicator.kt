// Stand-in for CircularProgressIndicator: an arc for progress of max and the adapter's text.
package antonkozyriatskyi.circularprogressindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CircularProgressIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface ProgressTextAdapter {
        fun formatText(currentProgress: Double): String
    }

    var progress = 0.0
        private set
    var maxProgress = 100.0
        private set
    private var textAdapter: ProgressTextAdapter? = null
    val progressText get() = textAdapter?.formatText(progress) ?: progress.toInt().toString()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Takes the value at once, while the library animates setProgress changes by default.
     */
    fun setProgress(current: Double, max: Double) {
        progress = current
        maxProgress = max
        invalidate()
    }

    fun setProgressTextAdapter(adapter: ProgressTextAdapter?) {
        textAdapter = adapter
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width / 12f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = w
        paint.color = Color.LTGRAY
        c.drawArc(w, w, width - w, height - w, 0f, 360f, false, paint)
        paint.color = Color.rgb(63, 81, 181)
        val part = if (maxProgress > 0) (progress / maxProgress).toFloat().coerceIn(0f, 1f) else 0f
        c.drawArc(w, w, width - w, height - w, -90f, 360f * part, false, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        paint.textSize = height / 6f
        paint.textAlign = Paint.Align.CENTER
        c.drawText(progressText, width / 2f, height / 2f + paint.textSize / 3, paint)
    }
}
