/*
 * Drives the statistics area through Robolectric: the statistics tile on HomeActivity, its bar and
 * pie charts and progress text, the transactions list with search and the rating dialog, the
 * transaction details, and the feedback list and form. Screens holds the view helpers: it signs in
 * and clicks the tile, lays lists out so every row is bound, picks spinner items and types into
 * the toolbar search. Network answers arrive later on the main looper, so checks that depend on
 * them go through waitUntil. Reads of Centre's feedbacks hold Centre's lock, the same lock under
 * which each test first calls Centre.load with Centre.data.
 */
package com.dalralio.altwarcentre

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.EditText
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.dalralio.altwarcentre.activities.FeedbackActivity
import com.dalralio.altwarcentre.activities.FeedbacksActivity
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.activities.StatisticsActivity
import com.dalralio.altwarcentre.activities.TransactionDetailsActivity
import com.dalralio.altwarcentre.activities.TransactionsActivity
import com.dalralio.altwarcentre.models.DepartmentTransactions
import com.dalralio.altwarcentre.models.MonthlyTransaction
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.BarDataSet
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.Centre

/** Screen helpers shared by the statistics, queue, dashboard and report tests. */
object Screens {
    /** Signs [mobile] in, opens HomeActivity and taps the statistics tile; returns the intent it starts. */
    fun statisticsTile(mobile: String): Intent {
        // Runs before HomeActivity is built, so the session is already in the preferences when
        // that screen starts.
        signIn(mobile)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The looper is idled until findViewById finds the tile; performClick on a missing view
        // would throw.
        waitUntil { home.findViewById<View>(R.id.llStatistics) != null }
        home.findViewById<View>(R.id.llStatistics).performClick()
        return nextStarted(home)
    }

    /** Lays [list] out tall enough for every row and returns the rows in order. */
    fun rows(list: RecyclerView): List<View> {
        // The exact 100000-pixel height puts every row inside the viewport. RecyclerView binds
        // only the rows it lays out, so findViewHolderForAdapterPosition would give null for an
        // off-screen row, and the !! below would throw.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100_000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 100_000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Picks item [index] from the spinner's drop-down, which leaves out the item already selected. */
    fun pick(spinner: MaterialSpinner, index: Int) {
        // The drop-down skips the selected item, so items after it move up one row: with item 2
        // selected, index 5 is row 4, while index 1 stays row 1.
        val row = if (index > spinner.selectedIndex) index - 1 else index
        spinner.listView.performItemClick(null, row, row.toLong())
    }

    fun search(a: Activity, query: String) {
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        // Waits until the toolbar menu holds the search item. setQuery with submit false fires the
        // query-text-change listener but no submit.
        waitUntil { toolbar.menu.findItem(R.id.action_search) != null }
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, false)
    }

}

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    @Before
    fun freshServer() { Server.server; synchronized(Centre) { Centre.load(Centre.data) } }

    private fun slices(a: Activity, id: Int) = a.findViewById<PieChart>(id).data.getDataSetByIndex(0).values.map { it.label to it.y }

    @Test
    fun statisticsLeadToRatedTransactionsAndNewFeedback() {
        val stats = launch<StatisticsActivity>(Screens.statisticsTile("971501234567"))
        val bars = stats.findViewById<BarChart>(R.id.chart1)
        waitUntil { bars.data != null }
        // One bar per month, January at index 0; months without transactions get 0.
        assertEquals(listOf(1f, 2f, 1f, 0f, 1f, 2f, 0f, 0f, 0f, 0f, 0f, 0f), (bars.data.getDataSetByIndex(0) as BarDataSet).values.map { it.y })
        assertEquals(listOf("Amer - Immigration" to 50f, "Medical" to 25f, "Emirates ID" to 25f), slices(stats, R.id.chart2))
        assertEquals(listOf("Mohre" to 75f, "Ejari" to 25f), slices(stats, R.id.chart3))
        assertEquals(View.VISIBLE, stats.findViewById<View>(R.id.llTraffic).visibility)
        // CircularProgressIndicator's own default text would be "90", so this checks the text
        // adapter that the activity sets.
        assertEquals("90.0 %", stats.findViewById<CircularProgressIndicator>(R.id.circularProgress).progressText)

        stats.findViewById<View>(R.id.llTransactions).performClick()
        val tx = launch<TransactionsActivity>(nextStarted(stats))
        val list = tx.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for all seven rows before searching, so the filter runs over the loaded list
        // rather than an empty one.
        waitUntil { list.adapter?.itemCount == 7 }
        Screens.search(tx, "1002")
        waitUntil { list.adapter!!.itemCount == 1 }
        // Tapping this row's details shows the rating dialog; only its positive button goes on to
        // start the details screen below.
        Screens.rows(list)[0].findViewById<View>(R.id.llDetails).performClick()
        val rate = ShadowAlertDialog.getLatestAlertDialog()
        rate.findViewById<RatingBar>(R.id.rating).rating = 4f
        rate.findViewById<EditText>(R.id.etComments).setText("Clear advice")
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val details = launch<TransactionDetailsActivity>(nextStarted(tx)).window.decorView
        assertEquals(listOf("1002", "2025-02-03", "320.00", "Medical fitness test", "Medical", "Counter 5", "e-Dirham", "Yousef Ali Karim"),
            listOf(R.id.tvInvoiceNo, R.id.tvDate, R.id.tvAmount, R.id.tvService, R.id.tvDepartment, R.id.tvCounter, R.id.tvPaymentType, R.id.tvServedBy)
                .map { Screens.text(details, it) })
        // The rating reaches Centre only after the request is answered, so this polls under
        // Centre's lock until invoice 1002 carries rating 4.
        waitUntil { synchronized(Centre) { Centre.feedbacks.any { it.invoice_id == 1002 && it.rating == 4 } } }

        stats.findViewById<View>(R.id.llFeedbacks).performClick()
        val feedbacks = launch<FeedbacksActivity>(nextStarted(stats))
        val fl = feedbacks.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { fl.adapter != null }
        // The comment just given with the rating heads the list, ahead of the two older entries.
        assertEquals(listOf("Clear advice", "Friendly staff", "Quick service at the counter"), Screens.rows(fl).map { Screens.text(it, R.id.tvFeedback) })
        shadowOf(feedbacks).clickMenuItem(R.id.new_feed)
        val feedback = launch<FeedbackActivity>(nextStarted(feedbacks))
        feedback.findViewById<View>(R.id.btSmiley5).performClick()
        // The padded text is stored as "Great" (checked below), so the form trims it before
        // sending.
        feedback.findViewById<EditText>(R.id.etFeedback).setText(" Great ")
        feedback.findViewById<View>(R.id.btFeedback).performClick()
        waitUntil { alert() == "Thank you for your feedback" }
        // The test waits for the form to finish only after OK on the thanks alert has been
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { feedback.isFinishing }
        synchronized(Centre) { Centre.feedbacks.last().let { assertEquals(5 to "Great", it.rating to it.feedback) } }
    }

    @Test
    fun ratingIsAskedOnlyUntilGivenAndFeedbackNeedsASmiley() {
        signIn("971501234567")
        val tx = Robolectric.buildActivity(TransactionsActivity::class.java).setup().get()
        val list = tx.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter != null }
        val rows = Screens.rows(list).associateBy { Screens.text(it, R.id.tvInvoice) }
        rows.getValue("1003").findViewById<View>(R.id.llDetails).performClick()
        // Invoice 1003 is already rated: no dialog shows, and the tapped transaction goes to the
        // details screen as JSON in the "transaction" extra.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(shadowOf(tx).nextStartedActivity.getStringExtra("transaction")!!.contains("\"InvoiceId\":1003"))
        // Done twice to show that cancelling records no rating: the dialog is asked again on the
        // next tap, and no activity starts.
        repeat(2) {
            rows.getValue("1001").findViewById<View>(R.id.llDetails).performClick()
            val rate = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Rate our service", shadowOf(rate).title.toString())
            rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            assertNull(shadowOf(tx).nextStartedActivity)
        }

        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<View>(R.id.btFeedback).performClick()
        // Sending with no smiley chosen only raises this alert, and the form stays open.
        assertEquals("Please choose a rating", alert())
        assertTrue(!feedback.isFinishing)
    }

    @Test
    fun userWithoutTransactionsIsTold() {
        signIn("971502223333")
        Robolectric.buildActivity(TransactionsActivity::class.java).setup()
        // This mobile's user has no transactions, which the screen reports with an alert.
        waitUntil { alert() == "No transaction found" }
    }

    @Test
    fun chartsHoldOneBarPerMonthAndOnlySlicesOverFivePercent() {
        signIn("971501234567")
        val stats = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        val bars = BarChart(stats)
        // Read from the expected list: March (3) with 4 lands at x 2 and December (12) with 9 at x
        // 11, while the other ten months get a 0 bar.
        stats.setBarChart(bars, arrayOf(MonthlyTransaction("March", 3, 4), MonthlyTransaction("December", 12, 9)))
        assertEquals(List(12) { it.toFloat() to if (it == 2) 4f else if (it == 11) 9f else 0f },
            (bars.data.getDataSetByIndex(0) as BarDataSet).values.map { it.x to it.y })
        val pie = PieChart(stats)
        // Of 97 + 3 = 100, Ejari's 3 is 3 percent, not over five, so it is left out and only DED
        // remains.
        stats.setPieChart(pie, arrayOf(DepartmentTransactions("DED", "", 1, 97), DepartmentTransactions("Ejari", "", 1, 3)))
        assertEquals(listOf("DED" to 97f), pie.data.getDataSetByIndex(0).values.map { it.label to it.y })
    }

    @Test
    fun feedbackFormScrollsALongMessage() {
        signIn("971501234567")
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<EditText>(R.id.etFeedback).setText("A long message\n".repeat(60))
        val scroll = feedback.findViewById<ScrollView>(R.id.scrollView)
        // Sixty lines of text overflow a view 600 pixels high, which leaves room to scroll.
        scroll.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        scroll.layout(0, 0, 480, 600)
        val t = SystemClock.uptimeMillis()
        // A drag from y 500 up to 100 moves the content up, so a working scroll ends with scrollY
        // above 0.
        listOf(MotionEvent.ACTION_DOWN to 500f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)
            .forEach { (action, y) -> scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 200f, y, 0)) }
        assertTrue(scroll.scrollY > 0)
    }
}
