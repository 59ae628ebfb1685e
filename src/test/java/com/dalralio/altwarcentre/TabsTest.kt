/*
 * Robolectric tests of HomeActivity's tabs, built on VolleyTestBase's helpers. The contacts tab
 * lists and dials contacts in English and Arabic, and it shows an alert when there is no session.
 * The social tab opens a local page for each network. The chat page's JivoBridge opens only
 * non-empty url.click links. The feedback tab shows the user's feedback, or for a guest an error
 * and a login alert. The last test closes the screen before any answer and then waits until every
 * queued request has finished.
 */
package com.dalralio.altwarcentre

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.RatingBar
import com.dalralio.altwarcentre.activities.ChatsActivity
import com.dalralio.altwarcentre.activities.FeedbackActivity
import com.dalralio.altwarcentre.activities.HomeActivity
import com.dalralio.altwarcentre.activities.SocialActivity
import com.dalralio.altwarcentre.fragments.ContactsFragment
import com.dalralio.altwarcentre.fragments.FeedbacksFragment
import com.dalralio.altwarcentre.jivo.JivoSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Centre

@RunWith(RobolectricTestRunner::class)
class TabsTest : VolleyTestBase() {
    /**
     * Chat is reached from the llChat row of tab 1, which starts ChatsActivity.
     */
    private fun chats(): ChatsActivity {
        val home = home().tab(1)
        home.findViewById<View>(R.id.llChat).performClick()
        return launch(nextStarted(home))
    }

    @Test
    fun contactsTabListsTheContactsAndTheCallIconDials() {
        signIn()
        val home = home().tab(2)
        val list = home.list<ContactsFragment>()
        assertEquals(Centre.list("contacts.json").map { it["name"].asString }, list.texts(R.id.tvName))
        list.row(1).findViewById<View>(R.id.ivCall).performClick()
        val dial = nextStarted(home)
        // The call icon starts ACTION_DIAL with a tel: URI, so the dialler opens without placing a
        // call.
        assertEquals(Intent.ACTION_DIAL to "tel:+971501110000", dial.action to dial.dataString)
    }

    @Test
    fun arabicContactsShowArabicFieldsButDialTheNumber() {
        signIn()
        prefs.edit().putString("LOACLE", "ar").commit()
        val home = home().tab(2)
        val list = home.list<ContactsFragment>()
        assertEquals(listOf("مركز الاتصال", "الأحد - الخميس، ٨ ص - ٨ م", "٩٧١٤٢٠٠٠٠٠٠+"), listOf(R.id.tvName, R.id.tvHours, R.id.tvPhone).map { list.texts(it)[0] })
        list.row(0).findViewById<View>(R.id.ivCall).performClick()
        // The number shows in Arabic form above, but the dial URI still carries the plain
        // +97142000000.
        assertEquals("tel:+97142000000", nextStarted(home).dataString)
    }

    @Test
    fun contactsWithoutASessionShowTheAlert() {
        home().tab(2)
        settle()
        // With no signIn the tab gets no data and shows the load-failure alert.
        assertEquals("Can't load data, try again later", alert())
    }

    @Test
    fun socialRowsOpenTheirNetworkPages() {
        val home = home().tab(3)
        val pages = listOf(R.id.llFacebook, R.id.llTwitter, R.id.llInstagram).map { row ->
            home.findViewById<View>(row).performClick()
            val social = launch<SocialActivity>(nextStarted(home))
            social.title() to shadowOf(social.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        }
        assertEquals(listOf("Facebook", "Twitter", "Instagram").map { it to "file:///android_asset/html/${it.lowercase()}.html" }, pages)
    }

    @Test
    fun chatTabOpensTheChatPageWhoseLinksOpenWithoutQuotes() {
        val chats = chats()
        val web = shadowOf(chats.findViewById<WebView>(R.id.webView))
        assertEquals("file:///android_asset/html/index_en.html", web.lastLoadedUrl)
        (web.getJavascriptInterface("JivoBridge") as JivoSdk).postEvent("url.click", "\"https://www.jivochat.com/\"")
        val link = nextStarted(chats)
        assertEquals(Intent.ACTION_VIEW to "https://www.jivochat.com/", link.action to link.dataString)
    }

    @Test
    fun chatIgnoresOtherEventsAndEmptyLinks() {
        val chats = chats()
        val bridge = shadowOf(chats.findViewById<WebView>(R.id.webView)).getJavascriptInterface("JivoBridge") as JivoSdk
        bridge.postEvent("chat.opened", "\"https://www.jivochat.com/\"")
        // An empty quoted URL must start nothing, like the chat.opened event above.
        bridge.postEvent("url.click", "\"\"")
        idle()
        assertNull(shadowOf(chats).nextStartedActivity)
    }

    @Test
    fun feedbackTabListsTheUsersFeedbackAndNewOpensTheForm() {
        signIn()
        val home = home().tab(4)
        val list = home.list<FeedbacksFragment>()
        // The expected rows are user 1's feedback from Centre, in reverse order.
        val mine = Centre.feedbacks.filter { it.user_id == 1 }.reversed()
        assertEquals(mine.map { it.feedback }, list.texts(R.id.tvFeedback))
        assertEquals(mine.map { it.rating.toFloat() }, (0 until mine.size).map { list.row(it).findViewById<RatingBar>(R.id.rating).rating })
        shadowOf(home).clickMenuItem(R.id.new_feed)
        assertEquals(FeedbackActivity::class.java.name, nextStarted(home).component!!.className)
    }

    @Test
    fun guestHasNoFeedbackAndNewAsksForALogin() {
        guest()
        val home = home().tab(4)
        val error = home.supportFragmentManager.fragments.first { it is FeedbacksFragment }.view!!.findViewById<View>(R.id.tvError)
        // The error view turns visible only after loading, so the test waits for it.
        waitUntil { error.visibility == View.VISIBLE }
        shadowOf(home).clickMenuItem(R.id.new_feed)
        assertEquals("Please log in to send feedback", alert())
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun tabAnswersAfterLeavingAreDropped() {
        signIn()
        val screen = Robolectric.buildActivity(HomeActivity::class.java)
        // Both steps run while Centre's lock is held, so no answer comes before the activity is
        // destroyed. The wait then lets every request finish, where a late callback into the
        // destroyed screen would throw.
        leaveBeforeAnswers({ screen.setup().get().tab(3) }, { screen.pause().stop().destroy() })
    }
}
