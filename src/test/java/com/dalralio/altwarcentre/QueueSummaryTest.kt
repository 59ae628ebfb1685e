/*
 * Exercises the queue summary screen under Robolectric. openSummary launches
 * StatisticsHomeActivity for a statistics tile and waits until its QueueSummaryFragment exists.
 * shown waits for the list to finish loading and reads it back: the bar values from row 0, a
 * caption and speed text for each gauge in rows 1 to 3, and seven texts for each branch row from
 * row 4 on. The first test checks today's figures, then refreshes and waits for a new variables
 * request before checking the same figures again. The second moves the clock two days ahead, so
 * every figure must read as zero.
 */
package com.dalralio.altwarcentre

import android.os.SystemClock
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalralio.altwarcentre.activities.StatisticsHomeActivity
import com.dalralio.altwarcentre.fragments.QueueSummaryFragment
import com.github.anastr.speedviewlib.SpeedView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarDataSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueSummaryTest {
    /**
     * Sets the Robolectric clock to the real time before each test, so the day the screen treats
     * as today matches the served figures unless a test moves it.
     */
    @Before
    fun today() { SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) }

    private fun openSummary(): QueueSummaryFragment {
        val home = launch<StatisticsHomeActivity>(Screens.statisticsTile("971502223333"))
        assertEquals("Queue summary", home.supportActionBar!!.title)
        var summary: QueueSummaryFragment? = null
        // The fragment may attach after launch returns, so this polls; `also` keeps the match
        // found on the last poll.
        waitUntil { home.supportFragmentManager.fragments.filterIsInstance<QueueSummaryFragment>().firstOrNull()?.also { summary = it } != null }
        return summary!!
    }

    /** The bar values, the gauges (title, speed text) and a row per branch, as the list shows them. */
    private fun shown(f: QueueSummaryFragment): Triple<List<Float>, List<String>, List<List<String>>> {
        val list = f.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // Waiting for the spinner to stop as well as for the adapter means the rows come from a
        // finished load, not a half-filled list.
        waitUntil { list.adapter != null && !f.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        val rows = Screens.rows(list)
        val bars = (rows[0].findViewById<BarChart>(R.id.barChart).data.getDataSetByIndex(0) as BarDataSet).values.map { it.y }
        val gauges = rows.subList(1, 4).map { Screens.text(it, R.id.tvTitle) + ": " + it.findViewById<SpeedView>(R.id.speedView).speedText }
        val branches = rows.drop(4).map { r ->
            listOf(R.id.tvBranch, R.id.tvWaiting, R.id.tvServed, R.id.tvAvgWtn, R.id.tvAvgTrn, R.id.tvOpen, R.id.tvClosed).map { Screens.text(r, it) }
        }
        // Every branch row must show its last update time in the form of four digits, two, two,
        // then hours and minutes, such as "1234-56-78 12:34".
        rows.drop(4).forEach { assertTrue(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}").matches(it.findViewById<TextView>(R.id.tvlastUpdated).text)) }
        return Triple(bars, gauges, branches)
    }

    @Test
    fun queueSummaryShowsTodaysFiguresAndRefreshes() {
        val summary = openSummary()
        val expected = Triple(listOf(10f, 7f),
            listOf("Average Waiting Time: 12 Min", "Average Transaction Time: 10 Min", "Customers Waiting per Open Counter: 2"),
            listOf(listOf("Al Twar Centre", "5", "3", "15 min", "10 min", "2", "4"),
                listOf("Al Barsha Mall", "2", "2", "14 min", "7 min", "1", "2"),
                listOf("Umm Al-Quwain", "0", "0", "0 min", "0 min", "0", "0"),
                listOf("Tasheel Al Twar", "3", "2", "9 min", "13 min", "2", "2")))
        assertEquals(expected, shown(summary))
        // Counted before the refresh, so the wait below passes only on a request made by
        // onRefresh, not on the first load.
        val calls = Server.server.log.count { it.endsWith("/rest/entrypoint/variables") }
        summary.onRefresh()
        // onRefresh shows the spinner at once, before any answer arrives.
        assertTrue(summary.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
        waitUntil { Server.server.log.count { it.endsWith("/rest/entrypoint/variables") } > calls }
        assertEquals(expected, shown(summary))
    }

    @Test
    fun figuresOfAnotherDayCountAsNothing() {
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms, which is two days ahead, so the served figures
        // belong to another day.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L)
        val (bars, gauges, branches) = shown(openSummary())
        assertEquals(listOf(0f, 0f), bars)
        assertTrue(gauges.all { it.endsWith(": 0 Min") || it.endsWith(": 0") })
        assertEquals(4, branches.size)
        // drop(1) skips the branch name, so all six counts and times must be zero for each of the
        // four branches.
        assertTrue(branches.all { it.drop(1) == listOf("0", "0", "0 min", "0 min", "0", "0") })
    }
}
