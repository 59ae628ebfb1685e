/*
 * Robolectric tests of the branch transaction charts, shown in the Transactions tab of
 * StatisticsHomeActivity and in Dashboard1Activity. Both list all branches with one branch's
 * per-year monthly bars. They narrow the list to two branches for department 1 and show the error
 * view for a department with no transactions. Both also lead to Dashboard2Activity from the next
 * icon.
 */
package com.dalralio.altwarcentre

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.activities.Dashboard1Activity
import com.dalralio.altwarcentre.activities.Dashboard2Activity
import com.dalralio.altwarcentre.activities.StatisticsHomeActivity
import com.dalralio.altwarcentre.fragments.TransactionsFragment
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarDataSet
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Expected row order of the branch list when all departments are included.
     */
    private val branches = listOf("Ajman", "Al Twar Center", "Al Barsha Traffic", "Al Barsha Mall", "Umm Al-Quwain")
    /** Al Twar Center's monthly counts per year, from operations.json: all departments, then Mohre (1) only. */
    private val twarAll = listOf("2017" to listOf(0, 80, 6, 0, 22, 77, 65, 0, 26, 13, 0, 0),
        "2018" to listOf(0, 35, 29, 18, 39, 12, 0, 0, 0, 47, 64, 44), "2019" to listOf(166, 115, 119, 0, 0, 0, 0, 0, 0, 0, 0, 0))
    private val twarMohre = listOf("2017" to listOf(0, 0, 6, 0, 0, 37, 39, 0, 17, 0, 0, 0),
        "2018" to listOf(0, 35, 0, 0, 0, 5, 0, 0, 0, 0, 39, 6), "2019" to listOf(35, 28, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0))

    /** The rows' branch names and Al Twar Center's chart as (set label, values). */
    private fun charts(list: RecyclerView): Pair<List<String>, List<Pair<String, List<Int>>>> {
        // Each row's title is read through the Screens helpers.
        val rows = Screens.rows(list)
        val chart = rows.first { Screens.text(it, R.id.tvTitle) == "Al Twar Center" }.findViewById<BarChart>(R.id.barChart)
        // Each bar data set becomes its label and its y values, truncated to Int.
        return rows.map { Screens.text(it, R.id.tvTitle) } to chart.data.dataSets.map { s -> (s as BarDataSet).label to s.values.map { it.y.toInt() } }
    }

    /** Picks Dubai courts (2), a department without transactions, and returns whether the list and the message show. */
    private fun pickEmptyDepartment(root: View): Pair<Int, Int> {
        // Picks item 2 and waits until the error view becomes visible.
        Screens.pick(root.findViewById(R.id.spDepartments), 2)
        waitUntil { root.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        // The tests expect the list to be hidden and the progress layout to remain visible.
        return root.findViewById<View>(R.id.recyclerView).visibility to root.findViewById<View>(R.id.llProgress).visibility
    }

    @Test
    fun operationTabChartsBranchesPerDepartmentAndLeadsToReports() {
        // The activity is opened from a statistics tile intent for one account, not through
        // sign-in.
        val screen = Robolectric.buildActivity(StatisticsHomeActivity::class.java, Screens.statisticsTile("971502223333")).setup()
        val home = screen.get()
        // Tab index 1 is the transactions tab, and selecting it changes the action bar title.
        home.findViewById<TabLayout>(R.id.statisticsTab).getTabAt(1)!!.select()
        assertEquals("Transactions", home.supportActionBar!!.title)
        // Exactly one TransactionsFragment must be attached.
        val tab = home.supportFragmentManager.fragments.filterIsInstance<TransactionsFragment>().single()
        val list = tab.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter != null }
        assertEquals(branches to twarAll, charts(list))
        Screens.pick(tab.view!!.findViewById(R.id.spDepartments), 1)
        // Department 1 narrows the list to two branches.
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals(listOf("Al Twar Center", "Umm Al-Quwain") to twarMohre, charts(list))
        assertEquals(View.GONE to View.VISIBLE, pickEmptyDepartment(tab.view!!))
        // The next icon leads to Dashboard2Activity.
        shadowOf(home).clickMenuItem(R.id.ic_next)
        assertEquals(Dashboard2Activity::class.java.name, nextStarted(home).component!!.className)
        // Picks again and then tears the screen down through leaveBeforeAnswers, so the answers
        // arrive after the screen is gone.
        leaveBeforeAnswers({ Screens.pick(tab.view!!.findViewById(R.id.spDepartments), 1) }, { screen.pause().stop().destroy() })
    }

    @Test
    fun dashboard1ActivityChartsTheSameAndLeadsToReports() {
        // This screen takes its account from sign-in rather than from a tile intent.
        signIn("971502223333")
        val d1 = Robolectric.buildActivity(Dashboard1Activity::class.java).setup().get()
        val list = d1.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter != null }
        assertEquals(branches to twarAll, charts(list))
        Screens.pick(d1.findViewById(R.id.spDepartments), 1)
        waitUntil { list.adapter?.itemCount == 2 }
        assertEquals(listOf("Al Twar Center", "Umm Al-Quwain") to twarMohre, charts(list))
        assertEquals(View.GONE to View.VISIBLE, pickEmptyDepartment(d1.window.decorView))
        shadowOf(d1).clickMenuItem(R.id.ic_next)
        assertEquals(Dashboard2Activity::class.java.name, nextStarted(d1).component!!.className)
    }
}
