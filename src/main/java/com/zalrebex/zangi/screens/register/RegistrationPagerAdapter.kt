/*
 * Supplies the getting-started pager with four page fragments, each built by
 * GettingStartedPageFragment.newInstance with its position as the page number.
 */
package com.zalrebex.zangi.screens.register

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

internal class RegistrationPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return GettingStartedPageFragment.newInstance(position)
    }

    override fun getCount(): Int {
        return 4
    }
}
