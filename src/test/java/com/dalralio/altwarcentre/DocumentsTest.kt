/*
 * Robolectric tests of user documents. A category list opens DocumentsActivity, whose rows open by
 * type: images go to the image preview and the PDF goes to an ACTION_VIEW intent whose URL is
 * fetched. The tests also check that an account without documents gets the no-data alert, and that
 * a stored expired token gets the load-failure alert on the categories screen.
 */
package com.dalralio.altwarcentre

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.activities.DocumentCategoriesActivity
import com.dalralio.altwarcentre.activities.DocumentsActivity
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.himangi.imagepreview.ImagePreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The list's rows, once the answer has filled it. */
    private fun rows(list: RecyclerView): List<TextView> {
        // Waits until rows exist; each row must then have a view holder, or the !! throws.
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        return List(list.adapter!!.itemCount) { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById(R.id.tvItem) }
    }

    @Test
    fun aCategoryListsTheUsersDocumentsWhichOpenByType() {
        signIn()
        val categories = Robolectric.buildActivity(DocumentCategoriesActivity::class.java).setup().get()
        val names = rows(categories.findViewById(R.id.recyclerView))
        // The category names, in server order.
        assertEquals(listOf("Identity", "Contracts"), names.map { it.text.toString() })
        names[0].performClick()
        val docs = launch<DocumentsActivity>(nextStarted(categories))
        // The toolbar title comes from the category name passed by the tap.
        assertEquals("Identity", docs.findViewById<Toolbar>(R.id.toolbar).title)
        val rows = rows(docs.findViewById(R.id.recyclerView))
        assertEquals(listOf("Passport copy", "Emirates ID"), rows.map { it.text.toString() })

        (rows[0].parent as android.view.View).performClick()
        // An image document opens the preview showing that document's URL.
        val preview = launch<ImagePreviewActivity>(nextStarted(docs))
        assertEquals("http://docs-server.example:6071/mobileApp/user_documents/user_1/passport.png", preview.images[preview.current].url)
        (rows[1].parent as android.view.View).performClick()
        val browser = nextStarted(docs)
        // A PDF document is handed to a viewer, and the test fetches its URL to confirm a 200
        // status with a PDF content type.
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val pdf = URL(browser.dataString).openConnection() as HttpURLConnection
        assertEquals(listOf(200, "application/pdf"), listOf(pdf.responseCode, pdf.contentType))

        // An image below the first row goes to the preview alone, so it starts at that one image.
        names[1].performClick()
        // The second category is opened from the same categories screen.
        val contracts = launch<DocumentsActivity>(nextStarted(categories))
        (rows(contracts.findViewById(R.id.recyclerView))[1].parent as android.view.View).performClick()
        val shown = nextStarted(contracts)
        assertEquals(0, shown.getIntExtra(ImagePreviewActivity.CURRENT_ITEM, -1))
        val image = launch<ImagePreviewActivity>(shown)
        assertEquals("http://docs-server.example:6071/mobileApp/user_documents/user_1/tenancy_contract.png", image.images[image.current].url)
    }

    @Test
    fun noDocumentsOrNoSessionShowTheirAlerts() {
        // This account has no documents in category 1.
        signIn("971502223333")
        val docs = Robolectric.buildActivity(DocumentsActivity::class.java,
            Intent().putExtra("category_id", "1").putExtra("category_name", "Identity")).setup().get()
        waitUntil { alert() == app.getString(R.string.no_data_found) }
        // On an empty answer, DocumentsActivity sets no adapter, so the count falls back to 0.
        assertEquals(0, docs.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0)

        // Storing a token the server rejects makes the categories screen show its load-failure
        // message.
        PreferenceHelper.set(PreferenceHelper.defaultPrefs(app), "ACCESS_TOKEN", "expired")
        Robolectric.buildActivity(DocumentCategoriesActivity::class.java).setup()
        waitUntil { alert() == "Can't load data, try again later" }
    }
}
