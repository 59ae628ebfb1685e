/*
 * Tests of the CountriesActivity and CitiesActivity pickers. The countries list shows seven names,
 * filters them through the toolbar's SearchView ignoring case, and on a tap finishes with result
 * code 100 and the country's name and id; a query typed before the list arrives still filters it,
 * Arabic names appear when "LOACLE" is "ar", and back finishes with code 0. The cities list
 * returns the tapped city with code 100.
 */
package com.dalralio.altwarcentre

import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.AccountSteps.prefs
import com.dalralio.altwarcentre.activities.CitiesActivity
import com.dalralio.altwarcentre.activities.CountriesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Centre

/** Tall enough for the seven countries. */
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class PickersTest {
    @Before
    fun server() { Server.server }

    /**
     * Rows without a view holder come out as null, so a full comparison needs every row laid out
     * first.
     */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.tvItem)?.text?.toString()
    }

    /**
     * The search item is only in the toolbar menu once the menu is built, so it is awaited before
     * setting the query.
     */
    private fun type(c: CountriesActivity, query: String) {
        val toolbar = c.findViewById<Toolbar>(R.id.toolbar)
        waitUntil { toolbar.menu.findItem(R.id.action_search) != null }
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, false)
    }

    /**
     * Waits both for the row count and for the last row to be laid out, so rows() then sees no
     * nulls.
     */
    private fun shows(list: RecyclerView, count: Int) =
        waitUntil { list.adapter?.itemCount == count && list.findViewHolderForAdapterPosition(count - 1) != null }

    /** Types [query] into the toolbar's search and waits for the list to show [count] rows. */
    private fun search(c: CountriesActivity, list: RecyclerView, query: String, count: Int) {
        type(c, query)
        shows(list, count)
    }

    /**
     * Position 6 is the seventh and last country, so the whole list is laid out when this returns.
     */
    private fun open(): Pair<CountriesActivity, RecyclerView> {
        val c = Robolectric.buildActivity(CountriesActivity::class.java).setup().get()
        val list = c.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.findViewHolderForAdapterPosition(6) != null }
        return c to list
    }

    @Test
    fun countriesListSearchAndPickReturnNameAndId() {
        val (c, list) = open()
        assertEquals(listOf("United Arab Emirates", "Egypt", "Jordan", "India", "Pakistan", "Philippines", "United Kingdom"), rows(list))
        // The upper-case query still matches "United", so the search ignores case.
        search(c, list, "UNITED", 2)
        assertEquals(listOf("United Arab Emirates", "United Kingdom"), rows(list))
        // Position 1 of the filtered list is United Kingdom; the id it returns, 7, is the
        // country's own id, not its place in the list.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(c.isFinishing)
        val result = shadowOf(c).resultIntent
        assertEquals(Triple(100, "United Kingdom", 7),
            Triple(shadowOf(c).resultCode, result.getStringExtra("selected_country"), result.getIntExtra("selected_country_id", 0)))
    }

    @Test
    fun aSearchTypedBeforeTheCountriesArriveFiltersThem() {
        // The stand-in answers the countries only once the lock is released.
        val c = synchronized(Centre) { Robolectric.buildActivity(CountriesActivity::class.java).setup().get().also { type(it, "UNITED") } }
        val list = c.findViewById<RecyclerView>(R.id.recyclerView)
        // Once the lock is released the countries arrive, and the query typed before them already
        // filters them to two rows.
        shows(list, 2)
        assertEquals(listOf("United Arab Emirates", "United Kingdom"), rows(list))
    }

    @Test
    fun citiesPickReturnsTheCity() {
        val c = Robolectric.buildActivity(CitiesActivity::class.java).setup().get()
        // Row 1 of the cities list is Dubai.
        shadowOf(c.findViewById<ListView>(R.id.lvCities)).performItemClick(1)
        assertEquals(100 to "Dubai", shadowOf(c).resultCode to shadowOf(c).resultIntent.getStringExtra("selected_city"))
    }

    @Test
    fun arabicNamesFilterAndPickAndAnEmptyQueryRestoresTheList() {
        // commit() writes at once, so the activity built next already reads the Arabic setting.
        prefs().edit().putString("LOACLE", "ar").commit()
        val (c, list) = open()
        assertEquals("مصر", rows(list)[1])
        // Only one Arabic name starts with this query.
        search(c, list, "الأ", 1)
        assertEquals(listOf("الأردن"), rows(list))
        // An empty query brings back all seven rows.
        search(c, list, "", 7)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The Arabic name of Egypt comes back with the same id, 2, as the English one.
        assertEquals("مصر" to 2, shadowOf(c).resultIntent.let { it.getStringExtra("selected_country") to it.getIntExtra("selected_country_id", 0) })
    }

    @Test
    fun backReturnsNoCountry() {
        val (c, _) = open()
        // Back without a pick leaves the result code at 0, Activity.RESULT_CANCELED.
        c.onBackPressed()
        assertEquals(0, shadowOf(c).resultCode)
    }
}
