/*
 * Runs a four-page getting-started pager inside the registration activity. onCreateView first sets
 * the activity's title and hides its toolbar. It then links the proceed button to the activity's
 * gettingStartedEnded, fills the ViewPager from RegistrationPagerAdapter, binds the page indicator
 * and swaps in a custom scroller. Page changes show the proceed button only on the last page.
 * onClick moves forward or back for the next and previous button ids, and pressing next on the
 * last page ends the flow.
 */
package com.zalrebex.zangi.screens.register

import android.animation.ValueAnimator
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Button
import android.widget.Scroller

import com.zalrebex.zangi.screens.BaseScreenFragment
import com.bibimessenger.bibi.R
import com.rd.PageIndicatorView

class GettingStartedFragment : BaseScreenFragment(), View.OnClickListener {

    private lateinit var viewPager: ViewPager
    private lateinit var pagerIndicator: PageIndicatorView
    private lateinit var pagerAdapter: RegistrationPagerAdapter
    private var proceedButton: Button? = null
    private val progressValues = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1.0f)
    private val scrollFactor = 1

    /**
     * Casts the host activity, so it throws if the fragment is detached or is hosted by a
     * different activity.
     */
    val registrationActivity: RegistrationActivityHost
        get() = activity as RegistrationActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.getting_started_screen, container, false)

        registrationActivity.setTitle(R.string.titel_zangi)
        registrationActivity.setToolbarVisibility(false)
        ValueAnimator.ofFloat(0f, 0.2f).setDuration(200).start()

        proceedButton = view.findViewById(R.id.proceed_button)
        proceedButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (activity as RegistrationActivity).gettingStartedEnded()
            }
        })


        pagerAdapter = RegistrationPagerAdapter(childFragmentManager)

        viewPager = view.findViewById(R.id.view_pager)
        viewPager.adapter = pagerAdapter
        // A limit of 4 covers the three neighbours any of the four pages can have, so no page
        // fragment is torn down while swiping.
        viewPager.offscreenPageLimit = 4

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateProceedButtonVisibility(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) = Unit
        })

        pagerIndicator = view.findViewById(R.id.pager_indicator)
        // Must match the adapter's count of 4 so that each dot maps to one page.
        pagerIndicator.count = 4
        pagerIndicator.selection = 0
        pagerIndicator.setViewPager(viewPager)

        setupViewPagerScroller()

        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.next_button_id -> {
                // With 4 pages, currentItem 3 ends the flow, while currentItem 1 moves to page 2.
                if (viewPager.currentItem == pagerAdapter.count - 1) {
                    registrationActivity.gettingStartedEnded()
                } else if (viewPager.currentItem < pagerAdapter.count) {
                    viewPager.currentItem = viewPager.currentItem + 1
                }
            }
            R.id.preview_button_id -> {
                // Stops at the first page instead of wrapping around.
                if (viewPager.currentItem > 0) {
                    viewPager.currentItem = viewPager.currentItem - 1
                }
            }
        }
    }

    private fun updateProceedButtonVisibility(position: Int) {
        // Index 3 is the last of the four pages.
        if (position == 3) {
            proceedButton?.visibility = View.VISIBLE
        } else {
            proceedButton?.visibility = View.INVISIBLE
        }
    }

    // Replaces the ViewPager's scroller so the page scroll duration is scaled by scrollFactor.
    private fun setupViewPagerScroller() {
        try {
            // Both fields are private to ViewPager, so they are looked up by name; if either
            // lookup fails, the pager keeps its own scroller.
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolatorField.isAccessible = true

            // sInterpolator is static, hence get(null); reusing it keeps the pager's usual easing
            // curve.
            val scroller = object : Scroller(context, interpolatorField.get(null) as Interpolator) {

                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    super.startScroll(startX, startY, dx, dy, duration * scrollFactor)
                }
            }

            scrollerField.set(viewPager, scroller)
        } catch (e: NoSuchFieldException) {

        } catch (e: IllegalAccessException) {

        }

    }
}
