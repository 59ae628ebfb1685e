/*
 * Supplies the five tabs of the home pager: home, chats, contacts, social and feedback.
 * getPageTitle and getItem use the same position order, 0 to 4. Because getCount returns 5, the
 * pager asks for no other position, so the else branches only cover out-of-range calls.
 */
package com.dalralio.altwarcentre.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.fragments.ChatHomeFragment
import com.dalralio.altwarcentre.fragments.ContactsFragment
import com.dalralio.altwarcentre.fragments.FeedbacksFragment
import com.dalralio.altwarcentre.fragments.HomeFragment
import com.dalralio.altwarcentre.fragments.SocialHomeFragment

class HomeViewPagerAdapter(fm: FragmentManager, var ct: Context) :
    FragmentPagerAdapter(fm) {

    override fun getPageTitle(position: Int): CharSequence {
        // Titles are read from string resources on each call, so they follow the context's current
        // locale.
        val title = when (position) {
            0 -> {
                ct.resources.getString(R.string.home)
            }
            1 -> {
                ct.resources.getString(R.string.chats)
            }
            2 -> {
                ct.resources.getString(R.string.contacts)
            }
            3 -> {
                ct.resources.getString(R.string.social)
            }
            4 -> {
                ct.resources.getString(R.string.feedback_tab)
            }
            else -> {
                ""
            }
        }
        return title
    }

    override fun getCount(): Int {
        return 5
    }

    /**
     * FragmentPagerAdapter calls this only when it holds no fragment for the position yet, and
     * each call builds a new instance.
     */
    override fun getItem(position: Int): Fragment? {
        val frag = when (position) {
            0 -> {
                HomeFragment.newInstance()
            }
            1 -> {
                ChatHomeFragment.newInstance()
            }
            2 -> {
                ContactsFragment.newInstance()
            }
            3 -> {
                SocialHomeFragment.newInstance()
            }
            4 -> {
                FeedbacksFragment.newInstance()
            }
            else -> {
                null
            }
        }
        return frag
    }
}
