// The start command's runner: brings up the stand-in server, launches the app's launcher activity
// under Robolectric (the app's host here) and reports the screen that the app reaches.
package standin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalralio.altwarcentre.activities.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = StandInServer()
        println("stand-in server on port ${server.start()}")
        server.useAsProxy()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        println("started: SplashScreenActivity")
        var next: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(splash).nextStartedActivity
        }
        val screen = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        println("screen: ${screen.javaClass.simpleName}")
        println("shows: " + texts(screen.window.decorView).joinToString(" | "))
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf((view.text?.toString() ?: "").ifEmpty { view.hint?.toString() ?: "" }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
