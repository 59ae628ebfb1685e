/*
 * Checks the report filters on Dashboard2Activity and the charts on Dashboard3Activity, signed in
 * as a manager before each test. filters picks the year, months and an optional summary type by
 * spinner position. next taps Next and returns the snackbar text, or null when Dashboard3Activity
 * started. report launches Dashboard3Activity directly with string extras of the same kind
 * Dashboard2Activity sends. The tests cover the employee picker path, which options each summary
 * type needs before Next proceeds, and which adapter and chart each summary type produces,
 * including a branch with no data.
 */
package com.dalralio.altwarcentre

import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.activities.Dashboard2Activity
import com.dalralio.altwarcentre.activities.Dashboard3Activity
import com.dalralio.altwarcentre.activities.ReportUsersActivity
import com.dalralio.altwarcentre.adapters.DashboardAdapter
import com.dalralio.altwarcentre.adapters.DashboardEmpMonthlyAdapter
import com.dalralio.altwarcentre.adapters.DashboardEmpPercentageAdapter
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    /**
     * The default branch id for report. Another test passes a different branch that has no data.
     */
    private val twar = "b21ae184-e646-4133-ad0a-782434ee8a85"

    @Before
    fun manager() = signIn("971502223333")

    /** Year 2019, January to March and the summary type at [type] picked on a new Dashboard2Activity. */
    private fun filters(type: Int? = null) = Robolectric.buildActivity(Dashboard2Activity::class.java).setup().get().also { d2 ->
        listOf(R.id.spYear to 1, R.id.spMonthFrom to 1, R.id.spMonthTo to 3).forEach { (id, i) -> Screens.pick(d2.findViewById(id), i) }
        type?.let { Screens.pick(d2.findViewById(R.id.spSummaryType), it) }
    }

    /** Taps the employee field and returns the picker it opens, with the request. */
    private fun openPicker(d2: Dashboard2Activity): Pair<Intent, ReportUsersActivity> {
        // Sends a single ACTION_UP event at (0, 0) to the field, because a touch is what opens the
        // employee picker here.
        d2.findViewById<View>(R.id.spUser).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val request = nextStarted(d2)
        // The picker is launched with the very intent that was requested, so its result can later
        // be handed back against that request.
        return request to launch(request)
    }

    /** Taps Next; returns the snackbar's text, or null when Dashboard3Activity opened instead. */
    private fun next(d2: Dashboard2Activity): String? {
        d2.findViewById<View>(R.id.btNext).performClick()
        // nextStartedActivity consumes the start. Any activity started by Next must be
        // Dashboard3Activity, and then there is no snackbar to read.
        shadowOf(d2).nextStartedActivity?.let { assertEquals(Dashboard3Activity::class.java.name, it.component!!.className); return null }
        var bar: TextView? = null
        // The snackbar's text view is found through the window's decor view, using Material's
        // snackbar_text id.
        waitUntil { d2.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.also { bar = it } != null }
        return bar!!.text.toString()
    }

    /**
     * Every extra is a string, and "0" for user and department means none is chosen.
     */
    private fun report(type: String, branch: String = twar) = launch<Dashboard3Activity>(Intent(RuntimeEnvironment.getApplication(), Dashboard3Activity::class.java)
        .putExtra("selectedYear", "2019").putExtra("selectedMonthFrom", "1").putExtra("selectedMonthTo", "3").putExtra("selectedSummaryType", type)
        .putExtra("selectedBranchId", branch).putExtra("selectedUserId", "0").putExtra("selectedDepartmentId", "0"))

    private fun rows(d3: Dashboard3Activity): List<View> {
        val list = d3.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.adapter != null }
        return Screens.rows(list)
    }

    /**
     * The first data set of the row's line chart holds the plotted values.
     */
    private fun line(row: View) = row.findViewById<LineChart>(R.id.lineChart).data.dataSets[0] as LineDataSet

    @Test
    fun employeeReportOfThePickedEmployee() {
        val d2 = filters(type = 5)
        // Summary type 5 shows the employee card and hides the branch card.
        assertEquals(View.VISIBLE to View.GONE, d2.findViewById<View>(R.id.cvUser).visibility to d2.findViewById<View>(R.id.cvBranch).visibility)
        val (request, picker) = openPicker(d2)
        val list = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // The picker lists 8 employees before any search.
        waitUntil { list.adapter?.itemCount == 8 }
        // The upper-case query matches "Khalid Rahman -krahm", so the search ignores case and
        // leaves one row.
        Screens.search(picker, "RAHMAN -k")
        waitUntil { list.adapter!!.itemCount == 1 }
        Screens.rows(list)[0].performClick()
        assertTrue(picker.isFinishing)
        shadowOf(d2).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Khalid Rahman -krahm", d2.findViewById<MaterialSpinner>(R.id.spUser).text.toString())
        d2.findViewById<View>(R.id.btNext).performClick()
        val intent = nextStarted(d2)
        // Type position 5 is sent as "EmpWise", with the picked employee's user id 106 and
        // department 6.
        assertEquals(listOf("2019", "1", "3", "EmpWise", "106", "6"),
            listOf("selectedYear", "selectedMonthFrom", "selectedMonthTo", "selectedSummaryType", "selectedUserId", "selectedDepartmentId").map { intent.getStringExtra(it) })
        val d3 = launch<Dashboard3Activity>(intent)
        val row = rows(d3).single()
        assertTrue(d3.findViewById<RecyclerView>(R.id.recyclerView).adapter is DashboardAdapter)
        assertEquals("Khalid Rahman - Al Twar Center", Screens.text(row, R.id.tvTitle))
        // One value for each month from January to March.
        assertEquals(listOf(32f, 13f, 34f), line(row).values.map { it.y })
    }

    @Test
    fun nextNeedsEveryOptionTheSummaryTypeUses() {
        val missing = "Please select all options"
        assertEquals(missing, next(Robolectric.buildActivity(Dashboard2Activity::class.java).setup().get()))
        for (step in 1..3) {
            val d2 = Robolectric.buildActivity(Dashboard2Activity::class.java).setup().get()
            // take(step) applies the first 1, 2 and then 3 of the four picks, and each of these
            // partial forms is still refused.
            listOf(R.id.spYear to 1, R.id.spMonthFrom to 1, R.id.spMonthTo to 3, R.id.spSummaryType to 1).take(step).forEach { (id, i) -> Screens.pick(d2.findViewById(id), i) }
            assertEquals(missing, next(d2))
        }
        val d2 = filters(type = 1)
        // Setting the year back to position 0 counts as no year, even though every other pick is
        // made.
        Screens.pick(d2.findViewById(R.id.spYear), 0)
        assertEquals(missing, next(d2))
        // Type 1 with only year and months is still refused, while type 2 is accepted with those
        // alone, and type 6 is accepted once a branch is picked.
        assertEquals(missing, next(filters(type = 1)))
        assertNull(next(filters(type = 2)))
        val withBranch = filters(type = 6)
        Screens.pick(withBranch.findViewById(R.id.spBranch), 2)
        assertNull(next(withBranch))

        val empWise = filters(type = 5)
        val (request, picker) = openPicker(empWise)
        // Leaving the picker with back returns no employee, so the field keeps its "Employee"
        // label and Next is refused.
        picker.onBackPressed()
        shadowOf(empWise).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Employee", empWise.findViewById<MaterialSpinner>(R.id.spUser).text.toString())
        assertEquals(missing, next(empWise))
    }

    @Test
    fun eachSummaryTypeHasItsChart() {
        fun titles(d3: Dashboard3Activity) = rows(d3).map { Screens.text(it, R.id.tvTitle) }
        val department = report("Department")
        // The Department report has one row for each department, drawn by DashboardAdapter.
        assertEquals(listOf("Mohre", "Amer - Immigration", "Medical", "Emirates ID"), titles(department))
        assertTrue(department.findViewById<RecyclerView>(R.id.recyclerView).adapter is DashboardAdapter)
        assertEquals(listOf(35f, 28f, 20f), line(rows(department)[0]).values.map { it.y })
        assertEquals(listOf("Ajman", "Al Twar Center", "Al Barsha Mall"), titles(report("OverallB")))
        for (type in listOf("Employee", "Services")) {
            val d3 = report(type)
            // Employee and Services reports both use DashboardEmpMonthlyAdapter, with one row for
            // each month of the range.
            assertEquals(listOf("January 2019 Transactions", "February 2019 Transactions", "March 2019 Transactions"), titles(d3))
            assertTrue(d3.findViewById<RecyclerView>(R.id.recyclerView).adapter is DashboardEmpMonthlyAdapter)
        }
        val zones = report("EmpPer")
        val set = line(rows(zones).single())
        assertTrue(zones.findViewById<RecyclerView>(R.id.recyclerView).adapter is DashboardEmpPercentageAdapter)
        // The first three points are green and the last three red, giving one colour per point.
        assertEquals(listOf(Color.GREEN, Color.GREEN, Color.GREEN, Color.RED, Color.RED, Color.RED), set.colors)
        assertEquals(23f, set.values.first().y)
        // The left axis starts at the last point's value.
        assertEquals(set.values.last().y, rows(zones)[0].findViewById<LineChart>(R.id.lineChart).axisLeft.axisMinimum)

        // This branch has no percentage data, so the screen shows its error text instead of rows.
        val empty = report("EmpPer", branch = "e2978620-5b95-462d-bc59-e2afe2605957")
        waitUntil { empty.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        assertEquals("No data found", Screens.text(empty.window.decorView, R.id.tvError))
    }
}
