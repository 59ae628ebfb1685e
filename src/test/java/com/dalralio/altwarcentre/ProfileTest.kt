/*
 * Tests of MyprofileActivity, which shows the signed-in user's details and sends edits to Centre.
 * An edit with an empty field is refused, a full one is stored in Centre's user record;
 * nationality and gender chosen in pickers are sent as ids, a picked image is uploaded and its new
 * name saved both in preferences and on the user, an unknown access token leaves the user as it
 * was, and log-out clears the session and opens the login form. restore reloads Centre's users
 * after each test, because these tests change the stored user.
 */
package com.dalralio.altwarcentre

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.activities.LogOutActivity
import com.dalralio.altwarcentre.activities.MyprofileActivity
import com.dalralio.altwarcentre.utils.PreferenceHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.Centre
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the preferences as they are at that moment.
     */
    private val prefs get() = PreferenceHelper.defaultPrefs(app)

    /** Puts the stand-in's users back as its data files have them, for the tests that follow. */
    @After
    fun restore() = synchronized(Centre) { Centre.load(Centre.data) }

    private fun profile(): MyprofileActivity {
        // signIn runs before the activity is built, so the fields are filled from that session.
        signIn()
        return Robolectric.buildActivity(MyprofileActivity::class.java).setup().get()
    }

    private fun MyprofileActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun theSavedProfileIsShownAndAnEditIsStored() {
        val p = profile()
        assertEquals(listOf("Omar", "Haddad", "971501234567", "omar@example.com", "United Arab Emirates", "Male", "34"),
            listOf(R.id.etFName, R.id.etLName, R.id.etMobile, R.id.etMail, R.id.etNationality, R.id.etGender, R.id.etAge)
                .map { p.field(it).text.toString() })
        p.field(R.id.etFName).setText("Omer")
        // An empty age alone makes the update refused with the fill-all-fields alert.
        p.field(R.id.etAge).setText("")
        shadowOf(p).clickMenuItem(R.id.bt_update)
        assertEquals(app.getString(R.string.please_fill_all_fields), alert())
        p.field(R.id.etAge).setText("35")
        shadowOf(p).clickMenuItem(R.id.bt_update)
        // The update is sent asynchronously; the profile-updated alert marks that the answer has
        // arrived.
        waitUntil { alert() == app.getString(R.string.profile_updated) }
        val stored = Centre.user("971501234567")!!
        // The age typed as text is stored as the number 35.
        assertEquals(listOf("Omer", "Haddad", 35), listOf(stored.f_name, stored.l_name, stored.age))
    }

    @Test
    fun pickedNationalityAndGenderAreSentAsIds() {
        val p = profile()
        p.field(R.id.etNationality).performClick()
        val started = shadowOf(p).nextStartedActivityForResult
        val countries = launch<Activity>(started.intent)
        val list = countries.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        // Position 1 of the countries list is Egypt, the same row the join-us test picks.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(p).receiveResult(started.intent, shadowOf(countries).resultCode, shadowOf(countries).resultIntent)
        p.field(R.id.etGender).performClick()
        val genders = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // Item 1 of the gender dialog is female; the choice only takes effect when the positive
        // button is pressed.
        shadowOf(genders).clickOnItem(1)
        genders.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Steps the looper so the click's posted work updates the gender field before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Egypt", app.getString(R.string.female)), listOf(p.field(R.id.etNationality).text.toString(), p.field(R.id.etGender).text.toString()))
        shadowOf(p).clickMenuItem(R.id.bt_update)
        waitUntil { alert() == app.getString(R.string.profile_updated) }
        val stored = Centre.user("971501234567")!!
        // Both come back as id 2: Egypt's id in the countries picker, and the GENDER_ID that
        // LoginTest finds saved for a female user.
        assertEquals(listOf(2, 2), listOf(stored.nationality, stored.gender))
    }

    @Test
    fun aPickedImageIsUploadedAndItsNameSaved() {
        val p = profile()
        p.findViewById<View>(R.id.llProfileImage).performClick()
        val picker = shadowOf(p).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(picker.intent.action, picker.intent.type))
        val photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        // A supplier is registered, so each read of the uri opens a new stream on a gallery image
        // from the server's data directory.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { File(Server.server.dataDir, "media/department_gallery/gallery_1.png").inputStream() }
        shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        // Waits until the saved name differs from "default.jpg", the value it holds before the
        // upload.
        waitUntil { prefs.getString("PROFILE_IMAGE", null) != "default.jpg" }
        val name = prefs.getString("PROFILE_IMAGE", null)!!
        assertEquals(name, Centre.user("971501234567")!!.profile_image)
        // The new name begins with "user_1_" and Centre keeps non-empty image bytes under it.
        assertTrue(name.startsWith("user_1_") && Centre.images[name]!!.isNotEmpty())
    }

    @Test
    fun anExpiredSessionLeavesTheStoredUser() {
        signIn()
        // The token is replaced after signIn, so the update goes out with "expired"; the test
        // expects the error alert and an unchanged first name.
        PreferenceHelper.set(prefs, "ACCESS_TOKEN", "expired")
        val p = Robolectric.buildActivity(MyprofileActivity::class.java).setup().get()
        p.field(R.id.etFName).setText("Omer")
        shadowOf(p).clickMenuItem(R.id.bt_update)
        waitUntil { alert() == app.getString(R.string.error_message) }
        assertEquals("Omar", Centre.user("971501234567")!!.f_name)
    }

    @Test
    fun logOutClearsTheSessionAndShowsTheLoginForm() {
        val p = profile()
        p.findViewById<View>(R.id.tvLogOut).performClick()
        // The session is cleared right away on the click, before the log-out screen is launched.
        assertFalse(prefs.getBoolean("IS_LOGINED", true))
        val out = launch<LogOutActivity>(nextStarted(p))
        // The login button becomes visible only once the login form is shown.
        waitUntil { out.findViewById<View>(R.id.btLogin)?.isShown == true }
    }
}
