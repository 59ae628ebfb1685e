/*
 * Tests the services catalogue under Robolectric. list waits until a RecyclerView has its adapter.
 * search types into the toolbar SearchView and waits until the list shows the given count. details
 * taps a row's details area, opens the ServiceDetailsActivity it started and reads four texts once
 * the content is visible. The tests walk from the AMER categories to a category's services, search
 * in English and then in Arabic, and read the amount and status on the details screen. A final
 * test checks the alerts shown for a signed-out request, an empty category and an unknown service.
 */
package com.dalralio.altwarcentre

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.activities.ServiceCategoriesActivity
import com.dalralio.altwarcentre.activities.ServiceDetailsActivity
import com.dalralio.altwarcentre.activities.ServicesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest : VolleyTestBase() {
    /**
     * The adapter is set only after the answer arrives, so each read waits for it.
     */
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView).also { waitUntil { it.adapter != null } }

    private fun services(dept: String, category: String): ServicesActivity = Robolectric.buildActivity(ServicesActivity::class.java,
        Intent().putExtra("dept_id", dept).putExtra("category_name", category)).setup().get()

    private fun search(services: ServicesActivity, query: String, count: Int): RecyclerView {
        (services.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, false)
        return list(services).also { rows -> waitUntil { rows.adapter!!.itemCount == count } }
    }

    /** Taps service row [i] and waits for the details that the stand-in sends. */
    private fun details(services: ServicesActivity, i: Int): List<String> {
        list(services).row(i).findViewById<View>(R.id.llDetails).performClick()
        val details = launch<ServiceDetailsActivity>(nextStarted(services))
        waitUntil { details.findViewById<View>(R.id.llContent).visibility == View.VISIBLE }
        return listOf(R.id.tvTitle, R.id.tvDetails, R.id.tvCharge, R.id.tvStatus).map { details.text(it) }
    }

    @Test
    fun categoryListsItsServicesSearchNarrowsThemAndDetailsShowTheAmount() {
        signIn()
        val categories = Robolectric.buildActivity(ServiceCategoriesActivity::class.java, Intent().putExtra("ref_id", "AMER")).setup().get()
        list(categories).row(0).performClick()
        val services = launch<ServicesActivity>(nextStarted(categories))
        // Tapping category row 0 starts ServicesActivity, which lists that category's two
        // services.
        assertEquals(listOf("New residency visa", "Residency renewal"), list(services).texts(R.id.tvName))
        // "RENEW" matches "Residency renewal", so the search ignores case.
        assertEquals(listOf("Residency renewal"), search(services, "RENEW", 1).texts(R.id.tvName))
        // A service without a fixed amount shows the total together with a "not fixed" status.
        assertEquals(listOf("Residency renewal", "Passport, Emirates ID and medical result; fines are added.", "Total amount: 950", "Amount is not fixed"),
            details(services, 0))
    }

    @Test
    fun arabicSearchLooksInTheShownNameAndAFixedAmountHasNoStatus() {
        signIn()
        // Saves "ar" under the "LOACLE" key before the screen opens, so names are shown in Arabic
        // and the search works on those names.
        prefs.edit().putString("LOACLE", "ar").commit()
        val services = services("1", "Residency")
        assertEquals(listOf("تأشيرة إقامة جديدة"), search(services, "جديدة", 1).texts(R.id.tvName))
        // A query that matches nothing leaves 0 rows, and the empty query then restores both
        // services.
        search(services, "مكفول", 0)
        assertEquals(2, search(services, "", 2).adapter!!.itemCount)
        // With a fixed amount, the status text is left empty.
        assertEquals(listOf("تأشيرة إقامة جديدة", "نسخة جواز السفر وصورة وتصريح الدخول ونتيجة الفحص الطبي.", "المجموع : 1120", ""), details(services, 0))
    }

    @Test
    fun emptyOrRefusedAnswersShowAnAlert() {
        // Opened before signIn, the request is refused and gives the general alert.
        services("1", "Residency")
        settle()
        assertEquals("Something went wrong, please try again later", alert())
        signIn()
        // This category comes back empty and gives its own alert.
        services("1", "Visas")
        settle()
        assertEquals("No data found", alert())
        // The service JSON carries only an id, and loading its details fails with the load alert.
        Robolectric.buildActivity(ServiceDetailsActivity::class.java, Intent().putExtra("service", "{\"id\":\"99\"}")).setup()
        settle()
        assertEquals("Can't load data, try again later", alert())
    }
}
