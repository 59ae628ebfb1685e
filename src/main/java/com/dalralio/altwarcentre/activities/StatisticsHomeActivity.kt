/*
 * Hosts two statistics pages in a ViewPager tied to a TabLayout, with the toolbar title following
 * the selected tab. Order matters: setupWithViewPager builds the tab views from the adapter, and
 * only after that can the tab strip's children be reached and given equal weights. The title
 * starts as queue summary, matching page 0.
 */
package com.dalralio.altwarcentre.activities

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.adapters.StatisticsViewPagerAdapter
import com.google.android.material.tabs.TabLayout

class StatisticsHomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics_home)

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        myToolbar.title= resources.getString(R.string.queue_summary)
        setSupportActionBar(findViewById(R.id.toolbar))

        val adapter = StatisticsViewPagerAdapter(supportFragmentManager,this)
        findViewById<ViewPager>(R.id.statisticsPager).adapter = adapter
        // Creates one tab per adapter page using the adapter's titles; before this call the tab
        // strip has no children to resize.
        findViewById<TabLayout>(R.id.statisticsTab).setupWithViewPager(findViewById(R.id.statisticsPager))

        // Stretch both tabs to share the tab strip width equally
        val root = findViewById<TabLayout>(R.id.statisticsTab).getChildAt(0) as LinearLayout
        // getChildAt(0) and getChildAt(1) require the adapter to give at least two pages; with
        // fewer, getChildAt returns null and the cast throws.
        val tab1 = root.getChildAt(0) as LinearLayout
        val layoutParams1 = tab1.layoutParams as LinearLayout.LayoutParams
        layoutParams1.weight = 1f
        // Assigning the params back makes the view lay out again with the new weight.
        tab1.layoutParams = layoutParams1

        val tab2 = root.getChildAt(1) as LinearLayout
        val layoutParams2 = tab2.layoutParams as LinearLayout.LayoutParams
        layoutParams2.weight = 1f
        tab2.layoutParams = layoutParams2

        findViewById<TabLayout>(R.id.statisticsTab).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Positions 0 and 1 match the two pages; any other position only prints to
                // standard output and leaves the title as it was.
                when (tab.position) {
                    0 -> supportActionBar!!.setTitle(resources.getString(R.string.queue_summary))
                    1 -> supportActionBar!!.setTitle(resources.getString(R.string.transactions))
                    else -> println("Number too high")
                }
            }

            // Unselecting or reselecting a tab does nothing; the title changes only on selection.
            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }
}
