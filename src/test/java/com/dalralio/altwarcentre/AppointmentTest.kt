/*
 * Robolectric tests of ticket booking. They cover the full three-screen flow ending in a QR code
 * and a reference, a guest being asked to log in, and the branch, service, date and time choices
 * clearing each other. They also cover overlapping loads and a slot that was already taken.
 * Spinners are driven through pick, asynchronous answers are awaited with waitUntil or settle, and
 * the test server's log is searched to recover the reservation and confirmation ids.
 */
package com.dalralio.altwarcentre

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dalralio.altwarcentre.activities.BookTicket1Activity
import com.dalralio.altwarcentre.activities.BookTicket2Activity
import com.dalralio.altwarcentre.activities.BookTicket3Activity
import com.dalralio.altwarcentre.activities.DepartmentDetailsActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.Centre

/** Reads of what the screen shows. */
object Shows {
    /** True when a TextView showing [text] is on [a]'s window (e.g. a snackbar). */
    fun text(a: Activity, text: String): Boolean {
        // Recursive walk of the view tree that counts only TextViews that are shown and match the
        // text exactly.
        fun find(v: View): Boolean = (v is TextView && v.text.toString() == text && v.isShown) ||
            (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        // Starting at the decor view includes views that are added to the window, not only the
        // content layout.
        return find(a.window.decorView)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppointmentTest : VolleyTestBase() {
    /**
     * Application context used to read expected string resources.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Opens details for the first department that Centre.list reads from departments.json, passed
     * as a string extra.
     */
    private fun details(): DepartmentDetailsActivity = Robolectric.buildActivity(DepartmentDetailsActivity::class.java,
        Intent().putExtra("department", Centre.list("departments.json")[0].toString())).setup().get()

    /** Picks item [index] of [sp] in its drop-down list, once the list holds it. */
    private fun pick(sp: MaterialSpinner, index: Int) {
        // Items arrive asynchronously, so the list must contain the index before a click can reach
        // it.
        waitUntil { (sp.getItems<Any>()?.size ?: 0) > index }
        // The drop-down leaves out the currently selected item, so indices after it shift down
        // one. For example, with 0 selected, index 2 sits at position 1.
        val position = if (index > sp.selectedIndex) index - 1 else index
        // The click goes to the spinner's list with no view, which runs the spinner's item handler
        // as a tap would.
        sp.listView.performItemClick(null, position, position.toLong())
    }

    /**
     * With four indices, each spinner is picked in order. Fewer indices pick only the first
     * spinners, because zip stops at the shorter list.
     */
    private fun choose(b: BookTicket1Activity, vararg at: Int = intArrayOf(1, 1, 1, 1)) =
        listOf(b.spBranch, b.spService, b.spDate, b.spTime).zip(at.toList()).forEach { (sp, i) -> pick(sp, i) }

    private val BookTicket1Activity.spBranch get() = findViewById<MaterialSpinner>(R.id.spBranch)
    private val BookTicket1Activity.spService get() = findViewById<MaterialSpinner>(R.id.spService)
    private val BookTicket1Activity.spDate get() = findViewById<MaterialSpinner>(R.id.spDate)
    private val BookTicket1Activity.spTime get() = findViewById<MaterialSpinner>(R.id.spTime)

    @Test
    fun bookingReservesConfirmsAndShowsTheTicket() {
        signIn()
        val d = details()
        d.findViewById<View>(R.id.llBookTicket).performClick()
        val b1 = launch<BookTicket1Activity>(nextStarted(d))
        choose(b1)
        // The slot chosen on the first screen, kept so the test can check later that it is no
        // longer offered.
        val time = b1.times[1]
        shadowOf(b1).clickMenuItem(R.id.bt_next)
        val b2 = launch<BookTicket2Activity>(nextStarted(b1))
        // The second screen starts with the signed-in user's first name, last name, mobile number
        // and email already filled in.
        assertEquals(listOf("Omar", "Haddad", "+971501234567", "omar@example.com"),
            listOf(R.id.etFName, R.id.etLName, R.id.etMobile, R.id.etEmail).map { b2.findViewById<EditText>(it).text.toString() })
        shadowOf(b2).clickMenuItem(R.id.bt_next)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val b3 = launch<BookTicket3Activity>(nextStarted(b2))
        // The reference is taken from two log lines: the id of the last reservation, then the
        // value that id was confirmed as.
        val ref = Regex("reserved (\\w+): ").findAll(Server.server.log.joinToString("\n")).last().groupValues[1].let { id ->
            Regex("confirmed $id as (\\w+)").find(Server.server.log.joinToString("\n"))!!.groupValues[1] }
        assertEquals(listOf("Omar Haddad", "Emirates ID", "Al Twar Centre", b1.dates[1], time, "Reference Id : $ref"),
            listOf(R.id.tvName, R.id.tvService, R.id.tvLocation, R.id.tvDate, R.id.tvTime, R.id.tvReferenceId)
                .map { b3.findViewById<TextView>(it).text.toString() })
        // The QR image is read back with ZXing's QR reader and must carry the same text as the
        // reference label.
        val qr = (b3.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals("Reference Id : $ref",
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)
        // The server must also have logged the booking message with the reference.
        assertTrue(Server.server.log.any { it.startsWith("Booking info to 971501234567 / omar@example.com: Hi Omar, $ref is your reference") })

        // A new first screen with the same branch, service and date must no longer offer the
        // booked time.
        val again = Robolectric.buildActivity(BookTicket1Activity::class.java).setup().get()
        choose(again, 1, 1, 1)
        waitUntil { again.times.isNotEmpty() }
        assertFalse(time in again.times)
    }

    @Test
    fun guestIsAskedToLogIn() {
        // Only the test server is touched; no one signs in, so the user is a guest.
        Server.server
        val d = details()
        d.findViewById<View>(R.id.llBookTicket).performClick()
        // A guest gets the login alert, and no booking screen is started.
        assertEquals(app.getString(R.string.login_message_book_ticket), alert())
        assertNull(shadowOf(d).nextStartedActivity)
    }

    @Test
    fun eachChoiceClearsTheLaterOnesAndNextNeedsAllFour() {
        signIn()
        val b = Robolectric.buildActivity(BookTicket1Activity::class.java).setup().get()
        // Next with nothing chosen shows a message and stays on the screen.
        shadowOf(b).clickMenuItem(R.id.bt_next)
        waitUntil { Shows.text(b, app.getString(R.string.please_select_all_options)) }
        choose(b)
        // Re-picking the service clears the date and time picked earlier.
        pick(b.spService, 2)
        assertEquals(listOf("visa", "", ""), listOf(b.selectedServiceId, b.selectedDate, b.selectedTime))
        pick(b.spDate, 1)
        waitUntil { b.times.isNotEmpty() }
        // Changing the branch clears all three later choices and reloads services for the new
        // branch.
        pick(b.spBranch, 2)
        assertEquals(listOf("abm02", "", "", ""), listOf(b.selectedBranchId, b.selectedServiceId, b.selectedDate, b.selectedTime))
        // Three items means the prompt plus that branch's two services.
        waitUntil { b.serviceNames.size == 3 }
        assertEquals(listOf("Choose a service", "Tenancy registration", "Trade licence"), b.spService.getItems<String>())
        assertTrue(b.dates.isEmpty() && b.times.isEmpty())
        // With the later choices cleared, Next must not start another screen.
        shadowOf(b).clickMenuItem(R.id.bt_next)
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test
    fun aSecondPickBeforeTheFirstOnesListArrivesShowsOnlyTheSecondOnes() {
        signIn()
        val b = Robolectric.buildActivity(BookTicket1Activity::class.java).setup().get()
        // No answer is delivered until the main looper idles, so both loads of each level are in flight.
        listOf(b.spBranch, b.spService, b.spDate).forEach { sp -> pick(sp, 1); sp.listView.performItemClick(null, 1, 1); settle() }
        // Only the answer to the second pick may fill the list, and no entries may be merged or
        // duplicated.
        assertEquals(listOf("Choose a service", "Tenancy registration", "Trade licence"), b.spService.getItems<String>())
        listOf(b.dates, b.times).forEach { assertTrue(it.size > 1 && it.distinct() == it) }
    }

    @Test
    fun aTakenSlotOrAnEmptyFieldStopsTheBooking() {
        signIn()
        // Two screens pick the same branch, service, date and time.
        val (first, second) = List(2) { Robolectric.buildActivity(BookTicket1Activity::class.java).setup().get() }
        choose(first, 1, 1, 2, 2)
        choose(second, 1, 1, 2, 2)
        shadowOf(first).clickMenuItem(R.id.bt_next)
        val b2 = launch<BookTicket2Activity>(nextStarted(first))
        // The second screen asks for the slot the first has already reserved, and the server
        // refuses it.
        shadowOf(second).clickMenuItem(R.id.bt_next)
        waitUntil { alert() == app.getString(R.string.error_message) }
        // After the refusal the content stays visible and the screen does not advance.
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.llContent).visibility)
        assertNull(shadowOf(second).nextStartedActivity)

        // An empty email is enough to stop the second screen.
        b2.findViewById<EditText>(R.id.etEmail).setText("")
        shadowOf(b2).clickMenuItem(R.id.bt_next)
        waitUntil { Shows.text(b2, app.getString(R.string.please_fill_all_fields)) }
    }
}
