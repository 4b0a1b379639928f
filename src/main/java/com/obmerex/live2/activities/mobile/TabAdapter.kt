/*
 * Supplies the three home fragments to a ViewPager2, one per tab position.
 */
package com.obmerex.live2.activities.mobile

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class TabAdapter(fragmentActivity: FragmentActivity) :
    FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            // Position 0 gives HomeFragment1, position 1 gives HomeFragment2, and any other index,
            // which with a count of 3 is only 2, gives HomeFragment3.
            0 -> HomeFragment1()
            1 -> HomeFragment2()
            else -> HomeFragment3()
        }
    }
}
