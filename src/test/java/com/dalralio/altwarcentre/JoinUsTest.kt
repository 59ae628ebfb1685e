/*
 * Tests of the join-us form: a signed-in user's details fill the first five fields, the
 * nationality and city fields start pickers whose results come back through the activity result,
 * and the file field opens a chooser limited to PDFs whose content is read through the content
 * resolver. Sending a complete form adds one entry to Centre.applications and empties every field;
 * a form missing a field or the file, or with a badly formed email, is refused with an alert and
 * sends nothing.
 */
package com.dalralio.altwarcentre

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.activities.JoinUsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.Centre
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class JoinUsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The ten fields in form order; take(5), subList(4, 9) and take(8) below depend on this order.
     */
    private val fields = listOf(R.id.etFName, R.id.etLName, R.id.etMail, R.id.etMobile, R.id.etNationality, R.id.etCity,
        R.id.etAddress, R.id.etPosition, R.id.etFile, R.id.etCover)

    private fun JoinUsActivity.texts() = fields.map { findViewById<EditText>(it).text.toString() }
    private fun JoinUsActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Taps [field], runs the picker it starts with [choose], and hands the picker's result back. */
    private fun pickInto(a: JoinUsActivity, field: Int, choose: (Activity) -> Unit) {
        a.findViewById<EditText>(field).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        // The picker is built from the very intent the form started, so it sees the same extras.
        val picker = launch<Activity>(started.intent)
        choose(picker)
        // receiveResult passes the picker's result code and intent to the form's onActivityResult,
        // standing in for the system's return path.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun aFilledFormWithAPdfIsSentAndCleared() {
        signIn()
        val a = Robolectric.buildActivity(JoinUsActivity::class.java).setup().get()
        // Before any input the form already holds the signed-in user's name, email, mobile and
        // nationality.
        assertEquals(listOf("Omar", "Haddad", "omar@example.com", "971501234567", "United Arab Emirates"), a.texts().take(5))
        pickInto(a, R.id.etNationality) { c ->
            val list = c.findViewById<RecyclerView>(R.id.recyclerView)
            // More than one row is awaited because the next line clicks position 1.
            waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
            // Position 1 is Egypt, which the form then shows in the nationality field.
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        }
        // Row 1 of the city list is Dubai.
        pickInto(a, R.id.etCity) { c -> c.findViewById<ListView>(R.id.lvCities).let { it.performItemClick(null, 1, 1) } }

        // The permission is granted first, so tapping the field starts the chooser that the next
        // line reads.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        a.findViewById<EditText>(R.id.etFile).performClick()
        val chooser = shadowOf(a).nextStartedActivityForResult
        // The chooser wraps an inner intent whose type limits the choice to PDFs.
        assertEquals("application/pdf", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val pdf = "%PDF-1.4 curriculum vitae".toByteArray()
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/cv.pdf")
        // Registering the bytes lets the form read the file through this uri; the field then shows
        // the uri's last path segment, "cv.pdf".
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(pdf))
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        a.type(R.id.etAddress, "Al Qusais, Dubai")
        a.type(R.id.etPosition, "Typist")
        assertEquals(listOf("Egypt", "Dubai", "Al Qusais, Dubai", "Typist", "cv.pdf"), a.texts().subList(4, 9))

        // Counting first lets drop(before).single() insist that exactly one application was added.
        val before = Centre.applications.size
        shadowOf(a).clickMenuItem(R.id.bt_send)
        // Sending is asynchronous; the thank-you alert marks that the answer has arrived.
        waitUntil { alert() == app.getString(R.string.join_us_thankyou) }
        val sent = Centre.applications.drop(before).single()
        assertEquals(listOf("Omar", "Haddad", "omar@example.com", "971501234567", "Egypt", "Dubai", "Al Qusais, Dubai", "Typist"),
            listOf("first_name", "last_name", "email", "phone", "nationality", "city", "address", "position").map { sent[it] })
        // The uploaded file holds exactly the bytes registered for the uri.
        assertArrayEquals(pdf, sent["file"] as ByteArray)
        assertEquals(List(fields.size) { "" }, a.texts())
    }

    @Test
    fun aMissingFieldOrABadEmailIsRefused() {
        // No signIn here, so the form starts empty.
        Server.server
        val a = Robolectric.buildActivity(JoinUsActivity::class.java).setup().get()
        assertEquals(List(fields.size) { "" }, a.texts())
        val before = Centre.applications.size
        // Eight fields filled with a valid email but no file: the form is still refused as
        // incomplete.
        fields.take(8).forEach { a.type(it, "x") }
        a.type(R.id.etMail, "omar@example.com")
        shadowOf(a).clickMenuItem(R.id.bt_send)
        assertEquals(app.getString(R.string.please_fill_all_fields), alert())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // Setting uploadFile directly gives the form a file without going through the chooser.
        a.uploadFile = ByteArrayInputStream("%PDF".toByteArray())    // as a picked file leaves it
        // With the file present, an empty city alone is enough for a refusal.
        a.type(R.id.etCity, "")
        shadowOf(a).clickMenuItem(R.id.bt_send)
        assertEquals(app.getString(R.string.please_fill_all_fields), alert())
        a.type(R.id.etCity, "Dubai")
        // An address without a dot in its domain gets the email alert instead.
        a.type(R.id.etMail, "omar@example")
        shadowOf(a).clickMenuItem(R.id.bt_send)
        assertEquals(app.getString(R.string.valid_email), alert())
        // None of the three attempts reached Centre.
        assertEquals(before, Centre.applications.size)
    }
}
