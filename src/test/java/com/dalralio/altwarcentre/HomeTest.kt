/*
 * Robolectric tests of the home screen check the five tab titles and the first tile in English and
 * Arabic, the language menu that restarts the activity, the share chooser, the update prompt
 * driven by Centre.appVersion, and which tiles need a signed-in session. VolleyTestBase takes the
 * set of open requests before each test and, after it, waits until that set is empty, so no test
 * ends while an answer is still on its way. Its helpers build HomeActivity, select tabs and wait
 * for RecyclerView rows by stepping the paused main looper. Each test writes its session with
 * signIn or guest before home() builds the activity, so the screen is created with that session.
 */
package com.dalralio.altwarcentre

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dalralio.altwarcentre.activities.DocumentCategoriesActivity
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.activities.MyprofileActivity
import com.dalralio.altwarcentre.activities.StatisticsActivity
import com.dalralio.altwarcentre.activities.StatisticsHomeActivity
import com.dalralio.altwarcentre.fragments.ContactsFragment
import com.dalralio.altwarcentre.utils.PreferenceHelper
import com.google.android.material.tabs.TabLayout
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import standin.Centre
import java.time.Duration

/** Base of the screen tests: each test ends once Volley has delivered every answer it asked for. */
abstract class VolleyTestBase {
    /**
     * settle polls this same set object for emptiness, so it only finishes if finished requests
     * are taken out of it.
     */
    private lateinit var open: MutableSet<Any>
    /**
     * A getter, so each read returns the application's default preferences at that moment; tests
     * read the saved session keys through it.
     */
    val prefs get() = PreferenceHelper.defaultPrefs(RuntimeEnvironment.getApplication())

    @Before
    fun track() {
        // Reading Server.server before openRequests makes sure the server object exists before any
        // activity sends a request.
        Server.server
        open = openRequests()
    }

    /**
     * Also called in the middle of a test to wait for an answer before asserting on what it
     * produced.
     */
    @After
    fun settle() = waitUntil { open.isEmpty() }

    /** Saves the session that the guest login saves. */
    fun guest() = mapOf("IS_LOGINED" to false, "USER_ID" to 56, "ACCESS_TOKEN" to Centre.token(0)["access_token"])
        .forEach { (k, v) -> PreferenceHelper.set(prefs, k, v) }

    /**
     * setup() runs create, start and resume, so the views exist and the first requests are already
     * sent when this returns.
     */
    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Selecting a tab posts work, so the looper is stepped before the caller reads titles or
     * views; getTabAt(i)!! throws if there are fewer than i + 1 tabs.
     */
    fun HomeActivity.tab(i: Int): HomeActivity = apply { findViewById<TabLayout>(R.id.homeTab).getTabAt(i)!!.select(); idle() }

    /** The list of the home tab [F] once the stand-in's answer fills it. */
    inline fun <reified F : Fragment> HomeActivity.list(): RecyclerView =
        supportFragmentManager.fragments.first { it is F }.view!!.findViewById<RecyclerView>(R.id.recyclerView).also { waitUntil { it.adapter != null } }

    /**
     * Runs the tasks due within the next 50 ms of the paused main looper's clock, moving that
     * clock forward.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Row [i] of the list once it is laid out. */
    fun RecyclerView.row(i: Int): View {
        // Rows off screen have no view holder, so the list is scrolled to row i first.
        scrollToPosition(i)
        // Each pass steps the looper so layout can run before the holder is looked up again.
        waitUntil { idle(); findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Calls row for every adapter position in turn, so each row is scrolled into view before its
     * text is read.
     */
    fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /**
     * The click handler may post work, so the looper is stepped before the caller checks its
     * effect.
     */
    fun press(dialog: AlertDialog, button: Int) { dialog.getButton(button).performClick(); idle() }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()
}

@RunWith(RobolectricTestRunner::class)
class HomeTest : VolleyTestBase() {
    /**
     * The resource id the language item's icon was built from tells the UK flag from the UAE flag.
     */
    private fun flag(home: HomeActivity) = shadowOf(home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.ic_language).icon).createdFromResId

    /**
     * Picking a row in the language dialog must finish this activity; the activity it started is
     * launched and returned, so later checks run on the restarted screen.
     */
    private fun chooseLanguage(home: HomeActivity, row: Int): HomeActivity {
        shadowOf(home.tab(0)).clickMenuItem(R.id.ic_language)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(row).performClick()
        assertTrue(home.isFinishing)
        return launch(nextStarted(home))
    }

    /**
     * Selects tabs 0 to 4 in turn, so the activity is left on the last tab afterwards.
     */
    private fun titles(home: HomeActivity) = (0 until 5).map { home.tab(it).supportActionBar!!.title.toString() }

    /**
     * Switches to tab 0 and reads the first child of llDepartments, which must be a TextView.
     */
    private fun tile(home: HomeActivity) = (home.tab(0).findViewById<ViewGroup>(R.id.llDepartments).getChildAt(0) as TextView).text.toString()

    @Test
    fun homeShowsFiveTabsSwitchesLanguageAndShares() {
        signIn()
        val home = home()
        val english = listOf("Altwar Centre", "Chats", "Contacts", "Social", "Feedback")
        assertEquals(english, titles(home))
        assertEquals("Departments", tile(home))
        // tab(0) returns the activity itself, after moving back from the last tab selected by
        // titles.
        assertEquals(R.drawable.flag_uk_icon, flag(home.tab(0)))

        val arabic = chooseLanguage(home, R.id.llArabic)
        // The choice is kept under the key "LOACLE" as a two-letter code.
        assertEquals("ar", prefs.getString("LOACLE", null))
        assertEquals(R.drawable.flag_uae_icon, flag(arabic))
        assertEquals(listOf("مركز الطوار", "المحادثات", "جهات الاتصال", "التواصل الاجتماعي", "الملاحظات"), titles(arabic))
        assertEquals("الإدارات", tile(arabic))
        // The contacts list is filled from an answer that arrives after the switch, so its first
        // name shows the Arabic setting reaches the data as well as the labels.
        assertEquals("مركز الاتصال", arabic.tab(2).list<ContactsFragment>().texts(R.id.tvName)[0])
        val again = chooseLanguage(arabic, R.id.llEnglish)
        assertEquals("en", prefs.getString("LOACLE", null))
        assertEquals(R.drawable.flag_uk_icon, flag(again))
        assertEquals(english, titles(again))
        assertEquals("Departments", tile(again))

        shadowOf(again).clickMenuItem(R.id.ic_share)
        val chooser = nextStarted(again)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("play.google.com/store/apps/details?id=com.dalralio.altwarcentre"))
    }

    @Test
    fun updateDialogOnlyForANewerVersionAndEitherAnswerClosesHome() {
        // The original value is saved and put back in finally, so later tests see the version
        // Centre started with.
        val newest = Centre.appVersion
        try {
            // The two values bracket the app's own version: 14 brings no prompt and 15 does.
            Centre.appVersion = 14
            home()
            // The version check is answered asynchronously, so its answer is awaited before
            // looking for a dialog.
            settle()
            assertNull(alert())
            Centre.appVersion = 15
            val home = home()
            settle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            // The negative answer finishes home as well; the positive one, checked next, also
            // opens the store page.
            press(dialog, DialogInterface.BUTTON_NEGATIVE)
            assertTrue(home.isFinishing)
            // A fresh activity is needed because the first one is already finishing.
            val other = home()
            settle()
            press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)
            assertEquals("https://play.google.com/store/apps/details?id=com.dalralio.altwarcentre", nextStarted(other).dataString)
            assertTrue(other.isFinishing)
        } finally {
            Centre.appVersion = newest
        }
    }

    @Test
    fun tilesNeedALoginAndStatisticsFollowTheUserType() {
        guest()
        val asGuest = home()
        val tiles = listOf(R.id.llProfile, R.id.llStatistics, R.id.llDocuments)
        // Each alert is dismissed after its text is read, so the next tile's alert is the latest
        // one.
        val alerts = tiles.map { asGuest.findViewById<View>(it).performClick(); alert().also { ShadowAlertDialog.getLatestAlertDialog().dismiss() } }
        assertEquals(listOf("Please log in to use this feature", "Please log in to see your statistics", "Please log in to use this feature"), alerts)
        // None of the three tiles opened a screen for the guest.
        assertNull(shadowOf(asGuest).nextStartedActivity)

        signIn()
        val user = home()
        val opened = tiles.map { user.findViewById<View>(it).performClick(); nextStarted(user).component!!.className }
        assertEquals(listOf(MyprofileActivity::class, StatisticsActivity::class, DocumentCategoriesActivity::class).map { it.java.name }, opened)
        // The account with this mobile has USER_TYPE manager (see LoginTest), and that type sends
        // Statistics to StatisticsHomeActivity instead of StatisticsActivity.
        signIn("971502223333")
        val manager = home()
        manager.findViewById<View>(R.id.llStatistics).performClick()
        assertEquals(StatisticsHomeActivity::class.java.name, nextStarted(manager).component!!.className)
    }
}
