/*
 * Robolectric tests of the department screens. They open a department from the home tile and check
 * its details, its two-image gallery and the preview, then its service categories. They also check
 * that a saved Arabic locale changes the texts, and that a refused or empty answer shows the
 * matching alert.
 */
package com.dalralio.altwarcentre

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.activities.DepartmentDetailsActivity
import com.dalralio.altwarcentre.activities.DepartmentsActivity
import com.dalralio.altwarcentre.activities.ServiceCategoriesActivity
import com.himangi.imagepreview.ImagePreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DepartmentsTest : VolleyTestBase() {
    /**
     * Returns the list only once an answer has given it an adapter.
     */
    private fun list(a: android.app.Activity) = a.findViewById<RecyclerView>(R.id.recyclerView).also { waitUntil { it.adapter != null } }

    /** Opens the departments from the home tile and taps department [i]. */
    private fun details(i: Int): DepartmentDetailsActivity {
        val home = home()
        home.findViewById<View>(R.id.llDepartments).performClick()
        val departments = launch<DepartmentsActivity>(nextStarted(home))
        // Tapping row i opens that department's details screen.
        list(departments).row(i).performClick()
        return launch(nextStarted(departments))
    }

    @Test
    fun departmentShowsItsDetailsGalleryPreviewAndCategories() {
        signIn()
        val details = details(0)
        // The activity title, department name and description, in that order.
        assertEquals(listOf("Amer", "Amer - Immigration", "Residency visas, entry permits and status changes."),
            listOf(details.title(), details.text(R.id.tvDepartmentName), details.text(R.id.tvDescription)))
        val gallery = details.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, gallery.adapter!!.itemCount)
        // Tapping the second image opens the preview at index 1, holding both images in their
        // order.
        gallery.row(1).performClick()
        val preview = launch<ImagePreviewActivity>(nextStarted(details))
        assertEquals(listOf("gallery_1.png", "gallery_2.png"), preview.images.map { it.url.substringAfterLast("/department_gallery/") })
        assertEquals(1, preview.current)

        details.findViewById<View>(R.id.llServices).performClick()
        val categories = launch<ServiceCategoriesActivity>(nextStarted(details))
        // The service categories of the first department.
        assertEquals(listOf("Residency", "Entry permits"), list(categories).texts(R.id.textView))
    }

    @Test
    fun savedArabicShowsArabicDetailsAndCategories() {
        signIn()
        // commit writes synchronously, so the key "LOACLE", which Functions.setLocale also writes,
        // is set before the screens open.
        prefs.edit().putString("LOACLE", "ar").commit()
        val details = details(2)
        // Department index 2 comes back in Arabic, both in its details and in its categories.
        assertEquals(listOf("المرور", "المرور", "تسجيل المركبات ورخص القيادة."),
            listOf(details.title(), details.text(R.id.tvDepartmentName), details.text(R.id.tvDescription)))
        details.findViewById<View>(R.id.llServices).performClick()
        val categories = launch<ServiceCategoriesActivity>(nextStarted(details))
        assertEquals(listOf("ترخيص المركبات"), list(categories).texts(R.id.textView))
    }

    @Test
    fun refusedOrEmptyAnswersShowAnAlert() {
        // With no sign-in, the request is refused, the generic error alert appears and the
        // progress layout is hidden.
        val departments = Robolectric.buildActivity(DepartmentsActivity::class.java).setup().get()
        settle()
        assertEquals("Something went wrong, please try again later", alert())
        assertEquals(View.GONE, departments.findViewById<View>(R.id.llProgress).visibility)
        signIn()
        // The "NONE" reference returns an empty list, which gives the no-data alert.
        Robolectric.buildActivity(ServiceCategoriesActivity::class.java, Intent().putExtra("ref_id", "NONE")).setup()
        settle()
        assertEquals("No data found", alert())
    }
}
