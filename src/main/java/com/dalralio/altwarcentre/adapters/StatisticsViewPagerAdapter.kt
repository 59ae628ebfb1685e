/*
 * Supplies two pager tabs, queue summary and transactions, each as a new fragment instance, with
 * titles read from string resources through ct.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.fragments.QueueSummaryFragment
import com.dalralio.altwarcentre.fragments.TransactionsFragment

class StatisticsViewPagerAdapter(fm: FragmentManager, internal var ct: Context) : FragmentPagerAdapter(fm) {

    /**
     * getCount returns 2, so positions stay at 0 and 1; the null fragment and the empty title
     * answer only positions outside that range.
     */
    override fun getItem(position: Int): Fragment? {
        return when (position) {
            0 -> QueueSummaryFragment.newInstance()
            1 -> TransactionsFragment.newInstance()
            else -> null
        }
    }

    override fun getPageTitle(position: Int): CharSequence {

        val title  = when (position) {

            0 -> ct.resources.getString(R.string.queue_summary)
            1 -> ct.resources.getString(R.string.transactions)
            else ->{
                ""
            }

        }

        return title
    }

    override fun getCount(): Int {
        return 2
    }

}
