/*
 * Builds the home screen, which has a toolbar and a tab strip bound to a pager, and then checks in
 * the background for a newer app version. The pager adapter supplies the tabs, and each tab is
 * stretched to an equal width. Selecting a tab sets the toolbar title from a string resource
 * chosen by the tab's position. The version check fetches a JSON array with Volley and parses it
 * with Gson. If the first entry's version is above the hard-coded build number, it shows a dialog
 * that can't be dismissed, and both of its buttons close this activity.
 */
package com.dalralio.altwarcentre.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.HomeViewPagerAdapter
import com.dalralio.altwarcentre.models.AppVersion
import com.dalralio.altwarcentre.network.JsonArrayRequest
import com.dalralio.altwarcentre.network.VolleySingleton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_home.*
import org.json.JSONArray

class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        toolbar.title = resources.getString(R.string.app_name)
        setSupportActionBar(toolbar)

        val pagerAdapter = HomeViewPagerAdapter(supportFragmentManager, this)
        homePager.adapter = pagerAdapter
        // setupWithViewPager creates one tab per adapter page, so it must run before the weighting
        // code below reads the tab views.
        homeTab.setupWithViewPager(homePager)

        // Give each of the five tabs an equal share of the tab strip width
        val linearLayout: LinearLayout = homeTab.getChildAt(0) as LinearLayout
        // The children of the strip are the tab views in tab order. getChildAt returns null past
        // the last tab, so these casts require the adapter to supply at least five pages.
        val parent0:LinearLayout=linearLayout.getChildAt(0) as LinearLayout
        val params0: LinearLayout.LayoutParams =parent0.layoutParams as LinearLayout.LayoutParams
        params0.weight = 1.0f
        // Assigning the params back makes the view request a new layout, so the changed weight
        // takes effect.
        parent0.layoutParams = params0

        val parent1: LinearLayout = linearLayout.getChildAt(1) as LinearLayout
        val params1: LinearLayout.LayoutParams = parent1.layoutParams as LinearLayout.LayoutParams
        params1.weight = 1.0f
        parent1.layoutParams = params1

        val parent2: LinearLayout = linearLayout.getChildAt(2) as LinearLayout
        val params2: LinearLayout.LayoutParams = parent2.layoutParams as LinearLayout.LayoutParams
        params2.weight = 1.0f
        parent2.layoutParams = params2

        val parent3: LinearLayout = linearLayout.getChildAt(3) as LinearLayout
        val params3: LinearLayout.LayoutParams = parent3.layoutParams as LinearLayout.LayoutParams
        params3.weight = 1.0f
        parent3.layoutParams = params3

        val parent4: LinearLayout = linearLayout.getChildAt(4) as LinearLayout
        val params4: LinearLayout.LayoutParams = parent4.layoutParams as LinearLayout.LayoutParams
        params4.weight = 1.0f
        parent4.layoutParams = params4


        homeTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Positions 0 to 4 map to the five title strings, and any other position leaves the
            // title unchanged.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when(tab.position){
                    0 -> {
                        // supportActionBar is non-null here because setSupportActionBar ran
                        // earlier in onCreate.
                        this@HomeActivity.supportActionBar!!.title = this@HomeActivity.resources.getString(R.string.app_name)
                    }
                    1 -> {
                        this@HomeActivity.supportActionBar!!.title = this@HomeActivity.resources.getString(R.string.chats)
                    }
                    2 -> {
                        this@HomeActivity.supportActionBar!!.title = this@HomeActivity.resources.getString(R.string.contacts)
                    }
                    3 -> {
                        this@HomeActivity.supportActionBar!!.title = this@HomeActivity.resources.getString(R.string.social)
                    }
                    4 -> {
                        this@HomeActivity.supportActionBar!!.title = this@HomeActivity.resources.getString(R.string.feedback_title)

                    }
                    else -> println("Number too high")
                }

            }
        })

        // Runs after the UI is built; the result arrives later through the listeners, not as a
        // return value.
        checkAppVersion()
    }

    fun checkAppVersion(){
        val appVersionRequest = object : JsonArrayRequest(
                "https://api.example:6083/altwar_centre/api/v1/app_versions",
                Response.Listener<JSONArray> { response ->
                    val newAppVersionOnPlayStore = Gson().fromJson(response.toString(), Array<AppVersion>::class.java)
                    // Only the first element is compared, against the fixed build number 14. A
                    // listed version of 15 shows the dialog, and 14 or lower does nothing. An
                    // empty array makes the index throw.
                    if(14 < newAppVersionOnPlayStore[0].version){
                        showUpdate()
                    }

                },
                Response.ErrorListener { error ->
                }

        ){
            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        // The initial timeout is 0 ms, used with Volley's default retry count and backoff
        // multiplier.
        appVersionRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The shared queue runs the request on its worker threads and delivers the listeners on
        // the main thread, so showUpdate can touch the UI.
        VolleySingleton.requestQueue.add(appVersionRequest)
    }


    fun showUpdate(){
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Altwar Centre")
        // Back presses and outside taps can't dismiss the dialog, so the user must choose a
        // button, and either one finishes this activity.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setMessage("A new version of Altwar Centre is available on Play Store. Please update to get new features")
        dialogBuilder.setPositiveButton("Update", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalralio.altwarcentre"))
                startActivity(storeIntent)
                // Finishing after starting the store intent closes the home screen, so returning
                // from the store doesn't land back here.
                finish()
            }

        })
        dialogBuilder.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                finish()
            }
        })

        val updateDialog = dialogBuilder.create()
        updateDialog.show()

        // getButton returns the buttons only once the dialog has been shown, so the colouring has
        // to follow show().
        val positiveButton = updateDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(Color.RED)

        val negativeButton = updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setTextColor(Color.DKGRAY)
    }

}
